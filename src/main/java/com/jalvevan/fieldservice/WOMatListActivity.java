/*
 * Shows the work order's materials that belong to the signed-in technician, and sends taps and the
 * add action to a material screen. Each refresh rebuilds the list. It rebinds the item click
 * listener, reads the username saved in the "myPrefs" preferences and keeps only materials whose
 * technician matches it. Each quantity is formatted by buildMaterialQuantity. The IMP_AMPLIA
 * flavor flag picks the screen for both taps and addItemRequest, and the menu and the add request
 * depend on the work order being in the "EN PROCESO" state.
 */
package com.jalvevan.fieldservice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.ListAdapter;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.business.Material;

import java.math.BigDecimal;
import java.util.ArrayList;

public class WOMatListActivity extends SimpleWOActivity {

    private static final String TAG = "dlo-fs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setItemList(true);
        setContentView(R.layout.activity_legacy_wo);
        // The title is only changed once the inherited wo has been loaded; otherwise the layout's
        // default title stays.
        if (wo != null ){
            setTitle(getResources().getString(R.string.title_activity_mat_list));
        }
    }

    @Override
    public void refresh (boolean force) {
        super.refresh (force);
        if (wo != null ) {
            final ListView lv = (ListView) findViewById(R.id.main_container);
            // Each refresh replaces the listener, so it always reads the current wo. The row's tag
            // holds the material id; when the tag is null the screen opens without EXTRA_ITEMID.
            lv.setOnItemClickListener((parent, view, position, id) -> {
                Intent intent = null;
                if (com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA) {
                    intent = new Intent(WOMatListActivity.this, InventoryMaterialActivity.class);
                } else {
                    intent = new Intent(getBaseContext(), WOMatActivity.class);
                }
                intent.putExtra("EXTRA_WOID", wo.getInternalId());
                // A failure to cast the tag or start the activity is only logged, so a bad row
                // does not close the screen.
                try {
                    if (view.getTag() != null) {
                        intent.putExtra("EXTRA_ITEMID",(String)view.getTag());
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    Log.d(TAG, "error reading data", e);
                }
            });

            SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
            String username = prefs.getString("USERNAME", "");
            ArrayList<TextValue> textValues = new ArrayList<TextValue>();
            ListAdapter adapter = new ListAdapter(this, textValues);

            CompositeValue value;
            //Se filtran los materiales asignados al técnico

            for(int i = 0 ; i < wo.getMateriales().size(); i++) {
                // Only exact, case-sensitive matches of the stored username are shown; materials
                // of other technicians stay in the work order but are hidden here.
                if (username.equals(wo.getMateriales().get(i).getTecnico())) {
                    Material material = wo.getMateriales().get(i);
                    // The serial number column gets an empty string instead of null.
                    value = new CompositeValue(wo.getMateriales().get(i).getIdelemento(), "", wo.getMateriales().get(i).getDescripcion(), "", buildMaterialQuantity(material), "",
                            wo.getMateriales().get(i).getSerialNumber() == null ? "" : wo.getMateriales().get(i).getSerialNumber());
                    textValues.add(value);
                }
            }

            // The adapter is attached only after textValues has been filled.
            lv.setAdapter(adapter);
        }
    }

    private String buildMaterialQuantity(Material material) {
        StringBuilder builder = new StringBuilder();
        // BigDecimal.valueOf goes through the double's shortest string, so stripTrailingZeros
        // removes the ".0"; toPlainString keeps whole hundreds plain, e.g. 100 gives "100".
        builder.append( BigDecimal.valueOf(material.getCantidad().doubleValue()).stripTrailingZeros().toPlainString());
        // The unit is appended only when it is non-null and non-empty, so a quantity of 2.5 in
        // unit "m" gives "2.5 [m]" and one with no unit gives just "2.5".
        if (material.getTipoUnidad() != null && !material.getTipoUnidad().isEmpty()) {
            builder.append(" [");
            builder.append(material.getTipoUnidad());
            builder.append("]");
        }
        return builder.toString();
    }

    @Override
    protected Intent addItemRequest() {
        Intent intent = null;
        // With no work order loaded, or in any state other than "EN PROCESO", this returns null.
        if (wo != null && "EN PROCESO".equals(wo.getEstado())) {
            if (com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA) {
                intent = new Intent(WOMatListActivity.this, InventoryMaterialActivity.class);
            } else {
                intent = new Intent(WOMatListActivity.this, WOMatActivity.class);
            }
        }
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // In the "EN PROCESO" state the IMP_CT flavor gets the menu that includes the return
        // action; any other state falls back to the main menu.
        if (wo != null && "EN PROCESO".equals( wo.getEstado())) {
            if(com.jalvevan.fieldservice.flavors.Constants.IMP_CT) {
                inflater.inflate(R.menu.menu_materials_with_return, menu);
            }
            else{
                inflater.inflate(R.menu.menu_items, menu);
            }
        } else {
            inflater.inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The return action opens InventoryReturnActivity for the same work order; every other
        // item is left to the superclass.
        if (id == R.id.menu_add_return) {
            Intent intent = new Intent(WOMatListActivity.this, InventoryReturnActivity.class);
            intent.putExtra("EXTRA_WOID", wo.getInternalId());
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
