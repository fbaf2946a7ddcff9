/*
 * Shows a menu of report buttons, each starting one report activity, and hides the buttons that
 * the settings do not allow. The ReportDaily, ReportStockLedger, ReportStock, ReportSales and
 * ReportSaleItem buttons stay visible. The receipts button is always hidden. The ledger, balance
 * and statement buttons appear only when the isRec setting reads exactly "True".
 */
package com.tornera.smartlink;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ReportsHome extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports_home);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Button btnReport = (Button) findViewById(R.id.btnRepDayBook);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                     Intent current = new Intent(getApplicationContext(), ReportDaily.class);
                    startActivity(current);
            }
        });

        Button btnRepLedger = (Button) findViewById(R.id.btnRepLedger);
        btnRepLedger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent current = new Intent(getApplicationContext(), ReportLedger.class);
                startActivity(current);
            }
        });

        Button btnRepReceipt = (Button) findViewById(R.id.btnRepReceipts);
        btnRepReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent current = new Intent(getApplicationContext(), ReportRecPay.class);
                // ReportRecPay receives Options "REC", but this button is hidden just below, so it
                // is never shown.
                current.putExtra("Options", "REC");
                startActivity(current);
            }
        });
        btnRepReceipt.setVisibility(View.GONE);

        Button btnRepBalance = (Button) findViewById(R.id.btnRepBalance);
        btnRepBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent current = new Intent(getApplicationContext(), ReportBalance.class);
                startActivity(current);
            }
        });

        Button btnRepStockLed = (Button) findViewById(R.id.btnRepStockLed);
        btnRepStockLed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent current = new Intent(getApplicationContext(), ReportStockLedger.class);
                startActivity(current);
            }
        });

        Button btnRepStock = (Button) findViewById(R.id.btnRepStock);
        btnRepStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent current = new Intent(getApplicationContext(), ReportStock.class);
                startActivity(current);
            }
        });

        Button btnRepSales = (Button) findViewById(R.id.btnRepSales);
        btnRepSales.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent current = new Intent(getApplicationContext(), ReportSales.class);
                startActivity(current);
            }
        });

        Button btnRepSaleItem = (Button) findViewById(R.id.btnRepSaleItem);
        btnRepSaleItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent current = new Intent(getApplicationContext(), ReportSaleItem.class);
                startActivity(current);
            }
        });

        Button btnRepStatement = (Button) findViewById(R.id.btnRepStatement);

        btnRepStatement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same ReportLedger screen as the ledger button, with the RepType extra
                // set to "Statement".
                Intent current = new Intent(getApplicationContext(), ReportLedger.class);
                current.putExtra("RepType", "Statement");
                startActivity(current);
            }
        });

        SmartLinkHelper utils=new SmartLinkHelper();
        // The setting comes from the database named by getFinYearDbName, and the helper is closed
        // as soon as it has been read.
        SmartLinkDatabaseHelper configStore =  new SmartLinkDatabaseHelper(this,utils.getFinYearDbName(this));
        String isRec;
        // The default passed is "False", which keeps the account buttons hidden.
        isRec=configStore.getOrCreateSetting("isRec","False","Receipts Entry","Boolean",508,0);
        // account reports are only shown when receipts entry is enabled
        if (! Boolean.valueOf(isRec.equals("True"))) {
            // The match is exact and case sensitive, so any other value, including "true", hides
            // all three buttons.
            btnRepStatement.setVisibility(View.GONE);
            btnRepBalance.setVisibility(View.GONE);
            btnRepLedger.setVisibility(View.GONE);
        }
        configStore.close();

    }
}
