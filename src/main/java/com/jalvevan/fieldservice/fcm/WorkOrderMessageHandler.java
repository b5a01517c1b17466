/*
 * Callback for a new message; FCMMessageReceiver always passes exactly one non-null argument.
 */
package com.jalvevan.fieldservice.fcm;

import com.jalvevan.fieldservice.dao.GeneralMessage;
import com.jalvevan.fieldservice.dao.WorkOrderMessage;

public interface WorkOrderMessageHandler {
    void onNewWorkOrderMessage(WorkOrderMessage msg, GeneralMessage gralMsg);

}
