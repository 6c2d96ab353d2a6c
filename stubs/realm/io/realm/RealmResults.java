// Stand-in for the Realm library (see README, stubs/): the rows a query found.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The rows are fixed when the query runs, unlike Realm's results, which stay live as the table
 * changes.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmSchema store;
    private final List<E> rows;

    RealmResults(RealmSchema store, List<E> rows) {
        this.store = store;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public E first() {
        if (rows.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return rows.get(0);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> order = Comparator.comparing(row -> (Comparable) RealmObjectSchema.value(row, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        List<E> sorted = new ArrayList<>(rows);
        sorted.sort(sortOrder == Sort.ASCENDING ? order : order.reversed());
        return new RealmResults<>(store, sorted);
    }

    public boolean deleteAllFromRealm() {
        store.checkWrite();
        boolean deleted = !rows.isEmpty();
        for (E row : rows) row.deleteFromRealm();
        rows.clear();
        return deleted;
    }
}
