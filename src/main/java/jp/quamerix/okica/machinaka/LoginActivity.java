/*
 * Shows a login form whose button checks the typed ID. An empty ID produces a toast, and nothing
 * else happens. Any other ID is stored in the "MC_MACHINAKA" preferences, and this activity hands
 * over to MainActivity.
 */
package jp.quamerix.okica.machinaka;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Saves the shop's ID as LOGIN_ID, which MainActivity.checkLogin reads, and opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText loginId = findViewById(R.id.login_id);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = loginId.getText().toString();
                // Only the exact empty string is rejected, so an ID made of spaces is still saved.
                if (id.equals("")) {
                    Toast.makeText(LoginActivity.this, "ログインIDを入力してください。", Toast.LENGTH_LONG).show();
                    return;
                }
                // apply() writes to disk in the background, but the in-memory preferences already
                // hold the new value when MainActivity starts.
                getSharedPreferences("MC_MACHINAKA", Context.MODE_PRIVATE).edit().putString("LOGIN_ID", id).apply();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing removes the login screen from the back stack, so Back from
                // MainActivity does not return here.
                finish();
            }
        });
    }
}
