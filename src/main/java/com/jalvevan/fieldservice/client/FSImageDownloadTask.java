/*
 * Downloads pictures one at a time from a queue that every instance shares, saving each into the
 * app's external pictures directory and announcing its uuid by local broadcast. Callers fill the
 * static downloadQueue through addFiles, then run the task; doInBackground drains the queue with
 * getNext until it is empty, so files added during a run are fetched by that same run. The static
 * currentUuid marks the file in flight so addFiles does not queue it again. The first failing file
 * ends the run and leaves the rest queued; the exception goes to the error field. The task returns
 * "OK" after at least one save, "EMPTY" when the queue was already empty, and null after a
 * failure.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.beans.SignatureData;
import com.jalvevan.fieldservice.business.Archivo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpStatus;

public class FSImageDownloadTask extends FSTask {

    private final static String TAG = "dlo-fs-task";

    /**
     * Uuid of the file being downloaded, or null between runs; being static, it is shared by every
     * instance.
     */
    private static String currentUuid;

    /**
     * FIFO of files still to fetch, guarded by locking on the list itself in addFiles and getNext.
     */
    private static final List<Archivo> downloadQueue = new ArrayList<>();
    private final WeakReference<Context> contextRef;

    public static final String DOWNLOAD_COMPLETED = "DOWNLOAD_COMPLETED";

    public FSImageDownloadTask(Context context) {
        super(context, null, 0, "");
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Skips any file whose uuid matches the one in flight or one already queued. Example: with A
     * queued, adding [A, B, B] queues only one B, because the second B matches the first once it
     * is added. A file with a null uuid never matches, so it is always queued.
     */
    public FSImageDownloadTask addFiles(List<Archivo> archivos) {
        synchronized (downloadQueue) {

            for (Archivo archivo : archivos) {

                if (currentUuid != null && currentUuid.equals(archivo.getUuid())) {
                    continue;
                }

                boolean exists = false;
                for (Archivo curr : downloadQueue) {
                    if (archivo.getUuid() != null && archivo.getUuid().equals(curr.getUuid())){
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    downloadQueue.add(archivo);
                }

            }

            return this;
        }
    }

    /**
     * Compares canonical paths so a name cannot escape dir. Example: with dir /data/pics and name
     * ../x.png, the target /data/x.png does not start with /data/pics/, so this throws. The
     * separator is appended so that /data/pics2 does not pass for /data/pics. A null dir is
     * checked against the current directory.
     */
    private static File resolveInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = (dir != null ? dir : new File(".")).getCanonicalPath();
        String target = file.getCanonicalPath();
        if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Takes from the head under the queue lock, so files come out in the order addFiles queued
     * them.
     */
    private Archivo getNext() {

        synchronized (downloadQueue) {
            if (downloadQueue.size() > 0) {
                return downloadQueue.remove(0);
            } else {
                return null;
            }
        }
    }

    @Override
    protected String doInBackground(Object... objects) {

        // One client serves every file in the run and is closed when the loop ends or throws.
        try (CloseableHttpClient httpClient = Utilities.getCloseableHTTPClient(120000)) {

            int counter = 0;

            for (Archivo next = getNext(); next != null; next = getNext()) {

                // Set before the request so that addFiles calls made during the download skip this
                // uuid.
                currentUuid = next.getUuid();

                String imageUrl = Utilities.getImageUrl(contextRef.get(), url);
                imageUrl += "archivo?uuid=" + next.getUuid();

                HttpGet httpGet = Utilities.getHttpGet(imageUrl, new SignatureData(contextRef.get()));
                httpGet.setConfig(RequestConfig.custom()
                        .setResponseTimeout(120000, TimeUnit.MILLISECONDS)
                        .build());

                try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                    if (response.getCode() == HttpStatus.SC_OK) {
                        // The whole body is collected in memory byte by byte and only then written
                        // to the file in one call.
                        try (InputStream content = response.getEntity().getContent();
                             ByteArrayOutputStream out = new ByteArrayOutputStream();
                             FileOutputStream fileOutputStream =
                                     new FileOutputStream(resolveInDirectory(contextRef.get().getExternalFilesDir(
                                             Environment.DIRECTORY_PICTURES), next.getFilename()))) {

                            int nextByte;
                            while ((nextByte = content.read()) != -1) {
                                out.write(nextByte);
                            }

                            fileOutputStream.write(out.toByteArray());

                        }

                        // Sent after the streams are closed, so receivers see the completed file.
                        Intent intent = new Intent(DOWNLOAD_COMPLETED);
                        intent.putExtra("uuid", next.getUuid());

                        LocalBroadcastManager.getInstance(contextRef.get()).
                                sendBroadcast(intent);

                        counter++;

                        String msg = next.getUuid() + " ==> " + next.getFilename();
                        Log.i(TAG, "*** Image download completed: " + msg);

                    } else {
                        // A non-200 status ends the whole run through the outer catch; files still
                        // queued wait for a later run.
                        throw new RuntimeException(response.getCode()
                                + ": " + response.getReasonPhrase());
                    }

                } catch (IOException e) {
                    // Wrapped so an I/O failure also reaches the outer catch and stops the run.
                    throw new RuntimeException("UNEXPECTED: " + e.getMessage());
                }

            }

            return counter > 0 ? "OK" : "EMPTY";

        } catch (Exception e) {
            this.error = e;

        } finally {
            // Cleared on success and on failure alike, so no stale uuid blocks a later addFiles.
            currentUuid = null;
        }

        // Reached only after an exception was stored in error.
        return null;
    }

}
