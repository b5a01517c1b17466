/*
 * Checks adding a task to WO-1003 from its task list. The saved task must reach the server's order
 * with its description, completion and technician, and show when the list is opened again. The
 * second test points the app's saved URL at a local port nothing listens on, so the save fails and
 * the form must stay shown with its text. After the URL is restored, starting MainActivity must
 * send the kept task. Both tests open the list by the order's internal id.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.gson.JsonObject;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class WOTaskJobTest {

    @Test
    public void addedTaskIsHeldByTheServersOrder() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        Context context = RuntimeEnvironment.getApplication();
        long id = DataSource.getWOByObjectId(context, "WO-1003").getInternalId();
        WOTaskListActivity list = Robolectric.buildActivity(WOTaskListActivity.class,
                WorkOrderJobTest.orderIntent(WOTaskListActivity.class, id)).setup().get();

        shadowOf(list).clickMenuItem(R.id.menu_additem);
        Intent add = shadowOf(list).getNextStartedActivity();
        // The add item must start WOTaskActivity; its intent then builds the form.
        assertEquals(WOTaskActivity.class.getName(), add.getComponent().getClassName());
        WOTaskActivity task = Robolectric.buildActivity(WOTaskActivity.class, add).setup().get();
        WorkOrderJobTest.<TextView>field(task, R.string.label_wo_task_description).setText("Revisar acometida");
        ((CheckBox) WorkOrderJobTest.find(task.findViewById(R.id.main_container),
                task.getString(R.string.label_wo_task_completed))).setChecked(true);
        // The completed checkbox was found by its label text under the form container.
        shadowOf(task).clickMenuItem(R.id.menu_ok);

        // The server's order is read only after the form has finished, so the save is complete by
        // then.
        assertTrue(AppTestSupport.waitFor(task::isFinishing, 15000));
        JsonObject stored = server.order("WO-1003").getAsJsonArray("tasks").get(0).getAsJsonObject();
        assertEquals("Revisar acometida", stored.get("descripcion").getAsString());
        assertTrue(stored.get("completado").getAsBoolean());
        assertEquals("tecnico1", stored.get("tecnico").getAsString());

        // Back on the list, the new task is shown.
        ListView rows = Robolectric.buildActivity(WOTaskListActivity.class,
                WorkOrderJobTest.orderIntent(WOTaskListActivity.class, id)).setup().get().findViewById(R.id.main_container);
        // A new list activity reads the stored tasks, so one row shows the task was kept on the
        // device.
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void refusedSaveLeavesTheFormShown() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // The original URL is kept so it can be restored later in the test.
        String url = prefs.getString("URL", null);
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket at once leaves it with no
        // listener, so requests to it fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // commit writes synchronously, so the task form built next already sees the unreachable
        // URL.
        prefs.edit().putString("URL", "http://127.0.0.1:" + closedPort + "/").commit();
        long id = DataSource.getWOByObjectId(context, "WO-1003").getInternalId();
        WOTaskListActivity list = Robolectric.buildActivity(WOTaskListActivity.class,
                WorkOrderJobTest.orderIntent(WOTaskListActivity.class, id)).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_additem);
        WOTaskActivity task = Robolectric.buildActivity(WOTaskActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().visible().get();
        TextView description = WorkOrderJobTest.field(task, R.string.label_wo_task_description);
        description.setText("Revisar acometida");
        shadowOf(task).clickMenuItem(R.id.menu_ok);

        // The failure must show the action error message in a dialog.
        assertTrue(WOServiceJobTest.dialogSays(task.getString(R.string.msg_action_error_message)));
        View form = task.findViewById(R.id.main_container);
        // The form must come back at full opacity and shown, so the technician can still edit it
        // after the failure.
        assertTrue(AppTestSupport.waitFor(() -> form.getAlpha() == 1 && form.isShown(), 15000));
        assertEquals("Revisar acometida", description.getText().toString());
        assertFalse(task.isFinishing());

        // Reachable again, the next list load sends the kept order.
        prefs.edit().putString("URL", url).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls until the server's order gains a tasks array from the resent order.
        assertTrue(AppTestSupport.waitFor(() -> server.order("WO-1003").has("tasks"), 15000));
        assertEquals("Revisar acometida", server.order("WO-1003").getAsJsonArray("tasks").get(0)
                .getAsJsonObject().get("descripcion").getAsString());
    }
}
