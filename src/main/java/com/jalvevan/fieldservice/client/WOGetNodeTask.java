/*
 * Looks up node data for a coordinate pair and passes the first match to
 * WOServiceActivity.refreshNode. setLatLon must be called before execute, because the request URL
 * is built from the stored coordinates. One request is sent per argument given to execute, and
 * only the last reply is kept. Errors raise a dialog on the service screen and go to the base
 * class elsewhere.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.jalvevan.fieldservice.R;
import com.jalvevan.fieldservice.SimpleWOActivity;
import com.jalvevan.fieldservice.WOServiceActivity;
import com.jalvevan.fieldservice.business.NodeData;
import com.jalvevan.fieldservice.business.utilities;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class WOGetNodeTask extends FieldServiceTask {

	/**
	 * Concatenated into the query string as given; before setLatLon runs, both are null and appear
	 * as "null".
	 */
	private String latitud, longitud;

    public WOGetNodeTask(Context ctx)
    {
        super(ctx);
    }

    protected String doInBackground(String... fsUrls) {
        String theResponse = "";

        for (String fsMethod : fsUrls) {
        	String fsUrl;
        	try {
        		// With no arguments, no request is sent and "" reaches onPostExecute.
        		fsUrl = getFsUrl() + "general/getNode?lat="+latitud+"&long="+longitud;
            } catch (Exception e) {
                return "ERROR: " + e.toString();
            }
            Log.v("doInBackground",fsUrl);
            theResponse = executeGetUrl(fsUrl);
        }

        return theResponse;
    }

    protected void onPostExecute(String theResult) {
    	
    	Log.i(this.getClass().getName(), "*** onPostExecute");
    	
        if ( theResult != null && theResult.startsWith("ERROR") ) {
        	// On the service screen, the dialog shows the generic message followed by the raw
        	// error text on a new line.
        	if(getContext() instanceof WOServiceActivity){
        		Resources res = getContext().getResources();
        		String alert_text = res.getString(R.string.msg_action_error_title);
        		utilities.info(getContext(), alert_text, 
        				getContext().getResources().getString(R.string.msg_action_error_message) + "\n" + theResult);
        	}
        	else{
        		super.onPostExecute(theResult);
        	}
        	return;
        }
        
        try {
            Gson gson = new Gson();
            ArrayList<NodeData> _listNodeData = 
            		gson.fromJson(theResult, new TypeToken<List<NodeData>>() {}.getType());
            	
        	// An empty list changes nothing; a null list from an empty reply throws and lands in
        	// the catch below.
        	if(getContext() instanceof WOServiceActivity && _listNodeData.size() > 0){
            	((WOServiceActivity)getContext()).refreshNode(_listNodeData.get(0));
        	}
        } catch(Exception ex){
        	// Parse failures are reported only when the context is a SimpleWOActivity; otherwise
        	// they pass silently.
        	if(getContext() instanceof SimpleWOActivity){
        		parseError("Error in action: " + ex.toString());
        	}
        }
    }

	/**
	 * Latitude comes first and longitude second, matching the "lat" and "long" query parameters.
	 */
	public void setLatLon(String latitude, String longitude) {
		this.latitud = latitude;
		longitud = longitude;
	}

}
