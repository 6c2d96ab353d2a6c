/*
 * Realm-persisted record meant for sending to a server. It is keyed by a long timestamp and holds
 * id, idm, datetime text, an int match value and a match log string. Public accessors delegate to
 * realmGet$ and realmSet$, so a Realm proxy can redirect them to stored data, while unmanaged
 * instances use the fields.
 */
package jp.quamerix.okica.machinaka.model;

import io.realm.RealmObject;
import io.realm.RetryDataRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * サーバー送信用の送信データ構造
 */
public class RetryData extends RealmObject implements RetryDataRealmProxyInterface {
    /**
     * Realm requires primary key values to be unique within RetryData. Inserting a second object
     * with an existing timestamp fails with copyToRealm and replaces the stored row with
     * copyToRealmOrUpdate.
     */
    @PrimaryKey
    private long timestamp;
    private String id;
    private String idm;
    /**
     * datetime is kept as text, separate from timestamp, and nothing here checks that the two
     * agree.
     */
    private String datetime;
    private int match;
    private String matchlog;

    public RetryData() {
        // Realmのプロキシの場合はオブジェクトコンテキストを注入する
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    /**
     * Set this before the object is stored, because Realm does not allow changing the primary key
     * of a managed object.
     */
    public void setTimestamp(long timestamp) {
        realmSet$timestamp(timestamp);
    }

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public String getIdm() {
        return realmGet$idm();
    }

    public void setIdm(String idm) {
        realmSet$idm(idm);
    }

    public String getDatetime() {
        return realmGet$datetime();
    }

    public void setDatetime(String datetime) {
        realmSet$datetime(datetime);
    }

    public int getMatch() {
        return realmGet$match();
    }

    public void setMatch(int match) {
        realmSet$match(match);
    }

    public String getMatchlog() {
        return realmGet$matchlog();
    }

    public void setMatchlog(String matchlog) {
        realmSet$matchlog(matchlog);
    }

    @Override
    public String realmGet$datetime() {
        return datetime;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$idm() {
        return idm;
    }

    @Override
    public int realmGet$match() {
        return match;
    }

    @Override
    public String realmGet$matchlog() {
        return matchlog;
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public void realmSet$datetime(String datetime) {
        this.datetime = datetime;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$idm(String idm) {
        this.idm = idm;
    }

    @Override
    public void realmSet$match(int match) {
        this.match = match;
    }

    @Override
    public void realmSet$matchlog(String matchlog) {
        this.matchlog = matchlog;
    }

    @Override
    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
