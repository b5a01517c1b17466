/*
 * Carries the parsed broadcast list; getMessages returns the very list object the field holds.
 */
package com.jalvevan.fieldservice.api;

import java.util.List;

/**
 * Wrapper {"messages":[...]} of broadcast messages.
 */
public class BroadcastMessages {
    private List<BroadcastMessage> messages;

    public List<BroadcastMessage> getMessages() {
        return messages;
    }
}
