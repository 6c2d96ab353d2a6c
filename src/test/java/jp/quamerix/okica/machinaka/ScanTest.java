/*
 * Tests what MainActivity does with a tapped card: which records yield a MATCH of 1, 2 or -1 in
 * the intent that starts ResultActivity, what MATCH_LOG carries, and which log line each failed
 * read writes. scan stores the given blocks for IDM under the SF log and gate services, taps the
 * card and returns the started intent; sfLog lays records into a 20-block card image.
 */
package jp.quamerix.okica.machinaka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.quamerix.okica.machinaka.model.LogData;
import jp.quamerix.okica.machinaka.stubs.ShadowNfcF;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ScanTest extends AppTest {
    static final byte[] IDM = {0x01, 0x2E, 0x3F, 0x40, 0x50, 0x60, 0x70, (byte) 0x80};
    /**
     * Service codes under which ShadowNfcF keeps the SF log blocks and the gate block.
     */
    static final int SF_LOG = 0x028F;
    static final int GATE = 0x050F;

    private final Calendar today = Calendar.getInstance();
    private final Calendar yesterday = Calendar.getInstance();
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        yesterday.add(Calendar.DATE, -1);
        main = startMain("S001");
    }

    @Test
    public void todaysSfRecordStartsAnOkResult() {
        Intent result = scan(sfLog(0, sfRecord(today, 1, 1)), gateRecord(yesterday, false));
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // USER_ID is the IDm as uppercase hex, two digits per byte.
        assertEquals("012E3F4050607080", result.getStringExtra("USER_ID"));
        assertEquals(1, result.getIntExtra("MATCH", 0));
        byte[] matchLog = result.getByteArrayExtra("MATCH_LOG");
        // MATCH_LOG carries the matched 16-byte block after 13 leading bytes.
        assertArrayEquals(sfRecord(today, 1, 1), Arrays.copyOfRange(matchLog, 13, 29));
        LogData log = all(LogData.class).first();
        assertTrue(log.isScan());
        assertTrue(log.getLog().startsWith("スキャン成功"));
    }

    @Test
    public void matchFollowsTheGateRecordThenBlocks10To19() {
        Intent gate = scan(sfLog(0, sfRecord(yesterday, 1, 1)), gateRecord(today, false));
        assertEquals(1, gate.getIntExtra("MATCH", 0));
        assertEquals(16 + 13, gate.getByteArrayExtra("MATCH_LOG").length);
        Intent commuter = scan(sfLog(0, sfRecord(yesterday, 1, 1)), gateRecord(today, true));
        assertEquals(2, commuter.getIntExtra("MATCH", 0));
        assertNull(commuter.getByteArrayExtra("MATCH_LOG"));
        // A record for today in block 12, fetched by the second read, still gives 1 even though
        // the gate record is a commuter pass for today.
        assertEquals(1, scan(sfLog(12, sfRecord(today, 6, 2)), gateRecord(today, true)).getIntExtra("MATCH", 0));
        // A today record with fare kind 2 does not count, so with a gate record from yesterday the
        // result is -1.
        assertEquals(-1, scan(sfLog(0, sfRecord(today, 2, 1)), gateRecord(yesterday, false)).getIntExtra("MATCH", 0));
    }

    @Test
    public void failedReadsAreLoggedWithoutAResult() {
        // The five intents below map in order to the five expected log lines: no tag, a tag with
        // no IDm, a card with no blocks, a card with only a gate record, and an intent with the
        // TAG_DISCOVERED action.
        main.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
        main.newIntent(tap(null));
        main.newIntent(tap(IDM));
        ShadowNfcF.putBlocks(IDM, GATE, gateRecord(today, false));
        main.newIntent(tap(IDM));
        main.newIntent(tap(IDM).setAction(NfcAdapter.ACTION_TAG_DISCOVERED));
        List<String> logs = new ArrayList<>();
        for (LogData log : all(LogData.class)) logs.add(log.getLog());
        assertEquals(List.of("スキャン失敗：タグ取得失敗", "スキャン失敗：IDm取得失敗", "スキャン失敗:Tag was lost.",
                "スキャン失敗：SFログデータ取得失敗", "スキャン失敗:Read Without Encryption Command Error"), logs);
        // None of the failures starts ResultActivity.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /** Scans a card holding these SF log blocks and gate record; the intent that starts ResultActivity. */
    private Intent scan(byte[][] sfBlocks, byte[] gate) {
        ShadowNfcF.putBlocks(IDM, SF_LOG, sfBlocks);
        ShadowNfcF.putBlocks(IDM, GATE, gate);
        main.newIntent(tap(IDM));
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** A card's 20 SF log blocks: records from block first on, the rest unused (all zero). */
    static byte[][] sfLog(int first, byte[]... records) {
        byte[][] blocks = new byte[20][16];
        // Records are placed by reference from block first onward: sfLog(12, r) puts r in block 12
        // and leaves the other 19 blocks zero. More than 20 - first records throws
        // IndexOutOfBoundsException.
        System.arraycopy(records, 0, blocks, first, records.length);
        return blocks;
    }
}
