/*
 * Carries one work-order chat message as a plain bean and converts to and from WorkOrderMessage.
 * The constructor copies the id, sender, content and work-order id, and turns the Date from
 * getFrom into epoch milliseconds. asWorkOrderMessage rebuilds a Date from those milliseconds and
 * always marks the result read.
 */
package com.jalvevan.fieldservice.api;

import com.jalvevan.fieldservice.dao.WorkOrderMessage;

import java.util.Date;

public class ChatMessage {
    private String msgID;
    private long ts;
    private String message;
    private String username;
    private String wo2id;

    public ChatMessage() {
    }

    /**
     * getFrom must return a non-null Date, since getTime is called on it directly.
     */
    public ChatMessage(WorkOrderMessage message) {
        this.msgID = message.getId();
        this.ts = message.getFrom().getTime();
        this.username = message.getSender();
        this.message = message.getContent();
        this.wo2id = message.getWoId();
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getWo2id() {
        return wo2id;
    }

    public void setWo2id(String wo2id) {
        this.wo2id = wo2id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public WorkOrderMessage asWorkOrderMessage() {
        WorkOrderMessage m = new WorkOrderMessage();
        m.setContent(this.message);
        m.setWoId(this.wo2id);
        m.setId(this.msgID);
        m.setFrom(new Date(this.ts));
        m.setSender(this.username);
        // Marked read in every case, because this type has no read field to copy.
        m.setRead(true);
        return m;
    }
}
