/*
 * Tests drive an order's chat screen against a stub server started by TodayOrders.start().
 * Messages dispatch posts must appear on screen and in Realm, and text sent from the editor must
 * reach the server with user and order id. They also check that a timed poll, driven by advancing
 * the main looper 15 s, and a pull-to-refresh bring newer messages. Failures must show an alert
 * dialog, which errorsShown() counts. pull() invokes the screen's refresh listener directly
 * through reflection in place of a swipe gesture.
 */
package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.AppTestSupport.texts;
import static com.jalvevan.fieldservice.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalvevan.fieldservice.api.ChatMessage;
import com.jalvevan.fieldservice.dao.RealmProvider;
import com.jalvevan.fieldservice.dao.WorkOrderMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import io.realm.Realm;
import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {

    /** What a pull on the list ends in: the refresh listener the screen set. */
    static void pull(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // "mListener" is a private field of SwipeRefreshLayout; if the library renames it,
        // getDeclaredField throws NoSuchFieldException and the test fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static ChatActivity openChat(String wo2id) {
        // The screen takes the order code from the "EXTRA_WOID" extra; setup() then visible() lays
        // the views out so texts() can find them.
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("EXTRA_WOID", wo2id))
                .setup().visible().get();
    }

    @Test
    public void chatLoadsPollsRefreshesAndSends() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        server.postChat("WO-1001", "despacho1", "El cliente espera en el portón");
        ChatActivity chat = openChat("WO-1001");
        View screen = chat.getWindow().getDecorView();
        // Waits up to 20 s for the first load to show the message dispatch posted before the
        // screen opened.
        assertTrue(waitFor(() -> texts(screen).contains("El cliente espera en el portón"), 20000));
        // try-with-resources closes this Realm instance after the check.
        try (Realm realm = RealmProvider.getInstance()) {
            assertTrue(realm.where(WorkOrderMessage.class).equalTo("woId", "WO-1001").findAll().stream()
                    .anyMatch(m -> m.getContent().equals("El cliente espera en el portón")));
        }

        EditText text = chat.findViewById(R.id.editText);
        text.setText("Voy en camino");
        // Acting as the keyboard's Done key sends the typed text.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(waitFor(() -> server.chatMessages().stream().anyMatch(m -> m.get("message").getAsString().equals("Voy en camino")
                && m.get("username").getAsString().equals("tecnico1") && m.get("wo2id").getAsString().equals("WO-1001")), 20000));
        // The server's copy takes the place of the one shown at once.
        ListView list = chat.findViewById(R.id.messages_view);
        // Waits until the last row's message id is no longer the "TEMP" id the locally shown copy
        // carries.
        assertTrue(waitFor(() -> !"TEMP".equals(((ChatMessage) list.getAdapter().getItem(list.getCount() - 1)).getMsgID()), 20000));
        // A count of exactly one shows the local copy was replaced, not joined by a second row.
        assertEquals(1, Collections.frequency(texts(screen), "Voy en camino"));

        server.postChat("WO-1001", "despacho1", "Gracias, avise al llegar");
        // Advances the main looper's clock 15 s so the scheduled poll runs and fetches the new
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(waitFor(() -> texts(screen).contains("Gracias, avise al llegar"), 20000));

        // A pull asks from the last poll's upper bound, which lies 5 s after that poll.
        Thread.sleep(5500);
        server.postChat("WO-1001", "despacho1", "La orden sigue abierta");
        pull(chat.findViewById(R.id.swipeRefreshLayout));
        assertTrue(waitFor(() -> texts(screen).contains("La orden sigue abierta"), 20000));
    }

    /** A failed poll is tried again 15 s later. */
    @Test
    public void pollingGoesOnAfterAFailure() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        // The URL returned here is written back into the preferences further down, after which
        // requests succeed again; until then the first poll fails.
        String url = TechnicianSaleJobTest.unreachable();
        ChatActivity chat = openChat("WO-1001");
        // The failed first poll shows exactly one alert.
        assertTrue(waitFor(() -> errorsShown() == 1, 20000));

        // commit() writes synchronously, so the next poll already reads the restored URL.
        TodayOrders.app().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putString("URL", url).commit();
        server.postChat("WO-1001", "despacho1", "¿Sigue en pie la visita?");
        // The 15 s advance triggers the retry, which now reaches the server and shows the new
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(waitFor(() -> texts(chat.getWindow().getDecorView()).contains("¿Sigue en pie la visita?"), 20000));
    }

    static long errorsShown() {
        // Counts only alert dialogs still showing, so dismissed ones and other dialogs are
        // ignored.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()).count();
    }

    @Test
    public void serverErrorsAreShown() throws Exception {
        // The server is started and stopped at once, so the screens' requests fail.
        TodayOrders.start().stop();
        openChat("WO-1001");
        assertTrue(waitFor(() -> errorsShown() == 1, 20000));
        // The notifications screen fails too and adds its own alert; the chat's alert still
        // showing makes the count two.
        Robolectric.buildActivity(NotificationsActivity.class).setup();
        assertTrue(waitFor(() -> errorsShown() == 2, 20000));
    }
}
