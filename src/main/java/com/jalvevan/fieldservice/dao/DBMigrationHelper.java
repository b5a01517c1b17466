/*
 * Realm migration that creates the GeneralMessage table when upgrading from a schema version below
 * 1. REALM_SCHEMA_VERSION is the version that RealmProvider's configuration declares.
 */
package com.jalvevan.fieldservice.dao;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;

import java.util.Date;

public class DBMigrationHelper implements RealmMigration {

    public final static long REALM_SCHEMA_VERSION = 1;

    private static final String TAG = "dlo-fs";

    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {
        Log.e(TAG, String.format("Migrating realm database from %d to %d", oldVersion, newVersion));

        // These fields must mirror GeneralMessage's annotations: id is the primary key, dispatch
        // is indexed, and content, sender and from are required. read is required, matching the
        // primitive boolean, which cannot hold null.
        if (oldVersion < 1) {
            // Version 1 adds the GeneralMessage table
        	RealmObjectSchema genMessagesSchema = 
        			realm.getSchema().create("GeneralMessage")
        				.addField("id", String.class, FieldAttribute.PRIMARY_KEY)
        				.addField("dispatch", String.class)
        				.addField("content", String.class, FieldAttribute.REQUIRED)
        				.addField("sender", String.class, FieldAttribute.REQUIRED)
        				.addField("from", Date.class, FieldAttribute.REQUIRED)
        				.addField("read", Boolean.class, FieldAttribute.REQUIRED);
        	
        	genMessagesSchema.addIndex("dispatch");
        }
    }
}
