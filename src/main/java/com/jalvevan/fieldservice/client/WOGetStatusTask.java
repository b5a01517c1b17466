/*
 * Fetches an object's history from "workorder/getHistory" by id and gives the parsed WOStatus list
 * to WOStatusActivity.refreshList. The base onPostExecute runs on every result, errors included,
 * before this class's own checks.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.util.Log;

import com.jalvevan.fieldservice.WOStatusActivity;
import com.jalvevan.fieldservice.business.WOStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class WOGetStatusTask extends FieldServiceTask {

    /**
     * Set in doInBackground for each id passed, and readable afterwards through getObjectId.
     */
    private String objectId;
	 public WOGetStatusTask(Context ctx)
	    {
	        super(ctx);
	    }

	    protected String doInBackground(String... ids) {
	        String theResponse = "";
	        
	        for (String id : ids) {
	        	// With several ids, objectId ends up as the last one and only the last response
	        	// is kept.
	        	setObjectId(id);
	        	String fsUrl;
	        	try {
	        		String fsMethod = "workorder/getHistory?objectId=" + id;  
	        		fsUrl = getFsUrl() + fsMethod;     		
	            } catch (Exception e) {
	                return "ERROR: " + e.toString();
	            }
	        	Log.v("doInBackground",fsUrl);
	            theResponse = executeGetUrl(fsUrl);
	        }

	        return theResponse;
	    }
	    
	    protected void onPostExecute(String theResult) {
	        // Runs before the error check, so the base class sees errors as well as successes.
	        super.onPostExecute(theResult);
	        
	        Log.i(this.getClass().getName(), "*** onPostExecute");
	        
	        
	        
	        if ( theResult != null && theResult.startsWith("ERROR") ) {
	        	return;
	        }
	        
	        try {
	        	Gson gson = new Gson();
	            ArrayList<WOStatus> _listWOStatus = 
	            		gson.fromJson(theResult, new TypeToken<List<WOStatus>>() {}.getType());
	           
	        	// An empty reply parses to null, which is passed to refreshList unchanged.
	        	if (getContext() instanceof WOStatusActivity){
		            ((WOStatusActivity)getContext()).refreshList(_listWOStatus);
	        	}
	        	
	        } catch(Exception ex){
	        	// The exception text is appended to the message.
	        	parseError("Error leyendo provisionings." + ex);
	        }       
	    }

		public String getObjectId() {
			return objectId;
		}

		public void setObjectId(String objectId) {
			this.objectId = objectId;
		}

}
