/*
 * Stores the app's local SQLite data and hands it out through static methods that take a Context.
 * Each static method fetches one shared instance, locks it, and passes the call to a private
 * instance method. That method opens a read-only container or the helper's writable database, runs
 * its queries, and closes what it opened. Work orders are kept as Gson JSON in table "wo", keyed
 * by ObjectId, with an "updated" column that marks a pending local change. Reference tables arrive
 * as lines of semicolon-separated fields; each one is fully replaced and its progress is shown in
 * a notification. Inventory stock, provisioning lists, per-order forms and the upload state of
 * pictures are kept alongside, and most string values are put into WHERE clauses through fixStr.
 */
package com.jalvevan.fieldservice.persistent;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jalvevan.fieldservice.ObjectPair;
import com.jalvevan.fieldservice.R;
import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.business.Archivo;
import com.jalvevan.fieldservice.business.Inventory;
import com.jalvevan.fieldservice.business.InventoryMaterial;
import com.jalvevan.fieldservice.business.Material;
import com.jalvevan.fieldservice.business.Provisioning;
import com.jalvevan.fieldservice.business.Table;
import com.jalvevan.fieldservice.business.TechnicianSaleProduct;
import com.jalvevan.fieldservice.business.TechnicianSaleProductItem;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.WOList;
import com.jalvevan.fieldservice.client.FSImageUploadTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every public static entry point locks the singleton before it touches the database. Instance
 * methods that also use synchronized(this) take the same monitor again, which Java allows because
 * monitors are reentrant. So all readers and writers that go through this class run one at a time.
 */
public class DataSource {
    /**
     * Creates the instance the first time it is called and returns the same one after that. The
     * method is static synchronized, so two threads cannot each build an instance. Only the
     * Context from the first call reaches the constructor; Contexts passed later are ignored here.
     */
    private static synchronized DataSource getDataSource(Context context) {
        if (dts == null)
            dts = new DataSource(context);
        return dts;
    }

    /**
     * Looks a work order up by its local row id (_id). It returns null when no row matches or when
     * the stored JSON cannot be parsed.
     */
    public static WO getWO(final Context context, Long woId) {
        final DataSource dts = getDataSource(context);

        // Locking the shared instance keeps this read from overlapping a writer that holds the
        // same lock, such as saveWOList part way through its deletes and saves.
        synchronized (dts) {
            return dts.getWO(woId);
        }
    }

    /**
     * Looks a work order up by its server ObjectId rather than by its local row id.
     */
    public static WO getWOByObjectId(final Context context, String woId) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getWOByObjectId(woId);
        }
    }

    /**
     * Returns the pending local change stored for this work order, or null when none is stored.
     * Only wo.getObjectId() is used, so wo must not be null.
     */
    public static WO getUpdateWO(final Context context, WO wo) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getUpdateWO(wo.getObjectId());
        }
    }

    /**
     * Writes the order's JSON with check set to false, so any existing row is overwritten even
     * when it holds a pending "updated" value. The "updated" column itself is left as it is. When
     * no row exists yet, the order gets a new row and its internal id is set from that row.
     */
    public static void updateWO(final Context context, WO wo) {
        // Get data source to perform db operations
        final DataSource dts = getDataSource(context);
        // "sync" are used to prevent Concurrent access to sqlite
        synchronized (dts) {
            // The try-with-resources closes the database handle, and the finally block calls the
            // helper's closeWritableDB. The finally block runs even when the save throws, so each
            // open of the writable database is paired with a close.
            try (final SQLiteDatabase database = dbHelper.getWritableDB()) {
                dts.saveWOInTransaction(database, wo, false);
            } finally {
                dbHelper.closeWritableDB();
            }
        }
    }

    /**
     * Returns the provisioning list saved for this ObjectId, or null when saveProvisioningList
     * never stored one.
     */
    public static ArrayList<Provisioning> getWOProvisionings(final Context context, String objectId) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getWOProvisionings(objectId);
        }
    }

    /**
     * These status codes are stored as text in the pictures table's "uploaded" column. NEW means
     * the file is known only on the device and is still waiting to upload. UPLOADED means the
     * upload succeeded and a uuid was recorded. DELETED is a marker that hides a server picture
     * until the next merge.
     */
    private static final String PICTURE_STATUS_DELETED = "2";
    private static final String PICTURE_STATUS_NEW = "0";
    private static final String PICTURE_STATUS_UPLOADED = "1";
    /**
     * Log tag used by most messages here; a few update messages in markUpdatedInDatabase log under
     * "LOG" instead.
     */
    private static final String TAG = "dlo-fs-db";

    /**
     * Static and shared, so every read and write goes through the single WoDataBase helper built
     * by the first constructor call.
     */
    private static WoDataBase dbHelper;
    private static DataSource dts;

    /**
     * Builds the helper only when none exists yet, so a second construction would keep the
     * original helper rather than make another one.
     */
    private DataSource(Context context) {
        if (dbHelper == null) {
            dbHelper = new WoDataBase(context);
        }
    }

    /**
     * cursorToWO reads by position: index 0 is _id and index 2 is wodata. Any query that passes
     * its cursor there must keep this column order.
     */
    private static final String[] allColumns = {
            "_id", "ObjectId",
            "wodata", "updated"
    };

    /**
     * cursorToProvs reads the JSON from index 2, so wodata has to stay third in this list.
     */
    private static final String[] allColumnsProvs = {
            "_id", "ObjectId",
            "wodata"
    };

    /**
     * Returns the distinct material categories as an array. An empty table still yields one empty
     * string, not an empty array.
     */
    public static String[] getMatsCategorias(final Context context) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getMatsCategorias();
        }
    }

    /**
     * Returns every row of the "materials" reference table, which saveMaterials fills from the
     * MATERIALES download.
     */
    public static List<InventoryMaterial> getMaterials(final Context context) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getMaterialsFromDb();
        }
    }

    /**
     * Sends a downloaded reference table to the loader that matches its name. The loader replaces
     * the stored rows and posts a progress notification.
     */
    public static void saveTable(final Context context, Table table) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            dts.saveTableAndInform(context, table);
        }
    }

    /**
     * Returns column 0 of each row of "sites". The all-columns query (null column list) is read by
     * position, so the site value must be the first column of the table.
     */
    public static List<String> getSites(final Context context) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            try (ReadOnlyContainer container = dts.openReadOnly() ;
                 Cursor cursor = container.getDatabase().query("sites", null, null,
                         null, null, null, null)) {
                // When a cursor comes back the list always starts with the empty entry. An empty
                // sites table therefore returns a list of one element, while a null cursor returns
                // the immutable empty list.
                if (cursor != null) {
                    List<String> sites = new ArrayList<>();
                    // Empty first entry
                    sites.add("");
                    while (cursor.moveToNext()) {
                        sites.add(cursor.getString(0));
                    }
                    return sites;
                }
            }
            return Collections.emptyList();
        }
    }

    /**
     * Returns the Barrio values whose state, canton and district all match. fixStr turns a null
     * argument into '', so a null matches only rows that hold an empty string, never rows that
     * hold SQL NULL.
     */
    public static List<String> getNeighborhoods(final Context context, String district, String canton, String state) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            String[] columns = {"Barrio"};
            try (ReadOnlyContainer container = dts.openReadOnly() ;
                 Cursor cursor = container.getDatabase().query("neighs", columns, "Distrito = '"
                                + fixStr(district) + "' and Canton = '" + fixStr(canton) + "' and Estado = '"
                                + fixStr(state) + "'", null,
                         null, null, null)) {
                if (cursor != null) {
                    List<String> neighs = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        neighs.add(cursor.getString(0));
                    }
                    return neighs;
                }
            }
            return Collections.emptyList();
        }
    }

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal; for example D'Or
     * becomes D''Or. A null input becomes an empty string instead of the text null.
     */
    private static String fixStr(String input) {
        return input == null ? "" : input.replace("'", "''");
    }

    /**
     * Grouping by Distrito returns each district once, even though the neighs table holds one row
     * per neighborhood.
     */
    public static List<String> getDistricts(final Context context, String canton, String state) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            String[] columns = {"Distrito"};
            try (ReadOnlyContainer container = dts.openReadOnly() ;
                 Cursor cursor = container.getDatabase().query("neighs", columns,
                         "Canton = '" + fixStr(canton) + "' and Estado = '" + fixStr(state) + "'",
                         null, "Distrito", null, null)) {
                if (cursor != null) {
                    List<String> districts = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        districts.add(cursor.getString(0));
                    }
                    return districts;
                }
            }

            return Collections.emptyList();
        }
    }

    /**
     * Stores a snapshot of the order under the given form type. Calling it again with the same
     * ObjectId and type relies on replace() in the instance method.
     */
    public static void saveWoForm(final Context context, WO wo, String type) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            dts.saveWoForm(wo, type);
        }
    }

    /**
     * Both calls to getDataSource return the same instance, so the lock is held on the same object
     * that runs the query.
     */
    public static WO getWoForm(final Context context, String woId, String type) {
        synchronized (getDataSource(context)) {
            final DataSource dts = getDataSource(context);
            return dts.getWoForm(woId, type);
        }
    }

    /**
     * Does the same work as updateWO: the JSON is written with check set to false, so a pending
     * local change does not stop the overwrite.
     */
    public static void saveWorkOrder(final Context context, WO wo) {
        // Get data source to perform db operations
        final DataSource dts = getDataSource(context);
        // "sync" are used to prevent Concurrent access to sqlite
        synchronized (dts) {
            try (final SQLiteDatabase database = dbHelper.getWritableDB()) {
                dts.saveWOInTransaction(database, wo, false);
            } finally {
                dbHelper.closeWritableDB();
            }
        }
    }

    /**
     * Every read path gets a fresh container wrapping the shared helper. Callers open it in
     * try-with-resources so it closes even when a query throws.
     */
    private synchronized ReadOnlyContainer openReadOnly() {
        return new ReadOnlyContainer(dbHelper);
    }

    /**
     * Syncs the local work orders with the list that came from the server. uuidCurr limits which
     * local orders may be removed; see the instance method.
     */
    public static void saveWOList(final Context context, List<WO> wos, String uuidCurr) {
        // Get data source to perform db operations
        final DataSource dts = getDataSource(context);

        // The current local list is loaded first; getWOList takes the same lock by itself, so this
        // call does not wait on the lock below.
        final WOList woList = getWOList(context);
        // "sync" are used to prevent Concurrent access to sqlite
        synchronized (dts) {
            dts.saveWOListInTransaction(wos, context, woList, uuidCurr);
        }
    }

    /**
     * Finds the local orders that are missing from the server list, then deletes them with their
     * forms and pictures. It then refreshes each server order and re-queues any pictures that have
     * still not uploaded. Orders are matched by ObjectId using nested loops, which costs local
     * count times server count comparisons.
     */
    private void saveWOListInTransaction(List<WO> wos, Context context, WOList woList, String uuidCurr) {
        // Clean no longer present WOs
        List<WO> removeWos = new ArrayList<>();
        for (int i = 0; i < woList.getList().size(); i++) {
            WO localWO = woList.getList().get(i);
            boolean found = false;
            for (int j =0; j < wos.size(); j++) {
                WO newWO = wos.get(j);
                if (localWO.getObjectId().equals(newWO.getObjectId())) {
                    found = true;
                    break;
                }
            }
            // Missing orders are removed only when no dispatch id was given, or when the order
            // belongs to that dispatch. For example, with uuidCurr "A", a missing order with
            // despacho A is removed, but a missing order with despacho B is kept.
            if (!found && (uuidCurr == null || uuidCurr.equals(localWO.getDespacho()))) {
                //Its on SQLite but not in the online list
                removeWos.add(localWO);
            }
        }
        // Left null unless some order still has NEW pictures, so no upload task is started when
        // nothing is pending.
        List<FSImageUploadTask.ImageUploadItem> images = null;
        try (SQLiteDatabase database = dbHelper.getWritableDB()) {
            // Deletes the obsolete order from "wo", together with its wo_form rows and its picture
            // rows.
            for (WO curr : removeWos)
                deleteWoInTransaction(database, curr, "wo");

            for (int i = 0; i < wos.size(); i++) {
                WO curr = wos.get(i);
                // Rows already uploaded or marked deleted are cleared first. The query that
                // follows therefore sees only the NEW rows that still need uploading.
                deleteWorkOrderCompletedPicturesInTransaction(database, curr);
                List<Archivo> stillPendingImagesForUpload = getWorkOrderUploadPendingPicturesInTransaction(database, curr.getObjectId());
                if (!stillPendingImagesForUpload.isEmpty()) {
                    if (images == null)
                        images = new ArrayList<>();
                    for (Archivo arc : stillPendingImagesForUpload) {
                        // Each pending picture becomes an upload item that carries the order id
                        // and file name. All items are sent together in one task after the loop
                        // ends.
                        images.add(new FSImageUploadTask.ImageUploadItem(null, arc.getWo2id()).setFilename(arc.getFilename()));
                    }
                }
                // With check set to true, a stored order that has a pending "updated" value is
                // kept: the local wodata is returned with needUpdate set, and the server copy is
                // dropped. The list slot is replaced, so the caller's list holds the version that
                // was kept.
                wos.set(i, saveWOInTransaction(database, wos.get(i), true));
            }
        } finally {
            dbHelper.closeWritableDB();
        }
        // The upload task starts only after the writable handle is closed. It gets the application
        // Context and every pending item in one array.
        if (images != null)
            Utilities.executeTask(new FSImageUploadTask(context.getApplicationContext(), null, -1), images.toArray(new FSImageUploadTask.ImageUploadItem[0]));
    }

    /**
     * Deletes one order from the given table, along with its forms and pictures, under its own
     * lock and its own writable handle.
     */
    private void deleteWO(WO wo, String table) {
        // "sync" are used to prevent Concurrent access to sqlite
        synchronized (this) {
            try (SQLiteDatabase database = dbHelper.getWritableDB()) {
                deleteWoInTransaction(database, wo, table);
            } finally {
                dbHelper.closeWritableDB();
            }
        }
    }

    /**
     * Deletes rows in three steps, all by the order's ObjectId: the row in the given table, its
     * wo_form rows, then its pictures by woid. An error in the wo_form step is only logged, so the
     * pictures are still deleted. Errors in the other two steps propagate to the caller.
     */
    private void deleteWoInTransaction(SQLiteDatabase databaseConn, WO wo, String table) {
        databaseConn.delete(table, "ObjectId='" + fixStr(wo.getObjectId())
                + "'", null);
        try {
            databaseConn.delete("wo_form", "ObjectId='" + fixStr(wo.getObjectId())
                    + "'", null);
        } catch (Exception ex) {
            Log.e(TAG, "error deleting logs", ex);
        }
        String where = "woid='" + fixStr(wo.getObjectId()) + "'";
        Log.v(TAG, "Delete pictures: " + where);
        databaseConn.delete("pictures", where, null);
    }

    /**
     * Serializes the incoming order first, then looks for an existing row with the same ObjectId.
     * With check set to true and a non-empty "updated" column, it returns the stored wodata marked
     * needUpdate and writes nothing. Otherwise it updates ObjectId and wodata in the found row, or
     * inserts a new row and takes its rowid as the internal id.
     */
    private WO saveWOInTransaction(SQLiteDatabase databaseConn, WO wo, boolean check) {
        Gson gson = new Gson();
        String serializedObject = gson.toJson(wo);
        String where = "ObjectId = '" + fixStr(wo.getObjectId()) + "'";
        Log.d(TAG, "Loading WO: " + where);
        boolean found = false;
        synchronized (this) {
            try (Cursor cursor = databaseConn.query("wo", new String[]{"_id",
                    "updated", "wodata"}, where, null, null, null, null)) {
                // On an empty cursor moveToFirst fails and isAfterLast is true, so the found flag
                // stays false.
                cursor.moveToFirst();
                boolean isUpdated = false;
                if (!cursor.isAfterLast()) {
                    found = true;
                    Log.v(TAG, "Updated:"+cursor.getString(1));
                    if (check) {
                        // A null "updated" column and an empty one both mean no pending change.
                        // This is the same test getUpdateWO uses.
                        if (cursor.getString(1) != null && !cursor.getString(1).isEmpty()) {
                            wo = gson.fromJson(cursor.getString(2), WO.class);
                            isUpdated = true;
                        }
                    }
                    // The found row's _id becomes the internal id. That holds whether the incoming
                    // order or the stored one is returned.
                    wo.setInternalId(cursor.getLong(0));
                } else
                    Log.v(TAG, "WO not found!");

                // Returning here writes nothing, so a local change that has not been sent is not
                // overwritten by the server copy.
                if (isUpdated) {
                    wo.setNeedUpdate(true);
                    return wo;
                }

                // Only ObjectId and wodata are written, so an update leaves the row's "updated"
                // column as it was.
                ContentValues values = new ContentValues();
                values.put("ObjectId", wo.getObjectId());
                values.put("wodata", serializedObject);
                if (found) {
                    databaseConn.update("wo", values, where, null);
                } else {
                    databaseConn.insert("wo", null, values);
                    // The new row's id is read back on the same connection right after the insert,
                    // before any other statement can run on it.
                    wo.setInternalId(getLastInsertInTransaction(databaseConn));
                }
            }

            return wo;
        }
    }

    /**
     * last_insert_rowid() belongs to the connection, so it must run on the handle that performed
     * the insert.
     */
    private synchronized Long getLastInsertInTransaction(SQLiteDatabase databaseRef) {
        try (Cursor cursor = databaseRef.rawQuery("select last_insert_rowid()", null)) {
            // extract the last inserted rowId value
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /**
     * Reads _id from column 0 and the JSON from column 2. Gson returns null for null or empty
     * JSON, and in that case null comes back without an id. A parse failure is logged and rethrown
     * as a RuntimeException that holds the raw JSON.
     */
    private static WO cursorToWO(Cursor result) {
        Gson gson = new Gson();
        String resultString = result.getString(2);
        try {
            // Deserialize the stored JSON
            WO wo = gson.fromJson(resultString, WO.class);
            if (wo != null) {
                wo.setInternalId(result.getLong(0));
            }
            return wo;
        } catch (Exception ex) {
            Log.e(TAG, resultString);
            Log.e(TAG, "invalid json WO", ex);
            throw new RuntimeException("Invalid json:\n" + resultString);
        }
    }

    // Get saved WOs
    public static WOList getWOList(final Context context) {
        // Get data source to perform db operations
        final DataSource dts = getDataSource(context);
        // "sync" are used to prevent Concurrent access to sqlite
        synchronized (dts) {
            // Load saved wo list
            WOList woList = new WOList();
            // try-with-resources ensures db connection closure
            try (ReadOnlyContainer container = dts.openReadOnly() ;
                 Cursor result = container.getDatabase().query("wo", allColumns, null,
                         null, null, null, null)) {
                // interact with the cursor to load list of saved WOs
                result.moveToFirst();
                // Each row is parsed on its own; a row with bad JSON is logged and skipped, so the
                // rest of the list still loads.
                while (!result.isAfterLast()) {
                    // Convert serialized data to WO object
                    try {
                        WO wo = cursorToWO(result);
                        if (wo != null)
                            woList.getList().add(wo);
                    } catch (Exception ex) {
                        Log.e(TAG, "error reading json!", ex);
                    }
                    // increment to the next record in cursor
                    result.moveToNext();
                }
                // The order of the returned list comes from WOList.sort, not from the query, which
                // has no ORDER BY.
                woList.sort();
                return woList;
            }
        }
    }

    /**
     * woId is concatenated unquoted. A null woId yields "_id = null", which matches no row in SQL,
     * so the method returns null.
     */
    private WO getWO(Long woId) {
        String where = "_id = " + woId;
        // try-with-resources ensures db connection closure
        try (ReadOnlyContainer container = openReadOnly() ;
             Cursor cursor = container.getDatabase().query("wo", allColumns, where, null,
                     null, null, null)) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                try {
                    return cursorToWO(cursor);
                } catch (Exception ex) {
                    Log.e(TAG, "invalid json!", ex);
                }
            }
            return null;
        }
    }

    /**
     * Builds ObjectId = 'value' with quotes doubled by fixStr. A row with JSON that fails to parse
     * gives null here instead of an exception.
     */
    private WO getWOByObjectId(String woId) {
        String where = String.format("%s = '%s'", "ObjectId", fixStr(woId));
        try (ReadOnlyContainer container = openReadOnly() ;
             Cursor cursor = container.getDatabase().query("wo", allColumns, where, null,
                     null, null, null)) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                try {
                    return cursorToWO(cursor);
                } catch (Exception ex) {
                    Log.e(TAG, "invalid json!", ex);
                }
            }
            return null;
        }
    }

    /**
     * Reads the "updated" column, where markUpdatedInDatabase stores the pending change, and
     * parses it as a WO. It returns null when no row matches or the column is null or empty. The
     * static getUpdateWO wraps it in the instance lock.
     */
    public WO getUpdateWO(String objectId) {
        try (ReadOnlyContainer container = openReadOnly() ;
             Cursor cursor = container.getDatabase().query("wo", new String[]{"_id",
                                 "updated"}, "ObjectId = '" + fixStr(objectId) + "'", null,
                         null, null, null)) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                Gson gson = new Gson();
                if (cursor.getString(1) != null && !cursor.getString(1).isEmpty()) {
                    WO wo = gson.fromJson(cursor.getString(1), WO.class);
                    wo.setInternalId(cursor.getLong(0));
                    return wo;
                }
            }
        }
        return null;
    }

    /**
     * A distinct query grouped by Categoria gives each category once. The values are joined with
     * ';' and then split again, so an empty table yields an array holding one empty string.
     */
    private String[] getMatsCategorias() {
        StringBuilder sb = new StringBuilder();
        String[] columns = {"Categoria"};
        // try-with-resources ensures db connection closure
        try (ReadOnlyContainer container = openReadOnly() ;
             Cursor cursor = container.getDatabase().query(true, "mats",
                     columns, null, null, "Categoria", null, null, null)) {
            // interact with the cursor to load the list of categories
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (sb.length() > 0)
                    sb.append(";");

                sb.append(cursor.getString(0));
                cursor.moveToNext();
            }
            return sb.toString().split(";");
        }
    }

    /**
     * Columns are read by name, so the order of the column array does not matter. A missing column
     * would make getColumnIndex return -1 and the read would fail.
     */
    private List<InventoryMaterial> getMaterialsFromDb() {
        ArrayList<InventoryMaterial> materials = new ArrayList<>();
        String[] columns = {"subcategory", "code", "description", "units"};
        try (ReadOnlyContainer container = openReadOnly();
             Cursor cursor = container.getDatabase().query("materials",
                 columns, null, null, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                InventoryMaterial material = new InventoryMaterial();
                material.setSubcategory(cursor.getString(cursor.getColumnIndex("subcategory")));
                material.setCode(cursor.getString(cursor.getColumnIndex("code")));
                material.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                material.setUnit(cursor.getString(cursor.getColumnIndex("units")));
                materials.add(material);
                cursor.moveToNext();
            }
        }
        return materials;
    }

    /**
     * The table name is upper-cased, so Barrios and BARRIOS both go to saveNeighborhoods.
     * CONCLUSIONES and CARGOS share one loader and are told apart by the tipo column. A name that
     * matches no branch is dropped without a log entry; only a null or empty name is logged.
     */
    private void saveTableAndInform(Context context, Table table) {
        String nombre = (table.getNombre() == null) ? null : table.getNombre().toUpperCase();
         if (table.getNombre() != null && !table.getNombre().isEmpty()) {
            if (nombre.equals("SOLUCIONES"))
                saveSolutionsTable(table, context);
            else if (nombre.equals("CONCLUSIONES")
                    || nombre.equals("CARGOS"))
                saveChargesTable(table, context, nombre);
            else if (nombre.equals("CAUSAREAGENDAR"))
                saveRescheduleCauses(table, context);
            else if (nombre.equals("BARRIOS"))
                saveNeighborhoods(table, context);
            else if (nombre.equals("SITES"))
                saveSites(table, context);
            else if ("MATERIALES".equals(nombre))
                saveMaterials(table, context);
            else if ("PRODUCTOS".equals(nombre))
                saveProductos(table, context);
        } else
            Log.v(TAG, "Ignoring:" + table.getNombre());
    }

    /**
     * Parses lines of the form product;multiple;item;price. Lines with fewer than four fields are
     * skipped. A TreeMap keeps one product per id, so the first line for an id sets its multiple
     * flag and price, while every line adds an item. For example, P1;true;I1;10 and P1;false;I2;12
     * give product P1 (multiple, 10) with items I1 at 10 and I2 at 12.
     */
    private void saveProductos(Table table, Context context) {
        ObjectPair<NotificationManager, NotificationCompat.Builder> notification = buildNotificationManager(context,
                context.getString(R.string.table_update_starting, table.getNombre()),
                context.getString(R.string.table_update_starting_message));
        Map<String, TechnicianSaleProduct> quickMap = new TreeMap<>();
        List<TechnicianSaleProductItem> items = new ArrayList<>();
        for (int i = 0; i < table.getEntradas().size(); i++) {
            if (table.getEntradas() != null && table.getEntradas().get(i) != null) {
                String line = table.getEntradas().get(i);
                // Strips carriage returns so that CRLF input does not leave a stray \r at the end
                // of the last field, for example in the price.
                line = line.replace("\r", "");
                String[] parameters = line.split(";");
                // [0]=product id, [1]=multiple, [2]=item id, [3]=price
                if (parameters.length >= 4) {
                    TechnicianSaleProduct parent;
                    if ((parent = quickMap.get(parameters[0])) == null) {
                        parent = new TechnicianSaleProduct(parameters[0], parameters[0], Boolean.parseBoolean(parameters[1]), parameters[3]);
                        quickMap.put(parent.getId(), parent);
                    }
                    TechnicianSaleProductItem item = new TechnicianSaleProductItem(parameters[2], parameters[2], parameters[3], parameters[0]);
                    items.add(item);
                }
            }
        }
        //Persistence
        try (SQLiteDatabase database =  dbHelper.getWritableDB()) {
            // Both product tables are cleared and refilled in one transaction, so readers never
            // see products paired with the old items.
            database.beginTransaction();
            database.delete("tech_product", null, null);
            database.delete("tech_product_item", null, null);
            for (Map.Entry<String, TechnicianSaleProduct> entry : quickMap.entrySet()) {
                ContentValues values = new ContentValues();
                TechnicianSaleProduct prod = entry.getValue();
                values.put("_id", prod.getId());
                values.put("name", prod.getName());
                values.put("multiple", prod.isMultiple() ? 1 : 0);
                values.put("price", prod.getPrice());
                // insertOrThrow raises an error on a failed insert, for example a duplicate _id.
                // The error is not caught here, so it leaves the method.
                database.insertOrThrow("tech_product", null, values);
            }
            for (TechnicianSaleProductItem item : items) {
                ContentValues values = new ContentValues();
                values.put("_id", item.getId());
                values.put("name", item.getName());
                values.put("price", item.getPrice());
                values.put("product", item.getProductId());
                database.insertOrThrow("tech_product_item", null, values);
            }
            // Marking the transaction successful before endTransaction is what commits the deletes
            // and inserts together.
            database.setTransactionSuccessful();
            database.endTransaction();
        } finally {
            dbHelper.closeWritableDB();
        }
        // The finished text reports a count of 0 for products. setProgress(0, 0, false) removes
        // the progress bar from the notification.
        notification.getK().setContentText(context.getString(R.string.table_update_finished, table.getNombre(), 0))
                .setProgress(0, 0, false);
        // Display the notification
        notification.getT().notify(250, notification.getK().build());
    }

    /**
     * Replaces the materials table from lines of Subcategory;Code;Description with an optional
     * Units field. Lines with fewer than three fields are logged and skipped. A missing units
     * field is stored as "", and each line's errors are caught so one bad line does not stop the
     * load.
     */
    private void saveMaterials(Table table, Context context) {
        int tableSize = 0;
        final int CHUNCK_SIZE = 250;
        ObjectPair<NotificationManager, NotificationCompat.Builder> notification = buildNotificationManager(context,
                context.getString(R.string.table_update_starting, table.getNombre()),
                context.getString(R.string.table_update_starting_message));
        //Persistence
        try (SQLiteDatabase database =  dbHelper.getWritableDB()) {
            database.beginTransaction();
            database.delete("materials", null, null);
            tableSize = 0;
            for (int i = 0; i < table.getEntradas().size(); i++) {
                if (table.getEntradas() != null && table.getEntradas().get(i) != null) {
                    String line = table.getEntradas().get(i);
                    line = line.replace("\r", "");
                    String[] parameters = line.split(";");
                    // Subcategory;Code;Description[;Units]
                    try {
                        // The count includes every non-null line, including ones skipped as
                        // incomplete or failed, so the final total is lines read, not rows stored.
                        tableSize++;
                        // The progress bar updates every 250 lines. For 1000 lines the updates
                        // come at 250, 500, 750 and 1000.
                        if (tableSize % CHUNCK_SIZE == 0) {
                            notification.getK().setProgress(table.getEntradas().size(), tableSize, false);
                            notification.getT().notify(250, notification.getK().build());
                            Log.v(TAG, "" + tableSize + " saved/" + table.getEntradas().size());
                        }

                        if (parameters.length < 3) {
                            Log.v(TAG, "*** INCOMPLETE DATA: /" + table.getEntradas().get(i));
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("subcategory", parameters[0]);
                            values.put("code", parameters[1]);
                            values.put("description", parameters[2]);
                            values.put("units", parameters.length > 3?parameters[3]:"");
                            long insertId = database.insertOrThrow("materials", null, values);
                            // insertOrThrow already throws on failure. A non-positive row id is
                            // also turned into an exception, which the catch below logs before
                            // moving to the next line.
                            if (insertId <= 0) {
                                throw new SQLException("Failed to insert row into "
                                        + table.getEntradas().get(i));
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "**** error loading parameters: " + table.getEntradas().get(i));
                    }
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        } finally {
            dbHelper.closeWritableDB();
        }
        // The finished message shows tableSize, which counts the incomplete lines as well.
        notification.getK().setContentText(context.getString(R.string.table_update_finished, table.getNombre(), tableSize))
                .setProgress(0, 0, false);
        // Display the notification
        notification.getT().notify(250, notification.getK().build());
    }

    /**
     * Replaces the sites table. A line must have at least two fields, but only the first is
     * stored: "S1;x" stores S1, while "S1" alone is skipped as incomplete. Progress and the final
     * message use notification id 238.
     */
    private void saveSites(Table table, Context context) {
        int tableSize = 0;
        final int CHUNCK_SIZE = 250;
        ObjectPair<NotificationManager, NotificationCompat.Builder> notification = buildNotificationManager(context,
                context.getString(R.string.table_update_starting, table.getNombre()),
                context.getString(R.string.table_update_starting_message));
        //Persistence
        try (SQLiteDatabase database =  dbHelper.getWritableDB()) {
            database.beginTransaction();
            database.delete("sites", null, null);
            tableSize = 0;
            for (int i = 0; i < table.getEntradas().size(); i++) {
                if (table.getEntradas() != null && table.getEntradas().get(i) != null) {
                    String line = table.getEntradas().get(i);
                    line = line.replace("\r", "");
                    String[] parameters = line.split(";");
                    try {
                        tableSize++;
                        if (tableSize % CHUNCK_SIZE == 0) {
                            notification.getK().setProgress(table.getEntradas().size(), tableSize, false);
                            notification.getT().notify(238, notification.getK().build());
                            Log.v(TAG, "" + tableSize + " saved/" + table.getEntradas().size());
                        }
                        if (parameters.length <= 1) {
                            Log.v(TAG, "*** INCOMPLETE DATA: /" + table.getEntradas().get(i));
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("site", parameters[0]);
                            long insertId = database.insertOrThrow("sites", null, values);
                            if (insertId <= 0) {
                                throw new SQLException("Failed to insert row into "
                                        + table.getEntradas().get(i));
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "**** error loading parameters: " + table.getEntradas().get(i));
                    }
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        } finally {
            dbHelper.closeWritableDB();
        }
        notification.getK().setContentText(context.getString(R.string.table_update_finished, table.getNombre(), tableSize))
                .setProgress(0, 0, false);
        // Display the notification
        notification.getT().notify(238, notification.getK().build());
    }


    /**
     * Replaces the neighs table from lines of Estado;Canton;Distrito with an optional Barrio
     * field. Lines with three or fewer fields... that is, lines of two fields or fewer, are
     * skipped; a line without Barrio leaves that column unset. Progress uses notification id 237.
     */
    private void saveNeighborhoods(Table table, Context context) {
        int tableSize = 0;
        final int CHUNCK_SIZE = 250;
        ObjectPair<NotificationManager, NotificationCompat.Builder> notification = buildNotificationManager(context,
                context.getString(R.string.table_update_starting, table.getNombre()),
                context.getString(R.string.table_update_starting_message));
        //Persistence
        try (SQLiteDatabase database =  dbHelper.getWritableDB()) {
            database.beginTransaction();
            database.delete("neighs", null, null);
            tableSize = 0;
            int cntro = 0;
            for (int i = 0; i < table.getEntradas().size(); i++) {
                if (table.getEntradas() != null && table.getEntradas().get(i) != null) {
                    String line = table.getEntradas().get(i);
                    line = line.replace("\r", "");
                    String[] parameters = line.split(";");
                    try {
                        tableSize++;
                        // cntro resets to zero each time it reaches 250, which gives the same
                        // update pace as the modulo check in saveMaterials.
                        if (++cntro >= CHUNCK_SIZE) {
                            cntro = 0;
                            notification.getK().setProgress(table.getEntradas().size(), tableSize, false);
                            notification.getT().notify(237, notification.getK().build());
                            Log.v(TAG, "" + tableSize + " saved/" + table.getEntradas().size());
                        }
                        if (parameters.length <= 2) {
                            Log.v(TAG, "*** INCOMPLETE DATA: /" + table.getEntradas().get(i));
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("Estado", parameters[0]);
                            values.put("Canton", parameters[1]);
                            values.put("Distrito", parameters[2]);
                            if (parameters.length > 3)
                                values.put("Barrio", parameters[3]);

                            long insertId = database.insertOrThrow("neighs", null, values);
                            if (insertId <= 0) {
                                throw new SQLException("Failed to insert row into "
                                        + table.getEntradas().get(i));
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "**** error loading parameters: " + table.getEntradas().get(i));
                    }
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        } finally {
            dbHelper.closeWritableDB();
        }
        notification.getK().setContentText(context.getString(R.string.table_update_finished, table.getNombre(), tableSize))
                .setProgress(0, 0, false);
        // Display the notification
        notification.getT().notify(237, notification.getK().build());
    }

    /**
     * Replaces the resch table with the first field of each line. tableSize is increased before
     * the null check, so null entries are counted too. insert() returns -1 on failure instead of
     * throwing, so a failed row goes unnoticed. There is no progress bar, only the final
     * notification, id 236.
     */
    private void saveRescheduleCauses(Table table, Context context) {
        int tableSize;
        Log.v(TAG, table.getNombre());
        ObjectPair<NotificationManager, NotificationCompat.Builder> notification = buildNotificationManager(context,
                context.getString(R.string.table_update_starting, table.getNombre()),
                context.getString(R.string.table_update_starting_message));
        //Persistence
        try (SQLiteDatabase database =  dbHelper.getWritableDB()) {
            database.beginTransaction();
            database.delete("resch", null, null);
            tableSize = 0;
            for (int i = 0; i < table.getEntradas().size(); i++) {
                ++tableSize;
                if (table.getEntradas() != null && table.getEntradas().get(i) != null) {
                    String line = table.getEntradas().get(i);
                    line = line.replace("\r", "");
                    String[] parameters = line.split(";");
                    try {
                        ContentValues values = new ContentValues();
                        values.put("causa", parameters[0]);
                        database.insert("resch", null, values);
                    } catch (Exception e) {
                        Log.e(TAG, "**** error loading parameters: " + table.getEntradas().get(i));
                    }
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        } finally {
            dbHelper.closeWritableDB();
        }
        notification.getK().setContentText(context.getString(R.string.table_update_finished, table.getNombre(), tableSize))
                .setProgress(0, 0, false);
        // Display the notification
        notification.getT().notify(236, notification.getK().build());
    }

    /**
     * Loads the CONCLUSIONES or CARGOS values into the shared table "simple" under tipo = nombre.
     * nombre is the upper-cased name from saveTableAndInform, and getDatosSimples reads the values
     * back with the same tipo.
     */
    private void saveChargesTable(Table table, Context context, String nombre) {
        int tableSize;
        Log.v(TAG, table.getNombre());
        ObjectPair<NotificationManager, NotificationCompat.Builder> notification = buildNotificationManager(context,
                context.getString(R.string.table_update_starting, table.getNombre()),
                context.getString(R.string.table_update_starting_message));
        //Persistence
        try (SQLiteDatabase database =  dbHelper.getWritableDB()) {
            database.beginTransaction();
            // Only the rows of this tipo are deleted, so reloading CARGOS keeps the stored
            // CONCLUSIONES and the other way round.
            database.delete("simple", "tipo='" + nombre + "'", null);
            tableSize = 0;
            for (int i = 0; i < table.getEntradas().size(); i++) {
                ++tableSize;
                if (table.getEntradas() != null && table.getEntradas().get(i) != null) {
                    String line = table.getEntradas().get(i);
                    line = line.replace("\r", "");
                    String[] parameters = line.split(";");
                    try {
                        ContentValues values = new ContentValues();
                        values.put("tipo", nombre);
                        values.put("valor", parameters[0]);
                        database.insert("simple", null, values);
                    } catch (Exception e) {
                        Log.e(TAG, "**** error loading parameters: " + table.getEntradas().get(i));
                    }
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        } finally {
            dbHelper.closeWritableDB();
        }
        notification.getK().setContentText(context.getString(R.string.table_update_finished, nombre, tableSize))
                .setProgress(0, 0, false);
        // Display the notification
        notification.getT().notify(235, notification.getK().build());
    }

    /**
     * Gets the notification service and, on API 26 and above, registers a high-importance channel
     * that the builder then uses. Registering a channel id that already exists does not add
     * another one. Below API 26 the channel id stays "" and is not used. Callers reach the builder
     * through getK and the manager through getT.
     */
    private ObjectPair<NotificationManager, NotificationCompat.Builder> buildNotificationManager(Context context, String title, String message) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String CHANNEL_ID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = "my_channel_01";
            CharSequence name = "my_channel";
            String Description = "FieldService table update channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(Description);
            mChannel.enableLights(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // setSilent keeps the repeated progress updates from making a sound each time a chunk
        // finishes.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ic_launcher_notif)
                .setSilent(true)
                .setContentTitle(title)
                .setContentText(message);
        return new ObjectPair<>(mNotificationManager, builder);
    }

    /**
     * Replaces the sols table from lines of tipo;area;subarea;valor through one compiled insert
     * that is reused for every line. subarea and valor become "" when missing. A line without a
     * second field throws on parameters[1]; the error is logged and the row is skipped. Progress
     * uses notification id 234.
     */
    private void saveSolutionsTable(Table table, Context context) {
        int tableSize;
        ObjectPair<NotificationManager, NotificationCompat.Builder> notification = buildNotificationManager(context,
                context.getString(R.string.table_update_starting, table.getNombre()),
                context.getString(R.string.table_update_starting_message));
        //Persistence
        try (SQLiteDatabase database =  dbHelper.getWritableDB()) {
            database.beginTransaction();
            database.delete("sols", null, null);
            tableSize = 0;
            final String cmd = "insert into sols(tipo,area,subarea,valor) values (?,?,?,?)";
            SQLiteStatement stmt = database.compileStatement(cmd);
            final int CHUNCK_SIZE = 250;
            int cntro = 0;
            for (int i = 0; i < table.getEntradas().size(); i++) {
                if (table.getEntradas() != null && table.getEntradas().get(i) != null) {
                    String line = table.getEntradas().get(i);
                    line = line.replace("\r", "");
                    String[] parameters = line.split(";");
                    try {
                        tableSize++;
                        if (++cntro >= CHUNCK_SIZE) {
                            cntro = 0;
                            notification.getK().setProgress(table.getEntradas().size(), tableSize, false);
                            notification.getT().notify(234, notification.getK().build());
                            Log.v(TAG, "" + tableSize + " saved/" + table.getEntradas().size());
                        }
                        // Bindings are cleared on every line so no value from the previous line is
                        // carried into this insert.
                        stmt.clearBindings();
                        stmt.bindString(1, parameters[0]);
                        stmt.bindString(2, parameters[1]);
                        if (parameters.length > 2)
                            stmt.bindString(3, parameters[2]);
                        else
                            stmt.bindString(3, "");

                        if (parameters.length > 3)
                            stmt.bindString(4, parameters[3]);
                        else
                            stmt.bindString(4, "");

                        stmt.execute();
                    } catch (Exception e) {
                        Log.e(TAG, "**** error loading parameters: " + table.getEntradas().get(i));
                    }
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        } finally {
            dbHelper.closeWritableDB();
        }
        notification.getK().setContentText(context.getString(R.string.table_update_finished, table.getNombre(), tableSize))
                .setProgress(0, 0, false);
        // Display the notification
        notification.getT().notify(234, notification.getK().build());
    }

    /**
     * Returns two parallel arrays for one material category: descriptions first, codes second.
     */
    public static String[][] getMatsDescripciones(final Context context, String cat) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getMatsDescripciones(cat);
        }
    }

    /**
     * Rows are grouped by code and description, so each pair appears once. Index 0 holds
     * descriptions and index 1 holds codes. For rows (C1, Cable) and (C2, Conector) it returns
     * [[Cable, Conector], [C1, C2]]. A null or empty category gives two empty arrays; a category
     * with no rows gives [""] in each.
     */
    private String[][] getMatsDescripciones(String cat) {
        if (cat != null && !cat.isEmpty()) {
            String where = "Categoria = '" + fixStr(cat) + "'";
            StringBuilder sb = new StringBuilder();
            StringBuilder sd = new StringBuilder();
            String[] columns = {"Codigo", "Descripcion"};
            // try-with-resources ensures db connection closure
            try (ReadOnlyContainer container = openReadOnly() ;
                 Cursor cursor = container.getDatabase().query("mats",
                         columns, where, null, "Codigo,Descripcion", null, null)) {
                // interact with the cursor to load descriptions and codes
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (sb.length() > 0) {
                        sb.append(";");
                        sd.append(";");
                    }

                    sb.append(cursor.getString(1));
                    sd.append(cursor.getString(0));
                    cursor.moveToNext();
                }
                return new String[][]{sb.toString().split(";"), sd.toString().split(";")};
            }
        }

        return new String[2][0];
    }

    /**
     * Returns the unit of a material, or "" when none matches.
     */
    public static String getUnidad(final Context context, String cat, String cod) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getUnidad(cat, cod);
        }
    }

    /**
     * cat and cod must not be null, since isEmpty is called on both. The category only takes part
     * in this empty check; the query filters by Codigo alone and returns the Unidad of the first
     * matching row.
     */
    private String getUnidad(String cat, String cod) {
        if (cat.isEmpty() || cod.isEmpty()) return "";
        String where = "Codigo = '" + fixStr(cod) + "'";
        String[] columns = {"Unidad", "Codigo"};
        try (ReadOnlyContainer container = openReadOnly() ;
             Cursor cursor = container.getDatabase().query("mats", columns, where,
                     null, null, null, null)) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                return cursor.getString(0);
            }
        }
        return "";
    }


    /**
     * Stores the raw JSON provisioning list for one ObjectId, replacing any earlier one.
     */
    public static void saveProvisioningList(final Context context, String objectId, String jsonSource) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            dts.saveProvisioningList(objectId, jsonSource);
        }
    }

    /**
     * Delete-then-insert keeps at most one provs row for each ObjectId written through here. The
     * JSON is stored exactly as given and is parsed only when it is read.
     */
    private void saveProvisioningList(String soaId, String jsonSource) {
        Log.v(TAG, "AccountId:" + soaId);
        // "sync" are used to prevent Concurrent access to sqlite
        synchronized (this) {
            try (SQLiteDatabase database = dbHelper.getWritableDB()) {
                // Remove existing provisioning list
                database.delete("provs", "ObjectId = '" + fixStr(soaId) + "'", null);
                // Save new provisioning list
                ContentValues values = new ContentValues();
                values.put("ObjectId", soaId);
                values.put("wodata", jsonSource);
                database.insert("provs", null, values);
            } finally {
                dbHelper.closeWritableDB();
            }
        }
    }

    /**
     * Returns the parsed list from the first matching row, or null when nothing is stored for this
     * ObjectId.
     */
    private ArrayList<Provisioning> getWOProvisionings(String objectId) {
        String where = "ObjectId = '" + fixStr(objectId) + "'";
        try (ReadOnlyContainer container = openReadOnly() ;
             Cursor cursor = container.getDatabase().query("provs",
                     allColumnsProvs, where, null, null, null, null)) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                return cursorToProvs(cursor);
            }
            return null;
        }
    }

    /**
     * The TypeToken keeps the generic element type, so Gson builds Provisioning objects rather
     * than maps. Null JSON yields null.
     */
    private ArrayList<Provisioning> cursorToProvs(Cursor cursor) {
        Gson gson = new Gson();
        return gson.fromJson(cursor.getString(2), new TypeToken<ArrayList<Provisioning>>() {
        }.getType());
    }

    /**
     * Returns the distinct reschedule causes loaded from CAUSAREAGENDAR. An empty table yields one
     * empty string.
     */
    public static String[] getMotivosReagendar(final Context context) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getMotivosReagendar();
        }
    }

    private String[] getMotivosReagendar() {
        StringBuilder sb = new StringBuilder();
        // try-with-resources ensures db connection closure
        try (ReadOnlyContainer container = openReadOnly() ;
             Cursor cursor = container.getDatabase().query(true, "resch",
                     new String[]{"causa"}, null, null, null, null, null, null)) {
            // interact with the cursor to load the reschedule causes
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (sb.length() > 0)
                    sb.append(";");
                sb.append(cursor.getString(0));
                cursor.moveToNext();
            }
            return sb.toString().split(";");
        }
    }

    /**
     * Clears all stored work orders. Their wo_form and picture rows are left in place.
     */
    public static void deleteWOs(final Context context) {
        // Get data source to perform db operations
        final DataSource dts = getDataSource(context);
        // "sync" are used to prevent Concurrent access to sqlite
        synchronized (dts) {
            dts.deleteWOs();
        }
    }

    /**
     * Deletes every row of "wo" in one statement. The "updated" markers go with them, so pending
     * local changes are lost as well.
     */
    private void deleteWOs() {
        synchronized (this) {
            try (SQLiteDatabase database = dbHelper.getWritableDB()) {
                database.delete("wo", null, null);
            } finally {
                dbHelper.closeWritableDB();
            }
        }
    }

    /**
     * Records a pending local change for an order, and can also replace its stored JSON.
     */
    public static void markUpdatedInDatabase(final Context context, WO wo, String wodata, String data) {
        // Get data source to perform db operations
        final DataSource dts = getDataSource(context);
        // "sync" are used to prevent Concurrent access to sqlite
        synchronized (dts) {
            dts.markUpdatedInDatabase(wo, wodata, data);
        }
    }

    /**
     * Sets "updated" to data and, when wodata is not null, replaces wodata too. A non-empty data
     * makes saveWOInTransaction keep the local copy and getUpdateWO return it. Passing null or ""
     * clears that state.
     */
    private void markUpdatedInDatabase(WO wo, String wodata, String data) {
        synchronized (this) {
            Log.v(TAG, "markUpdatedInDatabase");
            ContentValues values = new ContentValues();
            values.put("updated", data);
            if (wodata != null)
                values.put("wodata", wodata);
            String where = "ObjectId = '" + fixStr(wo.getObjectId()) + "'";
            Log.d("LOG", "Updating WO: " + where);
            // "sync" are used to prevent Concurrent access to sqlite
            synchronized (this) {
                try (SQLiteDatabase database = dbHelper.getWritableDB()) {
                    database.update("wo", values, where, null);
                    // changes() reports the rows changed by the last statement on this connection,
                    // so it must run right after the update on the same handle. It is used only
                    // for the log.
                    try (Cursor cursor = database.rawQuery("SELECT changes() AS affected_row_count", null)) {
                        if (cursor != null && (cursor.getCount() > 0)  && cursor.moveToFirst()) {
                            Log.d("LOG", "affectedRowCount = " + cursor.getLong(cursor.getColumnIndex("affected_row_count")));
                        }
                    }
                } finally {
                    dbHelper.closeWritableDB();
                }
            }
        }
    }

    /**
     * Returns the distinct values stored for one tipo of the "simple" table, such as CARGOS or
     * CONCLUSIONES.
     */
    public static String[] getDatosSimples(final Context context, String tipo) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getDatosSimples(tipo);
        }
    }

    private String[] getDatosSimples(String tipo) {
        StringBuilder sb = new StringBuilder();
        // try-with-resources ensures db connection closure
        try (ReadOnlyContainer container = openReadOnly() ;
             Cursor cursor = container.getDatabase().query(true, "simple",
                     new String[]{"valor"}, "tipo = '" + fixStr(tipo) + "'",
                     null, null, null, null, null)) {
            // interact with the cursor to load the values
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (sb.length() > 0)
                    sb.append(";");
                sb.append(cursor.getString(0));
                cursor.moveToNext();
            }
            // Moves EXITOSO to the front when it is not already there. For example, A;EXITOSO;B
            // becomes A;B and then EXITOSO;A;B. A list that starts with EXITOSO has no ";EXITOSO"
            // and stays as it is.
            if (sb.toString().contains(";EXITOSO")) {
                sb = new StringBuilder(sb.toString().replace(";EXITOSO", ""));
                sb.insert(0, "EXITOSO;");
            }
            return sb.toString().split(";");
        }
    }

    /*Returns the solution values for the given type, area and subarea;
    * with addEmpty the result starts with an empty entry*/
    public static String[] getRepairSolutionsForSingleCombo(Context context, String tipo, String area, String subarea, boolean addEmpty) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getRepairSolutionsForSingleCombo(tipo, area, subarea, addEmpty);
        }
    }

    /**
     * Returns the products loaded from PRODUCTOS, each with its items attached.
     */
    public static List<TechnicianSaleProduct> getTechProducts(Context context) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getTechProductsFromDb();
        }
    }

    /**
     * Reads all products first and indexes them by id, then walks the items and attaches each one
     * to the product its "product" column names. An item whose product is missing is dropped.
     * multiple was stored as 1 or 0, so only 1 reads as true.
     */
    private List<TechnicianSaleProduct> getTechProductsFromDb() {
        List<TechnicianSaleProduct> items = new ArrayList<>();
        Map<String, TechnicianSaleProduct> quickMap = new TreeMap<>();
        // try-with-resources ensures db connection closure
        try (ReadOnlyContainer container = openReadOnly() ;
             Cursor cursor = container.getDatabase().query(true, "tech_product",
                     new String[]{"_id", "name",
                             "multiple", "price"}, null,
                     null, null, null, null, null) ;
            Cursor children = container.getDatabase().query(true, "tech_product_item",
                     new String[]{"_id", "name",
                             "price", "product"}, null,
                     null, null, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TechnicianSaleProduct item = new TechnicianSaleProduct(cursor.getString(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("multiple")) == 1,
                        cursor.getString(cursor.getColumnIndex("price")), new ArrayList<TechnicianSaleProductItem>());
                items.add(item);
                quickMap.put(item.getId(), item);
                cursor.moveToNext();
            }
            //Now take the children and add to parents
            children.moveToFirst();
            while (!children.isAfterLast()) {
                TechnicianSaleProductItem child = new TechnicianSaleProductItem(children.getString(children.getColumnIndex("_id")),
                        children.getString(children.getColumnIndex("name")), children.getString(children.getColumnIndex("price")),
                        children.getString(children.getColumnIndex("product")));
                TechnicianSaleProduct parent = quickMap.get(child.getProductId());
                if (parent != null)
                    parent.getItems().add(child);
                children.moveToNext();
            }
        }
        return items;
    }

    /**
     * With addEmpty set, every value gets a leading ';', so splitting keeps an empty first entry.
     * Values X and Y give ";X;Y", which splits to ["", "X", "Y"]; without addEmpty they give ["X",
     * "Y"]. With no rows, both modes return [""].
     */
    private String[] getRepairSolutionsForSingleCombo(String tipo, String area, String subarea, boolean addEmpty) {
        StringBuilder solution = new StringBuilder();
        // try-with-resources ensures db connection closure
        try (ReadOnlyContainer container = openReadOnly() ;
             Cursor cursor = container.getDatabase().query(true, "sols",
                     new String[]{"valor"}, "tipo = '" + fixStr(tipo) + "'"
                             + " and area = '" + fixStr(area) + "'"
                             + " and subarea = '" + fixStr(subarea) + "'",
                     null, null, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (addEmpty || solution.length() > 0)
                    solution.append(";");
                solution.append(cursor.getString(0));
                cursor.moveToNext();
            }
            return solution.toString().split(";");
        }
    }

    public static TreeMap<String, ArrayList<String>> getRepairSolutions(Context context, String tipo, String area, String subarea) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getRepairSolutions(tipo, area, subarea);
        }
    }

    /**
     * Splits each solution value on '-' and groups the second part under the first. Values with
     * any other number of parts are skipped. For example, Cambio-Cable, Cambio-Conector and Ajuste
     * give {Cambio: [Cable, Conector]}. The TreeMap returns the keys sorted.
     */
    private TreeMap<String, ArrayList<String>> getRepairSolutions(String tipo, String area, String subarea) {
        final TreeMap<String, ArrayList<String>> solutions = new TreeMap<>();
        try (ReadOnlyContainer container = openReadOnly() ;
             Cursor cursor = container.getDatabase().query(true, "sols",
                     new String[]{"valor"}, "tipo = '" + fixStr(tipo) + "'"
                             + " and area = '" + fixStr(area) + "'"
                             + " and subarea = '" + fixStr(subarea) + "'",
                     null, null, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String repair = cursor.getString(0);
                Log.i(TAG, "*** repair solution found: " + repair);
                String[] rep = repair.split("-");
                if (rep.length == 2) {
                    if (!solutions.containsKey(rep[0]))
                        solutions.put(rep[0], new ArrayList<String>());
                    solutions.get(rep[0]).add(rep[1]);
                }
                cursor.moveToNext();
            }
        }
        return solutions;
    }


    /**
     * Replaces the whole local inventory with the given list.
     */
    public static void saveInventoryList(Context context, List<Inventory> inventories) {
        // Get data source to perform db operations
        final DataSource dts = getDataSource(context);

        // "sync" are used to prevent Concurrent access to sqlite
        synchronized (dts) {
            dts.saveInventoryList(inventories);
        }
    }

    /**
     * Clears inventory and mats, then stores each entry with a quantity above zero in both tables,
     * all in one transaction. Entries with zero or negative stock therefore disappear from the
     * inventory and from the material pickers.
     */
    private void saveInventoryList(List<Inventory> inventories) {
        synchronized (this) {
            try (SQLiteDatabase database =  dbHelper.getWritableDB()) {
                database.beginTransaction();
                database.delete("inventory", null, null);
                database.delete("mats", null, null);
                for (int i = 0; i < inventories.size(); i++) {
                    if (inventories.get(i).getCantidad() > 0) {
                        saveInventoryInTransaction(database, inventories.get(i));
                        saveMaterialInTransaction(database, inventories.get(i));
                    }
                }
                database.setTransactionSuccessful();
                database.endTransaction();
            } finally {
                dbHelper.closeWritableDB();
            }
        }
    }

    /**
     * The mats Categoria column receives the inventory's subcategory. The categories listed by
     * getMatsCategorias are therefore subcategories, with one row per inventory entry.
     */
    private void saveMaterialInTransaction(SQLiteDatabase database, Inventory inventory) {
        ContentValues values = new ContentValues();
        values.put("Categoria", inventory.getSubCategoria());
        values.put("Codigo", inventory.getCodigo());
        values.put("Descripcion", inventory.getDescripcion());
        values.put("Unidad", inventory.getTipoUnidad());
        database.insert("mats", null, values);
    }

    /**
     * serial is written only when it is non-empty, so the column is otherwise left unset.
     * getSeries relies on this when it filters on serial is not null.
     */
    private void saveInventoryInTransaction(SQLiteDatabase database, Inventory inventory) {
        ContentValues values = new ContentValues();
        values.put("categoria", inventory.getCategoria());
        values.put("subcategoria", inventory.getSubCategoria());
        values.put("codigo", inventory.getCodigo());
        values.put("descripcion", inventory.getDescripcion());
        values.put("correlativo", inventory.getCorrelativo());
        values.put("marcainicio", inventory.getMarcaInicio());
        values.put("marcafin", inventory.getMarcaFin());
        if (inventory.getSerialNumber() != null && !inventory.getSerialNumber().isEmpty())
            values.put("serial", inventory.getSerialNumber());

        values.put("tipounidad", inventory.getTipoUnidad());
        values.put("cantidad", inventory.getCantidad());
        values.put("idbodega", inventory.getIdBodega());
        values.put("idsitio", inventory.getIdSitio());
        database.insert("inventory", null, values);
    }

    /**
     * Rewrites the item data and quantity, but not idbodega or idsitio. Without a serial, every
     * row with the same subcategory and code is updated. With one, the match also needs the
     * serial. The number of affected rows is only logged.
     */
    private void updateInventoryInTransaction(SQLiteDatabase database, Inventory inventory) {
        ContentValues values = new ContentValues();
        values.put("categoria", inventory.getCategoria());
        values.put("subcategoria", inventory.getSubCategoria());
        values.put("codigo", inventory.getCodigo());
        values.put("descripcion", inventory.getDescripcion());
        values.put("correlativo", inventory.getCorrelativo());
        values.put("marcainicio", inventory.getMarcaInicio());
        values.put("marcafin", inventory.getMarcaFin());
        if (inventory.hasSerial())
            values.put("serial", inventory.getSerialNumber());

        values.put("tipounidad", inventory.getTipoUnidad());
        values.put("cantidad", inventory.getCantidad());
        int rows = 0;
        if (inventory.hasSerial())
            rows = database.update("inventory", values, "subcategoria = '" + fixStr(inventory.getSubCategoria())
                            + "' and codigo='" + fixStr(inventory.getCodigo()) + "' and serial = '"
                            + fixStr(inventory.getSerialNumber()) + "'",
                    null);
        else
            rows = database.update("inventory", values,
                    "subcategoria = '" + fixStr(inventory.getSubCategoria()) + "' and codigo='"
                            + fixStr(inventory.getCodigo()) + "'",
                    null);
        Log.v(TAG, "RowsAffected:" + rows);
    }

    /**
     * Returns the serials in stock for one subcategory and code. The blank argument becomes the
     * first entry when it is not empty.
     */
    public static String[] getSeries(final Context context, String categoria, String codigo, String blank) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getSeries(categoria, codigo, blank);
        }
    }

    /**
     * Starting the builder with empty puts it first. With "-" and serials S1 and S2, the result is
     * ["-", "S1", "S2"]; with "" and no rows it is [""]. Quantity is checked in SQL and again in
     * Java before a serial is added.
     */
    private String[] getSeries(String subcategoria, String codigo, String empty) {
        StringBuilder nums = new StringBuilder(empty);
        try (ReadOnlyContainer container = openReadOnly() ;
             Cursor cursor = container.getDatabase().query("inventory", new String[]{"serial",
                     "cantidad"},
                     "subcategoria = '" + fixStr(subcategoria) + "' and codigo = '" + fixStr(codigo) + "'"
                             + " and + serial is not null and cantidad>0",
                     null, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cursor.getDouble(1) > 0) {
                    if (nums.length() > 0)
                        nums.append(";");
                    nums.append(cursor.getString(0));
                }
                cursor.moveToNext();
            }
        }
        return nums.toString().split(";");
    }

    /**
     * Looks up an inventory row by serial; only rows with stock above zero match.
     */
    public static Inventory getInventory(Context context, String serial) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getInventory(serial);
        }
    }

    /**
     * Looks up the first inventory row for a subcategory and code, with or without a serial.
     */
    public static Inventory getInventory(Context context, String subcategory, String code) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getInventory(subcategory, code);
        }
    }

    /**
     * Looks up the inventory row matching subcategory, code and serial together.
     */
    public static Inventory getInventory(Context context, String subcategory, String code, String serial) {
        final DataSource dts = getDataSource(context);

        synchronized (dts) {
            return dts.getInventory(subcategory, code, serial);
        }
    }

    private Inventory getInventory(String subcategory, String code) {
        try (ReadOnlyContainer container = openReadOnly()) {
            return getInventoryInTransaction(container.getDatabase(), subcategory, code);
        }
    }

    /**
     * The InTransaction variants take a handle, so updateInventory can read through the writable
     * handle that its open transaction uses.
     */
    private Inventory getInventoryInTransaction(SQLiteDatabase database, String subcategory, String code) {
        return getInventoryFromWhere(database, "subcategoria = '" + fixStr(subcategory) + "' and codigo='"
                + fixStr(code) + "'");
    }

    private Inventory getInventory(String subcategory, String code, String serial) {
        try (ReadOnlyContainer container = openReadOnly()) {
            return getInventoryInTransaction(container.getDatabase(), subcategory, code, serial);
        }
    }

    private Inventory getInventoryInTransaction(SQLiteDatabase database, String subcategory, String code, String serial) {
        return getInventoryFromWhere(database, "subcategoria = '" + fixStr(subcategory) + "' and codigo='"
                + fixStr(code) + "' and serial = '" + fixStr(serial) + "'");
    }

    public Inventory getInventory(String serial) {
        try (ReadOnlyContainer container = openReadOnly()) {
            return getInventoryInTransaction(container.getDatabase(), serial);
        }
    }

    private Inventory getInventoryInTransaction(SQLiteDatabase database, String serial) {
        return getInventoryFromWhere(database, "serial = '" + fixStr(serial) + "' and cantidad > 0");
    }

    /**
     * Builds an Inventory from the first row that matches, or returns null when none does. The
     * positions read below follow the column array: marks and quantity are read as doubles, the
     * rest as strings.
     */
    private Inventory getInventoryFromWhere(SQLiteDatabase db, String where) {
        Inventory inventory = null;
        try (Cursor cursor = db.query("inventory", new String[]{"categoria", "subcategoria",
                "codigo", "correlativo",
                "descripcion", "marcainicio", "marcafin",
                "serial", "tipounidad",
                "cantidad", "idbodega", "idsitio"}, where,
                null, null, null, null)) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                inventory = new Inventory();
                inventory.setCategoria(cursor.getString(0));
                inventory.setSubCategoria(cursor.getString(1));
                inventory.setCodigo(cursor.getString(2));
                inventory.setCorrelativo(cursor.getString(3));
                inventory.setDescripcion(cursor.getString(4));
                inventory.setMarcaInicio(cursor.getDouble(5));
                inventory.setMarcaFin(cursor.getDouble(6));
                inventory.setSerialNumber(cursor.getString(7));
                inventory.setTipoUnidad(cursor.getString(8));
                inventory.setCantidad(cursor.getDouble(9));
                inventory.setIdBodega(cursor.getString(10));
                inventory.setIdSitio(cursor.getString(11));
            }
            return inventory;
        }
    }

    /**
     * Adds stock to the local inventory when assign is true and removes it when false, using the
     * material's quantity, serial or mark range.
     */
    public static void updateInventory(Context context, Material material, boolean assign) {
        // Get data source to perform db operations
        final DataSource dts = getDataSource(context);
        // "sync" are used to prevent Concurrent access to sqlite
        synchronized (dts) {
            dts.updateInventory(material, assign);
        }
    }

    /**
     * Looks up the row through the writable handle inside the transaction, then either inserts a
     * new row or changes the one found, so the read and the write commit together. A new row is
     * correlativo "S" with the material's marks when marcaInicio is not 0, and "N" otherwise. A
     * new serialised row holds 1 when assigned and 0 when not. A new unserialised row takes the
     * material quantity only when assigned.
     */
    private void updateInventory(Material material, boolean assign) {
        synchronized (this) {
            // "sync" are used to prevent Concurrent access to sqlite
            synchronized (this) {
                try (SQLiteDatabase database = dbHelper.getWritableDB()) {
                    Inventory inventory = null;
                    Log.v(TAG, "ElementoI:" + material.toString());
                    database.beginTransaction();
                    if (material.hasSerial()) {
                        inventory = getInventoryInTransaction(database, material.getSubCategoria(), material.getCodigo(), material.getSerialNumber());
                    } else
                        inventory = getInventoryInTransaction(database, material.getSubCategoria(), material.getCodigo());

                    if (inventory == null) {
                        inventory = new Inventory();
                        inventory.setSubCategoria(material.getSubCategoria());
                        inventory.setCodigo(material.getCodigo());
                        if (material.getMarcaInicio() != 0) {
                            inventory.setCorrelativo("S");
                            inventory.setMarcaFin(material.getMarcaFin());
                            inventory.setMarcaInicio(material.getMarcaInicio());
                        } else
                            inventory.setCorrelativo("N");

                        if (material.hasSerial()) {
                            inventory.setSerialNumber(material.getSerialNumber());
                            if (assign)
                                inventory.setCantidad(1.0);
                            else
                                inventory.setCantidad(0.0);
                        } else if (assign)
                            inventory.setCantidad(material.getCantidad());
                        inventory.setDescripcion(material.getDescripcion());

                        inventory.setTipoUnidad(material.getTipoUnidad());
                        saveInventoryInTransaction(database, inventory);
                    } else {
                        Log.v(TAG, "InventoryI:" + inventory.toString());
                        // For a correlative row, the quantity changes by the absolute length of
                        // the range, while the start mark shifts by the signed difference fin
                        // minus inicio. With stock 100, start mark 500 and a material range from
                        // 500 to 530, assigning gives stock 130 and start mark 470; releasing
                        // gives stock 70 and start mark 530.
                        if (assign)
                        {
                            // A serialised, non-correlative item is one unit, so assigning sets
                            // its stock to 1 rather than adding to it.
                            if (inventory.hasSerial() && !inventory.isCorrelativo())
                                inventory.setCantidad(1.0);
                            else if (inventory.isCorrelativo()) {
                                if (material.getMarcaFin() < material.getMarcaInicio())
                                    inventory.setCantidad(inventory.getCantidad() + (material.getMarcaInicio() - material.getMarcaFin()));
                                else
                                    inventory.setCantidad(inventory.getCantidad() + (material.getMarcaFin() - material.getMarcaInicio()));

                                inventory.setMarcaInicio(inventory.getMarcaInicio() - (material.getMarcaFin() - material.getMarcaInicio()));
                            } else
                                inventory.setCantidad(inventory.getCantidad() + material.getCantidad());
                        } else {
                            // Releasing a serialised, non-correlative item sets its stock to 0.
                            // The row stays, so getInventory by serial, which needs stock above 0,
                            // stops finding it.
                            if (inventory.hasSerial() && !inventory.isCorrelativo())
                                inventory.setCantidad(0.0);
                            else if (inventory.isCorrelativo()) {
                                inventory.setMarcaInicio(inventory.getMarcaInicio() + (material.getMarcaFin() - material.getMarcaInicio()));
                                if (material.getMarcaFin() < material.getMarcaInicio())
                                    inventory.setCantidad(inventory.getCantidad() - (material.getMarcaInicio() - material.getMarcaFin()));
                                else
                                    inventory.setCantidad(inventory.getCantidad() - (material.getMarcaFin() - material.getMarcaInicio()));

                            } else
                                inventory.setCantidad(inventory.getCantidad() - material.getCantidad());
                        }
                        Log.v(TAG, "InventoryF:" + inventory.toString());
                        updateInventoryInTransaction(database, inventory);
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                } finally {
                    dbHelper.closeWritableDB();
                }
            }
        }
    }

    /**
     * Records a newly taken picture for an order. The picture starts as NEW and has no uuid until
     * its upload succeeds.
     */
    public static void savePicture(Context context, String woId, String filename) {
        // Get data source to perform db operations
        final DataSource dts = getDataSource(context);
        // "sync" are used to prevent Concurrent access to sqlite
        synchronized (dts) {
            dts.savePicture(woId, filename);
        }
    }

    /**
     * Each call inserts a new row, so saving the same file name twice leaves two NEW rows and both
     * get queued for upload.
     */
    private void savePicture(String woId, String filename) {
        synchronized (this) {
            try (SQLiteDatabase database = dbHelper.getWritableDB()) {
                ContentValues values = new ContentValues();
                values.put("name", filename);
                values.put("woid", woId);
                values.put("uploaded", PICTURE_STATUS_NEW);
                Log.v(TAG, "insert pictures with data " + values);
                database.insert("pictures", null, values);
            } finally {
                dbHelper.closeWritableDB();
            }
        }
    }

    /**
     * Marks pictures as uploaded after an upload task finishes and stores the uuid each one was
     * given.
     */
    public static void updatePicturesAsUploaded(Context context, List<FSImageUploadTask.ImageUploadResult> result) {
        // Get data source to perform db operations
        final DataSource dts = getDataSource(context);
        // "sync" are used to prevent Concurrent access to sqlite
        synchronized (dts) {
            dts.updatePicturesAsUploaded(result);
        }
    }

    /**
     * Each result is matched by final path and order id; a result with no matching row updates
     * nothing and is only logged.
     */
    private void updatePicturesAsUploaded(List<FSImageUploadTask.ImageUploadResult> result) {
        synchronized (this) {
            try (SQLiteDatabase database = dbHelper.getWritableDB()) {
                for (FSImageUploadTask.ImageUploadResult uploadResult : result)
                {
                    ContentValues values = new ContentValues();
                    values.put("uploaded", PICTURE_STATUS_UPLOADED);
                    values.put("uuid", uploadResult.getUuid());
                    String where = "name='" + fixStr(uploadResult.getFinalPath()) + "' and woid='" + fixStr(uploadResult.getWoId()) + "'";
                    Log.v(TAG, "Updated " + database.update("pictures", values, where, null) + " for pictures: " + where);
                }
            } finally {
                dbHelper.closeWritableDB();
            }
        }
    }

    // Removes the uploaded and deleted picture records of the work order
    private void deleteWorkOrderCompletedPicturesInTransaction(SQLiteDatabase database, WO wo) {
        // This runs for each synced order before its NEW pictures are gathered, so the list
        // gathered afterwards holds only uploads that are still pending.
        String where = "woid='" + fixStr(wo.getObjectId()) + "' and "
                + "(uploaded= '" + PICTURE_STATUS_UPLOADED + "'"
                + " or uploaded = '" + PICTURE_STATUS_DELETED + "')";
        Log.v(TAG, "Deleted " + database.delete("pictures", where, null) + " for pictures: " + where);
    }

    /**
     * Marks a server picture as deleted so later merges hide it from the order's attachments.
     */
    public static void createDeletePictureRecord(Context context, String woId, String uuid) {
        // Get data source to perform db operations
        final DataSource dts = getDataSource(context);
        // "sync" are used to prevent Concurrent access to sqlite
        synchronized (dts) {
            dts.createDeletePictureRecord(woId, uuid);
        }
    }

    /**
     * First tries to flip an existing row with this uuid and order to DELETED. When no row is
     * updated, it inserts a row with no file name that holds only the order, the uuid and the
     * DELETED status.
     */
    private void createDeletePictureRecord(String woId, String uuid) {
        synchronized (this) {
            try (SQLiteDatabase database = dbHelper.getWritableDB()) {
                ContentValues values = new ContentValues();
                values.put("uploaded", PICTURE_STATUS_DELETED);
                values.put("uuid", uuid);
                String where = "uuid='" + fixStr(uuid) + "' and woid='" + fixStr(woId) + "'";
                Log.v(TAG, "Update pictures: " + where);
                if (database.update("pictures", values, where, null) == 0) {
                    values = new ContentValues();
                    values.put("woid", woId);
                    values.put("uploaded", PICTURE_STATUS_DELETED);
                    values.put("uuid", uuid);
                    Log.v(TAG, "insert pictures");
                    database.insert("pictures", null, values);
                }
            } finally {
                dbHelper.closeWritableDB();
            }
        }
    }

    /**
     * Merges the server's attachment list for an order with the cached picture rows. arcs is
     * changed in place.
     */
    public static void mergeWorkOrderPictures(Context context, String woId, List<Archivo> arcs) {
        final DataSource dts = getDataSource(context);
        synchronized (dts) {
            dts.mergeWorkOrderPictures(woId, arcs);
        }
    }

    /**
     * For a DELETED row, the matching attachment is removed from arcs. If there is no match, the
     * row is queued for removal. For any other row, a local-only picture is added to arcs; if the
     * server already lists it, the row is queued. With DELETED U1, UPLOADED U2, a NEW row with no
     * uuid, and arcs [U1, U2], arcs becomes [U2, the new file] and only U2's row is deleted.
     */
    private void mergeWorkOrderPictures(String woId, List<Archivo> arcs) {
        String where = "woid='" + fixStr(woId) + "'";
        List<String> deleted = null;
        try (ReadOnlyContainer container = openReadOnly() ;
             Cursor cursor = container.getDatabase().query("pictures", new String[]{"name",
                     "uuid", "uploaded"}, where, null, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Read the cached status of the picture
                String status = cursor.getString(cursor.getColumnIndex("uploaded"));
                String myUUID = cursor.getString(cursor.getColumnIndex("uuid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String targetName = myUUID + " ==> " + name;
                /* Three possibilities:
                    Image deleted --> PICTURE_STATUS_DELETED
                    Image reported as uploaded --> PICTURE_STATUS_UPLOADED
                    Image local only --> PICTURE_STATUS_NEW
                 */
                if (PICTURE_STATUS_DELETED.equals(status)) {
                    Log.i(TAG, "*** Image deleted found in cache: " + targetName);
                    boolean removed = false;
                    //Pending delete --> We have to remove it from the list of attachments returned by the server
                    for (int i = 0; i < arcs.size(); i++) {
                        // A DELETED row without a uuid never matches and is not queued, so it
                        // stays in the cache.
                        if (myUUID != null && myUUID.equals(arcs.get(i).getUuid())) {
                            arcs.remove(i);
                            removed = true;
                            break;
                        }
                    }
                    if (!removed && myUUID != null) {
                        //Already deleted, we may have to remove it
                        if (deleted == null)
                            deleted = new ArrayList<>();
                        deleted.add(myUUID);
                    }
                } else {
                    Log.i(TAG, "*** Image available found in cache: " + targetName + " with status :" + status);
                    // getArchivo never matches a null uuid, so a NEW row, which has no uuid yet,
                    // is always added to arcs.
                    if (getArchivo(arcs, myUUID) == null) {
                        Archivo arc = new Archivo();
                        arc.setFilename(cursor.getString(0));
                        arc.setUuid(myUUID);
                        arcs.add(arc);
                    } else {
                        if (deleted == null)
                            deleted = new ArrayList<>();
                        deleted.add(myUUID);
                    }
                }
                cursor.moveToNext();
            }
        }
        // Then remove the collected records from the cache
        if (deleted != null) {
            // The read-only container is already closed when the writable handle opens, because
            // the reading try block has ended.
            try (SQLiteDatabase database = dbHelper.getWritableDB()) {
                // Builds an OR list of the queued uuids inside the order's filter. For example, it
                // produces woid='W' and (uuid='U2' or uuid='U3').
                StringBuilder sbs = new StringBuilder(" and (");
                for (int idx = 0; idx < deleted.size(); idx++) {
                    String uuid = deleted.get(idx);
                    if (idx > 0)
                        sbs.append(" or ");
                    sbs.append("uuid='" + fixStr(uuid) + "'");
                }
                where += sbs.append(")");
                Log.v(TAG, "Delete pictures: " + where);
                database.delete("pictures", where, null);
            } finally {
                dbHelper.closeWritableDB();
            }
        }
    }

    /**
     * Returns the NEW rows of one order, with uuid, file name and order id, for
     * saveWOListInTransaction to queue for upload again. It reads through the caller's writable
     * handle.
     */
    private List<Archivo> getWorkOrderUploadPendingPicturesInTransaction(SQLiteDatabase database, String objectId) {
        List<Archivo> archivos = new ArrayList<>();
        String where = "woid='" + fixStr(objectId) + "' and uploaded='" + PICTURE_STATUS_NEW + "'";
        String[] columns = new String[]{"woid", "name",
                "uuid"};
        try (Cursor cursor = database.query("pictures", columns, where, null, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                String filename = cursor.getString(cursor.getColumnIndex("name"));
                String woId = cursor.getString(cursor.getColumnIndex("woid"));
                Archivo pend = new Archivo();
                pend.setUuid(uuid);
                pend.setFilename(filename);
                pend.setWo2id(woId);
                archivos.add(pend);

                cursor.moveToNext();
            }
        }
        return archivos;
    }

    /**
     * Returns the first attachment whose uuid equals the given one. Attachments with a null uuid
     * are skipped, so a null argument never matches anything.
     */
    public static Archivo getArchivo(List<Archivo> arcs, String uuid) {
        for (Archivo arc : arcs) {
            if (arc.getUuid() != null && arc.getUuid().equals(uuid))
                return arc;
        }

        return null;
    }

    /**
     * Serializes the order outside the lock and then writes it with replace(). replace() issues
     * INSERT OR REPLACE, so a row that clashes on a uniqueness constraint of wo_form is swapped
     * for this one.
     */
    private void saveWoForm(WO wo, String type) {
        Gson gson = new Gson();
        String json = gson.toJson(wo);
        ContentValues values = new ContentValues(3);
        values.put("ObjectId", wo.getObjectId());
        values.put("wodata", json);
        values.put("FORM_TYPE", type);
        // "sync" are used to prevent Concurrent access to sqlite
        synchronized (this) {
            try (SQLiteDatabase database = dbHelper.getWritableDB()) {
                database.replace("wo_form", null, values);
                Log.v(TAG, "insert.");
            } finally {
                dbHelper.closeWritableDB();
            }
        }
    }

    /**
     * Returns the first stored form for this ObjectId and type, or null when there is none. Unlike
     * cursorToWO, it does not set the internal id on the order it returns.
     */
    private WO getWoForm(String objectId, String type) {
        String where = String.format("%s = '%s' and %s = '%s'", "ObjectId", fixStr(objectId), "FORM_TYPE", fixStr(type));
        try (ReadOnlyContainer container = openReadOnly() ;
             Cursor cursor = container.getDatabase().query("wo_form", null, where,
                     null, null, null, null)) {
            // A new cursor sits before the first row, so moveToNext lands on the first match and
            // returns false when there is none.
            if (cursor.moveToNext()) {
                Gson gson = new Gson();
                String json = cursor.getString(cursor.getColumnIndex("wodata"));
                return gson.fromJson(json, WO.class);
            }

            return null;
        }
    }
}
