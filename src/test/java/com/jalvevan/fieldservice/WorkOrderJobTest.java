/*
 * Holds view helpers that the other job tests share, and checks two order screens. find walks a
 * view tree depth first for a visible TextView whose text equals the string; click and field build
 * on it. One test starts WO-1001 and expects the server's state and user, downloaded inventory and
 * a rebuilt screen. The other opens the close screen of closed WO-1004 and expects it to have no
 * enabled input.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvevan.fieldservice.persistent.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class WorkOrderJobTest {

    /** The shown view whose text is the string. */
    static View find(View view, String text) {
        // A view that is not VISIBLE is skipped with its whole subtree, so nothing under a GONE or
        // INVISIBLE parent is found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Buttons and check boxes are TextView subclasses, so they match by their label as well.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched in order and the first match wins, so when two views share a
            // text the earlier one is returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity activity, int textRes) {
        View button = find(activity.getWindow().getDecorView(), activity.getString(textRes));
        // The message of a failed assertion is the text that was sought.
        assertNotNull(activity.getString(textRes), button);
        button.performClick();
    }

    /** The input of the row labelled with the string. */
    static <T extends View> T field(Activity activity, int labelRes) {
        View label = find(activity.findViewById(R.id.main_container), activity.getString(labelRes));
        assertNotNull(activity.getString(labelRes), label);
        // The input is looked up in the label's parent, so the label and its edit_text1 must share
        // one parent.
        return ((View) label.getParent()).findViewById(R.id.edit_text1);
    }

    static Intent orderIntent(Class<?> screen, Object woId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // A String goes in as is, and any other value is cast to long, so the same key carries
        // either a String or a long; an Integer here throws ClassCastException.
        return woId instanceof String ? intent.putExtra("EXTRA_WOID", (String) woId) : intent.putExtra("EXTRA_WOID", (long) woId);
    }

    @Test
    public void startOrderStoresItInProcessAndDownloadsInventory() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        Context context = RuntimeEnvironment.getApplication();
        WorkOrderActivity screen = Robolectric.buildActivity(WorkOrderActivity.class,
                orderIntent(WorkOrderActivity.class, "WO-1001")).setup().get();
        click(screen, R.string.btn_wo_start);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The server state and the inventory entry for CXNK00D4E5F6 must both be present in the
        // same poll.
        assertTrue(AppTestSupport.waitFor(() -> "EN PROCESO".equals(server.order("WO-1001").get("estado").getAsString())
                && DataSource.getInventory(context, "CXNK00D4E5F6") != null, 15000));
        assertEquals("tecnico1", server.order("WO-1001").get("usrDomain").getAsString());
        // The local order follows; it is polled because the server already shows the change.
        assertTrue(AppTestSupport.waitFor(() -> "EN PROCESO".equals(DataSource.getWOByObjectId(context, "WO-1001").getEstado()), 5000));
        // The screen is rebuilt for an order in process: the close button replaces the start one.
        assertNotNull(find(screen.getWindow().getDecorView(), screen.getString(R.string.btn_wo_close)));
        assertNull(find(screen.getWindow().getDecorView(), screen.getString(R.string.btn_wo_start)));
    }

    @Test
    public void closedOrderOpensTheCloseScreenReadOnly() throws Exception {
        TodayOrders.start();
        WorkOrderActivity screen = Robolectric.buildActivity(WorkOrderActivity.class,
                orderIntent(WorkOrderActivity.class, "WO-1004")).setup().get();
        click(screen, R.string.btn_wo_closed);
        // The closed button must start WOCloseActivity, and its intent builds the close screen.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WOCloseActivity.class.getName(), next.getComponent().getClassName());

        WOCloseActivity close = Robolectric.buildActivity(WOCloseActivity.class, next).setup().get();
        View form = close.findViewById(R.id.main_container);
        // At least one text must be shown, so an empty form cannot pass the read-only check.
        assertTrue(AppTestSupport.texts(form).size() > 0);
        assertFalse(anyEnabledEditText(form));
    }

    private static boolean anyEnabledEditText(View view) {
        // An EditText ends the search down this branch; its enabled state is the answer.
        if (view instanceof EditText) {
            return view.isEnabled();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Stops at the first enabled input found.
                if (anyEnabledEditText(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
