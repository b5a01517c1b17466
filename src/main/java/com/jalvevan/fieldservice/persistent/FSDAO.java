/*
 * Static helpers that persist ESB transactions and activations through FSDatabaseHelper, keyed by
 * a text _ID. A transaction is stored as Gson JSON in CONTENT, with its serials copied into the
 * SERIAL and SERIAL2 columns; an activation is stored as an old and new serial pair. Every write
 * goes through saveContentValues, which borrows the helper's shared, reference-counted writable
 * handle and releases it in finally. Reads open a readable database in try-with-resources and
 * return null when no row matches or an error occurs. The three-argument saveEsbTransaction merges
 * the stored serials into the entity, records an activation on "Completed", then calls the
 * five-argument overload.
 */
package com.jalvevan.fieldservice.persistent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalvevan.fieldservice.api.EsbActivation;
import com.jalvevan.fieldservice.api.EsbTransaction;
import com.google.gson.Gson;

public class FSDAO {
    private static final String TAG = "dlo-fs-db";

    /**
     * Because replace deletes the conflicting row before it inserts, any SERIAL2 stored earlier
     * for this id becomes NULL.
     */
    public static EsbTransaction saveEsbTransaction(Context activity,
                                                    String id,
                                                    EsbTransaction entity,
                                                    String serialNumber) {
        ContentValues values = new ContentValues(3);
        values.put(FSDatabaseHelper._STR_ID, id);
        values.put("CONTENT", new Gson().toJson(entity));
        values.put("SERIAL", serialNumber);

        saveContentValues(activity, "ESB_ENTITY", values);
        return entity;
    }

    /**
     * The serials are written to their own columns as well as inside the JSON, so reads can
     * override the JSON values from the columns.
     */
    public static EsbTransaction saveEsbTransaction(Context activity,
                                                    String id,
                                                    EsbTransaction entity,
                                                    String serialNumber,
                                                    String newSerial) {
        ContentValues values = new ContentValues(4);
        values.put(FSDatabaseHelper._STR_ID, id);
        values.put("CONTENT", new Gson().toJson(entity));
        values.put("SERIAL", serialNumber);
        values.put("SERIAL2", newSerial);

        saveContentValues(activity, "ESB_ENTITY", values);
        return entity;
    }

    public static EsbTransaction saveEsbTransaction(Context activity,
                                                    String id,
                                                    EsbTransaction entity) {
        // Serials from the stored row replace the ones on the incoming entity, so an update that
        // arrives without serials keeps them. For example, a stored SERIAL "A" is copied onto the
        // entity before it is saved again.
        EsbTransaction saved = getEsbTransaction(activity, id);

        if (saved != null) {
            entity.setSerialNumber(saved.getSerialNumber());
            entity.setNewSerialNumber(saved.getNewSerialNumber());
        }


        // The check is case-sensitive: only the exact status "Completed" creates or updates the
        // activation row, which copies the merged serials.
        if (entity.getStatus() != null && "Completed".equals(entity.getStatus())) {
            EsbActivation  act = getEsbActivation(activity, id);

            // With no earlier activation, a new one is started under the same id as the
            // transaction.
            if (act == null) {
                act = new EsbActivation();
                act.setId(id);

            }
            act.setOldSerial(entity.getSerialNumber());
            act.setNewSerial(entity.getNewSerialNumber());
            saveEsbActivation(activity, act);

        }

        // The merged serials are passed explicitly, so the SERIAL and SERIAL2 columns match what
        // the entity now holds.
        return saveEsbTransaction(activity, id, entity, entity.getSerialNumber(), entity.getNewSerialNumber());


    }

    /**
     * The SERIAL column always overrides the serial parsed from the JSON. SERIAL2 overrides the
     * new serial only when isChange() is true; otherwise the value from the JSON stays.
     */
    public static EsbTransaction getEsbTransaction(Context activity, String id) {
        // The inner finally closes the cursor first, and try-with-resources then closes the
        // database when the block ends.
        try (SQLiteDatabase db = FSDatabaseHelper.getInstance(activity).getReadableDatabase()) {
            Cursor cursor =
                    db.query("ESB_ENTITY", new String[]{"CONTENT","SERIAL","SERIAL2"},
                            "_ID = ?",
                            new String[]{id}, null,
                            null,
                            null);
            try {
                // _ID is the primary key, so at most one row matches, and moveToNext on a fresh
                // cursor lands on it.
                if (cursor != null && cursor.moveToNext()) {
                    String content = cursor.getString(0);
                    Log.i(TAG, "*** EsbTransaction record found:" + content);
                    EsbTransaction transaction =  new Gson().fromJson(content, EsbTransaction.class);
                    // Column indexes follow the projection order: 0 is CONTENT, 1 is SERIAL, 2 is
                    // SERIAL2.
                    if (transaction.isChange()) {
                        transaction.setNewSerialNumber(cursor.getString(2));
                    }
                    transaction.setSerialNumber( cursor.getString(1));
                    return transaction;
                }

            } finally {

                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error saving record", e);
        }
        return null;
    }

    /**
     * The only write path. Any exception thrown here is rethrown wrapped in a RuntimeException,
     * unlike the read methods, which log and return null.
     */
    private static void saveContentValues(Context activity, String tableName, ContentValues values) {
        // Each getWritableDB call increments the helper's shared counter. The finally decrements
        // it, so the handle closes only when no other caller still holds it.
        SQLiteDatabase  db = FSDatabaseHelper.getInstance(activity).getWritableDB();

        try {
            db.replace(tableName, null, values);
            Log.i(TAG, String.format("*** record saved correctly[%s]:",tableName) + values.toString());
        } catch (Exception e) {
            Log.e(TAG, "error saving record", e);
            throw new RuntimeException(e);
        } finally {
            // !!!!!!!!!!!!!!!!!!!
            // always close when
            // writable
            //!!!!!!!!!!!!!!!!!!!
            FSDatabaseHelper.getInstance(activity).closeWritableDB();
        }
    }

    /**
     * Logs a count of 0 when no row matched; exceptions are logged and not rethrown.
     */
    public static void deleteEsbActivation(Context activity, String id) {
        try (SQLiteDatabase db = FSDatabaseHelper.getInstance(activity).getReadableDatabase()) {
            int count =
                    db.delete("ESB_ACTIVATION", "_ID = ?", new String[]{id});
            Log.i(TAG, "deleted records: " + count);


        } catch (Exception e) {
            Log.e(TAG, "error saving record", e);
        }
    }


    /**
     * Builds the activation from the two serial columns, using the given id.
     */
    public static EsbActivation getEsbActivation(Context activity, String id) {
        try(SQLiteDatabase db = FSDatabaseHelper.getInstance(activity).getReadableDatabase()) {
            Cursor cursor =
                    db.query("ESB_ACTIVATION", new String[]{"OLD_SERIAL", "NEW_SERIAL", "STATUS"},
                            "_ID = ?",
                            new String[]{id}, null,
                            null,
                            null);
            try {
                if (cursor != null && cursor.moveToNext()) {
                    EsbActivation ea = new EsbActivation();
                    ea.setId(id);
                    ea.setOldSerial(cursor.getString(0));
                    ea.setNewSerial(cursor.getString(1));

                    return ea;
                }

            } finally {

                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error saving record", e);
        }
        return null;
    }

    /**
     * Only the id and the two serials are written; replace leaves the row's other columns NULL.
     */
    public static EsbActivation saveEsbActivation(Context activity, EsbActivation entity) {
        ContentValues values = new ContentValues(3);
        values.put(FSDatabaseHelper._STR_ID, entity.getId());
        values.put("OLD_SERIAL",entity.getOldSerial());
        values.put("NEW_SERIAL",entity.getNewSerial());

        saveContentValues(activity, FSDatabaseHelper.ESB_ACTIVATIONS_TABLE, values);
        return entity;
    }

}
