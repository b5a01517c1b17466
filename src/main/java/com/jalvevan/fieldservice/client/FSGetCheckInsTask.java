/*
 * Fetches a technician's attendance check-ins between two times and reduces them to the most
 * recent one. That check-in's activity is saved in preferences under a key built from the
 * technician and handed to GetCheckInsHandler. When there are no check-ins, null is handed over
 * instead. Request errors pass straight to the handler.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvevan.fieldservice.api.CheckIn;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FSGetCheckInsTask extends FSTask<Void> {

	private static final String TAG = "dlo-fs-task";
	
	public FSGetCheckInsTask(Context context,
			int action, String tech, GetCheckInsHandler handler, long from, long to) {
		super(context, new MiddlewareHandler(handler,context), action, "attendance/get?technician="+tech+"&from="+from+"&to="+to);
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

    private static class MiddlewareHandler implements FSTaskHandler<String, Void> {

        private final GetCheckInsHandler handler;
        private final WeakReference<Context> contextRef;

        public MiddlewareHandler(GetCheckInsHandler handler, Context context) {
            this.handler = handler;
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void handleOk(int action, Void data, String result) {
            Type listType = new TypeToken<ArrayList<CheckIn>>() {
            }.getType();
            List<CheckIn> checkIns = new Gson().fromJson(result, listType);
            if (checkIns == null) {
                // A null parse, such as from an empty body, is treated as no check-ins.
                checkIns = Collections.emptyList();
            }
            CheckIn lastCheckIn = null;
            for (int i = 0; i < checkIns.size(); i++) {
                if (lastCheckIn == null
                        || (checkIns.get(i).getLogTime() > lastCheckIn.getLogTime())) {
                    lastCheckIn = checkIns.get(i);
                }
            }
            // With no check-ins the saved value is not cleared, so an earlier CHECK_IN_ entry
            // stays in preferences.
            if (lastCheckIn != null) {
                SharedPreferences prefs = contextRef.get().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("CHECK_IN_" + lastCheckIn.getTechnician(), lastCheckIn.getActivity());
                // apply writes to disk asynchronously, so the handler can run before the write
                // finishes; the in-memory preferences already hold the value.
                editor.apply();
            }
            handler.handleGetCheckInsOk(action, lastCheckIn != null ? lastCheckIn.getActivity() : null);
        }

        @Override
        public void handleError(int action, Void data, Exception error) {
            handler.handleError(action, error);
        }

    }

}
