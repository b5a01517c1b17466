/*
 * Opens the provisioning list for WO-1001 and waits for its one row. It checks that the service is
 * stored locally under account ACC-5001, then clicks the row and follows the started intent into
 * WOServiceActivity.
 */
package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.WOServiceJobTest.open;
import static com.jalvevan.fieldservice.WOServiceJobTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.jalvevan.fieldservice.persistent.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WOProvisioningListActivity: the account's active services from the server, kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class WOProvisioningListJobTest {

    @Test
    public void accountServicesListedAndKept() throws Exception {
        TodayOrders.start();
        WOProvisioningListActivity list = open(WOProvisioningListActivity.class, "WO-1001", null);
        ViewGroup rows = list.findViewById(R.id.main_container);
        // The rows are built only after the server answers, so the child count is polled; exactly
        // one service is expected.
        assertTrue(AppTestSupport.waitFor(() -> rows.getChildCount() == 1, 15000));
        assertTrue(AppTestSupport.texts(rows).containsAll(java.util.List.of("CM", "NEW", "DISPONIBLE")));
        // Reading through DataSource shows the list was saved on the device, not only drawn.
        assertEquals("PRV-5001-1", DataSource.getWOProvisionings(TodayOrders.app(), "ACC-5001").get(0).getId());

        View row = rows.getChildAt(0);
        row.performClick();
        // The intent started by the row click is built into a live, visible WOServiceActivity, so
        // its own loading can be awaited.
        WOServiceActivity service = Robolectric.buildActivity(WOServiceActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().visible().get();
        assertTrue(AppTestSupport.waitFor(() -> shows(service, "CM: NEW"), 15000));
    }
}
