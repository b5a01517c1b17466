// Part of the Maps stand-in: what MapFragment and SupportMapFragment share, the MapSurface they show
// and the getMapAsync callbacks waiting for it.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class MapHolder {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private MapSurface surface;

    View createView(Context context) {
        surface = new MapSurface(context);
        for (OnMapReadyCallback callback : waiting) {
            surface.deliver(callback);
        }
        waiting.clear();
        return surface;
    }

    /** The callback gets the map on the main thread once the fragment's view exists. */
    void getMapAsync(OnMapReadyCallback callback) {
        if (surface != null) {
            surface.deliver(callback);
        } else {
            waiting.add(callback);
        }
    }
}
