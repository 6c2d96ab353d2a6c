/*
 * Realm-persisted entry holding a scan flag, a date and a log string. Each public accessor
 * delegates to the matching realmGet$ or realmSet$ method, which a Realm proxy overrides to work
 * on stored data, while unmanaged instances keep the values in these fields.
 */
package jp.quamerix.okica.machinaka.model;

import io.realm.LogDataRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * ホーム画面で表示する内容をパックしたもの
 */
public class LogData extends RealmObject implements LogDataRealmProxyInterface {

  /**
   * Defaults to false until setScan is called, and is read back through isScan.
   */
  private boolean isScan;
  private Date date;
  private String log;

  /**
   * コンストラクタ
   */
  public LogData() {
    // Realmのプロキシの場合はオブジェクトコンテキストを注入する
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  public boolean isScan() {
    return realmGet$isScan();
  }

  public void setScan(boolean scan) {
    realmSet$isScan(scan);
  }

  public Date getDate() {
    return realmGet$date();
  }

  public void setDate(Date date) {
    realmSet$date(date);
  }

  public String getLog() {
    return realmGet$log();
  }

  public void setLog(String log) {
    realmSet$log(log);
  }

  /**
   * These field-backed accessors are what runs when the object is not managed by Realm.
   */
  @Override
  public Date realmGet$date() {
    return date;
  }

  @Override
  public boolean realmGet$isScan() {
    return isScan;
  }

  @Override
  public String realmGet$log() {
    return log;
  }

  @Override
  public void realmSet$date(Date date) {
    this.date = date;
  }

  @Override
  public void realmSet$isScan(boolean isScan) {
    this.isScan = isScan;
  }

  @Override
  public void realmSet$log(String log) {
    this.log = log;
  }

}
