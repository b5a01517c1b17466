/*
 * Tests sign-in against the stub server, checking both what is stored in the "myPrefs" shared
 * preferences and what the error dialogs show. dialogText gathers every text in the latest
 * dialog's window, and other job tests reuse it for their sign-in checks.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /** Signs in through the account screen, as the technician does; the screen closes once the URL is resolved. */
    /** The texts of the last dialog shown. */
    static String dialogText() {
        // When no dialog has been shown, an empty string is returned, so contains checks fail
        // instead of throwing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : String.join("\n", AppTestSupport.texts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void signInStoresTheAccountAndResolvesTheUrl() throws Exception {
        FieldServiceServer server = AppTestSupport.startServer();
        // An empty user name is refused before the screen can close, and the sign-in error dialog
        // is shown.
        LoginActivity empty = AppTestSupport.signIn("", "clave");
        assertFalse(empty.isFinishing());
        assertTrue(dialogText().contains(empty.getString(R.string.msg_login_error_message)));

        assertTrue(AppTestSupport.signIn("tecnico1", "clave").isFinishing());
        // The preferences are private to the app, so any of its activities can read them. The
        // refused screen's context is enough here.
        SharedPreferences prefs = empty.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        assertEquals("tecnico1", prefs.getString("USERNAME", null));
        assertEquals("clave", prefs.getString("PASSWORD", null));
        // The stored URL is the server base with a trailing slash.
        assertEquals(server.baseUrl() + "/", prefs.getString("URL", null));
    }

    @Test
    public void unknownUserIsRefusedByTheServer() throws Exception {
        AppTestSupport.startServer();
        LoginActivity login = AppTestSupport.signIn("intruso", "clave");
        assertFalse(login.isFinishing());
        // The action error text is trimmed before matching, since the dialog text may not carry
        // its surrounding whitespace. The assertion message shows the actual dialog text.
        assertTrue(dialogText(), dialogText().contains(login.getString(R.string.msg_action_error_message).trim()));
        assertTrue(dialogText(), dialogText().contains("Unauthorized"));
        // When the server refuses a user, no URL is stored.
        assertNull(login.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("URL", null));
    }
}
