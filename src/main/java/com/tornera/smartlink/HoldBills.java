/*
 * Lets the user browse bills held in the local holdtemp.db, one bill at a time, and delete one or
 * reopen it in the sales bill screen. loadBills reads every tsales header into three parallel
 * arrays, and position indexes into them. showBill steps position forward or back, loads that
 * bill's tsales_sub lines into the list shared with the adapter, and writes a header line. The
 * next, previous, delete and open buttons all work from the shared position and arrays, and delete
 * reloads the arrays before choosing which bill to show.
 */
package com.tornera.smartlink;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.math.BigDecimal;
import java.util.ArrayList;

public class HoldBills extends androidx.appcompat.app.AppCompatActivity {

    /**
     * ID of the bill most recently shown or deleted; the SQL in both methods is built from it.
     */
    int currentSaleId;
    TextView remarkView;
    SQLiteDatabase db;
    PhotoDbHelper dbHelper;
    /**
     * saleIds, remarks and amounts are parallel: entry i of each describes the same tsales row.
     */
    int[] saleIds=new int[0];
    String[] remarks=new String[0];
    String[] amounts=new String[0];
    /**
     * position is -1 until a bill has been shown, so the first forward step lands on index 0.
     */
    int billCount=0,position=-1;
    private ArrayList<SaleItem> items;
    private ListView listView;
    SaleItemAdapter adapter;
    SmartLinkHelper util;
    ImageButton deleteButton,nextButton,prevButton,openButton;
    String currencyPattern="";

    /**
     * Deletes the bill's lines before its header, so no lines are left pointing at a missing
     * SALE_ID.
     */
    private void deleteBill(int position){
        currentSaleId = saleIds[position];
        db.execSQL("delete from tsales_sub where SALE_ID=" + currentSaleId);
        db.execSQL("delete from tsales where _ID=" + currentSaleId);
    }

    /**
     * Returns the number of held bills. The arrays are reset first, so a failed or empty read
     * leaves them empty rather than holding stale bills.
     */
    private int loadBills(){
        int billCount=0;
        saleIds=new int[0];
        remarks=new String[0];
        amounts=new String[0];
        // Checking sqlite_master first lets a fresh holdtemp.db without a tsales table report 0
        // bills instead of failing on the query.
        Cursor cursor=db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'tsales'", null);
        Boolean tableExists = false;
        if(cursor!=null) {
            if (cursor.getCount() > 0) {
                tableExists = true;
            }
            cursor.close();
        }
        cursor.close();
        if (tableExists) {
            // No ORDER BY is given, so the order of bills is whatever order the database returns.
            String sql="select _id,REMARKS,Amount from tsales ";
            cursor=db.rawQuery(sql, null);
            if ((cursor!=null) && (cursor.getCount()>0)) {
                saleIds = new int[cursor.getCount()];
                remarks = new String[cursor.getCount()];
                amounts = new String[cursor.getCount()];
                cursor.moveToFirst();
                int i = 0;
                do {
                    saleIds[i] = cursor.getInt(0);
                    remarks[i] = cursor.getString(1);
                    amounts[i] = cursor.getString(2);
                    i++;
                }while (cursor.moveToNext());
                billCount=cursor.getCount();
            }
            cursor.close();
        }
        return billCount;
    }

    Cursor cursor;
    /**
     * Moves one step from currentPosition and shows that bill. If the step would leave the range
     * 0..billCount-1, nothing changes, including position.
     */
    private void showBill(int currentPosition,Boolean next){
        String sql;
        if(next)
            currentPosition=currentPosition+1;
        else
            currentPosition=currentPosition-1;
        if (currentPosition>=billCount || currentPosition<=-1) return;
        currentSaleId=saleIds[currentPosition];
        sql="select * from tsales_sub "+"where SALE_ID="+currentSaleId+" order by SL_No;";
        cursor=db.rawQuery(sql, null);
        if (cursor!=null) {
            items.clear();
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so the column order of tsales_sub does not
                // matter.
                int Sl_No = cursor.getInt(cursor.getColumnIndex("SL_No"));
                Integer prod_id = cursor.getInt(cursor.getColumnIndex("PROD_ID"));
                String  prod_code= cursor.getString(cursor.getColumnIndex("PROD_CODE"));
                String prod_name= cursor.getString(cursor.getColumnIndex("PROD_NAME"));
                BigDecimal Cost = util.toBigDecimal(cursor.getString(cursor.getColumnIndex("COST")));
                BigDecimal Price = util.toBigDecimal(cursor.getString(cursor.getColumnIndex("PRICE")));
                BigDecimal Qty = util.toBigDecimal(cursor.getString(cursor.getColumnIndex("QTY")));
                String UOM = cursor.getString(cursor.getColumnIndex("UOM"));
                // A null product code is stored as "" in the item.
                SaleItem item = new SaleItem( Sl_No, prod_id,(prod_code==null) ? "":prod_code, prod_name,Cost,Price,Qty,BigDecimal.ZERO,UOM);
                items.add(item);
            }
            // For the second of 5 bills this reads "2/5 : " followed by the padded amount, " - "
            // and the remark.
            remarkView.setText((currentPosition+1) + "/"+ saleIds.length +" : "+ util.formatAmountPadded(util.toBigDecimal(amounts[currentPosition]),currencyPattern) + " - "+remarks[currentPosition]);
        }
        cursor.close();
        // The adapter holds the same list object, so this redraws the rows just loaded.
        adapter.notifyDataSetChanged();
        // position only changes after a bill has actually been shown.
        position=currentPosition;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hold_bills);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        util=new SmartLinkHelper();
        dbHelper  = new PhotoDbHelper(this,"holdtemp.db");
        items = new ArrayList<>();
        adapter = new SaleItemAdapter(this,items);
        listView = (ListView)findViewById(R.id.ListViewtSaleItems);
        listView.setAdapter(adapter);
        deleteButton=(ImageButton)findViewById(R.id.imageButtonDel);
        nextButton=(ImageButton)findViewById(R.id.imageButtonNext);
        prevButton=(ImageButton)findViewById(R.id.imageButtonPrev);
        openButton=(ImageButton)findViewById(R.id.imageButtonOpen);
        // Held bills are read and deleted through this single connection, which onDestroy closes.
        db = dbHelper.getReadableDatabase();
        remarkView=(TextView)findViewById(R.id.Remark);
        remarkView.setText("");
        billCount=loadBills();
        // Starting from -1 with a forward step shows the first bill; with no bills the range check
        // returns and the screen stays empty.
        showBill(position,true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showBill(position,true);

            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // no bill is shown, so there is nothing to delete
                if (position < 0 || position >= saleIds.length) return;
                deleteBill(position);
                items.clear();
                adapter.notifyDataSetChanged();
                // After the reload, deleting bill 0 of 3 gives showBill(-1, true), which shows the
                // new bill 0. Deleting bill 2 of 3 gives showBill(2, false), which shows bill 1.
                // Deleting the only bill leaves nothing in range, so nothing is shown.
                billCount=loadBills();
                if (position<billCount)
                    showBill(position-1,true);
                else
                    showBill(position,false);
                // This replaces the header that showBill has just written.
                remarkView.setText("Deleted...!");
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBill(position,false);
        }
    });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no held bills the open button just closes the screen.
                if (saleIds.length==0) {
                    finish();
                }
                else {
                    // The bill ID is passed as a string extra named TempBillID, and this screen
                    // closes once SalesBill starts.
                    Intent intent = new Intent(getApplicationContext(), SalesBill.class);
                    intent.putExtra("TempBillID", Integer.toString(saleIds[position]));
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the database used by the queries and deletes.
        db.close();
        super.onDestroy();
    }
    /**
     * Inner class so that row formatting can use the activity's currencyPattern.
     */
    public class SaleItemAdapter extends BaseAdapter {
        SmartLinkHelper util = new SmartLinkHelper();
        public ArrayList<SaleItem> items;
        Activity activity;

        /**
         * Keeps the list reference rather than a copy, so the activity's clear and add calls are
         * what the adapter shows.
         */
        public SaleItemAdapter(Activity activity, ArrayList<SaleItem> items) {
            super();
            this.activity = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused rows keep their ViewHolder in the view tag, so findViewById runs only when a
            // row is first inflated.
            View vi=convertView;
            ViewHolder holder;
            LayoutInflater inflater = activity.getLayoutInflater();
            if(convertView == null) {
                vi = inflater.inflate(R.layout.sale_item_row, parent, false);
                holder = new ViewHolder();
                holder.slNo=(TextView)vi.findViewById(R.id.SlNo);
                holder.productName=(TextView)vi.findViewById(R.id.pname);
                holder.description=(TextView)vi.findViewById(R.id.Desc);
                vi.setTag(holder);
            }
            else
                holder = (ViewHolder) vi.getTag();
            SaleItem item=items.get(position);
            holder.slNo.setText(item.getSlNo().toString());
            String name=item.getProdName();
            // A line for 2 pcs of Tea at 10 reads as Tea (2 pcs @ 10), with the amount in the
            // description field.
            name=name  + " "+"(" +util.formatAmountPadded(item.getQty(),currencyPattern).trim();
            name=name + " " + item.getUom();
            name=name + " @ "+util.formatAmountPadded(item.getPrice(),currencyPattern).trim() +   ")";
            holder.productName.setText(name);
            holder.description.setText(util.formatAmountPadded(item.getAmount(),currencyPattern).trim());
            return vi;
        }
        /**
         * Caches the three text views of a row layout so they are found only once.
         */
        private  class ViewHolder {
            TextView slNo,productName,description;
        }

    }
}
