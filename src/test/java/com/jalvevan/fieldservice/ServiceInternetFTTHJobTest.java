/*
 * Drives the FTTH internet screen for order WO-1003 through activation, the birth data check and
 * closing the line, then checks the stub server's copy of the order. A helper types a serial into
 * the activation row, presses it and accepts the confirmation dialog. Activation leaves an ESB
 * transaction stored on the device, which reaches Completed after the main looper is advanced. A
 * separate test feeds ONT Rx Power readings, parsed from JSON into SBAN objects, to the static
 * measure check.
 */
package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.TodayOrders.accept;
import static com.jalvevan.fieldservice.WOServiceJobTest.click;
import static com.jalvevan.fieldservice.WOServiceJobTest.dialogSays;
import static com.jalvevan.fieldservice.WOServiceJobTest.open;
import static com.jalvevan.fieldservice.WOServiceJobTest.row;
import static com.jalvevan.fieldservice.WOServiceJobTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalvevan.fieldservice.api.SBAN;
import com.jalvevan.fieldservice.persistent.FSDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.server.FieldServiceServer;

/** ServiceInternetFTTHActivity: FTTH internet activated through the ESB, birth data checked, line closed. */
@RunWith(RobolectricTestRunner.class)
public class ServiceInternetFTTHJobTest {

    @Test
    public void ftthInternetActivatedCheckedAndClosed() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        ServiceInternetFTTHActivity screen = open(ServiceInternetFTTHActivity.class, "WO-1003", "L-1003-1");
        assertTrue(AppTestSupport.waitFor(() -> shows(screen, screen.getString(R.string.label_wo_ftth_internet_400)), 15000));

        // A serial one character shorter than the accepted one is refused with the serial message,
        // and no ESB transaction is stored for the line.
        activate(screen, "ALCLB0000001");
        assertTrue(dialogSays(screen.getString(R.string.msg_validate_ftth_serial)));
        assertNull(FSDAO.getEsbTransaction(screen, "L-1003-1"));
        activate(screen, "ALCLB00000017");
        assertTrue(AppTestSupport.waitFor(() -> shows(screen, "InProgress"), 15000));
        // Advancing the main looper by 5 s runs the work posted with a delay, after which the
        // status reads Completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(AppTestSupport.waitFor(() -> shows(screen, "Completed"), 15000));
        assertTrue(FSDAO.getEsbTransaction(screen, "L-1003-1").isCompleted());

        // Closing needs the birth data.
        click(screen, screen.getString(R.string.btn_wo_meassures_close));
        assertTrue(dialogSays(screen.getString(R.string.msg_validate_birth_certificate)));
        click(screen, screen.getString(R.string.label_wo_ftth_iptv_device_get_birth));
        // The expected status text is one string resource formatted with another, the device OK
        // status.
        String ok = screen.getString(R.string.ftth_internet_birth_status, screen.getString(R.string.ftth_birth_status_device_ok));
        assertTrue(AppTestSupport.waitFor(() -> shows(screen, ok), 15000));
        click(screen, screen.getString(R.string.label_wo_ftth_iptv_device_view_birth));
        // The birth data viewer is built from the intent the FTTH screen started and must show the
        // activated serial.
        FTTHBirthDataActivity birth = Robolectric.buildActivity(FTTHBirthDataActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().visible().get();
        assertTrue(shows(birth, "ALCLB00000017"));

        click(screen, screen.getString(R.string.btn_wo_meassures_close));
        accept();
        assertTrue(AppTestSupport.waitFor(screen::isFinishing, 15000));
        // The first line of the server's order must be finished and carry the serial that was
        // activated.
        JsonObject line = server.order("WO-1003").getAsJsonArray("detalleLineaWorkOrder").get(0).getAsJsonObject();
        assertEquals("FINALIZADA", line.get("estado").getAsString());
        assertEquals("ALCLB00000017", line.get("serialNumberMacAddress").getAsString());
    }

    /** WO-1003's phone line names its port on the order, not by number. */
    @Test
    public void ftthPhoneWithNamedPortActivated() throws Exception {
        TodayOrders.start();
        // Line L-1003-3 is the phone line of the same order; activating it is enough to reach
        // InProgress.
        ServiceInternetFTTHActivity screen = open(ServiceInternetFTTHActivity.class, "WO-1003", "L-1003-3");
        activate(screen, "ALCLB00000017");
        assertTrue(AppTestSupport.waitFor(() -> shows(screen, "InProgress"), 15000));
    }

    @Test
    public void birthDataNeedsTheOntPowerInRange() {
        Context app = RuntimeEnvironment.getApplication();
        // -19.2 and -8 dBm pass; -28.4 and -27.5 dBm fail, as do an empty reading and an SBAN with
        // no OLT measures at all.
        assertTrue(ServiceInternetFTTHActivity.validateInternetDeviceMeasures(app, sban("-19.2 dBm")));
        assertTrue(ServiceInternetFTTHActivity.validateInternetDeviceMeasures(app, sban("-8 dBm")));
        assertFalse(ServiceInternetFTTHActivity.validateInternetDeviceMeasures(app, sban("-28.4 dBm")));
        assertFalse(ServiceInternetFTTHActivity.validateInternetDeviceMeasures(app, sban("-27.5 dBm")));
        assertFalse(ServiceInternetFTTHActivity.validateInternetDeviceMeasures(app, sban("")));
        assertFalse(ServiceInternetFTTHActivity.validateInternetDeviceMeasures(app, new SBAN()));
    }

    private static SBAN sban(String ontRxPower) {
        // The reading is spliced into the JSON unescaped, so it must not contain quotes; it lands
        // under the "OLT Measures" object as "ONT Rx Power".
        return new Gson().fromJson("{\"OLT Measures\": {\"ONT Rx Power\": \"" + ontRxPower + "\"}}", SBAN.class);
    }

    /**
     * Types the serial into the activation row's text field, presses that row and accepts the
     * dialog that follows.
     */
    private static void activate(ServiceInternetFTTHActivity screen, String serial) {
        ((EditText) row(screen, screen.getString(R.string.label_wo_service_activate)).findViewById(R.id.edit_text1)).setText(serial);
        click(screen, screen.getString(R.string.label_wo_service_activate));
        accept();
    }
}
