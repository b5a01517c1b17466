/*
 * Deletes one uploaded picture on the server and then records the deletion locally. doInBackground
 * sends a signed delete request for the uuid. On success it wraps woId and uuid in a one-element
 * result list; on any exception it stores the exception in error and returns null. onPostExecute
 * uses error to choose a path: either it writes the delete record through DataSource and calls
 * handleOk, or it calls handleError.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;

import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.beans.SignatureData;
import com.jalvevan.fieldservice.persistent.DataSource;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;

public class FSImageDeleteTask extends FSBaseTask<List<FSImageUploadTask.ImageUploadResult>, Void> {

    private final static String TAG = "dlo-fs-task";

    private final String uuid;
    private final String woId;
    private final WeakReference<Context> contextRef;
    private FSTaskHandler<List<FSImageUploadTask.ImageUploadResult>, Object> handler;
    /**
     * Set only by doInBackground and read by onPostExecute; any non-null value sends the outcome
     * to handleError, whatever results holds.
     */
    private Exception error;

    public FSImageDeleteTask(Context context, FSTaskHandler<List<FSImageUploadTask.ImageUploadResult>, Object> handler,
                           int action, String uuid, String woId) {
        super(context, action);
        this.handler = handler;
        this.uuid = uuid;
        this.woId = woId;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected List<FSImageUploadTask.ImageUploadResult> doInBackground(Void... voids) {

        try {
            String url = Utilities.getImageUrl(contextRef.get(), baseUrl);

            // The uuid is appended to the image base URL as it stands, with no encoding.
            url += "archivo?do=delete&uuid=" + uuid;

            HttpPost httpPost = Utilities.getHttpPost(url, new SignatureData(contextRef.get()), null);
            httpPost.setConfig(RequestConfig.custom()
                    .setResponseTimeout(30000, TimeUnit.MILLISECONDS)
                    .build());

            // The return value is dropped, so success is judged only by whether this call throws.
            Utilities.handleResult(httpPost);

            // Reuses the upload result type with an empty finalPath, because a delete has no local
            // file to report.
            return Collections.singletonList(new FSImageUploadTask.ImageUploadResult(woId, uuid, ""));

        } catch (Exception e) {
            this.error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<FSImageUploadTask.ImageUploadResult> results) {

        if (error == null) {
            if (results != null && results.size() > 0) {
                FSImageUploadTask.ImageUploadResult result = results.get(0);
                // Only the first entry is read; doInBackground never builds a list with more than
                // one.
                DataSource.createDeletePictureRecord(contextRef.get(), result.getWoId(), result.getUuid());
            }
            handler.handleOk(action, null, results);
        } else {
            handler.handleError(action, null, error);
        }
    }

}
