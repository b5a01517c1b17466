package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.AppTestSupport.texts;
import static com.jalvevan.fieldservice.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jalvevan.fieldservice.dao.RealmProvider;
import com.jalvevan.fieldservice.dao.WorkOrderMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import io.realm.Realm;
import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {

    /** Signs tecnico1 in through LoginActivity, which leaves the service URL resolved. */
    static void signIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("tecnico1");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(waitFor(login::isFinishing, 15000));
    }

    static ChatActivity openChat(String wo2id) {
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("EXTRA_WOID", wo2id))
                .setup().visible().get();
    }

    static void pull(View swipe) {
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 1200; y += 100) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void chatLoadsPollsRefreshesAndSends() throws Exception {
        FieldServiceServer server = AppTestSupport.startServer();
        signIn();
        server.postChat("WO-1001", "despacho1", "El cliente espera en el portón");
        ChatActivity chat = openChat("WO-1001");
        View screen = chat.getWindow().getDecorView();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        waitFor(() -> false, 5000);
        System.out.println("DBG texts " + texts(screen) + " count " + ((android.widget.ListView) chat.findViewById(R.id.messages_view)).getAdapter().getCount());
        assertTrue(waitFor(() -> texts(screen).contains("El cliente espera en el portón"), 10000));
        try (Realm realm = RealmProvider.getInstance()) {
            assertTrue(realm.where(WorkOrderMessage.class).equalTo("woId", "WO-1001").findAll().stream()
                    .anyMatch(m -> m.getContent().equals("El cliente espera en el portón")));
        }

        EditText text = chat.findViewById(R.id.editText);
        text.setText("Voy en camino");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(waitFor(() -> server.chatMessages().stream().anyMatch(m -> m.get("message").getAsString().equals("Voy en camino")
                && m.get("username").getAsString().equals("tecnico1") && m.get("wo2id").getAsString().equals("WO-1001")), 10000));
        // The server's copy takes the place of the one shown at once.
        assertTrue(waitFor(() -> !"TEMP".equals(((com.jalvevan.fieldservice.api.ChatMessage)
                ((android.widget.ListView) chat.findViewById(R.id.messages_view)).getAdapter().getItem(1)).getMsgID()), 10000));
        assertEquals(1, Collections.frequency(texts(screen), "Voy en camino"));

        server.postChat("WO-1001", "despacho1", "Gracias, avise al llegar");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(waitFor(() -> texts(screen).contains("Gracias, avise al llegar"), 10000));

        // A pull asks from the last poll's upper bound, 5 s after that poll.
        Thread.sleep(5500);
        server.postChat("WO-1001", "despacho1", "La orden sigue abierta");
        pull(chat.findViewById(R.id.swipeRefreshLayout));
        assertTrue(waitFor(() -> texts(screen).contains("La orden sigue abierta"), 10000));
    }

    @Test
    public void chatErrorIsShown() throws Exception {
        FieldServiceServer server = AppTestSupport.startServer();
        signIn();
        server.stop();
        openChat("WO-1001");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
    }
}
