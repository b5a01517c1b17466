/*
 * Lets a technician choose an item fetched from the server and record its return as a new material
 * on the work order. Each onResume shows a progress dialog and requests the return items for the
 * order's contract number; handleOk parses the JSON into ReturnInventory objects and fills the
 * spinner, dropping one matching entry for each material already on the order. The spinner choice
 * is kept in selectedReturnInventory, and the button asks for confirmation and then uploads a copy
 * of the order with one extra material. A successful update closes the screen.
 */
package com.jalvevan.fieldservice;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.jalvevan.fieldservice.adapter.SpinnerItem;
import com.jalvevan.fieldservice.adapter.SpinnerItemAdapter;
import com.jalvevan.fieldservice.business.Material;
import com.jalvevan.fieldservice.business.ReturnInventory;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSTask;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class InventoryReturnActivity extends FSActivity
        implements FSTaskHandler<String, Object>, WOUpdateHandler {
    private static final String TAG="dlo";
    /**
     * Action code passed to uploadWoOnline for the return upload.
     */
    private static final int ACTION_UPDATE_WO = 5001;
    /**
     * Current spinner choice; null until an item is chosen or when nothing is selected.
     */
    private ReturnInventory selectedReturnInventory;
    private List<ReturnInventory> returnInventories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_return);
        setToolbar();
        prepareHeader();

        findViewById(R.id.button).setOnClickListener(v -> doReturnInventory());
    }

    private void doReturnInventory() {
        // Without a chosen item only an error is shown.
        if (selectedReturnInventory != null) {
            new DialogBuilder(this)
                    .setMessage(getString(R.string.inventory_return_code_confirm, selectedReturnInventory.getCodigo(), selectedReturnInventory.getDescripcion()))
                    .setRunnable(() -> returnInventory(selectedReturnInventory))
                    .buildConfirmDialog();
        } else {
            new DialogBuilder(this)
                    .setMessage(getString(R.string.inventory_return_code_needed))
                    .buildErrorDialog();
        }
    }

    private void returnInventory(ReturnInventory returnInventory) {
        // The new entry goes into a copy of the order's material list, not into the order's own
        // list.
        WO updateWO = WO.getUpdateWO(this, wo);

        if (wo.getMateriales() != null) {
            updateWO.setMateriales(new ArrayList<>(wo.getMateriales()));
        } else {
            updateWO.setMateriales(new ArrayList<>());
        }

        // Technician name from stored preferences, empty if none is stored.
        String username = getSharedPreferences("myPrefs",
                Context.MODE_PRIVATE).getString("USERNAME", "");

        // A return is recorded as one unit "UDS" with the devolucion flag and a freshly generated
        // id.
        Material material = new Material();
        material.setCodigo(returnInventory.getCodigo());
        material.setDescripcion(returnInventory.getDescripcion());
        material.setSerialNumber(returnInventory.getSerialNumber());
        material.setTipoUnidad("UDS");
        material.setCantidad(1d);
        material.setDevolucion(true);
        material.setTecnico(username);
        material.setFecha(utilities.getUnixtimemillis());
        material.generateId();

        updateWO.getMateriales().add(material);

        uploadWoOnline(ACTION_UPDATE_WO, updateWO, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the list is fetched again each time the screen is shown.
        super.onResume();
        showProgressDialog();
        // userID is the order's contract number as returned by fixNumeroContrato.
        Utilities.executeTask(new FSTask<>(this, this, Constants.FS_ACTION_GET_RETURN_ITEMS,
                "inventory/getReturnItems?userID=" +
                        Utils.fixNumeroContrato(wo.getNumeroContrato())));
    }

    @Override
    public void handleOk(int action, Object data, String result) {
        super.handleOk(action, data, result);
        // Only the return-items response is handled here; other actions get just the base
        // handling.
        if (action == Constants.FS_ACTION_GET_RETURN_ITEMS) {
            handleInventoryReturns(result);
        }
    }

    private void handleInventoryReturns(String result) {
        Log.i(TAG, result);
        // Any exception while parsing or filling the spinner logs the response and shows it raw in
        // an error dialog.
        try {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<ReturnInventory>>() {}.getType();
            returnInventories = gson.fromJson(result, listType);

            SpinnerItemAdapter adapter = new SpinnerItemAdapter(this, android.R.layout.simple_spinner_item,
                    getReturnInventoryArray(returnInventories));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            Spinner spinner = (Spinner) findViewById(R.id.spinner);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= 0) {
                        try {
                            selectedReturnInventory = (ReturnInventory) adapter.getItem(position).getValue();
                        } catch (Exception ex) {
                            Log.e(TAG, "error picking item", ex);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    selectedReturnInventory = null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, result, e);
            new DialogBuilder(this)
                    .setMessage("Error parsing return inventory:\n" + result)
                    .buildErrorDialog();
        }
    }

    /**
     * Labels are "serial - description" when a serial exists, otherwise just the description.
     */
    private SpinnerItem<ReturnInventory>[] getReturnInventoryArray(List<ReturnInventory> returnInventories) {
        List<SpinnerItem<ReturnInventory>> list = new ArrayList<>();
        for (ReturnInventory returnInventory : returnInventories) {
            if (!serialIsEmpty(returnInventory.getSerialNumber())) {
                list.add(new SpinnerItem<>(returnInventory, returnInventory.getSerialNumber() + " - " + returnInventory.getDescripcion()));
            } else {
                list.add(new SpinnerItem<>(returnInventory, returnInventory.getDescripcion()));
            }
        }
        // For each material already on the order, removes the first entry that matches: both
        // without serial and the same code, or both with serial and the same code and serial; an
        // entry and a material where only one has a serial never match.
        if (wo.getMateriales() != null) {
            for (Material material : wo.getMateriales()) {
                for (int i = 0; i < list.size(); i++) {
                    SpinnerItem<ReturnInventory> spinnerItem = list.get(i);
                    ReturnInventory returnInventory = spinnerItem.getValue();
                    if (serialIsEmpty(material.getSerialNumber()) && serialIsEmpty(returnInventory.getSerialNumber())) {
                        if (returnInventory.getCodigo().equals(material.getCodigo())) {
                            // Stopping after one removal keeps the index loop valid; e.g. two
                            // serial-less entries with code X and one X material leave one X
                            // entry.
                            list.remove(i);
                            break;
                        }
                    } else if (!serialIsEmpty(material.getSerialNumber()) && !serialIsEmpty(returnInventory.getSerialNumber())) {
                        if (returnInventory.getCodigo().equals(material.getCodigo()) &&
                                returnInventory.getSerialNumber().equals(material.getSerialNumber())) {
                            list.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        return list.toArray(new SpinnerItem[0]);
    }

    private boolean serialIsEmpty(String serialNumber) {
        return serialNumber == null || serialNumber.isEmpty();
    }

    @Override
    public void onWoUpdateOkResponse(int action, WO localWO, WO updatedWO) {
        super.onWoUpdateOkResponse(action, localWO, updatedWO);
        finish();
    }
}
