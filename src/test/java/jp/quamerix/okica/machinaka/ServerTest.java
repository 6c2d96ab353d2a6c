package jp.quamerix.okica.machinaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import jp.quamerix.okica.machinaka.model.Shop;
import jp.quamerix.okica.machinaka.stubs.ServerStandIn;

import org.junit.Test;

public class ServerTest extends AppTest {

    @Test
    public void startReplacesTheShopsAndABrokenAnswerKeepsThem() throws Exception {
        startMain("S001");
        assertEquals(List.of("中央店", "駅前店"), shopNames());
        startMain("S003");
        assertEquals(List.of("中央店", "駅前店"), shopNames());
    }

    @Test
    public void okResultListsTheShopsOrShowsTheEmptyView() throws Exception {
        startMain("S001");
        ListView list = (ListView) openResult("0101010101010101", 1, null).findViewById(R.id.service_content);
        // Index 1 is the second row; shopNames() lists 駅前店 second for S001 as well.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("駅前店", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("お会計10%引き", ((TextView) row.findViewById(R.id.service)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());

        startMain("UNKNOWN");
        ResultActivity empty = openResult("0202020202020202", 1, null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.service_content).getVisibility());
    }

    @Test
    public void reloadShowsTheNewShopsAndABrokenAnswerSaysSo() throws Exception {
        startMain("S001");
        // Changing LOGIN_ID straight in the preferences makes the reload ask for S002's shops
        // without logging in again.
        prefs().edit().putString("LOGIN_ID", "S002").commit();
        ResultActivity result = reload(openResult("0101010101010101", 1, null));
        ListView list = (ListView) result.findViewById(R.id.service_content);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("港店", ((Shop) list.getAdapter().getItem(0)).getName());

        prefs().edit().putString("LOGIN_ID", "S003").commit();
        result = reload(openResult("0202020202020202", 1, null));
        TextView ngContent = (TextView) result.findViewById(R.id.ng_content);
        assertEquals(View.VISIBLE, ngContent.getVisibility());
        assertEquals(result.getString(R.string.ng_content_text3), ngContent.getText().toString());
        // The earlier S002 reload stored 港店; S003's answer must neither leave a transaction open
        // nor replace that shop.
        assertFalse(Realm.getDefaultInstance().isInTransaction());
        assertEquals(List.of("港店"), shopNames());
    }

    @Test
    public void serverDownLeavesTheShops() throws Exception {
        startMain("S001");
        ServerStandIn.stop();
        startMain("S002");
        assertEquals(List.of("中央店", "駅前店"), shopNames());
    }

    /**
     * Clicks only after loader 0 is gone, then returns once loader 1 is gone too.
     */
    private static ResultActivity reload(final ResultActivity result) throws InterruptedException {
        waitFor(() -> result.getLoaderManager().getLoader(0) == null);
        result.findViewById(R.id.reload).performClick();
        waitFor(() -> result.getLoaderManager().getLoader(1) == null);
        return result;
    }

    private static List<String> shopNames() {
        List<String> names = new ArrayList<>();
        for (Shop shop : all(Shop.class)) names.add(shop.getName());
        return names;
    }
}
