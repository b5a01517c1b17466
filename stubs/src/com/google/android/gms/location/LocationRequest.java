// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location), with both
// the older setters and the newer Builder. FusedLocationProviderClient reads the interval; it asks every
// provider the device has, so the priority changes nothing.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY;

    long interval = 60 * 60 * 1000;

    @Deprecated
    public LocationRequest() {
    }

    @Deprecated
    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Negative millis are kept; the real class rejects them with IllegalArgumentException.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** LocationManager has no fastest rate, so this changes nothing. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public static final class Builder {
        private final LocationRequest request = new LocationRequest();

        public Builder(int priority, long intervalMillis) {
            request.interval = intervalMillis;
        }

        public LocationRequest build() {
            return request;
        }
    }
}
