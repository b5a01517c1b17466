/*
 * SQLiteOpenHelper singleton for fieldservice.db at schema version 4, with two tables keyed by a
 * text _ID primary key. Besides the standard readable and writable access, it keeps one shared
 * writable handle with a use counter. Each getWritableDB call must be paired with one
 * closeWritableDB call, and the handle closes when the count returns to zero. onCreate builds all
 * tables in one transaction; onUpgrade drops and recreates tables step by step according to the
 * old version.
 */
package com.jalvevan.fieldservice.persistent;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FSDatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "fieldservice.db";
    /**
     * Created lazily from the first Context passed to getInstance; later calls ignore their
     * Context and return this instance.
     */
    private static FSDatabaseHelper INSTANCE = null;

    /**
     * Shared writable handle, non-null only while writableCount is above zero.
     */
    private SQLiteDatabase writableDB = null;

    private int writableCount = 0;

    private static final String TAG = "dlo-fs-db";

    static final String _STR_ID = "_ID";
    static final String _STR_ID_DEF =  _STR_ID + " TEXT PRIMARY KEY ";


    static final String ESB_ENTITY_TABLE = "ESB_ENTITY";
    /**
     * FSDAO refers to these columns by string literals, so a renamed column must also be renamed
     * there.
     */
    private static final String CREATE_ESB_ENTITIES =
            "CREATE TABLE " + ESB_ENTITY_TABLE + " (" +
                    _STR_ID_DEF +
                    ", CONTENT TEXT " +
                    ", SERIAL TEXT " +
                    ", SERIAL2 TEXT " +
                    ", SERIAL3 TEXT " +
                    ", AUX1 TEXT " +
                    ", AUX2 TEXT " +
                    ", AUX3 TEXT " +
                    ")";

    static final String ESB_ACTIVATIONS_TABLE = "ESB_ACTIVATION";
    private static final String CREATE_ESB_ACTIVATIONS =
            "CREATE TABLE " + ESB_ACTIVATIONS_TABLE + " (" +
                    _STR_ID_DEF +
                    ", OLD_SERIAL TEXT " +
                    ", NEW_SERIAL TEXT " +
                    ", STATUS TEXT " +
                    ")";


    // If you change the database schema, you must increment the database version.
    private static final String[] SQL_CREATE_ENTRIES =
            new String[] {
                    CREATE_ESB_ENTITIES,
                    CREATE_ESB_ACTIVATIONS
            };

    private FSDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static FSDatabaseHelper getInstance(Context activity){
        if (INSTANCE == null) {
            INSTANCE = new FSDatabaseHelper(activity, DATABASE_NAME, null, DATABASE_VERSION);
        }
        return INSTANCE ;
    }

    /**
     * Synchronized so that the handle and the counter change together. For example, two calls open
     * the database once and leave the count at 2. The first close drops it to 1 and keeps the
     * handle open; the second drops it to 0 and closes it.
     */
    public synchronized SQLiteDatabase getWritableDB() {
        if (writableDB == null) {
            writableDB = this.getWritableDatabase();
        } else {
            Log.i(TAG, "*** writable already persisted: " + writableCount);
        }
        writableCount++;
        Log.i(TAG, "*** writable count: " + writableCount);
        return writableDB;
    }

    public synchronized void closeWritableDB(){
        if(--writableCount == 0) {
            writableDB.close();
            writableDB = null;
        }
        Log.i(TAG, "*** writable count: " + writableCount);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // All CREATE statements are kept together. On SQLException the transaction ends without
        // being marked successful, so none of the tables are kept.
        db.beginTransaction();
        try{
            for (String query : SQL_CREATE_ENTRIES) {
                db.execSQL(query);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step increments oldVersion so the following checks run in order. From version 1,
        // the first step only increments, then both tables are recreated. From version 2,
        // ESB_ENTITY is recreated, losing its rows, and then ESB_ACTIVATION is recreated.
        if (oldVersion < 2) {


            oldVersion++;
        }
        if (oldVersion < 3) {
            db.execSQL("DROP TABLE IF EXISTS ESB_ENTITY");
            db.execSQL(CREATE_ESB_ENTITIES);
            oldVersion++;
        }

        // This is the last step, so no increment is needed.
        if (oldVersion < 4) {
            db.execSQL("DROP TABLE IF EXISTS ESB_ACTIVATION");
            db.execSQL(CREATE_ESB_ACTIVATIONS);
        }


    }


}
