/*
 * Reads a FeliCa card tapped while this screen is in front and replaces the list with the card's
 * parsed records. onCreate binds a ResultAdapter to the results field and prepares a pending
 * intent that routes tag intents back to this same instance. onResume and onPause switch
 * foreground dispatch on and off, and onNewIntent does the three reads through MainActivity's
 * static request builders and parsers before refreshing the adapter.
 */
package jp.quamerix.okica.machinaka;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import jp.quamerix.okica.machinaka.model.Result;

/**
 * Lists the records of a tapped FeliCa card: SF log blocks 0-19, then the gate record. It reads the
 * card with the same requests and parse loops as MainActivity.
 */
public class HistoryActivity extends AppCompatActivity {

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    /**
     * Shared with the adapter: it is changed in place and the adapter is told afterwards, never
     * replaced by a new list.
     */
    private final ArrayList<Result> results = new ArrayList<>();
    private ResultAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new ResultAdapter(this, results);
        listView.setAdapter(adapter);
        setContentView(listView);
        nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        Intent intent = new Intent(getApplicationContext(), getClass());
        // SINGLE_TOP makes a tap on the running screen arrive in onNewIntent instead of starting a
        // second HistoryActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // Dispatch is limited to tags that offer NfcF, and only while the activity is resumed.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent,
                    new IntentFilter[] {new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)},
                    new String[][] {new String[] {NfcF.class.getName()}});
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any intent whose action is not ACTION_TECH_DISCOVERED is ignored and leaves the list as
        // it was.
        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) return;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NfcF nfcF = NfcF.get(tag);
        try {
            byte[] idm = tag.getId();
            // 1000 ms per transceive, so a card pulled away fails within about a second and lands
            // in the catch.
            nfcF.setTimeout(1000);
            nfcF.connect();
            // The three reads fill a local list first, so a failure part way leaves the screen
            // showing the previous card's records.
            ArrayList<Result> read = MainActivity.parse(nfcF.transceive(MainActivity.readWithoutEncryption(idm, 0)));
            read.addAll(MainActivity.parse(nfcF.transceive(MainActivity.readWithoutEncryption(idm, 10))));
            read.addAll(MainActivity.parseTicketGate(nfcF.transceive(MainActivity.readTicketGateInfo(idm))));
            results.clear();
            results.addAll(read);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(this, "カードを読み取れませんでした。", Toast.LENGTH_LONG).show();
        } finally {
            try {
                nfcF.close();
            } catch (IOException ignored) {
            }
        }
    }
}
