package com.jalvevan.fieldservice.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the last known location of the enabled providers, for the geo update tasks.
 */
public class LocationTracker {

    /**
     * A fix this much newer than another wins even when it is less accurate.
     */
    private static final long NEWER_FIX_MS = 2 * 60 * 1000;

    private final Context context;

    public LocationTracker(Context context) {
        this.context = context;
    }

    /**
     * The caller must hold location permission; without it this throws a SecurityException. Null
     * when no provider has a fix.
     */
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are asked, so a disabled provider's old fix is never used.
        for (String provider : locationManager.getProviders(true)) {
            // getLastKnownLocation may return null; getBestLocation then keeps the current best.
            best = getBestLocation(locationManager.getLastKnownLocation(provider), best);
        }
        return best;
    }

    /**
     * Either argument may be null; the other one is returned then.
     */
    public static Location getBestLocation(Location location, Location currentBest) {
        if (currentBest == null) {
            return location;
        }
        if (location == null) {
            return currentBest;
        }
        // Example: fixes 180000 ms apart exceed 120000, so the newer one wins; at 60000 ms apart
        // accuracy decides.
        long timeDelta = location.getTime() - currentBest.getTime();
        if (timeDelta > NEWER_FIX_MS) {
            return location;
        }
        if (timeDelta < -NEWER_FIX_MS) {
            return currentBest;
        }
        // A smaller accuracy value is a tighter radius; on a tie the new location wins.
        return location.getAccuracy() <= currentBest.getAccuracy() ? location : currentBest;
    }
}
