// Stand-in for the Realm library (see README, stubs/): one class's table, its fields and its rows.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {
    final Map<String, Class<?>> fields = new LinkedHashMap<>();
    String primaryKey;
    List<RealmObject> rows = new ArrayList<>();

    /**
     * Any field type is accepted here, whereas Realm throws IllegalArgumentException for a type it
     * does not support.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fields.containsKey(fieldName)) throw new IllegalArgumentException("Field already exists: " + fieldName);
        fields.put(fieldName, fieldType);
        if (Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY)) primaryKey = fieldName;
        return this;
    }

    static Field field(Object row, String name) {
        try {
            Field field = row.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("No field " + name + " in " + row.getClass().getSimpleName(), e);
        }
    }

    static Object value(Object row, String name) {
        try {
            return field(row, name).get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
