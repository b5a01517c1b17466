package com.jalvevan.fieldservice.api;

import java.util.List;

/**
 * Wrapper {"messages":[...]} of work order chat messages.
 */
public class ChatMessages {
    private List<ChatMessage> messages;

    /**
     * Null unless the field was filled; check it before iterating.
     */
    public List<ChatMessage> getMessages() {
        return messages;
    }
}
