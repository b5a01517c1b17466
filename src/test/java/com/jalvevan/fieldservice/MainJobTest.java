/*
 * Checks the main screen. After sign-in, it loads today's orders grouped under state headers and
 * registers the push token with the server. It also sends the current position, stores the site
 * table and starts the location service for an order in transit. A tap on an order opens it.
 * shown() reads the list as a header's text or a row's tag, so both tests compare plain string
 * lists. The grouping test feeds handleGetWoListOk directly, with no server at all.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.WOList;
import com.jalvevan.fieldservice.client.FSGeoUpdateTask;
import com.jalvevan.fieldservice.persistent.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class MainJobTest {

    /** The list as shown: a header's text, or the objectId a row stands for. */
    static List<String> shown(MainActivity main) {
        ViewGroup list = main.findViewById(R.id.wo_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Order rows carry a tag and headers do not, so an untagged child is read as a
            // TextView header.
            shown.add(v.getTag() != null ? v.getTag().toString() : ((TextView) v).getText().toString());
        }
        return shown;
    }

    @Test
    public void listsTodaysOrdersAndReportsTokenTablesAndPosition() throws Exception {
        FieldServiceServer server = AppTestSupport.startServer();
        // Each test stands for a fresh start of the app: no position sent yet in this process.
        Field lastUpdate = FSGeoUpdateTask.class.getDeclaredField("LAST_UPDATE");
        lastUpdate.setAccessible(true);
        // The rate limit is reset before the main screen can send a position.
        lastUpdate.setLong(null, -1);
        Context app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(9.9385);
        fix.setLongitude(-84.0770);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated before the main screen starts, so a position is available once it
        // asks.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        AppTestSupport.signIn("tecnico1", "clave");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Eight entries means four headers and four orders. All four conditions come from separate
        // asynchronous calls, so they are polled together for up to 20 seconds.
        assertTrue(AppTestSupport.waitFor(() -> shown(main).size() == 8 && !server.pushTokens().isEmpty()
                && !server.positions().isEmpty() && DataSource.getSites(app).size() == 4, 20000));
        assertEquals(Arrays.asList("En proceso", "WO-1003", "Asignada", "WO-1001", "EN TRANSITO", "WO-1002",
                "Finalizada", "WO-1004"), shown(main));

        JsonObject token = server.pushTokens().get(0);
        assertEquals("android", token.get("os").getAsString());
        assertEquals("tecnico1", token.get("username").getAsString());
        // The appid sent must be the device's Firebase messaging token.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token.get("appid").getAsString());
        JsonObject position = server.positions().get(0);
        assertEquals("tecnico1", position.get("technician").getAsString());
        assertEquals(9.9385, Double.parseDouble(position.get("latitude").getAsString()), 1e-9);
        // The site table starts with an empty entry, which makes four with the three sites.
        assertEquals(Arrays.asList("", "SJO-CENTRO", "ESC-01", "HER-01"), DataSource.getSites(app));
        // WO-1002 is on its way: the position service runs.
        assertEquals(LocationService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        ((ViewGroup) main.findViewById(R.id.wo_list)).getChildAt(1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkOrderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("WO-1003", open.getStringExtra("EXTRA_WOID"));
    }

    @Test
    public void ordersAreGroupedByStateWithInProcessFirst() {
        // Only create() is run, and the list is handed to handleGetWoListOk directly instead of
        // fetched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        WO[] wos = new Gson().fromJson("[{objectId:'A',estado:'PENDIENTE',fechaPedido:'3'},"
                + "{objectId:'B',estado:'ANULADA',fechaPedido:'1'},{objectId:'C',estado:'EN PROCESO',fechaPedido:'2'},"
                + "{objectId:'D',estado:'PENDIENTE',fechaPedido:'4'}]", WO[].class);
        main.handleGetWoListOk(0, new WOList(new ArrayList<>(Arrays.asList(wos))));
        // Traced from the input: the in-process C comes first, then the ANULADA header with B,
        // then the PENDIENTE header with A (fechaPedido 3) before D (fechaPedido 4).
        assertEquals(Arrays.asList(main.getString(R.string.wo_status_ENPROCESO), "C",
                main.getString(R.string.wo_status_ANULADA), "B",
                main.getString(R.string.wo_status_PENDIENTE), "A", "D"), shown(main));
    }
}
