/*
 * Shows the pictures attached to one work order in a full-screen media slider and lets the user
 * add or delete them. The work order id comes from the launching intent, the order is loaded, and
 * the slider is built from its attachments. Files not yet on the device get a blank slot and are
 * queued for background download. Camera captures and gallery picks come back through
 * onActivityResult, are resolved to local paths and handed to an upload task. Upload and delete
 * tasks report to this activity as their handler, while a local DOWNLOAD_COMPLETED broadcast
 * triggers a reload that queues no further downloads.
 */
package com.jalvevan.fieldservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvevan.fieldservice.beans.CaptureData;
import com.jalvevan.fieldservice.business.Archivo;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSImageDeleteTask;
import com.jalvevan.fieldservice.client.FSImageDownloadTask;
import com.jalvevan.fieldservice.client.FSImageUploadTask;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.client.ImageBroadcastHandler;
import com.jalvevan.fieldservice.client.ImageBroadcastReceiver;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.zeuskartik.mediaslider.MediaSliderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the task handler for upload and delete results and as the callback target of the
 * image download receiver.
 */
public class ImageGalleryActivity extends MediaSliderActivity implements FSTaskHandler<List<FSImageUploadTask.ImageUploadResult>,Object>, ImageBroadcastHandler {
    /**
     * Request codes for startActivityForResult and task ids for FSTaskHandler are separate number
     * spaces, so equal values such as 1 here and in UPLOAD_IMAGE_TASK do not clash.
     */
    private static final int ACTIVITY_PICTURE = 1;
    private WO wo;
    private static final int UPLOAD_IMAGE_TASK = 1;
    private static final int UPLOAD_DELETE_TASK = 2;
    private static final int REQUEST_IMAGE_CAPTURE = 2;
    private static final int PICK_IMAGE_MULTIPLE = 3;
    private static final String TAG = "dlo-fs-image";
    /**
     * Set just before the camera is launched and used as the upload path when the camera result
     * carries no URI of its own.
     */
    private String currentPhotoPath;
    /**
     * Index-aligned with the path list given to the slider, so a slider position can be mapped
     * straight back to an attachment.
     */
    private List<Archivo> currentFiles;
    private ProgressDialog progressDialog;
    private ImageBroadcastReceiver mReceiver;
    /**
     * Guards against registering the receiver twice when onResume runs again without an unregister
     * in between.
     */
    private boolean mIsReceiverRegistered;

    public ImageGalleryActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure while styling the action bar is only logged, so the gallery still loads.
        try {

            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                getSupportActionBar().setLogo(R.drawable.logo);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setTitle(R.string.activity_gallery);
            }

            setTitle(getString(R.string.activity_gallery));

        } catch (Exception error) {
            Log.e(TAG,"error",error);
        }
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The picture menu, with add and delete actions, is shown only for a loaded work order
        // that is in process or whose status the flex-transit check allows.
        if (wo == null || (
                !wo.isInProcess() &&
                        !wo.thisStatusIsAllowedByFlexTransit())) {
            getMenuInflater().inflate(R.menu.menu_main,menu);
        }else {
            getMenuInflater().inflate(R.menu.menu_pictures,menu);
        }

        return true;
    }
    protected void loadData() {
        // -1 is the default when the extra is missing; with no id or no matching work order the
        // activity closes.
        long id = getIntent().getLongExtra("EXTRA_WOID",-1);
        if (id == -1) { finish(); return; }

        wo = DataSource.getWO(this, id);
        if (wo == null) { finish(); return; }
        loadImageData(true);

    }

    /**
     * Rebuilds currentFiles and the slider from scratch on each call. With downloadIfNotFound
     * false, files still missing only get blank slots and are not queued again.
     */
    private synchronized void loadImageData(boolean downloadIfNotFound){

        currentFiles = new ArrayList<>();
        if (wo.getArchivos() != null) {
            for (Archivo attach : wo.getArchivos()) {
                // the signature image is not shown in the gallery
                if ("firma.png".equals(attach.getFilename()))
                    continue;

                String fileName = attach.getFilename();
                String logLine = String.format("%s ==> %s", attach.getUuid(), fileName);
                Log.i(TAG, String.format("*** Image to show from WO: %s", logLine));

                currentFiles.add(attach);
            }
        }
        DataSource.mergeWorkOrderPictures(this, wo.getObjectId(), this.currentFiles);

        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Archivo> notFounds = null;
        // Iterates over a copy because signature entries are removed from currentFiles inside the
        // loop.
        for(Archivo currentFile : new ArrayList<>(currentFiles)) {
            String fileName = currentFile.getFilename();
            String logLine = String.format("%s ==> %s", currentFile.getUuid(), fileName);

            File img = null;
            // With no MIME type the stored filename is used as a full path. Otherwise it is taken
            // as relative to the app's external Pictures folder, so "abc.png" resolves to that
            // folder plus "/abc.png".
            if (currentFile.getMimeType() == null) {
                img = new File(fileName);
            } else
                img = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);

            if (img.exists()) {
                // This check is repeated because entries added by the merge above never passed the
                // first firma.png filter. The entry leaves currentFiles too, so slider positions
                // keep matching it.
                if ("firma.png".equals(img.getName())) {
                    currentFiles.remove(currentFile);
                    continue;
                }

                Log.i(TAG, String.format("*** Image found in storage: %s", logLine));
                paths.add(img.getAbsolutePath());
            } else
            {
                Log.i(TAG, String.format("*** Image NOT found in storage: %s", logLine));
                // The empty path keeps the slot so the slider index still matches the currentFiles
                // entry.
                paths.add("");
                if (downloadIfNotFound) {
                    if (notFounds == null)
                        notFounds = new ArrayList<>();

                    notFounds.add(currentFile);
                }
            }
        }
        if (notFounds != null){
            // No handler is passed, so this activity learns of finished downloads only through the
            // DOWNLOAD_COMPLETED receiver.
            FSImageDownloadTask imageDownloadTask = new FSImageDownloadTask(getApplicationContext());
            Utilities.executeTask(imageDownloadTask.addFiles(notFounds));
        }
        loadMediaSliderView(paths, "image", false, true, true, "", "#000000", null, 0);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
        }else
        if (item.getItemId() == R.id.menu_wo) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }else
        if (item.getItemId() == R.id.menu_delete) {
            // The bounds check covers an empty gallery or a position outside the current list, and
            // then nothing is deleted.
            long pos = getCurrentPosition();
            if (pos >= 0 && currentFiles != null && currentFiles.size() > pos){
                Archivo currentFile = currentFiles.get((int) pos);

                // The attachment is deleted by UUID. The gallery is refreshed later in handleOk,
                // not here.
                Utilities.executeTask(new FSImageDeleteTask(
                        getApplicationContext(), this, UPLOAD_DELETE_TASK, currentFile.getUuid(), wo.getObjectId()
                    ));
            }

        }else
        if (item.getItemId() == R.id.menu_picture) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Continue only if the File was successfully created
                CaptureData image = Utilities.getImageUri(this);
                if (image != null) {
                    // The camera writes to the EXTRA_OUTPUT URI, so the file path is kept for when
                    // the result intent has no data.
                    currentPhotoPath = image.getFile();
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, image.getUri());
                    startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
                }

        }else
        if (item.getItemId() == R.id.menu_gallery) {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, ACTIVITY_PICTURE);

        }else
            if (item.getItemId() == R.id.menu_gallery_multiple) {
                // GET_CONTENT with EXTRA_ALLOW_MULTIPLE can return several images as clip data, or
                // a single one as plain data.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.menu_gallery_multiple)), PICK_IMAGE_MULTIPLE);

        }else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_IMAGE_MULTIPLE && resultCode == Activity.RESULT_OK) {

            if (data != null) {
                // Clip data is used for multi-selection. Otherwise the single data URI is resolved
                // and uploaded alone.
                if (data.getClipData() != null) {
                    List<Uri> files = new ArrayList<>();
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        files.add(uri);
                    }
                    if (files.size() > 0)
                        uploadList(files);
                } else {
                    Uri uri = data.getData();
                    FileUtils fileUtils = new FileUtils(this);
                    String picturePath = fileUtils.getPath(this, uri);
                    // A URI that cannot be resolved to a file path is silently skipped.
                    if (picturePath != null)
                        uploadImage(new FSImageUploadTask.ImageUploadTask(picturePath, uri));
                }
            }
        }else
        if (requestCode == ACTIVITY_PICTURE && resultCode == Activity.RESULT_OK) {
            if(data!=null){
                Uri uri=data.getData();

                String picturePath = new FileUtils(this).getPath(this, uri);

                if (picturePath != null)
                    uploadImage(new FSImageUploadTask.ImageUploadTask(picturePath, uri));
            }

        }else
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Starts from the stored capture path and is replaced only when the result supplies
            // its own URI.
            String path = currentPhotoPath;
            Uri uri = null;
            if (data != null && data.getData() != null) {
                uri = data.getData();

                // If the MediaStore query finds no row, path becomes null and nothing is uploaded,
                // even though currentPhotoPath was set.
                path = uriToPath(uri);

            }

            if (path != null)
                uploadImage(new FSImageUploadTask.ImageUploadTask(path, uri));
        }

    }
    /**
     * Looks up the MediaStore DATA column for the URI and returns null when the cursor is null or
     * empty. The try block closes the cursor.
     */
    private String uriToPath(Uri uri)
    {
        String path;
        String[] items = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(uri, items, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {

                path = cursor.getString(cursor.getColumnIndex(items[0]));
            }else
                path = null;


        }
        return path;
    }
    /**
     * Resolves each URI to a local path and skips those that fail. All remaining items go to one
     * upload task behind one progress dialog.
     */
    private void uploadList(List<Uri> uriItems){

        List<FSImageUploadTask.ImageUploadItem> uploadItems = new ArrayList<>();

        for(Uri uri : uriItems){
            FileUtils fileUtils = new FileUtils(this);
            String picturePath = fileUtils.getPath(getApplicationContext(), uri);

            // Each upload gets a generated id plus ".png" as its name, whatever the source file's
            // format.
            if (picturePath!= null)
                uploadItems.add(new FSImageUploadTask.ImageUploadItem(uri, wo.getObjectId())
                        .setFilename(utilities.generateId()+".png")
                        .setLocalPath(picturePath)
                );


        }
        if (uploadItems.size() > 0) {
            // Built only when there is something to upload, since only the task's callbacks hide
            // it.
            this.progressDialog = new DialogBuilder(this).buildProgressDialog();

            Utilities.executeTask(new FSImageUploadTask(getApplicationContext(), this, UPLOAD_IMAGE_TASK),
                    uploadItems.toArray(new FSImageUploadTask.ImageUploadItem[]{}));


        }
    }

    private void uploadImage(FSImageUploadTask.ImageUploadTask uploadTask){
        if (uploadTask != null) {
            this.progressDialog = new DialogBuilder(this).buildProgressDialog();

            // A single-item array is sent through the same upload task as the multi-select path.
            Utilities.executeTask(new FSImageUploadTask(getApplicationContext(), this, UPLOAD_IMAGE_TASK),
                    new FSImageUploadTask.ImageUploadItem[]{
                            new FSImageUploadTask.ImageUploadItem(uploadTask.getUri(), wo.getObjectId())
                                    .setFilename(utilities.generateId()+".png")
                                    .setLocalPath(uploadTask.getPath())
                    });


        }
    }
    @Override
    public void handleOk(int taskId, Object extra, List<FSImageUploadTask.ImageUploadResult> data) {
        // Reached for both upload and delete tasks, since both were given this handler.
        DialogBuilder.hide(this.progressDialog);

        // Reloads from the work order, which reflects the changes made by the finished task, and
        // queues downloads for any new files not yet stored.
        loadImageData(true);
    }

    @Override
    public void handleError(int taskId, Object extra, Exception error) {
        DialogBuilder.hide(this.progressDialog);

        // The exception message is shown as the error dialog text.
        new DialogBuilder(this).setMessage(error.getMessage()).buildErrorDialog();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and unregistered on stop, so broadcasts are received only while the
        // activity is started.
        registerBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }
    private void unregisterBroadcastReceiver() {
        if(mIsReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            // Cleared so the next registration builds a fresh receiver.
            mReceiver = null;
            mIsReceiverRegistered = false;
        }
    }

    private void registerBroadcastReceiver() {
        if(!mIsReceiverRegistered) {
            if(mReceiver==null)
                mReceiver = new ImageBroadcastReceiver(this);

            LocalBroadcastManager.getInstance(this).registerReceiver((mReceiver),
                    new IntentFilter("DOWNLOAD_COMPLETED")
            );
            mIsReceiverRegistered = true;
        }
    }
    @Override
    public void handleImageDownloaded(){
        Log.i(TAG, "************* handleImageDownloaded");
        // False, so a download-completed event only redraws the gallery and never starts another
        // download round.
        loadImageData(false);
    }
}
