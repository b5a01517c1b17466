/*
 * Captures a finger-drawn signature and hands it back as a PNG. SignatureView adds touch points to
 * one Path and repaints it on each event, and clear resets the path. Saving renders the whole
 * view, white background included, into a bitmap of the view's size and writes it to the
 * app-specific pictures folder. It returns the absolute path and a content Uri. Cancel and the Up
 * arrow return no data. A write failure shows an error dialog and leaves the screen open.
 */
package com.jalvevan.fieldservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The customer signs with a finger. Saving writes a PNG in the app's pictures folder and returns
 * its path ("filename") and its FileProvider Uri ("filenameUri") with RESULT_OK.
 */
public class CaptureSignatureActivity extends AppCompatActivity {

    private static final String TAG = "dlo-fs";

    private SignatureView signature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_signature);
        SimpleWOActivity.setToolbar(this);
        setTitle(R.string.signature);
        signature = new SignatureView(this);
        ((ViewGroup) findViewById(R.id.signature_container)).addView(signature);
        findViewById(R.id.signature_clear).setOnClickListener(v -> signature.clear());
        findViewById(R.id.signature_cancel).setOnClickListener(v -> cancel());
        findViewById(R.id.signature_save).setOnClickListener(v -> save());
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void save() {
        Bitmap bitmap = Bitmap.createBitmap(signature.getWidth(), signature.getHeight(), Bitmap.Config.ARGB_8888);
        signature.draw(new Canvas(bitmap));
        // The millisecond timestamp in the name keeps saves made at different moments in separate
        // files instead of overwriting an earlier signature.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "firma_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "error saving signature", e);
            new DialogBuilder(this).setMessage(e).buildErrorDialog();
            return;
        } finally {
            // Runs on success and on the error return alike, freeing the bitmap's pixels once the
            // PNG is written or abandoned.
            bitmap.recycle();
        }
        Intent data = new Intent();
        data.putExtra("filename", file.getAbsolutePath());
        // The Uri authority is the package name plus ".fileprovider"; FileProvider.getUriForFile
        // throws IllegalArgumentException when no declared provider with that authority covers the
        // file's folder.
        data.putExtra("filenameUri", FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file).toString());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancel();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws the finger's strokes as one path on a white background.
     */
    private static class SignatureView extends View {

        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Three density-independent pixels: on a screen of density 2 the stroke is 6 pixels
            // wide.
            paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        }

        void clear() {
            path.reset();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A touch-down starts a new subpath at the finger, so separate strokes are not
                // joined by a line.
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
            }
            // Returning true for every event, touch-down included, keeps the move events of that
            // gesture coming to this view; lifting the finger and other actions only trigger a
            // redraw.
            invalidate();
            return true;
        }
    }
}
