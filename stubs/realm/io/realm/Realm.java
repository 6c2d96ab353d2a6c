// Stand-in for the Realm library (see README, stubs/): the real core is a native library for Android devices only.
// Every Realm on the same file shares one in-memory store (a RealmSchema) for the life of the process.
package io.realm;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Instances work from any thread in this stub, while Realm throws IllegalStateException when an
 * instance is used off the thread that opened it.
 */
public class Realm {
    private static final Map<String, RealmSchema> STORES = new HashMap<>();
    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    private final RealmSchema store;
    private boolean closed;

    private Realm(RealmSchema store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
    }

    static synchronized File filesDir() {
        if (filesDir == null) throw new IllegalStateException("Call Realm.init(Context) first.");
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /** Opens the default file; a store of an older schema version is migrated first. */
    public static synchronized Realm getDefaultInstance() {
        RealmConfiguration config = defaultConfiguration;
        if (config == null) throw new IllegalStateException("No default configuration is set.");
        RealmSchema store = STORES.get(config.path);
        if (store == null) {
            store = new RealmSchema(config.schemaVersion);
            STORES.put(config.path, store);
        }
        // Only a lower stored version is handled; a store above the configured version opens
        // unchanged here, where Realm throws IllegalArgumentException.
        if (store.version < config.schemaVersion) {
            config.migration.migrate(new DynamicRealm(store), store.version, config.schemaVersion);
            store.version = config.schemaVersion;
            store.upgraded = true;
        }
        return new Realm(store);
    }

    public void beginTransaction() {
        RealmSchema store = open();
        if (store.snapshot != null) throw new IllegalStateException("The Realm is already in a write transaction.");
        store.snapshot = new HashMap<>();
        for (Map.Entry<String, RealmObjectSchema> table : store.tables.entrySet()) {
            store.snapshot.put(table.getKey(), new ArrayList<>(table.getValue().rows));
        }
    }

    public void commitTransaction() {
        open().checkWrite();
        store.snapshot = null;
    }

    /** Puts every table back as it was when the transaction began. */
    public void cancelTransaction() {
        open().checkWrite();
        for (Map.Entry<String, RealmObjectSchema> table : store.tables.entrySet()) {
            List<RealmObject> rows = store.snapshot.get(table.getKey());
            table.getValue().rows = rows != null ? rows : new ArrayList<RealmObject>();
        }
        store.snapshot = null;
    }

    public boolean isInTransaction() {
        return open().snapshot != null;
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        return copy(object, false);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return copy(object, true);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(open(), clazz);
    }

    public void close() {
        closed = true;
    }

    private RealmSchema open() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed.");
        return store;
    }

    /** Stores a managed copy holding the table's fields; a row with the same primary key is refused or replaced. */
    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copy(E object, boolean update) {
        open().checkWrite();
        RealmObjectSchema table = store.table(object.getClass());
        if (update && table.primaryKey == null) {
            throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no primary key.");
        }
        E copy;
        try {
            copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (String name : table.fields.keySet()) {
                Field field = RealmObjectSchema.field(object, name);
                field.set(copy, field.get(object));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + object.getClass().getSimpleName(), e);
        }
        copy.store = store;
        if (table.primaryKey != null) {
            Object key = RealmObjectSchema.value(copy, table.primaryKey);
            for (int i = 0; i < table.rows.size(); i++) {
                if (Objects.equals(RealmObjectSchema.value(table.rows.get(i), table.primaryKey), key)) {
                    if (!update) throw new IllegalArgumentException("Primary key value already exists: " + key);
                    table.rows.set(i, copy);
                    return copy;
                }
            }
        }
        table.rows.add(copy);
        return copy;
    }
}
