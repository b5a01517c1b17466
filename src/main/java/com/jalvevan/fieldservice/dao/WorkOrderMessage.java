/*
 * Realm model for a message attached to one work order through woId. It has the same shape as
 * GeneralMessage, but is keyed to a work order rather than to a dispatch value.
 */
package com.jalvevan.fieldservice.dao;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;

public class WorkOrderMessage extends RealmObject {

	@PrimaryKey
	private String id;
	/**
	 * Indexed, so a work order's messages can be fetched by woId without a full scan.
	 */
	@Index
	private String woId;
	/**
	 * Required fields reject null when the object is stored.
	 */
	@Required
	private String content;
	@Required
	private String sender;
	@Required
	private Date from;
	/**
	 * A primitive, so new messages start as unread.
	 */
	private boolean read;
	
	public WorkOrderMessage() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWoId() {
		return woId;
	}

	public void setWoId( String woId ) {
		this.woId = woId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public Date getFrom() {
		return from;
	}

	public void setFrom(Date from) {
		this.from = from;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
	
}
