/*
 * Starts WOGetInventoryTask and, once refreshList supplies the data, lists the inventory for
 * counting and saving. Serialized items sharing code and description collapse into one button row
 * kept in the static tree; its count grows per unit, and its click opens WOBarcodeListActivity for
 * that group. Every other item gets its own editable numeric row. Rows go into localList, which
 * saveInventory hands to InventoryUpdateTask from either the bottom button or the OK menu item.
 */
package com.jalvevan.fieldservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.DoubleButtonValue;
import com.jalvevan.fieldservice.adapter.DoubleValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.business.Inventory;
import com.jalvevan.fieldservice.client.InventoryUpdateTask;
import com.jalvevan.fieldservice.client.WOGetInventoryTask;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang3.text.WordUtils;

public class WOInventoryListActivity extends SimpleWOActivity {

    /**
     * Null until refreshList delivers data; while it stays null, every refresh starts another
     * fetch.
     */
    List<Inventory> list;

    // Serialized items grouped by code and description
    public static TreeMap<String, DoubleButtonValue> tree = new TreeMap<>();

    /**
     * Set after the first build so later refreshes don't add the same rows again.
     */
    boolean loaded = false;

    /**
     * Rows whose values are saved, in list order: one per serial group and one per non-serial
     * item.
     */
    private ArrayList<TextValue> localList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setItemList(true);
        setContentView(R.layout.activity_simple);
        setTitle(getResources().getString(
                R.string.title_activity_inventory));
    }

    @Override
    public void refresh(boolean refreshViews) {
        super.refresh(refreshViews);

        if (list == null) {
            activateProgress(true, R.string.loading2_text);
            new WOGetInventoryTask(this).execute("");
        }

        if (list != null) {
            if(!loaded) {
                activateProgress(false);
                loaded = true;
                ArrayList<TextValue> rows = new ArrayList<>();

                for (int i = 0; i < this.list.size(); i++) {

                    // Group key: code A1 with description Cable gives A1_Cable, and serialized
                    // items with the same key share one row.
                    String code = this.list.get(i).getCodigo() + "_" + this.list.get(i).getDescripcion();
                    // Items with a negative quantity get no row and are left out of the save.
                    if (this.list.get(i).getCantidad() >= 0) {

                        String cant = String.valueOf(this.list.get(i).getCantidad().intValue());

                        if(this.list.get(i).getSerialNumber() != null) {
                            DoubleButtonValue value = tree.get(code);

                            // The first unit of a group sets the count to its own quantity, and
                            // each later unit adds exactly one whatever its quantity. Three units
                            // of quantity 1 therefore show 1, then 2, then 3.
                            if(value == null) {
                                final DoubleButtonValue bValue = new DoubleButtonValue(
                                        WordUtils.wrap(this.list.get(i).getDescripcion(), 20),
                                        String.valueOf(this.list.get(i).getCantidad().intValue()),
                                        "0", null
                                );
                                List linkedObject = new ArrayList<Inventory>();
                                linkedObject.add(this.list.get(i));
                                bValue.setLinkedObject(linkedObject);
                                bValue.setOcl((c) -> {
                                    Intent intent = new Intent(getBaseContext(), WOBarcodeListActivity.class);
                                    // The extra carries the same string used as this group's key
                                    // in tree.
                                    intent.putExtra("EXTRA_INVENTORY", code);
                                    startActivity(intent);
                                });
                                rows.add(bValue);

                                localList.add(bValue);

                                tree.put(code, bValue);
                            }else{
                                int count = Integer.parseInt(value.getValue1());
                                count++;
                                List linkedObject = (ArrayList<Inventory>) value.getLinkedObject();
                                linkedObject.add(this.list.get(i));
                                value.setValue1(String.valueOf(count));
                            }


                        }else {
                            // Each non-serial item is linked to its single Inventory, while a
                            // serial row links a list of them.
                            DoubleValue value = new DoubleValue(
                                    WordUtils.wrap(this.list.get(i).getDescripcion(), 20),
                                    "",
                                    cant,
                                    "",
                                    "0", false);

                            value.setEditable2(true);
                            value.setIsNumber(true);
                            value.setIsNumber2(true);
                            value.setLinkedObject(this.list.get(i));
                            localList.add(value);
                            rows.add(value);
                        }
                    }

                }


                rows.add(new ButtonValue(getResources().getString(
                        R.string.menu_saveinventory),
                        (click) -> {
                            saveInventory();
                        }, R.drawable.red_button));

                addViews(rows);
            }
        }
    }

    /** The rows in tree hold click handlers of this screen, so they go with it. */
    @Override
    protected void onDestroy() {
        tree.clear();
        super.onDestroy();
    }

    public void refreshList(List<Inventory> list){
        // Groups from an earlier load are dropped before the new list arrives, since rows are
        // merged by key in tree.
        tree.clear();
        this.list = list;
        refresh(false);
    }

    @Override
    protected void refreshWO() {
        super.refreshWO();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unhandled menu items return false so the default handling can run.
        if (item.getItemId() == R.id.menu_wo) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }

        if(item.getItemId() == R.id.menu_ok){
            saveInventory();
            return true;
        }

        return false;
    }

    private void saveInventory(){
        // A new task is created for each save and given the same row objects shown on screen, so
        // it sends their current values.
        final InventoryUpdateTask task = new InventoryUpdateTask(this);
        task.setComponents(localList);
        task.execute("");
    }
}
