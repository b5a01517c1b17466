package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import com.jalvevan.fieldservice.business.Table;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.jalvevan.fieldservice.persistent.ReadOnlyContainer;
import com.jalvevan.fieldservice.persistent.WoDataBase;
import com.google.gson.Gson;

/**
 * Downloads lookup tables by name and stores each through DataSource.saveTable. With setCheck,
 * only the tables that have no rows stored yet are downloaded.
 */
public class TableUpdaterTask extends FieldServiceTask {

    private static final String TAG = "dlo-fs-task";

    private final String[] tables;
    /**
     * False by default: every listed table is downloaded.
     */
    private boolean check = false;

    public TableUpdaterTask(Context context, String[] tables) {
        super(context);
        this.tables = tables;
    }

    public TableUpdaterTask setCheck() {
        this.check = true;
        return this;
    }

    /**
     * A failed table does not stop the others; the last error is the result.
     */
    @Override
    protected String doInBackground(String... params) {
        // Stays empty when every table was saved or skipped without error.
        String result = "";
        for (String name : tables) {
            try {
                // Each check opens the database on its own; a name isStored does not know is
                // always downloaded.
                if (check && isStored(name)) {
                    Log.i(TAG, "Table already stored: " + name);
                    continue;
                }
                // The name goes into the query unencoded.
                String response = executeGetUrl(getFsUrl() + "general/table?name=" + name);
                // An ERROR answer becomes the result, and the remaining tables are still tried.
                if (response.startsWith("ERROR")) {
                    result = response;
                    continue;
                }
                Table table = new Gson().fromJson(response, Table.class);
                // A null parse result is not saved, and it doesn't count as an error either.
                if (table != null) {
                    DataSource.saveTable(getContext(), table);
                }
            } catch (Exception e) {
                Log.e(TAG, "error updating table " + name, e);
                result = "ERROR: " + e;
            }
        }
        return result;
    }

    /**
     * Counts the rows of the SQL table that DataSource.saveTable fills for this name; an unknown
     * name counts as not stored.
     */
    private boolean isStored(String name) {
        // Names match whatever their case, for example "barrios" is counted in neighs.
        String upper = name.toUpperCase();
        String sqlTable;
        String where = null;
        String[] args = null;
        switch (upper) {
            case "SOLUCIONES": sqlTable = "sols"; break;
            case "CONCLUSIONES":
            case "CARGOS":
                // Both names share one table and are told apart by tipo, which holds the
                // upper-cased name.
                sqlTable = "simple";
                where = "tipo = ?";
                args = new String[]{upper};
                break;
            case "CAUSAREAGENDAR": sqlTable = "resch"; break;
            case "BARRIOS": sqlTable = "neighs"; break;
            case "SITES": sqlTable = "sites"; break;
            case "MATERIALES": sqlTable = "materials"; break;
            case "PRODUCTOS": sqlTable = "tech_product"; break;
            default: return false;
        }
        // try-with-resources closes the container after the single count.
        try (ReadOnlyContainer container = new ReadOnlyContainer(new WoDataBase(getContext()))) {
            return DatabaseUtils.queryNumEntries(container.getDatabase(), sqlTable, where, args) > 0;
        }
    }
}
