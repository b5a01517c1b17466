/*
 * Turns incoming push data messages into stored chat or general messages, local broadcasts and
 * system notifications. The data map's msgType picks the path: "workorder" builds a
 * WorkOrderMessage, "broadcast" builds a GeneralMessage, and any other type is ignored. A message
 * is inserted into Realm only if its id is not stored yet. Only a fresh insert leads to the
 * broadcast and the notification, so a redelivered message is not shown twice. The static counter
 * id numbers the notifications and, for work orders, their pending intents.
 */
package com.jalvevan.fieldservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvevan.fieldservice.dao.GeneralMessage;
import com.jalvevan.fieldservice.dao.RealmProvider;
import com.jalvevan.fieldservice.dao.WorkOrderMessage;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.realm.Realm;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "dlo-fs";

    /**
     * Static, so the count carries on across service instances within one process; each
     * notification takes the current value and increments it, so new notifications do not replace
     * earlier ones.
     */
    private static int id = 0;        //id for notification

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        String msgType = data.get("msgType");

        if ("workorder".equals(msgType)) {
            // The signed-in user is read from shared preferences; a null or empty name means no
            // one is signed in.
            SharedPreferences sharedPref = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
            String username = sharedPref.getString("USERNAME", null);
            boolean notLoggedIn = username == null || username.isEmpty();
            WorkOrderMessage workOrderMessage = new WorkOrderMessage();
            workOrderMessage.setId(data.get("msgid"));
            workOrderMessage.setSender(data.get("sender"));
            String ts = data.get("ts");
            // ts holds milliseconds since the epoch; a missing value uses the time of receipt, and
            // a non-numeric one makes Long.parseLong throw.
            workOrderMessage.setFrom(ts == null ? new Date() : new Date(Long.parseLong(ts)));
            workOrderMessage.setWoId(data.get("wo2id"));
            workOrderMessage.setContent(data.get("msg"));
            // Messages whose sender equals the signed-in user are stored as already read.
            workOrderMessage.setRead(username != null && username.equals(workOrderMessage.getSender()));
            // The message is stored even when no one is signed in, but then nothing is broadcast
            // or notified.
            if (addWorkOrderMessageToDatabase(workOrderMessage) && !notLoggedIn) {
                broadcastWorkOrderMessage(msgType, workOrderMessage);
                broadcastWorkOrderMessageToNotificationBar(workOrderMessage, username);
            }
        } else if ("broadcast".equals(msgType)) {
            GeneralMessage generalMessage = new GeneralMessage();
            generalMessage.setId(data.get("msgid"));
            generalMessage.setSender(data.get("sender"));
            String ts = data.get("ts");
            generalMessage.setFrom(ts == null ? new Date() : new Date(Long.parseLong(ts)));
            String dispatch = data.get("dispatch");
            // A missing dispatch is stored as "???", so the title and the broadcast always have a
            // value.
            generalMessage.setDispatch(dispatch == null ? "???" : dispatch);
            generalMessage.setContent(data.get("msg"));
            generalMessage.setRead(false);
            // General messages are broadcast and notified whether or not a user is signed in.
            if (addGeneralMessageToDatabase(generalMessage)) {
                broadcastGeneralMessage(msgType, generalMessage);
                broadcastGeneralMessageToNotificationBar(generalMessage);
            }
        }
    }

    private void broadcastWorkOrderMessageToNotificationBar(WorkOrderMessage workOrderMessage, String ownUser) {
        // The user's own messages produce no notification, only the stored copy and the local
        // broadcast.
        if (!ownUser.equals(workOrderMessage.getSender())) {
            // Each work order gets its own channel, with the work order id as channel id.
            NotificationCompat.Builder notBuilder = createWithChannel(workOrderMessage.getWoId());
            String orden = null;
            try {
                // The order lookup may throw or return nothing usable; either way the title falls
                // back to sender and time.
                orden = DataSource.getWOByObjectId(this, workOrderMessage.getWoId()).getNumeroOrden();
            } catch (Exception ignored) {
            }
            // Medium date and long time in the device locale, used only by the fallback title.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.LONG, Locale.getDefault());
            if (orden != null) {
                notBuilder.setContentTitle(getString(R.string.chat_new_message_from_wo, orden, workOrderMessage.getSender()));
            } else {
                notBuilder.setContentTitle(getString(R.string.chat_new_message_from, workOrderMessage.getSender(),
                        dateFormat.format(workOrderMessage.getFrom())));
            }
            notBuilder.setContentText(workOrderMessage.getContent());
            notBuilder.setAutoCancel(true);
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("EXTRA_WOID", workOrderMessage.getWoId());
            intent.putExtra("fromNotification", true);
            // NO_HISTORY keeps the chat screen off the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the parent activities declared for ChatActivity beneath it, so Back from the
            // chat leads into the app.
            stackBuilder.addNextIntentWithParentStack(intent);
            // The notification's id is the request code, so each notification keeps its own
            // pending intent and the order it names.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                    id, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notBuilder.setContentIntent(pendingIntent);
            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Posts under the same id value that served as request code, then increments it for
            // the next notification.
            manager.notify(id++, notBuilder.build());
        }
    }

    private boolean addWorkOrderMessageToDatabase(WorkOrderMessage workOrderMessage) {
        // AtomicBoolean lets the transaction lambda report back, because a plain local variable
        // cannot be assigned inside a lambda.
        AtomicBoolean stored = new AtomicBoolean(false);
        try (Realm realm = RealmProvider.getInstance()) {
            realm.executeTransaction(trans -> {
                // The lookup runs inside the transaction, so the check and the insert see the same
                // state; a known id inserts nothing and the result stays false.
                WorkOrderMessage msg = realm.where(WorkOrderMessage.class).equalTo("id", workOrderMessage.getId()).findFirst();
                if (msg == null) {
                    realm.insert(workOrderMessage);
                    stored.set(true);
                }
            });
        } catch (Exception ex) {
            // Any failure, in opening Realm or in the transaction, is logged and leaves stored
            // false, so the caller skips the broadcast and the notification.
            Log.e(TAG, "error reading message", ex);
        }
        return stored.get();
    }

    private boolean addGeneralMessageToDatabase(GeneralMessage generalMessage) {
        // Same duplicate check as for work orders, keyed on the general message id.
        AtomicBoolean stored = new AtomicBoolean(false);
        try (Realm realm = RealmProvider.getInstance()) {
            realm.executeTransaction(trans -> {
                GeneralMessage msg = realm.where(GeneralMessage.class).equalTo("id", generalMessage.getId()).findFirst();
                if (msg == null) {
                    realm.insert(generalMessage);
                    stored.set(true);
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "error reading message", ex);
        }
        return stored.get();
    }

    private void broadcastWorkOrderMessage(String msgType, WorkOrderMessage workOrderMessage) {
        try {
            // Receivers registered for this action with LocalBroadcastManager get the message
            // inside the app; the extras mirror the push data keys, with ts now a long.
            Intent intent = new Intent("current.activity.action");
            intent.putExtra("msgType", msgType);
            intent.putExtra("msgid", workOrderMessage.getId());
            intent.putExtra("wo2id", workOrderMessage.getWoId());
            intent.putExtra("sender", workOrderMessage.getSender());
            intent.putExtra("msg", workOrderMessage.getContent());
            intent.putExtra("ts", workOrderMessage.getFrom().getTime());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (Exception ex) {
            Log.e(TAG, "*** error on LocalBroadcastManager", ex);
        }
    }
    /**
     * Works like broadcastWorkOrderMessage, but sends dispatch in place of the work order id.
     */
    private void broadcastGeneralMessage(String msgType, GeneralMessage generalMessage) {
        try {
            Intent intent = new Intent("current.activity.action");
            intent.putExtra("msgType", msgType);
            intent.putExtra("msgid", generalMessage.getId());
            intent.putExtra("dispatch", generalMessage.getDispatch());
            intent.putExtra("sender", generalMessage.getSender());
            intent.putExtra("msg", generalMessage.getContent());
            intent.putExtra("ts", generalMessage.getFrom().getTime());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (Exception ex) {
            Log.e(TAG, "*** error on LocalBroadcastManager", ex);
        }
    }

    @Override
    public void onNewToken(String token) {
        // The new token is only passed to the superclass; nothing here stores or sends it.
        super.onNewToken(token);
    }

    private void broadcastGeneralMessageToNotificationBar(GeneralMessage generalMessage) {
        // All general messages share one fixed channel.
        NotificationCompat.Builder notBuilder = createWithChannel("");
        DateFormat dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.LONG, Locale.getDefault());
        notBuilder.setContentTitle(getString(R.string.broadcast_title, generalMessage.getDispatch(),
                dateFormat.format(generalMessage.getFrom())));
        notBuilder.setContentText(generalMessage.getContent());
        notBuilder.setAutoCancel(true);
        Intent intent = new Intent(this, NotificationsActivity.class);
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);
        // Request code 0 is shared by every general notification, so FLAG_UPDATE_CURRENT makes
        // them all use one pending intent, which is the same for each because the intent does not
        // vary.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notBuilder.setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id++, notBuilder.build());
    }

    /**
     * The work order id serves as the channel id, and general messages use "". The channel is
     * deleted and recreated, so its settings are reset, unless it still shows notifications.
     */
    private NotificationCompat.Builder createWithChannel(String channelId) {
        // Stays null if channel setup throws, so the fallback at the end still returns a usable
        // builder.
        NotificationCompat.Builder notBuilder = null;
        try {
            // Notification channels exist only from API 26; on older versions the builder ignores
            // the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Deleting a channel cancels what it shows, so a channel with notifications
                    // still shown is kept as it is.
                    boolean shown = false;
                    for (StatusBarNotification posted : notificationManager.getActiveNotifications())
                        shown |= channelId.equals(posted.getNotification().getChannelId());
                    if (!shown)
                        notificationManager.deleteNotificationChannel(channelId);

                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    // High importance makes the notification sound and show as a heads-up.
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, "Breaking News", importance);
                    notificationChannel.enableLights(true);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setLightColor(Color.WHITE);

                    notBuilder = new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_stat_ic_launcher_notif);
                    // From API 26 a notification posted to a channel that does not exist is not
                    // shown, so the channel is created before the caller posts.
                    notificationManager.createNotificationChannel(notificationChannel);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                notBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.ic_stat_ic_launcher_notif);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Whatever failed above, callers still get a builder with the small icon set.
        if (notBuilder == null) {
            notBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.ic_stat_ic_launcher_notif);
        }
        return notBuilder;
    }
}
