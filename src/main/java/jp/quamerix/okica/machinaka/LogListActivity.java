/*
 * Loads all LogData rows once, newest date first, and shows each as its formatted time above its
 * text in a plain list; the list does not update while it is open.
 */
package jp.quamerix.okica.machinaka;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.realm.Realm;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jp.quamerix.okica.machinaka.model.LogData;

/**
 * Lists every LogData record, newest first: a scan's outcome or the data sent to the server.
 */
public class LogListActivity extends AppCompatActivity {

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Month and day are not zero-padded while the time fields are, e.g. 2026/1/5 08:05:03.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm:ss");
        ArrayList<String> rows = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        for (LogData log : realm.where(LogData.class).findAll().sort("date", Sort.DESCENDING)) {
            rows.add(sdf.format(log.getDate()) + "\n" + log.getLog());
        }
        // The rows hold only copied Strings, so closing the Realm here leaves them usable.
        realm.close();
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(listView);
    }
}
