/*
 * Wraps a readable WoDataBase handle for use in try-with-resources. A static counter tracks open
 * readers, and the creating thread's stack is kept so that checkReadableCount can log where an
 * open reader was created. The constructor first calls WoDataBase.checkWritableCount, then takes
 * the handle and increments the counter; close decrements the counter and closes the handle.
 */
package com.jalvevan.fieldservice.persistent;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ReadOnlyContainer implements AutoCloseable {
    private final SQLiteDatabase currentRo;
    static int readableCount = 0;
    private static StackTraceElement[] currentRoStack;

    private static final String TAG = "dlo-fs-db";

    public ReadOnlyContainer(WoDataBase dataBase) {
        WoDataBase.checkWritableCount();
        currentRo = dataBase.getReadableDatabase();
        readableCount++;
        Log.i(TAG, "*** readable count: " + readableCount);
        // Only the latest constructor's stack is kept, so the dump always shows the most recent
        // opener.
        currentRoStack = Thread.currentThread().getStackTrace();
    }

    /**
     * Logs the stored stack and an error line whenever any reader is still open.
     */
    public static synchronized void checkReadableCount() {
        if(readableCount > 0) {
            for (StackTraceElement element: currentRoStack) {
                Log.d(TAG,"==>"+element.toString());
            }
            Log.e(TAG, "**** ERROR! WRITABLE count FOUND!");
        }
    }


    @Override
    public void close() {
        readableCount--;
        Log.i(TAG, "*** readable count: " + readableCount);
        currentRo.close();
    }

    public SQLiteDatabase getDatabase() {
        return currentRo;
    }
}
