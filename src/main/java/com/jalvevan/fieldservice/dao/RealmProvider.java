/*
 * Holds the single Realm configuration that every getInstance call opens.
 */
package com.jalvevan.fieldservice.dao;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class RealmProvider {
	
	private static final String realmName = "field-service";
	
	private static final RealmConfiguration config = new RealmConfiguration.Builder()
			.name(realmName)
			.schemaVersion( DBMigrationHelper.REALM_SCHEMA_VERSION )
			.deleteRealmIfMigrationNeeded()
			.build();
	
	public static Realm getInstance() {
		return Realm.getInstance( config );
	}
}
