/*
 * Sends a CheckIn as a PUT to attendance/add. On success, it stores the check-in's activity in the
 * "myPrefs" preferences under "CHECK_IN_" plus the technician. For example, technician T1 gives
 * key CHECK_IN_T1, and each new check-in overwrites the previous one. It then notifies the caller;
 * errors are passed through unchanged.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvevan.fieldservice.api.CheckIn;

import java.lang.ref.WeakReference;

public class FSPutCheckInTask extends FSTask<CheckIn> {

    private final static String TAG = "dlo-fs-task";

    public FSPutCheckInTask(Context context, int action, PutCheckInHandler handler) {

        super(context, new MiddlewareHandler(handler, context),
                action, "attendance/add");

        this.isPut = true;

    }

    private static class MiddlewareHandler implements FSTaskHandler<String, CheckIn> {

        private final PutCheckInHandler handler;
        /**
         * Held weakly so this handler does not keep the context alive while the request runs.
         */
        private final WeakReference<Context> contextRef;

        public MiddlewareHandler(PutCheckInHandler handler, Context context) {
            this.handler = handler;
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleOk(int action, CheckIn checkIn, String response) {
            SharedPreferences sharedPrefs = contextRef.get().
                    getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();

            editor.putString("CHECK_IN_" + checkIn.getTechnician(), checkIn.getActivity());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();

            handler.handlePutCheckInOk(action, checkIn);
        }

        @Override
        public void handleError(int action, CheckIn checkIn, Exception error) {
            handler.handleError(action, error);
        }
    }

}
