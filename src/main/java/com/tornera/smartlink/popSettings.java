/*
 * Popup that edits one setting value passed in by the caller and returns it. onCreate shows a
 * switch for Boolean values and a text field for any other type. OK turns the switch into "True"
 * or "False", or takes the text, and returns setID, DataType, setValue and Option with RESULT_OK.
 * A setting whose description contains "TAX System" is refused while hasSales finds rows in the
 * sales table. Cancel and back return only Option with RESULT_CANCELED.
 */
package com.tornera.smartlink;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class popSettings extends AppCompatActivity {

    TextView descView;
    EditText valueEdit;
    String settingId;
    String value;
    String valueType;
    Switch switchValue;
    /**
     * The caller's Option extra, "All" when absent, is echoed back in every result, OK or cancel.
     */
    String option;
    SmartLinkHelper utils = new SmartLinkHelper();

    /**
     * Opens the database named by getFinYearDbName and selects every row of sales. Any row at all
     * counts as existing sales.
     */
    public boolean hasSales() {
        SmartLinkDatabaseHelper dbHelper = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from sales ", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }

        }
        cursor.close();
        return false;
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Option", option);
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_settings);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The popup takes 90% of the screen width and 35% of its height.
        int width = (int) (dm.widthPixels * 0.9);
        int height = (int) (dm.heightPixels * 0.35);
        getWindow().setLayout(width, height);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        valueEdit = (EditText) findViewById(R.id.EditTextSetValue);
        descView = (TextView) findViewById(R.id.TextViewDesc);
        switchValue = (Switch) findViewById(R.id.switchVal);
        if (b != null) {
            settingId = b.getString("setID");
            value = b.getString("SetValue");
            descView.setText(b.getString("Desc"));
            valueType = b.getString("ValType");
            option = b.getString("Option", "All");

            if (valueType.equals("Boolean")) {
                valueEdit.setVisibility(View.INVISIBLE);
                switchValue.setVisibility(View.VISIBLE);
                switchValue.setText(b.getString("Desc"));

                // Any value containing "true" in any letter case turns the switch on, e.g. "True"
                // or "TRUE". Anything else leaves it off.
                if (value.toLowerCase().contains("true")) switchValue.setChecked(true);
                else switchValue.setChecked(false);
                // The switch carries the description as its own label, so the separate description
                // view is hidden.
                descView.setVisibility(View.INVISIBLE);

            } else {
                valueEdit.setVisibility(View.VISIBLE);
                switchValue.setVisibility(View.INVISIBLE);
                valueEdit.setText(value);
            }
        }

        Button btnok = (Button) findViewById(R.id.buttonOK);
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the tax system setting cannot change once sales exist
                if (descView.getText().toString().contains("TAX System")) {
                    if (hasSales()) {
                        // The error mark and red message replace the description, and the dialog
                        // stays open without returning a value.
                        descView.setError(" ");
                        descView.setText("Cannot Change, if sales or purchase made");
                        descView.setTextColor(Color.RED);
                        return;
                    }
                }
                // The value's type decides which control is read, matching the one made visible in
                // onCreate.
                if (valueType.equals("Boolean")) {
                    value = "False";
                    if (switchValue.isChecked()) value = "True";
                } else value = valueEdit.getText().toString();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("setID", settingId);
                returnIntent.putExtra("DataType", valueType);
                returnIntent.putExtra("setValue", value);
                returnIntent.putExtra("Option", option);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        Button btncancel = (Button) findViewById(R.id.buttonCancel);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Option", option);
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });
    }
}
