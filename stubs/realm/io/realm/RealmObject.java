// Stand-in for the Realm library (see README, stubs/): the base of the app's models.
package io.realm;

public abstract class RealmObject {
    /** The store that manages this row; null for an object the app made itself. */
    RealmSchema store;

    public final void deleteFromRealm() {
        if (store == null) throw new IllegalStateException("This object is not managed by Realm.");
        store.checkWrite();
        store.table(getClass()).rows.remove(this);
        store = null;
    }
}
