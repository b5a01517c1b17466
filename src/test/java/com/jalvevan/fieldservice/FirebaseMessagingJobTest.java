/*
 * Tests feed push messages to the app's messaging service. Each message is a string map wrapped in
 * a RemoteMessage and given to a newly created MyFirebaseMessagingService, then the main looper is
 * idled. Three outcomes are checked: rows stored in Realm as WorkOrderMessage or GeneralMessage,
 * and local broadcasts that the receiver registered in listen() records in announced. The third is
 * notifications read from the NotificationManager shadow, with opens() telling which screen and
 * order each notification starts.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvevan.fieldservice.dao.GeneralMessage;
import com.jalvevan.fieldservice.dao.RealmProvider;
import com.jalvevan.fieldservice.dao.WorkOrderMessage;
import com.jalvevan.fieldservice.fcm.FCMMessageReceiver;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingJobTest {

    /**
     * msgid of each local broadcast received, in arrival order.
     */
    private final List<String> announced = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void listen() {
        // Signs in as tecnico1, so messages whose sender is tecnico1 count as the technician's
        // own.
        AppTestSupport.setUser("tecnico1", "clave");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getStringExtra("msgid"));
            }
        }, FCMMessageReceiver.CURRENT_ACTIVITY_RECEIVER_FILTER);
    }

    static Map<String, String> message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read as key-value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        return data;
    }

    void receive(Map<String, String> data) {
        // Each call creates a new service instance before handing it the message.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Idling delivers broadcasts and notifications posted to the main thread before assertions
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The screen a notification opens, with the order it names. */
    static String opens(Notification n) {
        // The pending intent may hold a back stack; the last intent is the screen that is shown.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        Intent top = stack[stack.length - 1];
        // Gives, for example, ".ChatActivity WO-1001", or "null" after the class name when the
        // extra is missing.
        return top.getComponent().getShortClassName() + " " + top.getStringExtra("EXTRA_WOID");
    }

    @Test
    public void pushMessagesAreStoredAnnouncedAndNotified() {
        Map<String, String> chat = message("msgType", "workorder", "msgid", "FCM-W1", "sender", "despacho1",
                "ts", "1797000000000", "msg", "¿Ya llegó al sitio?", "wo2id", "WO-1001");
        receive(chat);
        // The same message arrives twice, yet only one broadcast for FCM-W1 is recorded and two
        // notifications exist in all.
        receive(chat);
        receive(message("msgType", "broadcast", "msgid", "FCM-B1", "sender", "despacho1", "ts", "1797000000000",
                "msg", "Cierre de bodega a las 17:00", "dispatch", "SAN JOSE"));

        try (Realm realm = RealmProvider.getInstance()) {
            WorkOrderMessage w = realm.where(WorkOrderMessage.class).equalTo("id", "FCM-W1").findFirst();
            assertEquals("WO-1001 despacho1 ¿Ya llegó al sitio? 1797000000000 false",
                    w.getWoId() + " " + w.getSender() + " " + w.getContent() + " " + w.getFrom().getTime() + " " + w.isRead());
            GeneralMessage g = realm.where(GeneralMessage.class).equalTo("id", "FCM-B1").findFirst();
            assertEquals("SAN JOSE despacho1 Cierre de bodega a las 17:00 false",
                    g.getDispatch() + " " + g.getSender() + " " + g.getContent() + " " + g.isRead());
        }
        assertEquals(List.of("FCM-W1", "FCM-B1"), announced);
        List<Notification> shown = notifications();
        assertEquals(2, shown.size());
        List<String> screens = new ArrayList<>();
        for (Notification n : shown) screens.add(opens(n) + " " + n.extras.getString(Notification.EXTRA_TEXT));
        // The list is passed as the failure message so a mismatch shows every entry.
        assertTrue(screens.toString(), screens.contains(".ChatActivity WO-1001 ¿Ya llegó al sitio?"));
        assertTrue(screens.toString(), screens.contains(".NotificationsActivity null Cierre de bodega a las 17:00"));
    }

    /** Each order's notification opens its own chat. */
    @Test
    public void notificationsOfTwoOrdersOpenTheirOwnChat() {
        receive(message("msgType", "workorder", "msgid", "FCM-W4", "sender", "despacho1", "msg", "Primera", "wo2id", "WO-1001"));
        receive(message("msgType", "workorder", "msgid", "FCM-W5", "sender", "despacho1", "msg", "Segunda", "wo2id", "WO-1002"));
        List<String> screens = new ArrayList<>();
        for (Notification n : notifications()) screens.add(opens(n) + " " + n.extras.getString(Notification.EXTRA_TEXT));
        // Sorting gives a fixed order, since the notifications can come back in any order.
        screens.sort(null);
        assertEquals(List.of(".ChatActivity WO-1001 Primera", ".ChatActivity WO-1002 Segunda"), screens);
    }

    @Test
    public void incompleteOrUnknownMessages() {
        // An unknown msgType is ignored: nothing stored, announced or notified.
        receive(message("msgType", "otro", "msgid", "FCM-X", "sender", "despacho1", "msg", "x"));
        // A workorder message without "msg" is dropped too, and the stored-row check further down
        // confirms it.
        receive(message("msgType", "workorder", "msgid", "FCM-W2", "sender", "despacho1", "wo2id", "WO-1001"));
        assertTrue(announced.isEmpty());
        assertTrue(notifications().isEmpty());

        // Taken before receiving, to check that a broadcast without ts gets the time of receipt.
        long before = System.currentTimeMillis();
        receive(message("msgType", "broadcast", "msgid", "FCM-B2", "sender", "despacho1", "msg", "Sin hora ni despacho"));
        receive(message("msgType", "workorder", "msgid", "FCM-W3", "sender", "tecnico1", "msg", "Mío", "wo2id", "WO-1001"));
        try (Realm realm = RealmProvider.getInstance()) {
            assertNull(realm.where(WorkOrderMessage.class).equalTo("id", "FCM-W2").findFirst());
            GeneralMessage g = realm.where(GeneralMessage.class).equalTo("id", "FCM-B2").findFirst();
            // A missing dispatch is stored as "???".
            assertEquals("???", g.getDispatch());
            assertTrue(g.getFrom().getTime() >= before);
            // The technician's own message is stored already read.
            assertTrue(realm.where(WorkOrderMessage.class).equalTo("id", "FCM-W3").findFirst().isRead());
        }
        // The technician's own message is announced but not notified.
        assertEquals(List.of("FCM-B2", "FCM-W3"), announced);
        assertEquals(1, notifications().size());
        // The single notification belongs to the broadcast, not to the technician's own chat
        // message.
        assertFalse(opens(notifications().get(0)).contains("ChatActivity"));
    }
}
