package com.jalvevan.fieldservice.client;

import com.jalvevan.fieldservice.api.ChatMessages;

/**
 * Callback for a sent chat message, with the messages the server stored; null, or without a
 * list, when the reply held none.
 */
public interface PutChatMessageHandler extends BasicHandler {
    /**
     * Check chatMessages and its getMessages for null before reading them.
     */
    void handlePutChatMessageOk(int action, ChatMessages chatMessages);
}
