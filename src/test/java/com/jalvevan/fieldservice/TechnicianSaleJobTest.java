/*
 * Covers recording a technician sale on WO-1003 and listing the customer's sales, including what
 * happens when the server can't be reached. A helper breaks the app's URL by pointing it at a free
 * local port and returns the working URL so a test can restore it. The sale test fills the form,
 * confirms while the server is unreachable, then confirms again with the URL restored and counts
 * the tasks on the server's order. The list test breaks the URL only after the list has loaded, so
 * just the tap on a sale fails.
 */
package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.jalvevan.fieldservice.client.TableUpdaterTask;
import com.jalvevan.fieldservice.persistent.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import stubs.server.FieldServiceServer;

/** TechnicianSalesActivity → TechnicianSaleActivity: the customer's sales of WO-1003 listed, and a sale recorded on the order. */
@RunWith(RobolectricTestRunner.class)
public class TechnicianSaleJobTest {

    /** The app's URL pointed at a port where nothing answers; returns the right one. */
    static String unreachable() throws Exception {
        // The URL saved by sign-in; it may be null if none was saved.
        SharedPreferences prefs = TodayOrders.app().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String url = prefs.getString("URL", null);
        // Port 0 asks for any free port; the socket closes when the block ends, so nothing listens
        // on the port written to the preferences.
        try (ServerSocket socket = new ServerSocket(0)) {
            // commit writes the preference at once, so the next request already uses the dead
            // port.
            prefs.edit().putString("URL", "http://127.0.0.1:" + socket.getLocalPort() + "/").commit();
        }
        return url;
    }

    /** A sale the server refuses is sent again by the next confirm, and recorded once. */
    @Test
    public void refusedSaleSentOnTheNextConfirm() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        // The products table is fetched first because the sale form's categories come from it.
        new TableUpdaterTask(TodayOrders.app(), new String[]{"productos"}).execute();
        assertTrue(waitFor(() -> !DataSource.getTechProducts(TodayOrders.app()).isEmpty(), 15000));
        String url = unreachable();
        TechnicianSaleActivity sale = Robolectric.buildActivity(TechnicianSaleActivity.class,
                new Intent(TodayOrders.app(), TechnicianSaleActivity.class).putExtra("EXTRA_WOID", "WO-1003")).setup().visible().get();
        ((EditText) sale.findViewById(R.id.value_phone)).setText("88881003");
        ((EditText) sale.findViewById(R.id.edit_text1)).setText("Cliente interesado");
        RecyclerView rows = sale.findViewById(R.id.recycler_view);
        // Measuring and laying out the RecyclerView makes it create row views; without this
        // getChildAt(0) returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        ((Spinner) rows.getChildAt(0).findViewById(R.id.spinner_category)).setSelection(1);
        waitFor(() -> true, 0);
        ((CheckBox) ((ViewGroup) rows.getChildAt(0).findViewById(R.id.subcategory_list)).getChildAt(0)
                .findViewById(R.id.checkBox)).setChecked(true);

        sale.findViewById(R.id.button_confirm).performClick();
        TodayOrders.accept();
        // The failed send shows the update error and leaves the screen open for another confirm.
        assertTrue(WOServiceJobTest.dialogSays(sale.getString(R.string.error_updating_wo)));
        assertFalse(sale.isFinishing());

        TodayOrders.app().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putString("URL", url).commit();
        sale.findViewById(R.id.button_confirm).performClick();
        TodayOrders.accept();
        assertTrue(waitFor(sale::isFinishing, 15000));
        JsonArray tasks = server.order("WO-1003").getAsJsonArray("tasks");
        // One task means the refused send left nothing on the server and the second confirm sent
        // the sale once; a null array counts as zero so the count check fails rather than
        // throwing.
        assertEquals(1, tasks == null ? 0 : tasks.size());
        assertTrue(tasks.get(0).getAsJsonObject().get("descripcion").getAsString().contains("Cliente interesado"));
    }

    /** A sale order that can't be fetched is reported, and the list stays. */
    @Test
    public void saleOrderFetchFailureShown() throws Exception {
        TodayOrders.start();
        TechnicianSalesActivity sales = Robolectric.buildActivity(TechnicianSalesActivity.class,
                new Intent(TodayOrders.app(), TechnicianSalesActivity.class).putExtra("EXTRA_WOID", "WO-1003")).setup().visible().get();
        ViewGroup list = sales.findViewById(R.id.wo_list);
        // The sales list row is found by the order id set as its tag.
        assertTrue(waitFor(() -> list.findViewWithTag("WO-3001") != null, 15000));
        unreachable();
        list.findViewWithTag("WO-3001").performClick();
        // The text of the connection error is shown in the dialog.
        assertTrue(WOServiceJobTest.dialogSays("Connection refused"));
    }
}
