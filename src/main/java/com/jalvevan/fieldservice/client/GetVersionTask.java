/*
 * Checks the installed app version against the one the server publishes and warns when the
 * server's version is newer. doInBackground builds the sync URL from getFsUrl and sends a GET to
 * it. onPostExecute closes the shared progress dialog, parses the JSON list and compares the major
 * and minor numbers. The outcome is kept in the static VERSION_CHECKED flag, and the check date
 * and the version are saved in shared preferences.
 */
package com.jalvevan.fieldservice.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.jalvevan.fieldservice.R;
import com.jalvevan.fieldservice.business.VersionData;
import com.jalvevan.fieldservice.business.utilities;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GetVersionTask extends FieldServiceTask {

    private final static String TAG = "dlo-fs-version";

    /**
     * Set true when the local version is current and false when the server reports a newer one;
     * shared by every instance.
     */
    public static boolean VERSION_CHECKED = false;
    @SuppressLint("StaticFieldLeak")
    public static ProgressDialog dialog;

    private String version;

    public GetVersionTask(Context context, String version) {
        super(context);
        this.version = version;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        // The argument values are not used. execute needs at least one argument, and each one
        // repeats the same request.
        for (String param : params) {

            String url;
            try {
                url = getFsUrl();
                // Adds the slash only when it is missing, so a stored "X" becomes "X/general/sync"
                // and "X/" keeps a single slash.
                url += (url.endsWith("/")) ? "" : "/";
                url += "general/sync";
            } catch (Exception e) {
                return "ERROR: " + e;
            }

            result = executeGetUrl(url);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                // ignore it
            }
        }
        // Would throw on a null result, but executeGetUrl always returns a string. The screen may
        // be gone by now, its reference cleared, and then nothing is shown or stored.
        Context context = getContext();
        if (result.startsWith("ERROR") || context == null) {
            return;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<VersionData>>() {
        }.getType();
        ArrayList<VersionData> versions = gson.fromJson(result, type);
        if (versions != null && versions.size() > 0) {
            // Only the first entry's Android version is read, and only its first two dot-separated
            // parts; both version strings need at least a major.minor form.
            String[] pars = versions.get(0).getVersions().getAndroid().split("\\.");
            int undurAll = Integer.parseInt(pars[0]);
            int undurSub = Integer.parseInt(pars[1]);
            pars = version.split("\\.");
            int dloAll = Integer.parseInt(pars[0]);
            int dloSub = Integer.parseInt(pars[1]);
            // Compared as integers, not text: server 3.10 against local 3.9 has equal majors and
            // 10 > 9, so the warning is shown.
            if (undurAll > dloAll || (undurAll == dloAll && undurSub > dloSub)) {
                VERSION_CHECKED = false;
                utilities.info(context, context.getResources().getString(R.string.msg_action_error_title), context.getResources().getString(R.string.VERSION_CHECK) + ": " + version + "/" + versions.get(0).getVersions().getAndroid());
            } else {
                VERSION_CHECKED = true;
            }

            // Update version storage:
            Calendar cal = Calendar.getInstance();
            // Stored as yyyyMMdd text, and only when the server returned at least one entry.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String currentDateString = sdf.format(cal.getTime());

            SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("VERSIONCHECK", currentDateString);
            editor.putString("VERSIONLAST", version);
            editor.apply();
        }
    }

    @SuppressWarnings("unused")
    private void forceUpdate(){
        try {
            String url = "https://prod.service.example/android.html";
            if (getFsUrl().startsWith("https://test.service.example/mobileCC-web/")) {
                url = "https://test.service.example/android.html";
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (getContext() instanceof Activity) {
                getContext().startActivity(i);
                ((Activity) getContext()).finish();
            }
        }catch (Exception e) {
            Log.e(TAG, "error starting url", e);
        }
    }
}
