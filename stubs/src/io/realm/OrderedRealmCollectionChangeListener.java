// Stand-in for Realm's Java library (io.realm.OrderedRealmCollectionChangeListener): called with
// the refreshed results and what changed in them.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
