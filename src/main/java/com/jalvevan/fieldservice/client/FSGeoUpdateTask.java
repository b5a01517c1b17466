/*
 * Reports the technician's position to the server as a techGEO payload sent by PUT to
 * "techGEO/add". The location is either looked up in the constructor or passed in. doInBackground
 * returns "IGNORED" without sending when there is no location, or when the previous send was under
 * ten seconds ago.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.jalvevan.fieldservice.business.techGEO;

public class FSGeoUpdateTask extends FSTask {

    private static final String TAG = "dlo-fs-geo";
    /**
     * Shared by all instances, so the ten-second throttle applies across tasks; -1 means nothing
     * has been sent yet.
     */
    private static long LAST_UPDATE = -1;
    private final String technician;
    private Location location = null;

    public FSGeoUpdateTask(Context context) {
        super(context, null, -1, "techGEO/add");
        this.technician = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("USERNAME", null);
        this.isPut = true;
        // Without a saved username no lookup is made, so location stays null and the task is
        // ignored.
        if (technician != null) {
            try {
                LocationTracker locationTracker = new LocationTracker(context);
                Location current = locationTracker.getLocation();
                location = LocationTracker.getBestLocation(current, null);
            } catch (Exception e) {
                Log.e(TAG, "error getting location", e);
            }
        }
    }

    public FSGeoUpdateTask(Context context, Location location) {
        super(context, null, -1, "techGEO/add");
        this.technician = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("USERNAME", null);
        this.isPut = true;
        this.location = location;
    }

    @Override
    protected String doInBackground(Object... params) {
        if (location == null) {
            Log.i(TAG, "Location not found for geoUpdate...");
            return "IGNORED";
        }
        if (LAST_UPDATE == -1) {
            LAST_UPDATE = System.currentTimeMillis();
        } else {
            long now = System.currentTimeMillis();
            // Whole seconds, truncated. With the last send at 1,000,000 ms, a call at 1,009,500 ms
            // gives 9 and is dropped; a call at 1,010,000 ms gives 10 and goes through.
            long diff = (now - LAST_UPDATE) / 1000;
            Log.d(TAG, "Passed time after last update: " + diff);
            if (diff < 10) {
                Log.i(TAG, "GEOUpdate request ignored, too soon...");
                return "IGNORED";
            }
            // The timestamp moves before the request is sent, so a failed send still starts a new
            // ten-second wait.
            LAST_UPDATE = now;
        }
        if (location == null) {
            Log.i(TAG, "Location for geoUpdate not found...");
            return "IGNORED";
        }
        return super.doInBackground(new techGEO(technician, location));
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i(TAG, "onPostExecute: " + result);
    }

}
