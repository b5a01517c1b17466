// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps Android API).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(map -> new CameraPosition(map.getCameraPosition().target, zoom));
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(map -> new CameraPosition(target, map.getCameraPosition().zoom));
    }

    /** The closest zoom that shows the bounds inside the padding; the map view must have been laid out. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            MapSurface surface = map.surface;
            int width = surface.getWidth() - 2 * padding;
            int height = surface.getHeight() - 2 * padding;
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
            }
            double dx = MapSurface.x(bounds.northeast) - MapSurface.x(bounds.southwest);
            double dy = MapSurface.y(bounds.southwest) - MapSurface.y(bounds.northeast);
            double scale = Math.min(width / dx, height / dy) / surface.worldSize(0);
            // Zoom is capped at 21 but has no floor, so very wide bounds give a negative zoom,
            // which the real map would raise to its minimum.
            return new CameraPosition(bounds.getCenter(), (float) Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
        });
    }
}
