/*
 * A settings screen whose rows each open another screen or start a refresh of local lookup tables.
 * onCreate installs the toolbar with an up arrow, keeps the soft keyboard hidden, and binds a
 * click handler to each of five rows. The shared main menu is reused with its config entry hidden,
 * and both the up arrow and the work-order entry close the screen.
 */
package com.jalvevan.fieldservice;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalvevan.fieldservice.client.TableUpdaterTask;
import com.jalvevan.fieldservice.flavors.Constants;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "dlo-fs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Set a toolbar which will replace the action bar.
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // Window and action bar setup sit in one try, so a failure there is logged and the click
        // listeners below are still bound.
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        // Each row id must exist in activity_settings; a missing view would make
        // setOnClickListener throw and stop onCreate.
        View view = findViewById(R.id.settings_account);
        view.setOnClickListener(v -> showAccount());
        view = findViewById(R.id.settings_inventory);
        view.setOnClickListener(v -> showAutoInventory());
        view = findViewById(R.id.settings_materials);
        view.setOnClickListener(v -> showMaterials());
        view = findViewById(R.id.settings_about);
        view.setOnClickListener(v -> showAbout());
        view = findViewById(R.id.settings_refresh_tables);
        view.setOnClickListener(v -> refreshTables());
    }

    private void showAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    private void showMaterials() {
        startActivity(new Intent(this, WOMaterialsReport.class));
    }

    private void showAutoInventory() {
        startActivity(new Intent(this, WOInventoryListActivity.class));
    }

    private void showAccount() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    private void refreshTables() {
        // Both lists share five tables; when IMP_AMPLIA is true "sites" and "materiales" are added
        // (seven tables), otherwise "productos" is added (six tables).
        String[] tables = Constants.IMP_AMPLIA
                ? new String[]{"causaReagendar", "conclusiones", "soluciones", "cargos", "barrios", "sites", "materiales"}
                : new String[]{"causaReagendar", "conclusiones", "soluciones", "cargos", "barrios", "productos"};
        // The task gets the application context, and this screen neither waits for nor reads its
        // result.
        new TableUpdaterTask(getApplicationContext(), tables).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // menu_main is shared with other screens; only its config entry is hidden here.
        final MenuItem item = menu.findItem(R.id.menu_config);
        item.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int i = item.getItemId();
        // The up arrow and the work-order entry both just finish, returning to the screen
        // underneath.
        if (i == android.R.id.home) {
            finish();
            return true;
        } else if (i == R.id.menu_wo) {
            this.finish();
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
