/*
 * Checks that a work order in transit makes the app start LocationService, and that each location
 * fix the service receives is sent to the stub server. A static rate-limit field in
 * FSGeoUpdateTask is reset by reflection first, so a position sent in an earlier test does not
 * block this one.
 */
package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.jalvevan.fieldservice.client.FSGeoUpdateTask;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceJobTest {

    @Test
    public void orderInTransitStartsTheServiceThatSendsEachFix() throws Exception {
        // The 10 s limit between geo updates holds for the whole process; an earlier test's update must not count.
        Field last = FSGeoUpdateTask.class.getDeclaredField("LAST_UPDATE");
        last.setAccessible(true);
        // LAST_UPDATE is static, so the instance argument is null.
        last.setLong(null, -1);
        FieldServiceServer server = TodayOrders.start();
        Application app = RuntimeEnvironment.getApplication();
        // The service is started on its own once the orders load, so the test polls the
        // application's started services for up to 20 seconds.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedService() != null, 20000));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());

        // The service is built from the intent the app actually sent, and then run with flags 0
        // and start id 1.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        // A foreground notification shows that the service promoted itself on start.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(9.9281);
        fix.setLongitude(-84.0907);
        fix.setTime(System.currentTimeMillis());
        // The shadow location manager hands this fix to the registered listeners, here the
        // service's.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(waitFor(() -> !server.positions().isEmpty(), 20000));
        JsonObject sent = server.positions().get(0);
        // Latitude and longitude are compared as the strings the server received.
        assertEquals("tecnico1 9.9281 -84.0907", sent.get("technician").getAsString() + " "
                + sent.get("latitude").getAsString() + " " + sent.get("longitude").getAsString());
        // Destroying the service runs its teardown before the test ends.
        service.destroy();
    }
}
