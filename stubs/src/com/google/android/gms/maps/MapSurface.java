// Part of the stand-in for the Google Maps Android API (com.google.android.gms.maps): the plain view a map
// fragment shows, a light fill with a circle for each marker placed by a Web Mercator projection around
// the camera. A tap on a circle stands for a tap on that marker's info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

class MapSurface extends View {
    final Handler main = new Handler(Looper.getMainLooper());
    final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    MapSurface(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
    }

    void deliver(OnMapReadyCallback callback) {
        main.post(() -> callback.onMapReady(map));
    }

    /** The width of the whole world in pixels at this zoom. */
    float worldSize(float zoom) {
        return 256 * density * (float) Math.pow(2, zoom);
    }

    /** Projected x of a point, 0 to 1 from west to east. */
    static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    /** Projected y of a point, 0 to 1 from north to south. */
    static double y(LatLng p) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float[] toScreen(LatLng p) {
        CameraPosition camera = map.getCameraPosition();
        float world = worldSize(camera.zoom);
        return new float[]{(float) ((x(p) - x(camera.target)) * world) + getWidth() / 2f,
                (float) ((y(p) - y(camera.target)) * world) + getHeight() / 2f};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? 0xFFF2EFE9 : 0xFFDCE6D2);
        for (Marker marker : map.markers) {
            float[] p = toScreen(marker.getPosition());
            paint.setColor(Color.HSVToColor(new float[]{marker.getHue(), 0.8f, 0.9f}));
            canvas.drawCircle(p[0], p[1], 8 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && map.infoWindowClickListener != null) {
            for (Marker marker : map.markers) {
                float[] p = toScreen(marker.getPosition());
                if (Math.hypot(p[0] - event.getX(), p[1] - event.getY()) < 24 * density) {
                    map.infoWindowClickListener.onInfoWindowClick(marker);
                    break;
                }
            }
        }
        return true;
    }
}
