/*
 * Registers the device by checking an entered license key against an activation code derived from
 * the app id. onCreate sizes the window, shows the device identifiers, builds the read-only app id
 * from them and reads the registration and login-day state. When getLoginDay returns 2, the inputs
 * are unlocked and the key field also accepts two commands: "<ClearKey>" blanks the stored crypt
 * value, and "<GetKey>" with the current time token fills in the activation code. After a
 * successful registration, the close button ends the process.
 */
package com.tornera.smartlink;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Register extends AppCompatActivity
{
    SmartLinkDatabaseHelper dbHelper;
    Button registerButton,closeButton;
    EditText appIdInput,licKeyInput;
    String imei,deviceId,installId,appId,licenseKey;
    TextView headView,descView,deviceIdsView;
    SmartLinkHelper util;
    Boolean registered=false;
    int licenseState=0;
    Boolean registrationDone=false;

    /**
     * Takes HHdd from the current time as a number, multiplies it by 2255, adds 306 and subtracts
     * the two-digit year times 18. The result changes every hour.
     */
    private String getTimeToken()
    {
        // Token derived from the current hour, day of month and year

        Long timeVal= Long.parseLong(new SimpleDateFormat("HHdd").format(new Date()))*2255;
        timeVal+=306;
        String year=new SimpleDateFormat("yy").format(new Date());
        timeVal-=Long.parseLong(year)*18;
        return timeVal.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        util=new SmartLinkHelper();
        dbHelper = new SmartLinkDatabaseHelper(this,util.getFinYearDbName(this));

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The window covers 90% of the screen width and 70% of its height.
        int width = (int)(dm.widthPixels * 0.9);
        int height = (int)(dm.heightPixels*0.7);

        getWindow().setLayout(width, height);

        headView=(TextView) findViewById(R.id.tvHead);
        descView=(TextView) findViewById(R.id.tvDesc);
        deviceIdsView=(TextView) findViewById(R.id.tvDeviceIDs);
        appIdInput=(EditText) findViewById(R.id.editTextAppID);
        licKeyInput=(EditText) findViewById(R.id.editTextLicKey);

        imei=util.getImei(getApplicationContext());
        deviceId=util.getAndroidId(getApplicationContext());
        installId=util.getInstallId(getApplicationContext());
        deviceIdsView.setText("IMEI No    : " + imei + " \nDevice ID : " + deviceId + " \nInst ID : " + installId);
        registerButton=(Button)findViewById(R.id.buttonReg);
        closeButton=(Button)findViewById(R.id.buttonClose);
        // A registered device shows the registered text and gets a disabled register button,
        // unless licenseState 2 turns it back on below.
        registered=util.isRegisteredDevice(dbHelper,getApplicationContext());

        // The app id is derived from IMEI, Android id and install id, and it cannot be edited
        // unless licenseState is 2.
        String appIdSum=util.generateInstallKey(imei,deviceId,installId);
        appIdInput.setText(appIdSum);
        licenseState=util.getLoginDay(getApplicationContext());
        appIdInput.setEnabled(false);

        if(registered)
        {
            headView.setText("Registered");
            descView.setText("Use your app without restrictions");
            registerButton.setEnabled(false);
        }
        // State 2 unlocks both inputs and the button, even on a registered device.
        if(licenseState ==2) {
            licKeyInput.setEnabled(true);
            appIdInput.setEnabled(true);
            registerButton.setEnabled(true);
        }



        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(licenseState ==2) {
                    // Only an exact match on this text clears crypt_value for every reg_data row,
                    // and it returns without registering.
                    if (licKeyInput.getText().toString().equals("<ClearKey>")) {
                        // Clear the cryptvalue
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.execSQL("update reg_data set crypt_value=''");
                        Toast.makeText(getApplicationContext(), "Cleared", Toast.LENGTH_LONG).show();
                        db.close();
                        return;
                    }

                    // If the text with <GetKey> lacks the current time token, the click falls
                    // through to the normal key check.
                    if (licKeyInput.getText().toString().contains("<GetKey>")) {

                        if (licKeyInput.getText().toString().contains(getTimeToken())) {
                            // the matching time token shows the activation code for the app id

                            licKeyInput.setText(util.generateActivationCode(appIdInput.getText().toString()));
                            return;
                        }
                    }
                }
                imei=util.getImei(getApplicationContext());
                licenseKey=licKeyInput.getText().toString();
                appId=appIdInput.getText().toString();
                String laCode=util.generateActivationCode(appId);

                // A code is accepted only when it has at least 15 digits after the non-digits are
                // removed, and only when it equals the entered key exactly.
                if(laCode.replaceAll("\\D+","").length() >= 15)
                {
                    if(laCode.equals(licenseKey)) {
                        // The customer code is the last two characters of the app id.
                        String custCode=appId.substring(appId.length()-2);

                        if (util.updateRegistration(custCode, imei, deviceId, installId, dbHelper, Register.this)) {
                            headView.setText("Registered");
                            Toast.makeText(getApplicationContext(), "Registration Succeeded", Toast.LENGTH_LONG).show();
                            registerButton.setEnabled(false);
                            registrationDone = true;

                        } else {
                            Toast.makeText(getApplicationContext(), "Registration failed", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),"Invalid License key",Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),"Invalid License key",Toast.LENGTH_LONG).show();
                }

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only after a successful registration does closing also end the process;
                // otherwise it just finishes this screen.
                if(registrationDone) {
                    finish();
                    System.exit(0);
                    Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mStartActivity);

                }
                else
                    finish();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        // Request code 999 refreshes the IMEI and rebuilds the app id once permission is granted;
        // the refreshed text lists only the IMEI and device ID.
        if (requestCode == 999 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            imei=util.getImei(getApplicationContext());
            deviceIdsView.setText("IMEI No    : " + imei + " \nDevice ID : " + deviceId);
            String appIdSum=util.generateInstallKey(imei,deviceId,installId);
            appIdInput.setText(appIdSum);
        } else {
            Toast.makeText(getApplicationContext(), "permission is required for registration", Toast.LENGTH_LONG).show();
        }
    }

}
