package jp.quamerix.okica.machinaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.quamerix.okica.machinaka.model.LogData;
import jp.quamerix.okica.machinaka.model.RetryData;
import jp.quamerix.okica.machinaka.stubs.ServerStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SendTest extends AppTest {
    /**
     * Expected back as matchlog when match is 1, Base64-encoded with NO_WRAP and so without line
     * breaks; a match-2 record has matchlog missing or null.
     */
    private static final byte[] MATCH_LOG = {0x1D, 0x07, 0x01, 0x02};

    @Before
    public void start() throws Exception {
        startMain("S001");
    }

    @Test
    public void scanIsSentAndLogged() throws Exception {
        openResult("CARD1", 1, MATCH_LOG);
        waitFor(() -> ServerStandIn.RECORDS.size() == 1);
        JSONObject record = ServerStandIn.RECORDS.get(0);
        assertEquals("S001", record.getString("id"));
        assertEquals("CARD1", record.getString("idm"));
        assertTrue(record.getString("datetime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(1, record.getInt("match"));
        assertEquals(Base64.encodeToString(MATCH_LOG, Base64.NO_WRAP), record.getString("matchlog"));
        LogData log = all(LogData.class).first();
        assertTrue(!log.isScan() && log.getLog().contains("\"idm\": \"CARD1\""));

        openResult("CARD2", 2, MATCH_LOG);
        waitFor(() -> ServerStandIn.RECORDS.size() == 2);
        assertTrue(ServerStandIn.RECORDS.get(1).isNull("matchlog"));
    }

    @Test
    public void failedSendsAreRetriedThenQueuedUpToSaveCount() throws Exception {
        prefs().edit().putInt("SAVE_COUNT", 2).commit();
        ServerStandIn.stop();
        for (int scan = 1; scan <= 3; scan++) {
            final ResultActivity result = openResult("CARD" + scan, 1, MATCH_LOG);
            // Each failed scan leaves six LogData rows, so the waits are for totals of 6, 12 and
            // 18 after scans 1, 2 and 3.
            final int sends = 6 * scan;
            waitFor(() -> {
                // Advancing the main looper's clock by 100 ms on each poll lets tasks posted there
                // with a delay come due during the wait.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return all(LogData.class).size() == sends && result.getLoaderManager().getLoader(0) == null;
            });
        }
        List<String> queued = new ArrayList<>();
        // Sorted oldest first: with SAVE_COUNT 2 the third scan leaves CARD2 and CARD3 queued, and
        // CARD1, the oldest, is gone.
        for (RetryData retry : all(RetryData.class).sort("timestamp")) queued.add(retry.getIdm());
        assertEquals(List.of("CARD2", "CARD3"), queued);
    }

    @Test
    public void closingTheScreenStopsItsRetries() throws Exception {
        ServerStandIn.stop();
        Intent intent = new Intent(app, ResultActivity.class).putExtra("USER_ID", "CARD1").putExtra("MATCH", 1);
        final ActivityController<ResultActivity> result = Robolectric.buildActivity(ResultActivity.class, intent).setup();
        waitFor(() -> result.get().getLoaderManager().getLoader(0) == null);
        result.get().findViewById(R.id.close).performClick();
        result.pause().stop().destroy();
        // Ten seconds of main-looper time after destroy still leave one LogData row, whereas a
        // failing scan left open produced six in the test above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, all(LogData.class).size());
    }

    @Test
    public void queuedScansAreSentOldestFirst() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Timestamp 2 is inserted first, so the expected QUEUED1-then-QUEUED2 order follows
        // timestamps, not insertion order.
        for (int i = 2; i >= 1; i--) {
            RetryData retry = new RetryData();
            retry.setTimestamp(i);
            retry.setId("S001");
            retry.setIdm("QUEUED" + i);
            retry.setDatetime("2026-12-01 10:00:0" + i);
            retry.setMatch(-1);
            realm.copyToRealm(retry);
        }
        realm.commitTransaction();
        openResult("CARD", -1, MATCH_LOG);
        waitFor(() -> ServerStandIn.RECORDS.size() == 3 && all(RetryData.class).isEmpty());
        List<String> sent = new ArrayList<>();
        for (JSONObject record : ServerStandIn.RECORDS) sent.add(record.getString("idm"));
        // Leaves only the two queued records to compare; where CARD fell among them is not
        // checked.
        sent.remove("CARD");
        assertEquals(List.of("QUEUED1", "QUEUED2"), sent);
    }
}
