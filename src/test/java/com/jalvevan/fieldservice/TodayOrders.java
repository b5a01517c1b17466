package com.jalvevan.fieldservice;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.persistent.DataSource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.FieldServiceServer;

/** tecnico1 signed in (LoginActivity resolves the URL) and today's orders listed by MainActivity. */
class TodayOrders {

    /**
     * Starts the server, signs tecnico1 in and builds MainActivity so it fetches today's orders.
     * Returns once WO-1003 is stored on the device.
     */
    static FieldServiceServer start() throws Exception {
        FieldServiceServer server = AppTestSupport.startServer();
        // A successful sign-in finishes the login screen.
        assertTrue(AppTestSupport.signIn("tecnico1", "clave").isFinishing());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppTestSupport.waitFor(() -> order("WO-1003") != null, 15000));
        return server;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The order as stored on the device. */
    static WO order(String objectId) {
        return DataSource.getWOByObjectId(app(), objectId);
    }

    /** The message of the dialog shown last, or null. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the framework's message view, so a dialog without one throws here.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the positive button of the dialog shown last. */
    static void accept() {
        // Throws if no dialog has been shown.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // A zero wait lets the work that follows the click run.
        AppTestSupport.waitFor(() -> true, 0);
    }
}
