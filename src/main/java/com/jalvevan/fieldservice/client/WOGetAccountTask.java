/*
 * Queries the provisioning endpoint for an account id in the background. Then, on the main thread,
 * it parses the JSON list, stores the raw reply and refreshes the list screen. The account id is
 * kept in a field between the two steps because the stored reply is keyed by it.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.util.Log;

import com.jalvevan.fieldservice.WOProvisioningListActivity;
import com.jalvevan.fieldservice.business.Provisioning;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the provisionings of one account, stores them under the account id and hands them to
 * WOProvisioningListActivity.
 */
public class WOGetAccountTask extends FieldServiceTask {

    private String accountId;

    public WOGetAccountTask(Context ctx) {
        super(ctx);
    }

    protected String doInBackground(String... ids) {
        String theResponse = "";

        // With several ids, each is requested in turn. Only the last reply is returned and only
        // the last id stays in accountId, so storage and screen reflect the last account. With no
        // ids, the empty string is returned.
        for (String id : ids) {
            setAccountId(id);
            String fsUrl;
            try {
                fsUrl = getFsUrl() + "provisioning/getAccount?externalIdAccount=" + id;
            } catch (Exception e) {
                return "ERROR: " + e.toString();
            }
            Log.v("doInBackground", fsUrl);
            theResponse = executeGetUrl(fsUrl);
        }

        return theResponse;
    }

    protected void onPostExecute(String theResult) {
        // The base class sees the result first. Error results then stop here, before anything is
        // parsed or stored.
        super.onPostExecute(theResult);

        if (theResult != null && theResult.startsWith("ERROR")) {
            return;
        }

        try {
            ArrayList<Provisioning> provisionings =
                    new Gson().fromJson(theResult, new TypeToken<List<Provisioning>>() {}.getType());
            // An empty or "null" answer is an empty list.
            if (provisionings == null) {
                provisionings = new ArrayList<>();
            }

            // Read back by DataSource.getWOProvisionings with the account id.
            DataSource.saveProvisioningList(getContext(), getAccountId(), theResult);

            // The reply is stored even when the host is not WOProvisioningListActivity; only the
            // refresh depends on the host.
            if (getContext() instanceof WOProvisioningListActivity) {
                ((WOProvisioningListActivity) getContext()).refreshList(provisionings);
            }
        } catch (Exception ex) {
            // A parse or storage failure is reported through parseError, with the exception text
            // appended.
            parseError("Error leyendo provisionings." + ex);
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
