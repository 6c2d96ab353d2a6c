/*
 * Shows the outcome of a card scan passed in through the extras MATCH, USER_ID and MATCH_LOG,
 * records the card in Realm, reports the scan to a server and lists the shops cached in Realm.
 * onCreate starts loader 0 to post the scan, and starts loader 2 to drain queued RetryData when
 * any exists. onLoadFinished resends loader 0 up to five times and then queues the record; after
 * each successful retry send it chains the next queued entry. setCustomerData must run before the
 * result branches in onCreate, because it sets isUnused, which chooses between the shop list and
 * the already-scanned NG message. The reload button runs loader 1, whose JSON reply replaces the
 * Shop table and redraws the list, and the screen finishes itself after 30 seconds.
 */
package jp.quamerix.okica.machinaka;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.quamerix.okica.machinaka.model.AllUser;
import jp.quamerix.okica.machinaka.model.LogData;
import jp.quamerix.okica.machinaka.model.OKUser;
import jp.quamerix.okica.machinaka.model.RetryData;
import jp.quamerix.okica.machinaka.model.Shop;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<String> {

    public static final String TAG = "ResultActivity";
    private NfcAdapter mAdapter;
    private Realm realm;
    private PendingIntent mPendingIntent;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    /**
     * True only when setCustomerData found no AllUser row for this card dated today and inserted
     * one; the result branches in onCreate read it.
     */
    private boolean isUnused;
    private ListView listView;
    private SharedPreferences settings;
    /**
     * Counts automatic resends of loader 0 and is never reset, so one activity instance resends at
     * most five times.
     */
    private int retryCount = 0;
    private final Handler retryHandler = new Handler();
    private int matchType;
    /**
     * Base64 of the MATCH_LOG extra without line wraps; stays null when the extra is absent, and
     * is kept so a failed send can be queued.
     */
    private String matchLog;
    // retry
    private String id;
    private String idm;
    /**
     * Filled each time loader 0 is created, so datetime holds the time of the latest attempt, and
     * that is what a queued RetryData carries.
     */
    private String datetime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_result);

        // Realmの初期化
        realm = Realm.getDefaultInstance();
        settings = getSharedPreferences("CUSTOMER_DATA", MODE_PRIVATE);
        // 0 when the extra is missing; the code treats -1 as NG and 1 or 2 as OK, and only 1 sends
        // a matchlog.
        matchType = getIntent().getIntExtra("MATCH", 0);
        listView = findViewById(R.id.service_content);
        // Loader ids pick the request in onCreateLoader: 0 posts this scan, 1 fetches the shop
        // list, 2 resends the oldest queued entry.
        getLoaderManager().initLoader(0, null, this);
        // リトライある場合
        if (realm.where(RetryData.class).findAll().size() != 0) {
            getLoaderManager().initLoader(2, null, this);
        }
        initNfc();
        autoBackPage();
        // Must come before the result branches below, since it sets isUnused.
        setCustomerData();
        // Shows the cached Shop rows and hides ng_content; the NG branches below then override
        // these views.
        setShopData();

        // 閉じるボタン
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 戻るボタン
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // リロードボタン
        ImageView reload = findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loader 1 is destroyed when it finishes, so each later tap builds a fresh
                // request; a tap while one is still running reuses the running loader.
                getLoaderManager().initLoader(1, null, ResultActivity.this);
            }
        });

        // NG
        if (matchType == -1) {
            findViewById(R.id.check).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.darker_gray));
            ((TextView) findViewById(R.id.okText)).setText(R.string.ng);
            findViewById(R.id.icon).setVisibility(View.GONE);
            findViewById(R.id.ng_content).setVisibility(View.VISIBLE);
            reload.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            findViewById(R.id.empty).setVisibility(View.GONE);
        }

        // 当日未コメント → OK(sf):OK(suica):1 OK(sf):NG(suica):2
        if ((isUnused && matchType == 1) || (isUnused && matchType == 2)) {
            setShopData();
        }

        // 当日コメント済み → OK(sf):OK(suica):1 OK(sf):NG(suica):2
        else if ((!isUnused && matchType == 1) || (!isUnused && matchType == 2)) {
            findViewById(R.id.check).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.darker_gray));
            ((TextView) findViewById(R.id.okText)).setText(R.string.ng);
            findViewById(R.id.icon).setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            TextView ng_content = findViewById(R.id.ng_content);
            ng_content.setVisibility(View.VISIBLE);
            // The card already has an AllUser row for today, so an OK match is still shown as NG,
            // with the second NG text.
            ng_content.setText(R.string.ng_content_text2);
            reload.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // フォアグランドのActivityでIntentを優先したい時に実行
        if (mAdapter != null) {
            mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (mAdapter != null) {
            // Dispatch is turned off whenever the activity leaves the foreground and turned back
            // on in onResume.
            mAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // A pending retry would build its request on the closed realm, so it is dropped first.
        retryHandler.removeCallbacksAndMessages(null);
        realm.close();
    }

    /**
     * Prepares foreground dispatch so that tag-discovered intents reach this activity while it is
     * resumed; SINGLE_TOP delivers them to the existing instance instead of stacking a new one.
     */
    private void initNfc() {
        mAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        // PendingIntentの設定
        final Intent intent = new Intent(getApplicationContext(), getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // 複数起動を制御
        mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        // IntentFilterの設定
        final IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        mFilters = new IntentFilter[]{tag};
        mTechLists = new String[][]{};
    }

    /**
     * Inside one Realm transaction, records that card USER_ID was seen today and prunes rows older
     * than a week. A card with no AllUser row dated after today's midnight gets one and sets
     * isUnused; an OKUser row is added the same way unless matchType is -1. Example: on day 10 the
     * today check uses day 10 at 00:00:00, and rows dated before day 3 at 00:00:00 are deleted
     * from both tables.
     */
    private void setCustomerData() {
        SharedPreferences.Editor editor = settings.edit();
        String idm = getIntent().getStringExtra("USER_ID");
        // 本日の"0時に指定"
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DATE), 0, 0, 0);
        Date todayStart = calendar.getTime();
        // ７日前の"0時に指定"
        calendarStart.add(Calendar.DATE, -7);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.set(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DATE), 0, 0, 0);
        Date sevenDayBeforeEnd = calendarEnd.getTime();

        // Allユーザー
        realm.beginTransaction();
        RealmResults<AllUser> todayAllUsers = realm.where(AllUser.class).equalTo("idm", idm).greaterThan("date", todayStart).findAll();
        if (todayAllUsers.size() == 0) {
            AllUser user = new AllUser();
            user.setIdm(idm);
            user.setDate(new Date());
            isUnused = true;
            realm.copyToRealm(user);
        }

        //OKユーザー
        RealmResults<OKUser> todayOkUsers = realm.where(OKUser.class).equalTo("idm", idm).greaterThan("date", todayStart).findAll();
        if (todayOkUsers.size() == 0) {
            // NGの場合は保存しない
            if (matchType != -1) {
                OKUser user = new OKUser();
                user.setIdm(idm);
                user.setDate(new Date());
                realm.copyToRealm(user);
            }
        }

        // ７日前のAllユーザーを削除
        RealmResults<AllUser> allUserResult = realm.where(AllUser.class).lessThan("date", sevenDayBeforeEnd).findAll();
        allUserResult.deleteAllFromRealm();
        // ７日前のOKユーザーを削除
        RealmResults<OKUser> okUserResult = realm.where(OKUser.class).lessThan("date", sevenDayBeforeEnd).findAll();
        okUserResult.deleteAllFromRealm();

        realm.commitTransaction();
        editor.apply();
    }




    /* HTTP
    /**********************************************************************************************/

    @SuppressLint("SimpleDateFormat")
    @Override
    public Loader<String> onCreateLoader(int loaderId, Bundle args) {
        switch (loaderId) {
            case 0:
                Intent intent = getIntent();
                // Login id from MC_MACHINAKA, or an empty string when none is stored; case 1 sends
                // this same field.
                id = getSharedPreferences("MC_MACHINAKA", MODE_PRIVATE).getString("LOGIN_ID", "");
                idm = getIntent().getStringExtra("USER_ID");
                datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                // Left unchanged when the extra is absent, so matchLog keeps its earlier value or
                // stays null.
                if (intent.getByteArrayExtra("MATCH_LOG") != null) {
                    matchLog = Base64.encodeToString(intent.getByteArrayExtra("MATCH_LOG"), Base64.NO_WRAP);
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", id);
                    jsonObject.put("idm", idm);
                    jsonObject.put("datetime", datetime);
                    jsonObject.put("match", matchType);
                    // OKの時のみmatchlogを送る
                    if (matchType == 1 && matchLog != null) {
                        jsonObject.put("matchlog", matchLog);
                    } else {
                        jsonObject.put("matchlog", JSONObject.NULL);
                    }

                    // ログに送信データを保存
                    realm.beginTransaction();
                    LogData logData = new LogData();
                    logData.setDate(new Date());
                    try {
                        // The log keeps matchLog even when the payload carries null, and string
                        // concatenation prints "null" when no log was given.
                        logData.setLog(jsonObject.toString(4) + "\nmatchlog:" + matchLog);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    logData.setScan(false);
                    realm.copyToRealm(logData);
                    realm.commitTransaction();


                    return new AsyncHttpRequest(getApplicationContext(), "https://info.okica.jp/receive_sf.php", jsonObject.toString(), 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                JSONObject shopJsonObject = new JSONObject();
                try {
                    shopJsonObject.put("id", id);
                    return new AsyncHttpRequest(getApplicationContext(), "https://info.okica.jp/shop_info.php", shopJsonObject.toString(), 3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                // Callers start this loader only while the queue is non-empty; it always sends the
                // oldest entry by timestamp.
                RetryData retryData = realm.where(RetryData.class).findAll().sort("timestamp").first();
                JSONObject retryJsonObject = new JSONObject();
                try {
                    retryJsonObject.put("id", retryData.getId());
                    retryJsonObject.put("idm", retryData.getIdm());
                    retryJsonObject.put("datetime", retryData.getDatetime());
                    retryJsonObject.put("match", retryData.getMatch());
                    // OKの時のみmatchlogを送る
                    if (retryData.getMatch() == 1) {
                        retryJsonObject.put("matchlog", retryData.getMatchlog());
                    } else {
                        retryJsonObject.put("matchlog", JSONObject.NULL);
                    }
                    return new AsyncHttpRequest(getApplicationContext(), "https://info.okica.jp/receive_sf.php", retryJsonObject.toString(), 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return null;
    }


    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        if (loader.getId() == 0) {
            // Destroyed before any resend so the initLoader(0) posted below creates the loader
            // again and onCreateLoader rebuilds the request.
            getLoaderManager().destroyLoader(0);
            if (!data.equals("true")) {
                Log.v("onLoadFinished", "failed");
                // One first attempt plus up to five retries, one second apart, makes six sends
                // before the scan is queued in RetryData, unless the screen is closed first.
                if (retryCount < 5) {
                    retryCount++;
                    retryHandler.postDelayed(new Runnable() {
                        public void run() {
                            getLoaderManager().initLoader(0, null, ResultActivity.this);
                        }
                    }, 1000);
                } else {
                    // 最大5回リトライして失敗したらリトライテーブルに保存
                    realm.beginTransaction();
                    RetryData retryData = new RetryData();
                    retryData.setTimestamp(new Date().getTime());
                    retryData.setId(id);
                    retryData.setIdm(idm);
                    retryData.setDatetime(datetime);
                    retryData.setMatch(matchType);
                    retryData.setMatchlog(matchLog);
                    realm.copyToRealmOrUpdate(retryData);
                    // Queue cap, 20 when SAVE_COUNT is unset. Each insert drops at most one oldest
                    // entry: with a cap of 20 and 21 entries after this insert, the oldest goes
                    // and 20 remain, while a queue already above the cap keeps its size.
                    int saveCount = getSharedPreferences("MC_MACHINAKA", AppCompatActivity.MODE_PRIVATE).getInt("SAVE_COUNT", 20);
                    RealmResults<RetryData> results = realm.where(RetryData.class).findAll();
                    if (saveCount < results.size()) {
                        RetryData oldData = results.sort("timestamp", Sort.ASCENDING).first();
                        oldData.deleteFromRealm();
                    }
                    realm.commitTransaction();
                }
            } else {
                Log.v("onLoadFinished", "success");
            }
        } else if (loader.getId() == 1) {
            getLoaderManager().destroyLoader(1);
            saveShopData(data);
        } else if (loader.getId() == 2) {
            // Destroyed like loaders 0 and 1, so the initLoader(2) below sends the next entry
            // instead of redelivering this result.
            getLoaderManager().destroyLoader(2);
            // リトライ結果
            if (!data.equals("true")) {
                // A failed retry leaves the entry queued and starts nothing more here; the queue
                // is tried again by the next onCreate.
                Log.v("retry", "failed");
            } else {
                Log.v("retry", "success");
                realm.beginTransaction();
                // Oldest by timestamp, which is the entry case 2 sent, because entries queued
                // meanwhile have later timestamps.
                RetryData firstLog = realm.where(RetryData.class).findAll().sort("timestamp").first();
                firstLog.deleteFromRealm();
                realm.commitTransaction();
                // Sends the remaining entries one at a time, each only after the previous one
                // succeeded.
                if (realm.where(RetryData.class).findAll().size() != 0) {
                    getLoaderManager().initLoader(2, null, this);
                }

            }
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }
    /**********************************************************************************************/

    private void autoBackPage() {
        // Closes the screen 30 seconds after onCreate, whatever the user does in between.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 30000);
    }


    /**
     * Replaces every Shop row with the list in the reply, which holds shopnumber plus keys
     * shopname1/service1 through shopnameN/serviceN. Example: shopnumber 2 reads shopname1,
     * service1, shopname2 and service2, while 0 leaves the table empty and the list shows its
     * empty view. A missing key or unparsable reply cancels the transaction, so the delete is
     * rolled back, the old shops stay and the error text replaces the list.
     */
    private void saveShopData(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int number = jsonObject.getInt("shopnumber");
            realm.beginTransaction();
            realm.where(Shop.class).findAll().deleteAllFromRealm();
            for (int i = 1; i <= number; i++) {
                Shop shop = new Shop();
                shop.setName(jsonObject.getString("shopname" + i));
                shop.setService(jsonObject.getString("service" + i));
                realm.copyToRealm(shop);
            }
            realm.commitTransaction();
            setShopData();
        } catch (JSONException e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            missingShopParameter();
        }
    }

    /**
     * Rebuilds the list from all Shop rows, copying each into a new unmanaged Shop so the adapter
     * holds plain objects rather than live Realm results. It makes the list visible and hides
     * ng_content, so a caller that needs an NG view must change them afterwards, as onCreate does.
     */
    private void setShopData() {
        RealmResults<Shop> shops = realm.where(Shop.class).findAll();
        ArrayList<Shop> shopArrayList = new ArrayList<>();
        listView.setVisibility(View.VISIBLE);
        TextView ng_content = findViewById(R.id.ng_content);
        ng_content.setVisibility(View.GONE);
        for (Shop shop : shops) {
            Shop s = new Shop();
            s.setName(shop.getName());
            s.setService(shop.getService());
            shopArrayList.add(s);
        }
        listView.setEmptyView(findViewById(R.id.empty));
        ShopAdapter adapter = new ShopAdapter(getApplicationContext(), shopArrayList);
        listView.setAdapter(adapter);
        adapter.notifyDataSetInvalidated();
        listView.invalidateViews();
    }

    /**
     * Used when the shop reply cannot be parsed: hides the list and shows the third NG text in its
     * place.
     */
    private void missingShopParameter() {
        listView.setVisibility(View.GONE);
        TextView ng_content = findViewById(R.id.ng_content);
        ng_content.setVisibility(View.VISIBLE);
        ng_content.setText(R.string.ng_content_text3);
    }
}
