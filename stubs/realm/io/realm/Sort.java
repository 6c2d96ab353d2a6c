// Stand-in for the Realm library (see README, stubs/).
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
