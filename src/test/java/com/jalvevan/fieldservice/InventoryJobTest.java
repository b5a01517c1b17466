/*
 * Drives the technician's self-inventory from Settings through the inventory list, the serial-scan
 * screen and back, against the stub server started by TodayOrders. Each screen is built by hand
 * from the intent the previous one started, so the tests follow the real order of screens. The
 * inventory rows arrive asynchronously and are polled for. The first test reads the saved
 * inventory back from the server. The second shows the sign-in dialog when no one has signed in.
 * The two helpers turn rows and saved JSON into short strings for comparison.
 */
package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubs.server.FieldServiceServer;

/** Settings → WOInventoryListActivity: the technician's self-inventory counted, serials scanned, and saved. */
@RunWith(RobolectricTestRunner.class)
public class InventoryJobTest {

    /**
     * Row layout used throughout: rows 0 to 2 are counted materials, row 3 holds the cable modems,
     * and row 6 is the save button.
     */
    @Test
    public void selfInventoryCountedAndSaved() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_inventory).performClick();
        WOInventoryListActivity inventory = Robolectric.buildActivity(WOInventoryListActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().visible().get();
        ViewGroup rows = inventory.findViewById(R.id.main_container);
        // The rows are filled only after the server answers, so the test polls for up to 15
        // seconds before it reads any row.
        assertTrue(waitFor(() -> rows.getChildCount() == 7, 15000));
        // Three counted materials, the two cable modems in one row, the ONT, the decoder and the save button.
        assertEquals("300", text(rows.getChildAt(0), R.id.edit_text1));
        // In each row, edit_text1 holds the registered quantity and edit_text2 the quantity the
        // technician reports.
        assertEquals("2", text(rows.getChildAt(3), R.id.edit_text1));
        ((TextView) rows.getChildAt(0).findViewById(R.id.edit_text2)).setText("290");

        // The row's edit button starts the barcode list, which is then built from that started
        // intent.
        rows.getChildAt(3).findViewById(R.id.edit_button).performClick();
        WOBarcodeListActivity barcodes = Robolectric.buildActivity(WOBarcodeListActivity.class,
                shadowOf(inventory).getNextStartedActivity()).setup().visible().get();
        // Adding an item puts an empty serial row at index 0, and the scanned serial is typed into
        // it.
        shadowOf(barcodes).clickMenuItem(R.id.menu_additem);
        ViewGroup scanned = barcodes.findViewById(R.id.main_container);
        ((TextView) scanned.getChildAt(0).findViewById(R.id.edit_text1)).setText("A4B1E9003344");
        // OK closes the barcode screen and writes the number of serials back into the row's
        // reported count.
        shadowOf(barcodes).clickMenuItem(R.id.menu_ok);
        assertTrue(barcodes.isFinishing());
        assertEquals("1", text(rows.getChildAt(3), R.id.edit_text2));
        // Opened again, left for a while and come back to: the kept serial is still one.
        rows.getChildAt(3).findViewById(R.id.edit_button).performClick();
        ActivityController<WOBarcodeListActivity> again = Robolectric.buildActivity(WOBarcodeListActivity.class,
                shadowOf(inventory).getNextStartedActivity()).setup().visible();
        // The full pause, stop, restart and resume cycle must not add the kept serial a second
        // time, so the count read after OK must still be 1.
        again.pause().stop().restart().start().resume();
        shadowOf(again.get()).clickMenuItem(R.id.menu_ok);
        assertEquals("1", text(rows.getChildAt(3), R.id.edit_text2));

        // The save row reacts to a click on its edit_text1. The inventory screen finishes only
        // after the save has gone through.
        rows.getChildAt(6).findViewById(R.id.edit_text1).performClick();
        assertTrue(waitFor(inventory::isFinishing, 15000));
        List<JsonObject> saved = server.selfInventories();
        // There are six saved entries, one for each of the seven rows except the save button.
        assertEquals(6, saved.size());
        // Row 0 traced: registered 300 from the server, reported 290 as typed above, and the
        // signed-in technician.
        assertEquals("MAT-001 300 290 tecnico1", line(saved.get(0), "codigoMaterial", "cantidadRegistrada", "cantidadReportada", "tecnico"));
        assertEquals("EQ-CM-01 2 1 [\"A4B1E9003344\"]", line(saved.get(3), "codigoMaterial", "cantidadRegistrada", "cantidadReportada", "numeroSerieReportados"));
    }

    /** Before anyone has signed in, the inventory screen asks the technician to sign in. */
    @Test
    public void signedOutInventoryAsksToSignIn() throws Exception {
        AppTestSupport.startServer();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_inventory).performClick();
        WOInventoryListActivity inventory = Robolectric.buildActivity(WOInventoryListActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().visible().get();
        String signIn = inventory.getString(R.string.msg_login_error_message);
        assertTrue(LoginJobTest.dialogText(), waitFor(() -> LoginJobTest.dialogText().contains(signIn), 15000));
    }

    /**
     * Primitive values are joined as their plain string, and arrays or objects as their JSON text,
     * so the serial list reads ["A4B1E9003344"]. A key that is missing makes o.get(k) null and
     * throws.
     */
    private static String line(JsonObject o, String... keys) {
        return Arrays.stream(keys).map(k -> o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : o.get(k).toString()).collect(Collectors.joining(" "));
    }

    /**
     * The view found by id must be a TextView, or the cast fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
