/*
 * Base for background tasks that talk to the field-service server and report failures as text.
 * Subclasses implement doInBackground and use the helpers here to send signed GET and PUT
 * requests. getFsUrl supplies the server's base address, fetching it and caching it in shared
 * preferences on first use. Failures travel as strings made of "ERROR: " followed by the
 * exception's toString. onPostExecute matches those prefixes in parseError to pick which message
 * dialog to show. The context is held only weakly, so getContext may return null once the screen
 * is gone.
 */
package com.jalvevan.fieldservice.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.jalvevan.fieldservice.R;
import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.beans.SignatureData;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.flavors.Constants;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public abstract class FieldServiceTask extends AsyncTask<String, Void, String> {

    private final static String TAG = "dlo-fs-comm";

    /**
     * A weak reference lets the Activity be collected while the task still runs, so callers of
     * getContext must handle null.
     */
    @SuppressLint("StaticFieldLeak")
    private final WeakReference<Context> contextRef;

    protected Context getContext() {
        return contextRef.get();
    }

    public FieldServiceTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    String executeGetUrl(String url) {
        return executeGetUrl(url, 30000);
    }

    /**
     * Returns the response body on HTTP 200. Any other status or exception comes back as "ERROR: "
     * plus the exception; a non-200 response becomes a RuntimeException whose message is the
     * server's reason phrase. The client and the per-request response timeout use the same
     * millisecond value.
     */
    String executeGetUrl(String url, int timeout) {
        try {

            // A URL that is already a valid URI, its values percent-encoded, is kept. Otherwise
            // rebuilding through the multi-argument URI constructor percent-encodes characters
            // such as spaces; on failure the URL is used as given.
            try {
                url = new URI(url).toASCIIString();
            } catch (URISyntaxException notEncoded) {
                try {
                    URL tempUrl = new URL(url);
                    URI uri = new URI(tempUrl.getProtocol(), tempUrl.getUserInfo(), tempUrl.getHost(), tempUrl.getPort(), tempUrl.getPath(), tempUrl.getQuery(), tempUrl.getRef());
                    url = uri.toASCIIString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try (CloseableHttpClient httpclient = Utilities.getCloseableHTTPClient(timeout)) {
                HttpGet httpGet = Utilities.getHttpGet(url, new SignatureData(getContext()));
                httpGet.setConfig(RequestConfig.custom().setResponseTimeout(timeout, TimeUnit.MILLISECONDS).build());
                try (CloseableHttpResponse response = httpclient.execute(httpGet)) {
                    if (response.getCode() != HttpStatus.SC_OK) {
                        throw new RuntimeException(response.getReasonPhrase());
                    }
                    return Objects.requireNonNull(EntityUtils.toString(response.getEntity()));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unexpected error", e);
            return "ERROR: " + e;
        }
    }

    @SuppressWarnings("SameParameterValue")
    String executePutUrl(String url, HttpEntity entity) {
        return executePutUrl(url, entity, 30000);
    }

    String executePutUrl(String url, HttpEntity entity, int timeout) {
        HttpPut httpPut = Utilities.getHttpPut(url, new SignatureData(getContext()), entity);
        httpPut.setConfig(RequestConfig.custom().setResponseTimeout(timeout, java.util.concurrent.TimeUnit.MILLISECONDS).build());
        return Utilities.handleResultLegacy(httpPut);
    }

    @SuppressWarnings("SameParameterValue")
    String executePutUrlInv(String url, HttpEntity entity) {
        // Unlike executePutUrl, this method sets no response timeout on the request.
        return Utilities.handleResultLegacy(Utilities.getHttpPutInv(url, new SignatureData(getContext()), entity));
    }

    public String getFsUrl() {
        // The address is cached under "URL" in "myPrefs", and once it is stored the server is not
        // asked again.
        SharedPreferences settings = contextRef.get().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String fsUrl = settings.getString("URL", null);

        if (fsUrl == null || fsUrl.isEmpty()) {
            SignatureData signatureData = new SignatureData(contextRef.get());
            // The lookup is signed with the username, so it is refused locally when none is saved.
            // This exception is thrown before the try below and keeps its type, which produces the
            // "ERROR: java.lang.RuntimeException: USER_NOT_SET" text that parseError matches.
            if (signatureData.getUsername() == null || signatureData.getUsername().isEmpty()) {
                throw new RuntimeException("USER_NOT_SET");
            }
            try (CloseableHttpClient httpclient = Utilities.getCloseableHTTPClient(30000);
                 CloseableHttpResponse response = httpclient.execute(Utilities.getHttpGetForBaseUrl(Constants.FS_URL, signatureData))) {
                if (response.getCode() != HttpStatus.SC_OK) {
                    throw new RuntimeException(response.getReasonPhrase());
                }
                String result = EntityUtils.toString(response.getEntity());
                if (result == null || result.isEmpty()) {
                    throw new RuntimeException("URL_NOT_FOUND");
                }

                // A trailing slash is appended so relative paths such as "techGEO/add" can be
                // concatenated directly.
                fsUrl = result + "/";

                SharedPreferences.Editor editor = settings.edit();
                editor.putString("URL", fsUrl);
                // apply writes to disk asynchronously, but later reads through the same
                // preferences already see the new value.
                editor.apply();

            } catch (Exception e) {
                Log.e(TAG, "unexpected error", e);
                // Rewrapping keeps only the message, so callers that format this exception see
                // java.lang.RuntimeException instead of the original type, such as a host lookup
                // failure.
                throw new RuntimeException(e.getMessage());
            }
        }
        return fsUrl;
    }

    void parseError(String result) {
        try {
            // Prefixes match the "ERROR: " plus toString format produced by the helpers and
            // subclasses: the exception's class name, then ": " and its message.
            if (result.startsWith("ERROR: java.net.UnknownHostException") || result.startsWith("ERROR: org.apache.hc.client5.http.HttpHostConnectException")) {
                utilities.info(contextRef.get(), R.string.msg_connection_error_title, R.string.msg_connection_error_message);
            } else if (result.startsWith("ERROR: java.lang.Exception: user not exists") || result.startsWith("ERROR: java.lang.RuntimeException: USER_NOT_SET")) {
                utilities.info(contextRef.get(), R.string.msg_login_error_title, R.string.msg_login_error_message);
            } else {
                // Unmatched errors get the generic dialog, with the raw error text appended on a
                // new line.
                utilities.info(contextRef.get(), contextRef.get().getResources().getString(R.string.msg_action_error_title), contextRef.get().getResources().getString(R.string.msg_action_error_message) + "\n" + result);

            }
        } catch (Exception e) {
            // ignore it!
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Null results and anything not starting with ERROR are left to subclasses; a subclass
        // that overrides this without calling super shows no dialog.
        if (result != null && result.startsWith("ERROR")) {
            Log.i(getClass().getName(), "*** ERROR Executing task: " + result);
            parseError(result);
        }
    }
}
