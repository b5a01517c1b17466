/*
 * Realm record of per-work-order flags, keyed by work order id, holding whether the order is
 * geo-referenced.
 */
package com.jalvevan.fieldservice.dao;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class WorkOrderFlags extends RealmObject {

	@PrimaryKey
	private String woId;
	/**
	 * A primitive, so it stays false until set.
	 */
	private boolean geoReferenced;

	
	public WorkOrderFlags() {}


	public String getWoId() {
		return woId;
	}


	public void setWoId( String woId ) {
		this.woId = woId;
	}


	public boolean isGeoReferenced() {
		return geoReferenced;
	}


	public void setGeoReferenced( boolean geoReferenced ) {
		this.geoReferenced = geoReferenced;
	}

	
}
