/*
 * Dialog-style activity for adding or editing one sale line. It reads a product's prices, units,
 * cost and offer from the launching intent, lets the user set quantity, price and unit, and
 * returns the line to the caller as an activity result. Text watchers on quantity and price call
 * recalculateAmount, which refreshes the shown amount and marks prices under cost. Tapping the
 * photo starts PhotoLoadTask, which posts the company id and product code to the web server and
 * shows the returned image. OK returns the line with Option "OK", delete returns Option "DEL" for
 * an existing line, and cancel and back return RESULT_CANCELED.
 */
package com.tornera.smartlink;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class popSaleItem extends AppCompatActivity {
    TextView productNameView;
    EditText priceEdit;
    EditText qtyEdit;
    TextView unitView;
    ImageView photoView;
    /**
     * Last bitmap delivered by PhotoLoadTask, set in onPostExecute even when the download failed
     * and gave null.
     */
    Bitmap photo;
    private RadioGroup unitGroup;
    private RadioButton unitRadio1;
    private RadioButton unitRadio2;
    private RadioButton unitRadio3;
    ProgressBar progressBar;
    SmartLinkDatabaseHelper dbHelper;
    TextView amountView;
    String productId;
    /**
     * Unit cost text from the pcost extra. recalculateAmount parses it to mark prices below cost,
     * and OK returns it unchanged.
     */
    String cost;
    String clientCode = "";
    String billId = "";
    String taxRate;
    String webUrl;
    String webCoId;
    String productCode = "";
    String currencyName = "";
    SmartLinkHelper utils = new SmartLinkHelper();
    /**
     * Position of the edited line in the caller's list, or -1 (the ipos default) for a new item.
     * It decides whether saved qty/unit/price are loaded and whether delete returns DEL.
     */
    int itemPosition;
    /**
     * Set only after a successful download, so later photo taps do not fetch again. A failed load
     * leaves it false, so another tap retries.
     */
    boolean photoLoaded = false;
    String fromActivity = "";
    /**
     * 0, 1 or 2 selects unit1, unit2 or unit3 as the starting unit. Any other value leaves the
     * unit view and radios unset.
     */
    int saleUnitIndex = 0;

    /**
     * Offer price from the extras. It is kept only while the offer is still valid and otherwise
     * reset to zero in onCreate.
     */
    BigDecimal offerPrice = BigDecimal.ZERO;

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_sale_item);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The window spans the full screen width and 90% of its height, so the activity shows as a
        // near-full popup.
        int width = dm.widthPixels;
        int height = (int) (dm.heightPixels * 0.9);
        getWindow().setLayout(width, height);

        dbHelper = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        productNameView = (TextView) findViewById(R.id.pname);
        priceEdit = (EditText) findViewById(R.id.saleprice);
        unitView = (TextView) findViewById(R.id.sUnit);
        qtyEdit = (EditText) findViewById(R.id.sqty);
        amountView = (TextView) findViewById(R.id.valAmount);
        unitGroup = (RadioGroup) findViewById(R.id.radioGroupUnit);
        unitRadio1 = (RadioButton) findViewById(R.id.radioUnit1);
        unitRadio2 = (RadioButton) findViewById(R.id.radioUnit2);
        unitRadio3 = (RadioButton) findViewById(R.id.radioUnit3);
        progressBar = (ProgressBar) findViewById(R.id.progressBar3);
        progressBar.setVisibility(View.INVISIBLE);
        photoView = (ImageView) findViewById(R.id.imgphoto);

        // Stored settings supply the currency name used to format the offer price, and the web
        // address and company id that PhotoLoadTask posts to.
        currencyName = dbHelper.getOrCreateSetting("currency_name", "", "Currency  short Name", "String", 502, 0);

        webUrl = dbHelper.getOrCreateSetting("web_url", "", "url for web sync", "String", 507, 0);
        webCoId = dbHelper.getOrCreateSetting("web_co_id", "", "web_co_id", "String", 507, 0);
        clientCode = dbHelper.getOrCreateSetting("client_codew", "", "Client tvpcode on w. server", "String", 502, 0);
        clientType = dbHelper.getOrCreateSetting("client_type", "1", "Client type(0=Salesman,1=Customer)", "String", 501, 0);
        currencyName = dbHelper.getOrCreateSetting("currency_name", "", "Currency  short Name", "String", 502, 0);


        // The cursor starts in quantity, the one field OK insists on.
        qtyEdit.requestFocus();
        ImageButton cancelbtn = (ImageButton) findViewById(R.id.buttonCancel);
        ImageButton btnok = (ImageButton) findViewById(R.id.buttonOK);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The photo download needs a network, so an offline tap only shows a toast.
                boolean isOn = new SmartLinkHelper().isOnline(popSaleItem.this);
                if (!isOn) {
                    Toast.makeText(popSaleItem.this, "Please check internet connection", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Once a photo has loaded, further taps do nothing.
                if (!photoLoaded)
                    new PhotoLoadTask().execute();
            }
        });

        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unparsable quantity becomes 0, so "abc", "0" and "0.0" all set the error and
                // keep the dialog open.
                double qtyValue;
                try {
                    qtyValue = Double.parseDouble(qtyEdit.getText().toString());
                } catch (NumberFormatException e) {
                    qtyValue = 0;
                }
                if (qtyEdit.getText().toString().isEmpty() || qtyValue == 0) {
                    qtyEdit.setError("Qty Required");
                    return;
                }
                qtyEdit.setError(null);
                priceEdit.setError(null);
                String inprice = priceEdit.getText().toString();
                // An empty price field is returned as "0".
                if (inprice.isEmpty()) inprice = "0";
                BigDecimal bdinprice = utils.toBigDecimal(inprice);

                // The result carries what the caller needs to add or replace the line at ipos.
                // amount is whatever text recalculateAmount last wrote, so it is empty when price
                // or quantity cannot be parsed.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("prodID", productId);
                returnIntent.putExtra("BillID", billId);
                returnIntent.putExtra("pname", productNameView.getText().toString());
                returnIntent.putExtra("unit", unitView.getText());
                returnIntent.putExtra("cost", cost);
                returnIntent.putExtra("qty", qtyEdit.getText().toString());
                returnIntent.putExtra("price", inprice);
                returnIntent.putExtra("amount", amountView.getText().toString());
                returnIntent.putExtra("ipos", itemPosition);
                returnIntent.putExtra("tax_rate", taxRate);
                returnIntent.putExtra("Option", "OK");
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });

        ImageButton delbtn = (ImageButton) findViewById(R.id.buttonDelitem);
        delbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                // Only an existing line (ipos >= 0) can be deleted. For a new item the delete
                // button acts like cancel.
                if (itemPosition >= 0) {
                    returnIntent.putExtra("prodID", productId);
                    returnIntent.putExtra("Option", "DEL");
                    returnIntent.putExtra("ipos", itemPosition);
                    returnIntent.putExtra("BillID", billId);
                    setResult(RESULT_OK, returnIntent);
                } else setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });


        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit to the price recomputes the amount, and quantity edits below do the
                // same.
                popSaleItem.this.recalculateAmount();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        qtyEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                popSaleItem.this.recalculateAmount();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The unit radio group is hidden. Its radios are still checked in code, but the result
        // takes the unit from unitView's text.
        unitGroup.setVisibility(View.INVISIBLE);

        Boolean enableEditPrice = true;

        // Fields are filled from the extras on every creation. When the activity is recreated,
        // the saved view state, applied after onCreate, brings back the user's edits.
        if (savedInstanceState == null || b != null) {
            // With no extras there is no product, and every other field keeps its default.
            if (b == null) {
                productId = null;
            } else {
                productId = b.getString("pID");
                productCode = b.getString("pcode");
                billId = b.getString("BillID");

                productNameView.setText(b.getString("pname"));
                cost = b.getString("pcost");
                // The unit-1 price is the starting price. A valid offer or an existing line's
                // saved price overwrites it further down.
                priceEdit.setText(b.getString("PRICEU1"));
                taxRate = b.getString("tax_rate");
                // A missing ipos gives -1, which marks a new item.
                itemPosition = b.getInt("ipos", -1);
                fromActivity = b.getString("FromActivity", "");


                enableEditPrice = b.getBoolean("isEditPrice", true);

                price1 = b.getString("PRICEU1", null);
                unit1 = b.getString("UNIT1", null);
                price2 = b.getString("PRICEU2", null);
                unit2 = b.getString("UNIT2", null);
                price3 = b.getString("PRICEU3", null);
                unit3 = b.getString("UNIT3", null);
                qtyUnit2 = b.getString("qty_unit2", null);
                qtyUnit3 = b.getString("qty_unit3", null);
                saleUnitIndex = b.getInt("sale_unit_index", 0);

                String clienttype = b.getString("clienttype","0");
                TextView tvmrp = (TextView) findViewById(R.id.tvmrp);

                // Today and the offer date are both compared as yyyyMMdd integers, so a later
                // offer date is a larger number. A missing or blank offer date becomes 0, so no
                // offer applies.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                String tsDate = df.format(new Date());
                String odateStr = b.getString("offer_date", "0");
                if (odateStr.trim().toString().isEmpty()) odateStr = "0";
                int ledgerDateInt = Integer.parseInt(tsDate);
                int offerDateInt = Integer.parseInt(odateStr);

                TextView rateView = (TextView) findViewById(R.id.tvSRate);
                TextView offerView = (TextView) findViewById(R.id.tvOffer);


                offerPrice = utils.toBigDecimal(b.getString("offer_price", "0"));
                // the offer applies while today is on or before the offer date
                if (ledgerDateInt <= offerDateInt && offerPrice.compareTo(BigDecimal.ZERO) > 0) {
                    // The offer price replaces the starting price, formatted by the currency
                    // helper and trimmed. The normal unit-1 price is shown struck through next to
                    // it, and the offer label adds the formatted validity date.
                    String offsp = utils.formatAmountPadded(offerPrice, currencyName).trim();
                    priceEdit.setText(offsp);
                    offerView.setText("Offer: " + offsp + "\nV:" + utils.formatLongDate(Long.parseLong(odateStr)));
                    rateView.setText(price1);
                    rateView.setPaintFlags(rateView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    // An expired or non-positive offer is dropped, so offerPrice becomes zero and
                    // both offer labels are hidden.
                    offerPrice = BigDecimal.ZERO;
                    offerView.setVisibility(View.INVISIBLE);
                    rateView.setVisibility(View.INVISIBLE);
                }

                if (clienttype.trim().equals("3")) {
                    try {
                        String costStockLedger = cost + "/" + unit1;
                        if (unit2 != null && !unit2.isEmpty())
                            costStockLedger += ", " + (Double.parseDouble(cost) * Double.parseDouble(qtyUnit2)) + "/" + unit2;
                        if (unit3 != null && !unit3.isEmpty())
                            costStockLedger += ", " + (Double.parseDouble(cost) * Double.parseDouble(qtyUnit3)) + "/" + unit3;
                    } catch (Exception e) {

                    }

                }
                // Radios are labelled with whatever unit names arrived, including null for absent
                // units, and the absent ones are hidden just below.
                unitRadio1.setText(unit1);
                unitRadio2.setText(unit2);
                unitRadio3.setText(unit3);

                // Picks the starting unit for a new line. An existing line's saved unit overrides
                // it further down.
                if (saleUnitIndex == 0) {
                    unitGroup.check(unitRadio1.getId());
                    unitView.setText(unit1);
                } else if (saleUnitIndex == 1) {
                    unitGroup.check(unitRadio2.getId());
                    unitView.setText(unit2);
                } else if (saleUnitIndex == 2) {
                    unitGroup.check(unitRadio3.getId());
                    unitView.setText(unit3);
                }

                if (unit2 == null || unit2.isEmpty()) {
                    unitRadio2.setVisibility(View.INVISIBLE);
                } else {
                    unitRadio2.setVisibility(View.VISIBLE);
                }
                if (unit3 == null || unit3.isEmpty()) {
                    unitRadio3.setVisibility(View.INVISIBLE);
                } else {
                    unitRadio3.setVisibility(View.VISIBLE);
                }

                // Editing an existing line: its saved quantity, unit and price override the
                // defaults. A saved unit matching neither unit1 nor unit2 selects the third radio
                // and shows unit3.
                if (itemPosition >= 0) {
                    qtyEdit.setText(b.getString("qty"));
                    unitView.setText(b.getString("punit"));
                    if (b.getString("punit").equals(unit1)) {
                        unitView.setText(unit1);
                        unitGroup.check(unitRadio1.getId());
                    } else if (b.getString("punit").equals(unit2)) {
                        unitGroup.check(unitRadio2.getId());
                        unitView.setText(unit2);
                    } else {
                        unitGroup.check(unitRadio3.getId());
                        unitView.setText(unit3);
                    }
                    String uprice = b.getString("price", "0");
                    BigDecimal bdprice = utils.toBigDecimal(uprice);
                    // toPlainString keeps the price text free of exponent notation before it goes
                    // back into the field.
                    String strPrice = bdprice.toPlainString();
                    priceEdit.setText(strPrice);
                } else {
                    // A new item starts with an empty quantity, so OK stays blocked until one is
                    // typed.
                    qtyEdit.setText("");
                }
                // Refreshes the amount and the below-cost check for the values just loaded.
                recalculateAmount();

            }
        }
        // Applied after the extras block, so the price stays editable unless the caller passes
        // isEditPrice as false.
        if (!enableEditPrice) {
            priceEdit.setEnabled(false);
        }
    }

    /**
     * Downloads the product photo off the UI thread. onPreExecute and onPostExecute run on the UI
     * thread and toggle the progress bar and the failure message.
     */
    private class PhotoLoadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Timeouts are in milliseconds: 15 s to connect and 30 s to read.
         */
        final int connectTimeout = 15000, readTimeout = 30000;


        @Override
        protected void onPreExecute() {
            // Before doInBackground() to display progress bar
            TextView tv = (TextView) findViewById(R.id.tvmessage);
            // Hides any failure message from an earlier attempt while the new one runs.
            tv.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            HttpURLConnection urlConnection = null;
            try {
                // Posts CoID and Prod_Code, URL-encoded by the helper, to cl_getphoto.php under
                // the configured web address. Any HTTP 200 body is decoded as a bitmap.
                String urlStr = webUrl + "/cl_getphoto.php";
                URL url = new URL(urlStr);
                JSONObject postDataParams = new JSONObject();

                postDataParams.put("CoID", webCoId.toString());
                postDataParams.put("Prod_Code", productCode);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setReadTimeout(readTimeout);
                urlConnection.setConnectTimeout(connectTimeout);
                urlConnection.setRequestMethod("POST");

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(utils.URLEncodedJson(postDataParams));

                writer.flush();
                // The request body must be written and closed before getResponseCode sends the
                // request and waits for the reply.
                writer.close();
                os.close();
                int rcode = urlConnection.getResponseCode();
                if (rcode == HttpURLConnection.HTTP_OK) {
                    InputStream is = urlConnection.getInputStream();
                    try {
                        // decodeStream returns null when the body is not an image, and
                        // onPostExecute treats null as a failure.
                        return BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }
                }
            } catch (Exception ex) {
            } finally {
                // The connection is released whether the request succeeded, failed or threw.
                if (urlConnection != null) urlConnection.disconnect();
            }
            // Reached on any non-200 status or exception, and the swallowed exception leaves null
            // as the only sign of failure.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap pbitmap) {
            // Setting a null bitmap clears any earlier picture. On failure the message is shown
            // and photoLoaded stays false.
            photoView.setImageBitmap(pbitmap);
            photo = pbitmap;
            if (pbitmap != null) {
                photoLoaded = true;
            } else {
                TextView tv = (TextView) findViewById(R.id.tvmessage);
                tv.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Names and prices of up to three sale units, plus qtyUnit2/qtyUnit3, all read from the extras
     * in onCreate and null when absent.
     */
    String unit1;
    String unit2;
    String unit3;
    String price1;
    String price2;
    String price3;
    String qtyUnit2;
    String qtyUnit3;
    /**
     * Read from settings in onCreate.
     */
    String clientType;

    /**
     * The amount and error are cleared first, so any parse failure (empty field, a lone ".", null
     * cost) leaves the amount blank with no error. The amount is set before cost is parsed, so a
     * bad cost still shows it. For example, price 12.5 and qty 3 show 37.50, and with cost 14 the
     * price field is marked Below Cost.
     */
    private void recalculateAmount() {
        amountView.setText("");
        priceEdit.setError(null);
        try {
            Double price = Double.parseDouble(priceEdit.getText().toString());
            Double qty = Double.parseDouble(qtyEdit.getText().toString());
            DecimalFormat df = new DecimalFormat("0.00");
            amountView.setText("" + df.format(price * qty));
            Double costdb = Double.parseDouble(cost);
            if (costdb > price) priceEdit.setError("Below Cost");
        } catch (Exception e) {

        }
    }
}
