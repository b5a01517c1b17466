// Stand-in for com.google.android.gms.maps.MapFragment (Google Maps Android API), a framework
// android.app.Fragment whose view is the plain MapSurface.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private MapSurface surface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surface = new MapSurface(inflater.getContext());
        for (OnMapReadyCallback callback : waiting) {
            surface.deliver(callback);
        }
        waiting.clear();
        return surface;
    }

    /** The callback gets the map on the main thread once the fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (surface != null) {
            surface.deliver(callback);
        } else {
            waiting.add(callback);
        }
    }
}
