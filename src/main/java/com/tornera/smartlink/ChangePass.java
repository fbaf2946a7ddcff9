/*
 * Lets a user change their password. onCreate fills in the user name from the stored login info
 * and locks that field when getLoginDay returns 0. The button runs validateAndChangePassword and
 * closes the screen only when it returns true. Validation checks the inputs in order, looks the
 * user up in the Users table, compares the encrypted current password with the stored one, and
 * then writes the encrypted new password.
 */
package com.tornera.smartlink;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

public class ChangePass extends AppCompatActivity {
    SmartLinkDatabaseHelper dbHelper ;
    SmartLinkHelper utils = new SmartLinkHelper();
    TextView usernameField,currentPassField,newPassField,confirmPassField;
    Boolean isRestricted =true;


    /**
     * Clears errors left from a previous attempt, then stops at the first failing check and marks
     * only that field.
     */
    private Boolean validateAndChangePassword(){
        newPassField.setError(null);
        currentPassField.setError(null);
        usernameField.setError(null);
        confirmPassField.setError(null);

        String username = usernameField.getText().toString().trim();
        // Passwords are trimmed and lowercased before encrypting, so Abc and abc count as the same
        // password. The new one must be at least 3 characters long after trimming.
        String currentpass = currentPassField.getText().toString().trim().toLowerCase();
        String newpass = newPassField.getText().toString().trim().toLowerCase();
        String confnewpass = confirmPassField.getText().toString().trim().toLowerCase();

        if (username.isEmpty()){
            usernameField.setError("user name required");
            return false;
        }
        if (currentpass.isEmpty()){
            currentPassField.setError("current password required");
            return false;
        }
        if (newpass.isEmpty() || newpass.length()<3){
            newPassField.setError("new password  required( min 3 chars)");
            Toast.makeText(this, "password min 3 chars required", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (confnewpass.isEmpty()){
            confirmPassField.setError("new password required");
            return false;
        }
        if (!newpass.equals(confnewpass)){
            newPassField.setError("password not matching");
            confirmPassField.setError("password not matching");
            return false;
        }

        //check old pass from user table
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The backslash is escaped first so that the backslashes added for % and _ are not
        // doubled. With a backslash as the ESCAPE character, the LIKE then matches the name
        // literally: a_b matches a_b but not axb. SQLite LIKE also ignores ASCII case.
        String namePattern = username.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        String idcheckQry =  "Select * from Users where user_name like ? escape '\\';";
        Cursor cr =db.rawQuery(idcheckQry,new String[] {namePattern.toLowerCase().trim()});

        // Only the first matching row's PASSWORD is compared.
        if (cr.moveToFirst()) {
            String pass = cr.getString(cr.getColumnIndex("PASSWORD"));
            if (!utils.encrypt(currentpass).equals(pass)) {
                cr.close();
                currentPassField.setError("Wrong password");
                return false;
            }
        } else {
            cr.close();
            usernameField.setError("user not found");
            return false;
        }
        cr.close();
        try {
            // The update binds the escaped name without lowercasing it. Because LIKE ignores ASCII
            // case, it matches the same name as the lookup did.
            db.execSQL("update users set password=? where " +
                    "user_name like ? escape '\\'", new Object[] {utils.encrypt(newpass), namePattern});
            Toast.makeText(this, "Password changed", Toast.LENGTH_SHORT).show();
            return true;
        }catch (SQLiteException e){
            Toast.makeText(this, "Error in update :" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        isRestricted = utils.getLoginDay(this)==0 ? Boolean.TRUE : Boolean.FALSE;
        dbHelper = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        usernameField = (TextView)findViewById(R.id.editTextusername);
        currentPassField = (TextView)findViewById(R.id.editTextCurrentpass);
        newPassField = (TextView)findViewById(R.id.editTextNewpass1);
        confirmPassField = (TextView)findViewById(R.id.editTextNewpass2);
        Button changbutton =(Button) findViewById(R.id.buttonChangepass);
        String USER_NAME = "";
        try {
            USER_NAME = utils.readLoginInfo(this);
            // The first character of the stored login info is dropped and the rest is shown as the
            // user name. An IOException leaves the field empty.
            USER_NAME =USER_NAME.substring(1);
        }catch (IOException e1){
            e1.printStackTrace();
        }
        usernameField.setText(USER_NAME);
        if (utils.getLoginDay(this)==0){usernameField.setEnabled(false);}


        changbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateAndChangePassword()) {
                    finish();
                }


            }
        });
    }

    @Override
    protected void onDestroy() {
        // The check is needed because dbHelper is only set partway through onCreate.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
