/*
 * Checks the form rules around an order's address and items. The address editor must refuse a
 * missing plate and malformed post or tap values with the matching message, stay open and send
 * nothing to the server. Orders not in process must not start add item screens for tasks or
 * charges, and their address screen must not offer an edit menu.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalvevan.fieldservice.persistent.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class WOFormRulesTest {

    @Test
    public void wrongAddressFieldsAreShownAndNotSent() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        long id = DataSource.getWOByObjectId(RuntimeEnvironment.getApplication(), "WO-1003").getInternalId();
        // The editor is opened straight from an intent with EXTRA_EDIT set to 1, without going
        // through the viewer.
        WOAddressActivity editor = Robolectric.buildActivity(WOAddressActivity.class,
                WorkOrderJobTest.orderIntent(WOAddressActivity.class, id).putExtra("EXTRA_EDIT", 1L)).setup().get();
        TextView plate = WorkOrderJobTest.field(editor, R.string.label_wo_address_plate);
        TextView post = WorkOrderJobTest.field(editor, R.string.label_wo_address_post);
        TextView tap = WorkOrderJobTest.field(editor, R.string.label_wo_address_Tap);

        // The plate is required; post and tap only have to be well formed.
        assertRefused(editor, R.string.msg_validate_address_plate_massy);
        plate.setText("CAB-01");
        post.setText("SPL#1");
        // With a plate given, a post containing '#' is refused.
        assertRefused(editor, R.string.msg_validate_address_post_massy);
        post.setText("");
        // Clearing the post passes its check because an empty post is allowed; the tap with '/' is
        // then refused.
        tap.setText("NAP/3");
        assertRefused(editor, R.string.msg_validate_address_tap_massy);
        // None of the refused attempts stored a plate on the server.
        assertNull(server.order("WO-1003").get("placa"));
    }

    private static void assertRefused(WOAddressActivity editor, int message) {
        shadowOf(editor).clickMenuItem(R.id.menu_ok);
        // Gives the dialog 300 ms to show; the condition never holds, so the call always runs to
        // its timeout.
        AppTestSupport.waitFor(() -> false, 300);
        assertTrue(WOUpdateRulesTest.shows(ShadowDialog.getLatestDialog(), editor.getString(message)));
        // The dialog is dismissed before the next attempt opens its own.
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(editor.isFinishing());
    }

    @Test
    public void ordersNotInProcessTakeNoNewItemsOrAddressEdits() throws Exception {
        TodayOrders.start();
        Context context = RuntimeEnvironment.getApplication();
        long id = DataSource.getWOByObjectId(context, "WO-1001").getInternalId();
        // One intent carries the order id for all three screens, each built from it in turn.
        Intent order = WorkOrderJobTest.orderIntent(WOTaskListActivity.class, id);

        WOTaskListActivity tasks = Robolectric.buildActivity(WOTaskListActivity.class, order).setup().get();
        shadowOf(tasks).clickMenuItem(R.id.menu_additem);
        // Add item on an order not in process starts no screen.
        assertNull(shadowOf(tasks).getNextStartedActivity());
        WOChargeListActivity charges = Robolectric.buildActivity(WOChargeListActivity.class, order).setup().get();
        shadowOf(charges).clickMenuItem(R.id.menu_additem);
        assertNull(shadowOf(charges).getNextStartedActivity());
        WOAddressActivity address = Robolectric.buildActivity(WOAddressActivity.class, order).setup().visible().get();
        AppTestSupport.waitFor(() -> false, 300);
        Menu menu = ((Toolbar) address.findViewById(R.id.my_toolbar)).getMenu();
        // The toolbar menu is inflated but holds no edit item.
        assertTrue(menu.size() > 0);
        assertNull(menu.findItem(R.id.menu_edit));
    }
}
