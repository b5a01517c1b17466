// Stand-in for Realm's Java library (io.realm.RealmObject): the base of the stored model classes,
// which stay plain beans; deleteFromRealm removes this stored object from its Realm.
package io.realm;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
