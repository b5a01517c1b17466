// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps Android API), an
// androidx.fragment.app.Fragment whose view is the plain MapSurface.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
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
