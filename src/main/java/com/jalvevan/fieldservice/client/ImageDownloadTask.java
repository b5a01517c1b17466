/*
 * Downloads a batch of files from the server into the app's external Pictures directory, using one
 * static queue shared by every instance so that only one task drains it at a time. A caller sets
 * the files with setArchivos before running; doInBackground merges them into the queue by uuid and
 * returns at once if the queue already held entries, since another task is then looping over it.
 * The draining task takes the first key, fetches "archivo?uuid=..." with a signed GET, writes the
 * body under the entry's file name and removes the entry. Any failure clears the whole queue and
 * returns an "ERROR" string; an empty queue ends with a gallery refresh.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.WOPicturesActivity;
import com.jalvevan.fieldservice.beans.SignatureData;
import com.jalvevan.fieldservice.business.Archivo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpStatus;

@Deprecated
public class ImageDownloadTask extends FieldServiceTask {

    /**
     * Keyed by uuid, so firstKey hands out entries in key order, not in the order tasks added
     * them; this class reads and writes it only while holding its lock.
     */
    public static final TreeMap<String, Archivo> downloadQueue = new TreeMap<>();

    /**
     * Must be set through setArchivos before the task runs with a parameter, because
     * doInBackground iterates it inside the first locked block.
     */
    private ArrayList<Archivo> toDownload;

    public ImageDownloadTask(Context context) {
        super(context);
    }

    @Override
    protected String doInBackground(String... params) {

        // With no parameters nothing is queued and the method falls through to "OK".
        if (params.length > 0) {
            boolean workInProgress;
            String url = params[0];

            synchronized (downloadQueue) {
                // Emptiness is read before this task adds its files and under the same lock, so of
                // several tasks starting together only the one that found the queue empty goes on
                // to drain it.
                workInProgress = downloadQueue.size() > 0;

                for (Archivo file : toDownload) {
                    // A uuid already queued keeps its existing entry, so a file requested by two
                    // tasks is downloaded once.
                    if (downloadQueue.get(file.getUuid()) == null) downloadQueue.put(file.getUuid(), file);
                }

                // Another task is already draining the queue
                if (workInProgress) {
                    return "";
                }
            }

            try {
                Archivo file = null;
                String fileUUID = null;
                synchronized (downloadQueue) {
                    if (downloadQueue.size() > 0) {
                        fileUUID = downloadQueue.firstKey();
                        file = downloadQueue.get(fileUUID);
                    }
                }

                while (true) {

                    if (file == null) {
                        // doInBackground runs off the UI thread, so the refresh is posted with
                        // runOnUiThread.
                        if (this.getContext() instanceof WOPicturesActivity) {
                            ((WOPicturesActivity) this.getContext()).runOnUiThread(() -> ((WOPicturesActivity) this.getContext()).refreshGallery(null));
                        }
                        return "OK";
                    }

                    String urlTmp;
                    try {
                        urlTmp = Utilities.getImageUrl(this.getContext(), getFsUrl()) + "archivo?uuid=" + file.getUuid();
                        Log.v(this.getClass().getName(), urlTmp);
                    } catch (Exception urlError) {
                        // Clearing matters: a queue left non-empty would make every later task
                        // return early at the first check, so nothing would ever be downloaded
                        // again.
                        synchronized (downloadQueue) { downloadQueue.clear(); }
                        return "ERROR: " + urlError;
                    }
                    Log.v(this.getClass().getName(), urlTmp);

                    // A new client with a 30000 ms setting is created for each file and closed
                    // when that file is done.
                    try (CloseableHttpClient client = Utilities.getCloseableHTTPClient(30000)) {
                        HttpGet request = Utilities.getHttpGet(urlTmp, new SignatureData(this.getContext()));
                        request.setConfig(RequestConfig.custom().setResponseTimeout(30000, TimeUnit.MILLISECONDS).build()); // 30 Sec
                        try (CloseableHttpResponse response = client.execute(request)) {
                            // Any status other than 200 ends the loop and empties the queue, so
                            // the next task to add files becomes the drainer.
                            if (response.getCode() == HttpStatus.SC_OK) {
                                Log.i(this.getClass().getName(), Objects.requireNonNull(this.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)).getAbsolutePath());
                                try (InputStream inputStream = response.getEntity().getContent();
                                     ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream()) {
                                    // resolveInside rejects names that resolve outside the
                                    // Pictures directory before any output file is opened.
                                    try (FileOutputStream fos = new FileOutputStream(resolveInside(this.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), file.getFilename()))) {
                                        int byteRead;
                                        // Single bytes are collected in memory, so the whole file
                                        // is held in the ByteArrayOutputStream before being
                                        // written in one call.
                                        while ((byteRead = inputStream.read()) != -1) {
                                            byteArrayOS.write(byteRead);
                                        }

                                        fos.write(byteArrayOS.toByteArray());
                                    }
                                }
                            } else {
                                synchronized (downloadQueue) { downloadQueue.clear(); }
                                return "ERROR: (" + response.getCode() + ") Error getting URL";
                            }
                        }
                    } catch (IOException ioError) {
                        synchronized (downloadQueue) { downloadQueue.clear(); }
                        return "ERROR: " + ioError.getMessage();
                    }

                    // Removing the finished entry and picking the next one under one lock lets
                    // files added meanwhile by other tasks be picked up by this loop.
                    synchronized (downloadQueue) {
                        // The entry is removed only after a successful write; a failed download
                        // empties the queue instead.
                        downloadQueue.remove(fileUUID);

                        if (downloadQueue.size() > 0) {
                            fileUUID = downloadQueue.firstKey();
                            file = downloadQueue.get(fileUUID);
                        } else {
                            file = null;
                        }
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
                synchronized (downloadQueue) { downloadQueue.clear(); }
                return "ERROR: " + error.getMessage();
            }
        }

        return "OK";

    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.i(this.getClass().getName(), "*** onPostExecute");
    }

    /**
     * Stores the given list as is; its entries are only read later, when doInBackground merges
     * them into the queue.
     */
    public void setArchivos(ArrayList<Archivo> toDownload) {
        this.toDownload = toDownload;
    }

    /**
     * Canonical paths resolve ".." and links, and the trailing separator blocks sibling prefixes:
     * base /x/Pictures with "../a.png" gives /x/a.png, and a target in /x/Pictures2 also fails,
     * both throwing IOException.
     */
    private static File resolveInside(File baseDir, String name) throws IOException {
        File target = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }
}
