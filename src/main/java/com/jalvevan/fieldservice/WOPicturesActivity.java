package com.jalvevan.fieldservice;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;

import com.jalvevan.fieldservice.business.Archivo;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.ImageDeleteTask;
import com.jalvevan.fieldservice.client.ImageDownloadTask;
import com.jalvevan.fieldservice.client.ImageUploadTask;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.jalvevan.fieldservice.touchgallery.GalleryWidget.BasePagerAdapter;
import com.jalvevan.fieldservice.touchgallery.GalleryWidget.FilePagerAdapter;
import com.jalvevan.fieldservice.touchgallery.GalleryWidget.GalleryViewPager;
import com.jalvevan.fieldservice.touchgallery.TouchView.FileTouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@Deprecated
public class WOPicturesActivity extends SimpleWOActivity {

    private FilePagerAdapter pagerAdapter;
    private boolean alreadyDownloading = false;
    private boolean loaded =  false;
    ArrayList<Archivo> toDownload = new ArrayList<>();
    private ArrayList<String> galleryFilePaths;
    private ArrayList<Archivo> archivos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        setTitle(getResources().getString(R.string.title_activity_photos));

    }

    @Override
    public void refresh(boolean force) {
        // This calls refreshWO rather than super.refresh, so the work order is reloaded before it
        // is checked.
        refreshWO();

        // Because of loaded, repeated refreshes do nothing until refreshGallery clears it.
        if (wo != null && !loaded) {

            archivos.clear();

            loaded = true;

            toDownload.clear();

            //Collect the WO pictures available locally and queue the missing ones for download
            for (int i = 0; i < wo.getArchivos().size(); i++) {
                // Entries without a filename, and the "firma.png" file, are left out of the
                // gallery.
                if (wo.getArchivos().get(i).getFilename() != null && !wo.getArchivos().get(i).getFilename().equals("firma.png")) {
                    String fqfilename = wo.getArchivos().get(i).getFilename();

                    //If the picture is not available locally lets get it from the cloud :)
                    File out = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), fqfilename);

                    if (!out.exists()) {
                        // While refreshGallery runs, alreadyDownloading is true, so missing files
                        // are not queued again.
                        if (!alreadyDownloading) {

                            Log.i(this.getClass().getName(), "*** Picture not in cache. Downloading: " + out.getName());

                            //Send download signal in the picture just in case it does not exist.
                            toDownload.add(wo.getArchivos().get(i));
                        }
                    } else {
                       // A local file is added only once per uuid, and not while its uuid is still
                       // in ImageDownloadTask.downloadQueue.
                       if (DataSource.getArchivo(archivos, wo.getArchivos().get(i).getUuid()) == null && ImageDownloadTask.downloadQueue.get(wo.getArchivos().get(i).getUuid()) == null) {

                            Log.i(this.getClass().getName(), "*** WO picture added: " + out.getName() + "/" + wo.getArchivos().get(i).getUuid());

                            archivos.add(wo.getArchivos().get(i));

                        }
                    }
                }
            }

            //We might have new pictures from the cloud so we need to refresh
            DataSource.mergeWorkOrderPictures(this, wo.getObjectId(), archivos);

            galleryFilePaths = new ArrayList<String>();

            // Files with a date get the app's pictures folder as a path prefix; files without a
            // date keep their filename as the path.
            for (Archivo a : archivos) {
                if (a.getFecha() != null) {
                    Log.i(this.getClass().getName(), "*** WO picture: " + getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + a.getFilename());

                    galleryFilePaths.add(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + a.getFilename());
                } else {

                    Log.i(this.getClass().getName(), "*** WDB picture: " + a.getFilename());

                    galleryFilePaths.add(a.getFilename());
                }
            }

            if (archivos.size() > 0) {
                // Old bitmaps are released before the new adapter loads its own.
                cleanBMS();

                pagerAdapter = new FilePagerAdapter(this, galleryFilePaths);
                GalleryViewPager mViewPager = (GalleryViewPager) findViewById(R.id.viewer);

                pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
                    @Override
                    public void onItemChange(int currentPosition) {
                        Log.v(this.getClass().getName(), "Selected picture: " + pagerAdapter.getCurrentPosition());

                    }
                });

                mViewPager.setOffscreenPageLimit(3);

                mViewPager.setAdapter(pagerAdapter);

                mViewPager.post(() -> {
                    //The remote pictures are downloaded once the local ones are shown
                    if (toDownload.size() > 0) {
                        ImageDownloadTask downloader = new ImageDownloadTask(this);
                        downloader.setArchivos(toDownload);
                        downloader.execute("");
                    }
                });
            } else {
                //There are no pictures
                cleanBMS();

                // Any earlier adapter is detached so the pager stops showing pictures that are no
                // longer listed.
                if (pagerAdapter != null) {
                    GalleryViewPager mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
                    mViewPager.setAdapter(null);
                }

                // With nothing local to show, downloads start at once instead of after the pager
                // is laid out.
                if (toDownload.size() > 0) {
                    ImageDownloadTask downloader = new ImageDownloadTask(this);
                    downloader.setArchivos(toDownload);
                    downloader.execute("");
                }
            }
        }
    }

    private void cleanBMS() {
        //In case we have images and have to remove objects to reload we have to
        //release from memory the old BM to avoid leaks and crashes
        for (Bitmap b : FileTouchImageView.bms) {
            if (b != null) {
                b.recycle();
            }
        }

        FileTouchImageView.bms.clear();
    }

    @Override
    protected void galleryOpen(String data) {
        activateProgress(true, R.string.loading2_text);

        // The upload gets a new generated name with a .png extension, whatever the picked file was
        // called, and is tied to the work order by its object id.
        ImageUploadTask imageUploadTask = new ImageUploadTask(this, utilities.generateId() + ".png");
        imageUploadTask.setWoId(wo.getObjectId());
        imageUploadTask.setImageFullPath(data);

        imageUploadTask.execute("");

    }

    public void copy(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);

        // Copies in 1024-byte chunks until read returns no more data, then closes both streams.
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    public void refreshGallery(String filename) {
        // Clearing loaded forces the rebuild. alreadyDownloading is set only for the duration of
        // that call, so the rebuild shows the files now on disk without queueing downloads again.
        loaded = false;

        alreadyDownloading = true;
        refresh(false);
        alreadyDownloading = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        boolean handled = super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.menu_delete) {
            try {
                // The pager position indexes archivos because both lists were built in the same
                // order.
                String pictureId = archivos.get(pagerAdapter.getCurrentPosition()).getUuid();

                if (pictureId != null) {
                    //Start an async task to delete image from the server...
                    ImageDeleteTask imageDeleteTask = new ImageDeleteTask(this);
                    // The image is deleted on the server for this work order, identified by its
                    // uuid.
                    imageDeleteTask.setWOId(wo.getObjectId());
                    imageDeleteTask.execute(pictureId);

                    //NOTE!: We should delete also the file and not only the DB entry. We can do that in an async part of the above.
                }

                handled = true;
            } catch (Exception e) {
                handled = false;
            }
        }

        return handled;
    }
}
