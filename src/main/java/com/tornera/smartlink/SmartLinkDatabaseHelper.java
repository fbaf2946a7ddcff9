/*
 * Builds and migrates the app's local SQLite database through Android's SQLiteOpenHelper, and
 * offers a small key/value store for settings. Opening a fresh database runs onCreate, which
 * creates every table and index and then seeds registration rows and a default user. An older
 * database runs onUpgrade, which adds what later schema versions introduced. getOrCreateSetting
 * and updateSetting share the settings table: a setting row exists only after getOrCreateSetting
 * has inserted it, and updateSetting then changes its value.
 */
package com.tornera.smartlink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;

public class SmartLinkDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept because onCreate receives only the database, yet insertDefaultRecords needs a Context
     * to read the device identifiers.
     */
    private Context context;
    /**
     * Created with each helper; insertDefaultRecords uses it for the identifier getters and for
     * encrypt.
     */
    SmartLinkHelper deviceIds= new SmartLinkHelper();

    public SmartLinkDatabaseHelper(Context context, String name) {
        // Schema version 6 is passed to SQLiteOpenHelper: a new file goes through onCreate and is
        // stamped 6 without running onUpgrade, while a file stamped lower goes through onUpgrade.
        // Any column that onUpgrade adds must therefore also appear in createTables.
        super(context, name, null, 6);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables must exist before the seed inserts below. SQLiteOpenHelper runs onCreate inside a
        // transaction, so an exception here leaves no half-built schema.
        createTables(db);
        insertDefaultRecords(db);
    }

    private void insertDefaultRecords(SQLiteDatabase db) {
        // Each Reg_data row is a KEY_NAME/KEY_VALUE pair. A fresh ContentValues is built for every
        // insert so that columns from one row do not carry into the next.
        ContentValues regKeyValues = new ContentValues();
        regKeyValues.put("KEY_NAME", "IMEI_NO");
        regKeyValues.put("KEY_VALUE", deviceIds.getImei(context));
        db.insert("Reg_data", null, regKeyValues);

        regKeyValues = new ContentValues();
        regKeyValues.put("KEY_NAME", "ANDROID_ID");
        regKeyValues.put("KEY_VALUE", deviceIds.getAndroidId(context));
        db.insert("Reg_data", null, regKeyValues);

        regKeyValues = new ContentValues();
        regKeyValues.put("KEY_NAME", "INSTALL_ID");
        regKeyValues.put("KEY_VALUE", deviceIds.getInstallId(context));
        db.insert("Reg_data", null, regKeyValues);

        // SimpleDateFormat uses the device's default time zone, so the stored first-run date is
        // the local calendar day: a four-digit year, two-digit month and two-digit day joined by
        // hyphens.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        String key_value = fmt.format(new java.util.Date());
        regKeyValues = new ContentValues();
        regKeyValues.put("KEY_NAME", "FRUN_DATE");
        regKeyValues.put("KEY_VALUE", key_value);
        // Only this row fills CRYPT_VALUE, with the output of deviceIds.encrypt on the same date
        // string stored in KEY_VALUE.
        regKeyValues.put("CRYPT_VALUE", deviceIds.encrypt(key_value));
        db.insert("Reg_data", null, regKeyValues);
        ContentValues user_values=new ContentValues();
        // Seeds a user named admin in USER_GROUP 1, with its password passed through
        // deviceIds.encrypt. USER_NAME is UNIQUE, so a second admin insert would be rejected;
        // SQLiteDatabase.insert reports that by returning -1 rather than throwing.
        user_values.put("USER_NAME","admin");
        user_values.put("PASSWORD",deviceIds.encrypt("admin"));
        user_values.put("USER_GROUP",1);
        db.insert("Users", null, user_values);

    }

    /**
     * Every statement uses IF NOT EXISTS, so calling this again on an existing database skips
     * objects that are already there and adds any that are missing; it never alters a table's
     * columns. Column types follow SQLite affinity rules: VARCHAR and TEXT(n) get TEXT affinity,
     * any type containing INT gets INTEGER, and DECIMAL, LONG, DATETIME and bit get NUMERIC.
     * Length arguments such as VARCHAR(10) are not enforced. The products table already includes
     * the PRICE3, NEED_UNIT_UPD, SCHEME_TEXT and SCHEME_DATE columns that onUpgrade adds to older
     * files.
     */
    public Boolean createTables(SQLiteDatabase db){
    /* create the database tables */
        db.execSQL("Create table IF NOT EXISTS products  ( ID INTEGER PRIMARY KEY AUTOINCREMENT, PROD_CODE VARCHAR(10), " +
                "PROD_NAME VARCHAR(100),PROD_NAME_LOCAL VARCHAR(100),UOM TEXT(5),UNIT2 TEXT(5),UNIT3 TEXT(5),PRATE DECIMAL(10,3)," +
                "COST DECIMAL(10,3),MRP DECIMAL(10,3),PRICEU1 DECIMAL(10,3),PRICEU2 DECIMAL(10,3),PRICEU3 DECIMAL(10,3),UNIT2_QTY DECIMAL(10,3)," +
                "UNIT3_QTY DECIMAL(10,3),DEF_SALE_UNIT_INDEX SMALLINT DEFAULT 0 ,STOCK DECIMAL(10,3),VAN_STOCK DECIMAL(10,3),CATEGORY VARCHAR(30)," +
                "TAX_RATE DECIMAL(5,3),DISC_RATE DECIMAL(5,3),SGST_RATE DECIMAL(5,3),CGST_RATE DECIMAL(5,3),HSN_CODE VARCHAR(10),ACC_NO INTEGER," +
                "BARCODE VARCHAR(15),CAT_ID INTEGER,LAST_UPD LONG,IS_RAW_MATERIAL TINYINT DEFAULT 0,SERVER_EDIT_TIME LONG DEFAULT 0,SERVER_ADD_TIME LONG DEFAULT 0,P_ID varchar(20)," +
                "DEL_CHK TINYINT DEFAULT 0,BRAND  varchar(30),OUTOF_STOCK TINYINT DEFAULT 0 ,DISP_ORDER SMALLINT(2) DEFAULT 0,ITEM_PHOTO BLOB,CHECK_PHOTO TINYINT DEFAULT 0," +
                "PRICE2 DECIMAL(10,3) DEFAULT 0,PRICE3 DECIMAL(10,3) DEFAULT 0,VAN_PRICE DECIMAL(10,3) DEFAULT 0,PACKING VARCHAR(10),NEED_UNIT_UPD bit default 0,OFFER_PRICE DECIMAL(10,3) DEFAULT 0," +
                "OFFER_DATE LONG DEFAULT 0,SCHEME_TEXT VARCHAR(50),SCHEME_DATE LONG DEFAULT 20200101 )");

        // Holds one counter row per SERIAL_NAME, and SERIAL_NO starts at 1 when the value is
        // omitted.
        db.execSQL("Create table IF NOT EXISTS serials  ( ID INTEGER PRIMARY KEY AUTOINCREMENT, SERIAL_NAME VARCHAR(20), SERIAL_NO LONG DEFAULT 1," +
                "PREFIX VARCHAR(5) )");

        // settings has no unique constraint on SET_NAME; getOrCreateSetting's
        // look-up-before-insert is what keeps a name to one row.
        db.execSQL("Create table IF NOT EXISTS settings  ( _id INTEGER PRIMARY KEY AUTOINCREMENT, SET_NAME VARCHAR(50)," +
                "SET_VALUE VARCHAR(200),VALUE_TYPE VARCHAR (10),DESCRIPTION VARCHAR(50), DISP_ORDER INTEGER, ACCESS_LEVEL TINYINT DEFAULT 0 )");

        // Created as Reg_Data while the seed inserts target Reg_data; SQLite matches table names
        // case-insensitively, so both refer to this table.
        db.execSQL("Create table IF NOT EXISTS Reg_Data (_ID INTEGER PRIMARY KEY AUTOINCREMENT, KEY_NAME VARCHAR(40), KEY_VALUE VARCHAR(40)," +
                "CRYPT_VALUE VARCHAR(100),REG_VALUE VARCHAR(40))");

        // The UNIQUE constraint on USER_NAME makes user names distinct at the database level.
        db.execSQL("Create table IF NOT EXISTS Users (_ID INTEGER PRIMARY KEY AUTOINCREMENT, USER_NAME  VARCHAR(20) UNIQUE, PASSWORD VARCHAR(100), USER_GROUP INT DEFAULT 0,LAST_UPD LONG)");
        db.execSQL("Create table IF NOT EXISTS Categories (_ID INTEGER PRIMARY KEY AUTOINCREMENT, CAT_NAME  VARCHAR(30) , CAT_CODE VARCHAR(10),LAST_UPD LONG)");
        db.execSQL("Create table IF NOT EXISTS Brands (_ID INTEGER PRIMARY KEY AUTOINCREMENT, BRAND_NAME  VARCHAR(30) , BRAND_CODE VARCHAR(10),LAST_UPD LONG)");
        db.execSQL("Create table IF NOT EXISTS SalesMen (_ID INTEGER PRIMARY KEY AUTOINCREMENT, SMAN_NAME  VARCHAR(30) , SMAN_CODE VARCHAR(10), ADDRESS VARCHAR(50), Phone VARCHAR(25),LAST_UPD LONG)");

        db.execSQL("Create table IF NOT EXISTS Uom_Prices (_id INTEGER PRIMARY KEY AUTOINCREMENT,PROD_CODE VARCHAR(10),UOM VARCHAR(5),BARCODE VARCHAR(15),PACK_QTY DECIMAL(10,3) ,PRICE1 DECIMAL(10,3)," +
                "PRICE2 DECIMAL(10,3),PRICE3 DECIMAL(10,3),TPR_RATE1 DECIMAL(10,3),TPR_RATE2 DECIMAL(10,3),TPR_RATE3 DECIMAL(10,3),TPR_TODATE LONG,INACTIVE  TINYINT DEFAULT 0,PC_UNIT_ID LONG )");

        db.execSQL("Create table IF NOT EXISTS Opening_Stock  ( _id INTEGER PRIMARY KEY AUTOINCREMENT , TRANS_NO VARCHAR(10), TRANS_DATE LONG," +
                " AMOUNT DECIMAL(10,3),NOTES VARCHAR(100),BIN VARCHAR(20),DEPT VARCHAR(30),STORE VARCHAR(30),CREATE_ON LONG,EDIT_ON LONG)");

        db.execSQL("Create table IF NOT EXISTS Opening_Stock_sub (_id INTEGER PRIMARY KEY AUTOINCREMENT,TRANS_ID INTEGER, SL_No SMALLINT , PROD_ID INTEGER,QTY DECIMAL(10,3),UOM TEXT(5),COST DECIMAL(10,3)," +
                "TAX_RATE DECIMAL(5,3),PACK_QTY DECIMAL(7,3) DEFAULT 1,BAR_CODE VARCHAR(15),ADD_TIME LONG ,EDIT_TIME LONG,BIN_NAME VARCHAR(20),DEPT_NAME VARCHAR(30),STORE_NAME VARCHAR(30))");

        db.execSQL("Create table IF NOT EXISTS sales  ( _id INTEGER PRIMARY KEY AUTOINCREMENT , BILL_NO VARCHAR(10), BILL_DATE LONG," +
                " CUST_ID INTEGER , CUST_NAME VARCHAR(40), CUST_PHONE VARCHAR(25), CUST_AREA VARCHAR(25),DISC_AMT DECIMAL(10,3),TAX_AMT DECIMAL(10,3) DEFAULT 0 ," +
                "SGST_AMT DECIMAL(10,3) DEFAULT 0 ,CGST_AMT DECIMAL(10,3) DEFAULT 0,AMOUNT DECIMAL(10,3),CASH_TEND DECIMAL(10,3),ADD_CHARGES DECIMAL(10,3), SALE_MODE TINYINT," +
                "NOTES VARCHAR(50),CREATE_ON LONG,EDIT_ON LONG,ADDI_SOS VARCHAR(100),SYNC_ENTRY_NO INTEGER  DEFAULT 0,IS_SYNCHED TINYINT DEFAULT 0,CUST_CODE VARCHAR(10))");

        // Line tables such as this one name their key _ids rather than _id, so code that expects
        // an _id column will not find one here.
        db.execSQL("Create table IF NOT EXISTS sales_sub (_ids INTEGER PRIMARY KEY AUTOINCREMENT,SALE_ID INTEGER, SL_No SMALLINT , PROD_ID INTEGER," +
                "QTY DECIMAL(10,3),FOC DECIMAL(10,3) default 0 ,UOM TEXT(5),PRICE DECIMAL(10,3),COST DECIMAL(10,3),TAX_RATE DECIMAL(5,3) DEFAULT 0 ,SGST_RATE DECIMAL(5,3) DEFAULT 0 ," +
                "CGST_RATE DECIMAL(5,3) DEFAULT 0 ,PACK_QTY DECIMAL(7,3) DEFAULT 1)");

        db.execSQL("Create table IF NOT EXISTS sales_ret  ( _id INTEGER PRIMARY KEY AUTOINCREMENT , BILL_NO VARCHAR(10), BILL_DATE LONG," +
                " CUST_ID INTEGER , CUST_NAME VARCHAR(40), CUST_PHONE VARCHAR(25), CUST_AREA VARCHAR(25),DISC_AMT DECIMAL(10,3)," +
                "TAX_AMT DECIMAL(10,3) DEFAULT 0 ,SGST_AMT DECIMAL(10,3) DEFAULT 0 ,CGST_AMT DECIMAL(10,3) DEFAULT 0,AMOUNT DECIMAL(10,3),CASH_TEND DECIMAL(10,3),ADD_CHARGES DECIMAL(10,3), SALE_MODE TINYINT," +
                "NOTES VARCHAR(50),CREATE_ON LONG,EDIT_ON LONG,SYNC_ENTRY_NO INTEGER  DEFAULT 0,IS_SYNCHED TINYINT DEFAULT 0,CUST_CODE VARCHAR(10))");

        db.execSQL("Create table IF NOT EXISTS sales_ret_sub (_ids INTEGER PRIMARY KEY AUTOINCREMENT,SALE_ID INTEGER, SL_No SMALLINT , PROD_ID INTEGER," +
                "QTY DECIMAL(10,3),UOM TEXT(5),PRICE DECIMAL(10,3),COST DECIMAL(10,3),TAX_RATE DECIMAL(5,3) DEFAULT 0 ,SGST_RATE DECIMAL(5,3) DEFAULT 0 ," +
                "CGST_RATE DECIMAL(5,3) DEFAULT 0 ,PACK_QTY DECIMAL(7,3) DEFAULT 1)");

        db.execSQL("Create table IF NOT EXISTS SaleOrder  ( _id INTEGER PRIMARY KEY AUTOINCREMENT , BILL_NO VARCHAR(10), BILL_DATE LONG," +
                " CUST_ID INTEGER, CUST_CODE VARCHAR(10) , CUST_NAME VARCHAR(40), CUST_PHONE VARCHAR(25), CUST_AREA VARCHAR(50),DISC_AMT DECIMAL(10,3),AMOUNT DECIMAL(10,3)," +
                "CASH_TEND DECIMAL(10,3),ADD_CHARGES DECIMAL(10,3), SALE_MODE TINYINT," +
                "NOTES VARCHAR(250),EXP_DOC_ID INTEGER,CREATE_ON LONG,EDIT_ON LONG ,SYNC_ENTRY_NO INTEGER  DEFAULT 0,IS_SYNCHED TINYINT DEFAULT 0)");

        db.execSQL("Create table IF NOT EXISTS SaleOrder_sub ( _ids INTEGER PRIMARY KEY AUTOINCREMENT,SALE_ID INTEGER, SL_No SMALLINT , PROD_ID INTEGER," +
                "QTY DECIMAL(10,3),UOM TEXT(5),PRICE DECIMAL(10,3),COST DECIMAL(10,3),TAX_RATE DECIMAL(5,3)," +
                "SGST_RATE DECIMAL(5,3),CGST_RATE DECIMAL(5,3),PACK_QTY DECIMAL(7,3) DEFAULT 1,ITEM_NOTE VARCHAR(20) )");

        db.execSQL("Create table IF NOT EXISTS Quotation  ( _id INTEGER PRIMARY KEY AUTOINCREMENT , BILL_NO VARCHAR(10), BILL_DATE LONG," +
                " CUST_ID INTEGER , CUST_NAME VARCHAR(40), CUST_PHONE VARCHAR(25), CUST_AREA VARCHAR(25),DISC_AMT DECIMAL(10,3),AMOUNT DECIMAL(10,3)," +
                "CASH_TEND DECIMAL(10,3),ADD_CHARGES DECIMAL(10,3), SALE_MODE TINYINT,NOTES VARCHAR(250),EXP_DOC_ID INTEGER,CREATE_ON LONG," +
                "EDIT_ON LONG,SYNC_ENTRY_NO INTEGER  DEFAULT 0,IS_SYNCHED TINYINT DEFAULT 0)");

        db.execSQL("Create table IF NOT EXISTS Quotation_sub (_ids INTEGER PRIMARY KEY AUTOINCREMENT,SALE_ID INTEGER, SL_No SMALLINT , PROD_ID INTEGER," +
                "QTY DECIMAL(10,3),UOM TEXT(5),PRICE DECIMAL(10,3),COST DECIMAL(10,3),TAX_RATE DECIMAL(5,3)," +
                "SGST_RATE DECIMAL(5,3),CGST_RATE DECIMAL(5,3),PACK_QTY DECIMAL(7,3) DEFAULT 1 )");

        db.execSQL("Create table IF NOT EXISTS Receipt_payment  ( _id INTEGER PRIMARY KEY AUTOINCREMENT , VCHR_NO VARCHAR(15),VCHR_TYPE VARCHAR(3), TRANS_DATE LONG," +
                " PARTY_ID INTEGER , PARTY_NAME VARCHAR(40),DISC_AMT DECIMAL(10,3),AMOUNT DECIMAL(10,3),"
                +  " PAY_MODE TINYINT,NOTES VARCHAR(100),REF_NO VARCHAR(15),CHEQUE_NO VARCHAR(30),ACC_ID INTEGER,ACC_NAME VARCHAR(40),"
                + "CREATE_ON LONG,EDIT_ON LONG,SYNC_ENTRY_NO INTEGER  DEFAULT 0,IS_SYNCHED TINYINT DEFAULT 0,CUST_CODE VARCHAR(10))");

        db.execSQL("Create table IF NOT EXISTS Receipt_Bills ( _id INTEGER PRIMARY KEY AUTOINCREMENT ,REC_ENTRY_NO INTEGER,CUST_ID INTEGER, BILL_DATE LONG,DOC_ENTRY_NO INTEGER,DOC_VCHR_NO VARCHAR(15), "
                        + "AMT_PAID DECIMAL(12,3) ,CUST_CODE VARCHAR(10))");

        db.execSQL("Create table IF NOT EXISTS Accounts  ( _id INTEGER PRIMARY KEY AUTOINCREMENT, ACC_NAME VARCHAR(40), PHONE VARCHAR(25),MOBILE VARCHAR(25), AREA VARCHAR(50),"
        + "AREA_CODE VARCHAR(10), PLACE VARCHAR(30),EMAIL VARCHAR(40),ADDRESS VARCHAR(50),OP_BALANCE DECIMAL(10,3), ACC_TYPE TEXT(3),"
        + "OPBAL_TYPE TEXT(2),GROUP_ID INTEGER, GROUP_NAME VARCHAR(25),EDIT_LOCKED TINYINT DEFAULT 0 , ACC_CODE VARCHAR(10),BAR_CODE VARCHAR(15),"
        + "LAST_UPD LONG,SERVER_EDIT_TIME LONG DEFAULT 0,REG_NO VARCHAR(20),DEL_CHK TINYINT DEFAULT 0,CUST_LATITUDE VARCHAR(25),CUST_LONGITUDE VARCHAR(25),SMAN_CODE VARCHAR(10)  )");

        // GROUP_TYPE is declared without a type, so it takes no affinity and keeps whatever
        // storage class is inserted.
        db.execSQL("Create table IF NOT EXISTS Account_Groups  ( _id INTEGER PRIMARY KEY AUTOINCREMENT, GROUP_NAME VARCHAR(30),"
        + "GROUP_TYPE,BAL_TYPE TEXT(2) )");

        db.execSQL("Create table IF NOT EXISTS Client_Requests  ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "REQUEST_ID INTEGER , CLIENT_APP_ID VARCHAR(45) , NOTES VARCHAR(250),REQUEST_TYPE TINYINT(1) DEFAULT 0, REQUEST_TIME DATETIME ,COUNTER_CODE VARCHAR(10),CUST_CODE VARCHAR(10), "
                + "REPLY_MESSAGE VARCHAR(250) , REQ_STATUS  TINYINT DEFAULT 0, REPLY_TIME DATETIME ,  FILE_DATA MEDIUMBLOB , "
                + "FILE_NAME VARCHAR(45),DEL_CHK TINYINT DEFAULT 0 )");

        db.execSQL("Create table IF NOT EXISTS DayClose  ( _id INTEGER PRIMARY KEY AUTOINCREMENT , TRANS_DATE LONG,"
                +  " EXP_CASH  DECIMAL(10,3), COLL_CASH  DECIMAL(10,3), DIFF_CASH DECIMAL(10,3),NOTES VARCHAR(50),CREATE_ON LONG,EDIT_ON LONG)");

        // DayClose_sub, Purchase_sub, Purchase_ret_sub and Stock_Adj_sub declare no primary key,
        // so their rows are identified only by SQLite's implicit rowid.
        db.execSQL("Create table IF NOT EXISTS DayClose_sub (CLOSE_ID INTEGER, SL_No SMALLINT , TRANS_NAME VARCHAR(30) , "
                +  "CASH_AMT DECIMAL(10,3),CREDIT_AMT DECIMAL(10,3) , OTHER_AMT DECIMAL(10,3) )");

        // Journal and service_bill have no screens here; the day-close checks and the account
        // delete check read them, so they must exist.
        db.execSQL("Create table IF NOT EXISTS Journal ( _id INTEGER PRIMARY KEY AUTOINCREMENT, TRANS_DATE LONG, ACC_ID_DR INTEGER, ACC_ID_CR INTEGER)");
        db.execSQL("Create table IF NOT EXISTS service_bill ( _id INTEGER PRIMARY KEY AUTOINCREMENT, BILL_DATE LONG, CUST_ID INTEGER)");

        db.execSQL("Create table IF NOT EXISTS unique_values  ( _id INTEGER PRIMARY KEY AUTOINCREMENT ,"
        + "KEY_NAME VARCHAR(10),KEY_VALUE VARCHAR(50),KEY_CODE VARCHAR(10),DEL_CHK TINYINT DEFAULT 0)");

        db.execSQL("Create table IF NOT EXISTS Offer_Scheme  ( _id INTEGER PRIMARY KEY AUTOINCREMENT,OFFER_ID INTEGER , OFFER_CODE VARCHAR(10) , OFFER_DESC VARCHAR(500),START_DATE DATETIME,END_DATE DATETIME ,DEL_CHK TINYINT DEFAULT 0)");

        db.execSQL("Create table IF NOT EXISTS Purchase  ( _id INTEGER PRIMARY KEY AUTOINCREMENT , BILL_NO VARCHAR(10), PURCH_DATE LONG"
                + ", PC_ENTRY_NO LONG, BILL_DATE LONG,SUPP_ID INTEGER , SUPP_NAME VARCHAR(40), "
                + "SUPP_PHONE VARCHAR(25), SUPP_AREA VARCHAR(25),DISC_AMT DECIMAL(10,3),TAX_AMT DECIMAL(10,3) DEFAULT 0,SGST_AMT DECIMAL(10,3) DEFAULT 0 ,"
                + "CGST_AMT DECIMAL(10,3) DEFAULT 0,IGST_AMT DECIMAL(10,3) DEFAULT 0,FREIGHT DECIMAL(10,3),AMOUNT DECIMAL(10,3), PURCH_MODE TINYINT,"
                + "NOTES VARCHAR(50),CREATE_ON LONG,EDIT_ON LONG,IS_SYNCHED TINYINT DEFAULT 0 ,WEB_ENTRY_NO LONG,REF_NO VARCHAR(15))");

        // Index creation must come after its table is created, because CREATE INDEX on a missing
        // table fails. The lowercase name purchase still resolves to Purchase.
        db.execSQL("CREATE INDEX IF NOT EXISTS purchdate_idx ON purchase (PURCH_DATE)");
        db.execSQL("CREATE INDEX IF NOT EXISTS purchsupp_idx ON purchase (SUPP_ID)");
        db.execSQL("Create table IF NOT EXISTS Purchase_sub (PURCH_ID INTEGER, SL_No SMALLINT , PROD_ID INTEGER,QTY DECIMAL(10,3),FOC DECIMAL(10,3),UOM TEXT(3),RATE DECIMAL(10,3)," +
                "PRICE DECIMAL(10,3),COST DECIMAL(10,3),TAX_RATE DECIMAL(5,3),SGST_RATE DECIMAL(5,3),CGST_RATE DECIMAL(5,3),PACK_QTY DECIMAL(7,3) DEFAULT 1 )");

        db.execSQL("Create table IF NOT EXISTS Purchase_ret  ( _id INTEGER PRIMARY KEY AUTOINCREMENT , BILL_NO VARCHAR(10), PURCH_DATE LONG"
                + ", PC_ENTRY_NO LONG, BILL_DATE LONG,SUPP_ID INTEGER , SUPP_NAME VARCHAR(40), "
                + "SUPP_PHONE VARCHAR(25), SUPP_AREA VARCHAR(25),DISC_AMT DECIMAL(10,3),TAX_AMT DECIMAL(10,3) DEFAULT 0 ,SGST_AMT DECIMAL(10,3) DEFAULT 0 ,"
                + "CGST_AMT DECIMAL(10,3) DEFAULT 0,IGST_AMT DECIMAL(10,3) DEFAULT 0,FREIGHT DECIMAL(10,3),AMOUNT DECIMAL(10,3), PURCH_MODE TINYINT,"
                + "NOTES VARCHAR(50),CREATE_ON LONG,EDIT_ON LONG,IS_SYNCHED TINYINT DEFAULT 0 ,WEB_ENTRY_NO LONG,REF_NO VARCHAR(15))");

        db.execSQL("Create table IF NOT EXISTS Purchase_ret_sub (PURCH_ID INTEGER, SL_No SMALLINT , PROD_ID INTEGER,QTY DECIMAL(10,3),FOC DECIMAL(10,3),UOM TEXT(3),RATE DECIMAL(10,3)," +
                "PRICE DECIMAL(10,3),COST DECIMAL(10,3),TAX_RATE DECIMAL(5,3),SGST_RATE DECIMAL(5,3),CGST_RATE DECIMAL(5,3),PACK_QTY DECIMAL(7,3) DEFAULT 1 )");

        db.execSQL("Create table IF NOT EXISTS Stock_Adj  ( _id INTEGER PRIMARY KEY AUTOINCREMENT , TRANS_NO VARCHAR(10), TRANS_DATE LONG,"
                +  " AMOUNT DECIMAL(10,3),NOTES VARCHAR(100),CREATE_ON LONG,EDIT_ON LONG,IS_SYNCHED TINYINT DEFAULT 0 ,WEB_ENTRY_NO LONG)");

        db.execSQL("Create table IF NOT EXISTS Stock_Adj_sub (TRANS_ID INTEGER, SL_No SMALLINT , PROD_ID INTEGER,QTY DECIMAL(10,3),UOM TEXT(3),"
                + "COST DECIMAL(10,3),TAX_RATE DECIMAL(5,3),SGST_RATE DECIMAL(5,3),CGST_RATE DECIMAL(5,3),PACK_QTY DECIMAL(7,3) DEFAULT 1 )");

        // These indexes run last because they cover tables created throughout the method; they
        // support lookups by product code, product id, customer and unique_values key or value.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_prod_code ON products(prod_code)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_salsubpid ON sales_sub(prod_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_recbillcust ON Receipt_Bills(cust_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_prchubpid ON purchase_sub(prod_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ostpid ON opening_stock_sub(prod_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_unique_valueskey ON unique_values(key_name)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_unique_valuesval ON unique_values(key_value)");

        // Always returns true; a failing statement throws out of the method instead of returning
        // false.
        return true;
    }

    /**
     * Returns the stored value if one exists; otherwise it stores def_value with the given
     * metadata and returns def_value. Example: the first call for a name returns def_value and
     * inserts a row. After updateSetting changes that row, a later call returns the new value and
     * ignores def_value. skey is stored as ACCESS_LEVEL.
     */
    public String getOrCreateSetting(String setName,String def_value,String desc,String val_type,int order,int skey){
        String setValue=def_value ;
        SQLiteDatabase sld=null;
        // The first getWritableDatabase call on a new or older file triggers onCreate or onUpgrade
        // before the query runs.
        sld=this.getWritableDatabase();
        // LIKE matches ASCII letters without regard to case, and % or _ inside setName act as
        // wildcards. The first matching row is the one returned.
        String sql_string="Select set_value from settings where set_name  like ?;" ;
        Cursor cr;
        try{
            cr=sld.rawQuery(sql_string,new String[]{setName});
        }
        catch (Exception e){
            // If the query throws, the default is returned and nothing is inserted, so the next
            // call tries again.
            return setValue;
        }
        // Only the first row is read, so if duplicate names exist, later rows are ignored.
        if (cr.moveToFirst()){
            setValue=cr.getString(0);
            cr.close();
            return setValue;
        }
        // Reached only when no row matched; the cursor is closed before the insert so it is not
        // left open.
        cr.close();
        ContentValues setting_values=new ContentValues();
        setting_values.put("SET_NAME",setName);
        setting_values.put("SET_VALUE",setValue);
        setting_values.put("VALUE_TYPE",val_type);
        setting_values.put("DESCRIPTION",desc );
        setting_values.put("DISP_ORDER",order);
        setting_values.put("ACCESS_LEVEL", skey);

        try{
            // SQLiteDatabase.insert reports constraint failures by returning -1, so an insert that
            // fails here still returns setValue.
            sld.insert("settings",null,setting_values);
        }
        catch(SQLiteException ex){}
        return setValue;
    }

    /**
     * Uses exact, case-sensitive equality, unlike the LIKE in getOrCreateSetting. With no matching
     * row, nothing is written, so getOrCreateSetting must have created the row first. All rows
     * with that name are updated.
     */
    public void updateSetting(String setName,String set_val){
        SQLiteDatabase sld;
        sld=this.getWritableDatabase();
        String sql_string="update settings set set_value=?  where set_name = ?;" ;
        try{
            // Bind arguments follow the placeholder order: the new value first, then the name.
            sld.execSQL(sql_string,new Object[]{set_val,setName});
        }
        catch (Exception e){}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Each block runs when the stored version is below the version that introduced its change,
        // so a version-1 file gets all three blocks in order. Versions 4 and 5 have no steps of
        // their own. Within a block, a failing statement skips the statements after it in that
        // block, because the single catch covers them all.
        if (oldVer < 2) {
            try{
                db.execSQL("alter table sales_sub add FOC DECIMAL(10,3) default 0 ");
                // The default on an added column does not reach existing rows in every case; this
                // pass sets any null FOC to 0.
                db.execSQL("update sales_sub set FOC=0 where foc is null ");
            }
            catch(Exception ce){}
        }
        // If PRICE3 already exists, the ALTER throws. The NEED_UNIT_UPD column, the Uom_Prices
        // table and the UNITS drop that follow are then skipped.
        if (oldVer < 3) {
            try{
                db.execSQL("alter table products add PRICE3 DECIMAL(10,3) DEFAULT 0");
                db.execSQL("alter table products add NEED_UNIT_UPD bit default 0 ");
                db.execSQL("Create table IF NOT EXISTS Uom_Prices (_id INTEGER PRIMARY KEY AUTOINCREMENT,PROD_CODE VARCHAR(10) ,UOM VARCHAR(5),BARCODE VARCHAR(15),PACK_QTY DECIMAL(10,3) ," +
                        "PRICE1 DECIMAL(10,3),PRICE2 DECIMAL(10,3),PRICE3 DECIMAL(10,3),TPR_RATE1 DECIMAL(10,3),TPR_RATE2 DECIMAL(10,3),TPR_RATE3 DECIMAL(10,3),TPR_TODATE LONG,INACTIVE  TINYINT DEFAULT 0," +
                        "PC_UNIT_ID LONG)");
                // Removes the UNITS table, if one exists, once Uom_Prices has been created.
                db.execSQL("DROP TABLE IF EXISTS UNITS");
            }
            catch(Exception ce){}
        }
        if (oldVer < 6) {
            try{
                db.execSQL("ALTER TABLE Products ADD SCHEME_TEXT VARCHAR(50) ");
                // Sets SCHEME_TEXT to an empty string on every existing product row, so older rows
                // match the default text that new code writes.
                db.execSQL("UPDATE Products SET SCHEME_TEXT ='' ");
                // Rows that already exist get SCHEME_DATE's declared default when they are read,
                // because SQLite applies an added column's default to old rows.
                db.execSQL("ALTER TABLE Products ADD SCHEME_DATE LONG DEFAULT 20200101 ");
            }
            catch(Exception ce){}
        }
    }
}
