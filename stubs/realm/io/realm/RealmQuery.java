// Stand-in for the Realm library (see README, stubs/): a query that narrows a table's rows by field name.
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final RealmSchema store;
    private final List<E> rows;

    @SuppressWarnings("unchecked")
    RealmQuery(RealmSchema store, Class<E> clazz) {
        this.store = store;
        this.rows = new ArrayList<>((List<E>) store.table(clazz).rows);
    }

    /**
     * A field of another type simply matches nothing here, while Realm throws
     * IllegalArgumentException for the type mismatch.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        rows.removeIf(row -> !Objects.equals(RealmObjectSchema.value(row, fieldName), value));
        return this;
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        rows.removeIf(row -> {
            Date date = (Date) RealmObjectSchema.value(row, fieldName);
            return date == null || !date.after(value);
        });
        return this;
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        rows.removeIf(row -> {
            Date date = (Date) RealmObjectSchema.value(row, fieldName);
            return date == null || !date.before(value);
        });
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, rows);
    }
}
