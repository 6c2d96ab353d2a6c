// Stand-in for the accessor interface that Realm's annotation processor makes (see README, stubs/).
package io.realm;

public interface ShopRealmProxyInterface {
    String realmGet$name();
    String realmGet$service();
    void realmSet$name(String name);
    void realmSet$service(String service);
}
