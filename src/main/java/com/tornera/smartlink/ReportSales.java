/*
 * Builds a sales report as a PDF for an Android screen. The user picks a from and to date, an
 * optional customer name or phone fragment, a payment mode and whether to show totals only, then
 * the view or share button calls createPDF. createPDF queries the sales table with those choices,
 * draws a header and one row per bill on A4 pages of up to 50 rows, adds a totals line, writes
 * salereport.pdf to the storage directory and returns its path, or null on failure. Listeners set
 * up in onCreate keep frmDate, toDate and radio in step with the widgets, and createPDF reads them
 * when it runs; the database opened in onCreate is closed in onDestroy.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class ReportSales extends AppCompatActivity {
    SQLiteDatabase db;
    Button pdf,btnshare;
    private RadioButton noChoice,rdbCash,rdbCredit,rdbcard,rdbother;
    private RadioGroup radioSexGroup;
    /**
     * Rebuilt on every createPDF call, since its first assignment there replaces any earlier text.
     */
    String sql = "";
    /**
     * frmDate and toDate hold the range as yyyyMMdd digit strings; onCreate sets both to today and
     * the date pickers replace them.
     */
    String frmDate;
    String toDate;
    EditText editTextDate,editTextDateTo;
    SmartLinkDatabaseHelper mdbSettings_helperD;
    CheckBox chksum ;
    Boolean defaultOnerib=true,sumOnly=true,isRestricted=true;
    /**
     * Payment mode filter: -1 means all modes, while 0 to 3 are compared with SALE_MODE in the
     * query and, as radio+1, index the arpm titles.
     */
    int radio=-1;

    TextView tt;
    SmartLinkHelper utils = new SmartLinkHelper();

    Boolean isBluetooth = false;

    String btname = "";
    /**
     * Currency short name read from settings in onCreate and passed to every amount formatter.
     */
    String cur = "";


    /**
     * Returns the absolute path of the written PDF, or null when writing fails; it must run after
     * onCreate, since it uses db, the widgets and the settings helper set up there.
     */
    private String createPDF() {

String title;
        PdfDocument document = new PdfDocument();
        boolean newpage=true;
      EditText  editTextName = (EditText) findViewById(R.id.editTextName);
        String Name = editTextName.getText().toString();
        // For SALE_MODE 0 the whole net amount counts as cash; for SALE_MODE 1 the tendered cash
        // is cash and the rest is credit; other modes give zero in both. Example: mode 1, AMOUNT
        // 1000, DISC_AMT 50, CASH_TEND 300 gives CASH_AMT 300 and CREDIT_AMT 650.
        sql = "select _id,BILL_NO,CUST_ID,CUST_NAME,CUST_AREA," +
                "CUST_PHONE,AMOUNT,DISC_AMT," +
                " CASE WHEN SALE_MODE = 0 THEN AMOUNT-DISC_AMT "
                + "WHEN SALE_MODE=1 then CASH_TEND  ELSE 0 END  AS CASH_AMT,";
        sql += " CASE WHEN SALE_MODE = 1 THEN AMOUNT-DISC_AMT-CASH_TEND  ELSE 0 END  AS CREDIT_AMT ,";
        sql +=
                "BILL_DATE,SALE_MODE from sales ";

        // The yyyyMMdd strings go in as numeric literals and BETWEEN includes both ends, so the
        // same day for both keeps just that day, while a to date before the from date matches no
        // rows.
        sql += " where bill_date between " + frmDate + " and " + toDate;

        String[] args = null;
        // An empty name adds no filter; otherwise the text matches anywhere in the name or phone,
        // passed as bound arguments with the % wrapping inside the pattern.
        if (!Name.isEmpty()) {
            sql += " and  (cust_name like ? or CUST_PHONE like ?) ";
            args = new String[]{"%" + Name + "%", "%" + Name + "%"};
        }
        if(radio>=0)
        {
            sql += " and sale_mode="+radio;
        }
        // Ordering by date then _id keeps serial numbers in entry order within a day.
        sql += " order by bill_date,_id";

        Cursor cursor = db.rawQuery(sql, args);
        // total sums AMOUNT, total3 DISC_AMT, total2 the CASH_AMT column and total4 the CREDIT_AMT
        // column; each starts at zero.
        BigDecimal  total =BigDecimal.ZERO;
        // pageStartLine is both the left margin and the base y offset; rpt counts detail rows on
        // the current page and ln numbers rows across the whole report.
        int pageStartLine = 40,rpt = 0,pageno=1,ln=0;
        BigDecimal total2 = total.subtract(BigDecimal.ZERO);
        BigDecimal total3 = total.subtract(BigDecimal.ZERO);
        BigDecimal total4 = total.subtract(BigDecimal.ZERO);

        String applicationNameS=mdbSettings_helperD.getOrCreateSetting("Company_Name","",
                "Company Name","String",105,0);

        // crate a page description
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageno).create();
        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(12);
        // The company name at y 50 sits above the first header, which the starting position of 28
        // pushes down to y 68.
        canvas.drawText(applicationNameS, 40, 50, paint);
        paint.setTextSize(10);

        String[] arpm = {"","Cash", "Credit", "Card","Other"};
        // radio -1 selects the empty entry, so an unfiltered title begins with a space before
        // Sales.
        title=arpm[radio+1] + " Sales Report from " + editTextDate.getText().toString() + " To " + editTextDateTo.getText().toString();
        paint.setTextSize(8);
        float rw;
        int h=pageStartLine;
        // the first page starts below the company name
        int position=28;
        if(cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // After 50 detail rows the page is closed with a rule and a new page starts at
                    // position 0, so later headers sit at y 40. Trace: the first header ends at
                    // position 75, rows 1 to 50 print at y 115 to 752, and the closing rule lands
                    // at y 765, inside the 842 height. In totals-only mode rpt never grows, so
                    // everything stays on one page.
                    if(rpt>=50){

                        h = pageStartLine + position;
                        canvas.drawLine(pageStartLine,h,555, h, paint);
                        document.finishPage(page);
                        pageno+=1;
                        pageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageno).create();
                        page = document.startPage(pageInfo);
                        newpage=true;
                        canvas = page.getCanvas();
                        rpt=0;h=pageStartLine;
                        position = 0;
                    }
                    // The header is drawn only inside the loop, so a query with no rows gets no
                    // title or column headings, just the company name and a zero totals line.
                    if(newpage) {
                        newpage=false;
                        paint.setTextSize(10);
                        h = pageStartLine + position;
                        canvas.drawText(title, pageStartLine, h, paint);
                        canvas.drawText("Page:" + pageno, 485, h, paint);
                        position += 13;
                        h = pageStartLine + position;
                        canvas.drawLine(pageStartLine, h, 555, h, paint);
                        position += 13;
                        h = pageStartLine + position;
                        canvas.drawText("SL#", pageStartLine + 0, h, paint);
                        canvas.drawText("Date", pageStartLine + 30, h, paint);
                        canvas.drawText("Bill No", pageStartLine + 90, h, paint);
                        canvas.drawText("Amount", pageStartLine + 325, h, paint);
                        canvas.drawText("Disc", pageStartLine + 380, h, paint);
                        canvas.drawText("Cash", pageStartLine + 435, h, paint);
                        canvas.drawText("Credit", pageStartLine + 485, h, paint);
                        position += 8;
                        h = pageStartLine + position;
                        canvas.drawLine(pageStartLine, h, 555, h, paint);
                        paint.setTextSize(8);
                        position += 13;
                    }
                    // ln advances for every record, also in totals-only mode where nothing is
                    // drawn.
                    ln +=1;
                    String AMOUNT=cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT"));
                    // AMT_TEND holds the CASH_AMT column and CASH_AMT holds CREDIT_AMT; the totals
                    // and the Cash and Credit columns follow this assignment.
                    String AMT_TEND=cursor.getString(cursor.getColumnIndexOrThrow("CASH_AMT"));
                    String CASH_AMT=cursor.getString(cursor.getColumnIndexOrThrow("CREDIT_AMT"));
                    String DISC_AMT=cursor.getString(cursor.getColumnIndexOrThrow("DISC_AMT"));
                    Long BILL_DATE=cursor.getLong(cursor.getColumnIndexOrThrow("BILL_DATE"));
                    String dt1=utils.formatLongDate(BILL_DATE);
                    cursor.getInt(cursor.getColumnIndexOrThrow("SALE_MODE"));
                    String CUST_NAME=cursor.getString(cursor.getColumnIndexOrThrow("CUST_NAME"));
                    String CUST_AREA=cursor.getString(cursor.getColumnIndexOrThrow("CUST_AREA"));
                    String CUST_PHONE=cursor.getString(cursor.getColumnIndexOrThrow("CUST_PHONE"));
                    String CUST_INFO= CUST_NAME + " " + CUST_AREA + " " + CUST_PHONE;
                    String BILL_NO=cursor.getString(cursor.getColumnIndexOrThrow("BILL_NO"));

                    // Totals accumulate for every row whether or not it is printed, so totals-only
                    // mode still sums the whole range.
                    total = total.add(utils.toBigDecimal(AMOUNT));
                    total3 = total3.add(utils.toBigDecimal(DISC_AMT));
                    total2 = total2.add(utils.toBigDecimal(AMT_TEND));
                    total4 = total4.add(utils.toBigDecimal(CASH_AMT));

                    // The padded copies use new BigDecimal on the raw text, so each amount column
                    // must hold numeric text here.
                    BigDecimal einAMOUNT=new BigDecimal(AMOUNT);
                    AMOUNT= utils.formatAmountPadded(einAMOUNT, cur);
                    einAMOUNT=new BigDecimal(DISC_AMT);
                    DISC_AMT= utils.formatAmountPadded(einAMOUNT, cur);
                    einAMOUNT=new BigDecimal(AMT_TEND);
                    AMT_TEND= utils.formatAmountPadded(einAMOUNT, cur);
                    einAMOUNT=new BigDecimal(CASH_AMT);
                    CASH_AMT= utils.formatAmountPadded(einAMOUNT, cur);
                    // Rows are drawn only when the totals-only box is unchecked; the checkbox
                    // itself is read at this point.
                    if (!chksum.isChecked()) {
                        String col0=Integer.toString(ln);
                        h = pageStartLine + position;
                        canvas.drawText(col0, pageStartLine + 0, h, paint);
                        canvas.drawText(dt1, pageStartLine + 30, h, paint);
                        canvas.drawText(BILL_NO, pageStartLine + 90, h, paint);
                        canvas.drawText(CUST_INFO,pageStartLine + 130, h, paint);
                        // Amounts are right-aligned by subtracting their measured width from each
                        // column's right edge; AMOUNT, for example, ends at x 405.
                        rw = paint.measureText(AMOUNT);
                        canvas.drawText(AMOUNT, pageStartLine + 365 - rw, h, paint);
                        rw = paint.measureText(DISC_AMT);
                        canvas.drawText(DISC_AMT, pageStartLine + 405 - rw, h, paint);
                        rw = paint.measureText(AMT_TEND);
                        canvas.drawText(AMT_TEND, pageStartLine + 465 - rw, h, paint);
                        rw = paint.measureText(CASH_AMT);
                        canvas.drawText(CASH_AMT, pageStartLine + 515 - rw, h, paint);
                        position += 13;
                        rpt+=1;
                    }
                } while (cursor.moveToNext());
            }
            // The rule under the detail rows is left out in totals-only mode, where no rows were
            // drawn.
            if (!chksum.isChecked()) {
                h = pageStartLine + position;
                canvas.drawLine(pageStartLine, h, 555, h, paint);
            }
            position += 13;
            h = pageStartLine + position;
            total= total.subtract(BigDecimal.ZERO);
            canvas.drawText("Total : ",pageStartLine, h, paint);
            BigDecimal einAMOUNT=total;
            // Totals use the grouped formatter with the same right edges as the detail columns, so
            // they line up beneath them.
            String einAMOUNTs= utils.formatAmountGrouped(einAMOUNT, cur);
            rw = paint.measureText(einAMOUNTs);
            canvas.drawText(einAMOUNTs , pageStartLine + 365 - rw , h, paint);
            einAMOUNT=total3;
            einAMOUNTs= utils.formatAmountGrouped(einAMOUNT, cur);
            rw = paint.measureText(einAMOUNTs);
            canvas.drawText(einAMOUNTs , pageStartLine + 405 - rw , h, paint);
            einAMOUNT=total2;
            einAMOUNTs= utils.formatAmountGrouped(einAMOUNT, cur);
            rw = paint.measureText(einAMOUNTs);
            canvas.drawText(einAMOUNTs , pageStartLine + 465 - rw , h, paint);
            einAMOUNT=total4;
            einAMOUNTs= utils.formatAmountGrouped(einAMOUNT, cur);
            rw = paint.measureText(einAMOUNTs);
            canvas.drawText(einAMOUNTs , pageStartLine + 515 - rw , h, paint);
            position += 13;
            h = pageStartLine + position;
            canvas.drawLine(pageStartLine, h, 555, h, paint);
            cursor.close();
        }
        // The first page was started before the query result was read, so it is finished here even
        // when cursor is null.
        document.finishPage(page);
        // write the document content
        File file = new File(utils.getStorageDir(this).getAbsolutePath() + "/" + "salereport.pdf");
        if (file.exists())
            try {
                file.delete();
            } catch (Exception e) {
            }

        boolean written = true;
        // try-with-resources closes the stream even when writeTo throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.writeTo(out);

        } catch (IOException e) {
            written = false;
            e.printStackTrace();
            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
        }
        // close the document
        document.close();
        // null is returned when writing failed, so the caller does not open a missing or stale
        // file.
        if (!written)
            return null;
        return file.getAbsolutePath();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // Settings and sales both come from the database whose name utils.getFinYearDbName returns.
       mdbSettings_helperD = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        isRestricted = utils.getLoginDay(this) == 0;

        setContentView(R.layout.activity_report_sales);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Button buttongo = (Button) findViewById(R.id.buttongo);
        final Button buttonpdf = (Button) findViewById(R.id.buttonpdf);
        final Button buttonShare = (Button) findViewById(R.id.buttonshare);

        // The go button stays hidden; reports come only through the PDF and share buttons.
        buttongo.setVisibility(View.INVISIBLE);

        cur = mdbSettings_helperD.getOrCreateSetting("currency_name","","Currency  short Name","String",502,0);

        // One readable handle is kept for the activity's life and closed in onDestroy.
        db = mdbSettings_helperD.getReadableDatabase();

        noChoice  = (RadioButton) findViewById(R.id.radioAll);
        rdbCash = (RadioButton) findViewById(R.id.radioCash);
        rdbCredit = (RadioButton) findViewById(R.id.radioCredit);
        rdbcard = (RadioButton) findViewById(R.id.radioCard);
        rdbother = (RadioButton) findViewById(R.id.radioOther);

        radioSexGroup = (RadioGroup) findViewById(R.id.radioGrouppaymode);
        // The group listener is attached later, so this check does not fire it; radio keeps its
        // initial -1, which agrees with All.
        radioSexGroup.check(noChoice.getId());

        chksum = (CheckBox) findViewById(R.id.chksum);

        tt = (TextView) findViewById(R.id.TextViewTotal);

        editTextDate = (EditText) findViewById(R.id.editTextDate);
        editTextDateTo = (EditText) findViewById(R.id.editTextDateTo);
        // Both date forms are kept: yyyyMMdd for the query and dd-MM-yyyy for display.
        SimpleDateFormat dateFormat0 = new SimpleDateFormat("yyyyMMdd");
        frmDate=dateFormat0.format(new Date());
        toDate=dateFormat0.format(new Date());

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

        editTextDate.setText(dateFormat.format(new Date()));
        editTextDateTo.setText(dateFormat.format(new Date()));
        // TYPE_NULL keeps the soft keyboard away, so the date only changes through the picker.
        editTextDate.setInputType(InputType.TYPE_NULL);
        editTextDate.requestFocus();
        tt.setText("");

        btname = mdbSettings_helperD.getOrCreateSetting("BT_PrinterSales", " ", "Bluetooth Printer Name-Sales(as seen in bluetooth settings)", "String", 115, 0);
        pdf = buttonpdf;
        btnshare = buttonShare;

        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // To show current date in the datepicker
                Calendar mcurrentDate = Calendar.getInstance();
                // The picker always opens on today rather than on the date last chosen.
                int mYear = mcurrentDate.get(Calendar.YEAR);
                int mMonth = mcurrentDate.get(Calendar.MONTH);
                int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog mDatePicker = new DatePickerDialog(ReportSales.this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                                DecimalFormat mFormat = new DecimalFormat("00");
                                String SelectedDay = mFormat.format(Double.valueOf(selectedday));
                                // DatePicker months are zero-based, so 1 is added; the 00 pattern
                                // pads, turning day 5 into 05, so a four-digit year gives an
                                // eight-digit yyyyMMdd string.
                                String SelectedMonth = mFormat.format(Double.valueOf(selectedmonth + 1));
                                mFormat = new DecimalFormat("0000");
                                String SelectedYear = mFormat.format(Double.valueOf(selectedyear));

                                String Mysretdate = SelectedYear + SelectedMonth + SelectedDay;
                                frmDate = Mysretdate;
                                Mysretdate = SelectedDay + "-" + SelectedMonth + "-" + SelectedYear;
                                editTextDate.setText(Mysretdate);

                            }
                        }, mYear, mMonth, mDay);
                mDatePicker.setTitle("Select date From");
                mDatePicker.show();
            }

        });
        chksum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // sumOnly mirrors the box, while createPDF reads chksum directly.
                sumOnly = isChecked;
            }
        });


        editTextDateTo.setInputType(InputType.TYPE_NULL);

        editTextDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // To show current date in the datepicker
                Calendar mcurrentDate = Calendar.getInstance();
                int mYear = mcurrentDate.get(Calendar.YEAR);
                int mMonth = mcurrentDate.get(Calendar.MONTH);
                int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog mDatePicker = new DatePickerDialog(ReportSales.this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                                DecimalFormat mFormat = new DecimalFormat("00");
                                String SelectedDay = mFormat.format(Double.valueOf(selectedday));
                                String SelectedMonth = mFormat.format(Double.valueOf(selectedmonth + 1));
                                mFormat = new DecimalFormat("0000");
                                String SelectedYear = mFormat.format(Double.valueOf(selectedyear));

                                String Mysretdate = SelectedYear + SelectedMonth + SelectedDay;
                                // Same conversion as the from date, stored in toDate for the query
                                // and shown as dd-MM-yyyy.
                                toDate = Mysretdate;
                                Mysretdate = SelectedDay + "-" + SelectedMonth + "-" + SelectedYear;
                                editTextDateTo.setText(Mysretdate);

                            }
                        }, mYear, mMonth, mDay);
                mDatePicker.setTitle("Select date To");
                mDatePicker.show();
            }

        });





        radioSexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Values 0 to 3 must match the SALE_MODE codes in the query and the arpm order
                // Cash, Credit, Card, Other.
                if (checkedId == noChoice.getId()) {
                    radio =-1;
                } else if (checkedId == rdbCash.getId()) {
                    radio =0;
                } else if (checkedId == rdbCredit.getId()) {
                    radio =1;
                } else if (checkedId == rdbcard.getId()) {
                    radio =2;
                } else if (checkedId == rdbother.getId()) {
                    radio =3;
                } else {
                    // An unknown id falls back to the cash filter.
                    radio = 0;
                }
            }



        });


        pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // PdfDocument needs API 19 (KitKat), so older devices only get a message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String path = createPDF();
                    // A null path means writing failed and a message was already shown.
                    if (path != null)
                        utils.viewPdf(path,
                                ReportSales.this);
                } else {
                    Toast.makeText(ReportSales.this, "Requires Android version Kitkat or higher", Toast.LENGTH_LONG).show();
                }


            }
        });

        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Sharing builds the file again from the current choices rather than reusing
                    // an earlier one.
                    String path = createPDF();
                    if (path != null)
                        utils.sharePdf(path,
                                ReportSales.this);
                } else {
                    Toast.makeText(ReportSales.this, "Requires Android version Kitkat or higher", Toast.LENGTH_LONG).show();
                }

            }
        });

        String cid=mdbSettings_helperD.getOrCreateSetting("web_co_id","0"," web_co_id",
                "String",507,0);

        // When web_co_id trims to 52 both date fields are disabled, so the report stays on the
        // today range set above.
        if(cid.trim().equals("52")) {

            editTextDateTo.setEnabled(false);
            editTextDate.setEnabled(false);
        }

    }

    @Override
    protected void onDestroy() {
        // db may be null if onCreate stopped before opening it.
        if (db != null)
            db.close();
        super.onDestroy();
    }
}
