/*
 * A foreground service that listens for GPS fixes and sends each one to the server through
 * FSGeoUpdateTask. onCreate posts an ongoing minimum-priority notification and enters the
 * foreground, adding the location type on API 33 and above. onStartCommand starts a LocationHelper
 * only while the static serviceStarted flag is false, and onDestroy clears the flag and stops the
 * helper.
 */
package com.jalvevan.fieldservice;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jalvevan.fieldservice.client.FSGeoUpdateTask;

public class LocationService extends Service {
    private static final String TAG = "dlo-fs-geo";

    /**
     * Last fix received, null or not.
     */
    private Location mLocation;
    private LocationHelper locationHelper;
    /**
     * Static, so repeated start commands register no further listeners until onDestroy clears it.
     */
    private static boolean serviceStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String notifChannelId = "";
        // Notification channels exist only from Android O; below that the channel id stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifChannelId = Utilities.createNotificationChannel(this.getApplicationContext(), "dlo_location", "DLO Background Location service");
        }

        Notification notification = new NotificationCompat.Builder(this, notifChannelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_ic_launcher_notif)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setChannelId(notifChannelId)
                .build();

        // Below API 33 the foreground service type is not passed; from 33 the location type is
        // declared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground(1, notification);
        } else {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }

        Log.i(TAG, "**** location service started!");
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (!serviceStarted) {
            serviceStarted = true;
            // Stops any earlier helper before a new one is registered.
            if (locationHelper != null) {
                locationHelper.stop(this);
                locationHelper = null;
            }
            locationHelper = new LocationHelper();
            locationHelper.startListeningUserLocation(this, (myLocation) -> {
                mLocation = myLocation;
                // Only non-null fixes are uploaded.
                if (myLocation != null) {
                    Log.i(TAG, "**** new location found....");
                    Utilities.executeTask(new FSGeoUpdateTask(getApplicationContext(), myLocation));
                }
            });
        }
        // START_STICKY causes the system to recreate the service after it's killed
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "**** location service stopped!");
        // Clearing the flag lets the next start command register a new listener.
        serviceStarted = false;
        if (locationHelper != null) {
            locationHelper.stop(this);
            locationHelper = null;
        }
    }
}
