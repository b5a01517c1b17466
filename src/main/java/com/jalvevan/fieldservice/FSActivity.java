/*
 * Provides a base screen that loads a work order from the launching intent, titles itself with it
 * and sends changes to the server. prepareHeader reads the skip flags and the action bar, so
 * setWorkOrderSkip, setWorkOrderSkipIfNotFound and setToolbar must run before it to take effect.
 * An upload starts a geolocation task and then a work-order update task. Results come back through
 * the handler callbacks, which hide the loading screen or progress dialog and, on success, store
 * the server's copy. The updating flag is raised by the edit menu item and cleared by either
 * update response.
 */
package com.jalvevan.fieldservice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.client.BasicHandler;
import com.jalvevan.fieldservice.client.FSGeoUpdateTask;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.client.WOUpdateTask;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.jalvevan.fieldservice.persistent.DataSource;

public abstract class FSActivity extends AppCompatActivity implements FSTaskHandler<String, Object>, WOUpdateHandler, BasicHandler {
    private static final String TAG = "dlo";
    /**
     * The order this screen shows. It is replaced by the server's response after a successful
     * update, and stays null when loading is skipped or finds nothing.
     */
    protected WO wo;
    /**
     * Raw string form of EXTRA_WOID, stored even when no order matches. It is null when the extra
     * was put as a number, because getStringExtra returns null on a type mismatch.
     */
    private String wo2Id;
    private ProgressDialog progressDialog;
    /**
     * Raised by the edit menu item and cleared by both update responses.
     */
    private boolean updating;
    private boolean workOrderSkip;
    /**
     * Read only by prepareHeader; when true, a missing order no longer closes the screen.
     */
    private boolean workOrderSkipIfNotFound;

    protected String getWo2Id() {
        return wo2Id;
    }

    /**
     * Must be called before prepareHeader, or the intent is still read and the order loaded.
     */
    protected void setWorkOrderSkip() {
        this.workOrderSkip = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void setToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
    }

    /**
     * Hook that is empty here. It is reached only when prepareHeader continues with a null order,
     * which needs setWorkOrderSkipIfNotFound(true).
     */
    protected void setTitleWithoutWo() {

    }

    protected void prepareHeader() {
        // hide keyboard:
        try {
            // Failures in this block are only logged, so the order below is still loaded.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }

        // load WO:
        if (!workOrderSkip) {
            // Stored before the lookup so the id remains available even when loadWo returns null.
            this.wo2Id = getIntent().getStringExtra("EXTRA_WOID");
            wo = loadWo(this, getIntent());
            if (wo == null) {
                // Without the skip-if-not-found flag, the screen closes and no title is set.
                if (!workOrderSkipIfNotFound) {
                    // wo is not found, we finish this activity
                    finish();
                    return;
                }
            }

            setTitleBasedOnWo();
        }
    }

    /**
     * The order named by the intent's EXTRA_WOID, or null.
     */
    static WO loadWo(Context context, Intent intent) {
        WO wo = null;
        String wo2Id = intent.getStringExtra("EXTRA_WOID");
        if (wo2Id != null) {
            wo = DataSource.getWOByObjectId(context, wo2Id);
        }

        // Falls back to the numeric local id when the string extra was absent or matched nothing.
        // getLongExtra returns -1 when the extra is missing or is a string.
        if (wo == null) {
            wo = DataSource.getWO(context, intent.getLongExtra("EXTRA_WOID", -1));
        }
        return wo;
    }

    /**
     * Shows the indicator first; this class hides it again in handleOk, handleError and both
     * update-response methods.
     */
    protected void uploadWoOnline(int action, WO wo, WOUpdateHandler handler) {
        showProgressDialog();
        uploadWoOnline(this, action, wo, handler);
    }

    /**
     * Takes any Activity and shows no indicator of its own. The handler is passed to the update
     * task, which posts the order and action to the workorder/update path.
     */
    static void uploadWoOnline(Activity activity, int action, WO wo, WOUpdateHandler handler) {
        // update geolocation
        Utilities.executeTask(new FSGeoUpdateTask(activity.getApplicationContext()));

        // update WO:
        new WOUpdateTask(activity)
                .setWO(wo)
                .setAction(action)
                .setUploadHandler(handler)
                .execute(new String[]{"workorder/update"});
    }

    protected void showProgressDialog() {
        // The inline loading view is used when the layout has one. Only otherwise is a dialog
        // made, once, and it is reused until hideProgressDialog clears it.
        if (!legacyLoadingScreen(true)) {
            if (progressDialog == null) {
                progressDialog = Utilities.getSavingDialog(this);
            }
        }
    }

    private void setTitleBasedOnWo() {
        if (wo != null) {
            setTitle(Utils.getWoTitle(this, wo));
        } else {
            setTitleWithoutWo();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.menu_edit) {
            // Only raises the flag; the update responses lower it again.
            setUpdating(true);
            return true;
        }
        if (item.getItemId() == R.id.menu_attendance) {
            startActivity(new Intent(this, AttendanceActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.menu_wo) {
            Intent intent = new Intent(this, MainActivity.class);
            // MainActivity becomes the sole activity in a fresh task, so Back cannot return to
            // this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.menu_config) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void setUpdating(boolean updating) {
        this.updating = updating;
    }

    @Override
    public void handleOk(int action, Object param, String message) {
        hideProgressDialog();
    }

    @Override
    public void handleError(int action, Object param, Exception e) {
        hideProgressDialog();
        new DialogBuilder(this).setMessage(e).buildErrorDialog();
    }

    @Override
    public void handleError(int action, Exception e) {
        hideProgressDialog();
        new DialogBuilder(this).setMessage(e).buildErrorDialog();
    }

    protected void hideProgressDialog() {
        // Both indicators are cleared whichever one was shown. Nulling the field lets the next
        // showProgressDialog create a new dialog.
        legacyLoadingScreen(false);
        DialogBuilder.hide(progressDialog);
        progressDialog = null;
    }

    @Override
    public void onWoUpdateOkResponse(int action, WO sent, WO response) {
        hideProgressDialog();
        // Cleared before the response is stored, so the flag is down even if storing throws.
        updating = false;
        // The local copy is the server's response, not the one that was sent, and the field is
        // updated only after it is stored.
        DataSource.updateWO(this, response);
        this.wo = response;
    }

    @Override
    public void onWoUpdateErrorResponse(int action, WO wo) {
        hideProgressDialog();
        updating = false;
        new DialogBuilder(this).setMessage(getString(R.string.error_updating_wo)).buildErrorDialog();
    }

    protected boolean legacyLoadingScreen(final boolean value) {
        return legacyLoadingScreen(this, value, R.string.all_saving);
    }

    /**
     * Crossfades the loading view and the main container over the system's short animation time.
     * With value true the loading view fades in and the form fades out; false reverses this.
     */
    static boolean legacyLoadingScreen(Activity activity, final boolean value, int messageResId) {
        final View mLoadingStatusView = activity.findViewById(R.id.loading);
        final View mFormView = activity.findViewById(R.id.main_container);

        // layout without the loading views
        if (mLoadingStatusView == null || mFormView == null) {
            // A false result tells showProgressDialog to fall back to a dialog.
            return false;
        }

        int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The message is set only when showing; hiding leaves the text as it was.
        if (value) {
            TextView loadingMessageView = (TextView) activity.findViewById(R.id.loading_message);
            if (loadingMessageView != null) {
                loadingMessageView.setText(messageResId);
            }
        }

        // Made visible before animating so a fade-in is seen. The end listener sets GONE only when
        // the view was faded out.
        mLoadingStatusView.setVisibility(View.VISIBLE);
        mLoadingStatusView.animate()
                .setDuration(shortAnimTime)
                .alpha(value ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLoadingStatusView.setVisibility(value ? View.VISIBLE
                                : View.GONE);
                    }
                });

        // Animated to the opposite alpha of the loading view, so exactly one of the two ends up
        // visible.
        mFormView.setVisibility(View.VISIBLE);
        mFormView.animate()
                .setDuration(shortAnimTime)
                .alpha(value ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mFormView.setVisibility(value ? View.GONE : View.VISIBLE);
                    }
                });
        return true;
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * Must be set before prepareHeader. True keeps the screen open with a null order and titles it
     * through setTitleWithoutWo.
     */
    public void setWorkOrderSkipIfNotFound(boolean workOrderSkipIfNotFound) {
        this.workOrderSkipIfNotFound = workOrderSkipIfNotFound;
    }
}
