package com.jalvevan.fieldservice;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Turns a picked content Uri into a file path through MediaStore's DATA column.
 */
public class FileUtils {

    private static final String TAG = "dlo-fs-image";

    /**
     * The context is not kept; getPath takes its own.
     */
    public FileUtils(Context context) {
    }

    /**
     * Returns null when the Uri is null or has no DATA value.
     */
    public String getPath(Context context, Uri uri) {
        String picturePath = null;
        if (uri != null) {
            String[] items = {MediaStore.Images.Media.DATA};
            // The cursor is closed by try-with-resources. A null cursor, or one with no rows,
            // leaves the result null.
            try (Cursor cursor = context.getContentResolver().query(uri, items, null, null, null)) {
                // Only the first row is read.
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        // If the DATA column is absent the read throws and is logged.
                        // picturePath stays null, so nothing is uploaded.
                        int idx = cursor.getColumnIndex(items[0]);
                        picturePath = cursor.getString(idx);
                    } catch (Exception error) {
                        Log.e(TAG, "*** error reading data, ignored!", error);
                    }
                }
            }

        }
        return picturePath;
    }
}
