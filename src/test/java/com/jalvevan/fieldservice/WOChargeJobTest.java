/*
 * Adds repair charges to the in-transit repair order WO-1002 and checks them on the stub server,
 * on the device and in the charge list. An order takes charges only while it is in process, so
 * each test first starts it and confirms the dialog. Each charge is added from the list's add item
 * menu and saved from the charge screen's OK menu. The second test adds five default charges and
 * checks that a row reached by scrolling opens its own charge.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.jalvevan.fieldservice.business.CargoAveria;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class WOChargeJobTest {

    @Test
    @SuppressWarnings("unchecked")
    public void repairChargeAddedToAnAveriaOrderReachesTheServer() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        Context context = RuntimeEnvironment.getApplication();
        // The charge types come from the CARGOS table, which must hold three entries before the
        // charge screen can offer them.
        assertTrue(AppTestSupport.waitFor(() -> DataSource.getDatosSimples(context, "CARGOS").length == 3, 15000));
        // The repair order in transit is started first: charges are added while it is in process.
        WorkOrderActivity order = Robolectric.buildActivity(WorkOrderActivity.class,
                WorkOrderJobTest.orderIntent(WorkOrderActivity.class, "WO-1002")).setup().get();
        // Start is confirmed in its dialog, then the stored state must become EN PROCESO.
        WorkOrderJobTest.click(order, R.string.btn_wo_start);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "EN PROCESO".equals(DataSource.getWOByObjectId(context, "WO-1002").getEstado()), 15000));

        WorkOrderJobTest.click(order, R.string.btn_wo_repair_charges);
        Intent charges = shadowOf(order).getNextStartedActivity();
        assertEquals(WOChargeListActivity.class.getName(), charges.getComponent().getClassName());
        WOChargeListActivity list = Robolectric.buildActivity(WOChargeListActivity.class, charges).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_additem);
        WOChargeActivity charge = Robolectric.buildActivity(WOChargeActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        Spinner type = WorkOrderJobTest.field(charge, R.string.label_wo_mat_material);
        // The type is chosen by looking up the adapter position of its text, so the test does not
        // depend on the order of the spinner's entries.
        type.setSelection(((ArrayAdapter<String>) type.getAdapter()).getPosition("CABLE ADICIONAL"));
        // Idling the main looper lets the spinner deliver the selection before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(charge).clickMenuItem(R.id.menu_ok);

        assertTrue(AppTestSupport.waitFor(charge::isFinishing, 15000));
        JsonArray stored = server.order("WO-1002").getAsJsonArray("cargoAveria");
        // Exactly one charge is stored on the server, with the chosen type and contract number
        // 500123.
        assertEquals(1, stored.size());
        assertEquals("CABLE ADICIONAL", stored.get(0).getAsJsonObject().get("tipoCargo").getAsString());
        assertEquals("500123", stored.get(0).getAsJsonObject().get("contratoCargo").getAsString());
        assertEquals(1, DataSource.getWOByObjectId(context, "WO-1002").getCargoAverias().size());
    }

    /** A charge tapped further down a list longer than the screen opens that charge. */
    @Test
    public void chargeTappedAfterScrollingOpensItself() throws Exception {
        TodayOrders.start();
        WorkOrderActivity order = Robolectric.buildActivity(WorkOrderActivity.class,
                WorkOrderJobTest.orderIntent(WorkOrderActivity.class, "WO-1002")).setup().get();
        WorkOrderJobTest.click(order, R.string.btn_wo_start);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.waitFor(() -> TodayOrders.order("WO-1002").isInProcess(), 15000));
        WorkOrderJobTest.click(order, R.string.btn_wo_repair_charges);
        Intent charges = shadowOf(order).getNextStartedActivity();
        // Each pass builds a fresh list from the same intent, adds one charge with the default
        // type and waits until it is saved.
        for (int i = 0; i < 5; i++) {
            WOChargeListActivity list = Robolectric.buildActivity(WOChargeListActivity.class, charges).setup().get();
            shadowOf(list).clickMenuItem(R.id.menu_additem);
            WOChargeActivity charge = Robolectric.buildActivity(WOChargeActivity.class,
                    shadowOf(list).getNextStartedActivity()).setup().get();
            shadowOf(charge).clickMenuItem(R.id.menu_ok);
            assertTrue(AppTestSupport.waitFor(charge::isFinishing, 15000));
        }

        // The list is made visible so its rows are laid out and only part of the five fit.
        WOChargeListActivity list = Robolectric.buildActivity(WOChargeListActivity.class, charges).setup().visible().get();
        ListView rows = list.findViewById(R.id.main_container);
        // Selecting position 4 scrolls the list so the fifth charge is among the laid out rows.
        rows.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        // The last laid out child is clicked at the adapter position it now holds, not at its
        // child index.
        View last = rows.getChildAt(rows.getChildCount() - 1);
        rows.performItemClick(last, rows.getPositionForView(last), 0);
        CargoAveria fifth = (CargoAveria) TodayOrders.order("WO-1002").getCargoAverias().get(4);
        // The charge screen must be started with the fifth stored charge's number.
        assertEquals(fifth.getChargeNumber(), shadowOf(list).getNextStartedActivity().getStringExtra("EXTRA_ITEMID"));
    }
}
