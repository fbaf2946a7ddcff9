/*
 * Lists rows of the settings table for one group chosen by the Option extra and lets the user
 * change them. loadSettings builds that group's query, swaps the result into SettingsCursorAdapter
 * and keeps the scroll position. It runs from onCreate, from each onResume and after a Boolean
 * toggle. Tapping a Boolean row flips its stored value in place; other types open popSettings, and
 * onActivityResult writes the returned value before onResume reloads. The adapter keeps each row's
 * id, description, value and type in its views for the click handler to read.
 */
package com.tornera.smartlink;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SettingsActivity extends AppCompatActivity {
    ListView listView;
    Cursor cursor;
    SmartLinkDatabaseHelper dbHelper;
    /**
     * Built before onCreate with a still-null cursor; loadSettings supplies the real cursors.
     */
    SettingsCursorAdapter settingsAdapter = new SettingsCursorAdapter(this ,cursor);
    SmartLinkHelper utils = new SmartLinkHelper();
    /**
     * Current group selector, passed to loadSettings and popSettings; "All" lists every setting.
     */
    String option = "All";

    /**
     * Chooses rows by disp_order range: User 200-399, General or empty below 200, WIFI 400-450,
     * and WEB only the web_url and use_https rows. Any other option, such as All or Server, adds
     * no where clause. The checks use contains and run in this order, so an option containing User
     * is treated as User whatever else it holds.
     */
    private void loadSettings(String option) {

        String query = "select _id,DESCRIPTION,SET_NAME,SET_VALUE,VALUE_TYPE from settings";
        if (option.contains("User")) {
            query = query + " where disp_order between 200 and 399  ";
        }
        else {
            if (option.contains("General"))
                query = query + " where disp_order < 200 ";
            else if  (option.contains("WIFI"))
                query = query + " where disp_order between 400 and 450 ";
            else if (option.contains("WEB"))
                query = query + " where  set_name like 'web_url' or set_name like 'use_https'";
            else if (option.isEmpty())
                query = query + " where disp_order < 200 ";
        }
        query = query + " order by disp_order ";

        // listView is first assigned here, so onCreate must call this method before attaching its
        // click listener.
        listView =(ListView) findViewById(R.id.ListViewSettings);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
       try{

        cursor = db.rawQuery(query, null);

       }catch(Exception e) {
            Toast.makeText(SettingsActivity.this,"Error in Loading Settings"+ e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }

        // Saves the first visible row and its pixel offset before the adapter is reset, then
        // restores them, so a reload after a toggle keeps the list where the user was.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop());

       // If the query threw, cursor still holds the previous result and that result is shown
       // again.
       settingsAdapter.changeCursor(cursor);
       listView.setAdapter(settingsAdapter);

       listView.setSelectionFromTop(index, top);

        if (db.isOpen()){
            db.close();
        }
    }

    /**
     * Reports whether the sales table has any row. It uses its own helper, which it closes before
     * returning.
     */
    public boolean hasSalesRecords(){

       String query = "select * from sales ";

        SmartLinkDatabaseHelper dbHelper = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(query,null);

        boolean retval;

        if ((cursor == null) || cursor.getCount() <= 0){
            retval = false;
        }
        else {
            retval = true;
        }

        cursor.close();
        dbHelper.close();
        return retval;
    }



    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // Request code 1 is the popSettings edit started from the click handler.
        if (reqCode == 1) {
            if (resCode == RESULT_OK){

            // The id and the new value are read from the result; the value is bound as a parameter
            // in the update.
            String id = data.getStringExtra("setID");
            String setV = data.getStringExtra("setValue");
            // Option is taken back from the result so that the following onResume reloads the same
            // group.
            option = data.getStringExtra("Option");

            String query_str = "update settings set set_value=? where _id=" + id;

                SQLiteDatabase db =dbHelper.getWritableDatabase();
            try {
                db.execSQL(query_str, new Object[]{setV});
            }catch(Exception e) {
                Toast.makeText(this,"Error in Updating Settings"+ e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            if (db.isOpen()){
                db.close();
            }


            }else {

                // When the edit is cancelled, data may be null; the empty catch then leaves option
                // unchanged.
                try{

                    option = data.getStringExtra("Option");

                }catch (Exception e){}
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this) );



        setContentView(R.layout.activity_settings);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar abar = getSupportActionBar();
        abar.setDisplayHomeAsUpEnabled(true); //for back button

        Bundle extras = getIntent().getExtras();

        // Option is read from the extras only on first creation; otherwise it keeps its field
        // default.
        if(savedInstanceState == null) {
            if (extras != null) {
                option = extras.getString("Option", "All");
            } }

        // Only the User and Server options change the toolbar title.
        if (option.contains("User")) {
            toolbar.setTitle("User Permissions");
            setSupportActionBar(toolbar);
        }else if (option.contains("Server")) {
                toolbar.setTitle("Server Settings");
                setSupportActionBar(toolbar);
        }

        loadSettings(option);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView txt = (TextView) view.findViewById(R.id.SetID);
                String setID = txt.getText().toString();

                txt = (TextView) view.findViewById(R.id.SetName);
                String setName = txt.getText().toString();

                txt =(TextView) view.findViewById(R.id.SetValue);

                String val = txt.getText().toString();
                txt =(TextView) view.findViewById(R.id.ValType);
                String valType = txt.getText().toString();

                if (valType.equals("Boolean")){

                    // setName holds the row's DESCRIPTION text, so this guard matches on the
                    // description. The change is refused while the sales table has any row.
                    if (setName.contains("TAX to be added")){
                        if (hasSalesRecords()){
                            Toast.makeText(SettingsActivity.this, "Cannot Change, if sales or purchase made", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Anything the switch shows as off becomes "True": "False" and "" both turn
                    // on.
                    String setVal = "True";
                    // Uses the same case-insensitive contains("true") test as bindView, so the
                    // stored value flips relative to what the switch showed.
                    if (val.toLowerCase().contains("true")) {

                        setVal = "False";
                    }
                    String query_str = "update settings set set_value='" + setVal + "' where _id=" + setID;


                    SQLiteDatabase db =dbHelper.getWritableDatabase();
                    try {
                        db.execSQL(query_str);
                    }catch(Exception e) {
                        Toast.makeText(SettingsActivity.this,"Error in Updating Settings"+ e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    if (db.isOpen()){
                        db.close();
                    }
                    // Reloads so the switch shows the new value; loadSettings keeps the scroll
                    // position.
                    loadSettings(option);
                } else{

                    // popSettings is started for a result with request code 1, which
                    // onActivityResult handles.
                    Intent i = new Intent(getApplicationContext(), popSettings.class);
                    i.putExtra("setID", setID);
                    i.putExtra("SetValue", val);
                    i.putExtra("Desc", setName);
                    i.putExtra("ValType", valType);
                    i.putExtra("Option", option);
                    startActivityForResult(i, 1);

                }
            }
        });

    }

    @Override
    protected void onResume(){

        super.onResume();
        loadSettings(option);

    }

    private class SettingsCursorAdapter extends CursorAdapter {
        protected Context context;

        public SettingsCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
            this.context = context;
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.settings_list, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Find fields to populate in inflated template
            TextView tvName = (TextView) view.findViewById(R.id.SetName);
            TextView tValue = (TextView) view.findViewById(R.id.SetValue);
            TextView tID = (TextView) view.findViewById(R.id.SetID);
            TextView tValType = (TextView) view.findViewById(R.id.ValType);
            Switch swch = (Switch) view.findViewById(R.id.switchBool);


            String name = cursor.getString(cursor.getColumnIndexOrThrow("DESCRIPTION"));
            String setValue = cursor.getString(cursor.getColumnIndexOrThrow("SET_VALUE"));
            String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            String valType = cursor.getString(cursor.getColumnIndexOrThrow("VALUE_TYPE"));

            tvName.setText(name);
            tValue.setText(setValue);
            tID.setText(id);
            tValType.setText(valType);


            // Id and type stay GONE but keep their text for the click handler.
            tID.setVisibility(View.GONE);
            tValType.setVisibility(View.GONE);



            // Boolean rows show a switch set from the value. The value text becomes INVISIBLE,
            // which keeps its space and its text for the click handler.
            if (tValType.getText().toString().contains("Boolean")){

                swch.setVisibility(View.VISIBLE);
                tValue.setVisibility(View.INVISIBLE);
                String valstr = tValue.getText().toString().toLowerCase();
                if (valstr.contains("true")) {
                    swch.setChecked(true);

                }else {
                    swch.setChecked(false);

                }
            } else {
                swch.setVisibility(View.GONE);
                tValue.setVisibility(View.VISIBLE);

            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            return view;
        }

    }

    @Override
    protected void onDestroy() {
        // Passing null makes the adapter close its current cursor.
        settingsAdapter.changeCursor(null);
        super.onDestroy();
    }
}
