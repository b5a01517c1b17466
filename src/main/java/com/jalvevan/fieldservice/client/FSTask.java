/*
 * Runs one HTTP call against the signed-in service in the background and reports its outcome to a
 * handler. The kind of call is chosen at run time: no arguments sends a GET, an argument with
 * isPut set sends it as a JSON PUT, and otherwise it is sent as a JSON POST. The base URL,
 * signature data and action code come from the parent FSBaseTask, and a missing base URL fails the
 * call. Failures are caught and kept in error rather than thrown. onPostExecute then calls either
 * handleOk or handleError with the action, the request body, and the response text or the
 * exception.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.util.Log;

import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.interfaces.ObjectConsumer;
import com.google.gson.Gson;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;

public class FSTask<T> extends FSBaseTask<String, T> {

    private static final String TAG = "dlo-fs-task";

    private final FSTaskHandler<String, T> handler;
    /**
     * Response timeout in milliseconds, 120000 by default (two minutes), applied to every request
     * this class builds.
     */
    private int timeout = 120000;
    protected Exception error;
    protected String url;
    /**
     * Read in doInBackground, so a subclass must set it before execute to send a body as a PUT
     * instead of a POST.
     */
    protected boolean isPut = false;
    private T body;
    private String contentType;
    private String accept;
    private ObjectConsumer<HttpUriRequestBase> postHeaderConsumer;

    public FSTask(Context context, FSTaskHandler<String, T> handler, int action) {
        super(context, action);
        this.handler = handler;
    }

    public FSTask(Context context, FSTaskHandler<String, T> handler, int action, String url) {
        super(context, action);
        // The relative path is joined to the base with no separator added. With no base URL the
        // url is left null.
        this.url = (baseUrl == null) ? null : baseUrl + url;
        this.handler = handler;
    }

    public FSTask(Context context, FSTaskHandler<String, T> handler, int action, String url, String contentType, String accept) {
        super(context, action);
        this.url = (baseUrl == null) ? null : baseUrl + url;
        this.handler = handler;
        this.contentType = contentType;
        this.accept = accept;
    }

    protected void setUrl(String url) {
        this.url = (baseUrl == null) ? null : baseUrl + url;
    }

    @Override
    protected String doInBackground(T... params) {
        try {
            // The exception is caught below, so a missing login reaches the handler through
            // handleError instead of crashing the task.
            if (baseUrl == null) {
                throw new RuntimeException("ERROR: NOT_LOGGED_IN");
            }
            if (params == null || params.length == 0) {
                return doGet();
            } else if (isPut) {
                // Kept so onPostExecute can hand the original request back to the handler; for a
                // GET it stays null.
                body = params[0];
                return doPut(params[0]);
            } else {
                body = params[0];
                return doPost(params[0]);
            }
        } catch (Exception e) {
            // A set error is what makes onPostExecute choose handleError over handleOk.
            error = e;
        }
        return null;
    }

    private String doGet() {
        HttpGet httpGet = Utilities.getHttpGet(url, signatureData);
        httpGet.setConfig(RequestConfig.custom().setResponseTimeout(timeout, java.util.concurrent.TimeUnit.MILLISECONDS).build());
        return doGet(httpGet);
    }

    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    protected String doGet(HttpGet httpGet) {
        Log.d(TAG, "doing GET to: " + url);
        return Utilities.handleResult(httpGet);
    }

    @SuppressWarnings("SameParameterValue")
    protected String doPost(Object body) {
        try {
            String content = new Gson().toJson(body);

            Log.d(TAG, "doing POST to: " + url);
            Log.d(TAG, "with content:\n " + content);

            // Only POST applies the content type, accept value and header consumer; the PUT and
            // GET paths ignore them.
            HttpPost httpPost = Utilities.getHttpPost(url, signatureData, Utilities.createJsonContent(content), contentType, accept, postHeaderConsumer);
            httpPost.setConfig(RequestConfig.custom().setResponseTimeout(timeout, java.util.concurrent.TimeUnit.MILLISECONDS).build());

            return Utilities.handleResult(httpPost);
        } catch (Exception e) {
            Log.e(TAG, "error doing operation", e);
            // Recorded here because this catch stops the exception before it can reach
            // doInBackground's catch.
            error = e;
            return null;
        }
    }

    protected String doPut(Object body) {
        try {
            String content = new Gson().toJson(body);

            Log.d(TAG, "doing PUT to: " + url);
            Log.d(TAG, "with content:\n " + content);

            HttpPut httpPut = Utilities.getHttpPut(url, signatureData, Utilities.createJsonContent(content));
            httpPut.setConfig(RequestConfig.custom().setResponseTimeout(timeout, java.util.concurrent.TimeUnit.MILLISECONDS).build());

            return Utilities.handleResult(httpPut);
        } catch (Exception e) {
            Log.e(TAG, "error doing operation", e);
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.i(TAG, "Response received:\n" + result);
        // With no handler the result is only logged.
        if (handler != null) {
            if (error == null) {
                handler.handleOk(action, body, result);
            } else {
                handler.handleError(action, body, error);
            }
        }
    }

    public FSTask<T> setPostHeaderConsumer(ObjectConsumer<HttpUriRequestBase> postHeaderConsumer) {
        this.postHeaderConsumer = postHeaderConsumer;
        return this;
    }

    /**
     * Takes milliseconds and must be called before execute, because the value is read when the
     * request is built in the background; returns this for chaining.
     */
    public FSTask<T> setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }
}
