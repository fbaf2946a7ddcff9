package com.tornera.smartlink;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Checks a user against the Users table of the financial-year database, then writes the day's
 * login token (loginInfo.log: encrypt(digit + user name), the digit being the user's group, 0 or 1)
 * and opens MainActivity with fromlogin "True".
 */
public class LoginActivity extends AppCompatActivity {
    SmartLinkHelper utils = new SmartLinkHelper();
    SmartLinkDatabaseHelper dbHelper;
    EditText usernameField, passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        dbHelper = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        usernameField = (EditText) findViewById(R.id.editTextusername);
        passwordField = (EditText) findViewById(R.id.editTextpassword);
        Button loginButton = (Button) findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        // The company banners shown by the splash screen are fetched once a web company is set.
        String webCoId = dbHelper.getOrCreateSetting("web_co_id", "", "web_co_id", "String", 507, 0);
        if (!webCoId.isEmpty()) {
            startService(new Intent(this, DownloadCoMainPhoto.class));
        }
    }

    private void login() {
        usernameField.setError(null);
        passwordField.setError(null);
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim().toLowerCase();
        if (username.isEmpty()) {
            usernameField.setError("user name required");
            return;
        }
        if (password.isEmpty()) {
            passwordField.setError("password required");
            return;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cr = db.rawQuery("Select * from Users where user_name like ?;", new String[]{username});
        if (!cr.moveToFirst() || !utils.encrypt(password).equals(cr.getString(cr.getColumnIndex("PASSWORD")))) {
            cr.close();
            Toast.makeText(this, "Invalid user name or password", Toast.LENGTH_SHORT).show();
            return;
        }
        int group = cr.getInt(cr.getColumnIndex("USER_GROUP")) > 0 ? 1 : 0;
        String userName = cr.getString(cr.getColumnIndex("USER_NAME"));
        cr.close();
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "loginInfo.log"))) {
            out.write(utils.encrypt(group + userName).getBytes());
        } catch (IOException e) {
            Toast.makeText(this, "Error saving login : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("fromlogin", "True");
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
