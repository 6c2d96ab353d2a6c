/*
 * Realm-persisted pair of a name and a service string with no primary key, so several records may
 * share the same values. Accessors route through realmGet$ and realmSet$, letting a Realm proxy
 * read and write stored data while an unmanaged Shop keeps its values in its fields.
 */
package jp.quamerix.okica.machinaka.model;

import io.realm.RealmObject;
import io.realm.ShopRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * MerchantCodeに対応した施設マスタの名称を管理する
 */
public class Shop extends RealmObject implements ShopRealmProxyInterface {
    private String name;
    private String service;

    /**
     * Injection applies only to a Realm proxy instance.
     */
    public Shop() {
        // Realmのプロキシの場合はオブジェクトコンテキストを注入する
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getService() {
        return realmGet$service();
    }

    public void setService(String service) {
        realmSet$service(service);
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$service() {
        return service;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$service(String service) {
        this.service = service;
    }
}
