/*
 * Common base for tasks that carry an action code, request-signing data and the server base URL,
 * all captured at construction time.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvevan.fieldservice.beans.SignatureData;

public abstract class FSBaseTask<T, K> extends AsyncTask<K, Void, T> {

    private static final String TAG = "dlo-fs-task";
    protected final int action;
    protected final SignatureData signatureData;
    /**
     * Stays null when no "URL" preference is saved; subclasses append their paths to it.
     */
    protected String baseUrl;

    public FSBaseTask(Context context, int action) {
        baseUrl = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE)
                .getString("URL", null);
        signatureData = new SignatureData(context);
        this.action = action;
    }

}
