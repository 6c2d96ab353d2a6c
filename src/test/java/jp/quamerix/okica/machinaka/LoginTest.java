/*
 * Robolectric tests that drive the login screen and MainActivity's toolbar dialogs through real
 * clicks. Each test then checks the stored preferences, the latest toast and the next activity
 * started. The openDialog and click helpers idle the main looper after acting, so fragment
 * transactions and button handlers have run before any assertion. The prefs, startMain and app
 * helpers come from AppTest.
 */
package jp.quamerix.okica.machinaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void loginSavesANonEmptyIdAndOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login).performClick();
        assertEquals("ログインIDを入力してください。", ShadowToast.getTextOfLatestToast());
        // With an empty ID, the click shows the warning toast and writes no key at all.
        assertFalse(prefs().contains("LOGIN_ID"));

        ((EditText) login.findViewById(R.id.login_id)).setText("S001");
        login.findViewById(R.id.login).performClick();
        assertEquals("S001", prefs().getString("LOGIN_ID", ""));
        // The intent recorded by the shadow confirms that LoginActivity launched MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void retryCountDialogShowsAndSavesTheCount() throws Exception {
        MainActivity main = startMain("S001").get();
        AlertDialog dialog = openDialog(main, R.id.retry_count, "dialog1");
        EditText count = dialog.findViewById(R.id.count);
        // With no saved count, the dialog shows 20 as the default.
        assertEquals("20", count.getText().toString());
        count.setText("7");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, prefs().getInt("SAVE_COUNT", -1));

        dialog = openDialog(main, R.id.retry_count, "dialog1");
        count = dialog.findViewById(R.id.count);
        // Reopening the dialog shows the value saved last time, 7, rather than the default.
        assertEquals("7", count.getText().toString());
        count.setText("");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming an empty field stores 0 instead of failing.
        assertEquals(0, prefs().getInt("SAVE_COUNT", -1));

        dialog = openDialog(main, R.id.retry_count, "dialog1");
        ((EditText) dialog.findViewById(R.id.count)).setText("5");
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Cancel discards the typed 5, so the stored 0 stays.
        assertEquals(0, prefs().getInt("SAVE_COUNT", -1));
    }

    @Test
    public void logoutAsksThenRemovesTheIdAndOpensLogin() throws Exception {
        MainActivity main = startMain("S001").get();
        AlertDialog dialog = openDialog(main, R.id.logout, "dialog2");
        assertEquals(main.getString(R.string.logout_confirmation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("S001", prefs().getString("LOGIN_ID", ""));
        // Cancel keeps both the ID and the activity.
        assertFalse(main.isFinishing());

        click(openDialog(main, R.id.logout, "dialog2"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().contains("LOGIN_ID"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void missingNfcFinishesAndNfcOffOpensTheSettings() throws Exception {
        // NFC hardware is present but turned off: MainActivity should warn the user and open the
        // NFC settings screen.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        MainActivity off = startMain("S001").get();
        assertEquals("NFCを有効にしてください。", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(off).getNextStartedActivity().getAction());

        // With no NFC hardware at all, MainActivity shows a different toast and closes itself.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        MainActivity none = startMain("S001").get();
        assertEquals("NFC機能が搭載されていない端末です。", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    private static AlertDialog openDialog(MainActivity main, int menuItem, String tag) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(menuItem, 0);
        // Showing a DialogFragment is committed asynchronously, so the looper must run before the
        // fragment can be found.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found through the tag under which MainActivity showed its fragment.
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets any work posted by the button handler run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
