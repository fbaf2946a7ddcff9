/*
 * Shows a window-sized form for one product line where the user edits quantity, cost, sale price
 * and rate, and hands the edited values back to the caller as a result Intent. onCreate sizes the
 * window, binds the views, installs the button and text handlers, and then fills the fields from
 * the launching Intent's extras. Edits to quantity, cost or rate call updateAmount, which shows
 * cost times quantity. OK returns the field texts, Delete returns a "DEL" marker for an existing
 * line, and Cancel returns RESULT_CANCELED.
 */
package com.tornera.smartlink;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class popitemQtyCost extends AppCompatActivity {
    private String productId;
    /**
     * Index of the line in the caller, read from "ipos" with a default of -1. A negative value
     * marks a new item: quantity starts empty and Delete only cancels.
     */
    int itemPosition;
    String cost;
    TextView unitLabel;
    EditText quantityInput;
    EditText costInput;
    EditText priceInput;
    EditText rateInput;
    TextView productNameView;
    String recordId;
    String taxRate;
    Button stockButton;
    SmartLinkHelper utils;
    TextView amountView;

    /**
     * Computes cost times quantity from the raw field texts. The amount is cleared first, so if
     * either field is empty or not numeric the parse throws, the exception is swallowed, and the
     * amount stays blank rather than stale. For example, cost "2.5" and quantity "4" give 10.0,
     * which is formatted as "10.00". Rate is not part of the product.
     */
    private void updateAmount() {
        Double dCost, dQty;
        amountView.setText("");
        try {
            dCost = Double.parseDouble(costInput.getText().toString());
            dQty = Double.parseDouble(quantityInput.getText().toString());

            DecimalFormat df = new DecimalFormat("0.00");
            amountView.setText(df.format(dCost * dQty ).toString());
        } catch (Exception e) {

        }
    }

     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popitem_qty_cost);

        utils = new SmartLinkHelper();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Makes the activity look like a popup over the caller. On a 1080x1920 display the window
        // becomes 972x1536.
        int width = (int)(dm.widthPixels * 0.90);
        int height = (int)(dm.heightPixels * 0.80);
        getWindow().setLayout(width, height);

        Bundle extras = getIntent().getExtras();

        productNameView = (TextView)findViewById(R.id.pname);
        priceInput = (EditText)findViewById(R.id.saleprice);
        rateInput = (EditText)findViewById(R.id.edPRate);
        unitLabel = (TextView)findViewById(R.id.sUnit);
        quantityInput = (EditText)findViewById(R.id.sqty);
        costInput = (EditText)findViewById(R.id.edCost);
        amountView = (TextView)findViewById(R.id.valAmount);
        stockButton = (Button)findViewById(R.id.buttonStock);

        // The keyboard is forced open with quantity focused, so the user can type the quantity
        // straight away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        quantityInput.requestFocus();


        Button btn = (Button) findViewById(R.id.buttonOK);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                costInput.setError(null);
                quantityInput.setError(null);

                // Blank text is turned into "0" so that it reaches the zero check and gets the
                // same error. compareTo ignores scale, so "0.00" is rejected too.
                String sq = quantityInput.getText().toString();
                if (sq.isEmpty()) {
                    sq = "0";
                }
                BigDecimal qty = utils.toBigDecimal(sq);
                if (qty.compareTo(BigDecimal.ZERO) == 0) {
                    quantityInput.setError("Quantity is required");
                    return;
                }

                sq = costInput.getText().toString();
                if (sq.isEmpty()) {
                    sq = "0";
                }
                utils.toBigDecimal(sq);

                // If rate is not entered
                if (rateInput.getText().toString().isEmpty() || rateInput.getText().toString().equals("0"))
                    rateInput.setText(costInput.getText().toString());


                // Every value except ipos and the ids goes back as the text the field shows, not
                // as a parsed number. So amount can be empty when the inputs were not numeric.
                // "unit" is passed as the CharSequence from getText, not a String.
                Intent intent = new Intent();
                intent.putExtra("rid", recordId);
                intent.putExtra("prodID", productId);
                intent.putExtra("pname", productNameView.getText().toString());
                intent.putExtra("unit", unitLabel.getText());

                intent.putExtra("cost", costInput.getText().toString());
                intent.putExtra("qty", quantityInput.getText().toString());
                intent.putExtra("price", priceInput.getText().toString());
                intent.putExtra("rate", rateInput.getText().toString());
                intent.putExtra("amount", amountView.getText().toString());
                intent.putExtra("ipos", itemPosition);
                intent.putExtra("tax_rate", taxRate);


                // The result is set before finish so the caller receives it in its activity-result
                // callback.
                setResult(RESULT_OK,intent);
                finish();
            }
        });

        btn = (Button) findViewById(R.id.buttonCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED,intent);
                finish();
            }
        });

        btn = (Button) findViewById(R.id.buttonDelitem);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                // Only a line that already exists (ipos >= 0) can be deleted. prodID "DEL" tells
                // the caller to drop the line at ipos. For a new item, Delete acts like Cancel.
                if (itemPosition >=0 ) {
                    intent.putExtra("rid", recordId);
                    intent.putExtra("prodID", "DEL");
                    intent.putExtra("ipos", itemPosition);
                    intent.putExtra("pname", productNameView.getText().toString());
                    intent.putExtra("unit", unitLabel.getText());
                    intent.putExtra("qty", quantityInput.getText().toString());

                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED,intent);
                }
                finish();
            }
        });


        // Any change to rate, cost or quantity recomputes the amount on every keystroke. That
        // includes the setText calls made while the fields are filled at start-up.
        rateInput.addTextChangedListener(new TextWatcher() {
             public void afterTextChanged(Editable s) {}
             public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
             }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                updateAmount();
             }
         });

        costInput.addTextChangedListener(new TextWatcher() {
             public void afterTextChanged(Editable s) {}
             public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

             }

             public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                updateAmount();
             }
         });

        priceInput.addTextChangedListener(new TextWatcher() {
             public void afterTextChanged(Editable s) {}
             public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

             }

             public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

             }
         });

        // Quantity is one of the two factors of the amount, so each edit refreshes it.
        quantityInput.addTextChangedListener(new TextWatcher() {
             public void afterTextChanged(Editable s) {}
             public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
             }

             public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                updateAmount();
             }
         });


        // Editable fields are filled from the extras only on first creation; on recreation the
        // other values are read from the extras again. The listeners are already
        // attached, so each setText below also recalculates the amount.
        if (savedInstanceState == null) {
            if(extras == null) {
                productId= null;
            } else {
                recordId= extras.getString("rid");
                productId= extras.getString("pID");
                productNameView.setText(extras.getString("pname"));
                unitLabel.setText(extras.getString("punit"));
                priceInput.setText(extras.getString("PRICEU1"));
                rateInput.setText(extras.getString("prate"));
                cost = extras.getString("pcost");
                costInput.setText(cost);
                taxRate = extras.getString("tax_rate");
                // If no rate was passed, or it was empty, the cost is used as the rate so the
                // field never starts blank.
                if (rateInput.getText().toString().isEmpty())
                    rateInput.setText(extras.getString("pcost"));


                    itemPosition = extras.getInt("ipos", -1);
                    // An existing line is prefilled with its current quantity. A new item starts
                    // empty, and OK stays blocked until a nonzero quantity is typed.
                    if (itemPosition >= 0)
                        quantityInput.setText(extras.getString("qty"));
                    else
                        quantityInput.setText("");

                // Recalculates once more after every field has been filled, so the amount matches
                // the final texts.
                updateAmount();
            }

        } else if (extras != null) {
            // These values live only in fields that are not saved in the instance state, so they
            // are read from the extras again after recreation. Without this, recordId, productId
            // and taxRate would be null in the result, and itemPosition would fall back to 0.
            recordId = extras.getString("rid");
            productId = extras.getString("pID");
            productNameView.setText(extras.getString("pname"));
            unitLabel.setText(extras.getString("punit"));
            cost = extras.getString("pcost");
            taxRate = extras.getString("tax_rate");
            itemPosition = extras.getInt("ipos", -1);
        }
    }


}
