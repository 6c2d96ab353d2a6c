/*
 * Realm-persisted record pairing an idm string with a date. Its public getters and setters go
 * through the realmGet$ and realmSet$ accessors, so a Realm proxy subclass can override those
 * accessors to read and write the database, while an unmanaged instance uses the plain fields.
 */
package jp.quamerix.okica.machinaka.model;

import io.realm.AllUserRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * ALL-USERSサービスの契約者用のデータ構造
 */
public class AllUser extends RealmObject implements AllUserRealmProxyInterface {
    private String idm;
    private Date date;

    /**
     * Only a proxy instance needs its object context injected; a plain new AllUser skips this
     * step.
     */
    public AllUser() {
        // Realmのプロキシの場合はオブジェクトコンテキストを注入する
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getIdm() {
        return realmGet$idm();
    }

    public void setIdm(String idm) {
        realmSet$idm(idm);
    }

    public Date getDate() {
        return realmGet$date();
    }

    public void setDate(Date date) {
        realmSet$date(date);
    }

    @Override
    public Date realmGet$date() {
        return date;
    }

    @Override
    public String realmGet$idm() {
        return idm;
    }

    @Override
    public void realmSet$date(Date date) {
        this.date = date;
    }

    @Override
    public void realmSet$idm(String idm) {
        this.idm = idm;
    }
}
