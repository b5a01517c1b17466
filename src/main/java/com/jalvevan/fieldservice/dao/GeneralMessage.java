/*
 * Realm model for a message tied to a dispatch value rather than to a work order. Its columns must
 * stay in step with the table that DBMigrationHelper creates for schema version 1.
 */
package com.jalvevan.fieldservice.dao;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;

public class GeneralMessage extends RealmObject {

	@PrimaryKey
	private String id;
	/**
	 * Indexed, so lookups by dispatch do not scan the whole table.
	 */
	@Index
	private String dispatch;
	@Required
	private String content;
	@Required
	private String sender;
	/**
	 * Required, so a message cannot be stored without a date.
	 */
	@Required
	private Date from;
	/**
	 * A primitive, so new messages start as unread (false).
	 */
	private boolean read;
	
	public GeneralMessage() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getDispatch() {
		return dispatch;
	}

	public void setDispatch(String dispatch) {
		this.dispatch = dispatch;
	}
	
}
