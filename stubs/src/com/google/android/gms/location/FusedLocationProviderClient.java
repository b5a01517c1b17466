// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services
// location): it hands the work on to Android's LocationManager and its fused, GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Works through LocationManager rather than Play services: it asks each fused, GPS and network
 * provider the device has at the request's interval, ignoring priority and fastest interval.
 */
public class FusedLocationProviderClient {
    /** The framework listener made for each callback or listener, process-wide so any client can remove it. */
    private static final Map<Object, android.location.LocationListener> REGISTERED = new HashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any provider has kept; null when there is none. */
    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : providers()) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        return request(request, callback,
                l -> callback.onLocationResult(LocationResult.create(Collections.singletonList(l))), looper);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        return request(request, listener, listener::onLocationChanged, looper);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return remove(callback);
    }

    public Task<Void> removeLocationUpdates(LocationListener listener) {
        return remove(listener);
    }

    private Task<Void> request(LocationRequest request, Object key, android.location.LocationListener listener,
                               Looper looper) {
        remove(key);
        try {
            for (String provider : providers()) {
                // Each provider reports on its own, so one callback can get fixes from several
                // providers, each wrapped alone in a LocationResult.
                manager.requestLocationUpdates(provider, request.interval, 0f, listener, looper);
            }
        } catch (SecurityException e) {
            manager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        synchronized (REGISTERED) {
            REGISTERED.put(key, listener);
        }
        return Tasks.forResult(null);
    }

    private Task<Void> remove(Object key) {
        android.location.LocationListener listener;
        synchronized (REGISTERED) {
            listener = REGISTERED.remove(key);
        }
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /** Those of the fused, GPS and network providers the device has, whatever the request's priority. */
    private List<String> providers() {
        List<String> wanted = new ArrayList<>(List.of(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER));
        wanted.retainAll(manager.getAllProviders());
        return wanted;
    }
}
