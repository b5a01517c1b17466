package com.jalvevan.fieldservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvevan.fieldservice.client.FieldServiceTask;

/**
 * Account screen: stores the technician's user name and password, which sign every request, and
 * resolves the service URL for that user before closing. No password is checked here.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText username;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        SimpleWOActivity.setToolbar(this);
        setTitle(R.string.settings_account);
        username = findViewById(R.id.login_username);
        password = findViewById(R.id.login_password);
        // Only the user name is pre-filled. The password field starts empty, and whatever is
        // typed, even nothing, is stored.
        username.setText(getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("USERNAME", ""));
        findViewById(R.id.login_button).setOnClickListener(v -> login());
    }

    private void login() {
        String user = username.getText().toString();
        // Only the user name is required; an empty password is stored as it is.
        if (user.isEmpty()) {
            new DialogBuilder(this).setTitle(getString(R.string.msg_login_error_title))
                    .setMessage(getString(R.string.msg_login_error_message)).buildErrorDialog();
            return;
        }
        SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Each user may have another service URL, so another user's cached URLs are dropped and
        // getFsUrl resolves them again.
        if (!user.equals(settings.getString("USERNAME", ""))) {
            editor.remove("URL").remove("IMAGEURL");
        }
        // apply() updates the in-memory preferences at once, so readers in this process see the
        // new user before the disk write finishes.
        editor.putString("USERNAME", user).putString("PASSWORD", password.getText().toString()).apply();
        new UrlTask(this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resolves and caches the service URL off the main thread. A failure is shown by parseError
     * and the screen stays open.
     */
    private static class UrlTask extends FieldServiceTask {

        private ProgressDialog progress;

        UrlTask(LoginActivity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            progress = new DialogBuilder(getContext()).buildProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return getFsUrl();
            } catch (Exception e) {
                // Failures are turned into a string starting with "ERROR", which onPostExecute
                // uses to keep the screen open.
                return "ERROR: " + e;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            DialogBuilder.hide(progress);
            super.onPostExecute(result);
            // The screen closes with RESULT_OK only when the URL was resolved without an error
            // string.
            LoginActivity activity = (LoginActivity) getContext();
            if (activity != null && !result.startsWith("ERROR")) {
                activity.setResult(RESULT_OK);
                activity.finish();
            }
        }
    }
}
