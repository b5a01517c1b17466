/*
 * Callback that receives the broadcast messages fetched for an action.
 */
package com.jalvevan.fieldservice.client;

import com.jalvevan.fieldservice.api.BroadcastMessages;

public interface GetBroadcastMessageHandler extends BasicHandler {
    void handleGetBroadcastMessageOk(int action, BroadcastMessages broadcastMessages);
}
