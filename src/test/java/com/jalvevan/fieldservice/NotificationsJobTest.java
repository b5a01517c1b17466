/*
 * Drives the notifications screen against a stub server and checks what it shows, what it stores
 * and when it polls. Broadcasts are posted on the server and reach the screen through its polling,
 * or through a Firebase data message handed straight to the messaging service. The helpers find a
 * broadcast's row by the message held in the row's tag and check the copy stored in Realm. Tapping
 * a row marks the message read, and that read flag must outlive a fresh poll that still reports it
 * unread. Polling is driven by advancing the main looper by 15 s, and the tests check that it goes
 * on after a failure, stops while paused and restarts on resume.
 */
package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.AppTestSupport.texts;
import static com.jalvevan.fieldservice.AppTestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import com.jalvevan.fieldservice.api.BroadcastMessage;
import com.jalvevan.fieldservice.dao.GeneralMessage;
import com.jalvevan.fieldservice.dao.RealmProvider;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import io.realm.Realm;
import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsJobTest {

    /**
     * A broadcast that the tests expect to arrive with the screen's poll without posting it
     * themselves.
     */
    static final String SEEDED = "Recordatorio: reportar el autoinventario al cierre del día.";

    /**
     * Builds the screen and runs it through create, start and resume, then makes it visible so its
     * list lays out rows.
     */
    static ActivityController<NotificationsActivity> open() {
        return Robolectric.buildActivity(NotificationsActivity.class).setup().visible();
    }

    /** The shown row of the message with this text, or null. */
    static View row(ListView list, String text) {
        // Only the children now laid out are searched, so a message scrolled off the list is not
        // found; each child's tag must be a BroadcastMessage or the cast fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((BroadcastMessage) list.getChildAt(i).getTag()).getMessage().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Opens its own Realm in try-with-resources so the instance is closed on return, and is true
     * if any stored GeneralMessage has exactly this content and is flagged read.
     */
    static boolean storedRead(String text) {
        try (Realm realm = RealmProvider.getInstance()) {
            return realm.where(GeneralMessage.class).findAll().stream().anyMatch(m -> m.getContent().equals(text) && m.isRead());
        }
    }

    /**
     * Taps the row as a list item click at its adapter position; the row must be shown, then the
     * call waits up to 20 s for the read flag to be stored.
     */
    static void read(ListView list, String text) {
        View row = row(list, text);
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertTrue(waitFor(() -> storedRead(text), 20000));
    }

    @Test
    public void broadcastsAreShownAndStayRead() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        // Posted before the screen opens, so the first poll carries it.
        server.postBroadcast("Reunión de técnicos a las 14:00", "SAN JOSE", "despacho1");
        ActivityController<NotificationsActivity> first = open();
        ListView list = first.get().findViewById(R.id.messages_view);
        assertTrue(waitFor(() -> row(list, "Reunión de técnicos a las 14:00") != null, 20000));
        // The dispatch name from the broadcast is shown as text somewhere in the list.
        assertTrue(texts(list).contains("SAN JOSE"));
        assertFalse(((BroadcastMessage) row(list, "Reunión de técnicos a las 14:00").getTag()).isRead());

        read(list, "Reunión de técnicos a las 14:00");
        assertTrue(waitFor(() -> ((BroadcastMessage) row(list, "Reunión de técnicos a las 14:00").getTag()).isRead(), 20000));
        // The first screen is taken through its whole lifecycle so nothing of it is still polling
        // when the second opens.
        first.pause().stop().destroy();

        // Reopened, the screen polls the server again, which still has the message unread.
        server.postBroadcast("Cambio de turno mañana", "SAN JOSE", "despacho1");
        ListView again = open().get().findViewById(R.id.messages_view);
        // Waiting for the newer message proves a fresh poll has been answered before the old
        // message's flag is checked.
        assertTrue(waitFor(() -> row(again, "Cambio de turno mañana") != null, 20000));
        assertTrue(((BroadcastMessage) row(again, "Reunión de técnicos a las 14:00").getTag()).isRead());
        assertTrue(storedRead("Reunión de técnicos a las 14:00"));
    }

    /** A failed poll is tried again 15 s later. */
    @Test
    public void pollingGoesOnAfterAFailure() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        // Points the app at a port with no listener and keeps the working URL for later.
        String url = TechnicianSaleJobTest.unreachable();
        ListView list = open().get().findViewById(R.id.messages_view);
        // The first poll fails and exactly one error is reported.
        assertTrue(waitFor(() -> ChatJobTest.errorsShown() == 1, 20000));

        TodayOrders.app().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putString("URL", url).commit();
        server.postBroadcast("Revisar el inventario", "SAN JOSE", "despacho1");
        // Advancing 15 s fires the retry, which now reaches the restored URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(waitFor(() -> row(list, "Revisar el inventario") != null, 20000));
    }

    /** A poll answered while the screen is paused schedules none; the screen polls again when shown. */
    @Test
    public void noPollWhilePaused() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        ActivityController<NotificationsActivity> screen = open();
        ListView list = screen.get().findViewById(R.id.messages_view);
        assertTrue(waitFor(() -> row(list, SEEDED) != null, 20000));
        // The condition never holds, so this only lets a second pass before the next poll is
        // triggered.
        waitFor(() -> false, 1000);
        // The next poll goes out, and the screen is left before its answer comes.
        server.postBroadcast("Antes de la pausa", "SAN JOSE", "despacho1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        screen.pause();
        // The answer to the poll sent before the pause is still stored.
        assertTrue(waitFor(() -> stored("Antes de la pausa"), 20000));
        waitFor(() -> false, 1000);

        server.postBroadcast("Mensaje en pausa", "SAN JOSE", "despacho1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // With no poll scheduled, nothing arrives within 3 s after another 15 s on the looper.
        assertFalse(waitFor(() -> stored("Mensaje en pausa"), 3000));
        screen.resume();
        assertTrue(waitFor(() -> row(list, "Mensaje en pausa") != null, 20000));
    }

    /**
     * Like storedRead but ignores the read flag: true as soon as any stored message has this
     * content.
     */
    static boolean stored(String text) {
        try (Realm realm = RealmProvider.getInstance()) {
            return realm.where(GeneralMessage.class).findAll().stream().anyMatch(m -> m.getContent().equals(text));
        }
    }

    @Test
    public void unreadBroadcastBringsTheMenuItemForward() throws Exception {
        TodayOrders.start();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MenuItemImpl item = (MenuItemImpl) ((Toolbar) main.get().findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.menu_notifications);
        // With no unread broadcast, the notifications item does not ask to be shown as a toolbar
        // action.
        assertTrue(waitFor(() -> !item.requestsActionButton(), 5000));

        // Hands the service a broadcast as a Firebase data message, with sender, dispatch, id and
        // the current time as its timestamp.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(Map.of(
                "msgType", "broadcast", "msgid", "BC-MENU", "sender", "despacho1", "ts", String.valueOf(System.currentTimeMillis()),
                "msg", "Inventario pendiente", "dispatch", "SAN JOSE")));
        assertTrue(waitFor(item::requestsActionButton, 5000));

        main.pause();
        ActivityController<NotificationsActivity> screen = open();
        ListView list = screen.get().findViewById(R.id.messages_view);
        // The seeded broadcast comes with the screen's poll; both are read before the item goes back.
        assertTrue(waitFor(() -> row(list, "Inventario pendiente") != null && row(list, SEEDED) != null, 20000));
        read(list, "Inventario pendiente");
        read(list, SEEDED);
        screen.pause().stop().destroy();
        main.resume();
        // Once every broadcast is read, the item drops back after the main screen resumes.
        assertTrue(waitFor(() -> !item.requestsActionButton(), 5000));
    }
}
