// Stand-in for the Realm library (see README, stubs/): one store, its schema version and its tables.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealmSchema {
    long version;
    boolean upgraded;
    final Map<String, RealmObjectSchema> tables = new HashMap<>();
    /** Each table's rows as the open write transaction found them; null outside a transaction. */
    Map<String, List<RealmObject>> snapshot;

    RealmSchema(long version) {
        this.version = version;
    }

    public RealmObjectSchema create(String className) {
        if (tables.containsKey(className)) throw new IllegalArgumentException("Class already exists: " + className);
        RealmObjectSchema table = new RealmObjectSchema();
        tables.put(className, table);
        return table;
    }

    /** A store new at its version makes a class's table on first use; an upgraded one has only what its migration made. */
    RealmObjectSchema table(Class<?> clazz) {
        RealmObjectSchema table = tables.get(clazz.getSimpleName());
        if (table != null) return table;
        if (upgraded) throw new IllegalStateException(clazz.getSimpleName() + " is not part of the schema: a migration is needed.");
        table = create(clazz.getSimpleName());
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            table.addField(field.getName(), field.getType(), field.isAnnotationPresent(PrimaryKey.class)
                    ? new FieldAttribute[]{FieldAttribute.PRIMARY_KEY} : new FieldAttribute[0]);
        }
        return table;
    }

    void checkWrite() {
        if (snapshot == null) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }
}
