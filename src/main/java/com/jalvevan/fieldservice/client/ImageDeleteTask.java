/*
 * Deletes one server-side image by uuid and then records the deletion locally for a work order.
 * doInBackground sends a delete request as a POST to the image address with a 30-second timeout
 * and returns the uuid on success. onPostExecute passes that value and WOId to the data source,
 * and refreshes the gallery screen when that screen is the context.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.util.Log;

import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.WOPicturesActivity;
import com.jalvevan.fieldservice.beans.SignatureData;
import com.jalvevan.fieldservice.persistent.DataSource;

import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;

@SuppressWarnings("removal")
@Deprecated
public class ImageDeleteTask extends FieldServiceTask {

    /**
     * Read in onPostExecute, so setWOId must be called before execute.
     */
    private String WOId;

    public ImageDeleteTask(Context context) {
        super(context);
    }

    @Override
    protected String doInBackground(String... uuids) {
        // Only the first uuid is used. With none, the empty string is returned and still goes
        // through the non-error branch in onPostExecute.
        if (uuids.length > 0) {
            String url;
            String uuid = uuids[0];
            try {
                String imageUrl = Utilities.getImageUrl(getContext(), getFsUrl());
                url = imageUrl + "archivo?do=delete&uuid=" + uuid;
            } catch (Exception e) {
                return "ERROR: " + e;
            }
            Log.v(getClass().getName(), url);
            HttpPost httpPost = Utilities.getHttpPostNoBody(url, new SignatureData(getContext()));
            httpPost.setConfig(RequestConfig.custom().setResponseTimeout(30, TimeUnit.SECONDS).build());
            String result = Utilities.handleResultLegacy(httpPost);
            if (result.startsWith("ERROR")) {
                return result;
            } else {
                return uuid;
            }
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.i(getClass().getName(), "*** onPostExecute");
        // Non-error results, either the uuid or an empty string, are recorded; error strings are
        // left to the dialog shown by super.
        if (result == null || !result.startsWith("ERROR")) {
            DataSource.createDeletePictureRecord(getContext(), WOId, result);
            if (getContext() instanceof WOPicturesActivity) {
                ((WOPicturesActivity) getContext()).refreshGallery(result);
            }
        }
    }

    public void setWOId(String WOId) {
        this.WOId = WOId;
    }
}
