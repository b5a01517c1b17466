package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.util.Log;

import com.jalvevan.fieldservice.WOInventoryListActivity;
import com.jalvevan.fieldservice.business.Inventory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the technician's inventory for WOInventoryListActivity; the argument is not used.
 */
public class WOGetInventoryTask extends FieldServiceTask {

    public WOGetInventoryTask(Context ctx) {
        super(ctx);
    }

    /**
     * params is ignored; the URL carries no query.
     */
    protected String doInBackground(String... params) {
        String fsUrl;
        try {
            fsUrl = getFsUrl() + "inventory/getinventory";
        } catch (Exception e) {
            return "ERROR: " + e.toString();
        }
        Log.v("doInBackground", fsUrl);
        return executeGetUrl(fsUrl);
    }

    protected void onPostExecute(String theResult) {
        super.onPostExecute(theResult);

        // super.onPostExecute has already run for this result before the screen is updated.
        if (theResult != null && theResult.startsWith("ERROR")) {
            // The error dialog is shown; the screen's loading view goes.
            if (getContext() instanceof WOInventoryListActivity) {
                ((WOInventoryListActivity) getContext()).activateProgress(false);
            }
            return;
        }

        try {
            List<Inventory> inventory =
                    new Gson().fromJson(theResult, new TypeToken<List<Inventory>>() {}.getType());
            // The screen asks again while its list is null, so an empty answer must be a list.
            if (inventory == null) {
                inventory = new ArrayList<>();
            }

            // In any other context the list is parsed and then dropped.
            if (getContext() instanceof WOInventoryListActivity) {
                ((WOInventoryListActivity) getContext()).refreshList(inventory);
            }
        } catch (Exception ex) {
            // On a parse failure the list screen is not refreshed.
            parseError("Error leyendo inventario." + ex);
        }
    }
}
