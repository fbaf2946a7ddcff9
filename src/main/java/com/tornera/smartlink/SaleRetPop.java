/*
 * Shows one stored sales return in a window sized to 90% of the screen, where the header fields
 * are edited in New or Edit mode and written back to the sales_ret row. The same return and its
 * sales_ret_sub lines can be drawn into a one-page PDF, then viewed, printed or shared. onCreate
 * reads the sale id and Action extras, fills the fields through loadBill and only then attaches
 * the discount and payment listeners. The menu handler saves before building the PDF in editable
 * modes, because createPdf reads the on-screen fields and saleMode rather than re-reading the
 * header row. Delete is offered only in Del mode.
 */
package com.tornera.smartlink;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

public class SaleRetPop extends AppCompatActivity {

    SmartLinkDatabaseHelper dbHelper;

    SmartLinkHelper utils = new SmartLinkHelper();

    Cursor cursor;

    TextView grossAmtView;
    TextView netAmtView;
    EditText custNameField;
    EditText custPhoneField;
    EditText areaField;
    EditText discountField;
    EditText notesField;

    TextView billNoView;

    private RadioGroup payModeGroup;
    private RadioButton cashRadio;
    private RadioButton creditRadio;
    private RadioButton cardRadio;
    private RadioButton otherRadio;
    Button customerButton;

    /**
     * Holds the customer account id as text, with "0" meaning no customer. It is parsed with
     * Integer.parseInt in loadBill and saveBill, so it must stay numeric.
     */
    String customerId = "0";

    Boolean noDecimals = true;
    String billDate;
    /**
     * Filled from the "sale_id" extra. Bundle.getLong gives 0 when the key is absent, and 0 means
     * no bill is loaded.
     */
    Long saleId;
    /**
     * grossAmount is assigned only in loadBill, and refreshNetAmount subtracts the discount from
     * it.
     */
    BigDecimal grossAmount;
    BigDecimal discountAmount;
    BigDecimal netAmount;
    BigDecimal cashTendered;
    /**
     * Payment mode code: 0 cash, 1 credit, 2 card, 3 other. It is stored in the sale_mode column
     * and used as an index into the label array in createPdf.
     */
    int saleMode=0;

    /**
     * "New" and "Edit" allow editing and saving. "Del" shows the delete button. Any other value
     * leaves the screen read-only.
     */
    String action = "New";
    String currencyName = "";



    /**
     * super is not called, so the back key never closes the window; it only shows a hint to leave
     * through the toolbar menu.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this,"Tap Save Icon on top to Save and Close",Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_ret_pop);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        dbHelper = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        int ld = utils.getLoginDay(this);
        noDecimals = ld == 0 ? true : false ;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // For example, a 1080×2340 px display gives a 972×2106 px window.
        int width = (int) (dm.widthPixels * 0.9);
        int height = (int) (dm.heightPixels * 0.9);

        getWindow().setLayout(width, height);

        Bundle extras = getIntent().getExtras();


        // The currency short name is passed to every formatAmountPadded call in this class.
        currencyName = dbHelper.getOrCreateSetting("currency_name", "", "Currency  short Name", "String", 502, 0);

        grossAmtView = (TextView) findViewById(R.id.textViewGrossAmt);
        netAmtView = (TextView) findViewById(R.id.textViewNetAmt);
        billNoView = (TextView) findViewById(R.id.TextviewBillNo);
        custNameField = (EditText) findViewById(R.id.editTextCustName);
        custPhoneField = (EditText) findViewById(R.id.editTextCustPhone);
        areaField = (EditText) findViewById(R.id.editTextArea);
        discountField = (EditText) findViewById(R.id.editTextDiscount);
        notesField = (EditText) findViewById(R.id.editTextNotes);

        cashRadio =  (RadioButton) findViewById(R.id.radioCash);
        creditRadio =  (RadioButton) findViewById(R.id.radioCredit);
        cardRadio =  (RadioButton) findViewById(R.id.radioCard);
        otherRadio =  (RadioButton) findViewById(R.id.radioOther);
        payModeGroup =  (RadioGroup) findViewById(R.id.radioGrouppaymode);

        customerButton = (Button)  findViewById(R.id.buttonCustomer);


        // Extras are read on every creation. When the activity is restored from saved state, the
        // views then restore their own edited values.
            if (extras != null) {
                saleId = extras.getLong("sale_id");
                // loadBill runs before the text watcher and radio listener exist. Its setText and
                // check calls therefore trigger neither of them, and it calls refreshNetAmount
                // itself.
                if (!saleId.toString().equals("0")) loadBill(saleId.toString());
                action = extras.getString("Action");

                // Anything other than New or Edit locks the fields, so viewing or deleting cannot
                // change them.
                if(!(action.equals("New")|| action.equals("Edit"))) {
                    //Details are read-only unless the bill is new or being edited
                    custNameField.setEnabled(false);
                    custPhoneField.setEnabled(false);
                    areaField.setEnabled(false);
                    discountField.setEnabled(false);
                    // Disabling a RadioGroup does not disable its children in Android, so each
                    // radio button is disabled separately below.
                    payModeGroup.setEnabled(false);
                    cardRadio.setEnabled(false);
                    cashRadio.setEnabled(false);
                    creditRadio.setEnabled(false);
                    otherRadio.setEnabled(false);
                    notesField.setEnabled(false);
                    customerButton.setEnabled(false);
                }

                Button buttonDelSale = (Button) findViewById(R.id.buttonDelSale);
                buttonDelSale.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(SaleRetPop.this);
                        builder1.setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Delete Sales Return?")
                                .setMessage("Are you sure to Delete this Return ?")
                                .setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The window closes after deleteBill whether or not
                                                // the delete succeeded, since deleteBill reports
                                                // errors only by toast.
                                                deleteBill();
                                                finish();
                                            }
                                        })
                                .setNegativeButton("No", null)
                                .show();

                    }
                });

                // INVISIBLE keeps the button's layout space, so the form does not shift between
                // modes.
                if(action.equals("Del"))buttonDelSale.setVisibility(View.VISIBLE);
                else buttonDelSale.setVisibility(View.INVISIBLE);
            }
        customerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's caption decides its role. After a customer is chosen the caption is
                // "CLEAR CUST", and a tap resets the id to "0" and blanks the customer fields
                // instead of opening the picker.
                if(customerButton.getText().equals("CLEAR CUST")) {
                    customerId = "0";
                    custNameField.setText("");
                    areaField.setText("");
                    custPhoneField.setText("");
                    customerButton.setText("CUSTOMER");
                }
                else {
                    // Request code 1 is the one onActivityResult checks to accept the chosen
                    // account.
                    Intent selectAccount = new Intent(getApplicationContext(), SelectAccount.class);
                    selectAccount.putExtra("AcType", "CUS");
                    selectAccount.putExtra("Selectables", "SUP");
                    startActivityForResult(selectAccount, 1);
                }
            }
        });


        // Every change to the discount text, including deleting all of it, recomputes the net
        // amount at once.
        discountField.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshNetAmount();

            }
        });


        // Credit, card and other enable the customer button. Cash sets saleMode 0 but leaves the
        // button as it is; only loadBill disables it for a stored cash return.
        payModeGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // checkedId is the RadioButton selected

                        if(checkedId == cashRadio.getId()) {  //Cash
                            saleMode=0;
                        }else if(checkedId == creditRadio.getId()){ //Credit
                            customerButton.setEnabled(true);
                            saleMode=1;
                       }else if(checkedId == cardRadio.getId()){ //Card
                            customerButton.setEnabled(true);
                            saleMode=2;
                        }else if(checkedId == otherRadio.getId()){ //Other
                            customerButton.setEnabled(true);
                            saleMode=3;
                    }else{
                            saleMode=0;
                    }

                    }
                });

    }

    /**
     * Net = gross − discount, with an empty field treated as 0. For example, gross 500 and
     * discount "25" give 475. Both discountAmount and netAmount are refreshed here.
     */
    private void refreshNetAmount() {
        String _discount = discountField.getText().toString();
        String discount;
        if (_discount.isEmpty()) discount = "0";
        else discount = _discount;

        netAmount = grossAmount;
        discountAmount = utils.toBigDecimal(discount);
        netAmount = netAmount.subtract(discountAmount);
        String netAmountS = utils.formatAmountPadded(netAmount,currencyName);
        netAmtView.setText(netAmountS);
    }

    /**
     * Removes the header row and then its sales_ret_sub lines. An exception in either statement is
     * shown as a toast, and the method returns true in all cases.
     */
    private Boolean deleteBill(){
        String saleId_1 = saleId.toString();

        SQLiteDatabase db =dbHelper.getReadableDatabase();
        try {
            db.execSQL("Delete from sales_ret where _id=" + saleId_1);

            db.execSQL("Delete from  sales_ret_sub where SALE_ID="+saleId_1);
            Toast.makeText(this, "Bill Deleted", Toast.LENGTH_LONG).show();


        } catch (Exception e){
            Toast.makeText(this,"Error in Deleting "+e.toString(),Toast.LENGTH_LONG).show();
        }
        db.close();
        return true;
    }

    /**
     * Fills the form from the sales_ret row with the given id. It returns false with a "Bill Not
     * found" toast when no row exists, and closes the cursor and database on both paths.
     */
    private Boolean loadBill(String saleId_1){
        SQLiteDatabase db =dbHelper.getReadableDatabase();
        String query = "Select * from sales_ret where _id="+saleId_1;
        cursor = db.rawQuery(query,null);
        if (cursor.moveToFirst()){
            long date=cursor.getLong(cursor.getColumnIndex("BILL_DATE"));
            billDate = utils.formatLongDate(date);
            custNameField.setText(cursor.getString(cursor.getColumnIndex("CUST_NAME")));
            custPhoneField.setText(cursor.getString(cursor.getColumnIndex("CUST_PHONE")));
            areaField.setText(cursor.getString(cursor.getColumnIndex("CUST_AREA")));

            // The stored discount text goes straight into the field. It is blanked below when it
            // is exactly "0".
            discountField.setText(cursor.getString(cursor.getColumnIndex("DISC_AMT")));

            grossAmtView.setText(utils.formatAmountPadded(utils.toBigDecimal(cursor.getString(cursor.getColumnIndex("AMOUNT"))),currencyName));

            grossAmount = utils.toBigDecimal(cursor.getString(cursor.getColumnIndex("AMOUNT")));
            discountAmount = utils.toBigDecimal(cursor.getString(cursor.getColumnIndex("DISC_AMT")));
            // cashTendered is loaded here but not read again within this class.
            cashTendered = utils.toBigDecimal(cursor.getString(cursor.getColumnIndex("CASH_TEND")));
            customerId = cursor.getString(cursor.getColumnIndex("CUST_ID"));
            billNoView.setText("Ret # :"+cursor.getString(cursor.getColumnIndex("BILL_NO")));



            // A positive stored customer id switches the button to its clear role, matching what
            // onActivityResult does after a pick.
            if(Integer.parseInt(customerId) > 0)customerButton.setText("CLEAR CUST");
            String notes = cursor.getString(cursor.getColumnIndex("NOTES"));
            if(notes == null) notes = "";
            notesField.setText(notes);

            // A zero discount is shown as an empty field, which refreshNetAmount and saveBill both
            // read back as 0.
            if( discountField.getText().toString().trim().equals("0")) {
                discountField.setText("");
            }
            saleMode = cursor.getInt(cursor.getColumnIndex("SALE_MODE"));
            // Only the cash case disables the customer button; modes 1–3 leave it enabled. An
            // unknown code checks no radio button.
            switch (saleMode){
                case 0:
                    payModeGroup.check(cashRadio.getId());
                    customerButton.setEnabled(false);
                    break;
                case 1:
                    payModeGroup.check(creditRadio.getId());
                    break;
                case 2:
                    payModeGroup.check(cardRadio.getId());
                    cardRadio.setSelected(true);
                    break;
                case 3:
                    payModeGroup.check(otherRadio.getId());
                    break;
                default:
                    break;
            }


            refreshNetAmount();
        } else {
            Toast.makeText(this,"Bill Not found",Toast.LENGTH_SHORT).show();
            cursor.close();
            db.close();
            return false;
        }

        cursor.close();
        db.close();
        return true;
    }


    /**
     * Reads the line items twice through one cursor: the first pass counts printed rows to size
     * the page, and the second draws them. It returns the saved file path, or "" below KitKat
     * where PdfDocument is unavailable.
     */
    private String createPdf(){
        String[] paymode = new String[] {"Cash","Credit","Card","Other"};

        final int vLeft = 10;

        final int vLineSpacing=15;

        int pageW = 225;
        // This starting height is replaced once the item rows have been counted.
        int pageH = 10*vLineSpacing+3*50;




        //Check os version.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion < android.os.Build.VERSION_CODES.KITKAT) {
            Toast.makeText(this, "PDF Creation requires OS version of 4.4 or higher", Toast.LENGTH_LONG).show();
        }


        if (currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
            // create a new document
            PdfDocument document = new PdfDocument();


            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "select * from sales_ret_sub where SALE_ID="+saleId+" order by SL_No;";


            int lineCount=0;
            BigDecimal totalI=BigDecimal.ZERO;
            cursor = db.rawQuery(query,null);

            //Count the printed lines to size the page
            if (cursor != null ) {
                if (cursor.moveToFirst()) {
                    do {
                        lineCount++;
                        int productId = cursor.getInt((cursor.getColumnIndex("PROD_ID")));
                        String productName = utils.getProductName(productId, dbHelper);

                        BigDecimal price = utils.toBigDecimal(cursor.getString((cursor.getColumnIndex("PRICE"))));
                        BigDecimal qty = utils.toBigDecimal(cursor.getString((cursor.getColumnIndex("QTY"))));
                        String uOm = cursor.getString((cursor.getColumnIndex("UOM")));

                        String pName_ = productName + " @" + price.toString() + " X " + qty.toString() + " " + uOm;
                        // An item whose text is longer than 25 characters takes two rows. This
                        // count must match the split done in the drawing pass.
                        if(pName_.length()>25)lineCount++;
                    }while(cursor.moveToNext());
                }
            }

            // Three 50-point header blocks, three spacing rows and one row per printed line. For
            // example, 4 items with one long name give lineCount 5, so 150 + 45 + 75 = 270 points.
            pageH = 3*50+3*vLineSpacing+lineCount*vLineSpacing;

            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder( pageW , pageH , 1 ).create();

            // start a page
            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);

            String companyName =dbHelper.getOrCreateSetting("Company_Name_Inv","","Company Name in Invoice","String",105,0);
            // The invoice company name wins, and the general company name is the fallback when it
            // is empty.
            if(companyName.isEmpty()) companyName =dbHelper.getOrCreateSetting("Company_Name","","Company Name","String",100,0);


            //Draw Header
            paint.setTextSize( 12.0f );
            canvas.drawText(companyName, vLeft, vLeft+10, paint);

            paint.setTextSize( 10.0f );
            // The document title is always "SALES RETURN".
            canvas.drawText("SALES RETURN", 82, vLeft+30, paint);


            paint.setTextSize( 8.0f );
            // The payment label is found by indexing with saleMode, so the labels must stay in
            // mode-code order.
            canvas.drawText( "Payment:"+paymode[saleMode], vLeft, vLeft-5+50, paint);
            canvas.drawText("To :"+ custNameField.getText(), vLeft, vLeft+10+50, paint);
            canvas.drawText(billNoView.getText().toString() , 165, vLeft+25+50, paint);

            // y starts at 90. The date is drawn 5 points above the rule drawn at y.
            int y=vLeft+30+50;

            String _date = "Date :";
            _date = _date +  billDate;
            canvas.drawText(_date, vLeft, y-5, paint);

            canvas.drawLine(vLeft,y,pageW-vLeft,y,paint);
            paint.setTextSize( 8.0f );
            y=y+vLineSpacing;

            if (cursor !=null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    // The cursor is rewound by moveToFirst above, because the counting pass left
                    // it past the last row.
                    do {

                        String slNo = cursor.getString((cursor.getColumnIndex("SL_No")));

                        int productId = cursor.getInt((cursor.getColumnIndex("PROD_ID")));
                        String productName = utils.getProductName(productId, dbHelper);

                        BigDecimal price = utils.toBigDecimal(cursor.getString((cursor.getColumnIndex("PRICE"))));
                        BigDecimal qty = utils.toBigDecimal(cursor.getString((cursor.getColumnIndex("QTY"))));
                        String uOm = cursor.getString((cursor.getColumnIndex("UOM")));
                        //formated texts for display
                        String pName_ = productName + " @" + price.toString() + " X " + qty.toString() + " " + uOm;
                        BigDecimal valueI = price.multiply(qty);
                        String valueS = utils.formatAmountPadded(valueI, currencyName);

                        // The printed total is the sum of price × qty over the lines. It is not
                        // the stored AMOUNT, so the two differ if the header and lines disagree.
                        totalI = totalI.add(valueI);

                        canvas.drawText(slNo, vLeft, y, paint);
                        //Trimming product description if too lengthy into 2 diff lines
                        String pName1_ = "";
                        String pName2_ = "";
                        // The first 25 characters go on the first row and the rest on the next.
                        // For example, a 30-character text prints characters 0–24 and then 25–29.
                        // The line value is drawn on the last of these rows.
                        if (pName_.length() > 25) {
                            pName1_ = pName_.substring(25);
                            pName2_ = pName_.substring(0, 25);
                        } else {
                            pName2_ = pName_;
                        }
                        canvas.drawText(pName2_, vLeft+15, y, paint);
                        if (pName1_.length() > 0) {
                            y = y + vLineSpacing;
                            canvas.drawText(pName1_, vLeft+15, y, paint);
                        }
                        canvas.drawText(valueS, 185, y, paint);
                        y = y + vLineSpacing;

                    } while (cursor.moveToNext());
                }
            canvas.drawLine(vLeft,y,pageW-vLeft,y,paint);

            y=y+vLineSpacing;
            paint.setTextSize( 10.0f );
            canvas.drawText("Total:", 105, y, paint);
            canvas.drawText(utils.formatAmountPadded(totalI,currencyName),175,y,paint);


            y=y+vLineSpacing;
            String _discount = discountField.getText().toString();
            String discount;
            if (_discount.isEmpty()) discount = "0";
            else discount = _discount;
            BigDecimal disc = utils.toBigDecimal(discount);
            // Discount and net amount rows are printed only when the discount is above zero.
            if (disc.compareTo(BigDecimal.ZERO)>0) {
                paint.setTextSize( 9.0f );
                canvas.drawText("Discount", 105,y, paint);
                canvas.drawText(utils.formatAmountPadded(utils.toBigDecimal(discountField.getText().toString()),currencyName),185,y,paint);
                y=y+vLineSpacing;
                paint.setTextSize( 10.0f );
                canvas.drawText("Net Amount", 105,y, paint);

                // The net amount is parsed back from the displayed text, so it reflects the last
                // refreshNetAmount call.
                String netAmtS = netAmtView.getText().toString();
                canvas.drawText(utils.formatAmountPadded(utils.toBigDecimal(netAmtS.trim()),currencyName),175,y,paint);
                y=y+vLineSpacing;

            }
                paint.setTextSize( 8.0f );
                y=y+vLineSpacing;
                canvas.drawLine(vLeft,y,pageW-vLeft,y,paint);
            }


            document.finishPage(page);
            if (cursor != null) cursor.close();
            db.close();

            String fileName = "Sretbill.pdf";

            // A single fixed file name is used, so each new PDF replaces the previous one; the old
            // file is deleted first.
            String filePath = utils.getStorageDir(this).getAbsolutePath()+"/"+fileName;
            File myFile = new File(filePath);
            if (myFile.exists()) {
                try {
                    myFile.delete();
                } catch (Exception e) {
                }
            }

            // try-with-resources closes the stream. On an IOException the toast is shown, but the
            // path is still returned.
            try (FileOutputStream out = new FileOutputStream(myFile)) {
                document.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();

            }
            document.close();
            return filePath;
        }

        return "";
    }


    /**
     * A credit return must have a customer, and that is the only case that returns false. Each
     * column is then updated only where the stored value differs from the form.
     */
    private boolean saveBill(){

        if (saleMode==1 && Integer.parseInt(customerId)<=0) {
            Toast.makeText(this,"Select a customer for Credit Bill",Toast.LENGTH_LONG).show();
            return false;
        }
        String saleId_=saleId.toString();
        SQLiteDatabase db =dbHelper.getWritableDatabase();
        // A stored NULL never satisfies "!=", so such a row is left unchanged. Only the notes
        // update adds an explicit IS NULL test.
        db.execSQL("update sales_ret set cust_id = ? where _id=" +saleId_ + " and cust_id!= ?;", new Object[]{customerId, customerId});

        String custName_=custNameField.getText().toString();
        custName_=custName_.trim();
        db.execSQL("update sales_ret set cust_name = ? where _id=" +saleId_ + " and cust_name!= ?;", new Object[]{custName_, custName_});
        String custPhone_=custPhoneField.getText().toString();
        custPhone_=custPhone_.trim();
        db.execSQL("update sales_ret set cust_phone = ? where _id=" +saleId_ + " and cust_phone!= ?;", new Object[]{custPhone_, custPhone_});
        String custArea_=areaField.getText().toString();
        custArea_=custArea_.trim();
        db.execSQL("update sales_ret set cust_area = ? where _id=" +saleId_ + " and cust_area!= ?;", new Object[]{custArea_, custArea_});

        String disc = discountField.getText().toString().trim();
        // An empty discount is stored as "0", matching how loadBill blanks a zero discount.
        if(disc.isEmpty())disc = "0";
        String notes = notesField.getText().toString().trim();
        db.execSQL("update sales_ret set notes = ? where _id=" +saleId_ + " and (notes is null or notes!= ?);", new Object[]{notes, notes});

        db.execSQL("update sales_ret set disc_amt = ? where _id=" +saleId_ + " and disc_amt!= ?;", new Object[]{disc, disc});
        // saleMode is an int, so it is written into the statement directly instead of being bound
        // as a parameter.
        db.execSQL("update sales_ret set sale_mode ='" +saleMode +"' where _id=" +saleId_ + " and sale_mode!= "+saleMode +";");
        db.close();

        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Get value from customer account select dialog
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // A missing "AccID" extra gives 0, which saveBill treats as no customer.
            customerId = String.valueOf(data.getIntExtra("AccID", 0));
            custNameField.setText(data.getStringExtra("AccName"));
            areaField.setText(data.getStringExtra("Area"));
            custPhoneField.setText(data.getStringExtra("Phone"));

            customerButton.setText("CLEAR CUST");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sales_checkout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_Save_salebill:
                // In editable modes the window stays open when saveBill refuses, so the user can
                // pick a customer. Otherwise it simply closes.
                if (action.equals("New")|| action.equals("Edit")) {
                    if (saveBill()) finish();
                } else finish();

                break;
            // In editable modes the return is saved first, because the PDF is built from the form
            // fields. The window then closes after viewing; in read-only modes it stays open.
            case R.id.action_PDF:
                if (action.equals("New")|| action.equals("Edit")) {
                        if (saveBill()) {
                        String convertedFile = createPdf();
                        utils.viewPdf(convertedFile, this);
                        finish();
                    }
                } else {
                    String convertedFile = createPdf();
                    utils.viewPdf(convertedFile, this);
                }
                break;
            case R.id.action_Print_salebill:
                if (action.equals("New")|| action.equals("Edit")) {
                    if (saveBill()) {
                        // Printing is attempted only on KitKat or later, and the window stays open
                        // afterwards.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            utils.printDocument(createPdf(), "Bill", this);
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        utils.printDocument(createPdf(), "Bill", this);
                    }
                }
                break;
            case R.id.action_Share_salebill:
                if (action.equals("New")|| action.equals("Edit")) {
                    if (saveBill()) {
                        // Sharing after a successful save closes the window, just as the PDF
                        // action does.
                        utils.sharePdf(createPdf(), this);
                        finish();
                    }
                } else {
                    utils.sharePdf(createPdf(), this);
                }

                break;
            default:
                break;
        }
        // The superclass result is returned for every item, including the ones handled here.
        return super.onOptionsItemSelected(item);
    }

}
