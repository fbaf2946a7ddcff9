/*
 * Lets a user file a request of type Ledger, Statement or Other for a customer and posts it to a
 * web server. onCreate wires up the spinner, the customer button and the submit button. The
 * customer button opens SelectAccount with request code 1, and onActivityResult copies the chosen
 * account into read-only fields. Submit checks the customer, type, notes and web URL, then runs
 * SubmitTask, which builds JSON from settings and the activity fields, POSTs it, and returns a
 * message that onPostExecute shows. The fields custCode, requestType, selectedIndex and notes are
 * written by UI callbacks and read by the background task.
 */
package com.tornera.smartlink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends AppCompatActivity {
    Spinner  typeSpinner;
    Button customerButton, submitButton;
    /**
     * Stays empty until the spinner reports a selection, and submit refuses an empty value.
     */
    String requestType = "";
    EditText notesEdit, custNameEdit, custPhoneEdit, areaEdit;
    /**
     * An empty custCode means no customer is chosen, and submit stops on it; it is filled either
     * from the picker result or from the client code for customer-type clients.
     */
    String custCode="", notes = "";
    /**
     * Spinner position sent as ReqIndex; it is -1 until the first selection.
     */
    Integer selectedIndex = -1;
    TextView errorText;
    SmartLinkHelper serverHelper;
    SmartLinkDatabaseHelper settings;
    /**
     * Array order fixes the index sent with each type, so Ledger is 0, Statement is 1 and Other is
     * 2.
     */
    final String[] requestTypes = new String[]{"Ledger", "Statement", "Other"};
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it only exists while a submit is
     * running.
     */
    private ProgressDialog progressDialog;


    public RequestActivity() {
        super();
        // Created in the constructor so it already exists when onCreate needs it for the database
        // name.
        this.serverHelper = new SmartLinkHelper();
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK is handled; a cancelled pick leaves the earlier
        // customer values in place.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // get selected values
                this.custCode = data.getStringExtra("AccCode");
                String custName = data.getStringExtra("AccName");
                String arName = data.getStringExtra("Area");

                String custPhone = data.getStringExtra("Phone");
                custNameEdit.setText(custName);
                areaEdit.setText(arName);
                custPhoneEdit.setText(custPhone);
                // The button label acts as state: its click listener tests for this exact text to
                // choose between clearing and picking.
                customerButton.setText("CLEAR CUST");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Initialize the UI components
        typeSpinner = findViewById(R.id.spinnerReqType);
        submitButton = findViewById(R.id.buttonsubmitreq);
        notesEdit = findViewById(R.id.edNotes);
        errorText = findViewById(R.id.tverrormess);
        ArrayAdapter<String> accountTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, requestTypes);

        // Set the adapter to the spinner
        typeSpinner.setAdapter(accountTypeAdapter);

        // Create an instance of the settings helper
        this.settings = new SmartLinkDatabaseHelper(this, serverHelper.getFinYearDbName(this));


        // Stores both the item text and its position; onNothingSelected clears the text but leaves
        // the last index.
        typeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                requestType =  typeSpinner.getSelectedItem().toString();
                selectedIndex = position;
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                requestType = "";
            }
        });

        // Retrieve the value or set a default
        String clientCodeW = settings.getOrCreateSetting("client_codew", "", "Client tvpcode on w. server", "String", 502,0);
        String clientType = settings.getOrCreateSetting("client_type", "-1", "Client type(0=Salesman,1=Customer,2=Counter)", "String", 501,0);
        custNameEdit = findViewById(R.id.editTextCustName);
        custPhoneEdit = findViewById(R.id.editTextCustPhone);
        areaEdit = findViewById(R.id.editTextArea);
        customerButton = findViewById(R.id.buttonCustomer);

        // disable edittext
        custNameEdit.setEnabled(false);
        custPhoneEdit.setEnabled(false);
        areaEdit.setEnabled(false);
        // For client type "1" the customer is fixed to the client's own code, so the picker, area
        // and phone fields are hidden.
        if (clientType.equals("1")) {
            customerButton.setVisibility(View.INVISIBLE );
            // prefill Customer Name as client code for customer type
            this.custCode =clientCodeW;
            custNameEdit.setText(this.custCode);
            areaEdit.setVisibility(View.INVISIBLE);
            custPhoneEdit.setVisibility(View.INVISIBLE);
        }else{
            this.custCode ="";
        }

         customerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing resets custCode as well as the fields, so submit stays blocked until a
                // new customer is picked.
                if (customerButton.getText().equals("CLEAR CUST")) {
                    // reset values
                    custCode="";
                    custNameEdit.setText("");
                    areaEdit.setText("");
                    custPhoneEdit.setText("");
                    customerButton.setText("CUSTOMER");
                }else {
                    // Request code 1 here must match the check in onActivityResult.
                    Intent returnIntent = new Intent(getApplicationContext(), SelectAccount.class);
                    returnIntent.putExtra("AcType", "CUS");
                    returnIntent.putExtra("Selectables", "");
                    returnIntent.putExtra("Action", "REP");
                    startActivityForResult(returnIntent, 1);
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order (customer, type, notes, web URL); the first failure shows a
                // toast and returns without starting the task.
                if(custCode.isEmpty()){
                    Toast.makeText(RequestActivity.this, "Select Customer ", Toast.LENGTH_LONG).show();
                    return;

                }
                if(requestType.isEmpty()){
                    Toast.makeText(RequestActivity.this, "Select Request type ", Toast.LENGTH_LONG).show();
                    typeSpinner.requestFocus();
                    return;

                }
                if(notesEdit.getText().toString().isEmpty()){
                    Toast.makeText(RequestActivity.this, "Enter Notes", Toast.LENGTH_LONG).show();
                    notesEdit.requestFocus();
                    return;
                }

                // validate Url
                String url = settings.getOrCreateSetting("web_url", "", "url for web sync", "String", 453, 0);
                // With no web URL set, the user is sent to the settings screen with Option WEB
                // instead of submitting.
                if (url.isEmpty()) {
                    Intent returnIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                    returnIntent.putExtra("Option", "WEB");
                    startActivity(returnIntent);
                    return;
                }

                // Notes are copied into a String here so the background thread reads a field
                // rather than the view.
                notes = notesEdit.getText().toString();
                new SubmitTask().execute();

            }
        });


    }

    private class SubmitTask extends AsyncTask<String, String, String> {
        int retryCount;

        public SubmitTask() {
            retryCount = 0;
        }

        /**
         * Returns a message string on every path; failures return text describing the error, and
         * success returns the server's request number.
         */
        protected String doInBackground(String... args) {

            if (!serverHelper.isOnline(RequestActivity.this)) {
                return "Error : Please Check your internet connetion";
            }
            // Add parameters
            String imei = serverHelper.getImei(getApplicationContext());
            String androidId = serverHelper.getAndroidId(getApplicationContext());
            String installId = serverHelper.getInstallId(getApplicationContext());
            // The app ID sent to the server is combined by serverHelper.generateInstallKey from
            // the IMEI, Android ID and install ID.
            String appId = serverHelper.generateInstallKey(imei, androidId, installId);
            URL url = null;

            // Get mDeviceId  Info
            String mDeviceId = settings.getOrCreateSetting("client_codeW", "", "Device/Client Code on server", "String", 452, 0);
            String yourURL = settings.getOrCreateSetting("web_url", "", "url for web sync", "String", 453, 0);
            settings.getOrCreateSetting("web_CoCode", "", "Company Web Code", "String", 454, 0);
            String CompId = settings.getOrCreateSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
            // Both an empty value and the default "0" count as no company ID, and the request is
            // not sent.
            if (CompId.isEmpty() || CompId.equals("0")) {
                return "Invalid Web Co ID";
            }

            Calendar calendar = Calendar.getInstance();
            // Request time is the device's local clock, formatted as year-month-day and 24-hour
            // time.
            String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());

            // The script name is appended straight onto the stored base URL, starting with its own
            // slash.
            yourURL = yourURL + "/cl_post_request.php"; // add php file name

            JSONObject postData = new JSONObject();
            try {
                postData.put("AppID", appId);
                postData.put("ReqType", requestType);
                postData.put("ReqIndex", selectedIndex);
                postData.put("Notes", notes);
                postData.put("Request_time", datetime);
                postData.put("Cust_Code", custCode);
                postData.put("client_Code", mDeviceId);
                postData.put("comp_id", CompId);

                url = new URL(yourURL);


            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "Error:" + e.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpURLConnection conn;
            try {
                conn = (HttpURLConnection) url.openConnection();
                // Read timeout is 15 seconds and connect timeout is 10 seconds; a timeout lands in
                // the IOException handler below.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
            } catch (
                    IOException e) {
                e.printStackTrace();
                return "Error:" + e.toString();
            }

            try {
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                // The JSON object is turned into the body by serverHelper.URLEncodedJson and
                // written as UTF-8, and the streams are closed before the response is read.
                writer.write(serverHelper.URLEncodedJson(postData));

                writer.flush();
                writer.close();
                outputStream.close();

                // getResponseCode completes the exchange, and any status other than 200 returns an
                // error that includes the code.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();

                    BufferedReader reader =
                            new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder builder = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();

                    String response = builder.toString();
                    if (response.isEmpty()) {
                        return "Error: No response from server";
                    }
                    // Any body containing "Error" is passed back as is to be shown; otherwise it
                    // must parse as JSON with a req_no key, and a parse failure is caught below
                    // and ends as "Error".
                    if (response.contains("Error")) {
                        return response;
                    }
                    JSONObject jsonObject = new JSONObject(response);
                    // Retrieve data from JSON object
                    String key_1 = jsonObject.getString("req_no");
                    // return successfully
                    return "Submit successful, Req No:" + key_1;



                } else {
                    return "Error :  unsuccessful Error Code" + responseCode;
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path once the connection exists, including the returns inside the
                // try block.
                conn.disconnect();
            }

            // Reached only after one of the exceptions above was caught.
            return "Error";
        }

        // This is executed in the UI thread after the work has completed
        protected void onPostExecute(String result) {
            // The result is shown both as a toast and in errorText, so failures stay visible on
            // screen.
            Toast.makeText(RequestActivity.this, result, Toast.LENGTH_LONG).show();

            // update UI output
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(result);
            progressDialog.dismiss();
            // Success is detected by the "Req No" text in the success message; the notes are
            // cleared and the activity closes.
            if (result.contains("Req No")) {
                notesEdit.setText("");
                finish();
            }
        }


        // This is executed in the UI thread when publishProgress is called
        protected void onProgressUpdate(String... progress) {
            progressDialog.setMessage(progress[0]);
        }
        /**
         * Runs on the UI thread before doInBackground, showing the dialog that onPostExecute
         * dismisses and hiding any earlier message.
         */
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(RequestActivity.this, "", "Connecting..., please wait");
            errorText.setText("");
            errorText.setVisibility(View.INVISIBLE);
        }
    }
}
