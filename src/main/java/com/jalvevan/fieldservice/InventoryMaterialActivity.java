/*
 * Lets a technician pick an inventory material by subcategory and code, enter a quantity and add
 * it to the work order, or view, edit and delete a material already on it. onCreate groups the
 * locally stored inventory into a sorted map keyed by subcategory and fills the subcategory
 * spinner from its keys. Each subcategory choice rebuilds the code spinner from that group, and
 * each code choice sets the selected inventory material and unlocks the quantity field. Confirm
 * and delete each build a copy of the work order with a new material list and upload it, and a
 * successful update response closes the screen. setUpdating switches which inputs and buttons can
 * be used.
 */
package com.jalvevan.fieldservice;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalvevan.fieldservice.adapter.SpinnerItem;
import com.jalvevan.fieldservice.adapter.SpinnerItemAdapter;
import com.jalvevan.fieldservice.business.InventoryMaterial;
import com.jalvevan.fieldservice.business.Material;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class InventoryMaterialActivity extends FSActivity
        implements FSTaskHandler<String, Object>, WOUpdateHandler {
    private static final String TAG = "dlo";
    /**
     * Action code passed to uploadWoOnline for every upload from this screen.
     */
    private static final int ACTION_UPDATE_WO = 5001;
    /**
     * Material being edited, found in the order through EXTRA_ITEMID; null when adding a new one.
     * Whether it is null decides edit or add mode for the menu, the buttons, delete and save.
     */
    private Material originalMaterial;
    /**
     * Current choice of the code spinner, null when nothing is chosen; saving is refused while it
     * is null.
     */
    private InventoryMaterial inventoryMaterial;
    /**
     * Index of the edited material's code inside its subcategory's list, or -1 when adding or when
     * the code is not found.
     */
    private int preselection;
    /**
     * Index of the edited material's subcategory in subcategoriesArray, or -1.
     */
    private int subcategoryPreselection;
    /**
     * Map keys in TreeMap order; the subcategory spinner is built from this same array, so an
     * index here is also a spinner position.
     */
    private String[] subcategoriesArray;
    /**
     * Inventory grouped by subcategory; each list keeps the order in which DataSource returned the
     * materials.
     */
    Map<String, List<InventoryMaterial>> materialMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_material);
        setToolbar();
        prepareHeader();

        // An item id means an existing material is being viewed or edited; without it a new
        // material is added.
        String itemId = getIntent().getStringExtra("EXTRA_ITEMID");
        if (itemId != null) {
            originalMaterial = wo.getMaterial(itemId);
            // The id is not on the order, so there is nothing to show and the screen closes at
            // once.
            if (originalMaterial == null) {
                finish();
                return;
            }
        }

        findViewById(R.id.button_confirm).setOnClickListener(v -> doAddOrUpdateMaterial());
        // While an existing material is being edited this button cancels, restoring the stored
        // values and leaving edit mode; otherwise it closes the screen.
        findViewById(R.id.button_close).setOnClickListener(v -> {
            if (isUpdating() && originalMaterial != null) {
                setUpdating(false);
                setAllValues();
                // Reselecting an unchanged subcategory calls no listener, so the stored code is
                // chosen here too; a changed one rebuilds the codes and chooses it itself.
                Spinner spinnerCodes = findViewById(R.id.spinner_code);
                // Only selects the stored index when it is below the number of codes in the
                // current list.
                if (preselection < spinnerCodes.getCount()) {
                    spinnerCodes.setSelection(preselection);
                }
            } else {
                finish();
            }
        });
        findViewById(R.id.button_delete).setOnClickListener(v -> confirmDeleteItem());

        // Groups the materials by subcategory, e.g. A("Cable"), B("Tube"), C("Cable") gives
        // {"Cable": [A, C], "Tube": [B]}.
        List<InventoryMaterial> inventoryMaterials = DataSource.getMaterials(this);
        materialMap = new TreeMap<>();
        for (InventoryMaterial inventoryMaterial : inventoryMaterials) {
            if (!materialMap.containsKey(inventoryMaterial.getSubcategory())) {
                materialMap.put(inventoryMaterial.getSubcategory(), new ArrayList<>());
            }
            materialMap.get(inventoryMaterial.getSubcategory()).add(inventoryMaterial);
        }

        Spinner spinnerCodes = (Spinner) findViewById(R.id.spinner_code);
        Spinner spinnerSubcategory = (Spinner) findViewById(R.id.spinner_subcategory);

        Set<String> subcategories = materialMap.keySet();
        subcategoriesArray = subcategories.toArray(new String[0]);
        SpinnerItemAdapter subcategoryAdapter = new SpinnerItemAdapter(this, android.R.layout.simple_spinner_item,
                getMaterialSubcategoryArray(subcategoriesArray));
        subcategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSubcategory.setAdapter(subcategoryAdapter);
        // Reset before setAllValues, which overwrites both only when editing.
        preselection = -1;
        subcategoryPreselection = -1;
        // Only a stored material with a subcategory gets its values restored; otherwise nothing is
        // preselected.
        if (originalMaterial != null && originalMaterial.getSubCategoria() != null) {
            setAllValues();
        }
        // The listener captures copies of the preselection indexes as they stand now; later
        // changes to the fields do not reach it.
        int finalSubcategoryPreselection = subcategoryPreselection;
        int finalPreselection = preselection;
        spinnerSubcategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the code list from the chosen subcategory's group and, when that is the
                // edited material's subcategory, selects its stored code, e.g. subcategory 2 with
                // code 4 selects code 4 again.
                if (position >= 0) {
                    try {
                        SpinnerItemAdapter spinnerAdapter = Utils.getSpinnerAdapter(InventoryMaterialActivity.this,
                                getMaterialCodesArray(materialMap.get(subcategoryAdapter.getItem(position).getValue())));
                        spinnerCodes.setAdapter(spinnerAdapter);
                        if (position == finalSubcategoryPreselection) {
                            spinnerCodes.setSelection(finalPreselection);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "error picking item", ex);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no subcategory chosen the code list is emptied.
                SpinnerItemAdapter adapter = new SpinnerItemAdapter(InventoryMaterialActivity.this,
                        android.R.layout.simple_spinner_item, new SpinnerItem[0]);
                spinnerCodes.setAdapter(adapter);
            }
        });
        spinnerCodes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (position >= 0) {
                        // Each code item's value is the InventoryMaterial put there by
                        // getMaterialCodesArray.
                        setSelectedInventoryMaterial((InventoryMaterial) ((SpinnerItem) spinnerCodes.getAdapter()
                                .getItem(position)).getValue());
                    } else {
                        setSelectedInventoryMaterial(null);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "error picking item", ex);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                setSelectedInventoryMaterial(null);
            }
        });

        // A new material starts editable; an existing one stays read-only until the Edit menu item
        // is used.
        setUpdating(originalMaterial == null);
    }

    /**
     * Subcategory is set first, then the code index is looked up in that subcategory's group, then
     * the quantity is written.
     */
    private void setAllValues() {
        setSubcategoryValue();
        setCodeValue();
        setQuantityValue();
    }

    /**
     * stripTrailingZeros with toPlainString shows 2.50 as "2.5" and 10.0 as "10" instead of
     * "1E+1".
     */
    private void setQuantityValue() {
        ((EditText) findViewById(R.id.quantity)).setText(BigDecimal.valueOf(originalMaterial.getCantidad())
                .stripTrailingZeros().toPlainString());
    }

    /**
     * The code spinner lists this same group in the same order, so the loop index is the spinner
     * position of the matching code.
     */
    private void setCodeValue() {
        List<InventoryMaterial> inventoryMaterials = materialMap.get(originalMaterial.getSubCategoria());
        if (inventoryMaterials != null) {
            for (int i = 0; i < inventoryMaterials.size(); i++) {
                InventoryMaterial inventoryMaterial = inventoryMaterials.get(i);
                if (originalMaterial.getCodigo().equals(inventoryMaterial.getCode())) {
                    preselection = i;
                    return;
                }
            }
        }

        preselection = -1;
    }

    /**
     * Linear search for the stored subcategory; if it is absent, i ends at -1 and the spinner
     * keeps its current position.
     */
    private void setSubcategoryValue() {
        Spinner spinnerSubcategory = (Spinner) findViewById(R.id.spinner_subcategory);

        int i;
        for (i = 0; i < subcategoriesArray.length; i++) {
            String subcategory = subcategoriesArray[i];
            if (originalMaterial.getSubCategoria().equals(subcategory)) {
                break;
            }
        }
        if (i >= subcategoriesArray.length) {
            i = -1;
        }
        if (i >= 0) {
            spinnerSubcategory.setSelection(i);
        }
        subcategoryPreselection = i;
    }

    /**
     * The quantity can only be typed once a code is chosen.
     */
    private void setSelectedInventoryMaterial(InventoryMaterial inventoryMaterial) {
        this.inventoryMaterial = inventoryMaterial;
        if (inventoryMaterial != null) {
            findViewById(R.id.quantity).setEnabled(true);
        } else {
            findViewById(R.id.quantity).setEnabled(false);
        }
    }

    @SuppressWarnings("unchecked")
    private SpinnerItem[] getMaterialCodesArray(List<InventoryMaterial> inventory) {
        // A subcategory with no group gives an empty list; each item is labelled "code -
        // description".
        if (inventory == null) {
            return new SpinnerItem[0];
        }
        List<SpinnerItem<InventoryMaterial>> list = new ArrayList<>();
        for (InventoryMaterial inventoryMaterial : inventory) {
            list.add(new SpinnerItem<>(inventoryMaterial, inventoryMaterial.getCode() + " - " + inventoryMaterial.getDescription()));
        }
        return list.toArray(new SpinnerItem[0]);
    }

    @SuppressWarnings("unchecked")
    private SpinnerItem[] getMaterialSubcategoryArray(String[] subcategories) {
        // Each item's value and label are the same subcategory string.
        List<SpinnerItem<String>> list = new ArrayList<>();
        for (String subcategory : subcategories) {
            list.add(new SpinnerItem<>(subcategory, subcategory));
        }
        return list.toArray(new SpinnerItem[0]);
    }

    private void doAddOrUpdateMaterial() {
        // Empty or unparseable text becomes 0, so "abc", "0" and "-1" all hit the invalid-quantity
        // error, while "1.5" passes.
        double qty = parseQuantity(String.valueOf(((EditText) findViewById(R.id.quantity)).getText()));
        if (qty <= 0) {
            new DialogBuilder(this).setMessage(getString(R.string.inventory_material_invalid_quantity)).buildErrorDialog();
            return;
        }
        // The save runs only after the user confirms the shown code and description.
        if (inventoryMaterial != null) {
            new DialogBuilder(this)
                    .setMessage(getString(R.string.inventory_material_code_confirm, inventoryMaterial.getCode(), inventoryMaterial.getDescription()))
                    .setRunnable(() -> addOrUpdateMaterial(inventoryMaterial, qty))
                    .buildConfirmDialog();
        } else {
            new DialogBuilder(this)
                    .setMessage(getString(R.string.inventory_material_needed))
                    .buildErrorDialog();
        }
    }

    /**
     * Changes go into a copy of the material list, and of the edited material, so the local order
     * stays untouched until the server accepts the update.
     */
    private void addOrUpdateMaterial(InventoryMaterial inventoryMaterial, double qty) {
        WO updateWO = WO.getUpdateWO(this, wo);

        if (wo.getMateriales() != null) {
            updateWO.setMateriales(new ArrayList<>(wo.getMateriales()));
        } else {
            updateWO.setMateriales(new ArrayList<>());
        }

        Material material = null;
        // Editing finds the entry with the same idelemento and replaces it with a copy made by a
        // Gson JSON round trip, so the change is written to the copy.
        if (originalMaterial != null) {
            for (int i = 0; i < updateWO.getMateriales().size(); i++) {
                if (updateWO.getMateriales().get(i).getIdelemento().equals(originalMaterial.getIdelemento())) {
                    material = new Gson().fromJson(new Gson().toJson(updateWO.getMateriales().get(i)), Material.class);
                    updateWO.getMateriales().set(i, material);
                    break;
                }
            }
        } else {
            // A new material gets a freshly generated id and is appended.
            material = new Material();
            material.generateId();
            updateWO.getMateriales().add(material);
        }

        // The edited material is no longer in the list, so nothing is uploaded and the screen
        // stays open.
        if (material == null) {
            return;
        }

        setMaterialValues(material, updateWO, inventoryMaterial, qty);
        uploadWoOnline(ACTION_UPDATE_WO, updateWO, this);
    }

    private void confirmDeleteItem() {
        new DialogBuilder(this)
                .setMessage(getString(R.string.inventory_material_delete_confirm))
                .setRunnable(this::deleteItem)
                .buildConfirmDialog();
    }

    /**
     * Removes the entry with the edited material's idelemento from the copied list; if none
     * matches, nothing is uploaded and the screen closes.
     */
    private void deleteItem() {
        WO updateWO = WO.getUpdateWO(this, wo);

        if (wo.getMateriales() != null) {
            updateWO.setMateriales(new ArrayList<>(wo.getMateriales()));
        } else {
            updateWO.setMateriales(new ArrayList<>());
        }

        boolean deleted = false;
        for (int i = 0; i < updateWO.getMateriales().size(); i++) {
            if (updateWO.getMateriales().get(i).getIdelemento().equals(originalMaterial.getIdelemento())) {
                updateWO.getMateriales().remove(i);
                deleted = true;
                break;
            }
        }

        if (deleted) {
            uploadWoOnline(ACTION_UPDATE_WO, updateWO, this);
        } else {
            finish();
        }
    }

    /**
     * Fills the material from the chosen inventory item: unit falls back to "UDS" when missing or
     * empty, categoria and subCategoria both get the subcategory, and the technician is the
     * order's usrDomain.
     */
    private void setMaterialValues(Material material, WO wo, InventoryMaterial inventoryMaterial, double qty) {
        material.setCodigo(inventoryMaterial.getCode());
        material.setDescripcion(inventoryMaterial.getDescription());
        material.setTipoUnidad(inventoryMaterial.getUnit() != null && !inventoryMaterial.getUnit().isEmpty()?
                inventoryMaterial.getUnit() : "UDS");
        material.setCantidad(qty);
        material.setTecnico(wo.getUsrDomain());
        material.setCategoria(inventoryMaterial.getSubcategory());
        material.setSubCategoria(inventoryMaterial.getSubcategory());
        material.setFecha(utilities.getUnixtimemillis());
    }

    /**
     * BigDecimal parses text such as "1.5" or "1e2" (100); any parse failure leaves the result at
     * 0.
     */
    private double parseQuantity(String qtyStr) {
        double qty = 0;
        if (qtyStr != null && !qtyStr.isEmpty()) {
            try {
                qty = new BigDecimal(qtyStr).doubleValue();
            } catch (Exception ignored) {
            }
        }
        return qty;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Existing materials get the menu with the Edit item; new ones get the main menu.
        if (originalMaterial != null) {
            inflater.inflate(R.menu.menu_edit, menu);
        } else {
            inflater.inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.menu_edit) {
            setUpdating(true);
            return true;
        } else if (item.getItemId() == R.id.menu_wo) {
            final Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP brings back an existing MainActivity and removes the screens above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_config) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void setUpdating(boolean updating) {
        super.setUpdating(updating);
        findViewById(R.id.spinner_subcategory).setEnabled(updating);
        findViewById(R.id.spinner_code).setEnabled(updating);
        Utils.enableDisableEditText(updating, (EditText) findViewById(R.id.quantity));
        if (updating) {
            findViewById(R.id.button_confirm).setVisibility(View.VISIBLE);
            findViewById(R.id.button_delete).setVisibility(originalMaterial != null? View.VISIBLE : View.GONE);
            ((Button) findViewById(R.id.button_close)).setText(R.string.inventory_material_cancel);
        } else {
            findViewById(R.id.button_confirm).setVisibility(View.GONE);
            findViewById(R.id.button_delete).setVisibility(View.GONE);
            ((Button) findViewById(R.id.button_close)).setText(R.string.inventory_material_close);
        }
    }

    @Override
    public void onWoUpdateOkResponse(int action, WO localWO, WO updatedWO) {
        // The server accepted the change, so the screen closes after the base handling.
        super.onWoUpdateOkResponse(action, localWO, updatedWO);
        finish();
    }
}
