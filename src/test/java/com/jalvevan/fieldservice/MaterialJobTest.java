package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.jalvevan.fieldservice.adapter.SpinnerItem;
import com.jalvevan.fieldservice.persistent.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import stubs.server.FieldServiceServer;

/** WOMatListActivity → InventoryMaterialActivity: a material from the local table added, edited and deleted on the order. */
@RunWith(RobolectricTestRunner.class)
public class MaterialJobTest {

    @Test
    public void materialAddedEditedAndDeleted() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.settings_refresh_tables).performClick();
        assertTrue(AppTestSupport.waitFor(() -> !DataSource.getMaterials(TodayOrders.app()).isEmpty(), 15000));

        Intent list = new Intent(TodayOrders.app(), WOMatListActivity.class)
                .putExtra("EXTRA_WOID", TodayOrders.order("WO-1003").getInternalId());
        WOMatListActivity mats = Robolectric.buildActivity(WOMatListActivity.class, list).setup().visible().get();
        assertTrue(AppTestSupport.texts(mats.findViewById(R.id.main_container)).contains("CABLE DROP FIBRA"));
        shadowOf(mats).clickMenuItem(R.id.menu_additem);
        InventoryMaterialActivity add = Robolectric.buildActivity(InventoryMaterialActivity.class,
                shadowOf(mats).getNextStartedActivity()).setup().visible().get();
        select(add.findViewById(R.id.spinner_subcategory), "COAXIAL");
        select(add.findViewById(R.id.spinner_code), "MAT-002 - CABLE RG6");
        ((EditText) add.findViewById(R.id.quantity)).setText("12.5");
        confirm(add, R.id.button_confirm);
        JsonElement added = material(server, "MAT-002");
        assertEquals(12.5, added.getAsJsonObject().get("cantidad").getAsDouble(), 0);
        assertEquals("METROS", added.getAsJsonObject().get("tipoUnidad").getAsString());

        Intent item = new Intent(list).setClass(TodayOrders.app(), InventoryMaterialActivity.class)
                .putExtra("EXTRA_ITEMID", added.getAsJsonObject().get("idelemento").getAsString());
        InventoryMaterialActivity edit = Robolectric.buildActivity(InventoryMaterialActivity.class, item).setup().visible().get();
        assertEquals("12.5", ((EditText) edit.findViewById(R.id.quantity)).getText().toString());
        shadowOf(edit).clickMenuItem(R.id.menu_edit);
        ((EditText) edit.findViewById(R.id.quantity)).setText("20");
        confirm(edit, R.id.button_confirm);
        assertEquals(20, material(server, "MAT-002").getAsJsonObject().get("cantidad").getAsDouble(), 0);

        InventoryMaterialActivity delete = Robolectric.buildActivity(InventoryMaterialActivity.class, item).setup().visible().get();
        shadowOf(delete).clickMenuItem(R.id.menu_edit);
        confirm(delete, R.id.button_delete);
        assertEquals(null, material(server, "MAT-002"));
        assertEquals(2, server.order("WO-1003").getAsJsonArray("elemento").size());
    }

    static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(((SpinnerItem<?>) spinner.getItemAtPosition(i)).getLabel())) {
                spinner.setSelection(i);
                AppTestSupport.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    /** Presses the button, accepts the confirmation and waits until the screen closes. */
    static void confirm(InventoryMaterialActivity screen, int button) {
        screen.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.waitFor(screen::isFinishing, 15000));
    }

    static JsonElement material(FieldServiceServer server, String code) {
        for (JsonElement e : server.order("WO-1003").getAsJsonArray("elemento")) {
            if (code.equals(e.getAsJsonObject().get("codigo").getAsString())) {
                return e;
            }
        }
        return null;
    }
}
