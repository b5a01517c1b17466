/*
 * Sends the device's current location to the server as a JSON PUT to "techGEO/add", started
 * through the static newGEOUpdate. Two static fields gate requests across all instances. isRunning
 * is held true while a background upload runs, and LAST_UPDATE throttles starts to one per five
 * seconds. Results are not reported, because onPostExecute does nothing.
 */
package com.jalvevan.fieldservice.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.business.techGEO;
import com.google.gson.Gson;

@SuppressWarnings("removal")
@Deprecated
public class GEOUpdateTask extends FieldServiceTask {

    private final static String TAG = "dlo-fs-geo";

    @SuppressLint("StaticFieldLeak")
    private static boolean isRunning;
    /**
     * Milliseconds of the last accepted request, or -1 before the first one.
     */
    private static long LAST_UPDATE = -1;

    private techGEO techGEO;

    private GEOUpdateTask(Context context) {
        super(context);
    }

    @Deprecated
    public static void newGEOUpdate(Context context) {

        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String user = settings.getString("USERNAME", null);

        if (user == null || !user.isEmpty()) {
            if (isRunning) {
                Log.i(TAG, "****** GEOUpdate already running. Ignored!!!");
            } else {
                if (LAST_UPDATE == -1) {
                    LAST_UPDATE = System.currentTimeMillis();
                } else if ((System.currentTimeMillis() - LAST_UPDATE) / 1000 < 5) { // wait 5 seconds since the las GEOUpdate
                    Log.i(TAG, "GEOUpdate request ignored, too soon...");
                    return;
                }
                // Recorded before the location is read, so a failed lookup below still starts the
                // five-second wait.
                LAST_UPDATE = System.currentTimeMillis();

                LocationTracker tracker = new LocationTracker(context);
                GEOUpdateTask task = new GEOUpdateTask(context);

                techGEO techGEO;
                try {
                    Location location = tracker.getLocation();
                    techGEO = new techGEO(context, LocationTracker.getBestLocation(location, null));
                } catch (Exception e) {
                    // A failed location lookup drops the update without any message.
                    return;
                }
                task.setTechGEO(techGEO);
                task.execute("techGEO/add");
            }
        }
    }

    private void setTechGEO(techGEO techGEO) {
        this.techGEO = techGEO;
    }


    @Override
    protected String doInBackground(String... params) {
        Log.i(TAG, "doing geo-reference...");
        String result = null;
        try {
            isRunning = true;
            // Each path gets its own PUT with the same body, and only the last result is returned.
            for (String param : params) {
                String content = new Gson().toJson(techGEO);
                Log.v(TAG, content);

                String url;
                try {
                    url = getFsUrl() + param;
                } catch (Exception e) {
                    return "ERROR: " + e;
                }
                Log.v(TAG, url);
                result = executePutUrl(url, Utilities.createJsonContent(content));
            }
            return result;
        } finally {
            // Cleared in finally so that an early error return or an exception does not leave
            // later updates blocked.
            isRunning = false;
        }
    }

    /**
     * Skipping super means errors never reach parseError, so no dialog is shown for this
     * background update.
     */
    @Override
    protected void onPostExecute(String result) {
        // do nothing here!
    }
}
