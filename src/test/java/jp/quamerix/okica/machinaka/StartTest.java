/*
 * Robolectric test that a logged-in MainActivity shows a four-item toolbar menu with retry_count,
 * and that one built after LOGIN_ID is removed starts LoginActivity and finishes.
 */
package jp.quamerix.okica.machinaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void startsWithTheMenuWhenLoggedInAndOpensLoginOtherwise() throws Exception {
        MainActivity main = startMain("S001").get();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals(4, toolbar.getMenu().size());
        assertTrue(toolbar.getMenu().findItem(R.id.retry_count) != null);

        prefs().edit().remove("LOGIN_ID").commit();
        MainActivity loggedOut = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the started intent rather than launching it, so its component names
        // the class that was asked for.
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
        assertTrue(loggedOut.isFinishing());
    }
}
