package com.jalvevan.fieldservice.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one image file, scaled to fit. Every decoded bitmap is kept in bms so the gallery can
 * recycle them all before it reloads.
 */
public class FileTouchImageView extends ImageView {

    /**
     * Static, so it collects the bitmaps of every view until someone clears it.
     */
    public static List<Bitmap> bms = new ArrayList<>();

    private static final int MAX_SIZE = 1024;

    public FileTouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Decodes the file at path, halving it until both sides are at most MAX_SIZE pixels.
     */
    public void setUrl(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only reads the size; no pixels are decoded.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // A 3000x2000 file goes 1, 2, 4 and is decoded at 750x500.
        while (options.outWidth / options.inSampleSize > MAX_SIZE || options.outHeight / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // If decoding fails, null is added and shown.
        bms.add(bitmap);
        setImageBitmap(bitmap);
    }
}
