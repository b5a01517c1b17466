package com.jalvevan.fieldservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.jalvevan.fieldservice.flavors.Constants;
import com.jalvevan.fieldservice.persistent.DataSource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.FieldServiceServer;

/**
 * What the tests and the start command share: the backend's stand-in on this machine, a signed-in
 * technician and waiting for the app's background tasks.
 */
public class AppTestSupport {

    private static FieldServiceServer server;

    /** A fresh stand-in server with the seed data, with the app pointed at it. */
    public static FieldServiceServer startServer() throws IOException, ReflectiveOperationException {
        // Cleared before the server starts, so nothing from an earlier test reaches the new
        // database.
        freshStatics();
        // Stops a server an earlier test left running.
        if (server != null) {
            server.stop();
        }
        server = new FieldServiceServer(Paths.get("stubs/server/seed.json"));
        server.start();
        // Static, so the URL applies to the whole JVM until the next startServer.
        Constants.FS_URL = server.directoryUrl();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so that no permission request stops the screens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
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
            // The fields are static, so the null instance argument is fine.
            field.set(null, null);
        }
        // sCache is a private field of FileProvider; if a library update renames it, this throws
        // NoSuchFieldException.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Signs in through LoginActivity as a user would; it finishes, or shows why it can't. */
    public static LoginActivity signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Any dialog other than the progress dialog means the sign-in was refused or failed; &&
        // binds before ||.
        waitFor(() -> login.isFinishing() || ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 15000);
        return login;
    }

    /** Stores the technician's account as LoginActivity does, without resolving the URL. */
    public static void setUser(String username, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit()
                .putString("USERNAME", username).putString("PASSWORD", password).commit();
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs the posted work, including onPostExecute of finished background tasks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Background threads keep running meanwhile; the sleep keeps this loop from
                // spinning.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last pass, so a result posted at the deadline still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The texts of the shown text views below the view, in screen order. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        // A hidden group is skipped whole, even its visible children.
        if (view.getVisibility() != View.VISIBLE) {
            return result;
        }
        // Buttons and edit texts are TextViews too, so they are listed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }
}
