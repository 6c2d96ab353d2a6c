// Stand-in for the accessor interface that Realm's annotation processor makes (see README, stubs/).
package io.realm;

import java.util.Date;

public interface LogDataRealmProxyInterface {
    Date realmGet$date();
    boolean realmGet$isScan();
    String realmGet$log();
    void realmSet$date(Date date);
    void realmSet$isScan(boolean isScan);
    void realmSet$log(String log);
}
