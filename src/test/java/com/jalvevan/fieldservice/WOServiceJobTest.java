/*
 * Drives WOServiceActivity against the FieldServiceServer returned by TodayOrders.start(). The
 * tests cover line activation, repair measures saved after a device snapshot, WiFi changes read
 * back from the device, device changes, a telephony line and a missing order, and device command
 * errors. Most tests first start the order with startOrder. They then call open, which passes the
 * order's internal id and an optional line id. The static helpers find views by their exact shown
 * text, so labels in the tests must match the screen. Other job tests reuse open, shows and
 * dialogSays.
 */
package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.TodayOrders.accept;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalvevan.fieldservice.client.WOActionTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.FieldServiceServer;

/** WOServiceActivity: the measures and provisioning of one service line, or of a repair. */
@RunWith(RobolectricTestRunner.class)
public class WOServiceJobTest {

    @Test
    public void lineActivatedOnTheDevice() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        startOrder("WO-1001");
        WOServiceActivity screen = open(WOServiceActivity.class, "WO-1001", "L-1001-1");
        // Loading is asynchronous; the CM status text is the sign that the line's data arrived.
        assertTrue(AppTestSupport.waitFor(() -> shows(screen, "CM: NEW"), 15000));

        // row returns the parent of the Activar button, and typeInto fills that row's input with
        // the serial.
        typeInto(row(screen, "Activar"), "A4B1E9003344");
        click(screen, "Activar");
        accept();
        assertTrue(AppTestSupport.waitFor(() -> shows(screen, "CM: ACTIVE"), 15000));
        // The serial is searched in the JSON text of the order's elemento array with its quotes,
        // so only a whole string value equal to it matches.
        assertTrue(server.order("WO-1001").getAsJsonArray("elemento").toString().contains("\"A4B1E9003344\""));
        // Activation leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void repairMeasuresSavedAfterTheDeviceSnapshot() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        startOrder("WO-1002");
        WOServiceActivity screen = open(WOServiceActivity.class, "WO-1002", null);
        assertTrue(AppTestSupport.waitFor(() -> shows(screen, "CM: ACTIVE"), 15000));

        // The node comes from the device: saving before the snapshot is refused.
        click(screen, screen.getString(R.string.btn_wo_meassures_save));
        // dialogSays polls the top dialog, so the refusal must appear in a dialog within 15
        // seconds.
        assertTrue(dialogSays(screen.getString(R.string.msg_validate_service_internet)));
        click(screen, screen.getString(R.string.btn_wo_service_refresh_values));
        accept();
        // The snapshot counts as loaded once the text CH7465 is shown.
        assertTrue(AppTestSupport.waitFor(() -> shows(screen, "CH7465"), 15000));

        // Channel levels need one decimal.
        type(screen, "Canal 3:", "10", "9.8");
        type(screen, "Canal 117:", "8.1", "-7.9");
        click(screen, screen.getString(R.string.btn_wo_meassures_save));
        // 10 for channel 3 has no decimal, so this refusal names channel 3; both channel 117
        // values already have one decimal each.
        assertTrue(dialogSays(screen.getString(R.string.msg_validate_service_ch3)));
        type(screen, "Canal 3:", "10.5", "9.8");
        click(screen, screen.getString(R.string.btn_wo_meassures_save));
        // has("canal3Tap") is the sign that the save reached the server; the other fields are then
        // read from the same JSON.
        assertTrue(AppTestSupport.waitFor(() -> server.order("WO-1002").has("canal3Tap"), 15000));
        JsonObject order = server.order("WO-1002");
        assertEquals("10.5", order.get("canal3Tap").getAsString());
        assertEquals("-7.9", order.get("canal117CPE").getAsString());
        // These values were not typed; they reach the server through the snapshot loaded above.
        assertEquals("Cable5/0/1-upstream0", order.get("interfaceUpstreamDescription").getAsString());
        assertEquals("-12.5 dBmV Incorrecto", order.get("powerLevelDownstreamActual").getAsString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void wifiSettingsChangedOnTheDevice() throws Exception {
        TodayOrders.start();
        startOrder("WO-1002");
        WOServiceActivity screen = openWithSnapshot();
        View ssid = row(screen, "SSID 2.4G:");
        View security = row(screen, "Seguridad WiFi 2.4G:");
        assertEquals("FS-HOGAR", ((TextView) ssid.findViewById(R.id.edit_text1)).getText().toString());
        // The starting values are the ones the snapshot of WO-1002 reports.
        assertEquals("WPA/WPA2-PSK (TKIP/AES)", ((Spinner) security.findViewById(R.id.spinner)).getSelectedItem());

        typeInto(ssid, "Soda & Café");
        WorkOrderJobTest.find(ssid, "Cambiar").performClick();
        // loadingDialog goes back to null when a change ends, so each Cambiar is awaited before
        // the next one.
        assertTrue(AppTestSupport.waitFor(() -> screen.loadingDialog == null, 15000));
        ((Spinner) security.findViewById(R.id.spinner)).setSelection(2);
        WorkOrderJobTest.find(security, "Cambiar").performClick();
        assertTrue(AppTestSupport.waitFor(() -> screen.loadingDialog == null, 15000));

        // What the device reports, on the screen opened again.
        WOServiceActivity again = openWithSnapshot();
        // A fresh screen with a new snapshot shows that the device kept the values, not just the
        // old screen's inputs.
        assertEquals("Soda & Café", ((TextView) row(again, "SSID 2.4G:").findViewById(R.id.edit_text1)).getText().toString());
        assertEquals("OPEN", ((Spinner) row(again, "Seguridad WiFi 2.4G:").findViewById(R.id.spinner)).getSelectedItem());
    }

    /** The CM and MTA changes of an internet line, confirmed while their device objects are unknown, leave the screen open. */
    @Test
    public void deviceChangesWithoutTheirDeviceObjects() throws Exception {
        TodayOrders.start();
        startOrder("WO-1001");
        WOServiceActivity screen = open(WOServiceActivity.class, "WO-1001", "L-1001-1");
        assertTrue(AppTestSupport.waitFor(() -> shows(screen, "CM: NEW"), 15000));
        View cm = row(screen, screen.getString(R.string.label_wo_service_sn_cm));
        typeInto(cm, "A4B1E9003345");
        // The first change reads the device's levels, all correct; the second goes straight to the change.
        for (int i = 0; i < 2; i++) {
            WorkOrderJobTest.find(cm, screen.getString(R.string.label_wo_service_change)).performClick();
            accept();
            // Each click is awaited until its loading dialog is gone, so the second change starts
            // only after the first has ended.
            assertTrue(AppTestSupport.waitFor(() -> screen.loadingDialog == null, 15000));
        }
        View mta = row(screen, screen.getString(R.string.label_wo_service_sn_mta));
        typeInto(mta, "A4B1E9003346");
        WorkOrderJobTest.find(mta, screen.getString(R.string.label_wo_service_change)).performClick();
        accept();
        // Only the screen staying open is asserted; no server state is checked for these changes.
        assertFalse(screen.isFinishing());
    }

    /** The telephony line shows its MTA without an error; an order no longer on the device opens an empty screen. */
    @Test
    public void telephonyLineAndMissingOrderOpened() throws Exception {
        TodayOrders.start();
        WOServiceActivity phone = open(WOServiceActivity.class, "WO-1001", "L-1001-2");
        assertTrue(AppTestSupport.waitFor(() -> shows(phone, "MTA: NEW"), 15000));
        // Passes when no dialog was ever shown, or when the last one is closed.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // WO-9999 goes in as a String extra, not as an internal id the way open passes it, and no
        // order with that id exists.
        WOServiceActivity missing = Robolectric.buildActivity(WOServiceActivity.class, new Intent(TodayOrders.app(),
                WOServiceActivity.class).putExtra("EXTRA_WOID", "WO-9999")).setup().visible().get();
        // An empty main container is how the missing order shows.
        assertEquals(0, ((ViewGroup) missing.findViewById(R.id.main_container)).getChildCount());
    }

    @Test
    public void deviceCommandErrorsShown() throws Exception {
        TodayOrders.start();
        WOServiceActivity screen = open(WOServiceActivity.class, "WO-1002", null);
        assertTrue(AppTestSupport.waitFor(() -> shows(screen, "CM: ACTIVE"), 15000));

        // The DLO refuses the command: its message is shown.
        new WOActionTask(screen).setCommand("ACTIVATE").setExternalId("CM-0000").setAddress("A4B1E9003344")
                .setHandler(screen, 2).execute("");
        // The WOActionTask above asks for CM-0000, and the server's refusal text is expected word
        // for word in the dialog.
        assertTrue(dialogSays("Servicio no encontrado: CM-0000"));
        // The server refuses the request.
        AppTestSupport.setUser("intruso", "clave");
        // With the intruso credentials set above, the request is refused and the Unauthorized text
        // must reach the dialog.
        new WOActionTask(screen).setCommand("MAINTENANCE").setMaintenanceCommand("querysnapshot")
                .setAddress("A4B1E9001122").setHandler(screen, 2).execute("");
        assertTrue(dialogSays("Unauthorized"));
    }

    // ---- shared by the service-line job tests ----

    /** Starts the order from WorkOrderActivity, as the technician does. */
    static void startOrder(String objectId) {
        // setup().visible() attaches the window, so click can walk the decor view for the start
        // button.
        WorkOrderActivity order = Robolectric.buildActivity(WorkOrderActivity.class,
                new Intent(TodayOrders.app(), WorkOrderActivity.class).putExtra("EXTRA_WOID", objectId)).setup().visible().get();
        click(order, order.getString(R.string.btn_wo_start));
        accept();
        // Waits on the local order's state from TodayOrders.order, not on the server's copy.
        assertTrue(AppTestSupport.waitFor(() -> "EN PROCESO".equals(TodayOrders.order(objectId).getEstado()), 15000));
    }

    static <T extends Activity> T open(Class<T> screen, String objectId, String itemId) {
        // The extra carries the order's internal id, while EXTRA_ITEMID carries a line id as a
        // String.
        Intent intent = new Intent(TodayOrders.app(), screen)
                .putExtra("EXTRA_WOID", TodayOrders.order(objectId).getInternalId());
        // A null itemId opens the screen for the whole order, as the repair tests do with WO-1002.
        if (itemId != null) {
            intent.putExtra("EXTRA_ITEMID", itemId);
        }
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    /** WO-1002's screen with the device's values, as "Actualizar valores" brings them. */
    private static WOServiceActivity openWithSnapshot() {
        WOServiceActivity screen = open(WOServiceActivity.class, "WO-1002", null);
        assertTrue(AppTestSupport.waitFor(() -> shows(screen, "CM: ACTIVE"), 15000));
        // Same steps as the repair test: wait for the CM, refresh, confirm, then wait for CH7465.
        click(screen, screen.getString(R.string.btn_wo_service_refresh_values));
        accept();
        assertTrue(AppTestSupport.waitFor(() -> shows(screen, "CH7465"), 15000));
        return screen;
    }

    /** Types into the row's input, which takes typing. */
    static void typeInto(View row, String text) {
        EditText input = row.findViewById(R.id.edit_text1);
        // Fails early on a disabled input, because setText would still change a disabled EditText
        // and hide that the screen locked it.
        assertTrue(input.isEnabled());
        input.setText(text);
    }

    /** Types the two values of a double row. */
    static void type(Activity screen, String label, String first, String second) {
        // The row is the label's parent, holding both edit_text1 and edit_text2.
        View row = row(screen, label);
        ((EditText) row.findViewById(R.id.edit_text1)).setText(first);
        ((EditText) row.findViewById(R.id.edit_text2)).setText(second);
    }

    static boolean shows(Activity screen, String text) {
        // texts gives a List of strings, so contains needs an exact match of one whole text; a
        // part of a text does not count.
        return AppTestSupport.texts(screen.getWindow().getDecorView()).contains(text);
    }

    /** The row holding the shown text, for example a button and its input. */
    static View row(Activity screen, String text) {
        // Throws NullPointerException when no shown view has the text, unlike click, which throws
        // an AssertionError naming the text.
        return (View) WorkOrderJobTest.find(screen.getWindow().getDecorView(), text).getParent();
    }

    static void click(Activity screen, String text) {
        View view = WorkOrderJobTest.find(screen.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError(text + " not shown");
        }
        view.performClick();
    }

    /** Whether the dialog on top comes to show the text. */
    static boolean dialogSays(String text) {
        // The list's string form is searched, so the text may be part of a longer message or span
        // the joined texts.
        return AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && AppTestSupport.texts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains(text), 15000);
    }
}
