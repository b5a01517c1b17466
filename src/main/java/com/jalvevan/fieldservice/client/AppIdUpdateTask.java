/*
 * Registers a push token with the server by PUTting a JSON AppID to each path given to execute.
 * The AppID carries os "android", the token and the username saved in preferences.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;

import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.business.AppID;
import com.google.gson.Gson;

@Deprecated
public class AppIdUpdateTask extends FieldServiceTask {

	private static final String TAG = "dlo-fs-id";
	
	private final String regId; 

	public AppIdUpdateTask(Context context, String regId) {
		super(context);
		this.regId = regId;
	}

	@Override
	protected String doInBackground(String... params) {

		String lastResponse = null;
		
		for (String url:params) {
			Gson gson = new Gson();
	
			AppID appId = new AppID();
			appId.setOs("android");
			appId.setAppid(regId);
			String username = getContext().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("USERNAME", "");
			appId.setUsername(username);
			String json = gson.toJson(appId);
			
			try {
				// Each path is made absolute with getFsUrl(); if that throws, the loop stops and
				// the error text is returned in place of a response.
				url=getFsUrl()+url;
			} catch (Exception e) {
				return "ERROR: "+e;
			}
			lastResponse = executePutUrl(url, Utilities.createJsonContent(json));
		}
		
		// Only the last PUT's response is kept; with no paths the result is null.
		return lastResponse;
	}

	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

}
