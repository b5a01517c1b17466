/*
 * Uploads one picture for a work order as a multipart POST, either first converting a newly taken
 * image into the app's Pictures directory or resending an already saved file on retry. Callers set
 * the source with setImageFullPath for a new image or setDirectImage for a retry, plus setWoId,
 * before running. A static list shared by all instances records paths currently being sent, so a
 * retry of a path already listed returns "CANCEL" instead of sending it twice. onPostExecute
 * clears the path from the list, records a successful upload in DataSource and refreshes the
 * calling activity.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.jalvevan.fieldservice.SimpleWOActivity;
import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.WOPicturesActivity;
import com.jalvevan.fieldservice.beans.SignatureData;
import com.jalvevan.fieldservice.persistent.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;

@Deprecated
public class ImageUploadTask extends FieldServiceTask {

    private static final String TAG = "dlo-fs-image";
    /**
     * May hold the same path more than once; removeFromList clears every copy.
     */
    private static final ArrayList<String> imagesToUpload = new ArrayList<>();
    /**
     * Only used for new uploads; a retry sends the file at retryFilePath under its own name.
     */
    private final String finalName;
    private String imageFullPath;
    private String woId;
    private String retryFilePath; // Full path for a retry action
    /**
     * Set in doInBackground and read in onPostExecute, which runs after it, to clear this upload's
     * entries from the list.
     */
    private String finalPath;

    public ImageUploadTask(Context context, String imageName) {
        super(context);
        this.finalName = imageName;
    }

    @Override
    protected String doInBackground(String... params) {

        String retUrl;
        File toSendFile;

        // If both paths are set, retryFilePath wins and the image is not converted again.
        if (imageFullPath == null && retryFilePath == null) return "ERROR: File route is not set";

        if (retryFilePath == null) { // Not a retry
            finalPath = this.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + finalName;
            toSendFile = new File(finalPath);
            // The converted image is written to finalPath; on failure nothing has been added to
            // the list yet, so there is nothing to clean up.
            if (!Utilities.decodeAndConvertFile(this.getContext(), imageFullPath, null, finalPath)) {
                return "ERROR: Unable to save in cache";
            }
            synchronized (imagesToUpload) {
                // Adding to the list and saving the picture record happen under one lock, so other
                // tasks see both together.
                imagesToUpload.add(finalPath);
                DataSource.savePicture(this.getContext(), woId, finalPath);
            }
        } else {
            toSendFile = new File(retryFilePath);
            finalPath = retryFilePath;
        }

        if (retryFilePath != null) {
            // A new upload has just added its own path, so this check runs only for retries, to
            // avoid sending the same file twice at once. Check and add share the lock, so of two
            // retries of one path only the first goes on.
            synchronized (imagesToUpload) {
                // A cancelled task must not remove the path, which belongs to the task already
                // sending it; onPostExecute returns early for "CANCEL".
                if (existInList(retryFilePath)) return "CANCEL";
                imagesToUpload.add(retryFilePath);
            }
        }

        try {
            retUrl = Utilities.getImageUrl(this.getContext(), getFsUrl()) + "upload";
        } catch (Exception urlError) {
            // The path is already in the list here; onPostExecute still removes it, since an
            // "ERROR" result is not "CANCEL".
            return "ERROR: " + urlError;
        }

        // This adds the same path a second time. removeFromList deletes every match, so one call
        // clears both entries.
        synchronized (imagesToUpload) {
            imagesToUpload.add(toSendFile.getAbsolutePath());
        }

        // The part is sent as generic binary while the "type" field is always "png", whatever the
        // file holds.
        FileBody fbFile = new FileBody(toSendFile, ContentType.DEFAULT_BINARY, toSendFile.getName());
        MultipartEntityBuilder mpeBuilder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.LEGACY);

        mpeBuilder.addPart("file", fbFile);
        mpeBuilder.addPart("type", new StringBody("png", ContentType.MULTIPART_FORM_DATA));
        // woId must be set through setWoId before running, since it is sent as the "wo2id" field.
        mpeBuilder.addPart("wo2id", new StringBody(woId, ContentType.MULTIPART_FORM_DATA));

        mpeBuilder.addPart("tags", new StringBody("[]", ContentType.MULTIPART_FORM_DATA));

        HttpEntity httpEntity = mpeBuilder.build();

        HttpPost request = Utilities.getHttpPost(retUrl, new SignatureData(this.getContext()), httpEntity);
        // The response timeout is 600000 ms, much longer than the 30 second limit used for
        // downloads.
        request.setConfig(RequestConfig.custom().setResponseTimeout(600000, TimeUnit.MILLISECONDS).build()); // 10 Min
        // handleResultLegacy runs the request; its result goes through fixImageName and becomes s
        // in onPostExecute.
        return Utilities.fixImageName(Utilities.handleResultLegacy(request));
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.i(TAG, "*** onPostExecute");
        // The progress indicator is turned off for every result, including "CANCEL".
        if (this.getContext() instanceof SimpleWOActivity) {
            ((SimpleWOActivity) this.getContext()).activateProgress(false);
        }
        if (s != null && s.equals("CANCEL")) return;
        removeFromList(finalPath);
        if (s != null && s.startsWith("ERROR")) {
            // TODO check error and ask for uploading again
            Log.e(TAG, "*** Picture upload error: " + s);
        } else {
            Log.i(TAG, "*** Picture uploaded correctly: " + s);
            // Any result not starting with "ERROR", null included, is stored as the uploaded name
            // for this work order and path.
            DataSource.updatePicturesAsUploaded(this.getContext(), Collections.singletonList(new FSImageUploadTask.ImageUploadResult(woId, s, finalPath)));
        }
        if (this.getContext() instanceof WOPicturesActivity) {
            ((WOPicturesActivity) this.getContext()).refreshGallery(s);
        }
    }

    /**
     * Decrementing i after a removal rechecks the shifted slot: removing "a" from [a, a, b]
     * removes index 0, rechecks index 0 and removes it again, leaving [b].
     */
    private void removeFromList(String fileName) {
        synchronized (imagesToUpload) {
            for (int i = 0; i < imagesToUpload.size(); i++) {
                if (imagesToUpload.get(i).equals(fileName)) {
                    imagesToUpload.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Called from inside a block that already holds this lock; Java monitors are reentrant, so the
     * nested lock does not block.
     */
    private boolean existInList(String fileName) {
        synchronized (imagesToUpload) {
            for (int i = 0; i < imagesToUpload.size(); i++) {
                if (imagesToUpload.get(i).equals(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setImageFullPath(String fullImagePath) {
        this.imageFullPath = fullImagePath;
    }

    public void setWoId(String woId) {
        this.woId = woId;
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1; both streams are closed even if a
     * write fails.
     */
    public void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * A non-null path marks the task as a retry of that already saved file.
     */
    public void setDirectImage(String retryPath) {
        this.retryFilePath = retryPath;
    }
}
