/*
 * Reads a FeliCa card held to the device and decides whether it shows a usage record dated today.
 * On tap, onNewIntent sends up to three Read Without Encryption commands through NfcF. parse and
 * parseTicketGate turn the raw responses into Result lists. The outcome goes to ResultActivity,
 * and every scan attempt is written to Realm as a LogData entry. The activity also checks the
 * stored login, downloads the shop list into Realm through a Loader, and handles the logout and
 * retry-count dialogs, keeping the login id and count in the MC_MACHINAKA preferences.
 */
package jp.quamerix.okica.machinaka;

import android.app.Dialog;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import jp.quamerix.okica.machinaka.model.LogData;
import jp.quamerix.okica.machinaka.model.Result;
import jp.quamerix.okica.machinaka.model.Shop;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements 
        LoaderManager.LoaderCallbacks<String>, CommonDialogFragment.CommonDialogInterface.onClickListener, 
        CommonDialogFragment.CommonDialogInterface.onShowListener {

    private String TAG = MainActivity.class.getSimpleName();

    /**
     * Null when the device has no NFC hardware; checkNFCIsEnable and onPause both test for this
     * before using it.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;
    private String[][] techLists;

    private Realm realm;
    /**
     * Holds whichever raw card response produced the match on the latest scan, or null when none
     * matched; it is reset at the start of each parse pass.
     */
    private byte[] log;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Log.v(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        // Realm must be initialised and given its default configuration before getDefaultInstance
        // is called; the instance opened here is shared by saveScanLog and saveShopData and is
        // closed in onDestroy.
        Realm.init(getApplicationContext());
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(2)
                .migration(new MyMigration())
                .build();
        Realm.setDefaultConfiguration(config);
        realm = Realm.getDefaultInstance();
        // finish() inside checkLogin does not end this method, so NFC setup and the shop loader
        // still run even when the user is sent to login.
        checkLogin();
        initNfc();
        // Loader id 0 must match the id destroyed in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        Toolbar toolbar = findViewById( R.id.toolbar );
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener( new Toolbar.OnMenuItemClickListener() {
            @SuppressWarnings( "ConstantConditions" )
            @Override
            public boolean onMenuItemClick( MenuItem item ) {
                switch ( item.getItemId() ) {
                    case R.id.log: {
                        // MainActivity -> LogListActivity
                        Intent intent = new Intent(MainActivity.this, LogListActivity.class);
                        startActivity(intent);
                        return true;
                    }
                    case R.id.display: {
                        startActivity( new Intent( MainActivity.this, HistoryActivity.class ));
                        return true;
                    }
                    // The tag "dialog2" routes the positive button to executeLogout in
                    // onDialogButtonClick.
                    case R.id.logout: {
                        Bundle bundle = new Bundle();
                        bundle.putInt("title", R.string.app_name);
                        bundle.putInt("message", R.string.logout_confirmation);
                        bundle.putInt("label_positive", android.R.string.ok);
                        bundle.putInt("label_negative", android.R.string.cancel);
                        CommonDialogFragment fragment = new CommonDialogFragment();
                        fragment.setArguments(bundle);
                        fragment.show(getSupportFragmentManager(), "dialog2");
                        return true;
                    }
                    // The tag "dialog1" makes onDialogShow prefill the count field and
                    // onDialogButtonClick store it.
                    case R.id.retry_count: {
                        Bundle bundle = new Bundle();
                        bundle.putInt("title", R.string.app_name);
                        bundle.putInt("message", R.string.explain_count);
                        bundle.putInt("layout", R.layout.fragment_dialog);
                        bundle.putInt("label_positive", android.R.string.ok);
                        bundle.putInt("label_negative", android.R.string.cancel);
                        CommonDialogFragment fragment = new CommonDialogFragment();
                        fragment.setArguments(bundle);
                        fragment.show(getSupportFragmentManager(), "dialog1");
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
        } );
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // Foreground dispatch is enabled only when the adapter exists and is switched on;
        // otherwise checkNFCIsEnable has already finished the activity or opened the NFC settings.
        if(checkNFCIsEnable()) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        if(nfcAdapter != null){
            // Android requires foreground dispatch to be disabled before the activity leaves the
            // foreground, matching the enable call in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
        realm.close();
    }

    private void initNfc(){
        nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        Intent intent = new Intent(getApplicationContext(), getClass());
        // SINGLE_TOP makes a tag scan come back to this running instance through onNewIntent
        // instead of starting a new activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        intentFilters = new IntentFilter[] {new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),};
        // Only tags that expose NfcF are dispatched to this activity.
        techLists = new String[][] { new String[] { NfcF.class.getName() }, };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Anything other than a tech-discovered NFC intent is ignored without writing a scan log.
        if (intent == null || !NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) return ;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if ( tag == null ) {
            saveScanLog("スキャン失敗：タグ取得失敗");
            return;
        }
        byte[] idm = tag.getId();
        if (idm == null) {
            saveScanLog("スキャン失敗：IDm取得失敗");
            return ;
        }
        NfcF nfcF = NfcF.get(tag);

        // Each response starts empty, so if a transceive throws, that response and every later one
        // stay zero-length and the length checks below can detect it.
        byte [] sfData = new byte[0];
        byte [] readSfData = new byte[0];
        byte [] tgiData = new byte[0];
        try {
            // The timeout is in milliseconds. The three commands go out in this order: blocks 0 to
            // 9, one gate block, then blocks 10 to 19. A failure here is logged, but processing
            // continues with whatever was already read.
            nfcF.setTimeout(1000);
            nfcF.connect();
            sfData = nfcF.transceive(readWithoutEncryption(idm, 0));
            tgiData = nfcF.transceive(readTicketGateInfo(idm));
            readSfData = nfcF.transceive(readWithoutEncryption(idm, 10));
        }catch(Exception e){
            Log.e(TAG, e.getMessage());
            saveScanLog( "スキャン失敗:" +  e.getMessage() );
        }finally{
            try {
                nfcF.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        try{
            // Blocks 0 to 9 are required; without them no result screen is shown.
            if (sfData.length == 0) {
                Log.e(TAG, "スキャン失敗：SFログデータ取得失敗");
                saveScanLog("スキャン失敗：SFログデータ取得失敗");
                return;
            }

            ArrayList<Result> results = parse(sfData);
            // MATCH codes: -1 means no record dated today, 1 means a record dated today was found,
            // and 2 means only commuter-pass gate records are dated today.
            int match = -1;
            // log (MATCH_LOG) is the card response in which today's record was found.
            log = null;
            for (int i = 0; i < results.size(); i++) {
                if (isSameDate(new Date(), results.get(i).getDate())) {
                    match = 1;
                    log = sfData;
                }
            }

            // The gate record is consulted only when blocks 0 to 9 held nothing dated today.
            if (match != 1) {
                if (tgiData.length == 0) {
                    Log.e(TAG, "スキャン失敗：改札データ取得失敗");
                    saveScanLog("スキャン失敗：改札データ取得失敗");
                    return;
                }
                ArrayList<Result> resultsGate = parseTicketGate(tgiData);
                boolean today = false;
                for(Result res : resultsGate) {
                    if(isSameDate(new Date(), res.getDate())) {
                        // One non-pass gate record dated today sets today, and that overrides any
                        // 2 set by a pass record in the same loop.
                        if(!res.isCommuterPass()) {
                            today = true;
                        } else {
                            match = 2;
                        }
                    }
                }
                // With a non-pass record today, log holds the gate response instead of a block
                // response.
                if (today) {
                    match = 1;
                    log = tgiData;
                }
            }

            // Blocks 10 to 19 are the last fallback. An empty response makes parse index past the
            // array, and the outer catch then logs a failure and no result screen opens.
            if (match != 1) {
                ArrayList<Result> readSfResults = parse(readSfData);
                for (int i = 0; i < readSfResults.size(); i++) {
                    if (isSameDate(new Date(), readSfResults.get(i).getDate())) {
                        match = 1;
                        log = readSfData;
                    }
                }
            }

            StringBuilder builder = new StringBuilder();
            // IDm bytes become upper-case hex. Masking with 0xFF stops sign extension, so byte -2
            // gives FE, and the bytes 0x01,0xFE give "01FE".
            for (int b : idm) {
                builder.append(String.format("%02X", b & 0xFF));
            }

            // A success entry is written whenever parsing gets this far, even when match stays -1
            // and log is null.
            saveScanLog("スキャン成功:\n取得データ:" + Arrays.toString(log));

            Intent intent2 = new Intent(this, ResultActivity.class);
            intent2.putExtra("USER_ID", builder.toString());
            intent2.putExtra("MATCH", match);
            intent2.putExtra("MATCH_LOG", log);
            startActivity(intent2);

        }catch(Exception e){
            Log.e(TAG, "スキャン失敗：" + e.getMessage());
            saveScanLog("スキャン失敗:" + e.getMessage());
        }
    }


    // SFログデータ（startから10ブロック）のリクエストコマンドを生成する
    static byte[] readWithoutEncryption(byte[] idm, int start ) throws IOException {
        // With an 8-byte IDm the command is 1+1+8+1+2+1 header bytes plus 10 two-byte block
        // elements, 34 bytes in all.
        final ByteArrayOutputStream bout = new ByteArrayOutputStream(100);
        bout.write(0x00); // データ長バイト（後で代入） 0
        bout.write(0x06); // Felicaコマンドパケット「Read Without Encryption」 1
        bout.write(idm);  // NFCタグのID 8byte 2
        bout.write(0x01); // サービス数 10
        bout.write(0x8F); // サービスコード（リトルエンディアン） 2byte 11
        bout.write(0x02); // サービスコード上位バイト 12
        bout.write(0x0A); // ブロック数 13
        // Each element reads block i, so start 0 covers blocks 0 to 9 and start 10 covers blocks
        // 10 to 19.
        for(int i = start; i < start + 10; i++){
            bout.write(0x80); // ブロックリスト要素（2バイト形式）
            bout.write(i); // アクセスするブロックの番号
        }
        final byte[] msg = bout.toByteArray();
        // The first byte is overwritten with the full packet length, including itself, once the
        // size is known.
        msg[0] = (byte) msg.length;
        return msg;
    }

    // 改札データのリクエストコマンドを生成する
    static byte[] readTicketGateInfo( byte[] idm ) throws IOException {
        // Same layout as readWithoutEncryption but for a single block 0 of another service. With
        // an 8-byte IDm the packet is 16 bytes long.
        final ByteArrayOutputStream bout = new ByteArrayOutputStream(100);
        bout.write(0x00); // データ長バイト（後で代入） 0
        bout.write(0x06); // Felicaコマンドパケット「Read Without Encryption」 1
        bout.write(idm);  // NFCタグのID 8byte 2
        bout.write(0x01); // サービス数 10
        bout.write(0x0f); // サービスコード（リトルエンディアン） 2byte 11
        bout.write(0x05); // サービスコード上位バイト 12
        bout.write(0x01); // ブロック数 13
        bout.write(0x80); // ブロックリスト要素（2バイト形式） 14
        bout.write(0x00); // アクセスするブロックの番号 15
        final byte[] msg = bout.toByteArray();
        msg[0] = (byte) msg.length;
        return msg;
    }

    static ArrayList<Result> parse( byte[] data ) throws Exception {
        // Byte 10 of the response must be zero, otherwise the whole response is rejected and the
        // caller's catch logs the error message.
        if ( (data[10] & 0xff) != 0x00 ) throw new RuntimeException( "Read Without Encryption Command Error" );

        // The response carries its block count at byte 12, and the 16-byte blocks start at byte
        // 13; for example, block 2 starts at 13+32=45.
        final int block_count = data[12];
        final ArrayList<Result> results = new ArrayList<>();
        for ( int i = 0; i < block_count; i++ ) {
            final int offset = 13 + i * 16;
            RecordFormat recordFormat = RecordFormat.parse(data, offset, 1);
            // Blocks whose format() returns null are left out, so the list can be shorter than
            // block_count.
            if(recordFormat.format() != null) {
                results.add(recordFormat.format());
            }
        }
        return results;
    }

    /**
     * Same response layout as parse, but blocks are decoded with mode 2 and formatTicketGate.
     */
    static ArrayList<Result> parseTicketGate(byte[] data) throws Exception {
        if ( (data[10] & 0xff) != 0x00 ) throw new RuntimeException( "Read Without Encryption Command Error" );

        final int block_count = data[12];
        final ArrayList<Result> results = new ArrayList<>();
        for ( int i = 0; i < block_count; i++ ) {
            final int offset = 13 + i * 16;
            RecordFormat recordFormat = RecordFormat.parse(data, offset, 2);
            if (recordFormat.formatTicketGate() != null) {
                results.add(recordFormat.formatTicketGate());
            }
        }
        return results;
    }

    private boolean checkNFCIsEnable() {
        // With no NFC adapter the activity cannot work, so it finishes and reports false.
        if(nfcAdapter == null){
            // 端末未対応
            Toast.makeText(this, "NFC機能が搭載されていない端末です。", Toast.LENGTH_LONG).show();
            finish();
            return false;
        }else if(!nfcAdapter.isEnabled()){
            // NFC無効に設定されている
            // Settings画面に遷移してNFC有効化してもらう
            Toast.makeText(this, "NFCを有効にしてください。", Toast.LENGTH_LONG).show();
            // NEW_TASK opens the NFC settings screen; onResume checks the adapter again when the
            // user returns.
            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return false;
        }else{
            // NFC機能有効
            return true;
        }
    }

    /**
     * Compares calendar year, month and day in the default time zone and ignores the time of day,
     * so 00:05 and 23:50 on the same day match.
     */
    private boolean isSameDate( Date date1, Date date2 ) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime( date1 );
        final int year1 = calendar.get( Calendar.YEAR );
        final int month1 = calendar.get( Calendar.MONTH );
        final int day1 = calendar.get( Calendar.DATE );

        calendar.setTime( date2 );
        final int year2 = calendar.get( Calendar.YEAR );
        final int month2 = calendar.get( Calendar.MONTH );
        final int day2 = calendar.get( Calendar.DATE );

        return year1 == year2 && month1 == month2 && day1 == day2;
    }


    private void checkLogin() {
        // A missing or empty LOGIN_ID sends the user to LoginActivity and closes this screen.
        SharedPreferences spref = getSharedPreferences("MC_MACHINAKA", Context.MODE_PRIVATE);
        String id = spref.getString("LOGIN_ID", "");
        if (id.equals("")) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    private void executeLogout() {
        SharedPreferences spref = getSharedPreferences("MC_MACHINAKA", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = spref.edit();
        // Removing LOGIN_ID makes checkLogin redirect to login the next time this activity is
        // created.
        e.remove("LOGIN_ID");
        e.apply();
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Each call runs its own Realm transaction on the shared instance, adding one LogData entry
     * stamped with the current time and marked as a scan.
     */
    private void saveScanLog(String msg) {

        realm.beginTransaction();
        LogData logData = new LogData();
        logData.setDate(new Date());

        logData.setLog(msg);

        logData.setScan(true);
        realm.copyToRealm(logData);
        realm.commitTransaction();
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        JSONObject object = new JSONObject();
        String url = "https://info.service.example/shop_info.php";
        SharedPreferences spref = getSharedPreferences("MC_MACHINAKA", Context.MODE_PRIVATE);
        // The stored login id is sent as the "id" field of the JSON body, and may be empty when no
        // login is saved.
        String uniqueId = spref.getString("LOGIN_ID", "");
        try {
            object.put("id", uniqueId);
            // Returns null only if building the JSON body fails.
            return new AsyncHttpRequest(getApplicationContext(), url, object.toString(), 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        // The loader is destroyed after its first result so the shop list is loaded once per
        // activity creation.
        getLoaderManager().destroyLoader(0);
        saveShopData(data);
    }

    private void saveShopData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // The reply lists count shops under 1-based keys; for example, shopnumber 2 is read as
            // shopname1, service1, shopname2 and service2.
            int count = json.getInt("shopnumber");
            realm.beginTransaction();
            // Old shops are deleted inside the same transaction, so if a key is missing the cancel
            // below keeps the previous list.
            realm.where(Shop.class).findAll().deleteAllFromRealm();
            for (int i = 1; i <= count; i++) {
                Shop shop = new Shop();
                shop.setName(json.getString("shopname" + i));
                shop.setService(json.getString("service" + i));
                realm.copyToRealm(shop);
            }
            realm.commitTransaction();
        } catch (JSONException e) {
            e.printStackTrace();
            // 途中で失敗したトランザクションを残さない
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }

    @Override
    public void onDialogButtonClick(String string, Dialog dialog, int buttonId) {
        // The dialog tag decides the action; other tags and any negative button are ignored.
        if ("dialog1".equals(string)) {
            if (DialogInterface.BUTTON_POSITIVE == buttonId) {
                EditText count = dialog.findViewById(R.id.count);
                SharedPreferences spref = getSharedPreferences("MC_MACHINAKA", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = spref.edit();
                // An empty field stores 0 as SAVE_COUNT.
                if(count.getText().toString().equals("")) {
                    e.putInt("SAVE_COUNT", 0);
                } else {
                    e.putInt("SAVE_COUNT", Integer.parseInt(count.getText().toString()));
                }
                e.apply();
            }
        } else if ("dialog2".equals(string)) {
            if (DialogInterface.BUTTON_POSITIVE == buttonId) {
                executeLogout();
            }
        }
    }

    @Override
    public void onDialogShow(String tag, Dialog dialog) {
        if ("dialog1".equals(tag)) {
            SharedPreferences spref = getSharedPreferences("MC_MACHINAKA", Context.MODE_PRIVATE);
            // Without a saved value the field shows 20.
            int saveCount = spref.getInt("SAVE_COUNT", 20);
            EditText count = dialog.findViewById(R.id.count);
            count.setText(saveCount + "");
        }
    }

}
