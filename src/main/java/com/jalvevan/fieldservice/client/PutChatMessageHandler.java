package com.jalvevan.fieldservice.client;

import com.jalvevan.fieldservice.api.ChatMessages;

/**
 * Callback for a sent chat message, with the messages the server stored.
 */
public interface PutChatMessageHandler extends BasicHandler {
    void handlePutChatMessageOk(int action, ChatMessages chatMessages);
}
