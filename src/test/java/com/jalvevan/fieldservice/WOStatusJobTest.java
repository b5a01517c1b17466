/*
 * Checks the status history screen for WO-1003. With the server up, the screen lists one entry
 * with its state, technician and place. With the server stopped, it shows the connection error
 * dialog.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class WOStatusJobTest {

    /** The history screen as WorkOrderActivity opens it. */
    static WOStatusActivity open(String objectId) {
        Intent intent = new Intent(TodayOrders.app(), WOStatusActivity.class)
                .putExtra("EXTRA_WOID", TodayOrders.order(objectId).getInternalId());
        return Robolectric.buildActivity(WOStatusActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheOrdersStatusHistory() throws Exception {
        TodayOrders.start();
        WOStatusActivity status = open("WO-1003");
        ListView list = status.findViewById(R.id.main_container);
        // The adapter is set only once the history arrives, so it is polled before its rows are
        // counted.
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter() != null, 15000));
        assertEquals(1, list.getAdapter().getCount());
        // getView builds row 0 straight from the adapter, without a laid-out list.
        List<String> row = AppTestSupport.texts(list.getAdapter().getView(0, null, list));
        assertTrue(row.toString(), row.containsAll(List.of("En proceso", "tecnico1", "ESCAZU")));
        // Only the fixed prefix of the modification text is checked; the rest is not asserted.
        assertTrue(row.toString(), row.stream().anyMatch(t -> t.startsWith("Modificado por tecnico1 el ")));
    }

    @Test
    public void serverDownShowsTheConnectionError() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        server.stop();
        WOStatusActivity status = open("WO-1003");
        // The wait's result is not asserted; the exact text check below fails instead if the
        // dialog never comes.
        AppTestSupport.waitFor(() -> LoginJobTest.dialogText().contains(
                status.getString(R.string.msg_connection_error_message)), 15000);
        // The dialog's texts are expected as title, message and the OK button, one per line.
        assertEquals(status.getString(R.string.msg_connection_error_title) + "\n"
                + status.getString(R.string.msg_connection_error_message) + "\nOK", LoginJobTest.dialogText());
    }
}
