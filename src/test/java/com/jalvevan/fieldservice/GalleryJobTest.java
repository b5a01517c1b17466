package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.jalvevan.fieldservice.business.Archivo;
import com.jalvevan.fieldservice.persistent.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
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
        assertTrue(waitFor(() -> AppTestSupport.texts(gallery.getWindow().getDecorView()).contains("1/1"), 15000));
        String uuid = server.order("WO-1003").getAsJsonArray("archivos").get(0).getAsJsonObject().get("uuid").getAsString();

        // The list download brings the picture into the order; a device without the file gets it from the server.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> TodayOrders.order("WO-1003").getArchivos().size() == 1, 15000));
        File local = new File(gallery.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                TodayOrders.order("WO-1003").getArchivos().get(0).getFilename());
        assertTrue(local.delete());
        ImageGalleryActivity again = open();
        assertTrue(waitFor(() -> local.length() > 0, 15000));
        assertArrayEquals(server.file(uuid), Files.readAllBytes(local.toPath()));

        shadowOf(again).clickMenuItem(R.id.menu_delete);
        assertTrue(waitFor(() -> server.file(uuid) == null, 15000));
        assertEquals(0, server.order("WO-1003").getAsJsonArray("archivos").size());
    }

    /** With the server gone the upload fails: the error is shown and the photo stays waiting to be uploaded. */
    @Test
    public void failedUploadShownAndKept() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        ImageGalleryActivity gallery = open();
        server.stop();
        takePhoto(gallery);
        assertTrue(waitFor(() -> String.valueOf(TodayOrders.message()).contains("Connection refused"), 15000));
        List<Archivo> pending = new ArrayList<>();
        DataSource.mergeWorkOrderPictures(gallery, "WO-1003", pending);
        assertEquals(1, pending.size());
        assertNull(pending.get(0).getUuid());
        assertTrue(new File(pending.get(0).getFilename()).exists());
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
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        try (OutputStream out = gallery.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, null);
    }
}
