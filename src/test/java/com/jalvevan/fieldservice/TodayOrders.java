package com.jalvevan.fieldservice;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.persistent.DataSource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import stubs.server.FieldServiceServer;

/** tecnico1 signed in (LoginActivity resolves the URL) and today's orders listed by MainActivity. */
class TodayOrders {

    static FieldServiceServer start() throws Exception {
        freshStatics();
        FieldServiceServer server = AppTestSupport.startServer();
        AppTestSupport.setUser("tecnico1", "clave");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_password)).setText("clave");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(AppTestSupport.waitFor(login::isFinishing, 15000));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppTestSupport.waitFor(() -> order("WO-1003") != null, 15000));
        return server;
    }

    /**
     * DataSource keeps its database helper, and FileProvider its folders, in static fields that
     * outlive a test: the next test would use the earlier test's database and folders.
     */
    static void freshStatics() throws ReflectiveOperationException {
        for (String name : new String[]{"dts", "dbHelper"}) {
            Field field = DataSource.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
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
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the positive button of the dialog shown last. */
    static void accept() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppTestSupport.waitFor(() -> true, 0);
    }
}
