// Stand-in for Realm's Java library (io.realm.RealmMigration): a schema upgrade step. This
// stand-in never runs one (the app sets none; see RealmConfiguration).
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
