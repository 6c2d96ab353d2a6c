/*
 * Tests ResultActivity's verdict for a scanned card and the rows it keeps in Realm. A MATCH of 1
 * or 2 on the card's first result of the day gives OK with the service list; a repeat, or a MATCH
 * of -1, gives NG with one of two messages. Each result records the card in AllUser, and an OK
 * result also in OKUser, while an 8-day-old row is pruned and a 6-day-old one kept.
 */
package jp.quamerix.okica.machinaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.quamerix.okica.machinaka.model.AllUser;
import jp.quamerix.okica.machinaka.model.OKUser;

import org.junit.Before;
import org.junit.Test;

public class ResultTest extends AppTest {

    @Before
    public void start() throws Exception {
        // Each test runs after login and the shop refresh, so the shops are already in Realm.
        startMain("S001");
    }

    @Test
    public void firstScanTodayIsOkAndOldRowsArePruned() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // One pair of rows 8 days old and one pair 6 days old, placed on either side of the
        // pruning age.
        for (int daysAgo : new int[] {8, 6}) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, -daysAgo);
            AllUser all = new AllUser();
            all.setIdm("OLD" + daysAgo);
            all.setDate(day.getTime());
            realm.copyToRealm(all);
            OKUser ok = new OKUser();
            ok.setIdm("OLD" + daysAgo);
            ok.setDate(day.getTime());
            realm.copyToRealm(ok);
        }
        realm.commitTransaction();

        for (int match : new int[] {1, 2}) {
            ResultActivity result = openResult("CARD" + match, match, null);
            assertEquals("OK", ((TextView) result.findViewById(R.id.okText)).getText().toString());
            assertEquals(View.VISIBLE, result.findViewById(R.id.icon).getVisibility());
            // Two rows, matching the two shops loaded at start-up.
            assertEquals(2, ((ListView) result.findViewById(R.id.service_content)).getAdapter().getCount());
        }
        List<String> allIdms = new ArrayList<>();
        for (AllUser user : all(AllUser.class)) allIdms.add(user.getIdm());
        List<String> okIdms = new ArrayList<>();
        for (OKUser user : all(OKUser.class)) okIdms.add(user.getIdm());
        // In insertion order: the 8-day rows are gone, the 6-day rows kept, then the two new cards
        // follow.
        assertEquals(List.of("OLD6", "CARD1", "CARD2"), allIdms);
        assertEquals(allIdms, okIdms);
        // The new OKUser row is stamped with the current time, within a minute.
        assertTrue(new Date().getTime() - all(OKUser.class).get(2).getDate().getTime() < 60_000);
    }

    @Test
    public void secondScanTodayIsNg() {
        openResult("CARD", 1, null);
        ResultActivity again = openResult("CARD", 1, null);
        assertNg(again);
        assertEquals(View.GONE, again.findViewById(R.id.service_content).getVisibility());
        assertEquals(again.getString(R.string.ng_content_text2), ((TextView) again.findViewById(R.id.ng_content)).getText().toString());
        // The repeat does not add a second AllUser row for the same card.
        assertEquals(1, all(AllUser.class).size());
    }

    @Test
    public void noUseTodayIsNg() {
        ResultActivity ng = openResult("CARD", -1, null);
        assertNg(ng);
        assertEquals(ng.getString(R.string.ng_content_text1), ((TextView) ng.findViewById(R.id.ng_content)).getText().toString());
        assertEquals(View.GONE, ng.findViewById(R.id.reload).getVisibility());
        assertEquals(View.GONE, ng.findViewById(R.id.service_content).getVisibility());
        assertEquals(1, all(AllUser.class).size());
        // An NG for no use today still records the card in AllUser but not in OKUser.
        assertEquals(0, all(OKUser.class).size());
    }

    @Test
    public void closeAndBackFinishAndItClosesAfter30Seconds() {
        ResultActivity closed = openResult("CARD", 1, null);
        closed.findViewById(R.id.close).performClick();
        assertTrue(closed.isFinishing());
        ResultActivity back = openResult("CARD", 1, null);
        back.findViewById(R.id.back).performClick();
        assertTrue(back.isFinishing());

        ResultActivity left = openResult("CARD", 1, null);
        // 29 s of idle time is not enough; the 30th second triggers the automatic finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(left.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(left.isFinishing());
    }

    private static void assertNg(ResultActivity result) {
        assertEquals(result.getString(R.string.ng), ((TextView) result.findViewById(R.id.okText)).getText().toString());
        // NG turns the check area's background to the platform's dark gray.
        assertEquals(result.getColor(android.R.color.darker_gray), ((ColorDrawable) result.findViewById(R.id.check).getBackground()).getColor());
        assertEquals(View.VISIBLE, result.findViewById(R.id.ng_content).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.icon).getVisibility());
    }
}
