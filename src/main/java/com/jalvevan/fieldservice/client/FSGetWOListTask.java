/*
 * Fetches the work orders for the current user, optionally filtered, saves them locally and hands
 * them to a WoGetListHandler. Filters are set through chained setters after construction. The
 * query URL is only built when doInBackground runs, so every setter must be called before execute.
 * MiddlewareHandler parses the JSON list, persists it unless told not to, and starts an update
 * task for each order flagged as needing one. It then reports the full list.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.WOList;
import com.jalvevan.fieldservice.flavors.Constants;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FSGetWOListTask extends FSTask<Void> {

	private static final String TAG = "dlo-fs-task";
	
    /**
     * Both formatters use the device's default timezone, so a parsed date string yields
     * device-local instants.
     */
    static final SimpleDateFormat dtf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    
    static final SimpleDateFormat dt = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
	
    private final WeakReference<Context> contextRef;

    private String dispatch;
    
    /**
     * When true, the query has no from and to bounds.
     */
    private boolean skipRange;
    
    private String numeroContrato;
    
    /**
     * When true, the tech parameter is left out, so the query is not limited to the saved
     * username.
     */
    private boolean skipTech;
    
    private boolean useNewGet;
    
    private String identificacionCliente;
    
	public FSGetWOListTask(Context context,
			int action, WoGetListHandler handler) {
		super(context, new MiddlewareHandler(context, handler, false, null), action);
		this.contextRef = new WeakReference<Context>(context);
	}
	
	public FSGetWOListTask(Context context,
			int action, WoGetListHandler handler, boolean skipPersist, String cleanDispatch) {
		// skipPersist stops the list from being saved and the update tasks from being started;
		// cleanDispatch is only passed on to DataSource.saveWOList.
		super(context, new MiddlewareHandler(context, handler, skipPersist, cleanDispatch), action);
		this.contextRef = new WeakReference<Context>(context);
	}
	
	private String getUrl(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		
		boolean project = prefs.getBoolean("project_mode", false);
		
		String username = prefs.getString("USERNAME", "");
    	// Example with username "jd", no filters and no skips: "workorder/get?tech=jd&from=<start
    	// ms>&to=<end ms>".
    	StringBuilder url = new StringBuilder(useNewGet?"workorder/reportget?":"workorder/get?");
    	if (!skipTech) {
	    	url.append("tech=");
	    	url.append(username);
    	}
    	if (!skipRange) {
	    	long[] range = getRange(project);
	    	long from = range[0];
	    	long to = range[1];
	    	
	    	Log.i(TAG, "querying orders with tz time "+dtf.format(range[2])+"/ local time "+dtf.format(range[3])
				+" / from "+dtf.format(from)+"("+from+") to "+dtf.format(to)+"("+to+")");
	    	
	    	url.append("&from=");
	    	url.append(from);
	    	url.append("&to=");
	    	url.append(to);
    	}
    	if (dispatch != null) {
    		url.append("&dispatch=");
    		// Only spaces are encoded; every other character, here and in the two parameters
    		// below, is sent as given.
    		url.append(dispatch.replace(" ", "%20"));
    	}
    	if (numeroContrato != null) {
    		url.append("&numerocontrato=");
    		url.append(numeroContrato);
    	}
    	if (identificacionCliente != null) {
    		url.append("&identificacionCliente=");
    		url.append(identificacionCliente);
    	}
    	return url.toString();
	}
	
    /**
     * Returns from, to, a reference time and the device's current time, all in ms. Only the first
     * two go into the URL; the last two are only logged.
     */
    private static long[] getRange(boolean project) {

		if (Constants.IMP_CT) {
			// use the current day in the Costa Rica timezone
			long time = System.currentTimeMillis();
			TimeZone defaultTz = TimeZone.getDefault();
			int defaultTzOffset = defaultTz.getOffset(time);
			TimeZone ctTz = TimeZone.getTimeZone("America/Costa_Rica");
			int ctTzOffset = ctTz.getOffset(time);
			// Hour gap between the two zones at this instant, truncated toward zero. A device at
			// UTC+5:30 and a target at UTC-6 give (-21,600,000 - 19,800,000) / 3,600,000 = -11.5,
			// stored as -11.
			int hours = (ctTzOffset - defaultTzOffset) / (1000*3600);
			
			Calendar ctCalendar = Calendar.getInstance();
			ctCalendar.add(Calendar.HOUR, hours);
			
			String date = dt.format(ctCalendar.getTime());
			
			Date parsed = null;
			try {
				// The shifted date's midnight and 23:59:59 are parsed in the device zone, so the
				// range is that calendar day on the device clock. This end has no milliseconds,
				// unlike the fallback's 999.
				parsed = dtf.parse(date + " 00:00:00");
				
				Date end = dtf.parse(date + " 23:59:59");

				return new long[]
						{parsed.getTime(),end.getTime(),
						 ctCalendar.getTime().getTime(), time};
			} catch (Exception e) {
				// fall back
			}
		}

    	// Reached when the flag is off or parsing failed: the range is the current device day,
    	// widened in project mode.
    	Calendar calendar = Calendar.getInstance();
    	
    	// the time the user sees in his watch
    	long currentTime = calendar.getTime().getTime();
    	
    	if (project) {
    		// Project mode spans 61 days, from midnight 30 days back to 23:59:59.999 thirty days
    		// ahead, because the later +60 starts from the already shifted date.
    		calendar.add(Calendar.DATE, -30);
    	}
    	
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 000);
        long from = calendar.getTime().getTime();

        if (project) {
        	calendar.add(Calendar.DATE, 60);
        }
        
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        
        return new long[]{from, calendar.getTime().getTime(), currentTime, currentTime}; 
	}

	
	@Override
	protected String doInBackground(Void... params) {
		// Built here rather than in the constructor so that setter calls made after construction
		// are included.
		setUrl(getUrl(contextRef.get()));
		return super.doInBackground(params);
	}

	/**
	 * Setters return this for chaining and only take effect if called before execute.
	 */
	public FSGetWOListTask setDispatch(String dispatch) {
		this.dispatch = dispatch;
		return this;
	}

	public FSGetWOListTask setSkipRange(boolean skipRange) {
		this.skipRange = skipRange;
		return this;
	}
	
	public FSGetWOListTask setNumeroContrato(String numeroContrato) {
		this.numeroContrato = numeroContrato;
		return this;
	}

	public FSGetWOListTask setSkipTech() {
		this.skipTech = true;
		return this;
	}
	
	public FSGetWOListTask useNewGet() {
		this.useNewGet = true;
		return this;
	}
	
	public FSGetWOListTask setIdentificacionCliente(String identificacionCliente) {
		this.identificacionCliente = identificacionCliente;
		return this;
	}

	private static class MiddlewareHandler implements FSTaskHandler<String, Void> {

		
		private final WoGetListHandler handler;

		private final WeakReference<Context> contextRef;

		private final String cleanDispatch;

		private final boolean skipPersist;

		public MiddlewareHandler(Context context, WoGetListHandler handler, boolean skipPersist,
				String cleanDispatch) {
			this.handler = handler;
			this.contextRef = new WeakReference<Context>(context);
			this.cleanDispatch = cleanDispatch;
			this.skipPersist = skipPersist;
		}

		@Override
		public void handleOk(int action, Void data, String result) {
            Type listType = new TypeToken<ArrayList<WO>>(){}.getType();
            List<WO> wos = new Gson().fromJson(result, listType);
            // A null parse is treated as an empty list, so the handler always receives a WOList.
            if (wos == null) {
                wos = Collections.emptyList();
            }
            // Saving, and the update tasks it starts, happen before the handler callback.
            if (!skipPersist) {
            	persistWoListAndUpdate(wos);
            }
            handler.handleGetWoListOk(action, new WOList(wos));
		}

		private void persistWoListAndUpdate(List<WO> wos) {

			DataSource.saveWOList(contextRef.get(), wos, cleanDispatch);
            
        	for (int i = 0; i < wos.size(); i++) {
	    		WO wo = wos.get(i);
	    		// Each flagged order gets its own WOUpdateTask started right away, one request per
	    		// order.
	    		if (wo.getNeedUpdate()) {
                    WO updateWO = WO.getUpdateWO(contextRef.get(), wo);
                    WOUpdateTask updateTask = new WOUpdateTask(contextRef.get());
                    updateTask.setWO(updateWO);
                    updateTask.execute("workorder/update");
                }
	    	}
		}

		@Override
		public void handleError(int action, Void data, Exception error) {
			// Errors go to handleGetWoListError, not to a generic handleError.
			handler.handleGetWoListError(action, error);
		}

	}

}
