// Stand-in for Realm's Java library (io.realm.RealmResults): a list of query results. Results that
// are watched (findAllAsync or a change listener) re-run their query after each commit, and their
// listeners are called on the Looper of the thread that made them, with the rows inserted and
// changed since the last delivery; the first delivery of findAllAsync reports no ranges.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final Handler handler = Looper.myLooper() == null ? null : new Handler(Looper.myLooper());
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private List<E> rows;
    // Primary key -> JSON of each row at the last delivery, in result order.
    private Map<Object, String> snapshot = new LinkedHashMap<>();

    RealmResults(RealmQuery<E> query, List<E> rows) {
        this.query = query;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        watch(false);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        synchronized (query.store) {
            query.store.live.remove(this);
        }
    }

    void watch(boolean initial) {
        if (handler == null) throw new IllegalStateException("Live results need a thread with a Looper");
        synchronized (query.store) {
            if (!query.store.live.contains(this)) query.store.live.add(this);
            if (initial) post(true);
        }
    }

    /** Called with the store locked: takes the current rows and hands them to the Looper. */
    void post(boolean initial) {
        List<E> now = query.run();
        Map<Object, String> state = new LinkedHashMap<>();
        for (E o : now) state.put(Realm.key(o), Realm.GSON.toJson(o));
        handler.post(() -> deliver(now, state, initial));
    }

    private void deliver(List<E> now, Map<Object, String> state, boolean initial) {
        List<Integer> inserted = new ArrayList<>();
        List<Integer> changed = new ArrayList<>();
        int i = 0;
        for (Map.Entry<Object, String> e : state.entrySet()) {
            String before = snapshot.get(e.getKey());
            if (before == null) inserted.add(i);
            else if (!before.equals(e.getValue())) changed.add(i);
            i++;
        }
        // A deletion only triggers the call; no deletion ranges are passed, unlike Realm.
        boolean deleted = snapshot.size() + inserted.size() != state.size();
        rows = now;
        snapshot = state;
        if (initial) {
            inserted.clear();
            changed.clear();
        } else if (inserted.isEmpty() && changed.isEmpty() && !deleted) {
            return;
        }
        OrderedCollectionChangeSet changeSet = new OrderedCollectionChangeSet(inserted, changed);
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this, changeSet);
        }
    }
}
