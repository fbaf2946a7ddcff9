/*
 * Lets the user pick a reminder date, type notes and, unless the device is set up as a customer,
 * choose a customer through SelectAccount, then posts the reminder to the web sync server.
 * onCreate reads settings through SmartLinkDatabaseHelper and wires three click listeners. The
 * date listener fills reminderDate, the customer result arrives in onActivityResult and sets
 * custCode, and the submit listener validates input before starting SubmitTask. SubmitTask posts
 * JSON to cl_post_reminder.php off the main thread, and onPostExecute closes the screen when the
 * reply counts as success. reminderDate and custCode are kept across recreation through the
 * instance-state bundle.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderActivity extends AppCompatActivity {

    Button submitButton, customerButton;
    TextView errorView;
    EditText notesInput,dateInput,custNameInput,custPhoneInput,areaInput;
    SmartLinkDatabaseHelper config;
    /**
     * notes is copied from notesInput just before SubmitTask starts; reminderDate stays null until
     * a date is picked and holds yyyyMMdd, while dateInput shows dd-MM-yyyy.
     */
    String clientName = "", custCode ="", notes = "", reminderDate;
    SmartLinkHelper syncHelper = new SmartLinkHelper();
    /**
     * Created in SubmitTask.onPreExecute and dismissed in SubmitTask.onPostExecute.
     */
    private ProgressDialog progressDialog;
    Integer requestId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        submitButton = findViewById(R.id.buttonsubmitreq);
        notesInput = findViewById(R.id.edNotes);
        dateInput = findViewById(R.id.editTextDate);
        // TYPE_NULL keeps the soft keyboard from opening, so the date comes only from the picker
        // started by the click listener below.
        dateInput.setInputType(InputType.TYPE_NULL);
        errorView = findViewById(R.id.tverrormess);
        config = new SmartLinkDatabaseHelper(ReminderActivity.this, syncHelper.getFinYearDbName(ReminderActivity.this));
        // Each getOrCreateSetting call passes a key, a default, a description, a type and a
        // numeric id; only the returned value is used. A client type of "1" switches the screen to
        // customer mode below.
        String clientCodeW = config.getOrCreateSetting("client_codew", "", "Client tvpcode on w. server", "String", 502,0);
        String clientType = config.getOrCreateSetting("client_type", "-1", "Client type(0=Salesman,1=Customer,2=Counter)", "String", 501,0);
        custNameInput = findViewById(R.id.editTextCustName);
        custPhoneInput = findViewById(R.id.editTextCustPhone);
        areaInput = findViewById(R.id.editTextArea);
        customerButton = findViewById(R.id.buttonCustomer);
        // The customer fields are display-only; they are filled from the SelectAccount result or,
        // on a customer device, from the client code.
        custNameInput.setEnabled(false);
        custPhoneInput.setEnabled(false);
        areaInput.setEnabled(false);
        if(clientType.equals("1")){
            // A customer device reminds for itself, so no customer selection
            customerButton.setVisibility(View.INVISIBLE);
            custCode = clientCodeW;
            custNameInput.setText(clientCodeW);
            areaInput.setVisibility(View.INVISIBLE);
            custPhoneInput.setVisibility(View.INVISIBLE);
        }
        else{
            // Other client types start with no customer, and submitting without choosing one sends
            // an empty CustCode.
            custCode = "";
        }
        // custCode falls back to the value set above when the bundle has no such key.
        if(savedInstanceState != null){
            reminderDate = savedInstanceState.getString("reminderDate");
            custCode = savedInstanceState.getString("custCode", custCode);
        }
        customerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button label doubles as the mode. After a selection, onActivityResult sets
                // it to CLEAR CUST, so the next press clears the customer instead of opening the
                // list.
                if(customerButton.getText().equals("CLEAR CUST")) {
                    custCode = "";
                    custNameInput.setText("");
                    areaInput.setText("");
                    custPhoneInput.setText("");
                    customerButton.setText("CUSTOMER");
                }
                else{
                    // Request code 1 is the one matched in onActivityResult.
                    Intent intent = new Intent(getApplicationContext(), SelectAccount.class);
                    intent.putExtra("AcType","CUS");
                    intent.putExtra("Selectables","");
                    intent.putExtra("Action","REP");
                    startActivityForResult(intent,1);
                }
            }
        });

        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker always opens on today's date, not on a previously chosen one.
                Calendar mcurrentDate = Calendar.getInstance();
                int mYear =mcurrentDate.get(Calendar.YEAR);
                int mMonth = mcurrentDate.get(Calendar.MONTH);
                int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog mDatePicker = new DatePickerDialog(ReminderActivity.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // Calendar months are zero-based, hence the +1. For example, selectedday 5
                        // and selectedmonth 2 become 05 and 03, so reminderDate ends in 0305 and
                        // the field begins 05-03-.
                        DecimalFormat formatter = new DecimalFormat("00");
                        String daynum = formatter.format(selectedday);
                        String monthnum = formatter.format(selectedmonth +1);
                        String yearnum = new DecimalFormat("0000").format(selectedyear);
                        reminderDate= yearnum + monthnum + daynum;
                        dateInput.setText(daynum + "-" + monthnum + "-" + yearnum);

                    }
                }, mYear, mMonth, mDay);
                mDatePicker.setTitle("Select date");
                mDatePicker.show();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation checks the date first, then the notes; the first one missing gets a
                // toast and focus, and the submit stops.
                if(dateInput.getText().toString().isEmpty()){
                    Toast.makeText(ReminderActivity.this, "Select Date ", Toast.LENGTH_LONG ).show();
                    dateInput.requestFocus();
                    return;
                }
                if(notesInput.getText().toString().isEmpty()){
                    Toast.makeText(ReminderActivity.this, "Enter Notes", Toast.LENGTH_LONG ).show();
                    notesInput.requestFocus();
                    return;
                }
                else{
                    // Without a web URL, the user is sent to SettingsActivity with Option WEB and
                    // nothing is submitted; pressing submit again after returning retries.
                    String url  =  config.getOrCreateSetting("web_url", "", "url for web sync", "String", 453,0);
                    if(url.isEmpty()){
                        Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
                        settings.putExtra("Option","WEB");
                        startActivity(settings);
                        return;
                    }
                    // notes is captured here on the main thread because SubmitTask reads this
                    // field, not the view, from its background thread.
                    notes = notesInput.getText().toString();
                    new SubmitTask().execute();
                }
            }
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the values the visible fields cannot give back are saved: the date in yyyyMMdd form
        // and the customer code, since the name field shows a name.
        outState.putString("reminderDate", reminderDate);
        outState.putString("custCode", custCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled selection leaves the current customer unchanged.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                custCode = data.getStringExtra("AccCode");
                custNameInput.setText(data.getStringExtra("AccName"));
                areaInput.setText(data.getStringExtra("Area"));
                custPhoneInput.setText(data.getStringExtra("Phone"));
                customerButton.setText("CLEAR CUST");
            }
        }
    }

    /**
     * Failures found in doInBackground come back as message strings, which onPostExecute shows
     * just like a success message.
     */
    private class SubmitTask extends AsyncTask<String, String, String> {
        int attempts = 0;

        @Override
        protected String doInBackground(String... params) {
            String response ="";
            // The connectivity check comes first, so an offline device fails without reading
            // settings or opening a connection.
            if(!syncHelper.isOnline(ReminderActivity.this)){
                return "Error : Please Check your internet connetion";
            }
            String imie=  syncHelper.getImei(getApplicationContext());
            String androidid=  syncHelper.getAndroidId(getApplicationContext());
            String installid =  syncHelper.getInstallId(getApplicationContext());
            // generateInstallKey receives the three device identifiers before the post; its result
            // is not used here.
            syncHelper.generateInstallKey(imie,androidid,installid);
            String clientCode = config.getOrCreateSetting("client_codeW", "", "Device/Client Code on server", "String", 452,0);
            String url  =  config.getOrCreateSetting("web_url", "", "url for web sync", "String", 453,0);
            config.getOrCreateSetting("web_CoCode", "", "Company Web Code", "String", 454,0);
            String webCompId = config.getOrCreateSetting("web_co_id", "0", " web_co_id", "String", 507,0);
            // A company id that is empty or 0, the default, stops the submit before any request is
            // built.
            if(webCompId.isEmpty() || webCompId.equals("0")){
                return "Invalid Web Co ID";
            }
            Calendar c = Calendar.getInstance();
            new SimpleDateFormat("yyyyMMdd").format(c.getTime());
            // The script name is appended after a slash, so a web_url that ends in a slash gives a
            // double slash in the path.
            String urlpath= url + "/cl_post_reminder.php";

            URL obj = null;
            JSONObject jsonObject = new JSONObject();

            try {
                // Every submit from this screen sends Action A with WebEntryNo 0. SmanCode carries
                // the device's client code and comp_id the web company id.
                jsonObject.put("Action", "A");
                jsonObject.put("WebEntryNo",0);
                jsonObject.put("Notes",notes);
                jsonObject.put("Rdate", reminderDate);
                jsonObject.put("CustCode",custCode);
                jsonObject.put("SmanCode",clientCode);
                jsonObject.put("comp_id", webCompId);


                obj = new URL(urlpath);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "Error:"+ e.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) obj.openConnection();
                // The server gets 10 seconds to accept the connection and 15 seconds between reads
                // before an IOException ends the attempt.
                con.setReadTimeout(15000);
                con.setConnectTimeout(10000);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
            } catch (IOException e) {
                e.printStackTrace();
                return "Error:"+ e.toString();
            }
            try {
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The JSON goes out as the POST body through syncHelper.URLEncodedJson in UTF-8.
                // The writer is closed before getResponseCode, which sends the request and waits
                // for the reply.
                writer.write(syncHelper.URLEncodedJson(jsonObject));
                writer.flush();
                writer.close();
                os.close();
                int responseCode=con.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream response2 = con.getInputStream();
                    BufferedReader br=new BufferedReader(new InputStreamReader(response2));
                    StringBuilder sb = new StringBuilder();
                    String output;
                    // readLine drops line breaks, so a multi-line reply is joined into one string.
                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                    }
                    br.close();
                    String result = sb.toString();

                    if(result.isEmpty()){
                        response = "Error: No response from server";
                    }
                    else{
                        // A reply containing the word Error is passed through unchanged; any other
                        // non-empty reply is taken as the reminder number, so a reply of 57 gives
                        // "Submit successful, Rem No:57".
                        if(result.contains("Error")) {
                            response = result;
                        }
                        else {
                            response = "Submit successful, Rem No:"+ result;
                        }

                    }
                }
                else {
                    // A non-200 status such as 500 yields a message ending in that code.
                    response = "Error :  unsuccessful Error Code" + responseCode;
                }
                return response;


            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                con.disconnect();
            }
            // Reached only when an exception was caught during the exchange, so the user sees just
            // "Error".
            return "Error" ;
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is both toasted and left visible in errorView, which onPreExecute hid.
            Toast.makeText(ReminderActivity.this, result, Toast.LENGTH_LONG ).show();
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(result);
            progressDialog.dismiss();
            // "Rem No" appears in the success text built in doInBackground, or in a passed-through
            // server reply containing it. On a match the notes are cleared and the screen closes;
            // otherwise the input stays for another try.
            if(result.contains("Rem No"))
            {
                notesInput.setText("");
                finish();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Replaces the dialog text with the first progress value.
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPreExecute() {
            // This ProgressDialog.show overload creates a non-cancelable dialog, which stays up
            // from before doInBackground until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(ReminderActivity.this, "", "Connecting..., please wait");
            errorView.setText("");
            errorView.setVisibility(View.INVISIBLE);
        }

    }
}
