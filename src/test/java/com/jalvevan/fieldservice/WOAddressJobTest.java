/*
 * Follows an order's address screen from viewing to editing and back. The viewer's map button must
 * open the map for the same order id, and its edit menu starts a second address screen for a
 * result with EXTRA_EDIT set to 1. The editor, built from that intent, saves plate, post and tap
 * to the stub server and the device. The result is then handed back to the paused viewer, which
 * must show the new values once restarted.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class WOAddressJobTest {

    @Test
    public void editedAddressIsSavedOnTheServer() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        Context context = RuntimeEnvironment.getApplication();
        // The address screens take the order's internal id, not its object id.
        long id = DataSource.getWOByObjectId(context, "WO-1003").getInternalId();
        ActivityController<WOAddressActivity> viewer = Robolectric.buildActivity(WOAddressActivity.class,
                WorkOrderJobTest.orderIntent(WOAddressActivity.class, id)).setup();
        WOAddressActivity view = viewer.get();

        WorkOrderJobTest.click(view, R.string.btn_wo_map);
        Intent map = shadowOf(view).getNextStartedActivity();
        assertEquals(WOMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(id, map.getLongExtra("EXTRA_WOID", -1));

        shadowOf(view).clickMenuItem(R.id.menu_edit);
        ShadowActivity.IntentForResult edit = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(1L, edit.intent.getLongExtra("EXTRA_EDIT", 0));
        // The viewer is paused and stopped as it would be while the editor covers it.
        viewer.pause().stop();
        WOAddressActivity editor = Robolectric.buildActivity(WOAddressActivity.class, edit.intent).setup().get();
        WorkOrderJobTest.<TextView>field(editor, R.string.label_wo_address_plate).setText("CAB-0042");
        WorkOrderJobTest.<TextView>field(editor, R.string.label_wo_address_post).setText("SPL-7");
        WorkOrderJobTest.<TextView>field(editor, R.string.label_wo_address_Tap).setText("NAP-12");
        shadowOf(editor).clickMenuItem(R.id.menu_ok);

        assertTrue(AppTestSupport.waitFor(editor::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        JsonObject stored = server.order("WO-1003");
        assertEquals("CAB-0042", stored.get("placa").getAsString());
        assertEquals("SPL-7", stored.get("poste").getAsString());
        assertEquals("NAP-12", stored.get("numeroTap").getAsString());
        // Saving an address also sets the order's update-address flag on the server.
        assertEquals("Y", stored.get("flagActualizarDireccion").getAsString());
        // The device's own copy of the order carries the new plate too.
        assertEquals("CAB-0042", DataSource.getWOByObjectId(context, "WO-1003").getPlaca());
        // Back on the address, the saved values are shown.
        shadowOf(view).receiveResult(edit.intent, Activity.RESULT_OK, null);
        viewer.restart().resume();
        assertTrue(AppTestSupport.texts(view.findViewById(R.id.main_container)).contains("CAB-0042"));
    }
}
