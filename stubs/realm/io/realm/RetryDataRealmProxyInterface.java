// Stand-in for the accessor interface that Realm's annotation processor makes (see README, stubs/).
package io.realm;

public interface RetryDataRealmProxyInterface {
    String realmGet$datetime();
    String realmGet$id();
    String realmGet$idm();
    int realmGet$match();
    String realmGet$matchlog();
    long realmGet$timestamp();
    void realmSet$datetime(String datetime);
    void realmSet$id(String id);
    void realmSet$idm(String idm);
    void realmSet$match(int match);
    void realmSet$matchlog(String matchlog);
    void realmSet$timestamp(long timestamp);
}
