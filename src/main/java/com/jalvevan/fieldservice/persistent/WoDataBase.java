package com.jalvevan.fieldservice.persistent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The tables DataSource reads and writes; hands out a reference-counted writable handle like
 * FSDatabaseHelper.
 */
public class WoDataBase extends SQLiteOpenHelper {
    /**
     * Raising this only calls the empty onUpgrade, so existing files keep their old tables.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "workorders.db";

    private static final String TAG = "dlo-fs-db";

    /**
     * Non-null from the first getWritableDB until the count falls back to 0.
     */
    private SQLiteDatabase writableDB = null;

    /**
     * Static, so checkWritableCount can tell a read opened while a write is still open.
     */
    private static int writableCount = 0;

    /**
     * IF NOT EXISTS: TableUpdaterTask's check may open the file while DataSource's helper creates
     * it.
     */
    private static final String[] SQL_CREATE_ENTRIES = new String[]{
            // _id is the rowid, so last_insert_rowid() gives the internal id of a new order.
            "CREATE TABLE IF NOT EXISTS wo (_id INTEGER PRIMARY KEY AUTOINCREMENT, ObjectId TEXT, wodata TEXT, updated TEXT)",
            "CREATE TABLE IF NOT EXISTS provs (_id INTEGER PRIMARY KEY AUTOINCREMENT, ObjectId TEXT, wodata TEXT)",
            // The key lets replace() overwrite the saved form of the same order and type.
            "CREATE TABLE IF NOT EXISTS wo_form (ObjectId TEXT, FORM_TYPE TEXT, wodata TEXT, PRIMARY KEY (ObjectId, FORM_TYPE))",
            "CREATE TABLE IF NOT EXISTS pictures (woid TEXT, name TEXT, uuid TEXT, uploaded TEXT)",
            "CREATE TABLE IF NOT EXISTS inventory (codigo TEXT, descripcion TEXT, cantidad REAL, serial TEXT, categoria TEXT,"
                    + " subcategoria TEXT, correlativo TEXT, tipounidad TEXT, marcainicio REAL, marcafin REAL,"
                    + " idbodega TEXT, idsitio TEXT)",
            "CREATE TABLE IF NOT EXISTS materials (subcategory TEXT, code TEXT, description TEXT, units TEXT)",
            "CREATE TABLE IF NOT EXISTS mats (Categoria TEXT, Codigo TEXT, Descripcion TEXT, Unidad TEXT)",
            "CREATE TABLE IF NOT EXISTS neighs (Estado TEXT, Canton TEXT, Distrito TEXT, Barrio TEXT)",
            "CREATE TABLE IF NOT EXISTS sites (site TEXT)",
            "CREATE TABLE IF NOT EXISTS sols (tipo TEXT, area TEXT, subarea TEXT, valor TEXT)",
            "CREATE TABLE IF NOT EXISTS simple (tipo TEXT, valor TEXT)",
            "CREATE TABLE IF NOT EXISTS resch (causa TEXT)",
            "CREATE TABLE IF NOT EXISTS tech_product (_id TEXT PRIMARY KEY, name TEXT, multiple INTEGER, price TEXT)",
            // No key on _id: the same item id may come under two products.
            "CREATE TABLE IF NOT EXISTS tech_product_item (_id TEXT, name TEXT, price TEXT, product TEXT)"
    };

    public WoDataBase(Context context) {
        // The file is opened or created on first use, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the same handle until closeWritableDB has been called once for every call here.
     */
    public synchronized SQLiteDatabase getWritableDB() {
        if (writableDB == null) {
            // Opened only on the first call; later calls share this handle.
            writableDB = this.getWritableDatabase();
        } else {
            Log.i(TAG, "*** writable already persisted: " + writableCount);
        }
        writableCount++;
        Log.i(TAG, "*** writable count: " + writableCount);
        return writableDB;
    }

    public synchronized void closeWritableDB() {
        // Every getWritableDB needs exactly one call here; the handle closes only when the count
        // returns to exactly 0.
        if (--writableCount == 0) {
            writableDB.close();
            writableDB = null;
        }
        Log.i(TAG, "*** writable count: " + writableCount);
    }

    public static synchronized void checkWritableCount() {
        // This only logs; nothing is closed.
        if (writableCount > 0) {
            Log.e(TAG, "**** ERROR! WRITABLE count FOUND: " + writableCount);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper already runs onCreate inside a transaction.
        for (String query : SQL_CREATE_ENTRIES) {
            db.execSQL(query);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }
}
