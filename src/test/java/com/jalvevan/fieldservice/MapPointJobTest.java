/*
 * Checks that the map screen places the FAT box named in the intent at the latest GPS fix. It then
 * returns the name and coordinates as strings in the result intent. The location permissions are
 * granted before setup, and the fix helper runs the main looper after each fix so the screen sees
 * it at once.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** MapPointActivity, the FAT map of ServiceInternetFTTHActivity: the FAT placed where the technician stands. */
@RunWith(RobolectricTestRunner.class)
public class MapPointJobTest {

    @Test
    public void fatPlacedAtTheTechniciansCurrentPosition() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before setup, when the screen starts asking for
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MapPointActivity map = Robolectric.buildActivity(MapPointActivity.class,
                new Intent(app, MapPointActivity.class).putExtra("FAT", "FAT-ESC-12")).setup().visible().get();
        fix(app, 9.9388, -84.1427);
        // The technician walks to the FAT box before placing it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        fix(app, 9.9391, -84.1433);
        // Placing at the current location must take the second fix, not the first.
        shadowOf(map).clickMenuItem(R.id.action_set_actual_location);
        shadowOf(map).clickMenuItem(R.id.action_save);

        Intent result = shadowOf(map).getResultIntent();
        // The coordinates come back with six decimals, so 9.9391 is returned as 9.939100.
        assertEquals("FAT-ESC-12 9.939100 -84.143300",
                result.getStringExtra("FAT") + " " + result.getStringExtra("LAT") + " " + result.getStringExtra("LONG"));
    }

    private static void fix(Context app, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // Elapsed realtime is stamped as well as wall time, so the fix carries both clocks.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper delivers the fix to the listeners before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
