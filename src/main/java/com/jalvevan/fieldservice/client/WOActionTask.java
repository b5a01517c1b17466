/*
 * Callers configure the task through the chained setters and then run it. doInBackground reads the
 * fields as they stand at that moment to build one GET URL. onPostExecute turns the reply into
 * either an error text or a parsed Response. That one classification of failures feeds both a
 * registered ActionHandler and the hosting WOServiceActivity. The three activate values are only
 * stored and read back, never added to the request.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.util.Log;

import com.jalvevan.fieldservice.ActionHandler;
import com.jalvevan.fieldservice.WOServiceActivity;
import com.jalvevan.fieldservice.business.Inventory;
import com.jalvevan.fieldservice.business.Response;
import com.google.gson.Gson;

/**
 * Sends one device command (ACTIVATE, CHANGE, DELETE, MAINTENANCE, genericCommand) through the
 * DLO exec endpoint; parameters go into the query unencoded.
 * With a handler the parsed Response goes to it; without one the task ends the progress of
 * WOServiceActivity and records the outcome on the order.
 */
public class WOActionTask extends FieldServiceTask {

    private static final String TAG = "dlo-fs-task";

    private String externalId;
    private String command;
    private String maintenanceCommand;
    private String address;
    private String extraParameters;
    private String changedInventory;
    private String nextExternalId;
    private String postMaintenanceValue;
    private Inventory inventory;
    private boolean activateCM;
    private boolean activateMTA;
    /**
     * Used unless setTimeout replaces it, and passed unchanged to executeGetUrl.
     */
    private int timeout = 30000;

    // Follow-up action read back by WOServiceActivity after a snapshot; not sent.
    private String activateAction;
    private String activateExtId;
    private String activateNextExtId;

    /**
     * Set together by setHandler; handlerId is echoed back in both callbacks so one handler can
     * tell several tasks apart.
     */
    private ActionHandler handler;
    private int handlerId;

    public WOActionTask(Context context) {
        super(context);
    }

    @Override
    protected String doInBackground(String... params) {
        String fsUrl;
        // If getFsUrl throws, the failure becomes an ERROR string, so onPostExecute treats it like
        // a failed request.
        try {
            fsUrl = getFsUrl() + "DLO/exec?command=" + command;
        } catch (Exception e) {
            return "ERROR: " + e;
        }
        // Each optional parameter is appended only when set, and command always comes first, so
        // every later one starts with "&". For example, command ACTIVATE with externalId 55 and
        // activateCM gives "DLO/exec?command=ACTIVATE&externalID=55&activateCM=true".
        if (externalId != null) {
            fsUrl += "&externalID=" + externalId;
        }
        if (maintenanceCommand != null) {
            fsUrl += "&maintcommand=" + maintenanceCommand;
        }
        if (address != null) {
            fsUrl += "&address=" + address;
        }
        if (changedInventory != null) {
            fsUrl += "&changedInventory=" + changedInventory;
        }
        if (nextExternalId != null) {
            fsUrl += "&nextExternalID=" + nextExternalId;
        }
        if (activateCM) {
            fsUrl += "&activateCM=true";
        }
        if (activateMTA) {
            fsUrl += "&activateMTA=true";
        }
        if (extraParameters != null) {
            // The extra parameters go last, verbatim after a single "&".
            fsUrl += "&" + extraParameters;
        }
        Log.v(TAG, fsUrl);
        return executeGetUrl(fsUrl, timeout);
    }

    /**
     * Only the result "ERROR" is a failure, as in FSMaintenanceTask; its message is the DLO
     * object's.
     */
    @Override
    protected void onPostExecute(String result) {
        String error = null;
        Response response = null;
        // A null result or one starting with ERROR, from the request or from the getFsUrl failure
        // above, is passed on unchanged as the error.
        if (result == null || result.startsWith("ERROR")) {
            error = result;
        } else {
            try {
                response = new Gson().fromJson(result, Response.class);
                // Gson returns null for an empty body; that case is caught here instead of passing
                // as a success.
                if (response == null) {
                    error = "No data received";
                } else if ("ERROR".equals(response.getResult())) {
                    error = response.getDLOObject().getMessage();
                }
            } catch (Exception e) {
                // Malformed JSON, or an ERROR reply without a DLO object, ends up here, and the
                // exception text becomes the error.
                Log.e(TAG, "invalid response", e);
                error = e.toString();
            }
        }

        // With a handler registered, the activity path below is skipped entirely, including
        // turning the progress indicator off.
        if (handler != null) {
            if (error == null) {
                handler.onActionOk(this, handlerId, response);
            } else {
                handler.onActionError(handlerId, error);
            }
            return;
        }

        // Without a handler and outside WOServiceActivity, the outcome is dropped.
        if (!(getContext() instanceof WOServiceActivity)) {
            return;
        }
        WOServiceActivity activity = (WOServiceActivity) getContext();
        // Progress is turned off before any branch, so it ends on failure as well as on success.
        activity.activateProgress(false);
        if (error != null) {
            // Errors reach parseError with the ERROR prefix. Request errors already carry it,
            // while parse and DLO messages get it added, so "No data received" becomes "ERROR: No
            // data received".
            parseError(error.startsWith("ERROR") ? error : "ERROR: " + error);
        } else if (postMaintenanceValue != null) {
            // A post-maintenance value takes precedence over the inventory refresh, even for
            // ACTIVATE or CHANGE. Other commands without one only turn progress off.
            activity.postMaintenance(postMaintenanceValue);
        } else if ("ACTIVATE".equals(command) || "CHANGE".equals(command)) {
            // The device now on the service is the one at the address.
            if (inventory != null) {
                // A supplied Inventory is preferred and the address is the fallback; with neither
                // set, nothing is refreshed.
                activity.refreshInventory(inventory, null);
            } else if (address != null) {
                activity.refreshInventoryFromSerials(address);
            }
        }
    }

    public WOActionTask setExternalId(String externalId) {
        this.externalId = externalId;
        return this;
    }

    public WOActionTask setCommand(String command) {
        this.command = command;
        return this;
    }

    public WOActionTask setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public WOActionTask setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Kept on the device only: handed to refreshInventory after a successful command.
     */
    public WOActionTask setInventory(Inventory inventory) {
        this.inventory = inventory;
        return this;
    }

    public WOActionTask setMaintenanceCommand(String maintenanceCommand) {
        this.maintenanceCommand = maintenanceCommand;
        return this;
    }

    /**
     * Handed to WOServiceActivity.postMaintenance after a successful command.
     */
    public WOActionTask setPostMaintenanceValue(String postMaintenanceValue) {
        this.postMaintenanceValue = postMaintenanceValue;
        return this;
    }

    /**
     * The serial of the device being replaced by a CHANGE.
     */
    public WOActionTask setChangedInventory(String changedInventory) {
        this.changedInventory = changedInventory;
        return this;
    }

    public WOActionTask setNextExternalId(String nextExternalId) {
        this.nextExternalId = nextExternalId;
        return this;
    }

    public WOActionTask setActivateCM(boolean activateCM) {
        this.activateCM = activateCM;
        return this;
    }

    public WOActionTask setActivateMTA(boolean activateMTA) {
        this.activateMTA = activateMTA;
        return this;
    }

    /**
     * Query parameters without the leading "&", for example "radio=0&security=WPA2".
     */
    public WOActionTask setExtraParameters(String extraParameters) {
        this.extraParameters = extraParameters;
        return this;
    }

    /**
     * The three activate values are stored for the caller only; doInBackground never reads them.
     */
    public WOActionTask setActivateAction(String activateAction) {
        this.activateAction = activateAction;
        return this;
    }

    public String getActivateAction() {
        return activateAction;
    }

    public WOActionTask setActivateExtId(String activateExtId) {
        this.activateExtId = activateExtId;
        return this;
    }

    public String getActivateExtId() {
        return activateExtId;
    }

    public WOActionTask setActivateNextExtId(String activateNextExtId) {
        this.activateNextExtId = activateNextExtId;
        return this;
    }

    public String getActivateNextExtId() {
        return activateNextExtId;
    }

    /**
     * Replaces any earlier handler; passing null restores the WOServiceActivity path.
     */
    public WOActionTask setHandler(ActionHandler handler, int handlerId) {
        this.handler = handler;
        this.handlerId = handlerId;
        return this;
    }
}
