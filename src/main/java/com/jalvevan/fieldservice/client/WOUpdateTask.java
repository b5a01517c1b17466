/*
 * Uploads one work order as JSON with an HTTP PUT and reconciles the reply. setWO must be called
 * before execute; the handler, action and Runnable setters are optional and chainable. Without an
 * updateHandler, the outgoing JSON is recorded through DataSource before sending and the server
 * reply afterwards. With one, the handler gets ok or error callbacks tagged with the action. After
 * success, the Runnable runs if set; otherwise a SimpleWOActivity context is finished or
 * refreshed.
 */
package com.jalvevan.fieldservice.client;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.jalvevan.fieldservice.SimpleWOActivity;
import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.WOServiceActivity;
import com.jalvevan.fieldservice.business.Provisioning;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class WOUpdateTask extends FieldServiceTask
{
    /**
     * doInBackground dereferences this, so setWO must come first.
     */
    private WO wo = null;
    private Runnable handler;
    private WOUpdateHandler updateHandler;
    private int action;
    
    public WOUpdateTask(Context ctx)
    {
        super(ctx);
    }

    protected String doInBackground(String... fsUrls) {
        String theResponse = "";

        for (String fsMethod : fsUrls) {
        	Gson gson = new Gson();
        	// The internal id is cleared on the caller's object itself and is not restored;
        	// provisionings are removed only for serialization and put back right after.
        	wo.setInternalId( null );
        	// Provisionings are left out of the serialized work order
        	ArrayList<Provisioning> provisionings = wo.getProvisioning();
        	wo.setProvisioning( null );
        	
        	String woJsonString = gson.toJson(wo);
        	wo.setProvisioning(provisionings);
        	
        	if ( updateHandler == null ) {
        		// With no handler, the outgoing JSON is recorded in the database before the
        		// request is sent.
        		DataSource.markUpdatedInDatabase(getContext(), wo, null, woJsonString);
        	}
        	
        	Log.v(this.getClass().getName(), woJsonString);
        	
            String fsUrl;
            try {
                fsUrl = getFsUrl() + fsMethod;        		
            } catch (Exception e) {
                return "ERROR: " + e.toString();
            }
            Log.v(this.getClass().getName(), fsUrl);        
            
            try {
            	
            	// The UTF-8 bytes are read back as ISO-8859-1, one char per byte: "ñ" (bytes C3
            	// B1) becomes the two chars "Ã±".
            	woJsonString = new String(woJsonString.getBytes("UTF-8"), "ISO-8859-1");
        		
                // An empty reply is only logged and is still returned as the result.
                theResponse = executePutUrl(fsUrl, Utilities.createJsonContent( woJsonString ), 90000);
        		if(theResponse != null && theResponse.equals("")){
        			Log.e(this.getClass().getName(), "*** Received empty response!!!");
                }                
            } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
            }
        }
        return theResponse;
    }

    protected void onPostExecute(String theResult) { 
    	// The base class handles the result before the handler or screen reactions below.
    	super.onPostExecute(theResult);
    	
    	Log.i(this.getClass().getName(), "*** onPostExecute");
        if ( theResult != null && theResult.startsWith("ERROR") ) {
        	// On error, the handler is told; otherwise a SimpleWOActivity context only has its
        	// progress indicator turned off.
        	if ( updateHandler != null ) {
        		updateHandler.onWoUpdateErrorResponse(action, wo);
        	} else if (getContext() instanceof SimpleWOActivity) {
        		// The order stays stored for the next list load; the form comes back.
        		((SimpleWOActivity) getContext()).activateProgress(false);
        	}
        	
            return;
        }
        
        try {
        	// An OFFLINE reply counts as an error only when a handler is set; without one it skips
        	// the database update below but still runs the Runnable or screen logic.
        	if(theResult != null && theResult.startsWith( "OFFLINE" ) && updateHandler != null) {
        		parseError(theResult);
        		updateHandler.onWoUpdateErrorResponse(action, wo);
        		
        		return;
        	}
        	
        	if ( updateHandler != null ) {
        		// uWO is null when the reply is not valid WO JSON, and the handler receives it
        		// that way.
        		final WO uWO = parseWorkOrderFromJson(theResult);
        		updateHandler.onWoUpdateOkResponse(action, wo, uWO);
        	}
        	
			if(theResult != null && !theResult.startsWith( "OFFLINE" )){
				// The server reply is stored, and "" replaces the stored outgoing JSON.
				DataSource.markUpdatedInDatabase(getContext(), wo, theResult, "");
			}
        	
            if(handler!=null){
            	handler.run();
            }else if (getContext() != null && getContext() instanceof SimpleWOActivity) {
            	// Editor screens that are not service screens close with RESULT_OK; the rest
            	// refresh. Both then call doAfterUpdate.
            	if ( ((SimpleWOActivity)getContext()).isEditor() && 
            			!( getContext() instanceof WOServiceActivity ) ) {
            		((SimpleWOActivity)getContext()).setResult(Activity.RESULT_OK);
            		((SimpleWOActivity)getContext()).finish();
            	} else {
            		((SimpleWOActivity)getContext()).refresh( false );
            	}
            	((SimpleWOActivity)getContext()).doAfterUpdate();
            }            
        } catch(Exception ex){
        	parseError(ex.toString());
        }
        
    }
    
    /**
     * Returns null on any parse failure and for null or empty input, so callers must handle null.
     */
    private WO parseWorkOrderFromJson(String json) {
		WO result = null;
		
		try {
			Gson gson = new Gson();
			result = gson.fromJson(json, WO.class); 			
		} 
		catch (Exception ex)
		{
			result = null;
		}
		
		return result;
	}
    
    /**
     * Each setter returns this so calls chain before execute.
     */
    public WOUpdateTask setWO(WO wo){
    	this.wo = wo;
    	return this;
    }
    
    public WOUpdateTask setUploadHandler(WOUpdateHandler handler) {
    	this.updateHandler = handler;
    	return this;
    }

    public WOUpdateTask setAction(int action) {
    	this.action = action;
    	return this;
    }
    
    public WOUpdateTask setHandler(Runnable h) {
    	handler = h;
    	return this;
	}
}
