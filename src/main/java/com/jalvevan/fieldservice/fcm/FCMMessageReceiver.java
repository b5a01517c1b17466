/*
 * Turns incoming broadcast intents into message objects and passes them to the
 * WorkOrderMessageHandler given at construction. A "workorder" msgType builds a WorkOrderMessage
 * and passes it as the first argument with null as the second. A "broadcast" msgType builds a
 * GeneralMessage and passes it as the second argument with null as the first. Any other msgType is
 * ignored.
 */
package com.jalvevan.fieldservice.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvevan.fieldservice.dao.GeneralMessage;
import com.jalvevan.fieldservice.dao.WorkOrderMessage;

import java.util.Date;

public class FCMMessageReceiver extends BroadcastReceiver {
    public static final String CURRENT_ACTIVITY_ACTION = "current.activity.action";


    private static final String TAG = "dlo-fs";

    /**
     * A receiver registered with this filter only gets intents whose action is
     * CURRENT_ACTIVITY_ACTION.
     */
    public static final IntentFilter CURRENT_ACTIVITY_RECEIVER_FILTER
            = new IntentFilter(CURRENT_ACTIVITY_ACTION);

    private final WorkOrderMessageHandler handler;

    public FCMMessageReceiver(WorkOrderMessageHandler handler) {
        super();
        this.handler = handler;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        String msgType = intent.getStringExtra("msgType");
        // Calling equals on the literal keeps a missing msgType extra from throwing; such intents
        // fall through and are ignored.
        if ("workorder".equals(msgType)) {
            WorkOrderMessage msg = new WorkOrderMessage();
            msg.setId(intent.getStringExtra("msgid"));
            msg.setWoId(intent.getStringExtra("wo2id"));
            msg.setSender(intent.getStringExtra("sender"));
            msg.setContent(intent.getStringExtra("msg"));
            // A missing "ts" extra defaults to 0, which gives the epoch start as the message time.
            msg.setFrom(new Date(intent.getLongExtra("ts", 0)));
            handler.onNewWorkOrderMessage(msg, null);
        } else if ("broadcast".equals(msgType)) {
            GeneralMessage msg = new GeneralMessage();
            msg.setId(intent.getStringExtra("msgid"));
            msg.setDispatch(intent.getStringExtra("dispatch"));
            msg.setSender(intent.getStringExtra("sender"));
            msg.setContent(intent.getStringExtra("msg"));
            msg.setFrom(new Date(intent.getLongExtra("ts", 0)));
            // The handler tells the two kinds apart by which argument is non-null.
            handler.onNewWorkOrderMessage(null, msg);
        }


    }


}
