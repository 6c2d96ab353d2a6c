// Stand-in for the Realm library (see README, stubs/): the stand-in makes no proxy classes, so nothing implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
