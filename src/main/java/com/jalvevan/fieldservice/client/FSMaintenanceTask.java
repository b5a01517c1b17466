/*
 * The constructor builds the exec query and hands it to the FSTask base. MiddlewareHandler sits
 * between the base task and the caller's MaintenanceHandler. It parses the raw response as
 * MaintenanceResult JSON and turns an empty reply or an "ERROR" result into handleError calls,
 * while any other result goes to handleMaintenanceOk with its dloobject.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.net.Uri;

import com.jalvevan.fieldservice.beans.MaintenanceResult;
import com.google.gson.Gson;

/**
 * Sends a maintenance command through the DLO exec endpoint; each parameter is URL-encoded into
 * the query.
 */
public class FSMaintenanceTask extends FSTask<Void> {

    private final static String TAG = "dlo-fs-task";

    public FSMaintenanceTask(Context context, int action, MaintenanceHandler handler,
                             String maintCommand, String externalId, String address, String serial ) {

        super(context, new MiddlewareHandler(handler), action,
                "DLO/exec?externalID=" + Uri.encode(externalId)
                        + "&command=MAINTENANCE&maintcommand=" + Uri.encode(maintCommand)
                        + "&address=" + Uri.encode(address) + "&maintenanceSerial=" + Uri.encode(serial));

    }

    /**
     * Only delegates to the base implementation.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    private static class MiddlewareHandler implements FSTaskHandler<String, Void> {

        private final MaintenanceHandler handler;

        public MiddlewareHandler(MaintenanceHandler handler) {
            this.handler = handler;
        }

        @Override
        public void handleOk(int action, Void nada, String response) {
            Gson gson = new Gson();
            MaintenanceResult result = gson.fromJson(response, MaintenanceResult.class);

            // Gson's fromJson returns null for a null or empty response, and that case becomes an
            // error here.
            if (result == null) {
                handler.handleError(action, new Exception("No data received"));
            } else if ("ERROR".equals(result.getResult())) {
                // Any result value other than "ERROR", including null, is treated as success.
                handler.handleError(action, new Exception(result.getDloobject().getMessage()));
            } else {
                handler.handleMaintenanceOk(action, result.getDloobject());
            }
        }

        @Override
        public void handleError(int action, Void nada, Exception error) {
            handler.handleError(action, error);
        }
    }

}
