// Stand-in for Realm's Java library (io.realm.DynamicRealm): the Realm a migration works on; here
// it only holds the schema the migration describes.
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
