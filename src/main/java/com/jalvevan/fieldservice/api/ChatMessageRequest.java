/*
 * Immutable request carrying a work-order id, a message type and the content. All three final
 * fields are set once in the constructor and are only read afterwards.
 */
package com.jalvevan.fieldservice.api;

public class ChatMessageRequest {
    private final String wo2id;
    private final String msgType;
    private final String msgContent;

    public ChatMessageRequest(String wo2id, String msgType, String msgContent) {
        this.wo2id = wo2id;
        this.msgType = msgType;
        this.msgContent = msgContent;
    }

    public String getWo2id() {
        return wo2id;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getMsgContent() {
        return msgContent;
    }
}
