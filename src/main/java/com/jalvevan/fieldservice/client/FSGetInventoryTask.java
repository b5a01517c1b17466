/*
 * Downloads the inventory list, merges it with Inventory.consolidate and saves the result through
 * DataSource. Success produces no callback, because BasicHandler only offers handleError. The
 * caller sees a successful outcome only through the stored data, while request errors go to
 * handleError.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;

import com.jalvevan.fieldservice.business.Inventory;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.List;

public class FSGetInventoryTask extends FSTask {

	private static final String TAG = "dlo-fs-task";

	public FSGetInventoryTask(Context context,
			int action, BasicHandler handler) {
		super(context, new MiddlewareHandler(context, handler), action, "inventory/getinventory");
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	private static class MiddlewareHandler implements FSTaskHandler<String, Object> {

		private final BasicHandler handler;
		/**
		 * Weak so the pending callback does not hold the context; it is dereferenced when saving.
		 */
		private final WeakReference<Context> contextRef;

		public MiddlewareHandler(Context context, BasicHandler handler) {
			this.handler = handler;
			this.contextRef = new WeakReference<Context>(context);
		}

		@Override
		public void handleOk(int action, Object data, String result) {

            Type listType = new TypeToken<List<Inventory>>(){}.getType();
            // A null body parses to null, which is handed to consolidate unchanged.
            List<Inventory> invResult = new Gson().fromJson(result, listType);
            
	    	List<Inventory> inventoryData = Inventory.consolidate(invResult);
	    	
            DataSource.saveInventoryList(contextRef.get(), inventoryData);

		}

		@Override
		public void handleError(int action, Object data, Exception error) {
			handler.handleError(action, error);
		}

	}

}
