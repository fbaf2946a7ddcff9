/*
 * Screen for creating, viewing or deleting a receipt or payment voucher for one party, splitting
 * its amount over that party's sales bills and sending it to PDF, a Bluetooth printer or a USB
 * printer. onCreate reads the voucher type, action and id, wires the widgets and either defaults
 * the date or calls loadTransaction. Choosing a party, or loading a voucher, runs LoadBillsTask,
 * which rebuilds a temporary bill table through buildBillTable and then calls refreshBillList to
 * fill billCursor, billsPaying and the list. saveTransaction writes the voucher plus one
 * Receipt_Bills row per bill with a positive NEW_PAY, so billCursor must already be filled.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;
import android.graphics.pdf.PdfDocument.PageInfo;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import printer.usb.driver.UsbPrinterController;

public class RecNpay extends AppCompatActivity {
	/**
	 * paymentCursor is used only inside loadTransaction. billCursor holds the latest row set from
	 * refreshBillList; the list adapter shows it and saveTransaction walks it to write bill
	 * allocations.
	 */
	Cursor paymentCursor, billCursor;
	/**
	 * vchrType is "REC" for receipts and anything else is treated as a payment. action is "New",
	 * "Edit", "Del" or another value, and anything other than New or Edit makes the screen
	 * read-only. transDate is the voucher date as a yyyyMMdd string, which is the form saved to
	 * TRANS_DATE.
	 */
	String vchrType = "", action = "", transDate;
	/**
	 * Built while billCursor is still null, so the adapter starts empty; refreshBillList later
	 * hands it real cursors through changeCursor.
	 */
	BillListAdapter billAdapter = new BillListAdapter(this, billCursor);
	TextView vchrNoView, partyNameView, phoneView, areaView, accountNameView;
	EditText dateField, amountField, discountField, notesField, refNoField,
			chequeNoField;
	Button partyButton, ledgerButton, balanceButton, invoiceButton,
			accountButton;;
	private RadioGroup payModeGroup;
	private RadioButton cashRadio, chequeRadio, cardRadio, otherRadio;
	/**
	 * partyId and accId hold numeric account ids as strings, with "0" meaning nothing chosen;
	 * saveTransaction parses both with Integer.parseInt. accType comes from the party picker, and
	 * "GEN" locks the discount at zero.
	 */
	String accType, partyId = "0", accId = "0";
	/**
	 * payMode indexes the four-entry payModes arrays used for output (0 cash, 1 cheque, 2 card, 3
	 * other); -1 means unset, and onCreate sets 0 before the form is shown.
	 */
	int payMode = -1;
	/**
	 * Row id of the voucher in Receipt_Payment; stays 0 for a new voucher until saveTransaction
	 * gets the id back from the insert.
	 */
	Long transId = Long.parseLong("0");
	/**
	 * showOldBalance switches on the old-balance and new-balance lines in the PDF and both
	 * printouts.
	 */
	Boolean isRestricted = true, showOldBalance = false;
	ListView billList;
	/**
	 * billsPaying is the sum of NEW_PAY over the temporary bill table, recomputed by
	 * refreshBillList; it feeds the amount field and the check that allocations do not exceed
	 * amount plus discount.
	 */
	BigDecimal oldBalance = BigDecimal.ZERO, billsPaying = BigDecimal.ZERO;
	SmartLinkDatabaseHelper settings;
	/**
	 * Separate database file "Reptemp.db" that holds only the tempTableName table, which is
	 * dropped and rebuilt for each party load.
	 */
	PhotoDbHelper tempDatabase;// for bill table
	final String tempTableName = "tempInv";
	/**
	 * Bluetooth adapter, socket, device and streams are set by connectPrinter and released by
	 * printBluetooth or closePrinter.
	 */
	BluetoothAdapter bluetoothAdapter;
	BluetoothSocket bluetoothSocket;
	BluetoothDevice printerDevice;
	OutputStream printerOutput;
	InputStream printerInput;
	String printerName = "", currencyName = "";
	private ProgressDialog progressDialog;
	SmartLinkHelper utils;

	/**
	 * Handles the two account pickers: request 1 returns the party and triggers a bill reload,
	 * request 2 returns the contra account shown in accountNameView.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		int partyCode = 0;
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// A missing AccID extra gives 0, which leaves partyId at "0" and makes
				// saveTransaction reject the voucher.
				partyCode = data.getIntExtra("AccID", 0);
				partyId = String.valueOf(partyCode);
				partyNameView.setText(data.getStringExtra("AccName"));
				phoneView.setText(data.getStringExtra("Phone"));
				areaView.setText(data.getStringExtra("Area"));
				accType = data.getStringExtra("AccType");
				// Parties of type GEN get a forced zero discount and a disabled field; the balance
				// button is also disabled for them.
				if (accType.equals("GEN")) {
					discountField.setText("0");
					discountField.setEnabled(false);
				} else {
					discountField.setEnabled(true);
				}

				ledgerButton.setEnabled(true);
				balanceButton.setEnabled(!accType.equals("GEN"));
				balanceButton.setText("VIEW " + "BALANCE");
				// Rebuilding from scratch means allocations entered for a previously chosen party
				// are discarded.
				new LoadBillsTask().execute();
				if (showOldBalance) {
				}
			}
		}
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				// Only the account changes here; payMode and the checked radio button stay as they
				// were.
				accId = String.valueOf(data.getIntExtra("AccID", 0));
				accountNameView.setText(data.getStringExtra("AccName"));
			}
		}
	}

	/**
	 * Only type, action and id are kept. After a first save saveTransaction switches action to
	 * "Edit", so a recreated screen reloads the stored voucher instead of starting a new one.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("VType", vchrType);
		outState.putString("Action", action);
		outState.putLong("TransID", transId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipts);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		utils = new SmartLinkHelper();
		// isRestricted becomes true when the helper reports login day 0.
		isRestricted = (utils.getLoginDay(this) == 0);
		// The settings helper opens the database named for the current financial year; vouchers,
		// sales and settings are all read through it.
		settings = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
		Bundle extras = getIntent().getExtras();
		// Extras are read only on a fresh start; a recreated screen uses its saved state. For any
		// action other than "New", TransID must be present and numeric.
		if (savedInstanceState != null) {
			vchrType = savedInstanceState.getString("VType", "");
			action = savedInstanceState.getString("Action", "");
			transId = savedInstanceState.getLong("TransID", 0L);
		}
		// Extras are used only when there is no saved state, so a recreated screen keeps the
		// values restored just above.
		if (savedInstanceState == null && extras != null) {
			vchrType = extras.getString("VType");
			action = extras.getString("Action");
			if (!action.equals("New")) {
				transId = Long.parseLong(extras.getString("TransID"));
			}
		}
		partyNameView = (TextView) findViewById(R.id.TextViewPartyName);

		// Receipts get a "Receipt" title; payments also prefill the party name with "Payment to ".
		// Other type values keep the layout's default title.
		if (vchrType.equals("REC")) {
			mToolbar.setTitle(action + " " + "Receipt");
		} else if (vchrType.equals("PAY")) {
			mToolbar.setTitle(action + " Payment");
			partyNameView.setText("Payment to ");
		}
		tempDatabase = new PhotoDbHelper(this, "Reptemp.db");
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		vchrNoView = (TextView) findViewById(R.id.textViewVNo);
		dateField = (EditText) findViewById(R.id.editTextDate);
		phoneView = (TextView) findViewById(R.id.TextViewPhone);
		areaView = (TextView) findViewById(R.id.TextViewArea);
		discountField = (EditText) findViewById(R.id.editTextDiscount);
		amountField = (EditText) findViewById(R.id.editTextAmount);
		notesField = (EditText) findViewById(R.id.editTextNotes);
		refNoField = (EditText) findViewById(R.id.editTextRefNo);
		accountNameView = (TextView) findViewById(R.id.TextViewAccount);
		cashRadio = (RadioButton) findViewById(R.id.radioCash);
		chequeRadio = (RadioButton) findViewById(R.id.radioCheque);
		cardRadio = (RadioButton) findViewById(R.id.radioCard);
		otherRadio = (RadioButton) findViewById(R.id.radioOther);
		payModeGroup = (RadioGroup) findViewById(R.id.radioGrouppaymode);
		partyButton = (Button) findViewById(R.id.buttonParty);
		ledgerButton = (Button) findViewById(R.id.buttonLedger);
		balanceButton = (Button) findViewById(R.id.buttonBalance);
		accountButton = (Button) findViewById(R.id.buttonAc);
		chequeNoField = (EditText) findViewById(R.id.editTextChqNo);

		billList = (ListView) findViewById(R.id.ListViewBillList);
		invoiceButton = (Button) findViewById(R.id.btnInvoice);
		ledgerButton.setEnabled(false);
		balanceButton.setEnabled(false);

		// Both settings are read once here; currencyName is used in amount formatting and
		// printerName is the Bluetooth device name that connectPrinter matches.
		currencyName = settings.getOrCreateSetting("currency_name", "",
				"Currency  short Name", "String", 502, 0);
		printerName = settings.getOrCreateSetting("BT_PrinterSales", " ",
				"Bluetooth Printer Name-Sales(as seen in bluetooth settings)",
				"String", 115, 0);

		// TYPE_NULL stops the soft keyboard, so the date can only be set through the picker below,
		// which keeps transDate and the displayed text in step.
		dateField.setInputType(InputType.TYPE_NULL);
		dateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// To show current date in the datepicker
				Calendar mcurrentDate = Calendar.getInstance();
				int mYear = mcurrentDate.get(Calendar.YEAR);
				int mMonth = mcurrentDate.get(Calendar.MONTH);
				int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog mDatePicker = new DatePickerDialog(
						RecNpay.this, new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker datepicker,
									int selectedyear, int selectedmonth,
									int selectedday) {
								// Day and month are zero-padded and the month is shifted from the
								// picker's zero-based value: day 5 with month index 2 gives "05"
								// and "03", so transDate ends in "0305" and the field shows
								// "05-03-" followed by the year.
								DecimalFormat mFormat = new DecimalFormat("00");
								String vday = mFormat.format(selectedday);
								mFormat = new DecimalFormat("00");
								String vmonth = mFormat
										.format(selectedmonth + 1);
								mFormat = new DecimalFormat("0000");
								String vyear = mFormat.format(selectedyear);
								transDate = vyear + vmonth + vday;
								dateField.setText(vday + "-" + vmonth + "-"
										+ vyear);
							}
						}, mYear, mMonth, mDay);
				mDatePicker.setTitle("Select date");
				mDatePicker.show();
			}
		});
		partyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						SelectAccount.class);
				// Receipts ask the picker for customer-type accounts and payments for
				// supplier-type accounts; the Selectables string is passed through as given.
				if (vchrType.equals("REC")) {
					intent.putExtra("AcType", "CUS");
					intent.putExtra("Action", "REC");
					intent.putExtra("Selectables", "SUP/CLI/GEN");
				} else {
					intent.putExtra("AcType", "SUP");
					intent.putExtra("Selectables", "CUS/CLI/GEN");
				}
				startActivityForResult(intent, 1);
			}
		});

		invoiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loading bills needs a chosen party, because LoadBillsTask parses partyId to
				// query that customer's sales.
				if (partyId.isEmpty() || partyId.equals("0")) {
					Toast.makeText(RecNpay.this, "Customer selection required",
							Toast.LENGTH_LONG).show();
					return;
				}
				new LoadBillsTask().execute();
			}
		});
		balanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// Default form state is cash mode with account 1001 shown as CASH, matching what the radio
		// listener sets for the cash button.
		payMode = 0;
		accId = "1001";
		accountNameView.setText("CASH");
		cashRadio.setChecked(true);
		accountButton.setEnabled(false);
		accountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						SelectAccount.class);
				intent.putExtra("AcType", "GEN");
				// The filter string sent to the account picker depends on pay mode and voucher
				// type; for modes 2 and 3 the GROUP_ID=1 filter is the one that ends up in the
				// intent.
				if (payMode == 0) {
					intent.putExtra("Filter", " GROUP_ID=21 and _id <> 14 ");
				}
				if (vchrType.equals("REC")) {
					if (payMode == 1) {
						intent.putExtra("Filter", " GROUP_ID=1 or _id=14 ");
					}
				} else {
					if (payMode == 1) {
						intent.putExtra("Filter", " GROUP_ID=1 or _id=15 ");
					}
				}
				if (payMode >= 2) {
					intent.putExtra("Filter", " GROUP_ID=1 ");
				}
				startActivityForResult(intent, 2);
			}
		});
		payModeGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The cheque number field is disabled on each change and re-enabled only
						// when cheque is chosen on a receipt.
						chequeNoField.setEnabled(false);
						if (checkedId == cashRadio.getId()) {
							payMode = 0;
							accId = "1001";
							accountNameView.setText("CASH");
						} else if (checkedId == chequeRadio.getId()) {
							if (vchrType.equals("REC")) {
								accId = "14";
								accountNameView.setText("PDC RECEIVED");
								chequeNoField.setEnabled(true);
							} else {
								accId = "15";
								accountNameView.setText("PDC PAID");
							}
							payMode = 1;
						} else if (checkedId == cardRadio.getId()) {
							accId = "16";
							accountNameView.setText("BANK");
							payMode = 2;
						} else if (checkedId == otherRadio.getId()) {
							accId = "16";
							accountNameView.setText("BANK");
							payMode = 3;
						} else {
							payMode = 0;
							accId = "1001";
							accountNameView.setText("CASH");
						}
					}
				});

		// Tapping a bill opens a dialog to set how much of this voucher goes to that bill; the
		// result is written to NEW_PAY in the temporary table.
		billList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The hidden BillID view carries the temporary table's _id, set in
				// BillListAdapter.bindView.
				final String billId = ((TextView) view
						.findViewById(R.id.BillID)).getText().toString();
				Builder altBld = new Builder(RecNpay.this);
				altBld.setTitle("Amount Paid");
				altBld.setMessage("Enter Amount");
				final EditText amountEdit = new EditText(RecNpay.this);
				amountEdit.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
				amountEdit.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				altBld.setView(amountEdit);
				final BigDecimal balance = utils.toBigDecimal(((TextView) view
						.findViewById(R.id.tvBalance)).getText().toString());
				BigDecimal amtPaid = utils
						.toBigDecimal(((TextView) view
								.findViewById(R.id.tvAmtPaid)).getText()
								.toString());
				// The dialog is prefilled with the bill's current allocation when it is positive,
				// otherwise with its open balance; a bill with balance 500 and no allocation opens
				// showing 500.
				if (amtPaid.compareTo(BigDecimal.ZERO) > 0) {
					amountEdit.setText(((TextView) view
							.findViewById(R.id.tvAmtPaid)).getText().toString());
				} else {
					amountEdit.setText(((TextView) view
							.findViewById(R.id.tvBalance)).getText()
							.toString());
				}

				altBld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BigDecimal amount = utils.toBigDecimal(amountEdit
								.getText().toString());
						// Amounts above the bill's open balance are cut back to it: balance 500
						// and input 650 shows a toast and stores 500.
						if (amount.compareTo(balance) > 0) {
							Toast.makeText(RecNpay.this,
									"Cannot be greater than Balance",
									Toast.LENGTH_LONG).show();
							amount = balance;
						}
						String amt = amount.toString();
						amountEdit.setText(amt);
						SQLiteDatabase db = tempDatabase.getReadableDatabase();
						// Writes the allocation, then refreshBillList recomputes billsPaying from
						// the table, and the voucher amount becomes billsPaying minus discount;
						// bills paying 800 with discount 50 sets the amount to 750.
						db.execSQL("update " + tempTableName
								+ " set new_pay=" + amountEdit.getText()
										.toString() + " where _id=" + billId);
						db.close();
						refreshBillList(tempTableName);
						BigDecimal amtTotal = billsPaying
								.subtract(utils.toBigDecimal(discountField
										.getText().toString()));
						amountField.setText(amtTotal.toString());
					}
				});
				altBld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				altBld.show();
			}
		});

		// New vouchers default to today's date in both the stored yyyyMMdd form and the displayed
		// dd-MM-yyyy form; any other action loads the stored voucher by transId.
		if (action.equals("New")) {
			transDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
			SimpleDateFormat mFormat = new SimpleDateFormat("dd-MM-yyyy");
			dateField.setText(mFormat.format(new Date()));
		} else {
			loadTransaction();
		}

		Button buttonDel = (Button) findViewById(R.id.buttonDel);
		buttonDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Deleting asks for confirmation first, then removes the voucher and its bill
				// allocations and closes the screen.
				Builder confirmDialog = new Builder(
						RecNpay.this);
				confirmDialog
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Delete Transaction?")
						.setMessage(
								"Are you sure to Delete this  ?")
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										deleteTransaction();
										finish();
									}

								}).setNegativeButton("No", null).show();
			}
		});

		// Any action other than New or Edit disables every input so the voucher can only be
		// viewed, printed, shared or deleted.
		if (!(action.equals("New") || action.equals("Edit"))) {
			discountField.setEnabled(false);
			refNoField.setEnabled(false);
			dateField.setEnabled(false);
			amountField.setEnabled(false);
			notesField.setEnabled(false);
			accountButton.setEnabled(false);
			partyButton.setEnabled(false);
			payModeGroup.setEnabled(false);
			cashRadio.setEnabled(false);
			chequeRadio.setEnabled(false);
			cardRadio.setEnabled(false);
			otherRadio.setEnabled(false);
			chequeNoField.setEnabled(false);
		}

		// The delete button is shown only for the "Del" action.
		if (action.equals("Del")) {
			buttonDel.setVisibility(View.VISIBLE);
		} else {
			buttonDel.setVisibility(View.GONE);
		}
		// Notes go through the helper's sanitizing filter and are capped at 100 characters.
		InputFilter itemFilter = new InputFilter.LengthFilter(100);
		InputFilter[] filters = new InputFilter[2];
		filters[0] = utils.sanitizingFilter;
		filters[1] = itemFilter;
		notesField.setFilters(filters);
		String saleName = "";
		saleName = settings.getOrCreateSetting("win_app_name", "0",
				"Windows Application name bitsys or bitlink", "String", 506, 0);
		// When the configured application name matches this value, case-insensitively, the
		// discount label and field are hidden.
		if (saleName.toLowerCase().equals("bitsys")) {
			((TextView) findViewById(R.id.textViewDisc)).setVisibility(View.INVISIBLE);
			discountField.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Draws the voucher on a single PDF page, writes it to trans.pdf in the helper's storage
	 * directory and returns that path; below KitKat it shows a toast and returns an empty string.
	 * Callers pass the path on to viewing, printing or sharing.
	 */
	private String createPdf() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		} else {
			Toast.makeText(this,
					"PDF Creation requires OS version of 4.4 or higher",
					Toast.LENGTH_LONG).show();
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return "";
		}

		PdfDocument document = new PdfDocument();

		// Page is 225 by 250 in PostScript points, which is why every x coordinate below stays
		// between 10 and 215.
		PageInfo pageInfo = new PageInfo.Builder(225, 250, 1).create();
		Page page = document.startPage(pageInfo);
		Canvas canvas = page.getCanvas();
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		BigDecimal saleAmount = BigDecimal.ZERO;

		// The invoice company name setting is preferred, with the plain company name as a fallback
		// when it is empty.
		String mCompName = settings.getOrCreateSetting("Company_Name_Inv", "",
				"Company Name in Invoice", "String", 105, 0);
		if (mCompName.isEmpty()) {
			mCompName = settings.getOrCreateSetting("Company_Name", "",
					"Company Name", "String", 100, 0);
		}

		paint.setTextSize(12f);
		canvas.drawText(mCompName, 10, 20, paint);
		paint.setTextSize(10f);
		String mHeading = "";

		// An empty heading setting falls back to "Receipt" or "Payment".
		if (vchrType.equals("REC")) {
			mHeading = settings.getOrCreateSetting("Receipt_Heading", "Receipt",
					"Header in Receipt", "String", 109, 0);
			if (mHeading.isEmpty()) {
				mHeading = "Receipt";
			}

			canvas.drawText(mHeading, 82, 40, paint);
			paint.setTextSize(8f);
			canvas.drawText("Received with thanks from M/S", 10, 70, paint);
		} else {
			mHeading = settings.getOrCreateSetting("Payment_Heading", "Payment",
					"Header in Payment", "String", 110, 0);
			if (mHeading.isEmpty()) {
				mHeading = "Payment";
			}
			canvas.drawText(mHeading, 82, 40, paint);
			paint.setTextSize(8f);
			canvas.drawText("Paid To", 10, 70, paint);
		}

		canvas.drawText(partyNameView.getText().toString(), 10, 85, paint);
		canvas.drawText(areaView.getText().toString() + " , "
				+ phoneView.getText().toString(), 10, 100, paint);
		canvas.drawText("VCHR No: " + vchrNoView.getText().toString() + " Ref:"
				+ refNoField.getText(), 95, 115, paint);
		canvas.drawText("Date :  " + dateField.getText().toString(), 10, 115,
				paint);
		// Yposn is the running baseline; each following text line moves it down 15 points.
		float Yposn = 120;
		canvas.drawLine(10, Yposn, 215, Yposn, paint);
		Yposn = 135;
		paint.setTextSize(10f);
		BigDecimal Amt = utils.toBigDecimal(amountField.getText().toString());

		String mAmount = utils.formatAmountPadded(Amt, currencyName);
		canvas.drawText("Amount    :  " + mAmount, 10, Yposn, paint);

		String temp = discountField.getText().toString();
		// An empty discount is treated as "0", and a discount line is drawn only when it is above
		// zero.
		if (temp.isEmpty()) {
			temp = "0";
		}

		Amt = utils.toBigDecimal(temp);
		if (Amt.compareTo(BigDecimal.ZERO) > 0) {
			Yposn = Yposn + 15;
			mAmount = utils.formatAmountPadded(Amt, currencyName);
			paint.setTextSize(10f);
			canvas.drawText("Discount :  " + mAmount, 10, Yposn, paint);

		}

		Yposn = Yposn + 15;
		String[] payModes = { "Cash", "Cheque", "Card", "Other" };
		// payMode must be 0 to 3 here, because it indexes the four-entry array directly.
		canvas.drawText("Pay mode:  " + payModes[payMode], 10, Yposn, paint);
		Yposn = Yposn + 15;
		paint.setTextSize(8f);
		canvas.drawLine(10, Yposn, 215, Yposn, paint);
		// The new balance follows the voucher direction: receipts subtract amount and discount,
		// payments add them. Old balance 1000 with a receipt of 700 and discount 50 gives 250,
		// shown with (Dr); negative balances get (Cr) and zero gets no suffix.
		if (showOldBalance) {
			String mText = "Old Bal:" + utils.formatAmountGrouped(oldBalance.abs(), currencyName);
			if (oldBalance.compareTo(BigDecimal.ZERO) < 0) {
				mText = mText + " (Cr)  ";
			} else if (oldBalance.compareTo(BigDecimal.ZERO) > 0) {
				mText = mText + " (Dr)  ";
			}
			String discount = discountField.getText().toString();

			BigDecimal paymentAmt = utils.toBigDecimal(amountField
					.getText().toString());
			BigDecimal discAmt = utils.toBigDecimal(discount);
			BigDecimal balanceAmt = BigDecimal.ZERO;
			if (vchrType.equals("REC")) {
				// paid with discount then it will reduce from old balance
				balanceAmt = oldBalance.subtract(paymentAmt)
						.subtract(discAmt);
			} else {
				balanceAmt = oldBalance.add(paymentAmt).add(discAmt);
			}

			mText = mText + " Balance: " + utils.formatAmountGrouped(balanceAmt.abs(), currencyName);

			if (balanceAmt.compareTo(BigDecimal.ZERO) < 0) {
				mText = mText + " (Cr)";
			} else if (balanceAmt.compareTo(BigDecimal.ZERO) > 0) {
				mText = mText + " (Dr)";
			}
			Yposn = Yposn + 15;
			canvas.drawText(mText, 10, Yposn, paint);
			Yposn = Yposn + 10;
			canvas.drawLine(10, Yposn, 215, Yposn, paint);
		}

		document.finishPage(page);
		String filePath = utils.getStorageDir(this).getAbsolutePath()
				+ "/trans.pdf";
		File myFile = new File(filePath);
		// Any earlier trans.pdf is removed first, so the returned path always names the file from
		// this call.
		if (myFile.exists()) {
			try {
				myFile.delete();
			} catch (Exception e) {
			}
		}

		try {
			// try-with-resources closes the output stream; on an IOException a toast is shown but
			// the path is still returned.
			try (FileOutputStream pdfOut = new FileOutputStream(myFile)) {
				document.writeTo(pdfOut);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Something gone wrong: " + e.toString(),
					Toast.LENGTH_LONG).show();
		}
		document.close();
		return filePath;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_sales_checkout_bt, menu);
		return true;
	}

	/**
	 * Each output action in view-only modes runs directly; in New or Edit it first calls
	 * saveTransaction and runs only if the save succeeds. After a save, PDF view, share and save
	 * finish the screen, USB print finishes only when printing succeeds, and Bluetooth and system
	 * print leave it open.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Boolean mClickSave = false;
		String amount = amountField.getText().toString();
		BigDecimal amountBig = utils.toBigDecimal(amount);
		String discount = discountField.getText().toString();
		BigDecimal discountBig = utils.toBigDecimal(discount);

		switch (item.getItemId()) {
			case R.id.action_PDF:
				if (!(action.equals("New") || action.equals("Edit"))) {
					String filePath;
					filePath = createPdf();
					utils.viewPdf(filePath, this);
					break;
				} else {
					mClickSave = saveTransaction();
					if (mClickSave) {
						String filePath = createPdf();
						utils.viewPdf(filePath, this);
						finish();
					}
				}
				break;

			case R.id.action_Print_USB:
				// For view-only modes mClickSave stays true, so USB printing goes ahead without
				// saving.
				mClickSave = true;
				if ((action.equals("New") || action.equals("Edit"))) {
					mClickSave = false;
					mClickSave = saveTransaction();
				}
				if (mClickSave) {
					if (printUsb()) {
						finish();
					}
				}
				break;

			case R.id.action_Print_bt:
				if (!(action.equals("New") || action.equals("Edit"))) {
					printBluetooth();
					break;
				} else {
					if (saveTransaction()) {
						printBluetooth();
					}
				}
				break;
			case R.id.action_Print_salebill:

				if (!(action.equals("New") || action.equals("Edit"))) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						utils.printDocument(createPdf(), "RecPay", this);
					break;
				} else {
					if (saveTransaction()) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
							utils.printDocument(createPdf(), "RecPay", this);
					}
				}

				break;

			case R.id.action_Save_salebill:
				if (!(action.equals("New") || action.equals("Edit"))) {
					finish();
					break;
				} else {
					if (saveTransaction()) {
						finish();
					}
				}
				break;

			case R.id.action_Share_salebill:
				if (!(action.equals("New") || action.equals("Edit"))) {
					utils.sharePdf(createPdf(), this);
					break;
				} else {
					if (saveTransaction()) {
						utils.sharePdf(createPdf(), this);
						finish();
					}
				}

				break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the form and state fields from the Receipt_Payment row with _id equal to transId and
	 * then reloads the bill list; returns false with a toast when no row matches.
	 */
	private Boolean loadTransaction() {
		SQLiteDatabase db = settings.getReadableDatabase();
		paymentCursor = db.rawQuery("Select * from " + "Receipt_Payment"
				+ " where _id=" + transId, null);
		if (paymentCursor.moveToFirst()) {
			// TRANS_DATE is kept as its stored string in transDate and also read as a long for the
			// formatted date in the field.
			transDate = paymentCursor.getString(paymentCursor
					.getColumnIndex("TRANS_DATE"));
			dateField.setText(utils.formatLongDate(paymentCursor
					.getLong(paymentCursor
							.getColumnIndex("TRANS_DATE"))));
			partyNameView.setText(paymentCursor
					.getString(paymentCursor
							.getColumnIndex("PARTY_NAME")));
			phoneView.setText("");
			areaView.setText("");
			discountField.setText(paymentCursor
					.getString(paymentCursor
							.getColumnIndex("DISC_AMT")));
			amountField.setText(paymentCursor
					.getString(paymentCursor
							.getColumnIndex("AMOUNT")));
			refNoField
					.setText(paymentCursor
							.getString(paymentCursor
									.getColumnIndex("REF_NO")));
			vchrNoView
					.setText(paymentCursor
							.getString(paymentCursor
									.getColumnIndex("VCHR_NO")));
			partyId = paymentCursor.getString(paymentCursor
					.getColumnIndex("PARTY_ID"));
			chequeNoField
					.setText(paymentCursor
							.getString(paymentCursor
									.getColumnIndex("CHEQUE_NO")));
			String mNotes = paymentCursor.getString(paymentCursor
					.getColumnIndex("NOTES"));
			if (mNotes == null) {
				mNotes = "";
			}
			notesField.setText(mNotes);

			// A stored discount of exactly "0" is shown as an empty field.
			if (discountField.getText().toString().trim().equals("0")) {
				discountField.setText("");
			}
			payMode = paymentCursor.getInt(paymentCursor
					.getColumnIndex("PAY_MODE"));
			// Checking a radio button fires the pay mode listener, which overwrites accId and the
			// account name with that mode's defaults.
			switch (payMode) {
				case 1:
					payModeGroup.check(chequeRadio.getId());
					break;
				case 2:
					payModeGroup.check(cardRadio.getId());
					cardRadio.setSelected(true);
					break;
				case 3:
					payModeGroup.check(otherRadio.getId());
					break;
				case 0:
					payModeGroup.check(cashRadio.getId());
					break;
			}
			// Read after the mode is checked, because the mode listener resets the account.
			accId = paymentCursor.getString(paymentCursor
					.getColumnIndex("ACC_ID"));
			accountNameView.setText(paymentCursor.getString(paymentCursor
					.getColumnIndex("ACC_NAME")));
			paymentCursor.close();
			db.close();
			if (showOldBalance) {
			}
			// The bill table is rebuilt with this transId, so this voucher's saved allocations
			// come back as NEW_PAY and other vouchers' allocations as OLD_PAY.
			new LoadBillsTask().execute();
			return true;

		} else {
			Toast.makeText(getApplicationContext(), "Transaction Not found",
					Toast.LENGTH_SHORT).show();
			paymentCursor.close();
			db.close();
			return false;
		}
	}

	/**
	 * Validates the form and writes the voucher, returning true only when the voucher row is
	 * inserted or updated. Checks run in order: registration, day status for transDate, party, pay
	 * mode, account, distinct accounts, amount, discount, and finally that bill allocations fit
	 * within amount plus discount.
	 */
	private Boolean saveTransaction() {
		amountField.setError(null);
		discountField.setError(null);
		dateField.setError(null);
		// When the registration check returns true, the Register screen is opened and nothing is
		// saved.
		if (utils.checkRegistration(settings, getApplicationContext())) {
			Intent i = new Intent(getApplicationContext(), Register.class);
			startActivity(i);
			return false;
		}
		// Day status 1, 2 and 3 each get their own error on the date field; any positive status
		// aborts the save.
		int dayOpen = utils.getDayCloseStatus(transDate,
				settings);
		if (dayOpen > 0) {
			if (dayOpen == 1) {
				dateField.setError("Day Closed ");
				Toast.makeText(this, "Day Closed", Toast.LENGTH_LONG).show();
			} else if (dayOpen == 2) {
				dateField.setError("Previous Day Close pending ");
				Toast.makeText(this, "Previous Day Close pending ",
						Toast.LENGTH_LONG).show();
			} else if (dayOpen == 3) {
				dateField.setError("Cant accept Future date");
				Toast.makeText(this, "Cant accept Future date",
						Toast.LENGTH_LONG).show();
			}
			return false;
		}

		if (Integer.parseInt(partyId) <= 0) {
			Toast.makeText(this, "Select a Party/Account", Toast.LENGTH_LONG)
					.show();
			return false;
		}
		if (payMode < 0) {
			Toast.makeText(this, "Select a Pay mode", Toast.LENGTH_LONG).show();
			return false;
		}
		if (Integer.parseInt(accId) <= 0) {
			Toast.makeText(this, "Select an Account", Toast.LENGTH_LONG).show();
			return false;
		}

		// The party and the contra account must be different ids.
		if (accId.equals(partyId)) {
			Toast.makeText(this, "Both accounts cannot be same",
					Toast.LENGTH_LONG).show();
			return false;
		}
		String mAmount = amountField.getText().toString();
		if (mAmount.isEmpty()) {
			mAmount = "0";
		}
		BigDecimal bdAmount;
		try {
			bdAmount = utils.toBigDecimal(mAmount);
			// Blank amounts are turned into "0" and then rejected by this check, as is any
			// negative value.
			if (bdAmount.compareTo(BigDecimal.ZERO) <= 0) {
				amountField.setError("Amount is required");
				return false;
			}
			mAmount = bdAmount.toString();
		} catch (Exception e) {
			bdAmount = BigDecimal.ZERO;
			amountField.setError("Amount is invalid");
			return false;
		}

		String mDiscount = discountField.getText().toString();
		if (mDiscount.isEmpty()) {
			mDiscount = "0";
		}
		BigDecimal bdDiscount;
		try {
			bdDiscount = utils.toBigDecimal(mDiscount);
			if (bdDiscount.compareTo(BigDecimal.ZERO) < 0) {
				discountField.setError("Discount is invalid");
				return false;
			}
		} catch (Exception e) {
			bdDiscount = BigDecimal.ZERO;
			discountField.setError("Discount is invalid");
			return false;
		}
		// Allocated bills may not exceed amount plus discount: bills paying 900 with amount 800
		// and discount 50 fails because 900 is above 850.
		if (billsPaying.compareTo(bdAmount.add(bdDiscount)) > 0) {
			amountField.setError("Selected bills more than amount");
			return false;
		}
		mDiscount = bdDiscount.toString();

		final SQLiteDatabase db = settings.getWritableDatabase();

		Long entryNo = transId;
		long result = 0;
		mAmount = bdAmount.toString();
		mDiscount = bdDiscount.toString();
		ContentValues recPayment = new ContentValues();
		recPayment.put("TRANS_DATE", transDate);
		recPayment.put("PARTY_ID", partyId);
		recPayment.put("PARTY_NAME", partyNameView.getText().toString().trim());
		recPayment.put("DISC_AMT", mDiscount);
		recPayment.put("AMOUNT", mAmount);
		recPayment.put("PAY_MODE", payMode);
		recPayment.put("NOTES", notesField.getText().toString());
		recPayment.put("CHEQUE_NO", chequeNoField.getText().toString());
		recPayment.put("REF_NO", refNoField.getText().toString());
		recPayment.put("ACC_ID", accId);
		recPayment.put("ACC_NAME", accountNameView.getText().toString());
		// New vouchers get a CREATE_ON stamp in yyMMddHHmmss form and the next RECEIPT_NO or
		// PAYMENT_NO serial, which becomes VCHR_NO and is shown on screen.
		if (action.equals("New")) {
			String mCreatedOn = utils
					.formatDateTime(new Date());
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
				mCreatedOn = sdf.format(new Date());
			} catch (Exception e) {
				;
			}

			recPayment.put("CREATE_ON", mCreatedOn);
			entryNo = Long.parseLong("0");
			if (vchrType.equals("REC")) {
				entryNo = utils.nextSerialNo(
						"RECEIPT_NO", true, settings);
			} else {
				entryNo = utils.nextSerialNo(
						"PAYMENT_NO", true, settings);
			}

			recPayment.put("VCHR_TYPE", vchrType);
			vchrNoView.setText(entryNo.toString());
			recPayment.put("VCHR_NO", vchrNoView.getText().toString());
			result = db.insert("Receipt_Payment", null, recPayment);
			// On a successful insert the new row id becomes transId and action becomes "Edit", so
			// Receipt_Bills rows below point at this voucher and a second save updates instead of
			// inserting again.
			if (result > 0) {
				transId = result;
				action = "Edit";
			} else {
				Toast.makeText(getApplicationContext(), "Error In Saving",
						Toast.LENGTH_LONG).show();
				if (db.isOpen())
					db.close();
				return false;
			}
		} else {
			// Edits update the row and then delete all of this voucher's Receipt_Bills rows, so
			// the loop below re-inserts exactly the current allocations.
			recPayment.put("EDIT_ON", utils.formatDateTime(
					new Date()));

			result = db.update("Receipt_Payment", recPayment,
					"_id = ?", new String[] { transId.toString() });
			db.execSQL("Delete from " + "Receipt_Bills" + " where "
					+ "REC_ENTRY_NO" + " =" + transId);
		}

		// billCursor is the list cursor set by refreshBillList; only bills with NEW_PAY above zero
		// become Receipt_Bills rows, each keyed by transId and carrying the bill's entry number,
		// voucher number, date and paid amount.
		Cursor dbCursor = billCursor;
		if (dbCursor.getCount() > 0) {
			dbCursor.moveToFirst();
			do {
				if (utils
						.toBigDecimal(
								dbCursor.getString(dbCursor
										.getColumnIndex("NEW_PAY")))
						.compareTo(BigDecimal.ZERO) > 0) {
					ContentValues receiptBill = new ContentValues();
					receiptBill.put("REC_ENTRY_NO", transId);
					receiptBill.put("CUST_ID", partyId);
					receiptBill.put("BILL_DATE", dbCursor.getString(dbCursor
							.getColumnIndex("TRANS_DATE")));
					receiptBill.put("DOC_ENTRY_NO", dbCursor.getString(dbCursor
							.getColumnIndex("DOC_ENTRY_NO")));
					receiptBill.put("DOC_VCHR_NO", dbCursor.getString(dbCursor
							.getColumnIndex("DOC_VCHR_NO")));
					receiptBill.put("AMT_PAID", dbCursor.getString(dbCursor
							.getColumnIndex("NEW_PAY")));
					receiptBill.put("CUST_CODE", utils.getAccountCode(partyId,
							settings));
					db.insert("Receipt_Bills", null, receiptBill);
				}
			} while (dbCursor.moveToNext());
		}

		// result is the inserted row id for new vouchers or the count of updated rows for edits.
		if (result > 0) {
			Toast.makeText(getApplicationContext(), "Transaction Saved:"
					+ amountField.getText().toString().toUpperCase(),
					Toast.LENGTH_LONG).show();
			// The Has-Entries setting is created if needed and then set to "True" after each
			// successful save.
			settings.getOrCreateSetting("Has-Entries","False","Has Entries made to web backup","Boolean", 506, 0);
			settings.updateSetting("Has-Entries", "True");
			if (db.isOpen())
				db.close();
			return true;
		} else {
			Toast.makeText(getApplicationContext(), "Error In Saving",
					Toast.LENGTH_LONG).show();
			if (db.isOpen())
				db.close();
			return false;
		}
	}

	/**
	 * Removes the voucher's Receipt_Bills rows before the voucher row itself; any exception is
	 * shown as a toast, and the method returns true in every case.
	 */
	private Boolean deleteTransaction() {
		SQLiteDatabase db = settings.getReadableDatabase();
		try {
			db.execSQL("Delete from " + "Receipt_Bills" + " where "
					+ "REC_ENTRY_NO" + " =" + transId);
			db.execSQL("Delete from " + "Receipt_payment" + " where " + "_id"
					+ "=" + transId);
			Toast.makeText(this, "Receipt Deleted", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, "Error in Deleting " + e.toString(),
					Toast.LENGTH_LONG).show();
		}
		;
		db.close();
		return true;
	}


	/**
	 * Looks up the bonded device whose trimmed name matches printerName ignoring case, opens an
	 * RFCOMM socket to it and keeps its streams in the fields. Returns false with a toast when no
	 * bonded devices exist, the name does not match, or any step throws.
	 */
	private Boolean connectPrinter() {
		Boolean found = false;
		String mText = "";
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		try {
			// The enable request only starts the system prompt; the method goes on at once with
			// the adapter's current list of bonded devices.
			if (!bluetoothAdapter.isEnabled()) {
				Intent enableBluetooth = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBluetooth, 0);
			}

			Set<BluetoothDevice> pairedDevices = bluetoothAdapter
					.getBondedDevices();

			if (pairedDevices.size() > 0) {
				for (BluetoothDevice pairedDev : pairedDevices) {
					if (pairedDev.getName().trim().toUpperCase()
							.equals(printerName.toUpperCase().trim())) {
						printerDevice = pairedDev;
						found = true;
						break;
					}
				}
				if (!found) {
					mText = mText + "Specified Printer not found";
					Toast.makeText(this, mText, Toast.LENGTH_LONG).show();
					return false;
				}
			} else {
				mText = mText + "No Devices found";
				Toast.makeText(this, mText, Toast.LENGTH_LONG).show();
				return found;
			}
			UUID uuid = UUID
					.fromString("00001101-0000-1000-8000-00805F9B34FB");
			bluetoothSocket = printerDevice
					.createRfcommSocketToServiceRecord(uuid);
			// Discovery is cancelled before connect because an ongoing discovery slows down a
			// Bluetooth connection.
			bluetoothAdapter.cancelDiscovery();
			bluetoothSocket.connect();

			printerOutput = bluetoothSocket.getOutputStream();
			printerInput = bluetoothSocket.getInputStream();

		} catch (Exception e) {
			Toast.makeText(this, mText + e.toString() + "\n InitPrinter \n",
					Toast.LENGTH_LONG).show();
			closePrinter();
			return false;
		}

		return true;

	}

	/**
	 * Connects, then streams the voucher as text lines framed by mode commands, and closes the
	 * stream and socket at the end. Returns false if the connection or any write fails.
	 */
	private Boolean printBluetooth() {
		if (!connectPrinter()) {
			Toast.makeText(
					this,
					"Check your setting for Bluetooth printer name for Sales and make sure the printer is on and paired",
					Toast.LENGTH_LONG).show();
			return false;
		}

		try {
			// format and PBold are three-byte mode commands that differ only in the last byte,
			// which PBold ORs with 0x8; each section writes one of them before its text.
			byte[] format = { 27, 33, 0 };

			byte[] PrinterNormalFormat = { 27, 33, 0 };
			printerOutput.write(format);

			byte[] PBold = { 27, 33, 0 };
			PBold[2] = (byte) (PrinterNormalFormat[2] | 0x8); // Bold

			String mText;
			BigDecimal saleAmount = BigDecimal.ZERO;

			String[] payModes = { "Cash", "Cheque", "Card", "Other" };

			String mCompName = settings.getOrCreateSetting("Company_Name_Inv",
					"", "Company Name in Invoice", "String", 105, 0);
			if (mCompName.isEmpty()) {
				mCompName = settings.getOrCreateSetting("Company_Name", "",
						"Company Name", "String", 100, 0);
			}
			String mCompAdd = settings.getOrCreateSetting("Company_Add", "",
					"Company Address", "String", 101, 0);
			// Line width comes from a setting, defaulting to 32 and clamped to 32..48: "40" stays
			// 40, "20" becomes 32 and "60" becomes 48. A non-numeric value throws and ends up in
			// the catch below.
			String temp1 = settings.getOrCreateSetting("BT_PrintColSales", "32",
					"Printable Characters-2 in=32, 3 in = 48(BT Printer Sales) ",
					"String", 116, 0);
			if (temp1 == null || temp1.isEmpty()) {
				temp1 = "32";
			}
			Integer colNo = Integer.parseInt(temp1);
			if (colNo < 32) {
				colNo = 32;
			}
			if (colNo > 48) {
				colNo = 48;
			}
			mText = mCompName + "\n";
			printerOutput.write(format);
			printerOutput.write(PBold);
			printerOutput.write(mText.getBytes());

			printerOutput.write(format);
			mText = mCompAdd + "\n";
			if (!mText.trim().isEmpty()) {
				printerOutput.write(mText.getBytes());
			}

			String mHeading = "";
			printerOutput.write(format);
			printerOutput.write(PBold);
			if (vchrType.equals("REC")) {
				mHeading = settings.getOrCreateSetting("Receipt_Heading",
						"Receipt", "Header in Receipt", "String", 109, 0);
				if (mHeading.isEmpty()) {
					mHeading = "Receipt";
				}
				mHeading = mHeading.toUpperCase();
				int spacer = 0;
				// The heading is centred by padding with half the spare width: 32 columns and the
				// 7-letter "RECEIPT" give 12 leading spaces. Only the receipt heading is
				// uppercased.
				if (colNo != mHeading.length()) {
					spacer = (int) ((colNo - mHeading.length()) / 2);
				}

				mText = (utils.repeat(" ", spacer)) + (mHeading + "\n\n");
				printerOutput.write(mText.getBytes());
				printerOutput.write(format);
				printerOutput.write(("Received with thanks from M/S" + "\n")
						.getBytes());
			} else {
				mHeading = settings.getOrCreateSetting("Payment_Heading",
						"Payment", "Header in Payment", "String", 110, 0);
				if (mHeading.isEmpty()) {
					mHeading = "Payment";
				}
				int spacer = 0;
				if (colNo != mHeading.length()) {
					spacer = (colNo - mHeading.length()) / 2;
				}
				mText = (utils.repeat(" ", spacer)) + (mHeading + "\n\n");
				printerOutput.write(mText.getBytes());
				printerOutput.write(format);
				printerOutput.write(("Paid To:" + "\n").getBytes());
			}
			mText = partyNameView.getText().toString() + ","
					+ areaView.getText().toString();
			printerOutput.write((mText + "\n").getBytes());
			mText = "Date :" + dateField.getText().toString() + " VCHR #:"
					+ vchrNoView.getText().toString();
			printerOutput.write((mText + "\n").getBytes());

			// The dash rule has no newline and is exactly colNo characters wide; mText is reused
			// after the pay mode line as the closing rule.
			mText = utils.repeat("-", colNo);
			printerOutput.write(mText.getBytes());

			BigDecimal Amt = utils.toBigDecimal(amountField.getText().toString());
			String mAmount = utils.formatAmountGrouped(
					Amt, currencyName);
			mHeading = "Amount" + "    : " + mAmount;
			printerOutput.write((PBold));
			printerOutput.write((mHeading + "\n").getBytes());
			printerOutput.write(format);

			String mDisc = discountField.getText().toString();
			if (mDisc.isEmpty()) {
				mDisc = "0";
			}

			Amt = utils.toBigDecimal(mDisc);
			if (Amt.compareTo(BigDecimal.ZERO) > 0) {
				mAmount = utils.formatAmountGrouped(Amt,
						currencyName);
				mHeading = "Discount" + "  : " + mAmount;
				printerOutput.write((mHeading + "\n").getBytes());
			}

			mHeading = "Pay mode  : " + payModes[payMode];
			printerOutput.write((mHeading + "\n").getBytes());
			printerOutput.write(mText.getBytes());

			// Same balance arithmetic as in createPdf, but the amounts are printed as plain
			// numbers with Cr or Dr.
			if (showOldBalance) {
				String mBal = "Old Bal:" + oldBalance.abs().toString();
				if (oldBalance.compareTo(BigDecimal.ZERO) < 0) {
					mBal = mBal + " Cr";
				} else if (oldBalance.compareTo(BigDecimal.ZERO) > 0) {
					mBal = mBal + " Dr";
				}
				String discount = discountField.getText().toString();

				BigDecimal paymentAmt = utils
						.toBigDecimal(amountField.getText()
								.toString());
				BigDecimal discAmt = utils.toBigDecimal(discount);
				BigDecimal balanceAmt = BigDecimal.ZERO;
				if (vchrType.equals("REC")) {
					// paid with discount then it will reduce from old balance
					balanceAmt = oldBalance.subtract(paymentAmt).subtract(
							discAmt);
				} else {
					balanceAmt = oldBalance.add(paymentAmt).add(discAmt);
				}

				mBal = mBal + " Bal:" + balanceAmt.abs().toString();
				if (balanceAmt.compareTo(BigDecimal.ZERO) < 0) {
					mBal = mBal + " Cr";
				} else if (balanceAmt.compareTo(BigDecimal.ZERO) > 0) {
					mBal = mBal + " Dr";
				}
				printerOutput.write((PBold));
				printerOutput.write((mBal + "\n").getBytes());
				printerOutput.write(utils.repeat("-", colNo).getBytes());
			}

			printerOutput.write(format);

			// Sign line followed by blank lines to feed paper past the printed text.
			printerOutput.write(("Receiver Sign" + "\n").getBytes());
			printerOutput.write(("" + "\n").getBytes());
			printerOutput.write(" \n".getBytes());
			printerOutput.write(" \n".getBytes());
			printerOutput.write(" \n".getBytes());
			// Flushes, then waits one second before closing the stream and socket.
			printerOutput.flush();
			SystemClock.sleep(1000);
			printerOutput.close();
			bluetoothSocket.close();
		} catch (Exception e) {
			Toast.makeText(this, e.toString() + "\nException BTPrint \n",
					Toast.LENGTH_LONG).show();
			closePrinter();
			return false;
		}
		return true;
	}

	/**
	 * Closes the output stream and socket if they exist, ignoring close errors; the null checks
	 * let it run even when the connection never opened.
	 */
	private void closePrinter() {
		try {
			if (printerOutput != null)
				printerOutput.close();
		} catch (IOException e) {
		}
		try {
			if (bluetoothSocket != null)
				bluetoothSocket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Prints the same voucher layout through the USB controller. It tries six vendor and product
	 * id pairs in order and uses the first device found. Returns false when no device is found,
	 * when permission is still missing after the request, or when sending throws.
	 */
	private Boolean printUsb() {
		UsbPrinterController usbPrint = new UsbPrinterController(this, usbHandler);
		int[][] USBDevID = new int[6][2];
		USBDevID[0][0] = 1157;
		USBDevID[0][1] = 30017;
		USBDevID[1][0] = 7344;
		USBDevID[1][1] = 3;
		USBDevID[2][0] = 1155;
		USBDevID[2][1] = 22336;
		USBDevID[3][0] = 1171;
		USBDevID[3][1] = 34656;
		USBDevID[4][0] = 1046;
		USBDevID[4][1] = 20497;
		USBDevID[5][0] = 1046;
		USBDevID[5][1] = 43707;
		UsbDevice ticketUsbPrinterDev = null;
		usbPrint.close();
		for (int i = 0; i < 6; i++) {
			ticketUsbPrinterDev = usbPrint.getDevice(USBDevID[i][0],
					USBDevID[i][1]);
			if (ticketUsbPrinterDev != null) {
				break;
			}
		}

		if (ticketUsbPrinterDev != null) {
			if (!usbPrint.hasPermission(ticketUsbPrinterDev)) {
				usbPrint.requestPermission(ticketUsbPrinterDev);
			} else {
				Toast.makeText(getApplicationContext(),
						"obtaining USB device access permissions success",
						Toast.LENGTH_SHORT).show();
			}

			// Permission is checked again right after the request; if it is still missing, nothing
			// is printed on this attempt.
			if (!usbPrint.hasPermission(ticketUsbPrinterDev)) {
				return false;
			}
		} else {
			Toast.makeText(getApplicationContext(),
					"obtaining USB device access failed", Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		try {
			byte[] format = { 27, 33, 0 };
			byte[] PrinterNormalFormat = { 27, 33, 0 };

			byte[] PBold = { 27, 33, 0 };
			PBold[2] = (byte) (PrinterNormalFormat[2] | 0x8); // Bold

			String mText, mCompName, mCompAdd;
			BigDecimal saleAmount = BigDecimal.ZERO;

			String[] payModes = { "Cash", "Cheque", "Card", "Other" };

			mCompName = settings.getOrCreateSetting("Company_Name_Inv", "",
					"Company Name in Invoice", "String", 105, 0);
			if (mCompName.isEmpty()) {
				mCompName = settings.getOrCreateSetting("Company_Name", "",
						"Company Name", "String", 100, 0);
			}

			mCompAdd = settings.getOrCreateSetting("Company_Add", "",
					"Company Address", "String", 101, 0);
			String temp1 = settings.getOrCreateSetting(
					"BT_PrintColSales",
					"32",
					"Printable Characters-2 in=32, 3 in = 48(BT Printer Sales) ",
					"String", 116, 0);
			if (temp1 == null || temp1.isEmpty()) {
				temp1 = "32";
			}
			Integer colNo = Integer.parseInt(temp1);
			if (colNo < 32) {
				colNo = 32;
			}
			if (colNo > 48) {
				colNo = 48;
			}

			// Each text line is sent with sendText, without explicit newlines; mode bytes go
			// through sendBytes ahead of the text they apply to.
			usbPrint.sendBytes(format, ticketUsbPrinterDev);

			usbPrint.sendBytes(PBold, ticketUsbPrinterDev);
			usbPrint.sendText(mCompName, "US-ASCII", ticketUsbPrinterDev);

			usbPrint.sendBytes(format, ticketUsbPrinterDev);
			if(!mCompAdd.trim().isEmpty()) {
				usbPrint.sendText(mCompAdd, "US-ASCII", ticketUsbPrinterDev);
			}
			// Heading
			usbPrint.sendBytes(format, ticketUsbPrinterDev);
			usbPrint.sendBytes(PBold, ticketUsbPrinterDev);
			String mHeading;
			if (vchrType.equals("REC")) {
				mHeading = settings.getOrCreateSetting("Receipt_Heading",
						"Receipt", "Header in Receipt", "String", 109, 0);
				if (mHeading.isEmpty()) {
					mHeading = "Receipt";
				}
				mHeading = mHeading.toUpperCase();
				int spacer = 0;
				if (colNo != mHeading.length()) {
					spacer = (int) ((colNo - mHeading.length()) / 2);
				}
				mText = utils.repeat(" ", spacer) + mHeading;
				usbPrint.sendText(mText, "US-ASCII", ticketUsbPrinterDev);

				usbPrint.sendBytes(format, ticketUsbPrinterDev);
				usbPrint.sendText("Received with thanks from M/S", "US-ASCII",
						ticketUsbPrinterDev);
			} else {
				mHeading = settings.getOrCreateSetting("Payment_Heading",
						"Payment", "Header in Payment", "String", 110, 0);
				if (mHeading.isEmpty()) {
					mHeading = "Payment";
				}

				int spacer = 0;
				if (colNo != mHeading.length()) {
					spacer = (colNo - mHeading.length()) / 2;
				}

				mText = utils.repeat(" ", spacer) + mHeading;
				usbPrint.sendText(mText, "US-ASCII", ticketUsbPrinterDev);

				usbPrint.sendBytes(format, ticketUsbPrinterDev);
				usbPrint.sendText("Paid To:", "US-ASCII", ticketUsbPrinterDev);
			}

			mText = partyNameView.getText().toString() + ","
					+ areaView.getText().toString();
			usbPrint.sendText(mText, "US-ASCII", ticketUsbPrinterDev);
			mText = "Date :" + dateField.getText().toString() + " VCHR #:"
					+ vchrNoView.getText().toString();
			usbPrint.sendText(mText, "US-ASCII", ticketUsbPrinterDev);

			// mText keeps the dash rule so it can be sent again after the pay mode line.
			mText = utils.repeat("-", colNo);
			usbPrint.sendText(mText, "US-ASCII", ticketUsbPrinterDev);

			BigDecimal Amt = utils.toBigDecimal(amountField.getText().toString());
			String mAmount = utils.formatAmountGrouped(
					Amt, currencyName);
			mHeading = "Amount" + "    : " + mAmount;
			usbPrint.sendBytes(PBold, ticketUsbPrinterDev);
			usbPrint.sendText(mHeading, "US-ASCII", ticketUsbPrinterDev);
			usbPrint.sendBytes(format, ticketUsbPrinterDev);

			String mDisc = discountField.getText().toString();
			if (mDisc.isEmpty()) {
				mDisc = "0";
			}

			Amt = utils.toBigDecimal(mDisc);
			if (Amt.compareTo(BigDecimal.ZERO) > 0) {
				mAmount = utils.formatAmountGrouped(Amt,
						currencyName);
				mHeading = "Discount" + "  : " + mAmount;
				usbPrint.sendText(mHeading, "US-ASCII", ticketUsbPrinterDev);
			}

			mHeading = "Pay mode  : " + payModes[payMode];
			usbPrint.sendText(mHeading, "US-ASCII", ticketUsbPrinterDev);

			usbPrint.sendText(mText, "US-ASCII", ticketUsbPrinterDev);

			// Same old and new balance lines as in the Bluetooth printout.
			if (showOldBalance) {
				String mBal = "Old Bal:" + oldBalance.abs().toString();
				if (oldBalance.compareTo(BigDecimal.ZERO) < 0) {
					mBal = mBal + " Cr";
				} else if (oldBalance.compareTo(BigDecimal.ZERO) > 0) {
					mBal = mBal + " Dr";
				}
				String discount = discountField.getText().toString();

				BigDecimal paymentAmt = utils
						.toBigDecimal(amountField.getText()
								.toString());
				BigDecimal discAmt = utils.toBigDecimal(discount);
				BigDecimal balanceAmt = BigDecimal.ZERO;
				if (vchrType.equals("REC")) {
					// paid with discount then it will reduce from old balance
					balanceAmt = oldBalance.subtract(paymentAmt).subtract(
							discAmt);
				} else {
					balanceAmt = oldBalance.add(paymentAmt).add(discAmt);
				}

				mBal = mBal + " Bal:" + balanceAmt.abs().toString();
				if (balanceAmt.compareTo(BigDecimal.ZERO) < 0) {
					mBal = mBal + " Cr";
				} else if (balanceAmt.compareTo(BigDecimal.ZERO) > 0) {
					mBal = mBal + " Dr";
				}
				usbPrint.sendBytes(PBold, ticketUsbPrinterDev);
				usbPrint.sendText(mBal, "US-ASCII", ticketUsbPrinterDev);
				usbPrint.sendText(utils.repeat("-", colNo), "US-ASCII",
						ticketUsbPrinterDev);
			}

			usbPrint.sendBytes(format, ticketUsbPrinterDev);

			mText = "Receiver Sign";
			usbPrint.sendText(mText, "US-ASCII", ticketUsbPrinterDev);

			mText = "";
			usbPrint.sendText(mText, "US-ASCII", ticketUsbPrinterDev);
			mText = "  ";
			usbPrint.sendText(mText, "US-ASCII", ticketUsbPrinterDev);
			usbPrint.sendText(mText, "US-ASCII", ticketUsbPrinterDev);
			usbPrint.sendText(mText, "US-ASCII", ticketUsbPrinterDev);
			usbPrint.close();
		} catch (Exception e) {
			Toast.makeText(this, e.toString() + "\nException USB Print",
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Message handler passed to the USB controller; message 0 shows a permission success toast and
	 * all other messages are ignored.
	 */
	private final Handler usbHandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
				case 0:
					Toast.makeText(getApplicationContext(),
							"obtaining USB device access permissions success",
							Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * Shows one row per temporary bill: date plus bill number, open balance from the INVBAL
	 * column, current allocation from NEW_PAY, and a hidden _id that the item click listener reads
	 * back.
	 */
	private class BillListAdapter extends CursorAdapter {
		SmartLinkHelper helpers = new SmartLinkHelper();

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView descText = (TextView) view.findViewById(R.id.tvDesc);
			TextView idText = (TextView) view.findViewById(R.id.BillID);
			TextView tvBalance = (TextView) view.findViewById(R.id.tvBalance);
			TextView tvAmtPaid = (TextView) view.findViewById(R.id.tvAmtPaid);

			String balance = cursor.getString(cursor
					.getColumnIndexOrThrow("INVBAL"));
			tvAmtPaid.setText(cursor.getString(cursor
					.getColumnIndexOrThrow("NEW_PAY")));

			tvBalance.setText(balance);

			Long billDate = cursor.getLong(cursor
					.getColumnIndexOrThrow("TRANS_DATE"));
			descText.setText(helpers.formatLongDate(billDate) + " Bill#:"
					+ cursor.getString(cursor
					.getColumnIndexOrThrow("DOC_VCHR_NO")));
			idText.setText(cursor.getString(cursor
					.getColumnIndexOrThrow("_id")));
			// Hidden rather than gone, so the view still exists for the click listener to look up.
			idText.setVisibility(View.INVISIBLE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(
					R.layout.bill_list_recinv, parent, false);
		}

		private BillListAdapter(Context context, Cursor c) {
			super(context, c, 0);
		}
	}

	/**
	 * Shows a progress dialog, rebuilds the temporary bill table off the UI thread, then dismisses
	 * the dialog and refreshes the list on the UI thread. progressDialog is a shared field, so it
	 * refers to the dialog of the most recently started task.
	 */
	private class LoadBillsTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// partyId must be numeric here, or parseInt throws in the background thread.
			Integer custId = Integer.parseInt(partyId);
			buildBillTable(custId, settings, tempTableName,
					tempDatabase, transId);
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			refreshBillList(tempTableName);

		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(RecNpay.this, "",
					"Loading Bills,please wait...");
		}

		@Override
		protected void onProgressUpdate(String... text) {
		}
	}

	/**
	 * Runs two queries on the temporary table: one for totals, which sets billsPaying and the
	 * summary text, and one for the rows, which becomes billCursor and the adapter cursor. The
	 * list's scroll position is saved before and restored after the adapter is reset.
	 */
	private void refreshBillList(String tableName) {
		SQLiteDatabase db;
		db = tempDatabase.getReadableDatabase();
		// Two bills of 1000 and 500 with OLD_PAY 200 and 0 and NEW_PAY 300 and 0 give billsPaying
		// 300 and a total open amount of 1300.
		billCursor = db.rawQuery("select sum(NEW_PAY) as TOTPAY,sum(amount-OLD_PAY) as TotBal from  "
				+ tableName, null);
		billsPaying = BigDecimal.ZERO;
		TextView tv;
		tv = (TextView) findViewById(R.id.tvBilTot);
		BigDecimal totBills = BigDecimal.ZERO;
		if (billCursor.moveToFirst()) {
			billsPaying = utils.toBigDecimal(billCursor
					.getString(0));
			totBills = utils.toBigDecimal(billCursor
					.getString(1));
		}
		tv.setText("Bills(paying): " + (billsPaying.toString())
				+ "\nBills(Total): " + totBills.toString());
		// The totals cursor is closed before billCursor is reassigned; changeCursor then closes
		// the previous list cursor.
		billCursor.close();
		billCursor = db.rawQuery("select *, amount-OLD_PAY as INVBAL from  "
				+ tableName + " order by TRANS_DATE", null);
		// First visible index and its pixel offset are captured so setSelectionFromTop can put the
		// list back where the user left it after setAdapter.
		int index = billList.getFirstVisiblePosition();
		View v = billList.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		billAdapter.changeCursor(billCursor);
		billList.setAdapter(billAdapter);

		billList.setSelectionFromTop(index, top);
	}

	/**
	 * Drops and recreates the temporary table, copies the customer's sales with sale_mode 1 into
	 * it, adds up earlier allocations into OLD_PAY or NEW_PAY, then removes bills already fully
	 * covered by other vouchers. Sales are read through the activity's settings helper.
	 */
	public boolean buildBillTable(Integer custId,
			SmartLinkDatabaseHelper sqlDb, String tableName,
			PhotoDbHelper tempDb, Long recPayId) {
		SQLiteDatabase db = settings.getReadableDatabase();
		SQLiteDatabase tempdb = tempDb.getWritableDatabase();
		tempdb.execSQL("Drop table if exists " + tableName);
		tempdb.execSQL("Create table "
				+ tableName
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT , TRANS_DATE LONG,DOC_ENTRY_NO INTEGER,DOC_VCHR_NO VARCHAR(15), AMOUNT  DECIMAL(12,3), OLD_PAY  DECIMAL(12,3), NEW_PAY DECIMAL(12,3))");
		tempdb.execSQL("CREATE INDEX IF NOT EXISTS idx_salsubpid ON "
				+ tableName + "(DOC_ENTRY_NO)");
		// Bill amount is the sales amount plus extra charges and tax, minus discount and cash
		// tendered.
		Cursor cursor = db
				.rawQuery(
						"select _id,BILL_DATE,BILL_NO,Amount+add_charges-disc_amt+tax_amt-cash_tend as AMOUNT"
								+ " from sales where sale_mode=1 and Cust_id="
								+ custId + " order by bill_date", null);
		while (cursor.moveToNext()) {
			ContentValues billList = new ContentValues();
			billList.put("TRANS_DATE", cursor.getLong(cursor
					.getColumnIndex("BILL_DATE")));
			billList.put("DOC_ENTRY_NO", cursor.getString(cursor
					.getColumnIndex("_id")));
			billList.put("DOC_VCHR_NO", cursor.getString(cursor
					.getColumnIndex("BILL_NO")));
			billList.put("AMOUNT", cursor.getString(cursor
					.getColumnIndex("AMOUNT")));
			billList.put("OLD_PAY", 0);
			billList.put("NEW_PAY", 0);
			tempdb.insert(tableName, null, billList);

		}
		cursor.close();
		cursor = db.rawQuery("select * from " + "Receipt_Bills"
				+ " where  Cust_id=" + custId, null);
		while (cursor.moveToNext()) {
			// Allocations made by the voucher being edited go to NEW_PAY and all others to
			// OLD_PAY; for a new voucher recPayId is 0, so only rows with REC_ENTRY_NO 0 count as
			// NEW_PAY.
			if (cursor.getLong(cursor.getColumnIndex("REC_ENTRY_NO")) == recPayId) {
				tempdb.execSQL("update "
						+ tableName
						+ " set NEW_PAY=NEW_PAY+"
						+ cursor.getString(cursor.getColumnIndex("AMT_PAID"))
						+ " where DOC_ENTRY_NO="
						+ cursor.getString(cursor.getColumnIndex("DOC_ENTRY_NO")));
			} else {
				tempdb.execSQL("update "
						+ tableName
						+ " set OLD_PAY=OLD_PAY+"
						+ cursor.getString(cursor.getColumnIndex("AMT_PAID"))
						+ " where DOC_ENTRY_NO="
						+ cursor.getString(cursor.getColumnIndex("DOC_ENTRY_NO")));
			}
		}
		cursor.close();
		// A bill of 1000 with 1000 already paid by other vouchers is removed; one with 700 paid
		// elsewhere and 300 from this voucher stays, with an open balance of 300.
		tempdb.execSQL("delete from " + tableName + " where amount <=OLD_PAY");
		// The temporary database is closed here; refreshBillList opens it again through the
		// helper.
		tempdb.close();

		return true;
	}

	/**
	 * Setting a null cursor makes the adapter close the last bill cursor before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy() {
		billAdapter.changeCursor(null);
		super.onDestroy();
	}
}
