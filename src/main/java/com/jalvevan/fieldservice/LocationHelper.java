/*
 * Wraps GPS location updates: startListeningUserLocation registers a listener with the system
 * LocationManager that passes each fix to the caller's MyLocationListener, and stop unregisters
 * it. Updates are requested every 15 seconds with no minimum distance. Only the last registered
 * listener is kept, so stop removes that one.
 */
package com.jalvevan.fieldservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationHelper {
    /**
     * Minimum time between updates, in milliseconds.
     */
    private static final int LOCATION_REFRESH_TIME = 15000;
    /**
     * Zero metres, so updates come even when the device does not move.
     */
    private static final int LOCATION_REFRESH_DISTANCE = 0;
    private LocationListener locationListener;

    public interface MyLocationListener {
        void onLocationChanged(Location location);
    }

    /**
     * The caller must already hold location permission; requestLocationUpdates throws
     * SecurityException otherwise.
     */
    @SuppressLint("MissingPermission")
    public void startListeningUserLocation(Context context, MyLocationListener myListener)
    {
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                myListener.onLocationChanged(location);
            }

            @Override
            public void onProviderDisabled(String provider) {
                LocationListener.super.onProviderDisabled(provider);
            }

            @Override
            public void onProviderEnabled(String provider) {
                LocationListener.super.onProviderEnabled(provider);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        // Keep the registered listener so stop() can unregister it
        this.locationListener = locationListener;

        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                LOCATION_REFRESH_TIME,
                LOCATION_REFRESH_DISTANCE, locationListener);
    }

    public void stop(Context context) {
        // Nothing is removed if listening was never started.
        if (locationListener != null) {
            LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            mLocationManager.removeUpdates(locationListener);
        }
    }
}
