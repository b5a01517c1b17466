/*
 * Uploads work-order pictures as multipart posts and marks them uploaded in local storage. For
 * each ImageUploadItem, doInBackground chooses a file. If localPath is set, getFile converts the
 * source into a cache or pictures path and records it with DataSource.savePicture; otherwise
 * filename is used directly as a path. Each post must yield a non-empty name after fixImageName,
 * and the first failure aborts the batch, storing the exception in error and returning null.
 * Pictures saved before that failure stay recorded but are not marked uploaded. On success,
 * onPostExecute passes the results to updatePicturesAsUploaded and then notifies the handler, if
 * one was given.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.beans.SignatureData;
import com.jalvevan.fieldservice.persistent.DataSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;

public class FSImageUploadTask extends FSBaseTask<List<FSImageUploadTask.ImageUploadResult>, FSImageUploadTask.ImageUploadItem> {

    private final static String TAG = "dlo-fs-task";

    private final WeakReference<Context> contextRef;
    private final FSTaskHandler<List<ImageUploadResult>, Object> handler;
    private Exception error;

    public FSImageUploadTask(Context context, FSTaskHandler<List<ImageUploadResult>, Object> handler, int action) {
        super(context, action);
        this.contextRef = new WeakReference<>(context);
        this.handler = handler;
    }

    @Override
    protected List<ImageUploadResult> doInBackground(ImageUploadItem... items) {

        try {
            String url = Utilities.getImageUrl(contextRef.get(), baseUrl);

            url += "upload";

            List<ImageUploadResult> results = new ArrayList<>();

            for (ImageUploadItem item : items) {

                File file;

                // With a localPath the source is converted first; without one, filename must
                // already be a full path to a readable file.
                if (item.localPath != null) {
                    file = getFile(item);
                } else {
                    file = new File(item.filename);
                }

                // Every file is sent labelled PNG, with type "png" and an empty JSON list of tags,
                // whatever its real format.
                HttpEntity entity = MultipartEntityBuilder.create()
                        .setContentType(ContentType.MULTIPART_FORM_DATA)
                        .addBinaryBody("file", file, ContentType.IMAGE_PNG, file.getName())
                        .addTextBody("type", "png")
                        .addTextBody("wo2id", item.woId)
                        .addTextBody("tags", "[]")
                        .build();

                // The response timeout is 600000 ms, that is, ten minutes per picture.
                HttpPost httpPost = Utilities.getHttpPost(url, new SignatureData(contextRef.get()), entity,
                        entity.getContentType(), null);
                httpPost.setConfig(RequestConfig.custom()
                        .setResponseTimeout(600000, TimeUnit.MILLISECONDS)
                        .build());
                String result = Utilities.handleResult(httpPost);

                // The server's reply is the uploaded picture's name; a null or empty name after
                // fixImageName counts as a failed upload.
                result = Utilities.fixImageName(result);

                if (result != null && !result.isEmpty()) {
                    results.add(new ImageUploadResult(item.woId, result, file.getAbsolutePath()));
                } else {
                    // The message asks the user to try a smaller image. Throwing here discards the
                    // results of earlier items in the same batch.
                    throw new RuntimeException("No es posible subir la imagen seleccionada. " +
                            "Por favor verifique e intente con una de menor tamaño.");
                }

            }

            return results;

        } catch (Exception e) {
            this.error = e;
            return null;
        }
    }

    /**
     * A name of exactly "firma.png" goes into a subfolder of the cache dir named after the work
     * order. For example, woId 17 gives cache/17/firma.png. Any other name is placed flat in the
     * external pictures dir. mkdir's result is ignored, so an existing folder is fine.
     */
    private File getFile(ImageUploadItem item) {

        File cacheDir = contextRef.get().getCacheDir();

        String finalPath;

        if ("firma.png".equals(item.filename)) {
            File dir = new File(cacheDir, item.woId);
            dir.mkdir();
            finalPath = new File(dir, item.filename).getAbsolutePath();
        } else {
            finalPath = contextRef.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + item.filename;
        }

        boolean ok = Utilities.decodeAndConvertFile(contextRef.get(), item.localPath, item.uri, finalPath);

        // A failed conversion aborts the whole batch through the catch in doInBackground.
        if (!ok) {
            throw new RuntimeException("ERROR: Unable to save in cache");
        }

        // The picture is recorded only after it was written to finalPath.
        DataSource.savePicture(contextRef.get(), item.woId, finalPath);

        return new File(finalPath);
    }

    @Override
    protected void onPostExecute(List<ImageUploadResult> results) {

        if (error == null) {
            // An empty batch skips the database update but still reports success to the handler.
            if (results != null && results.size() > 0) {
                DataSource.updatePicturesAsUploaded(contextRef.get(), results);
            }

            // The handler is optional; without one, results are only written to the database.
            if (handler != null) {
                handler.handleOk(action, null, results);
            }

        } else {
            if (handler != null) {
                handler.handleError(action, null, error);
            }

        }
    }

    /**
     * woId and uri are fixed at construction, while localPath and filename are set through chained
     * setters. filename is needed for every upload: getFile compares it and builds a path from it,
     * and without localPath it serves as the path itself.
     */
    public static class ImageUploadItem {
        private final String woId;
        private final Uri uri;
        private String localPath;
        private String filename;
        private boolean isFixedName;

        public ImageUploadItem(Uri uri, String woId) {
            this.woId = woId;
            this.uri = uri;
        }

        public ImageUploadItem setLocalPath(String localPath) {
            this.localPath = localPath;
            return this;
        }

        public ImageUploadItem setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public Uri getUri() {
            return uri;
        }

        public ImageUploadItem setIsFixedName() {
            this.isFixedName = true;
            return this;
        }
    }

    /**
     * finalPath is the absolute path of the uploaded local file; delete results leave it empty.
     */
    public static class ImageUploadResult {
        private final String uuid;
        private final String woId;
        private final String finalPath;

        public ImageUploadResult(String woId, String uuid, String finalPath) {
            this.woId = woId;
            this.uuid = uuid;
            this.finalPath = finalPath;
        }

        public String getWoId() {
            return this.woId;
        }

        public String getUuid() {
            return this.uuid;
        }

        public String getFinalPath() {
            return this.finalPath;
        }
    }

    /**
     * Plain holder for a path and a uri.
     */
    public static class ImageUploadTask {

        private final String path;
        private final Uri uri;

        public ImageUploadTask(String path, Uri uri) {
            this.path = path;
            this.uri = uri;
        }

        public String getPath() {
            return path;
        }

        public Uri getUri() {
            return uri;
        }
    }

}
