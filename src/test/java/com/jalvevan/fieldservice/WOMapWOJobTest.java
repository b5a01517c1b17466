package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WOMapWOJobTest {

    /** Taps the map at x on its middle line; the order a marker's info window opened, if any. */
    static String tap(WOMapWOActivity map, View surface, float x) {
        // Only an ACTION_UP is dispatched, with equal down and event times, at the vertical
        // middle. The test relies on that alone opening a marker's window.
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, surface.getHeight() / 2f, 0));
        Intent open = shadowOf(map).getNextStartedActivity();
        // If the tap opened nothing, getNextStartedActivity returns null and this line throws.
        assertEquals(WorkOrderActivity.class.getName(), open.getComponent().getClassName());
        return open.getStringExtra("EXTRA_WOID");
    }

    @Test
    public void storedOrdersAreMarkersThatOpenTheirOrder() throws Exception {
        TodayOrders.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_map);
        WOMapWOActivity map = Robolectric.buildActivity(WOMapWOActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View surface = map.getFragmentManager().findFragmentById(R.id.panel_map).getView();
        // Idling lets the map lay out and the camera fit the markers before any tap.
        shadowOf(Looper.getMainLooper()).idle();
        // The camera fits the markers 20 px inside the edges: the westmost pair of orders (Escazú) on
        // the left, the eastmost pair (San José) on the right.
        assertTrue(List.of("WO-1003", "WO-1004").contains(tap(map, surface, 20)));
        // Each pair shares a spot, so either order of the pair may answer the tap.
        assertTrue(List.of("WO-1001", "WO-1002").contains(tap(map, surface, surface.getWidth() - 20)));
    }
}
