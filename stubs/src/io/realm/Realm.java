// Stand-in for Realm's Java library (io.realm.Realm). It keeps the objects of each configuration in
// memory, by class and primary key, and saves them with Gson to one JSON file in the app's files
// folder after every committed transaction. Writes are serialized; a failed transaction is rolled
// back to the last commit; live results are refreshed after each commit.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    // Dates are kept as epoch milliseconds, so queries on them keep their precision.
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(d.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (j, t, c) -> new Date(j.getAsLong()))
            .create();

    private static Context context;
    private static final Map<String, Store> stores = new HashMap<>();

    final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        Realm.context = context;
    }

    public static Realm getInstance(RealmConfiguration config) {
        // Thrown here when init was not called; the real library fails earlier, when the
        // RealmConfiguration is built.
        if (context == null) throw new IllegalStateException("Call Realm.init(Context) before opening a Realm");
        synchronized (stores) {
            File file = new File(context.getFilesDir(), config.name);
            Store store = stores.get(file.getPath());
            if (store == null) {
                store = new Store(file, config);
                stores.put(file.getPath(), store);
            }
            return new Realm(store);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (store) {
            try {
                transaction.execute(this);
            } catch (RuntimeException e) {
                store.rollback();
                throw e;
            }
            store.commit();
        }
    }

    /** Stores a copy of an object whose primary key is not stored yet. */
    public void insert(RealmObject object) {
        checkOpen();
        // No write transaction is required here, unlike real Realm; a key already stored throws
        // IllegalArgumentException rather than RealmPrimaryKeyConstraintException.
        store.put(object, false);
    }

    /** Stores a copy of the object, replacing the one with the same primary key. */
    public void insertOrUpdate(RealmObject object) {
        checkOpen();
        // Works outside a transaction too, unlike real Realm, which throws IllegalStateException
        // there.
        store.put(object, true);
    }

    @Override
    public void close() {
        // Only marks this instance; real Realm counts open instances per thread and releases its
        // resources when the last one closes.
        closed = true;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed");
    }

    /**
     * Needs no write transaction, unlike the real deleteFromRealm.
     */
    static void delete(RealmObject object) {
        List<Store> all;
        synchronized (stores) {
            all = new ArrayList<>(stores.values());
        }
        for (Store store : all) {
            if (store.remove(object)) return;
        }
        throw new IllegalStateException("Only objects stored in a Realm can be deleted");
    }

    static Field field(Class<?> clazz, String name) {
        try {
            Field f = clazz.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Invalid field name: " + name, e);
        }
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object key(RealmObject object) {
        for (Field f : object.getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                f.setAccessible(true);
                return get(f, object);
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no @PrimaryKey field");
    }

    /** The objects of one configuration, and the live results that watch them. */
    static final class Store {
        private final File file;
        private final RealmConfiguration config;
        private final Map<Class<?>, Map<Object, RealmObject>> tables = new LinkedHashMap<>();
        final List<RealmResults<?>> live = new ArrayList<>();
        private String saved;

        Store(File file, RealmConfiguration config) {
            this.file = file;
            this.config = config;
            try {
                if (file.exists()) read(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException | ClassNotFoundException e) {
                if (!config.deleteRealmIfMigrationNeeded) throw new IllegalStateException("Cannot open " + file, e);
                tables.clear();
            }
            saved = toJson();
        }

        private void read(String json) throws ClassNotFoundException {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.get("schemaVersion").getAsLong() != config.schemaVersion) {
                // Any version mismatch fails, newer or older; real Realm throws
                // RealmMigrationNeededException and can run a RealmMigration, which this store
                // never does.
                throw new IllegalStateException("Migration is required");
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("objects").entrySet()) {
                Class<? extends RealmObject> clazz = Class.forName(e.getKey()).asSubclass(RealmObject.class);
                for (JsonElement o : e.getValue().getAsJsonArray()) {
                    RealmObject object = GSON.fromJson(o, clazz);
                    table(clazz).put(key(object), object);
                }
            }
        }

        private String toJson() {
            JsonObject objects = new JsonObject();
            for (Map.Entry<Class<?>, Map<Object, RealmObject>> t : tables.entrySet()) {
                JsonArray rows = new JsonArray();
                for (RealmObject o : t.getValue().values()) rows.add(GSON.toJsonTree(o));
                objects.add(t.getKey().getName(), rows);
            }
            JsonObject root = new JsonObject();
            root.addProperty("schemaVersion", config.schemaVersion);
            root.add("objects", objects);
            return GSON.toJson(root);
        }

        private Map<Object, RealmObject> table(Class<?> clazz) {
            return tables.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
        }

        synchronized void put(RealmObject object, boolean update) {
            Map<Object, RealmObject> table = table(object.getClass());
            Object key = key(object);
            if (!update && table.containsKey(key)) {
                throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
            for (Field f : object.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                if (f.isAnnotationPresent(Required.class) && get(f, object) == null) {
                    throw new IllegalArgumentException("Field '" + f.getName() + "' does not support null values");
                }
            }
            table.put(key, table.get(key) == object ? object : GSON.fromJson(GSON.toJsonTree(object), object.getClass()));
        }

        synchronized boolean remove(RealmObject object) {
            Map<Object, RealmObject> table = table(object.getClass());
            Object key = key(object);
            if (table.get(key) != object) return false;
            table.remove(key);
            return true;
        }

        synchronized <E> List<E> query(Class<E> clazz, Predicate<Object> test) {
            List<E> rows = new ArrayList<>();
            for (RealmObject o : table(clazz).values()) {
                if (test.test(o)) rows.add(clazz.cast(o));
            }
            return rows;
        }

        synchronized void commit() {
            saved = toJson();
            try {
                // Writes JSON with Gson, not the real Realm file format, so these files are not
                // interchangeable with the library's.
                Files.write(file.toPath(), saved.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
            for (RealmResults<?> results : live) results.post(false);
        }

        synchronized void rollback() {
            tables.clear();
            try {
                read(saved);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
