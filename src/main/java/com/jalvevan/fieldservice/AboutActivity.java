/*
 * Fills an information screen from runtime data, the installed package's version name and a
 * support address constant, both passed through format strings, with the shared toolbar giving an
 * Up arrow that finishes the screen.
 */
package com.jalvevan.fieldservice;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Information screen: the app's name, its version and the support e-mail.
 */
public class AboutActivity extends AppCompatActivity {

    private static final String TAG = "dlo-fs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        SimpleWOActivity.setToolbar(this);
        setTitle(R.string.settings_about);
        try {
            // Reads the version of this installed package; if the lookup fails, the error is only
            // logged and the version view keeps whatever text the layout gives it.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "error", e);
        }
        ((TextView) findViewById(R.id.about_email)).setText(getString(R.string.about_support, Constants.DEFAULT_EMAIL_SUPPORT));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
