/*
 * Checks that WOServiceListActivity tints each pending line and sends a tapped line to the screen
 * for its kind. WO-1001's internet line opens WOServiceActivity, and WO-1003's FTTH line opens
 * ServiceInternetFTTHActivity. The tap helper opens the list, checks the row's text and colour,
 * clicks the row, and builds the screen that was started.
 */
package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.WOServiceJobTest.open;
import static com.jalvevan.fieldservice.WOServiceJobTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WOServiceListActivity: the order's service lines, each opening its own screen. */
@RunWith(RobolectricTestRunner.class)
public class WOServiceListJobTest {

    @Test
    public void linesOpenTheirScreen() throws Exception {
        TodayOrders.start();
        // Pending lines stand out while their order is in progress.
        Activity internet = tap("WO-1001", "INTERNET 100 MBPS", 0, R.color.grey, WOServiceActivity.class, "L-1001-1");
        assertTrue(AppTestSupport.waitFor(() -> shows(internet, "CM: NEW"), 15000));
        Activity ftth = tap("WO-1003", "FTTH 200 MBPS", 0, R.color.wo_red, ServiceInternetFTTHActivity.class, "L-1003-1");
        // The FTTH screen is read at once without polling; ACC-5003 must be among its texts.
        assertTrue(shows(ftth, "ACC-5003"));
    }

    /** Taps the line, shown in the colour's tint, of the order's list and starts the screen it asks for. */
    private static Activity tap(String objectId, String shown, int position, int color, Class<? extends Activity> screen, String itemId) {
        WOServiceListActivity list = open(WOServiceListActivity.class, objectId, null);
        ListView lines = list.findViewById(R.id.main_container);
        // populateItems makes the ListView create its row views, so getChildAt returns a row.
        shadowOf(lines).populateItems();
        assertTrue(AppTestSupport.texts(lines).contains(shown));
        int tint = ((ColorDrawable) lines.getChildAt(position).getBackground()).getColor();
        // Only the low 24 colour bits are compared, so alpha is ignored; for example 0x80FF0000
        // and 0xFFFF0000 both give 0xFF0000.
        assertEquals(list.getColor(color) & 0xFFFFFF, tint & 0xFFFFFF);
        shadowOf(lines).performItemClick(position);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(itemId, next.getStringExtra("EXTRA_ITEMID"));
        return Robolectric.buildActivity(screen, next).setup().visible().get();
    }
}
