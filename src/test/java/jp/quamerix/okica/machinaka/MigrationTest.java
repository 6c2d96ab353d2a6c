/*
 * Checks that a store written at schema version 0 still opens once MainActivity starts, keeping
 * its AllUser and OKUser rows while shops load and a scan is logged. The test writes the old store
 * itself through a default configuration set to version 0 and closes it, and only then starts the
 * app.
 */
package jp.quamerix.okica.machinaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Calendar;
import java.util.Date;

import jp.quamerix.okica.machinaka.model.AllUser;
import jp.quamerix.okica.machinaka.model.LogData;
import jp.quamerix.okica.machinaka.model.OKUser;
import jp.quamerix.okica.machinaka.model.Shop;
import jp.quamerix.okica.machinaka.stubs.ShadowNfcF;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MigrationTest extends AppTest {

    @Test
    public void version0StoreIsUpgradedAndKeepsItsRows() throws Exception {
        // Realm.init must run before a configuration can be built or set as the default.
        Realm.init(app);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().schemaVersion(0).build());
        Realm old = Realm.getDefaultInstance();
        old.beginTransaction();
        AllUser allUser = new AllUser();
        allUser.setIdm("OLD");
        allUser.setDate(new Date());
        old.copyToRealm(allUser);
        OKUser okUser = new OKUser();
        okUser.setIdm("OLD");
        okUser.setDate(new Date());
        old.copyToRealm(okUser);
        old.commitTransaction();
        old.close();

        ActivityController<MainActivity> main = startMain("S001");
        // Two shops from the server's data show that the store accepts new rows after the upgrade.
        assertEquals(2, all(Shop.class).size());
        ShadowNfcF.putBlocks(ScanTest.IDM, ScanTest.SF_LOG, ScanTest.sfLog(0, sfRecord(Calendar.getInstance(), 1, 1)));
        main.newIntent(tap(ScanTest.IDM));
        assertTrue(all(LogData.class).first().getLog().startsWith("スキャン成功"));
        assertEquals("OLD", all(AllUser.class).first().getIdm());
        assertEquals("OLD", all(OKUser.class).first().getIdm());
    }
}
