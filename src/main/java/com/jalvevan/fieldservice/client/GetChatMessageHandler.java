/*
 * Callback that receives the chat messages fetched for an action.
 */
package com.jalvevan.fieldservice.client;

import com.jalvevan.fieldservice.api.ChatMessages;

public interface GetChatMessageHandler extends BasicHandler {
    void handleGetChatMessageOk(int action, ChatMessages chatMessages);
}
