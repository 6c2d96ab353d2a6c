/*
 * Base for every Robolectric test here: before each test it makes NFC present and enabled, starts
 * ServerStandIn with its DATA set and resets ShadowNfcF, and after each test it stops the server.
 * Subclasses drive the app through startMain, openResult and tap, poll background work with
 * waitFor, read Realm with all, and build card blocks with sfRecord and gateRecord.
 */
package jp.quamerix.okica.machinaka;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import jp.quamerix.okica.machinaka.stubs.ServerStandIn;
import jp.quamerix.okica.machinaka.stubs.ShadowNfcF;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The host every test shares: NFC on, the server stand-in up, and helpers to drive the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startHost() throws Exception {
        // The feature flag, hardware flag and enabled state are all set here, so a test can switch
        // one off afterwards to reach MainActivity's NFC failure paths.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        ServerStandIn.start(ServerStandIn.DATA);
        ShadowNfcF.reset();
    }

    @After
    public void stopServer() {
        ServerStandIn.stop();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("MC_MACHINAKA", Context.MODE_PRIVATE);
    }

    /** MainActivity logged in as id, once its shop refresh (loader 0) has finished. */
    ActivityController<MainActivity> startMain(String id) throws InterruptedException {
        // commit writes synchronously, so the ID is stored before MainActivity's onCreate reads
        // it.
        prefs().edit().putString("LOGIN_ID", id).commit();
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Polling is needed because the shop request runs on a background thread that one idle
        // pass would not wait for.
        waitFor(() -> main.get().getLoaderManager().getLoader(0) == null);
        return main;
    }

    /** ResultActivity as a scan starts it. */
    ResultActivity openResult(String idm, int match, byte[] matchLog) {
        Intent intent = new Intent(app, ResultActivity.class).putExtra("USER_ID", idm).putExtra("MATCH", match)
                .putExtra("MATCH_LOG", matchLog);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 10-second deadline in nanoseconds; a condition still false by then fails the test with
        // "timed out".
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Idling the main looper runs posted loader callbacks and UI work between checks, and
            // the short sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static <E extends RealmObject> RealmResults<E> all(Class<E> clazz) {
        return Realm.getDefaultInstance().where(clazz).findAll();
    }

    static Intent tap(byte[] idm) {
        Bundle extras = new Bundle();
        extras.putByteArray(NfcF.EXTRA_SC, new byte[] {(byte) 0x88, (byte) 0xB4});
        extras.putByteArray(NfcF.EXTRA_PMM, new byte[8]);
        // The tag lists only the NfcF technology and carries a system code and an eight-byte PMm
        // in its extras; idm may be null to exercise a missing IDm.
        Tag tag = Tag.createMockTag(idm, new int[] {TagTechnology.NFC_F}, new Bundle[] {extras}, 0L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** An SF log block dated day with the given fare kind byte and kind code (1 monorail, 2 bus, 3 other). */
    static byte[] sfRecord(Calendar day, int fareKind, int kindCode) {
        byte[] block = new byte[16];
        block[1] = (byte) fareKind;
        // Date packed as a 7-bit year since 2000, 4-bit month and 5-bit day: 2026-12-15 gives
        // 26<<9 | 12<<5 | 15 = 0x358F, so bytes 4 and 5 are 0x35 and 0x8F.
        int date = (day.get(Calendar.YEAR) - 2000) << 9 | (day.get(Calendar.MONTH) + 1) << 5 | day.get(Calendar.DATE);
        block[4] = (byte) (date >> 8);
        block[5] = (byte) date;
        // The kind code sits in the top two bits of byte 15: codes 1, 2 and 3 give 0x40, 0x80 and
        // 0xC0.
        block[15] = (byte) (kindCode << 6);
        return block;
    }

    /** A gate record block at day's date and time (hour and minute in BCD), commuter pass or not. */
    static byte[] gateRecord(Calendar day, boolean commuterPass) {
        byte[] block = new byte[16];
        // Byte 0 marks the record type: 0x40 for a commuter pass, 0x20 otherwise.
        block[0] = (byte) (commuterPass ? 0x40 : 0x20);
        int date = (day.get(Calendar.YEAR) - 2000) << 9 | (day.get(Calendar.MONTH) + 1) << 5 | day.get(Calendar.DATE);
        block[6] = (byte) (date >> 8);
        block[7] = (byte) date;
        // Hour and minute in BCD, one decimal digit per nibble: 08:05 gives 0x08 and 0x05, 23:59
        // gives 0x23 and 0x59.
        block[8] = (byte) (day.get(Calendar.HOUR_OF_DAY) / 10 << 4 | day.get(Calendar.HOUR_OF_DAY) % 10);
        block[9] = (byte) (day.get(Calendar.MINUTE) / 10 << 4 | day.get(Calendar.MINUTE) % 10);
        return block;
    }
}
