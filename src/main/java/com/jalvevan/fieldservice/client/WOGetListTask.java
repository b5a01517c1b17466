/*
 * Fetches work orders from the server and routes the reply. Error strings become a dialog unless
 * they match the previous error. A JSON list either goes to a materials report screen or is saved
 * through DataSource. In the saved case, each order flagged as needing an update starts a geo
 * update task and a WOUpdateTask against "workorder/update". lastError is static, so repeat
 * suppression spans every instance of this task.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.jalvevan.fieldservice.R;
import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.WOMaterialsReportDetail;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class WOGetListTask extends FieldServiceTask {

	// Last reported error, so the same error is not shown twice in a row
	private static String lastError="";
	
    public WOGetListTask(Context ctx)
    {
        super(ctx);
    }

    protected String doInBackground(String... fsUrls) {
        String theResponse = "";

        for (String fsMethod : fsUrls) {
        	String fsUrl;
        	try {
        		// If the base URL cannot be built, the task stops and returns an "ERROR: " string,
        		// which onPostExecute treats as an error.
        		fsUrl = getFsUrl() + fsMethod;
            } catch (Exception e) {
                return "ERROR: " + e.toString();
            }
            Log.v("doInBackground",fsUrl);
            // Each pass overwrites theResponse, so only the last method's reply survives; with no
            // methods, "" is returned.
            theResponse = executeGetUrl(fsUrl);
        }

        return theResponse;
    }

    protected void onPostExecute(String theResult) {
    	
    	Log.i(this.getClass().getName(), "*** onPostExecute");
    	
        if ( theResult != null && theResult.startsWith("ERROR") ) {
        	if(!theResult.equals(lastError)){
	        	// Matching works on the prefix that doInBackground produces from "ERROR: " plus
	        	// the exception's toString, so it depends on the exception class name.
	        	if(theResult.startsWith("ERROR: java.net.UnknownHostException")||
	        			theResult.startsWith("ERROR: org.apache.http.conn.HttpHostConnectException")){
	        		utilities.info(getContext(), R.string.msg_connection_error_title,R.string.msg_connection_error_message);
	        	}
	        	else if(theResult.startsWith("ERROR: java.lang.Exception: user not exists")||
	        			theResult.startsWith("ERROR: java.lang.RuntimeException: USER_NOT_SET")){
	        		utilities.info(getContext(), R.string.msg_login_error_title,R.string.msg_login_error_message);
	        	}
	        	else{
	        		Resources res = getContext().getResources();
	        		String alert_text = res.getString(R.string.msg_action_error_title);
	        		
	        		utilities.info(getContext(), alert_text, theResult);
	        	}
        	}
        	
        	// Stored even when it was a repeat, so the dialog stays suppressed until a non-error
        	// result arrives.
        	lastError = theResult;
        	return;
        }
        
        lastError = "";
        
        try {
        	Gson gson = new Gson();          
            ArrayList<WO> _listWorkOrders = 
            		gson.fromJson(theResult, new TypeToken<List<WO>>() {}.getType());

            // Gson yields null for a null or empty reply; it becomes an empty list, which is still
            // saved below.
            if(_listWorkOrders==null){
            	_listWorkOrders=new ArrayList<WO>();
            }
            
            // The report screen receives the list without it being saved or any updates being
            // triggered.
            if(getContext() != null && getContext() instanceof WOMaterialsReportDetail){
            	((WOMaterialsReportDetail)getContext()).refreshReport(_listWorkOrders);
            } else {
	            DataSource.saveWOList(getContext(), _listWorkOrders, null);
	            
	            for (int i = 0; i < _listWorkOrders.size(); i++) {
	            	if ( _listWorkOrders.get(i).getNeedUpdate() ) {
	            		// The update task gets whatever WO.getUpdateWO returns for the downloaded
	            		// order.
	            		final WO wo = WO.getUpdateWO(getContext(), _listWorkOrders.get(i));
	            		
	            		Utilities.executeTask(new FSGeoUpdateTask(getContext().getApplicationContext()));
		            	
	            		WOUpdateTask task = new WOUpdateTask(getContext());
		            	task.setWO(wo);
		            	task.execute("workorder/update");
	            	}
	            }
            }
        }catch(Exception ex){
        	Log.v("Error", "Error", ex);
        	// Any failure while parsing, saving or starting updates ends here with one fixed
        	// message.
        	parseError("Imposible cargar lista de Ordenes de Trabajo.");
        }
    }

}
