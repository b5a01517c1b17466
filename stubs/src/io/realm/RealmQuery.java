// Stand-in for Realm's Java library (io.realm.RealmQuery): filters the stored objects of one class
// by comparing the named fields, read by reflection. findFirst returns the stored object itself,
// so changes made to it inside a transaction are saved.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    final Realm.Store store;
    private final Class<E> clazz;
    private Predicate<Object> test = o -> true;

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return where(fieldName, v -> v != null && ((Date) v).compareTo(value) >= 0);
    }

    private RealmQuery<E> where(String fieldName, Predicate<Object> condition) {
        Field field = Realm.field(clazz, fieldName);
        test = test.and(o -> condition.test(Realm.get(field, o)));
        return this;
    }

    List<E> run() {
        return store.query(clazz, test);
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        // This list is fixed unless watched; Realm's results also update after each commit on a
        // Looper thread.
        return new RealmResults<>(this, run());
    }

    /** The results stay empty until the first delivery, posted to this thread's Looper. */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = new RealmResults<>(this, new ArrayList<>());
        results.watch(true);
        return results;
    }

    public long count() {
        return run().size();
    }
}
