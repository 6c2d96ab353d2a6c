// Stand-in for the accessor interface that Realm's annotation processor makes (see README, stubs/).
package io.realm;

import java.util.Date;

public interface OKUserRealmProxyInterface {
    Date realmGet$date();
    String realmGet$idm();
    void realmSet$date(Date date);
    void realmSet$idm(String idm);
}
