package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.util.Log;

import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.beans.SignatureData;
import com.google.gson.Gson;

/**
 * Blocking requests for callers that already run off the main thread.
 */
public class SimpleApi {

    private static final String TAG = "dlo-fs-task";

    private final String baseUrl;
    private final SignatureData signatureData;

    /**
     * The URL is read once here, so a later sign-in needs a new SimpleApi.
     */
    public SimpleApi(Context context) {
        // The stored URL ends with "/", as in FSBaseTask.
        baseUrl = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE)
                .getString("URL", null);
        signatureData = new SignatureData(context);
    }

    /**
     * The path starts with "/". Failures are thrown as in Utilities.handleResult.
     */
    public <T> T doGet(String path, Class<T> type) {
        // Without a stored URL no request is made, and the message starts with "ERROR" like the
        // task results.
        if (baseUrl == null) {
            throw new RuntimeException("ERROR: NOT_LOGGED_IN");
        }
        // substring(1) drops the path's leading "/" so it joins the trailing "/" of the stored
        // URL: "base/" + "/wo/list" gives "base/wo/list".
        String url = baseUrl + path.substring(1);
        Log.d(TAG, "doing GET to: " + url);
        return new Gson().fromJson(Utilities.handleResult(Utilities.getHttpGet(url, signatureData)), type);
    }
}
