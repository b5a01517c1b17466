/*
 * Tests follow a photo of order WO-1003 through the image gallery and a stub server. open() starts
 * the gallery with the order's internal id. takePhoto() acts as the camera: it clicks the picture
 * menu, writes a small PNG to the output URI the gallery passed and returns RESULT_OK, after which
 * the gallery uploads and shows "1/1". The tests then cover upload, download of a missing local
 * copy, deletion on both ends, failure with the server down, the signature left alone, and camera
 * answers given as media-store URIs served by OldMediaStore.
 */
package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.google.gson.JsonArray;
import com.jalvevan.fieldservice.business.Archivo;
import com.jalvevan.fieldservice.client.FSImageUploadTask;
import com.jalvevan.fieldservice.persistent.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.FieldServiceServer;

/** ImageGalleryActivity: the photos of the order WO-1003 taken, uploaded, downloaded where missing and deleted. */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobTest {

    @Test
    public void photoUploadedDownloadedAndDeleted() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        ImageGalleryActivity gallery = open();
        takePhoto(gallery);
        // "1/1" is the gallery's counter once the single photo shows.
        assertTrue(waitFor(() -> AppTestSupport.texts(gallery.getWindow().getDecorView()).contains("1/1"), 15000));
        // The uuid the server gave the uploaded file, used to compare and to check deletion.
        String uuid = server.order("WO-1003").getAsJsonArray("archivos").get(0).getAsJsonObject().get("uuid").getAsString();

        // The list download brings the picture into the order; a device without the file gets it from the server.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the local order lists the downloaded file entry.
        assertTrue(waitFor(() -> TodayOrders.order("WO-1003").getArchivos().size() == 1, 15000));
        File local = new File(gallery.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                TodayOrders.order("WO-1003").getArchivos().get(0).getFilename());
        // Removing the local copy forces the next gallery to fetch it from the server.
        assertTrue(local.delete());
        ImageGalleryActivity again = open();
        assertTrue(waitFor(() -> local.length() > 0, 15000));
        // The fetched bytes must equal the server's copy.
        assertArrayEquals(server.file(uuid), Files.readAllBytes(local.toPath()));

        shadowOf(again).clickMenuItem(R.id.menu_delete);
        // Deleting removes the file from the server and empties the order's file list.
        assertTrue(waitFor(() -> server.file(uuid) == null, 15000));
        assertEquals(0, server.order("WO-1003").getAsJsonArray("archivos").size());
    }

    /** With the server gone the upload fails: the error is shown and the photo stays waiting to be uploaded. */
    @Test
    public void failedUploadShownAndKept() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        ImageGalleryActivity gallery = open();
        // Stopped after the gallery opened, so only the upload meets the dead server.
        server.stop();
        takePhoto(gallery);
        // String.valueOf keeps a null message, before any dialog shows, from throwing.
        assertTrue(waitFor(() -> String.valueOf(TodayOrders.message()).contains("Connection refused"), 15000));
        List<Archivo> pending = new ArrayList<>();
        // Merges the order's local pictures into the list; the failed one has no uuid but its
        // local file still exists.
        DataSource.mergeWorkOrderPictures(gallery, "WO-1003", pending);
        assertEquals(1, pending.size());
        assertNull(pending.get(0).getUuid());
        assertTrue(new File(pending.get(0).getFilename()).exists());
    }

    /** Deleting the photo shown leaves the order's signature, which the gallery doesn't show. */
    @Test
    public void photoDeletedNotTheSignature() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        File trace = new File(TodayOrders.app().getCacheDir(), "trazo.png");
        try (OutputStream out = new FileOutputStream(trace)) {
            // Any valid PNG serves; 40 by 30 keeps it small.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // As the close screen sends the customer's signature.
        Utilities.executeTask(new FSImageUploadTask(TodayOrders.app(), null, 0), new FSImageUploadTask.ImageUploadItem(null, "WO-1003")
                .setFilename("firma.png").setIsFixedName().setLocalPath(trace.getPath()));
        assertTrue(waitFor(() -> archivos(server).size() == 1, 15000));
        ImageGalleryActivity gallery = open();
        takePhoto(gallery);
        // Both files are on the server, yet the gallery counts only the photo.
        assertTrue(waitFor(() -> archivos(server).size() == 2
                && AppTestSupport.texts(gallery.getWindow().getDecorView()).contains("1/1"), 15000));

        shadowOf(gallery).clickMenuItem(R.id.menu_delete);
        assertTrue(waitFor(() -> archivos(server).size() == 1, 15000));
        // What remains is the signature.
        assertEquals("firma.png", archivos(server).get(0).getAsJsonObject().get("filename").getAsString());
    }

    /** A media store without the relative-path column, as before Android 10. */
    public static class OldMediaStore extends ContentProvider {
        /**
         * Static so the test can set the file after Robolectric creates the provider instance.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the DATA column exists; there is no relative-path column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // Only id 1 is known; any other id yields an empty cursor.
            if ("1".equals(uri.getLastPathSegment())) cursor.addRow(new Object[]{picture.getPath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same picture, read-only.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes are not supported: inserts return null and deletes and updates change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The camera answers with a media store URI: one the store doesn't know starts nothing; a known one is uploaded. */
    @Test
    public void cameraAnswersWithAMediaStoreUri() throws Exception {
        TodayOrders.start();
        // Registers the provider under the authority "old.media", used by the URIs below.
        Robolectric.setupContentProvider(OldMediaStore.class, "old.media");
        ImageGalleryActivity gallery = open();
        OldMediaStore.picture = new File(gallery.getCacheDir(), "DCIM_0001.png");
        try (OutputStream out = new FileOutputStream(OldMediaStore.picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(gallery).clickMenuItem(R.id.menu_picture);
        Intent camera = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // Kept to check afterwards that no new dialog appears.
        Dialog shown = ShadowDialog.getLatestDialog();
        shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://old.media/2")));
        // The same latest dialog shows that the unknown id 2 started nothing new.
        assertSame(shown, ShadowDialog.getLatestDialog());

        shadowOf(gallery).clickMenuItem(R.id.menu_picture);
        camera = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // Id 1 resolves to the written picture, which is uploaded and shown.
        shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://old.media/1")));
        assertTrue(waitFor(() -> AppTestSupport.texts(gallery.getWindow().getDecorView()).contains("1/1"), 15000));
    }

    private static JsonArray archivos(FieldServiceServer server) {
        return server.order("WO-1003").getAsJsonArray("archivos");
    }

    private static ImageGalleryActivity open() {
        Intent intent = new Intent(TodayOrders.app(), ImageGalleryActivity.class)
                .putExtra("EXTRA_WOID", TodayOrders.order("WO-1003").getInternalId());
        return Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().visible().get();
    }

    /** The camera writes its picture where the gallery asked. */
    private static void takePhoto(ImageGalleryActivity gallery) throws Exception {
        shadowOf(gallery).clickMenuItem(R.id.menu_picture);
        Intent camera = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // The gallery must pass MediaStore.EXTRA_OUTPUT; the picture is written there.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        try (OutputStream out = gallery.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A camera that wrote to EXTRA_OUTPUT returns no data intent, hence null.
        shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, null);
    }
}
