/*
 * Builds one of two reports for a chosen account and shows it in a list: a ledger of every posting
 * between two dates, or a statement of the customer's unpaid credit bills. Either report can also
 * be drawn as a PDF to share or view. For a ledger, LedgerTask first fills the scratch table
 * tempTrans with one debit/credit row per sale, receipt, payment, discount, tax or return up to
 * endDate. It then merges the account's opening balance and all rows before startDate into a
 * single OPBAL row, and copies the remaining rows into tempLedger for LedgerListAdapter. For a
 * statement, LoadBillsTask calls populateTempBills to fill tempInv with credit sales less the
 * payments already matched to them, and showTempTable binds that table to BillListAdapter. Dates
 * travel as yyyyMMdd strings and are compared as numbers; resetReport clears dataLoaded whenever
 * the account or a date changes, and the menu builds no PDF until a task sets it again.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity that serves both report modes. The mode comes from the RepType extra, with "Ledger" as
 * the default, and any other value is handled as a statement. The Go button, the date fields and
 * the account picker all feed the shared fields below. The background tasks fill the scratch
 * database and then hand a cursor to one of the two inner adapters.
 */
public class ReportLedger extends AppCompatActivity {


    EditText dateFromField;
    EditText dateToField;
    TextView balanceView;
    TextView accountNameView;
    TextView phoneView;
    TextView areaView;
    /**
     * Financial-year database named by reportUtils.getFinYearDbName. The source tables Accounts,
     * Sales, Sales_ret, Receipt_payment and Receipt_Bills, and every setting this screen reads,
     * come from it.
     */
    SmartLinkDatabaseHelper settingsDb;
    /**
     * Scratch database Reptemp.db. The ledger run drops and recreates tempTrans and tempLedger
     * here, and the statement run does the same for tempInv.
     */
    PhotoDbHelper tempDbHelper;

    /**
     * Both dates are year, month and day digits run together. A later day is therefore a larger
     * number, which lets startReport compare them with Long.parseLong and lets the SQL compare
     * them directly against bill_date and Trans_date.
     */
    String startDate;
    String endDate;
    /**
     * Account type from the picker or the launching intent. "GEN" makes the transaction queries
     * take every party; any other value limits them to accountId.
     */
    String accountType;
    /**
     * Printed as an address line in the ledger PDF header. It may be null, which the PDF code
     * turns into an empty string.
     */
    String accountAddress;
    /**
     * Filled from the Tax_Addition and Tax_System settings in onCreate. taxSystem is upper-cased,
     * so only "GST" and "VAT" select tax handling, and every other value is treated as no tax.
     */
    Boolean taxAddition;
    String addChargesName, taxSystem;

    /**
     * ledgerCursor is also used as a scratch cursor inside LedgerTask. Only onPostExecute leaves
     * it on the tempLedger cursor that buildLedgerPdf reads. billCursor ends on the tempInv rows
     * that the statement PDF reads.
     */
    Cursor ledgerCursor, billCursor;
    private ProgressDialog progressDialog;
    ListView listView;
    /**
     * Both adapters are built while their cursors are still null. The tasks supply rows later
     * through changeCursor, which also closes whatever cursor the adapter held before.
     */
    LedgerListAdapter ledgerAdapter = new LedgerListAdapter(ReportLedger.this, ledgerCursor);
    BillListAdapter billAdapter = new BillListAdapter(ReportLedger.this, billCursor);
    /**
     * Account id as text. An empty string means no account is chosen yet, and startReport refuses
     * to run in that case. The ledger code compares it with ACC_ID_DR as a string.
     */
    String accountId = "";
    String reportType = "Ledger";
    /**
     * Set in onCreate from reportUtils.getLoginDay returning 0. When true, opening a sales or
     * purchase bill from the ledger also needs the matching view setting to be "True".
     */
    Boolean restrictedUser=true;
    /**
     * dataLoaded is set true when a task finishes and false by resetReport. onOptionsItemSelected
     * returns early while it is false.
     */
    Boolean reloadNeeded = false, dataLoaded = false;
    /**
     * Sum of NEW_PAY over tempInv, refreshed by showTempTable each time the statement is shown.
     */
    BigDecimal billTotal = BigDecimal.ZERO;
    /**
     * Statement scratch table. LedgerTask declares its own local tempTableName, "tempLedger",
     * which hides this field inside doInBackground.
     */
    final String tempTableName = "tempInv";
    /**
     * Currency short name from settings. It is passed to every reportUtils amount formatter.
     */
    String currencyName = "";
    SmartLinkHelper reportUtils = new SmartLinkHelper();

    /**
     * Fills tempTrans with sales, then receipts and payments, then sales returns, all dated up to
     * endDate. Each row names a debit account and a credit account for one amount, so the ledger
     * only has to check on which side accountId sits.
     */
    private void insertTransactions(SQLiteDatabase writeDb, SQLiteDatabase sourceDb, String tempTableName, String endDate, Boolean addCharges, String tax_system, Boolean tax_addition) {
        insertSales(writeDb, sourceDb, tempTableName, endDate, addCharges, tax_system, tax_addition);
        insertReceiptPayments(writeDb, sourceDb, tempTableName, endDate);
        insertSalesReturns(writeDb, sourceDb, tempTableName, endDate, tax_system, tax_addition);

    }

    /**
     * Turns each Receipt_payment voucher into one posting between its party and its ACC_ID. A
     * second posting is added when DISC_AMT is positive.
     */
    private void insertReceiptPayments(SQLiteDatabase writeDb, SQLiteDatabase sourceDb, String tempTableName, String endDate) {

        // No start-date filter is applied here. LedgerTask needs the earlier rows to work out the
        // opening balance.
        String sql = "Select * from Receipt_payment where Trans_date <=" + endDate;
        if (!accountType.equals("GEN")) {

            // For a specific account, vouchers where it is either the party or the cash/bank
            // account both count, so the account sees its postings from either side.
            sql += " and (party_id=" + accountId + " or acc_id=" + accountId + ");";
        }

        Cursor resultCursor = sourceDb.rawQuery(sql, null);

        // An empty result skips the loop, and no rows are added.
        if (resultCursor != null && resultCursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                values.put("TRANS_DATE", resultCursor.getString(resultCursor.getColumnIndex("TRANS_DATE")));
                String voucherType = resultCursor.getString(resultCursor.getColumnIndex("VCHR_TYPE"));
                String accId = resultCursor.getString(resultCursor.getColumnIndex("ACC_ID"));
                // A "PAY" voucher debits PARTY_ID and credits ACC_ID. Every other type is treated
                // as a receipt, which debits ACC_ID and credits the party.
                if (voucherType.equals("PAY")) {

                    values.put("ACC_ID_DR", resultCursor.getString(resultCursor.getColumnIndex("PARTY_ID")));
                    values.put("ACC_ID_CR", accId);
                    values.put("AMOUNT", resultCursor.getString(resultCursor.getColumnIndex("AMOUNT")));
                    values.put("NARRATION", "Payment V#" + resultCursor.getString(resultCursor.getColumnIndex("VCHR_NO")) + resultCursor.getString(resultCursor.getColumnIndex("NOTES")));
                    // The "PY-" and "RC-" prefixes followed by the voucher _id are parsed by the
                    // list click listener to reopen the voucher.
                    values.put("TRANS_NO", "PY-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                    values.put("ACC_NAME", "PAYMENT");
                } else {

                    values.put("AMOUNT", resultCursor.getString(resultCursor.getColumnIndex("AMOUNT")));
                    values.put("ACC_ID_DR", accId);
                    values.put("ACC_ID_CR", resultCursor.getString(resultCursor.getColumnIndex("PARTY_ID")));
                    values.put("NARRATION", "Receipt V#" + resultCursor.getString(resultCursor.getColumnIndex("VCHR_NO")) + resultCursor.getString(resultCursor.getColumnIndex("NOTES")));
                    values.put("TRANS_NO", "RC-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                    values.put("ACC_NAME", "RECEIPT");
                }
                writeDb.insert(tempTableName, null, values);
                // DISC_AMT goes through new BigDecimal directly, so a null or non-numeric value
                // throws and ends the whole task.
                BigDecimal amount = new BigDecimal(resultCursor.getString(resultCursor.getColumnIndex("DISC_AMT")));
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    ContentValues discValues = new ContentValues();
                    discValues.put("TRANS_DATE", resultCursor.getString(resultCursor.getColumnIndex("TRANS_DATE")));
                    discValues.put("AMOUNT", amount.toString());
                    // A payment discount debits the party and credits the fixed account id 22,
                    // while a receipt discount debits the fixed account id 10 and credits the
                    // party. Both reuse the voucher's TRANS_NO, so clicking either row reopens the
                    // same voucher.
                    if (voucherType.equals("PAY")) {
                        discValues.put("TRANS_NO", "PY-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                        discValues.put("ACC_ID_DR", resultCursor.getString(resultCursor.getColumnIndex("PARTY_ID")));
                        discValues.put("ACC_ID_CR", "22");
                        discValues.put("NARRATION", "Discount Received#" + resultCursor.getString(resultCursor.getColumnIndex("VCHR_NO")));
                        discValues.put("ACC_NAME", "DISCOUNT");

                    } else {
                        discValues.put("TRANS_NO", "RC-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                        discValues.put("ACC_ID_CR", resultCursor.getString(resultCursor.getColumnIndex("PARTY_ID")));
                        discValues.put("ACC_ID_DR", "10");
                        discValues.put("NARRATION", "Discount Allowed#" + resultCursor.getString(resultCursor.getColumnIndex("VCHR_NO")));
                        discValues.put("ACC_NAME", "DISCOUNT");
                    }
                    writeDb.insert(tempTableName, null, discValues);
                }


            } while (resultCursor.moveToNext());
        }
        resultCursor.close();

    }

    /**
     * Posts each Sales_ret row as a return. The net amount debits the fixed account id 28 and
     * credits the customer account, and positive tax amounts are posted as separate rows.
     */
    private void insertSalesReturns(SQLiteDatabase writeDb, SQLiteDatabase sourceDb, String tempTableName, String endDate, String tax_system, Boolean tax_addition) {
        String sql = "";
        // TOTAL is the return value without tax. When taxAddition is set, AMOUNT is taken to
        // exclude tax already. Otherwise tax is taken out, e.g. VAT with AMOUNT 1100, DISC_AMT 0
        // and TAX_AMT 100 gives TOTAL 1000.
        if (tax_system.equals("GST")) {

            if (tax_addition) {
                sql = "Select *,AMOUNT-DISC_AMT as TOTAL from Sales_ret where bill_date <=" + endDate;
            } else {
                sql = "Select *,AMOUNT-DISC_AMT-CGST_AMT-SGST_AMT as TOTAL from Sales_ret where bill_date <=" + endDate;
            }

        } else if (tax_system.equals("VAT")) {
            if (tax_addition) {
                sql = "Select *,AMOUNT-DISC_AMT as TOTAL from Sales_ret where bill_date <=" + endDate;
            } else {
                sql = "Select *,AMOUNT-DISC_AMT-TAX_AMT as TOTAL from Sales_ret where bill_date <=" + endDate;
            }

        } else {
            sql = "Select *,AMOUNT-DISC_AMT as TOTAL from Sales_ret where bill_date <=" + endDate;
        }
        // A specific account takes every return filed under its cust_id, whatever the sale mode.
        if (!accountType.equals("GEN")) {
            sql += " and cust_id=" + accountId;
        }
        Cursor resultCursor = sourceDb.rawQuery(sql, null);
        if (resultCursor != null && resultCursor.moveToFirst()) {
            // custAccId is declared outside the loop. A SALE_MODE outside 0 to 3 therefore keeps
            // the value from the previous row, or stays empty on the first row.
            String custAccId = "";
            do {
                // Mode 0 posts to the fixed id 1001, mode 1 to the row's CUST_ID, and modes 2 and
                // 3 to the fixed id 20. Integer.parseInt throws if SALE_MODE is null or not a
                // whole number.
                int sale_mode = Integer.parseInt(resultCursor.getString(resultCursor.getColumnIndex("SALE_MODE")));
                switch (sale_mode) {
                    case 0:
                        custAccId = "1001";
                        break;
                    case 1:
                        custAccId = resultCursor.getString(resultCursor.getColumnIndex("CUST_ID"));
                        break;
                    case 2:
                    case 3:
                        custAccId = "20";
                        break;
                }

                ContentValues values = new ContentValues();
                values.put("TRANS_DATE", resultCursor.getString(resultCursor.getColumnIndex("BILL_DATE")));

                values.put("TRANS_NO", "SR-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                BigDecimal amount = new BigDecimal(resultCursor.getString(resultCursor.getColumnIndex("TOTAL")));
                values.put("ACC_ID_DR", "28");
                values.put("ACC_ID_CR", custAccId);
                // The absolute value is stored, so a negative TOTAL still posts the same
                // direction, debiting 28 and crediting the customer.
                values.put("AMOUNT", amount.abs().toString());
                values.put("ACC_NAME", "Sales Return");
                values.put("NARRATION", "Sales Return V#" + resultCursor.getString(resultCursor.getColumnIndex("BILL_NO")));
                writeDb.insert(tempTableName, null, values);

                // Only positive tax amounts create rows. CGST debits 35, SGST debits 37 and VAT
                // debits 29, each crediting the customer, which is the reverse of the sales tax
                // postings.
                if (tax_system.equals("GST")) {
                    BigDecimal CGST = new BigDecimal(resultCursor.getString(resultCursor.getColumnIndex("CGST_AMT")));
                    if (CGST.compareTo(BigDecimal.ZERO) > 0) {

                        ContentValues cgstValues = new ContentValues();
                        cgstValues.put("TRANS_DATE", resultCursor.getString(resultCursor.getColumnIndex("BILL_DATE")));
                        cgstValues.put("TRANS_NO", "SR-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                        cgstValues.put("AMOUNT", CGST.toString());
                        cgstValues.put("ACC_ID_CR", custAccId);
                        cgstValues.put("ACC_ID_DR", "35");
                        cgstValues.put("ACC_NAME", "Sales Return");
                        cgstValues.put("NARRATION", "CGST , Sales Return Inv#" + resultCursor.getString(resultCursor.getColumnIndex("BILL_NO")));
                        writeDb.insert(tempTableName, null, cgstValues);

                    }
                    BigDecimal SGST = new BigDecimal(resultCursor.getString(resultCursor.getColumnIndex("SGST_AMT")));
                    if (SGST.compareTo(BigDecimal.ZERO) > 0) {

                        ContentValues cgstValues = new ContentValues();
                        cgstValues.put("TRANS_DATE", resultCursor.getString(resultCursor.getColumnIndex("BILL_DATE")));
                        cgstValues.put("TRANS_NO", "SR-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                        cgstValues.put("AMOUNT", SGST.toString());
                        cgstValues.put("ACC_ID_CR", custAccId);
                        cgstValues.put("ACC_ID_DR", "37");
                        cgstValues.put("ACC_NAME", "Sales Return");
                        cgstValues.put("NARRATION", "SGST, Sales Return Inv#" + resultCursor.getString(resultCursor.getColumnIndex("BILL_NO")));
                        writeDb.insert(tempTableName, null, cgstValues);

                    }
                } else if (tax_system.equals("VAT")) {
                    BigDecimal VAT = new BigDecimal(resultCursor.getString(resultCursor.getColumnIndex("TAX_AMT")));
                    if (VAT.compareTo(BigDecimal.ZERO) > 0) {

                        ContentValues cgstValues = new ContentValues();
                        cgstValues.put("TRANS_DATE", resultCursor.getString(resultCursor.getColumnIndex("BILL_DATE")));
                        cgstValues.put("TRANS_NO", "SR-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                        cgstValues.put("AMOUNT", VAT.toString());
                        cgstValues.put("ACC_ID_CR", custAccId);
                        cgstValues.put("ACC_ID_DR", "29");
                        cgstValues.put("ACC_NAME", "Sales Return");
                        cgstValues.put("NARRATION", "VAT , Sales Return Inv#" + resultCursor.getString(resultCursor.getColumnIndex("BILL_NO")));
                        writeDb.insert(tempTableName, null, cgstValues);

                    }

                }


            } while (resultCursor.moveToNext());
        }
        resultCursor.close();
    }


    /**
     * Posts sales rows. For a specific account it writes one combined row per bill, with tax
     * folded in and cash tendered taken off. For GEN it writes the bill amount and each tax as
     * separate rows. Additional charges are added as their own row when addCharges is true.
     */
    private void insertSales(SQLiteDatabase writeDb, SQLiteDatabase sourceDb, String tempTableName, String endDate, Boolean addCharges, String tax_system, Boolean tax_addition) {
        String sql = "";

        // TOTAL is always the amount before tax. When taxAddition is false, AMOUNT includes tax,
        // which is subtracted here. CASH_TEND is selected again by name so it can be read below.
        if (tax_system.equals("GST")) {

            if (tax_addition) {
                sql = "Select *,AMOUNT-DISC_AMT as TOTAL,CASH_TEND from Sales where bill_date <=" + endDate;
            } else {
                sql = "Select *,AMOUNT-DISC_AMT-CGST_AMT-SGST_AMT as TOTAL,CASH_TEND from Sales where bill_date <=" + endDate;
            }

        } else if (tax_system.equals("VAT")) {
            if (tax_addition) {
                sql = "Select *,AMOUNT-DISC_AMT as TOTAL ,CASH_TEND from Sales where bill_date <=" + endDate;
            } else {
                sql = "Select *,AMOUNT-DISC_AMT-TAX_AMT as TOTAL ,CASH_TEND from Sales where bill_date <=" + endDate;
            }

        } else {
            sql = "Select *,AMOUNT-DISC_AMT as TOTAL,CASH_TEND from Sales where bill_date <=" + endDate;
        }
        // A specific account takes only its credit sales (sale_mode 1). GEN accounts take every
        // mode, which their branch posts to cash, the customer or account 20.
        if (!accountType.equals("GEN")) sql += " and sale_mode=1 ";

        // The account branch narrows to this customer's credit sales. Its switch can therefore
        // only meet mode 1 in practice, but it still maps every mode.
        if (!accountType.equals("GEN")) {
            sql += " and cust_id=" + accountId;
            Cursor resultCursor = sourceDb.rawQuery(sql, null);
            if (resultCursor != null && resultCursor.moveToFirst()) {
                String custAccId = "";
                do {


                    // Worked example with GST and no tax addition: AMOUNT 1180, DISC_AMT 0, CGST
                    // 90 and SGST 90 give TOTAL 1000. CASH_TEND 300 leaves 700, adding the taxes
                    // back gives 880, and the customer is debited 880 against account 26.
                    BigDecimal billAmount = new BigDecimal(resultCursor.getString(resultCursor.getColumnIndex("TOTAL")));
                    int sale_mode = Integer.parseInt(resultCursor.getString(resultCursor.getColumnIndex("SALE_MODE")));
                    switch (sale_mode) {
                        case 0:
                            custAccId = "1001";
                            break;
                        case 1:
                            custAccId = resultCursor.getString(resultCursor.getColumnIndex("CUST_ID"));
                            // Only credit sales take off the cash paid at the counter, so the row
                            // carries just the unpaid part of the bill.
                            billAmount = billAmount.subtract(reportUtils.toBigDecimal(resultCursor.getString(resultCursor.getColumnIndex("CASH_TEND"))));
                            break;
                        case 2:
                        case 3:
                            custAccId = "20";
                            break;
                    }

                    ContentValues values = new ContentValues();
                    values.put("TRANS_DATE", resultCursor.getString(resultCursor.getColumnIndex("BILL_DATE")));
                    // The tax amounts are listed in the narration, because this branch writes no
                    // separate tax rows.
                    String taxString = "";
                    values.put("TRANS_NO", "SL-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                    if (tax_system.equals("GST")) {
                        taxString = " CGST: " + resultCursor.getString(resultCursor.getColumnIndex("CGST_AMT")) + ", SGST: " + resultCursor.getString(resultCursor.getColumnIndex("SGST_AMT"));
                        billAmount = billAmount.add(reportUtils.toBigDecimal(resultCursor.getString(resultCursor.getColumnIndex("CGST_AMT"))))
                                .add(reportUtils.toBigDecimal(resultCursor.getString(resultCursor.getColumnIndex("SGST_AMT"))));
                    } else if (tax_system.equals("VAT")) {
                        taxString = " VAT: " + resultCursor.getString(resultCursor.getColumnIndex("TAX_AMT"));
                        billAmount = billAmount.add(reportUtils.toBigDecimal(resultCursor.getString(resultCursor.getColumnIndex("TAX_AMT"))));
                    }
                    // A negative result, e.g. cash tendered above the bill, reverses the row.
                    // Account 26 is debited, the customer is credited with the absolute value, and
                    // the row is labelled as a return.
                    if (billAmount.compareTo(BigDecimal.ZERO) < 0) {

                        values.put("ACC_ID_DR", "26");
                        values.put("ACC_ID_CR", custAccId);
                        values.put("AMOUNT", billAmount.abs().toString());
                        values.put("ACC_NAME", "Sales Return");
                        values.put("NARRATION", "Sales/Return Inv#" + resultCursor.getString(resultCursor.getColumnIndex("BILL_NO")) + taxString);

                    } else {
                        values.put("AMOUNT", billAmount.toString());
                        values.put("ACC_ID_CR", "26");
                        values.put("ACC_ID_DR", custAccId);
                        values.put("ACC_NAME", "Sales");
                        values.put("NARRATION", "Sales Inv#" + resultCursor.getString(resultCursor.getColumnIndex("BILL_NO")) + taxString);
                    }
                    writeDb.insert(tempTableName, null, values);
                    // ADD_CHARGES is read with new BigDecimal, so a null value throws here. Only a
                    // positive charge adds a row, debiting the customer and crediting the fixed id
                    // 31.
                    if (addCharges) {


                        BigDecimal amount = new BigDecimal(resultCursor.getString(resultCursor.getColumnIndex("ADD_CHARGES")));
                        if (amount.compareTo(BigDecimal.ZERO) > 0) {
                            ContentValues chargeValues = new ContentValues();
                            chargeValues.put("TRANS_DATE", resultCursor.getString(resultCursor.getColumnIndex("BILL_DATE")));
                            chargeValues.put("TRANS_NO", "SL-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                            chargeValues.put("AMOUNT", amount.toString());
                            chargeValues.put("ACC_ID_DR", custAccId);
                            chargeValues.put("ACC_ID_CR", "31");
                            chargeValues.put("ACC_NAME", "Charges");
                            chargeValues.put("NARRATION", "Add.Charges, Sales Inv#" + resultCursor.getString(resultCursor.getColumnIndex("BILL_NO")));
                            writeDb.insert(tempTableName, null, chargeValues);

                        }

                    }


                } while (resultCursor.moveToNext());
            }
            resultCursor.close();
        } else {
            // The GEN branch takes every sale mode and keeps tax out of the main row. Cash
            // tendered is not subtracted here.
            Cursor resultCursor = sourceDb.rawQuery(sql, null);
            if (resultCursor != null && resultCursor.moveToFirst()) {
                String custAccId = "";
                do {
                    int sale_mode = Integer.parseInt(resultCursor.getString(resultCursor.getColumnIndex("SALE_MODE")));
                    switch (sale_mode) {
                        case 0:
                            custAccId = "1001";
                            break;
                        case 1:
                            custAccId = resultCursor.getString(resultCursor.getColumnIndex("CUST_ID"));
                            break;
                        case 2:
                        case 3:
                            custAccId = "20";
                            break;
                    }

                    ContentValues values = new ContentValues();
                    values.put("TRANS_DATE", resultCursor.getString(resultCursor.getColumnIndex("BILL_DATE")));

                    values.put("TRANS_NO", "SL-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                    // The bill row carries TOTAL only, without tax. A negative TOTAL flips the row
                    // to debit 26 and credit the posting account, in the same way as the account
                    // branch.
                    BigDecimal amount = new BigDecimal(resultCursor.getString(resultCursor.getColumnIndex("TOTAL")));
                    if (amount.compareTo(BigDecimal.ZERO) < 0) {

                        values.put("ACC_ID_DR", "26");
                        values.put("ACC_ID_CR", custAccId);
                        values.put("AMOUNT", amount.abs().toString());
                        values.put("ACC_NAME", "Sales Return");
                        values.put("NARRATION", "Sales Return Inv#" + resultCursor.getString(resultCursor.getColumnIndex("BILL_NO")));

                    } else {
                        values.put("AMOUNT", amount.toString());
                        values.put("ACC_ID_CR", "26");
                        values.put("ACC_ID_DR", custAccId);
                        values.put("ACC_NAME", "Sales");
                        values.put("NARRATION", "Sales Inv#" + resultCursor.getString(resultCursor.getColumnIndex("BILL_NO")));
                    }
                    writeDb.insert(tempTableName, null, values);
                    // Each positive tax becomes its own row, debiting the posting account and
                    // crediting 35 for CGST, 37 for SGST or 29 for VAT. A GEN ledger on one of
                    // those ids therefore sees the collected tax.
                    if (tax_system.equals("GST")) {
                        BigDecimal CGST = new BigDecimal(resultCursor.getString(resultCursor.getColumnIndex("CGST_AMT")));
                        if (CGST.compareTo(BigDecimal.ZERO) > 0) {

                            ContentValues cgstValues = new ContentValues();
                            cgstValues.put("TRANS_DATE", resultCursor.getString(resultCursor.getColumnIndex("BILL_DATE")));
                            cgstValues.put("TRANS_NO", "SL-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                            cgstValues.put("AMOUNT", CGST.toString());
                            cgstValues.put("ACC_ID_DR", custAccId);
                            cgstValues.put("ACC_ID_CR", "35");
                            cgstValues.put("ACC_NAME", "Sales");
                            cgstValues.put("NARRATION", "CGST Coll, Sales Inv#" + resultCursor.getString(resultCursor.getColumnIndex("BILL_NO")));
                            writeDb.insert(tempTableName, null, cgstValues);

                        }
                        BigDecimal SGST = new BigDecimal(resultCursor.getString(resultCursor.getColumnIndex("SGST_AMT")));
                        if (SGST.compareTo(BigDecimal.ZERO) > 0) {

                            ContentValues cgstValues = new ContentValues();
                            cgstValues.put("TRANS_DATE", resultCursor.getString(resultCursor.getColumnIndex("BILL_DATE")));
                            cgstValues.put("TRANS_NO", "SL-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                            cgstValues.put("AMOUNT", SGST.toString());
                            cgstValues.put("ACC_ID_DR", custAccId);
                            cgstValues.put("ACC_ID_CR", "37");
                            cgstValues.put("ACC_NAME", "Sales");
                            cgstValues.put("NARRATION", "SGST Coll, Sales Inv#" + resultCursor.getString(resultCursor.getColumnIndex("BILL_NO")));
                            writeDb.insert(tempTableName, null, cgstValues);

                        }
                    } else if (tax_system.equals("VAT")) {
                        BigDecimal VAT = new BigDecimal(resultCursor.getString(resultCursor.getColumnIndex("TAX_AMT")));
                        if (VAT.compareTo(BigDecimal.ZERO) > 0) {

                            ContentValues cgstValues = new ContentValues();
                            cgstValues.put("TRANS_DATE", resultCursor.getString(resultCursor.getColumnIndex("BILL_DATE")));
                            cgstValues.put("TRANS_NO", "SL-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                            cgstValues.put("AMOUNT", VAT.toString());
                            cgstValues.put("ACC_ID_DR", custAccId);
                            cgstValues.put("ACC_ID_CR", "29");
                            cgstValues.put("ACC_NAME", "Sales");
                            cgstValues.put("NARRATION", "VAT Coll, Sales Inv#" + resultCursor.getString(resultCursor.getColumnIndex("BILL_NO")));
                            writeDb.insert(tempTableName, null, cgstValues);

                        }
                    }
                    // The charge row is built the same way as in the account branch, so both
                    // branches post charges identically.
                    if (addCharges) {


                        BigDecimal billAmount = new BigDecimal(resultCursor.getString(resultCursor.getColumnIndex("ADD_CHARGES")));
                        if (billAmount.compareTo(BigDecimal.ZERO) > 0) {
                            ContentValues values1 = new ContentValues();
                            values1.put("TRANS_DATE", resultCursor.getString(resultCursor.getColumnIndex("BILL_DATE")));
                            values1.put("TRANS_NO", "SL-" + resultCursor.getString(resultCursor.getColumnIndex("_id")));
                            values1.put("AMOUNT", billAmount.toString());
                            values1.put("ACC_ID_DR", custAccId);
                            values1.put("ACC_ID_CR", "31");
                            values1.put("ACC_NAME", "Charges");
                            values1.put("NARRATION", "Add.Charges, Sales Inv#" + resultCursor.getString(resultCursor.getColumnIndex("BILL_NO")));
                            writeDb.insert(tempTableName, null, values1);

                        }

                    }


                } while (resultCursor.moveToNext());

            }
            resultCursor.close();

        }
    }


    /**
     * Handler for the Go button. It clears old output and errors, checks that an account is chosen
     * and that the ledger date range is not reversed, then starts the task that matches
     * reportType.
     */
    private void startReport() {
        balanceView.setText("");
        accountNameView.setError(null);
        dateFromField.setError(null);
        if (reportType.equals("Ledger")) {
            // The "to" date field is hidden in statement mode, so its error is touched only for a
            // ledger.
            dateToField.setError(null);
        }

        if (accountId.isEmpty()) {
            Toast.makeText(this, "Please Select an account", Toast.LENGTH_LONG).show();
            accountNameView.setError("Please Select an account");
            return;
        }
        // Because both dates are yyyyMMdd, a numeric comparison orders them correctly. Statement
        // mode skips this check, since it uses no range.
        if (Long.parseLong(startDate) > Long.parseLong(endDate) && reportType.equals("Ledger")) {
            dateToField.setError("Please check given date range");
            dateFromField.setError("Please check given date range");
            Toast.makeText(this, "Please check given date range", Toast.LENGTH_LONG).show();
            return;
        }


        if (reportType.equals("Ledger")) {
            new LedgerTask().execute("");
        } else {
            new LoadBillsTask().execute();
        }

    }

    /**
     * Shows the statement. First it reads two sums from the table, then swaps in a row cursor that
     * adds INVBAL, the unpaid amount of each bill.
     */
    private void showTempTable(String tableName) {
        BigDecimal balance = BigDecimal.ZERO;
        SQLiteDatabase writeDb = tempDbHelper.getReadableDatabase();
        // TOTPAY sums NEW_PAY into billTotal, and TotBal sums AMOUNT minus OLD_PAY for the shown
        // total. populateTempBills sets NEW_PAY to that same difference, so both sums come out
        // equal.
        String avg_sql = "select sum(NEW_PAY) as TOTPAY,sum(amount-OLD_PAY) as TotBal from  " + tableName;
        billCursor = writeDb.rawQuery(avg_sql, null);
        billTotal = BigDecimal.ZERO;
        if (billCursor.moveToFirst()) {
            billTotal = reportUtils.toBigDecimal(billCursor.getString(0));
            balance = reportUtils.toBigDecimal(billCursor.getString(1));
        }
        String totalString = "Total: " + balance.toString();
        balanceView.setText(totalString);
        billCursor.close();

        // billCursor is reassigned after the summary cursor is closed. The adapter and
        // buildStatementPdf both read this row cursor, ordered by bill date.
        billCursor = writeDb.rawQuery("select *, amount-OLD_PAY as INVBAL from  " + tableName + " order by TRANS_DATE", null);
        listView.getFirstVisiblePosition();
        billAdapter.changeCursor(billCursor);
        listView.setAdapter(billAdapter);
    }

    /**
     * Passes through any text that Long.parseLong accepts, such as "42" or "-5". It returns an
     * empty string for null or for text like "abc", which startReport treats as no account chosen.
     */
    private static String numericIdOrEmpty(String value) {
        if (value == null) {
            return "";
        }
        try {
            Long.parseLong(value);
            return value;
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * Called whenever the account or a date changes. It drops the list and the balance text and
     * clears dataLoaded, so the menu cannot export a report built from the old inputs.
     */
    private void resetReport() {
        listView.setAdapter(null);
        balanceView.setText("");
        dataLoaded = false;
    }

    /**
     * Draws the ledger rows from ledgerCursor onto A4 pages of 595 by 842 points and writes the
     * result to ledger.pdf. It returns that path, or an empty string when the cursor is closed or
     * the OS is older than API 19.
     */
    private String buildLedgerPdf() {
        int sdk_version = Build.VERSION.SDK_INT;
        if (sdk_version < 19) {
            Toast.makeText(this, "PDF Creation requires OS version of 4.4 or higher", Toast.LENGTH_LONG).show();
        }

        if (sdk_version >= 19) {
            // After the task ends, ledgerCursor is the tempLedger cursor, which stays open. A
            // closed cursor means there is nothing to draw.
            if (ledgerCursor.isClosed()) {
                return "";
            }
            // create a new document
            PdfDocument document = new PdfDocument();
            int pageNumber = 1;
            Boolean newPage = true;
            int rowCount = 0;

            BigDecimal totCredit = BigDecimal.ZERO;
            BigDecimal totDebit = BigDecimal.ZERO;
            BigDecimal BalAmount = BigDecimal.ZERO;
            String reportDate = "";

            // Each company detail comes from getOrCreateSetting with an empty default. It is drawn
            // once at the top of the first page only, unlike the ledger title, which repeats on
            // every page.
            String companyName = settingsDb.getOrCreateSetting("Company_Name", "", "Company Name", "String", 100, 0);
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create();
            PdfDocument.Page page = document.startPage(pageInfo);

            Canvas canvas = page.getCanvas();


            Paint paint = new Paint();
            paint.setColor(Color.BLACK); // Text Color
            paint.setTextSize(16);

            int yPos = 50;
            int leftMargin = 30;
            int columnPos = 0;
            float amtWidth = 0;

            // Write Header
            canvas.drawText(companyName, leftMargin, yPos, paint);
            yPos += 15;


            String companyAddress = settingsDb.getOrCreateSetting("Company_Add", "", "Company Address", "String", 101, 0);
            paint.setTextSize(10);
            if (companyAddress.length() > 0) {
                canvas.drawText(companyAddress, leftMargin, yPos, paint);
                yPos += 15;
            }

            // The two-space separator already makes the string 2 characters long, so the line is
            // drawn only when area and phone together have at least 4 characters. The web and
            // email line below uses the same threshold with ", ".
            companyAddress = settingsDb.getOrCreateSetting("Company_Area", "", "Company Area", "String", 102, 0) + "  " + settingsDb.getOrCreateSetting("Company_Phone", "", "Company Phone", "String", 103, 0);
            if (companyAddress.length() > 5) {
                canvas.drawText(companyAddress, leftMargin, yPos, paint);
                yPos += 15;
            }
            companyAddress = settingsDb.getOrCreateSetting("Company_Web", "", "Company Web", "String", 103, 0) + ", " + settingsDb.getOrCreateSetting("Company_Email", "", "Company Email", "String", 103, 0);
            if (companyAddress.length() > 5) {
                canvas.drawText(companyAddress, leftMargin, yPos, paint);
                yPos += 15;
            }


            // Header strings are built once from the visible fields and reused on every page. The
            // dates therefore appear as shown, dd-MM-yyyy.
            String companyInfo2 = "From " + dateFromField.getText().toString() + " To " + dateToField.getText().toString();
            String accountInfo1 = accountNameView.getText().toString() + " ACCOUNT";
            String accountInfo2 = accountAddress;
            String accountInfo3 = areaView.getText().toString() + " " + phoneView.getText().toString();

            if (accountInfo2 == null) {
                accountInfo2 = "";
            }
            if (accountInfo3 == null) {
                accountInfo3 = "";
            }

            String headerName = "";
            Long trans_date = 0L;
            Long prev_Date = Long.parseLong("0");
            String debit_amt = "";
            String credit_amt = "";
            String narration = "";
            String transNo = "";
            String accName = "";

            paint.setTextSize(8);
            if (ledgerCursor != null) {
                if (ledgerCursor.getCount() > 0) {

                    if (ledgerCursor.moveToFirst()) {
                        do {

                            // A page holds 55 counted lines, where a transaction line counts 1 and
                            // its narration counts 1 more. When the limit is reached, the page is
                            // closed with a rule and a new one is started at yPos 50.
                            if (rowCount >= 55) {
                                pageNumber++;
                                canvas.drawLine(10, yPos, 585, yPos, paint);
                                document.finishPage(page);
                                rowCount = 0;
                                pageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create();
                                page = document.startPage(pageInfo);

                                // start a page
                                canvas = page.getCanvas();

                                newPage = true;
                                yPos = 50;
                            }
                            // Title, account name, date range, page number, account address lines
                            // and column headings are redrawn at the top of each new page.
                            if (newPage) {
                                newPage = false;

                                paint.setTextSize(18);
                                paint.setFakeBoldText(true);
                                headerName = "L E D G E R";
                                // 297 is about half of the 595-point width. Subtracting half the
                                // measured text width centres the text, e.g. a 100-point title
                                // starts at 247.
                                columnPos = 297 - ((int) paint.measureText(headerName)) / 2;
                                canvas.drawText(headerName, columnPos, yPos, paint);
                                yPos += 25;
                                paint.setTextSize(14);
                                columnPos = 297 - (int) paint.measureText(accountInfo1) / 2;
                                canvas.drawText(accountInfo1, columnPos, yPos, paint);
                                yPos += 15;
                                paint.setFakeBoldText(false);
                                paint.setTextSize(10);
                                columnPos = 297 - (int) paint.measureText(companyInfo2) / 2;
                                canvas.drawText(companyInfo2, columnPos, yPos, paint);
                                headerName = "Page : " + pageNumber;
                                canvas.drawText(headerName, 495, yPos, paint);

                                yPos += 15;
                                paint.setTextSize(10);

                                if (accountInfo2.length() > 3) {
                                    canvas.drawText(accountInfo2, leftMargin, yPos, paint);
                                    yPos += 15;
                                }
                                if (accountInfo3.length() > 3) {
                                    canvas.drawText(accountInfo3, leftMargin, yPos, paint);
                                    yPos += 15;
                                }
                                canvas.drawLine(leftMargin, yPos, 565, yPos, paint);
                                yPos += 12;
                                String heading = "";
                                heading = "Debit";
                                columnPos = 400;
                                canvas.drawText(heading, columnPos, yPos, paint);
                                heading = "Credit";
                                columnPos = 455;
                                canvas.drawText(heading, columnPos, yPos, paint);
                                heading = "Balance";
                                columnPos = 506;
                                canvas.drawText(heading, columnPos, yPos, paint);
                                yPos += 8;
                                canvas.drawLine(leftMargin, yPos, 565, yPos, paint);
                                yPos += 10;


                            }
                            paint.setTextSize(9);
                            // DEBIT and CREDIT are read as text. LedgerTask fills at most one of
                            // them per row, and the other stays null.
                            debit_amt = ledgerCursor.getString(ledgerCursor.getColumnIndexOrThrow("DEBIT"));
                            credit_amt = ledgerCursor.getString(ledgerCursor.getColumnIndexOrThrow("CREDIT"));
                            trans_date = ledgerCursor.getLong(ledgerCursor.getColumnIndexOrThrow("TRANS_DATE"));
                            accName = ledgerCursor.getString(ledgerCursor.getColumnIndexOrThrow("ACC_NAME"));
                            narration = ledgerCursor.getString(ledgerCursor.getColumnIndexOrThrow("NARRATION"));
                            // The date threshold of 10 also hides the OPBAL row, which LedgerTask
                            // stores with TRANS_DATE 1.
                            columnPos = leftMargin;
                            // The date is printed only when it differs from the previous row
                            if (trans_date > 10 && !prev_Date.equals(trans_date)) {

                                reportDate = reportUtils.formatLongDate(trans_date);

                            } else {
                                reportDate = "";
                            }

                            transNo = ledgerCursor.getString(ledgerCursor.getColumnIndexOrThrow("TRANS_NO"));

                            // A filled amount is added to its running total before being replaced
                            // by its formatted text. A null amount becomes an empty string and
                            // adds nothing.
                            if (credit_amt == null) {
                                credit_amt = "";
                            } else if (credit_amt.length() > 0) {
                                totCredit = totCredit.add(new BigDecimal(credit_amt));
                                credit_amt = reportUtils.formatAmountGrouped(new BigDecimal(credit_amt), currencyName);
                            }
                            if (debit_amt == null) {
                                debit_amt = "";
                            } else if (debit_amt.length() > 0) {
                                totDebit = totDebit.add(new BigDecimal(debit_amt));
                                debit_amt = reportUtils.formatAmountGrouped(new BigDecimal(debit_amt), currencyName);
                            }
                            // Date, transaction number and account name are left-aligned at 30, 80
                            // and 125. Debit and credit are right-aligned to end at 425 and 485 by
                            // subtracting each measured width.
                            canvas.drawText(reportDate, columnPos, yPos, paint);
                            columnPos = 80;
                            canvas.drawText(transNo, columnPos, yPos, paint);
                            columnPos = 125;
                            canvas.drawText(accName, columnPos, yPos, paint);
                            columnPos = 425;
                            amtWidth = paint.measureText(debit_amt);
                            canvas.drawText(debit_amt, columnPos - amtWidth, yPos, paint);
                            columnPos = 485;
                            amtWidth = paint.measureText(credit_amt);
                            canvas.drawText(credit_amt, columnPos - amtWidth, yPos, paint);

                            // The running balance is debits minus credits so far. For example, an
                            // OPBAL credit of 300 followed by a debit of 500 gives 200, printed
                            // with "Dr", while a negative result is printed as its absolute value
                            // with "Cr".
                            BalAmount = totDebit.subtract(totCredit);
                            columnPos = 550;

                            if (BalAmount.compareTo(BigDecimal.ZERO) >= 0) {
                                credit_amt = reportUtils.formatAmountGrouped(BalAmount, currencyName);
                                amtWidth = paint.measureText(credit_amt);
                                canvas.drawText(credit_amt + "  Dr", columnPos - amtWidth, yPos, paint);
                            } else {
                                credit_amt = reportUtils.formatAmountGrouped(BalAmount.abs(), currencyName);
                                amtWidth = paint.measureText(credit_amt);
                                canvas.drawText(credit_amt + "  Cr", columnPos - amtWidth, yPos, paint);
                            }
                            yPos += 12;
                            rowCount++;
                            prev_Date = trans_date;


                            // The narration is drawn in smaller type, 4 points higher and indented
                            // to 140. Each row advances 12, so a row with narration takes 20
                            // points instead of 12.
                            if (narration != null && narration.length() > 0) {
                                paint.setTextSize(7);
                                yPos -= 4;
                                narration = "(" + narration + ")";

                                canvas.drawText(narration, 140, yPos, paint);
                                yPos += 12;
                                rowCount++;

                            }


                        } while (ledgerCursor.moveToNext());


                    }
                }

                // The totals line is drawn even when the cursor has no rows, in which case the
                // totals and balance are zero.
                paint.setTextSize(9);
                canvas.drawLine(leftMargin, yPos, 565, yPos, paint);
                yPos += 10;
                columnPos = 325;
                credit_amt = reportUtils.formatAmountGrouped(totDebit, currencyName);
                amtWidth = paint.measureText(credit_amt);
                canvas.drawText("Total:", columnPos, yPos, paint);
                columnPos = 425;
                canvas.drawText(credit_amt, columnPos - amtWidth, yPos, paint);
                credit_amt = reportUtils.formatAmountGrouped(totCredit, currencyName);
                amtWidth = paint.measureText(credit_amt);
                columnPos = 485;
                canvas.drawText(credit_amt, columnPos - amtWidth, yPos, paint);
                yPos += 15;

                columnPos = 550;
                // The closing balance sits under the debit column when it is zero or above, and
                // under the credit column when it is below zero.
                if (BalAmount.compareTo(BigDecimal.ZERO) >= 0) {
                    credit_amt = reportUtils.formatAmountGrouped(BalAmount, currencyName);
                    amtWidth = paint.measureText(credit_amt);
                    columnPos = 425;
                    canvas.drawText(credit_amt + "  Dr", columnPos - amtWidth, yPos, paint);
                } else {
                    credit_amt = reportUtils.formatAmountGrouped(BalAmount.abs(), currencyName);
                    amtWidth = paint.measureText(credit_amt);
                    columnPos = 485;
                    canvas.drawText(credit_amt + "  Cr", columnPos - amtWidth, yPos, paint);
                }

                yPos += 8;
                canvas.drawLine(leftMargin, yPos, 565, yPos, paint);

            }
            // finish the page
            document.finishPage(page);


            // The file is written to a fixed name in reportUtils.getStorageDir, so each export
            // replaces the previous ledger.pdf.
            String directoryPath = reportUtils.getStorageDir(this).getAbsolutePath() + "/" + "ledger.pdf";
            File newFile = new File(directoryPath);
            if (newFile.exists()) {
                try {
                    newFile.delete();
                } catch (Exception e) {
                }
            }

            // If writing fails, a toast shows the error, but the path is still returned and handed
            // to the caller.
            try (FileOutputStream out = new FileOutputStream(newFile)) {
                document.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();

            }

            // close the document
            document.close();
            return directoryPath;

        }
        return "";

    }

    /**
     * Works out the extra page height that buildStatementPdf will use. It applies the same tests
     * as the drawing code: 11 for an address line, 11 for area and phone, 15 for web and email,
     * and 15 for each bill line long enough to wrap. Changing either method's layout without the
     * other would clip or pad the page.
     */
    private int statementExtraHeight() {
        int extra = 0;
        if (!settingsDb.getOrCreateSetting("Company_Add", "", "Company Address", "String", 101, 0).isEmpty()) {
            extra += 11;
        }
        // " Phone:" is 7 characters, so a length above 8 needs at least 2 characters of area and
        // phone together. Likewise, the web and email test below needs 3 characters besides its
        // 1-character separator.
        if ((settingsDb.getOrCreateSetting("Company_Area", "", "Company Area", "String", 102, 0) + " Phone:" + settingsDb.getOrCreateSetting("Company_Phone", "", "Company Phone", "String", 103, 0)).length() > 8) {
            extra += 11;
        }
        if ((settingsDb.getOrCreateSetting("Company_Web", "", "Company Web", "String", 103, 0) + " " + settingsDb.getOrCreateSetting("Company_Email", "", "Company Email", "String", 103, 0)).length() > 3) {
            extra += 15;
        }
        // This loop leaves billCursor past its last row. buildStatementPdf moves it back to the
        // first row before drawing.
        if (billCursor != null && billCursor.moveToFirst()) {
            do {
                String invoiceString = reportUtils.formatLongDate(billCursor.getLong(billCursor.getColumnIndexOrThrow("TRANS_DATE"))) + " Bill#:" + billCursor.getString(billCursor.getColumnIndexOrThrow("DOC_VCHR_NO"));
                BigDecimal oldPay = reportUtils.toBigDecimal(billCursor.getString(billCursor.getColumnIndexOrThrow("OLD_PAY")));
                if (oldPay.compareTo(BigDecimal.ZERO) > 0) {
                    invoiceString += " (" + billCursor.getString(billCursor.getColumnIndexOrThrow("AMOUNT")) + "-" + reportUtils.formatAmountGrouped(oldPay, currencyName) + ")";
                }
                // The 35-character limit must match the wrap test in buildStatementPdf, since each
                // wrapped bill takes one extra 15-point line.
                if (invoiceString.length() > 35) {
                    extra += 15;
                }
            } while (billCursor.moveToNext());
        }
        return extra;
    }

    /**
     * Draws the statement as a single page 275 points wide and as tall as the bill list needs,
     * then writes Statement.pdf. It returns the path, or an empty string below API 19.
     */
    private String buildStatementPdf() {
        int sdk_version = Build.VERSION.SDK_INT;
        if (sdk_version < 19) {
            Toast.makeText(this, "PDF Creation requires OS version of 4.4 or higher", Toast.LENGTH_LONG).show();
        }

        if (sdk_version >= 19) {
            // create a new document
            PdfDocument document = new PdfDocument();
            int pageNumber = 1;

            BigDecimal totCredit = BigDecimal.ZERO;
            String reportDate = "";

            // The base height grows by 15 points per bill: 10 bills give 195 + 150 = 345. Address
            // lines and wrapped rows add their own height.
            Integer pageHeight = 195 + (15 * ((billCursor != null) ? billCursor.getCount() : 0));
            pageHeight += statementExtraHeight();
            // Only one page is created, so the height computed above must cover every line drawn.
            // Nothing here moves to a second page.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(275, pageHeight, pageNumber).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            // start a page
            Canvas canvas = page.getCanvas();


            Paint paint = new Paint();
            paint.setColor(Color.BLACK); // Text Color
            paint.setTextSize(12);

            int yPos = 30;
            int leftMargin = 10;
            int columnPos = 0;
            // The invoice-specific company name is used first, and the general Company_Name
            // setting is the fallback when it is empty.
            String companyNameInv = settingsDb.getOrCreateSetting("Company_Name_Inv", "", "Company Name in Invoice", "String", 105, 0);
            if (companyNameInv.isEmpty()) {
                companyNameInv = settingsDb.getOrCreateSetting("Company_Name", "", "Company Name", "String", 100, 0);
            }
            // Write Header
            canvas.drawText(companyNameInv, leftMargin, yPos, paint);
            paint.setTextSize(10);
            yPos = 70;
            String headerName = "Account Statement";
            // 137 is about half of the 275-point page width, so this centres the title in the same
            // way the ledger PDF uses 297.
            columnPos = 137 - ((int) paint.measureText(headerName)) / 2;

            canvas.drawText(headerName, columnPos, yPos, paint);
            yPos += 15;
            String companyAddress1 = "";
            String companyAddress2 = "";
            String companyAddress3 = "";
            paint.setTextSize(8);
            companyAddress1 = settingsDb.getOrCreateSetting("Company_Add", "", "Company Address", "String", 101, 0);
            companyAddress2 = settingsDb.getOrCreateSetting("Company_Area", "", "Company Area", "String", 102, 0) + " Phone:" + settingsDb.getOrCreateSetting("Company_Phone", "", "Company Phone", "String", 103, 0);
            companyAddress3 = settingsDb.getOrCreateSetting("Company_Web", "", "Company Web", "String", 103, 0) + " " + settingsDb.getOrCreateSetting("Company_Email", "", "Company Email", "String", 103, 0);


            paint.setTextSize(8);
            if (!companyAddress1.isEmpty()) {
                canvas.drawText(companyAddress1, 10, yPos, paint);
                yPos += 11;
            }
            if (companyAddress2.length() > 8) {
                canvas.drawText(companyAddress2, 10, yPos, paint);
                yPos += 11;
            }
            if (companyAddress3.length() > 3) {
                canvas.drawText(companyAddress3, 10, yPos, paint);
                yPos += 15;
            }
            // The account name comes from the on-screen label. The date line uses the hidden "to"
            // field, which onCreate sets to today's date in statement mode.
            canvas.drawText(accountNameView.getText().toString(), 10, yPos, paint);
            yPos += 30;
            headerName = "Date :" + dateToField.getText();
            columnPos = 10;
            canvas.drawText(headerName, 10, yPos, paint);
            yPos += 5;
            canvas.drawLine(10, yPos, 265, yPos, paint);
            yPos += 15;

            int rowNumber = 0;
            String invoiceString = "";
            String credit_amt = "";
            float amtWidth = 0;
            paint.setTextSize(8);
            int invWidth = 265;

            BigDecimal invBalance = BigDecimal.ZERO;
            if (billCursor != null) {
                if (billCursor.getCount() > 0) {

                    if (billCursor.moveToFirst()) {
                        do {
                            rowNumber++;
                            reportDate = reportUtils.formatLongDate(billCursor.getLong(billCursor.getColumnIndexOrThrow("TRANS_DATE")));
                            invoiceString = reportDate + " Bill#:" + billCursor.getString(billCursor.getColumnIndexOrThrow("DOC_VCHR_NO"));

                            String invoiceString2 = "";

                            BigDecimal oldPay = reportUtils.toBigDecimal(billCursor.getString(billCursor.getColumnIndexOrThrow("OLD_PAY")));
                            // Bills with earlier payments show the original amount and the amount
                            // paid in brackets, e.g. "(500-300)", ahead of the balance at the
                            // right edge.
                            if (oldPay.compareTo(BigDecimal.ZERO) > 0) {
                                invoiceString += " (" + billCursor.getString(billCursor.getColumnIndexOrThrow("AMOUNT")) + "-" + reportUtils.formatAmountGrouped(oldPay, currencyName) + ")";

                            }
                            // Long lines wrap onto a second, indented line
                            if (invoiceString.length() > 35) {

                                // For example, a 42-character line keeps its first 35 characters
                                // at x 15 and puts the last 7 on a new line at x 25. The balance
                                // is then printed on that second line.
                                invoiceString2 = invoiceString.substring(35);
                                invoiceString = invoiceString.substring(0, 35);
                            }
                            canvas.drawText(invoiceString, 15, yPos, paint);
                            if (invoiceString2.length() > 0) {
                                yPos += 15;
                                columnPos = 25;
                                canvas.drawText(invoiceString2, columnPos, yPos, paint);
                            }

                            // INVBAL is AMOUNT minus OLD_PAY from showTempTable's query. Each
                            // INVBAL is added into totCredit, which is printed as the total below.
                            invBalance = reportUtils.toBigDecimal(billCursor.getString(billCursor.getColumnIndex("INVBAL")));
                            credit_amt = reportUtils.formatAmountGrouped(invBalance, currencyName);
                            amtWidth = paint.measureText(credit_amt);
                            columnPos = invWidth;
                            canvas.drawText(credit_amt, columnPos - amtWidth, yPos, paint);
                            yPos += 15;
                            totCredit = totCredit.add(invBalance);

                        } while (billCursor.moveToNext());


                    }
                }
                canvas.drawLine(leftMargin, yPos, 265, yPos, paint);
                yPos += 15;
                paint.setTextSize(10);
                columnPos = 15;
                canvas.drawText("Total : " + reportUtils.formatAmountPadded(totCredit, currencyName), columnPos, yPos, paint);
                yPos += 15;
                canvas.drawLine(leftMargin, yPos, 265, yPos, paint);
                paint.setTextSize(8);
                yPos += 15;
                headerName = "Account Statement";
                columnPos = 137 - ((int) paint.measureText(headerName)) / 2;
                canvas.drawText(headerName, columnPos, yPos, paint);
                yPos += 15;
                canvas.drawLine(leftMargin, yPos, 265, yPos, paint);
            }

            // finish the page
            document.finishPage(page);
            // Like the ledger export, a fixed file name means each statement export replaces the
            // previous one.
            String directoryPath = reportUtils.getStorageDir(this).getAbsolutePath() + "/" + "Statement.pdf";
            File newFile = new File(directoryPath);
            if (newFile.exists()) {
                try {
                    newFile.delete();
                } catch (Exception e) {
                }
            }

            try (FileOutputStream out = new FileOutputStream(newFile)) {
                document.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();

            }

            // close the document
            document.close();
            return directoryPath;
        }
        return "";
    }

    /**
     * Builds the ledger in the background. onPreExecute captures the option text on the UI thread,
     * doInBackground rebuilds tempTrans and tempLedger and works out the balance, and
     * onPostExecute binds tempLedger and closes both databases.
     */
    private class LedgerTask extends AsyncTask<String, Void, String> {
        /**
         * Both handles are opened when the task object is created on the UI thread. onPostExecute
         * closes them, so each run needs a new task instance.
         */
        SQLiteDatabase readDb = settingsDb.getReadableDatabase();
        SQLiteDatabase writeDb = tempDbHelper.getWritableDatabase();
        BigDecimal balance = BigDecimal.ZERO;
        String searchText;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ReportLedger.this, "", "Preparing..., please wait");
            // The option field is read here because views must be read on the UI thread. The
            // background step only uses the copied string.
            EditText editText = (EditText) ReportLedger.this.findViewById(R.id.editTextopt);
            searchText = editText.getText().toString();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected String doInBackground(String... params) {

            // This local name hides the tempInv field, so every tempTableName inside
            // doInBackground refers to tempLedger.
            final String tempTableName = "tempLedger";


            String opBalance = "0";
            String opBalanceType;
            opBalanceType = "DR";

            // tempLedger holds one row per ledger line, with either DEBIT or CREDIT filled. ACC_ID
            // stores the account on the other side of the posting.
            writeDb.execSQL("drop table IF EXISTS tempLedger ");
            String createsql = "Create table tempLedger (_id INTEGER PRIMARY KEY AUTOINCREMENT,";
            createsql += "TRANS_NO VARCHAR(10),TRANS_DATE LONG,ACC_ID INTEGER ,ACC_NAME VARCHAR(40),";
            createsql += "NARRATION  VARCHAR(100) , DEBIT DECIMAL(10,3) , CREDIT DECIMAL(10,3), BALANCE DECIMAL(10,3))";
            writeDb.execSQL(createsql);
            writeDb.execSQL("DELETE FROM " + tempTableName + " ");

            // The Accounts row gives the opening balance. OPBAL_TYPE is read only when the balance
            // is not the exact text "0"; otherwise the type stays "DR".
            String sql = "Select * from Accounts where _id = " + accountId.toString();

            ledgerCursor = readDb.rawQuery(sql, null);

            if (ledgerCursor != null && ledgerCursor.moveToFirst()) {
                opBalance = ledgerCursor.getString(ledgerCursor.getColumnIndex("OP_BALANCE"));
                if (!opBalance.equals("0")) {
                    opBalanceType = ledgerCursor.getString(ledgerCursor.getColumnIndex("OPBAL_TYPE"));
                }
            }

            ledgerCursor.close();

            // tempTrans holds the raw postings, each with a debit id, a credit id and one positive
            // amount.
            writeDb.execSQL("drop table IF EXISTS tempTrans ");

            writeDb.execSQL("Create table tempTrans (" +
                    "TRANS_NO VARCHAR(10),TRANS_DATE LONG,ACC_ID_DR INTEGER,ACC_ID_CR INTEGER ,ACC_NAME VARCHAR(40),NARRATION  VARCHAR(100) , AMOUNT DECIMAL(10,3))");
            writeDb.execSQL("DELETE FROM tempTrans ");

            // Additional charges are left out when the charge name carries the #@ marker and the option field does not
            Boolean addCharges = true;
            // For example, a charge name "Freight#@" leaves charges out unless the option field
            // also contains "#@".
            if (addChargesName.contains("#@") && !searchText.contains("#@")) {
                addCharges = false;
            }

            insertTransactions(writeDb, readDb, "tempTrans", endDate, addCharges, taxSystem, taxAddition);
            reloadNeeded = true;


            // Every posting dated before startDate is folded into the opening balance rather than
            // listed.
            sql = "Select * from tempTrans where (ACC_ID_DR=" + accountId + " or ACC_ID_CR=" + accountId + ") and  Trans_date < " + startDate;

            ledgerCursor = writeDb.rawQuery(sql, null);

            // Worked example: OP_BALANCE 500 of type CR starts the balance at -500. An earlier
            // debit of 200 brings it to -300, which becomes an OPBAL row with CREDIT 300.
            balance = new BigDecimal(opBalance);

            if (opBalanceType.equals("CR")) {
                balance = balance.multiply(new BigDecimal("-1"));
            }


            if (ledgerCursor != null && ledgerCursor.moveToFirst()) {
                do {

                    // The ids are compared as text, so a row counts as a debit only when ACC_ID_DR
                    // reads exactly like accountId.
                    if (ledgerCursor.getString(ledgerCursor.getColumnIndex("ACC_ID_DR")).equals(accountId)) {
                        balance = balance.add(new BigDecimal(ledgerCursor.getString(ledgerCursor.getColumnIndex("AMOUNT"))));
                    } else {
                        balance = balance.subtract(new BigDecimal(ledgerCursor.getString(ledgerCursor.getColumnIndex("AMOUNT"))));
                    }
                } while (ledgerCursor.moveToNext());
            }
            ledgerCursor.close();

            // A zero opening balance adds no row. Otherwise the single OPBAL row sits on one side
            // according to its sign.
            if (balance.compareTo(BigDecimal.ZERO) != 0) {
                ContentValues values = new ContentValues();
                values.put("TRANS_NO", "OPBAL");
                // TRANS_DATE 1 sorts the row before any real yyyyMMdd date. The list adapter and
                // the PDF also skip printing dates this small.
                values.put("TRANS_DATE", Integer.valueOf(1));
                values.put("ACC_ID", Integer.valueOf(1));
                values.put("ACC_NAME", "   (Opening Balance)");

                if (balance.compareTo(BigDecimal.ZERO) < 0) {
                    values.put("CREDIT", balance.abs().toString());
                } else {
                    values.put("DEBIT", balance.toString());
                }

                writeDb.insert(tempTableName, null, values);
            }

            // Rows from startDate onward are copied in date order. tempTrans only holds rows up to
            // endDate, so after this loop balance is the closing balance at endDate.
            sql = "Select * from tempTrans where (ACC_ID_DR=" + accountId + " or ACC_ID_CR=" + accountId + ") and  Trans_date >= " + startDate + " order by trans_date ;";

            ledgerCursor = writeDb.rawQuery(sql, null);

            if (ledgerCursor != null && ledgerCursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    values.put("TRANS_NO", ledgerCursor.getString(ledgerCursor.getColumnIndex("TRANS_NO")));
                    values.put("TRANS_DATE", ledgerCursor.getString(ledgerCursor.getColumnIndex("TRANS_DATE")));

                    values.put("NARRATION", ledgerCursor.getString(ledgerCursor.getColumnIndex("NARRATION")));

                    // When the account is on the debit side, the row shows the credit account as
                    // ACC_ID with DEBIT set; otherwise it shows the debit account with CREDIT set.
                    // balance moves by the amount in the matching direction.
                    if (ledgerCursor.getString(ledgerCursor.getColumnIndex("ACC_ID_DR")).equals(accountId)) {
                        balance = balance.add(new BigDecimal(ledgerCursor.getString(ledgerCursor.getColumnIndex("AMOUNT"))));
                        values.put("ACC_ID", ledgerCursor.getString(ledgerCursor.getColumnIndex("ACC_ID_CR")));
                        values.put("ACC_NAME", ledgerCursor.getString(ledgerCursor.getColumnIndex("ACC_NAME")));
                        values.put("DEBIT", ledgerCursor.getString(ledgerCursor.getColumnIndex("AMOUNT")));

                    } else {
                        values.put("ACC_NAME", ledgerCursor.getString(ledgerCursor.getColumnIndex("ACC_NAME")));
                        values.put("ACC_ID", ledgerCursor.getString(ledgerCursor.getColumnIndex("ACC_ID_DR")));
                        values.put("CREDIT", ledgerCursor.getString(ledgerCursor.getColumnIndex("AMOUNT")));
                        balance = balance.subtract(new BigDecimal(ledgerCursor.getString(ledgerCursor.getColumnIndex("AMOUNT"))));
                    }

                    writeDb.insert(tempTableName, null, values);


                } while (ledgerCursor.moveToNext());
            }


            ledgerCursor.close();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // This cursor replaces the scratch ones in the field. changeCursor closes the
            // adapter's previous cursor, and buildLedgerPdf later reads this one.
            ledgerCursor = writeDb.rawQuery("Select * from tempLedger order by trans_Date", null);

            ledgerAdapter.changeCursor(ledgerCursor);

            listView.setAdapter(ledgerAdapter);
            // The label shows the absolute balance and marks a negative balance as Cr, e.g. -300
            // is shown as "Balance : 300 (Cr)".
            String balString = "Balance : " + balance.abs().toString();
            if (balance.compareTo(BigDecimal.ZERO) < 0) {
                balString += " (Cr)";
            } else {

                balString += " (Dr)";
            }
            balanceView.setText(balString);
            if (ledgerCursor.getCount() == 0) {
                Toast.makeText(ReportLedger.this, "No data found", Toast.LENGTH_LONG).show();
            }
            if (readDb.isOpen()) {
                readDb.close();
            }
            if (writeDb.isOpen()) {
                writeDb.close();
            }
            // dataLoaded is set only after the list is bound, which enables the share and PDF menu
            // items.
            dataLoaded = true;
            progressDialog.dismiss();

        }
    }

    /**
     * Runs populateTempBills off the UI thread, then shows tempInv through showTempTable once the
     * dialog closes.
     */
    private class LoadBillsTask extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ReportLedger.this, "", "Loading Bills,please wait...");
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected String doInBackground(String... params) {
            // accountId must be a whole number here. startReport and onActivityResult make sure it
            // is not empty before this task starts.
            populateTempBills(Integer.parseInt(accountId), tempDbHelper);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // The field name tempInv is passed, because this class has no local name hiding it.
            showTempTable(tempTableName);
            dataLoaded = true;
        }
    }

    /**
     * Rebuilds tempInv with the customer's credit sales, adds payments already matched to each
     * bill into OLD_PAY, removes fully paid bills and stores the remainder in NEW_PAY. It returns
     * true after closing its write handle.
     */
    public boolean populateTempBills(Integer custId, PhotoDbHelper tempDbHelper) {
        SQLiteDatabase readDb = settingsDb.getReadableDatabase();
        SQLiteDatabase writeDb = tempDbHelper.getWritableDatabase();
        writeDb.execSQL("Drop table if exists " + tempTableName);
        String sql = "Create table " + tempTableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT , ";
        sql += "TRANS_DATE LONG,";
        sql += "DOC_ENTRY_NO INTEGER,";
        sql += "DOC_VCHR_NO VARCHAR(15), ";
        sql += "AMOUNT  DECIMAL(12,3), ";
        sql += "OLD_PAY  DECIMAL(12,3), ";
        sql += "NEW_PAY DECIMAL(12,3))";
        writeDb.execSQL(sql);
        // The index on DOC_ENTRY_NO supports the per-payment UPDATE below, which matches bills by
        // that column.
        writeDb.execSQL("CREATE INDEX IF NOT EXISTS idx_salsubpid ON " + tempTableName + "(DOC_ENTRY_NO)");
        // Bill amount is the sale plus charges, minus discount, plus tax, minus cash paid at the
        // counter. For example, 1000 + 50 - 20 + 100 - 300 gives 830. Only sale_mode 1 for this
        // customer is included.
        sql = "select _id,BILL_DATE,BILL_NO,Amount+add_charges-disc_amt+tax_amt-cash_tend as AMOUNT from " +
                "sales where sale_mode=1 and Cust_id=" + custId + " order by bill_date";

        Cursor resultCursor = readDb.rawQuery(sql, null);


        // A new cursor starts before its first row, so moveToNext visits every row, and none when
        // the result is empty.
        while (resultCursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("TRANS_DATE", resultCursor.getLong(resultCursor.getColumnIndex("BILL_DATE")));
            values.put("DOC_ENTRY_NO", resultCursor.getString(resultCursor.getColumnIndex("_id")));
            values.put("DOC_VCHR_NO", resultCursor.getString(resultCursor.getColumnIndex("BILL_NO")));
            values.put("AMOUNT", resultCursor.getString(resultCursor.getColumnIndex("AMOUNT")));
            values.put("OLD_PAY", 0);
            values.put("NEW_PAY", 0);
            writeDb.insert(tempTableName, null, values);


        }
        resultCursor.close();


        sql = "select * from Receipt_Bills where  Cust_id=" + custId;

        resultCursor = readDb.rawQuery(sql, null);

        while (resultCursor.moveToNext()) {

            // Each Receipt_Bills row adds its AMT_PAID to the bill with the same DOC_ENTRY_NO. Two
            // payments of 200 and 100 on one bill make OLD_PAY 300.
            writeDb.execSQL("update " + tempTableName
                    + " set OLD_PAY=OLD_PAY+" + resultCursor.getString(resultCursor.getColumnIndex("AMT_PAID"))
                    + " where DOC_ENTRY_NO=" + resultCursor.getString(resultCursor.getColumnIndex("DOC_ENTRY_NO")));
        }
        resultCursor.close();


        // Bills paid in full or overpaid are removed. A bill of 500 with OLD_PAY 300 stays with
        // NEW_PAY 200, while one of 400 with OLD_PAY 400 is deleted.
        writeDb.execSQL("delete from " + tempTableName + " where amount <=OLD_PAY");
        writeDb.execSQL("update " + tempTableName + " set new_pay= amount -OLD_PAY");

        writeDb.close();
        return true;
    }

    /**
     * Binds one tempLedger row to the ledger_list layout, showing the date, account, narration and
     * whichever of debit or credit is filled.
     */
    private class LedgerListAdapter extends CursorAdapter {
        SmartLinkHelper reportUtils = new SmartLinkHelper();

        @Override
        public void bindView(View v, Context context, Cursor cursor) {

            TextView TransID = (TextView) v.findViewById(R.id.TransID);
            TextView AccName = (TextView) v.findViewById(R.id.AccName);
            TextView Debit = (TextView) v.findViewById(R.id.Debit);
            TextView Credit = (TextView) v.findViewById(R.id.Credit);
            TextView NarrText = (TextView) v.findViewById(R.id.Narration);
            TextView TRDate = (TextView) v.findViewById(R.id.TRDate);
            String debit = cursor.getString(cursor.getColumnIndexOrThrow("DEBIT"));
            String credit = cursor.getString(cursor.getColumnIndexOrThrow("CREDIT"));
            Long DateInt = cursor.getLong(cursor.getColumnIndexOrThrow("TRANS_DATE"));
            String reportDate = "";
            // Dates of 1 or less are left blank, which covers the OPBAL row's TRANS_DATE of 1.
            if (DateInt > 1) {
                reportDate = reportUtils.formatLongDate(DateInt);
            }
            String narr = cursor.getString(cursor.getColumnIndexOrThrow("NARRATION"));
            String transNo = cursor.getString(cursor.getColumnIndexOrThrow("TRANS_NO"));


            // A missing amount becomes "0". Only the exact text "0" is blanked; any other value is
            // parsed and formatted with the activity's reportUtils.
            if (debit == null) debit = "0";
            if (debit.isEmpty()) debit = "0";
            if (credit == null) credit = "0";
            if (credit.isEmpty()) credit = "0";


            if (!debit.equals("0")) {
                Debit.setText(ReportLedger.this.reportUtils.formatAmountPadded(new BigDecimal(debit), currencyName));
            } else {
                Debit.setText("");
            }
            if (!credit.equals("0")) {
                Credit.setText(ReportLedger.this.reportUtils.formatAmountPadded(new BigDecimal(credit), currencyName));
            } else {
                Credit.setText("");
            }

            AccName.setText(cursor.getString(cursor.getColumnIndexOrThrow("ACC_NAME")));
            TRDate.setText(reportDate + " ");
            NarrText.setText(narr);
            TransID.setText(transNo);
            // The view is GONE but still holds its text. The list click listener reads TRANS_NO
            // from it to open the source voucher.
            TransID.setVisibility(View.GONE);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.ledger_list, parent, false);
        }

        private LedgerListAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }
    }

    /**
     * Binds one tempInv row to the bill_list_recinv layout: the date and bill number, the raw
     * "AMOUNT - OLD_PAY" text, and the formatted INVBAL.
     */
    private class BillListAdapter extends CursorAdapter {
        SmartLinkHelper reportUtils = new SmartLinkHelper();

        @Override
        public void bindView(View v, Context context, Cursor cursor) {

            TextView BillID = (TextView) v.findViewById(R.id.BillID);
            TextView pendAmt = (TextView) v.findViewById(R.id.tvDesc);
            TextView balance = (TextView) v.findViewById(R.id.tvBalance);
            TextView amtPaid = (TextView) v.findViewById(R.id.tvAmtPaid);
            String totbalance = cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT")) + " - " + cursor.getString(cursor.getColumnIndexOrThrow("OLD_PAY"));
            String amtToBePaid = cursor.getString(cursor.getColumnIndexOrThrow("INVBAL"));
            SmartLinkHelper outerUtils = ReportLedger.this.reportUtils;
            // The amount due is formatted with an empty currency name, unlike the ledger amounts,
            // which pass currencyName.
            amtPaid.setText(outerUtils.formatAmount(outerUtils.toBigDecimal(amtToBePaid), ""));
            balance.setText(totbalance);
            Long InvDate = cursor.getLong(cursor.getColumnIndexOrThrow("TRANS_DATE"));
            pendAmt.setText(reportUtils.formatLongDate(InvDate) + " Bill#:" + cursor.getString(cursor.getColumnIndexOrThrow("DOC_VCHR_NO")));
            BillID.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));


            // The row id is kept in an invisible view, so it still takes up its layout space.
            BillID.setVisibility(View.INVISIBLE);


        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.bill_list_recinv, parent, false);
        }

        private BillListAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }
    }

    /**
     * Handles the SelectAccount result (request code 1). It copies the chosen account into the
     * fields and resets the report; in statement mode it loads the bills straight away.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1:

                if (resultCode == RESULT_OK) {
                    // A missing AccID extra yields 0, which becomes the text "0", so the empty-id
                    // check in startReport does not apply after a pick.
                    accountId = ((Integer) intent.getIntExtra("AccID", 0)).toString();
                    accountNameView.setText(intent.getStringExtra("AccName"));
                    areaView.setText(intent.getStringExtra("Area"));
                    phoneView.setText(intent.getStringExtra("Phone"));
                    accountAddress = intent.getStringExtra("Address");
                    accountType = intent.getStringExtra("AccType");
                    resetReport();
                    // The statement needs no date range, so it loads as soon as an account is
                    // picked. A ledger waits for the Go button.
                    if (reportType.equals("Statement")) {
                        accountNameView.setError(null);
                        dateFromField.setError(null);
                        new LoadBillsTask().execute();
                    }

                }

                break;
        }
    }

    /**
     * Wires the screen. It reads the mode and the optional account from the launching intent,
     * opens both databases, loads settings, sets up both date pickers, and attaches the list click
     * handler and the account picker.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_ledger);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Any RepType other than "Ledger" switches the title here and hides the "to" date
            // further down.
            reportType = bundle.getString("RepType", "Ledger");
        }
        if (!reportType.equals("Ledger")) {
            toolbar.setTitle("Statement");
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settingsDb = new SmartLinkDatabaseHelper(this, reportUtils.getFinYearDbName(this));
        tempDbHelper = new PhotoDbHelper(this, "Reptemp.db");

        // restrictedUser is true when reportUtils.getLoginDay returns 0.
        restrictedUser = reportUtils.getLoginDay(this) == 0;

        Button rButton = (Button) findViewById(R.id.buttongo);
        rButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startReport();
            }
        });
        rButton.requestFocus();
        balanceView = (TextView) findViewById(R.id.TextViewBalance);
        accountNameView = (TextView) findViewById(R.id.TextViewAcName);
        phoneView = (TextView) findViewById(R.id.TextViewPhone);
        areaView = (TextView) findViewById(R.id.TextViewArea);

        dateFromField = (EditText) findViewById(R.id.editTextDateFrom);
        dateToField = (EditText) findViewById(R.id.editTextDateTo);

        // Both dates start at today, in yyyyMMdd for queries and dd-MM-yyyy for display. When the
        // intent carries an account, the start date is moved back one month further down.
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyyMMdd");
        startDate = dateFormat1.format(new Date());
        endDate = dateFormat1.format(new Date());
        dateFormat1 = new SimpleDateFormat("dd-MM-yyyy");
        dateFromField.setText(dateFormat1.format(new Date()));
        dateToField.setText(dateFormat1.format(new Date()));
        // TYPE_NULL stops the keyboard, so dates can change only through the picker dialogs, which
        // keep the display text and the yyyyMMdd field in step.
        dateFromField.setInputType(InputType.TYPE_NULL);
        dateFromField.requestFocus();
        balanceView.setText("");
        currencyName = settingsDb.getOrCreateSetting("currency_name", "", "Currency  short Name", "String", 502, 0);
        // Tax_System defaults to "OFF", and Tax_Addition counts only when it equals "True"
        // exactly.
        taxSystem = settingsDb.getOrCreateSetting("Tax_System", "OFF", "TAX System : GST / VAT / OFF", "String", 126, 0).toUpperCase();
        taxAddition = settingsDb.getOrCreateSetting("Tax_Addition", "False", "TAX to be added extra to price", "Boolean", 127, 0).equals("True");

        dateFromField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar calendar = Calendar.getInstance();

                int currentYear = calendar.get(Calendar.YEAR);
                int currentMonth = calendar.get(Calendar.MONTH);
                int currentDay = calendar.get(Calendar.DAY_OF_MONTH);


                // The picker opens at the current start date, parsed from its yyyyMMdd digits. The
                // month is lowered by one because DatePickerDialog counts months from 0.
                int year = Integer.parseInt(startDate.substring(0, 4));
                int month = Integer.parseInt(startDate.substring(4, 6)) - 1;
                int day = Integer.parseInt(startDate.substring(6, 8));


                DatePickerDialog datePickerDialog = new DatePickerDialog(ReportLedger.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int month, int day) {

                                // The picker gives a month counted from 0, so month index 2 with
                                // day 5 becomes "03" and "05". These are joined as year+month+day
                                // for startDate and as day-month-year for the field.
                                DecimalFormat mFormat = new DecimalFormat("00");
                                String pmonth = mFormat.format(Double.valueOf(month + 1));
                                String pday = mFormat.format(Double.valueOf(day));
                                mFormat = new DecimalFormat("0000");
                                String pyear = mFormat.format(Double.valueOf(year));
                                startDate = pyear + pmonth + pday;
                                dateFromField.setText(pday + "-" + pmonth + "-" + pyear);
                                // Changing a date clears the shown report. The user then presses
                                // Go again to rebuild it.
                                resetReport();
                            }
                        }, year, month, day);
                datePickerDialog.setTitle("Select date From");
                datePickerDialog.show();
            }
        });


        dateToField.setInputType(InputType.TYPE_NULL);
        if (!reportType.equals("Ledger")) {
            dateToField.setVisibility(View.INVISIBLE);
        }
        dateToField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar calendar = Calendar.getInstance();

                // Unlike the start picker, the end picker opens at today, not at the current
                // endDate.
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog datePickerDialog = new DatePickerDialog(ReportLedger.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int month, int day) {

                                DecimalFormat mFormat = new DecimalFormat("00");
                                String pmonth = mFormat.format(Double.valueOf(month + 1));
                                String pday = mFormat.format(Double.valueOf(day));
                                mFormat = new DecimalFormat("0000");
                                String pyear = mFormat.format(Double.valueOf(year));
                                endDate = pyear + pmonth + pday;
                                dateToField.setText(pday + "-" + pmonth + "-" + pyear);
                                reloadNeeded = false;
                                resetReport();
                            }
                        }, year, month, day);
                datePickerDialog.setTitle("Select date To");
                datePickerDialog.show();
            }
        });

        // Intent values are applied only on a fresh start. After recreation they are skipped, and
        // the dates keep the today defaults set above.
        if (savedInstanceState == null) {
            if (bundle != null) {

                // The AccID extra is read as a string and kept only if it parses as a number.
                // Otherwise accountId stays empty and startReport asks for an account.
                accountId = numericIdOrEmpty(bundle.getString("AccID", ""));
                accountNameView.setText(bundle.getString("AccName"));
                areaView.setText(bundle.getString("Area"));
                phoneView.setText(bundle.getString("Phone"));
                accountAddress = bundle.getString("Address");
                accountType = bundle.getString("AccType");

                // Start date defaults to one month back
                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(new Date());
                // Calendar.add adjusts the day when needed, so one month back from the 31st lands
                // on the last valid day of the earlier month.
                cal1.add(Calendar.MONTH, -1);
                DecimalFormat mFormat = new DecimalFormat("00");
                int year = cal1.get(Calendar.YEAR);
                int month = cal1.get(Calendar.MONTH);
                int day = cal1.get(Calendar.DAY_OF_MONTH);
                String pmonth = mFormat.format(Double.valueOf(month + 1));
                String pday = mFormat.format(Double.valueOf(day));
                mFormat = new DecimalFormat("0000");
                String pyear = mFormat.format(Double.valueOf(year));
                startDate = pyear + pmonth + pday;
                dateFromField.setText(pday + "-" + pmonth + "-" + pyear);
            }
        }
        EditText editText = (EditText) findViewById(R.id.editTextopt);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                reloadNeeded = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // The option field is shown only when the charge name contains "#@", which is the same
        // marker LedgerTask checks before leaving charges out.
        addChargesName = settingsDb.getOrCreateSetting("Sales_Bill_ChargeName", "Freight", "Sales Bill-Add. Charges Name ", "String", 107, 0);
        if (!addChargesName.contains("#@")) {
            editText.setVisibility(View.GONE);
        }


        listView = (ListView) findViewById(R.id.ListViewRep);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Statement rows carry no TransID view, so clicks act only in ledger mode.
                if (!reportType.equals("Ledger")) {
                    return;
                }
                String transNo = ((TextView) view.findViewById(R.id.TransID)).getText().toString();
                // TRANS_NO has a two-letter prefix, a dash and the source id: "SL-42" gives type
                // "SL" and id "42". Rows such as "OPBAL" or "SR-..." match no case and do nothing.
                String id1 = transNo.substring(3);
                String transType = transNo.substring(0, 2);
                Intent intent;
                switch (transType) {
                    case "SL":
                        intent = new Intent(getApplicationContext(), SalesBill.class);
                        intent.putExtra("BillID", id1);
                        intent.putExtra("Action", "View");
                        // Restricted users can open a sales bill only when User_Sales_View is
                        // "True"; otherwise they get a toast. Purchase bills below follow the same
                        // rule with User_Purchase_View, and vouchers are not gated.
                        if (restrictedUser) {
                            if(  settingsDb.getOrCreateSetting("User_Sales_View", "True", " view Sales Bill", "Boolean", 202, 0).equals("True")){
                                startActivity(intent);
                            }else {
                                Toast.makeText(ReportLedger.this,"Access blocked by Admin", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            startActivity(intent);
                        }
                        break;

                    case "PU":
                        intent = new Intent(getApplicationContext(), PurchaseBill.class);
                        intent.putExtra("BillID", id1);
                        intent.putExtra("Action", "View");
                        if (restrictedUser) {
                            if( settingsDb.getOrCreateSetting("User_Purchase_View", "True", " view Purchase Bill", "Boolean", 205, 0).equals("True")) {
                                startActivity(intent);
                            }else {
                                Toast.makeText(ReportLedger.this,"Access blocked by Admin", Toast.LENGTH_LONG).show();
                            }

                        } else {
                            startActivity(intent);
                        }
                        break;
                    case "RC":
                        intent = new Intent(getApplicationContext(), RecNpay.class);
                        intent.putExtra("TransID", id1);
                        intent.putExtra("Action", "View");
                        intent.putExtra("VType", "REC");
                        startActivity(intent);
                        break;
                    case "PY":
                        intent = new Intent(getApplicationContext(), RecNpay.class);
                        intent.putExtra("TransID", id1);
                        intent.putExtra("Action", "View");
                        intent.putExtra("VType", "PAY");
                        startActivity(intent);
                        break;
                }

            }
        });

        Button addButton = (Button) findViewById(R.id.buttonAc);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the account picker with request code 1, which onActivityResult handles.
                Intent intent = new Intent(getApplicationContext(), SelectAccount.class);
                intent.putExtra("AcType", "CUS");
                intent.putExtra("Selectables", "SUP/CLI/GEN");
                intent.putExtra("Action", "REP");
                startActivityForResult(intent, 1);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share_print, menu);
        // The print entry is hidden, so the share and PDF-view entries are the visible actions.
        menu.findItem(R.id.action_Print).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String pdfFile;
        // While no report is loaded, the method returns false before any PDF is built.
        if (!dataLoaded) {
            return false;
        }
        // Each action builds a fresh PDF from the current cursors. An empty path ends handling
        // with false; otherwise the file path goes to reportUtils.
        switch (id) {



            case R.id.action_Print:
                if (Build.VERSION.SDK_INT >= 19) {
                    if (reportType.equals("Ledger")) {
                        pdfFile = buildLedgerPdf();
                        if (pdfFile.isEmpty()) {
                            return false;
                        }
                        reportUtils.printDocument(pdfFile, "Ledger", this);
                    } else {
                        pdfFile = buildLedgerPdf();
                        if (pdfFile.isEmpty()) {
                            return false;
                        }
                        reportUtils.printDocument(pdfFile, "Statement", this);
                    }
                } else {
                    Toast.makeText(this, "Requires Android version Kitkat or higher", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_Share:
                if (Build.VERSION.SDK_INT >= 19) {
                    if (reportType.equals("Ledger")) {
                        pdfFile = buildLedgerPdf();
                        if (pdfFile.isEmpty()) {
                            return false;
                        }
                        reportUtils.sharePdf(pdfFile, this);
                    } else {
                        // The statement export uses billCursor as left by showTempTable. Its page
                        // height is computed from that cursor's row count.
                        pdfFile = buildStatementPdf();
                        if (pdfFile.isEmpty()) {
                            return false;
                        }
                        reportUtils.sharePdf(pdfFile, this);
                    }
                } else {
                    Toast.makeText(this, "Requires Android version Kitkat or higher", Toast.LENGTH_LONG).show();
                }
                 break;

            case R.id.action_PdfRep:

                if (Build.VERSION.SDK_INT >= 19) {
                    if (reportType.equals("Ledger")) {
                        pdfFile = buildLedgerPdf();
                        if (pdfFile.isEmpty()) {
                            return false;
                        }
                        reportUtils.viewPdf(pdfFile, this);
                    } else {
                        pdfFile = buildStatementPdf();
                        if (pdfFile.isEmpty()) {
                            return false;
                        }
                        reportUtils.viewPdf(pdfFile, this);
                    }
                } else {
                    Toast.makeText(this, "Requires Android version Kitkat or higher", Toast.LENGTH_LONG).show();
                }
                break;

        }


        // After a handled action, the item is also passed to the superclass, which processes items
        // such as the up arrow.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();

        reloadNeeded = false;

    }


    @Override
    protected void onDestroy() {
        // Clearing the adapters closes the last ledger and bill cursors they own before the
        // activity is destroyed.
        ledgerAdapter.changeCursor(null);
        billAdapter.changeCursor(null);
        super.onDestroy();
    }
}
