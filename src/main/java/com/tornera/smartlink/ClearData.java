/*
 * Deletes chosen kinds of local data from the financial-year database once the typed confirmation
 * passes. The choices are products, customer accounts, synched sale orders with their lines, and
 * synched quotations with their lines. Each ticked box opens its own helper, runs its statements
 * and closes it. The message shows Deleted if any box was ticked.
 */
package com.tornera.smartlink;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ClearData extends AppCompatActivity {
    SmartLinkHelper utils = new SmartLinkHelper();
    EditText confirmField;
    CheckBox entryCheck, productCheck, customerCheck,quoteCheck;
    Button deleteButton;
    String confirmText = "Delete my data, i agree";
    TextView messageText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_data);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        deleteButton = (Button)findViewById(R.id.buttonDelEntry);
        confirmField =(EditText)findViewById(R.id.editTextconf);
        entryCheck = (CheckBox)findViewById(R.id.checkBoxdelEntry);
        productCheck = (CheckBox)findViewById(R.id.checkBoxDelProd);
        customerCheck = (CheckBox)findViewById(R.id.checkBoxDelCust);
        quoteCheck = (CheckBox)findViewById(R.id.checkBoxdelQuote);
        messageText =(TextView)findViewById(R.id.textViewmess) ;

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first, so a run with valid confirmation but no box ticked leaves the
                // message empty.
                messageText.setText("");
                String cnf = confirmField.getText().toString().toLowerCase();
                productCheck.setError(null);
                entryCheck.setError(null);

                if (cnf.contains("delete") && cnf.contains("my") && cnf.contains("data") && cnf.contains("agree")){

                    if (productCheck.isChecked()){
                        SmartLinkDatabaseHelper dbHelper = new SmartLinkDatabaseHelper(ClearData.this, utils.getFinYearDbName(ClearData.this));
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.execSQL("Delete from products");
                        db.close();
                        dbHelper.close();
                        messageText.setText("Deleted");
                    }
                    if (customerCheck.isChecked()){
                        SmartLinkDatabaseHelper dbHelper = new SmartLinkDatabaseHelper(ClearData.this, utils.getFinYearDbName(ClearData.this));
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // Only customer-type accounts are removed; other account types are kept.
                        db.execSQL("Delete from accounts where acc_type like 'CUS'");
                        db.close();
                        dbHelper.close();
                        messageText.setText("Deleted");
                    }
                    if (entryCheck.isChecked()){
                        SmartLinkDatabaseHelper dbHelper = new SmartLinkDatabaseHelper(ClearData.this, utils.getFinYearDbName(ClearData.this));
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // Only rows whose is_synched is other than 0 are removed. Rows where it is
                        // NULL also stay, since NULL<>0 is not true. Lines are deleted after the
                        // headers so that every line whose sale_id no longer has a saleorder row
                        // is caught, including older orphans.
                        db.execSQL("Delete from saleorder where is_synched<>0");
                        db.execSQL("Delete from saleorder_sub where sale_id not in (select _id from saleorder) ");
                        db.close();
                        dbHelper.close();
                        messageText.setText("Deleted");
                    }
                    if (quoteCheck.isChecked()){
                        SmartLinkDatabaseHelper dbHelper = new SmartLinkDatabaseHelper(ClearData.this, utils.getFinYearDbName(ClearData.this));
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // Follows the same pattern as sale orders: synched quotation headers go
                        // first, then the quotation_sub lines left without a header.
                        db.execSQL("Delete from quotation where is_synched<>0");
                        db.execSQL("Delete from quotation_sub where sale_id not in (select _id from quotation) ");
                        db.close();
                        dbHelper.close();
                        messageText.setText("Deleted");
                    }
                }else{
                    messageText.setText("Confirmation text incorrect or empty");
                }


            }
        });

    }
}
