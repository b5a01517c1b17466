/*
 * Carries one broadcast message as a plain bean and converts to and from GeneralMessage. The
 * constructor copies the id, sender, content, dispatch and read flag, and turns the Date from
 * getFrom into epoch milliseconds. asGeneralMessage rebuilds the Date from ts, so a round trip
 * keeps the time to the millisecond.
 */
package com.jalvevan.fieldservice.api;

import com.jalvevan.fieldservice.dao.GeneralMessage;

import java.util.Date;

public class BroadcastMessage {
    private String msgID;
    private long ts;
    private String message;
    private String dispatch;
    private String sender;
    private boolean read;

    public BroadcastMessage() {
    }

    public BroadcastMessage(GeneralMessage message) {
        this.msgID = message.getId();
        // getFrom must not return null, because getTime is called on its result directly.
        this.ts = message.getFrom().getTime();
        this.sender = message.getSender();
        this.message = message.getContent();
        this.dispatch = message.getDispatch();
        this.read = message.isRead();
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

    public String getDispatch() {
        return dispatch;
    }

    public void setDispatch(String dispatch) {
        this.dispatch = dispatch;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public GeneralMessage asGeneralMessage() {
        GeneralMessage m = new GeneralMessage();
        m.setContent(this.message);
        m.setDispatch(this.dispatch);
        m.setId(this.msgID);
        m.setFrom(new Date(this.ts));
        m.setSender(this.dispatch);
        // The result is always unread, whatever the read field holds. For example, a message built
        // from a read GeneralMessage comes back unread.
        m.setRead(false);
        return m;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
