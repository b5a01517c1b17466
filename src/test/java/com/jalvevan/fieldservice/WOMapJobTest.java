/*
 * Checks that the map screen's mark menu item sends the latest location fix as the order's
 * position. The test opens WOMapActivity for WO-1003 by its internal id and marks once before any
 * fix, which only shows a dialog. It then feeds a GPS fix through Robolectric's LocationManager
 * shadow, drains the main looper and marks again. Last, it polls until both the server's order and
 * the local order hold the fix's coordinates.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.jalvevan.fieldservice.persistent.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class WOMapJobTest {

    @Test
    public void currentFixIsStoredAsTheOrderPosition() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        Context context = RuntimeEnvironment.getApplication();
        long id = DataSource.getWOByObjectId(context, "WO-1003").getInternalId();
        WOMapActivity map = Robolectric.buildActivity(WOMapActivity.class,
                WorkOrderJobTest.orderIntent(WOMapActivity.class, id)).setup().get();

        // Marking before any fix only tells the technician; nothing is sent.
        shadowOf(map).clickMenuItem(R.id.menu_mark);
        // getLatestAlertDialog returns the most recent alert dialog Robolectric recorded, so this
        // is the one the first mark opened.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.msg_location_message),
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        // 9.9388 is the latitude the server held before the mark, so an unchanged value shows the
        // first mark sent nothing.
        assertEquals("9.9388", server.order("WO-1003").get("latitud").getAsString());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(9.9401);
        fix.setLongitude(-84.1433);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper runs the queued location callbacks, so the activity has the fix
        // before the second mark.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(map).clickMenuItem(R.id.menu_mark);

        // The upload is awaited by polling for up to 15 seconds; once the latitude matches, the
        // longitude and the Y flag are read from the same order.
        assertTrue(AppTestSupport.waitFor(() -> "9.9401".equals(server.order("WO-1003").get("latitud").getAsString()), 15000));
        assertEquals("-84.1433", server.order("WO-1003").get("longitud").getAsString());
        assertEquals("Y", server.order("WO-1003").get("flagActualizarDireccion").getAsString());
        // The local copy is polled as well, with a shorter 5 second limit, because the server
        // already holds the value at this point.
        assertTrue(AppTestSupport.waitFor(() -> "9.9401".equals(DataSource.getWOByObjectId(context, "WO-1003").getLatitud()), 5000));
    }
}
