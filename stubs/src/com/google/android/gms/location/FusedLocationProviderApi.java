// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services location,
// the older GoogleApiClient form); it works through FusedLocationProviderClient.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        new FusedLocationProviderClient(client.getContext()).removeLocationUpdates(listener);
    }
}
