/*
 * Drives one material line of order WO-1003 through add, edit and delete. The screens are opened
 * the way the technician opens them, and the changes are checked on the stub server's copy of the
 * order. openAdd refreshes the local tables from Settings and opens the add screen from the
 * order's material list. It also keeps the server and the list intent in fields for later steps.
 * The other two tests check that bad quantities are refused locally and that an edit the server
 * rejects is rolled back on screen.
 */
package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvevan.fieldservice.adapter.SpinnerItem;
import com.jalvevan.fieldservice.persistent.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.FieldServiceServer;

/** WOMatListActivity → InventoryMaterialActivity: a material of the local table added, edited and deleted on WO-1003. */
@RunWith(RobolectricTestRunner.class)
public class MaterialJobTest {

    /**
     * Both fields are set by openAdd, so every test calls it first.
     */
    private FieldServiceServer server;
    private Intent list;

    /** The tables refreshed from Settings, then the add screen opened from the order's material list. */
    private InventoryMaterialActivity openAdd() throws Exception {
        server = TodayOrders.start();
        Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.settings_refresh_tables).performClick();
        // The material table is filled asynchronously after the refresh, and the add screen needs
        // it for its spinners.
        assertTrue(waitFor(() -> !DataSource.getMaterials(TodayOrders.app()).isEmpty(), 15000));
        list = new Intent(TodayOrders.app(), WOMatListActivity.class)
                .putExtra("EXTRA_WOID", TodayOrders.order("WO-1003").getInternalId());
        WOMatListActivity mats = Robolectric.buildActivity(WOMatListActivity.class, list).setup().visible().get();
        // CABLE DROP FIBRA is already on the order before anything is added.
        assertTrue(AppTestSupport.texts(mats.findViewById(R.id.main_container)).contains("CABLE DROP FIBRA"));
        shadowOf(mats).clickMenuItem(R.id.menu_additem);
        // The add screen is built from the intent the material list started.
        return Robolectric.buildActivity(InventoryMaterialActivity.class, shadowOf(mats).getNextStartedActivity()).setup().visible().get();
    }

    @Test
    public void materialAddedEditedAndDeleted() throws Exception {
        InventoryMaterialActivity add = openAdd();
        // The subcategory is chosen before the code, and the code is then found by its full label.
        select(add.findViewById(R.id.spinner_subcategory), "COAXIAL");
        select(add.findViewById(R.id.spinner_code), "MAT-002 - CABLE RG6");
        ((EditText) add.findViewById(R.id.quantity)).setText("12.5");
        confirm(add, R.id.button_confirm);
        JsonObject added = material("MAT-002");
        assertEquals(12.5, added.get("cantidad").getAsDouble(), 0);
        // The unit type comes from the material table and the technician from the signed-in user.
        assertEquals("METROS tecnico1", added.get("tipoUnidad").getAsString() + " " + added.get("tecnico").getAsString());

        // The edit intent copies the list intent, keeping its order id, and adds the server's id
        // of the new element.
        Intent item = new Intent(list).setClass(TodayOrders.app(), InventoryMaterialActivity.class)
                .putExtra("EXTRA_ITEMID", added.get("idelemento").getAsString());
        InventoryMaterialActivity edit = Robolectric.buildActivity(InventoryMaterialActivity.class, item).setup().visible().get();
        assertEquals("12.5", ((EditText) edit.findViewById(R.id.quantity)).getText().toString());
        // The screen opens read-only, and menu_edit makes the quantity editable.
        shadowOf(edit).clickMenuItem(R.id.menu_edit);
        ((EditText) edit.findViewById(R.id.quantity)).setText("20");
        confirm(edit, R.id.button_confirm);
        assertEquals(20, material("MAT-002").get("cantidad").getAsDouble(), 0);
        // The order's list shows the whole quantity as typed, not in exponent form.
        WOMatListActivity mats = Robolectric.buildActivity(WOMatListActivity.class, list).setup().visible().get();
        // The typed 20 must show as "20 [METROS]", not as 20.0 or in exponent form.
        assertTrue(AppTestSupport.texts(mats.findViewById(R.id.main_container)).contains("20 [METROS]"));

        InventoryMaterialActivity delete = Robolectric.buildActivity(InventoryMaterialActivity.class, item).setup().visible().get();
        shadowOf(delete).clickMenuItem(R.id.menu_edit);
        confirm(delete, R.id.button_delete);
        assertNull(material("MAT-002"));
        // After the delete, the order is back to its two earlier elements, the same count the
        // quantity test finds untouched.
        assertEquals(2, server.order("WO-1003").getAsJsonArray("elemento").size());
    }

    /** An empty, zero, negative or non-numeric quantity is refused before anything is sent. */
    @Test
    public void quantityChecked() throws Exception {
        InventoryMaterialActivity add = openAdd();
        // Each of these four inputs must be refused on its own. The loop runs them on the same
        // screen.
        for (String quantity : new String[]{"", "0", "-2", "dos"}) {
            ((EditText) add.findViewById(R.id.quantity)).setText(quantity);
            add.findViewById(R.id.button_confirm).performClick();
            // The input being tested is the assertion message, so a failure names it.
            assertEquals(quantity, add.getString(R.string.inventory_material_invalid_quantity), TodayOrders.message());
        }
        // The condition is never true, so this only lets half a second pass, giving any send a
        // chance to reach the server.
        waitFor(() -> false, 500);
        assertFalse(add.isFinishing());
        assertEquals(2, server.order("WO-1003").getAsJsonArray("elemento").size());
    }

    /** An edit the server refuses is not kept: Cancel in a new edit shows the stored quantity. */
    @Test
    public void refusedEditNotKept() throws Exception {
        openAdd();
        Intent item = new Intent(list).setClass(TodayOrders.app(), InventoryMaterialActivity.class)
                .putExtra("EXTRA_ITEMID", "E-1003-1");
        InventoryMaterialActivity edit = Robolectric.buildActivity(InventoryMaterialActivity.class, item).setup().visible().get();
        EditText quantity = edit.findViewById(R.id.quantity);
        // From here on, the server cannot be reached, so the edit fails.
        TechnicianSaleJobTest.unreachable();
        shadowOf(edit).clickMenuItem(R.id.menu_edit);
        quantity.setText("50");
        edit.findViewById(R.id.button_confirm).performClick();
        // The confirmation is accepted, so the update is actually tried.
        TodayOrders.accept();
        assertTrue(WOServiceJobTest.dialogSays(edit.getString(R.string.error_updating_wo)));
        shadowOf(edit).clickMenuItem(R.id.menu_edit);
        edit.findViewById(R.id.button_close).performClick();
        // Cancelling a new edit shows the stored 45 again, not the refused 50.
        assertEquals("45", quantity.getText().toString());
    }

    private static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched by their SpinnerItem label, not by position.
            if (label.equals(((SpinnerItem<?>) spinner.getItemAtPosition(i)).getLabel())) {
                spinner.setSelection(i);
                waitFor(() -> true, 0);
                return;
            }
        }
        // A label that is not offered fails the test at once.
        throw new AssertionError(label + " not offered");
    }

    /** Presses the button, accepts the confirmation and waits until the screen closes. */
    private static void confirm(InventoryMaterialActivity screen, int button) {
        screen.findViewById(button).performClick();
        TodayOrders.accept();
        // The screen closes only after the server has answered, so the test waits up to 15
        // seconds.
        assertTrue(waitFor(screen::isFinishing, 15000));
    }

    private JsonObject material(String code) {
        // Elements are matched by their "codigo". The first match is returned, or null when there
        // is none.
        for (JsonElement e : server.order("WO-1003").getAsJsonArray("elemento")) {
            if (code.equals(e.getAsJsonObject().get("codigo").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
