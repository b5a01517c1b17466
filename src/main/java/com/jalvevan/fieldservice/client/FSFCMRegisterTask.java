/*
 * Sends a push-messaging token to the server so it can be linked to the saved user. The token and
 * the username from preferences are captured in the constructor. doInBackground PUTs them as JSON
 * to the base URL plus "appid/put", using a signed request with a 30-second response timeout.
 * onPostExecute then reports to the handler. A failure is recorded in the error field rather than
 * thrown, and that field alone decides which handler method runs.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.util.Log;

import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.beans.SignatureData;
import com.jalvevan.fieldservice.business.AppID;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.core5.http.HttpEntity;

public class FSFCMRegisterTask extends FSBaseTask<String, Void> {

    private static final String TAG = "dlo-fs-fcm";
    private final String token;
    private final String username;
    /**
     * Held weakly so a pending task does not keep the context reachable; it is read again in
     * doInBackground to sign the request.
     */
    private final WeakReference<Context> contextRef;
    private FSTaskHandler<String, Object> handler;
    private Exception error;

    public FSFCMRegisterTask(Context context,
                             int action, FSTaskHandler<String, Object> handler, String token) {
        super(context, action);
        this.handler = handler;
        this.username = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("USERNAME", "");


        this.token = token;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(Void... params) {

        AppID appId = new AppID();
        appId.setOs("android");
        appId.setAppid(token);
        appId.setUsername(username);
        try {
            String url = baseUrl + "appid/put";
            Gson gson = new Gson();
            String json = gson.toJson(appId);
            Log.d(TAG, "Sending to URL: " + url + "\n**************\n" + json + "\n**************");
            HttpEntity requestEntity = Utilities.createJsonContent(json);
            HttpPut request = Utilities.getHttpPut(url, new SignatureData(contextRef.get()), requestEntity);
            RequestConfig config = RequestConfig.custom().setResponseTimeout(30000L, TimeUnit.MILLISECONDS).build();
            request.setConfig(config);
            return Utilities.handleResult(request);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The data argument is always null for this task; the error field, not the result, selects
        // the callback.
        if (error == null) {
            handler.handleOk(action, null, result);
        } else {
            handler.handleError(action, null, error);
        }
    }

}
