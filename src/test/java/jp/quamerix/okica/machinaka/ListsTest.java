/*
 * Checks the two list screens opened from MainActivity's toolbar: the log list's order and
 * contents after two scans and an upload, and the history screen's rows for a card read in place.
 * The helpers click a toolbar item and return the intent it started, fetch a screen's only
 * ListView, and render one row to read a TextView from it.
 */
package jp.quamerix.okica.machinaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import jp.quamerix.okica.machinaka.stubs.ServerStandIn;
import jp.quamerix.okica.machinaka.stubs.ShadowNfcF;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends AppTest {
    private static final byte[] IDM = ScanTest.IDM;

    @Test
    public void logListShowsTheLogsNewestFirst() throws Exception {
        ActivityController<MainActivity> main = startMain("S001");
        ShadowNfcF.putBlocks(IDM, ScanTest.SF_LOG, ScanTest.sfLog(0, sfRecord(Calendar.getInstance(), 1, 1)));
        main.newIntent(tap(IDM));
        // The 2 ms pauses give each log entry a distinct time, so the newest-first order is fixed.
        Thread.sleep(2);
        // No SF blocks are stored this time, so the read fails and an error log entry is written.
        ShadowNfcF.putBlocks(IDM, ScanTest.SF_LOG);
        main.newIntent(tap(IDM));
        Thread.sleep(2);
        // The first scan's intent is the only one started, since the second scan failed; building
        // ResultActivity from it sends the scan to the server, and the test waits until the server
        // holds that one record.
        Robolectric.buildActivity(ResultActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        waitFor(() -> ServerStandIn.RECORDS.size() == 1);

        ListView list = list(Robolectric.buildActivity(LogListActivity.class, click(main, R.id.log)).setup().get());
        // Three rows, newest first: the data sent to the server, the failed scan, then the
        // successful scan.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(text(list, 0, android.R.id.text1).contains("\"idm\": \"012E3F4050607080\""));
        assertTrue(text(list, 1, android.R.id.text1).endsWith("スキャン失敗:Read Without Encryption Command Error"));
        assertTrue(text(list, 2, android.R.id.text1).contains("スキャン成功"));
    }

    @Test
    public void historyListsTheCardsRecords() throws Exception {
        ActivityController<MainActivity> main = startMain("S001");
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.DECEMBER, 15, 8, 5);
        ShadowNfcF.putBlocks(IDM, ScanTest.SF_LOG, ScanTest.sfLog(0, sfRecord(day, 1, 1), sfRecord(day, 6, 2), sfRecord(day, 15, 3)));
        ShadowNfcF.putBlocks(IDM, ScanTest.GATE, gateRecord(day, true));
        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class, click(main, R.id.display)).setup();
        ListView list = list(history.get());

        // A card with no blocks stored for its IDm fails to read: a toast appears and the list
        // stays empty.
        history.newIntent(tap(new byte[8]));
        assertEquals("カードを読み取れませんでした。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());

        history.newIntent(tap(IDM));
        // Three SF records plus the gate record; the unused blocks of the card add no rows.
        assertEquals(4, list.getAdapter().getCount());
        String[] kinds = {"モノレール", "バス", "その他"};
        for (int i = 0; i < 3; i++) {
            assertEquals("2026/12/15", text(list, i, R.id.date));
            assertEquals(kinds[i], text(list, i, R.id.kind));
        }
        assertEquals("2026/12/15 08:05", text(list, 3, R.id.date));
        assertEquals("定期", text(list, 3, R.id.fare));
    }

    /** Clicks a toolbar item of MainActivity; the intent that the click started. */
    private static Intent click(ActivityController<MainActivity> main, int item) {
        ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private static ListView list(Activity screen) {
        // Both list screens call setContentView with a bare ListView, so it is the content view's
        // first child.
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(ListView list, int row, int id) {
        // A fresh row view is built with no recycled view passed in, so its text reflects only
        // that row.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
