/*
 * Records one traceability transaction for the lot or serial number held in shared preferences. It
 * builds a form whose fields depend on the chosen transaction type, keeps a draft of it in the
 * local database, and submits it to the server as JSON. On first window focus it loads the saved
 * draft and draws the top section; for a shipment it fetches the partner list on a worker thread
 * before drawing the rest. Submission is a chain: field checks, an optional GPS fix, an optional
 * image upload, then JSON building and posting on a worker thread, with worker results returned to
 * the main thread through mHandler. Views are found again by fixed numeric ids, so DrawForm, Save,
 * CheckFields and MakeJSON must agree on which id holds which value.
 */
package com.lanvelix.SharedTraceability;

import GoogleDrive.GoogleDrive_2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.DateManager;
import com.lanvelix.common.FilesManager;
import com.lanvelix.common.GPSLocationListener;
import com.lanvelix.common.GPSLocationManager;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.convertStreamToString;
import com.lanvelix.common.Utilities;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.util.ArrayList;
import java.util.HashMap;

public class Transaction extends Activity implements
		android.view.View.OnClickListener, OnItemSelectedListener, GPSLocationListener {

	/**
	 * Action and package set on the explicit scan intent in doScan, together with the scan-mode
	 * extra.
	 */
	private static final String SCANNER = "com.google.zxing.client.android.SCAN";
	private static final String PACKAGE = "com.lanvelix.SharedTraceability";
	private static final String SCAN_MODE = "SCAN_MODE";

	/**
	 * Preferences file "QRIPrefs", which supplies the product id, type, name and quantity, the
	 * server URL, account and login data, and the feature flags in program_version; it also
	 * carries the scan tag, permission request code and list action between callbacks.
	 */
	SharedPreferences prefs;

	/**
	 * Opened in onCreate or onStart and closed in onStop or onDestroy; the worker threads for
	 * partners, images and submission also use it.
	 */
	private DataBaseHelper db;

	LinearLayout mainLayout;

	/**
	 * Shared by every QR button next to an edit field. The button id is written to preferences
	 * before scanning so that onActivityResult, which arrives later, can find the edit field
	 * (button id minus one) to fill.
	 */
	private View.OnClickListener qrlistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			Editor editor = prefs.edit();
			editor.putInt("ScanTag", id);
			editor.commit();
			doScan();
		}
	};

	String productID;
	String productType;

	/**
	 * Index into transactions, and it also selects which fields DrawForm, Save, CheckFields and
	 * MakeJSON handle: 0 produce/receive, 1 transfer, 2 ship, 3 add to assembly, 4 remove from
	 * assembly, 5 split, 6 observations.
	 */
	int selTransaction;
	ArrayList<String> transactions;

	/**
	 * Parallel lists of partner names and ids, index-aligned with the partner spinner. They stay
	 * null until GetPartners succeeds, and a null value is what triggers a fetch when Ship is
	 * selected.
	 */
	ArrayList<String> properties;
	ArrayList<String> properties_id;

	/**
	 * Partner picked in spinner 4. Both are empty when "N/A" is selected; for receive/ship
	 * MakeJSON may fill the name from the outside vendor field.
	 */
	String channel_partner;
	String channel_partner_id;

	/**
	 * Row from trans_data holding the saved draft for this product, or null when there is none;
	 * DrawTop and DrawForm take default field values from it by column index.
	 */
	String[] curValues;
	/**
	 * Makes the form-building in onWindowFocusChanged run only once, even though the window gains
	 * focus again after each child screen or dialog.
	 */
	boolean first_time;

	/**
	 * Created on the main thread in onCreate, so the runnables that worker threads post to it run
	 * on the main thread, where they can touch views and dialogs.
	 */
	Handler mHandler;
	/**
	 * Non-null while a progress dialog is up for a fetch or submission. SubmitData, onItemSelected
	 * and onStop check it to avoid starting work twice or closing the database under a worker.
	 */
	CustProgress pDialog;
	/**
	 * Written by worker-thread steps and read by their main-thread completion handlers. An empty
	 * string means the step succeeded.
	 */
	String error;

	GPSLocationManager locationManager;
	double latitude;
	double longitude;
	String city;

	/**
	 * Created lazily by DoSendImages. Its filedata map, from local file to uploaded id, is read by
	 * MakeJSON for the signature and image entries.
	 */
	GoogleDrive_2 gd;
	String signature_file;

	/**
	 * Set on every onStart so onStop saves the draft. TransactionDone clears it so that a
	 * successful submission is not written back as a new draft.
	 */
	boolean need_insert;
	/**
	 * Guards against a second submission while the location, upload and post chain is running.
	 * Each failure path resets it so the user can retry.
	 */
	boolean submit_clicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Values from this preferences file decide which product the screen works on, so they must
		// be written before this activity starts.
		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout2);
		
	    Button b = (Button) findViewById(R.id.back_button2);
	    b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Transaction.this.finish();
			}
	    });

		db = new DataBaseHelper(this);
		db.openDatabase();

		productID = prefs.getString("productID", "");
		productType = prefs.getString("productType", "");

		// Only Produce / Receive is offered for a new product, so index 0 is always valid;
		// FillData may later replace the index with the one from a saved draft.
		selTransaction = 0;
		transactions = new ArrayList<String>();

		transactions.add("Produce / Receive");
		if (productType.equals("existing")) {
			transactions.add("Transfer");
			transactions.add("Ship / Dispose");
			transactions.add("Add To Assembly");
			transactions.add("Remove From Assembly");
			transactions.add("Split/Convert");
			transactions.add("Record Observations");
		}
		curValues = null;
		properties = null;
		properties_id = null;
		first_time = true;
		latitude = 0;
		longitude = 0;
		city = "";
		locationManager = null;
		gd = null;
		signature_file = "";
		need_insert = false;
		channel_partner = "";
		channel_partner_id = "";
		submit_clicked = false;

		mHandler = new Handler();
	}

	@Override
	public void onStart() {
		if (db == null) {
			db = new DataBaseHelper(this);
			db.openDatabase();
		}
		need_insert = true;
		super.onStart();
	}

	/**
	 * Saves the form as a draft whenever the screen leaves view, including when a child screen
	 * such as TransLists or SignatureActivity opens, so typed values survive being rebuilt from
	 * curValues.
	 */
	@Override
	public void onStop() {
		// While pDialog is up a worker thread uses db, or is about to: db stays open until onDestroy.
		if (need_insert && pDialog == null)
			Save();
		if (db != null && pDialog == null) {
			db.closeDatabase();
			db = null;
		}
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && first_time) {
			first_time = false;
			FillData();
			DrawTop();
			// A saved Ship draft needs the partner list before the form can be drawn, so the form
			// is drawn later by PartnersDone; every other type is drawn at once.
			if (selTransaction == 2 && properties == null) {
				pDialog = new CustProgress(this);
				pDialog.setMessage("Getting Partners....");
				pDialog.showDialog();
				Thread thread = new Thread() {
					@Override
					public void run() {
						GetPartners();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								pDialog.dismissDialog();
								pDialog = null;
								PartnersDone();
							}
						});
					}
				};
				thread.start();
			} else
				DrawForm();
		}
	}

	/**
	 * Runs on a worker thread. On success it sets properties and properties_id; on a network or
	 * parse failure it sets error and leaves both lists null, so choosing Ship again retries the
	 * fetch.
	 */
	private void GetPartners() {
		error = "";
		String app_url = prefs.getString("EnterCodeURL", "");
		if (!app_url.startsWith("http"))
			app_url = "http://www.tracking-server.example:8180";
		String connURL = app_url + "/SharedTraceability/get_channel_companies?ID="
			+ prefs.getString("account_id", "");
			
		PostXML post = new PostXML(connURL, null, "form");
		try {
			post.post();
		} catch (Exception e) {
			post.disconnect();
			error = "Error getting partners info from the server...: "
					+ e.getMessage();
			return;
		}
		MultiRecordHandler h = new MultiRecordHandler("record");
		GenericParser p = new GenericParser(post.in, h);
		try {
			p.parse();
		} catch (Exception e) {
			post.disconnect();
			error = "Error parsing server response...: " + e.getMessage();
			return;
		}
		post.disconnect();
		properties = new ArrayList<String>();
		properties_id = new ArrayList<String>();
		// A server-reported error leaves the lists empty rather than null. DrawForm then shows no
		// partner spinner, and no further fetch is attempted.
		if (h.error.trim().length() > 0)
			return;
		int sz = h.list.size();
		// Position 0 is an "N/A" entry with an empty id, so a selection of 0 means no partner. For
		// example, two valid records give ["N/A", A, B] with ids ["", idA, idB]. Records missing a
		// name or ID are skipped from both lists together, which keeps them aligned.
		if (sz > 0) {
			properties.add("N/A");
			properties_id.add("");
			for (int i = 0; i < sz; i++) {
				HashMap<String, String> map = h.list.get(i);
				String name = map.get("name");
				String id = map.get("ID");
				if (name != null && id != null) {
					properties.add(name.trim());
					properties_id.add(id.trim());
				}
			}
		}
	}

	/**
	 * Runs on the main thread after the fetch. On failure it only shows the alert, so the form
	 * below the top section stays undrawn until another type is picked.
	 */
	private void PartnersDone() {
		if (!error.equals("")) {
			new ShowAlert().alert(error, this, mainLayout);
			return;
		}
		DrawForm();
	}

	/**
	 * Loads the saved draft for this product id and type into curValues, and its saved transaction
	 * index (column 2) into selTransaction. A database exception leaves both at their onCreate
	 * defaults.
	 */
	private void FillData() {
		// an existing item should not keep any data stored for it as a new
		// item
		if (productType.equals("existing")) {
			try {
				String sql = "delete from trans_details where productID="
						+ DatabaseUtils.sqlEscapeString(productID) + " and product_type=\"new\"";
				db.doUpdate(sql);
				sql = "delete from trans_data where productID=" + DatabaseUtils.sqlEscapeString(productID)
						+ " and product_type=\"new\"";
				db.doUpdate(sql);
			} catch (Exception e) {
				return;
			}
		}
		try {
			String sql = "select * from trans_data where productID="
					+ DatabaseUtils.sqlEscapeString(productID) + " and product_type=" + DatabaseUtils.sqlEscapeString(productType);
			db.doSearch(sql);
			String[] data = db.getResult();
			if (data != null) {
				curValues = data;
				selTransaction = Integer.parseInt(data[2]);
			}
			db.closeCursor();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Adds exactly five views (title, label, type spinner with id 2, label, notes edit with id 3);
	 * DrawForm relies on this count when it clears the lower form.
	 */
	private void DrawTop() {
		DrawTitle("Lot / Serial #: " + productID);
		DrawLabel("SELECT TRANSACTION TYPE: ");
		DrawSpinner(2, transactions, selTransaction);
		DrawLabel("TRANSACTION NOTES: ");
		DrawEdit(3, curValues != null ? curValues[4] : "", false, false);
	}

	/**
	 * Rebuilds everything below the top section for the current selTransaction. It is called each
	 * time the type spinner changes, so it first removes every child after the first five.
	 */
	private void DrawForm() {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(dip(this, 15), dip(this, 10), dip(this, 15),
				dip(this, 10));

		// With DrawTop's five views at indexes 0 to 4, this removes the old lower form without
		// touching the type spinner or the notes field.
		while (mainLayout.getChildCount() > 5)
			mainLayout.removeViewAt(5);

		// The partner spinner appears only when the list holds at least one entry ("N/A" plus
		// partners). The saved partner name in column 6 is matched from position 1 so that "N/A"
		// stays the default when nothing matches.
		if (selTransaction == 2 && properties != null && properties.size() > 0) {
			DrawClarifyingText("If you are shipping an item to the channel partner, please select a partner from the list.");
			DrawLabel("CHANNEL PARTNER: ");
			int selItem = 0;
			if (curValues != null)
				for (int i = 1; i < properties.size(); i++) {
					String name = properties.get(i);
					if (curValues[6].equals(name)) {
						selItem = i;
						break;
					}
				}
			DrawSpinner(4, properties, selItem);
		}
		if (selTransaction == 0 || selTransaction == 2) {
			DrawClarifyingText("If you are receiving an item or shipping outside of the network, optionally enter outside vendor / customer.");
			DrawLabel("OUTSIDE VENDOR / CUSTOMER: ");
			// Edit ids set here are read back by Save, CheckFields and MakeJSON: 6 outside vendor,
			// 8 process step, 10/12/14 assembly lot, description and qty, 15 assembly to remove
			// from, and 17 item qty. Fields drawn with a QR button take the next id for that
			// button.
			DrawEdit(6, curValues != null ? curValues[7] : "", true, false);
		} else if (selTransaction == 1) {
			DrawClarifyingText("Record a transfer of an item within the company, to the next production step or to a different location.");
			DrawLabel("LOCATION / PROCESS STEP: ");
			DrawEdit(8, curValues != null ? curValues[8] : "", true, false);
		} else if (selTransaction == 3) {
			DrawClarifyingText("Record adding this item to an assembly. If assembly does not exist it will be created.");
			DrawLabel("ASSEMBLY LOT / SERIAL NUMBER (*): ");
			String def_val = "";
			if (curValues != null)
				def_val = curValues[9];
			DrawEdit(10, def_val, true, false);
			DrawLabel("ASSEMBLY DESCRIPTION: ");
			// With no draft, the description defaults to def_val, which is empty too in that case;
			// with a draft it comes from column 10.
			DrawEdit(12, curValues != null ? curValues[10] : def_val, true,
					false);
			DrawClarifyingText("Optionally enter quantity for a new assembly.");
			DrawLabel("QTY: ");
			DrawEdit(14, curValues != null ? curValues[11] : "1", false, true);
		} else if (selTransaction == 4) {
			DrawClarifyingText("Record removing this item from an assembly.");
			DrawLabel("ASSEMBLY LOT / SERIAL NUMBER (*): ");
			DrawEdit(15, curValues != null ? curValues[12] : "", true, false);
		} else if (selTransaction == 5) {
			DrawClarifyingText("Record converting / splitting this item into the different items. Click the button below to enter new items lot numbers / qty.");
			Button b = new Button(this);
			b.setLayoutParams(param);
			b.setPadding(15, 15, 15, 15);
			b.setText("NEW ITEMS LOT NUMBERS / QTY");
			b.setBackgroundColor(getResources().getColor(R.color.darkblue));
			b.setTextColor(getResources().getColor(R.color.white));
			b.setTextSize(16);
			b.setOnClickListener(this);
			b.setId(500);
			mainLayout.addView(b);
		}
		// Transfer and observations have no item quantity field. CheckFields and MakeJSON skip
		// field 17 for exactly these two types.
		if (selTransaction != 1 && selTransaction != 6) {
			DrawClarifyingText("If applicable, enter qty. Leave this field blank if you do not want to track quantity, or for all available quantity.");
			DrawLabel("QTY: ");
			DrawEdit(17, curValues != null ? curValues[13] : "", false, true);
		}

		DrawClarifyingText("Please click a button below to record any additional data / observations for this transaction.");
		Button b = new Button(this);
		b.setLayoutParams(param);
		b.setPadding(15, 15, 15, 15);
		b.setText("ADDITIONAL DATA / OBSERVATIONS");
		b.setBackgroundColor(getResources().getColor(R.color.darkblue));
		b.setTextColor(getResources().getColor(R.color.white));
		b.setTextSize(16);
		b.setOnClickListener(this);
		b.setId(501);
		mainLayout.addView(b);

		String version = prefs.getString("program_version", "");
		// The third character of program_version acts as a feature flag: when it is '1', the image
		// and signature buttons are shown here and SubmitData uploads images before posting.
		if (version.length() >= 3 && version.charAt(2) == '1') {
			// attachments allowed
			DrawClarifyingText("Please use buttons below to add image(s) to this transaction and / or capture a signature.");
			b = new Button(this);
			b.setLayoutParams(param);
			b.setPadding(15, 15, 15, 15);
			b.setText("ADD IMAGE(S)");
			b.setBackgroundColor(getResources().getColor(R.color.darkblue));
			b.setTextColor(getResources().getColor(R.color.white));
			b.setTextSize(16);
			b.setOnClickListener(this);
			b.setId(502);
			mainLayout.addView(b);

			b = new Button(this);
			b.setLayoutParams(param);
			b.setPadding(15, 15, 15, 15);
			b.setText("CAPTURE SIGNATURE");
			b.setBackgroundColor(getResources().getColor(R.color.darkblue));
			b.setTextColor(getResources().getColor(R.color.white));
			b.setTextSize(16);
			b.setOnClickListener(this);
			b.setId(503);
			mainLayout.addView(b);
		}

		DrawClarifyingText("When you are done, click button below to submit transaction.");
		b = new Button(this);
		b.setLayoutParams(param);
		b.setPadding(15, 15, 15, 15);
		b.setText("SUBMIT TRANSACTION");
		b.setBackgroundColor(getResources().getColor(R.color.black));
		b.setTextColor(getResources().getColor(R.color.white));
		b.setTextSize(16);
		b.setOnClickListener(this);
		b.setId(504);
		mainLayout.addView(b);
	}

	private void DrawClarifyingText(String text) {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(dip(this, 1), dip(this, 1), dip(this, 1), dip(this, 2));

		TextView t = new TextView(this);
		t.setPadding(1, 1, 1, 1);
		t.setTextAppearance(this, R.style.CommentText);
		t.setText(text);
		t.setLayoutParams(param);
		mainLayout.addView(t);
	}

	private void DrawLabel(String text) {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(dip(this, 1), dip(this, 1), dip(this, 1), dip(this, 2));

		TextView t = new TextView(this);
		t.setText(text);
		t.setPadding(1, 1, 1, 1);
		t.setTextAppearance(this, R.style.FormLabel);
		t.setLayoutParams(param);
		mainLayout.addView(t);
	}

	private void DrawTitle(String text) {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(dip(this, 1), dip(this, 5), dip(this, 1), dip(this, 10));

		TextView t = new TextView(this);
		t.setText(text);
		t.setPadding(1, 1, 1, 1);
		t.setTextAppearance(this, R.style.CategoryTitle);
		t.setLayoutParams(param);
		mainLayout.addView(t);
	}

	/**
	 * The transaction-type spinner (id 2) and the partner spinner (id 4) both report to this
	 * activity's onItemSelected, which tells them apart by id.
	 */
	private void DrawSpinner(int tid, ArrayList list, int sel_item) {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(dip(this, 1), dip(this, 1), dip(this, 1), dip(this, 20));

		Spinner s = new Spinner(this);
		s.setId(tid);
		s.setLayoutParams(param);

		mainLayout.addView(s);

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_dropdown_item2, list);
		dataAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item3);
		s.setAdapter(dataAdapter);
		// setSelection here can itself trigger onItemSelected once the spinner is laid out, so
		// that handler also handles the initial selection.
		s.setSelection(sel_item);
		s.setOnItemSelectedListener(this);
	}

	/**
	 * Draw edit field
	 */
	private void DrawEdit(int ed_id, String default_value, boolean withQR,
			boolean numeral) {
		LinearLayout.LayoutParams param_ed = new LinearLayout.LayoutParams(0,
				dip(this, 40), 1.0f);
		param_ed.setMargins(dip(this, 0), dip(this, 1), dip(this, 2),
				dip(this, 20));

		LinearLayout.LayoutParams param_bt = new LinearLayout.LayoutParams(
				dip(this, 27), dip(this, 27));
		param_bt.setMargins(dip(this, 2), dip(this, 9), dip(this, 2),
				dip(this, 3));

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dip(this, 40));
		param.setMargins(dip(this, 1), dip(this, 1), dip(this, 2), dip(this, 20));

		LinearLayout.LayoutParams param_l = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param_l.setMargins(dip(this, 1), dip(this, 1), dip(this, 1),
				dip(this, 20));

		EditText e = new EditText(this);
		e.setId(ed_id);
		e.setTextAppearance(this, R.style.FormEdit);
		e.setBackgroundResource(R.drawable.textfield_bg);
		e.setText(default_value);
		if (!withQR) {
			e.setLayoutParams(param);
			if (numeral)
				e.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			mainLayout.addView(e);
		} else {
			LinearLayout l = new LinearLayout(this);
			l.setOrientation(LinearLayout.HORIZONTAL);
			l.setLayoutParams(param_l);

			e.setLayoutParams(param_ed);
			l.addView(e);

			ImageView b = new ImageView(this);
			b.setLayoutParams(param_bt);
			b.setImageResource(R.drawable.btn_qr);
			b.setScaleType(ScaleType.CENTER);
			// The QR image id is the edit id plus one; onActivityResult subtracts one to find
			// which field receives the scan.
			b.setId(ed_id + 1);
			b.setOnClickListener(qrlistener);
			l.addView(b);

			mainLayout.addView(l);
		}
	}

	/**
	 * Converts density-independent pixels to pixels, rounding to the nearest pixel. For example,
	 * at density 1.5, dip(15) = (int)(22.5 + 0.5) = 23; at density 2.0 it gives 30.
	 */
	private int dip(Context context, int dps) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dps * scale + 0.5f);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == 504) {
			SubmitData();
		}
		else if (id == 503) {
			Intent i = new Intent(this, SignatureActivity.class);
			startActivity(i);
		}
		else if (id >= 500 && id <= 502) {
			String action = "";
			switch (id) {
			case 500:
				action = "SplitItems";
				break;
			case 501:
				action = "AddlData";
				break;
			case 502:
				action = "Images";
				break;
			}
			// The list mode is passed through shared preferences under "action" rather than as an
			// intent extra.
			Editor editor = prefs.edit();
			editor.putString("action", action);
			editor.commit();
			Intent i = new Intent(this, TransLists.class);
			startActivity(i);
		}
	}

	@Override
	public void onDestroy() {
		if (db != null) {
			db.closeDatabase();
			db = null;
		}
		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long rowId) {
		int id = parent.getId();
		if (id != 2 && id != 4)
			return;
		if (id == 4) {
			// channel partner
			if (position == 0 || properties == null || position >= properties.size())
				channel_partner = channel_partner_id = "";
			else {
				channel_partner = properties.get(position);
				channel_partner_id = properties_id.get(position);
			}
			return;
		}
		selTransaction = position;
		if (selTransaction == 2 && properties == null && pDialog == null) {
			pDialog = new CustProgress(this);
			pDialog.setMessage("Getting Partners....");
			pDialog.showDialog();
			Thread thread = new Thread() {
				@Override
				public void run() {
					GetPartners();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							pDialog.dismissDialog();
							pDialog = null;
							PartnersDone();
						}
					});
				}
			};
			thread.start();
		} else
			DrawForm();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Writes the current form as the single draft row in trans_data for this product. The existing
	 * signature value is read first and written back, because the old row is deleted before a new
	 * one is inserted.
	 */
	private void Save() {
		String signature = "";
		// get signature if there is one...
		try {
			String s = "select signature from trans_data where productID="
				+DatabaseUtils.sqlEscapeString(productID)+" and product_type="+DatabaseUtils.sqlEscapeString(productType);
			db.doSearch(s);
			String[] res = db.getResult();
			db.closeCursor();
			if (res != null && res[0] != null)
				signature = res[0];
			// now delete the main record
			String sql = "delete from trans_data where productID=" + DatabaseUtils.sqlEscapeString(productID);
			db.doUpdate(sql);
		}
		catch (Exception e) {
			new ShowAlert().alert("database error 1",this,mainLayout);
			return;
		}
		
		try {
		String sql = "insert into trans_data (productID, product_type,t_number,t_type,t_notes,signature";
		// The column list must match the values appended below in the same order. For example,
		// Ship adds p_account_id, p_company, o_company and qty, filled from channel_partner_id,
		// channel_partner, field 6 and field 17. Observations (6) stores only the six base
		// columns.
		if (selTransaction == 0)
			// produce / receive
			sql += ",o_company,qty";
		else if (selTransaction == 1)
			// transfer
			sql += ",process_step";
		else if (selTransaction == 2)
			// ship
			sql += ",p_account_id,p_company,o_company,qty";
		else if (selTransaction == 3)
			// add to assembly
			sql += ",assembly_to_id,assembly_to_name,assembly_to_qty,qty";
		else if (selTransaction == 4)
			// remove from assembly
			sql += ",assembly_from,qty";
		else if (selTransaction == 5)
			// split items
			sql += ",qty";

		TextView edit_field = (TextView) mainLayout.findViewById(3);
		if (edit_field == null) {
			new ShowAlert().alert("Cannot find edit field 1", this, mainLayout);
			return;
		}
		sql += ") values (" + DatabaseUtils.sqlEscapeString(productID) + "," + DatabaseUtils.sqlEscapeString(productType) + ",\""
				+ selTransaction + "\"," + DatabaseUtils.sqlEscapeString(transactions.get(selTransaction))
				+ "," + DatabaseUtils.sqlEscapeString(edit_field.getText().toString()) + "," + DatabaseUtils.sqlEscapeString(signature);
		if (selTransaction == 0 || selTransaction == 2) {
			edit_field = (TextView) mainLayout.findViewById(6);
			TextView edit_field2 = (TextView) mainLayout.findViewById(17);
			if (edit_field == null || edit_field2 == null) {
				new ShowAlert().alert("Cannot find edit field 2", this, mainLayout);
				return;
			}
			if (selTransaction == 2) {
				sql += "," + DatabaseUtils.sqlEscapeString(channel_partner_id) + "," + DatabaseUtils.sqlEscapeString(channel_partner);
			}
			sql += "," + DatabaseUtils.sqlEscapeString(edit_field.getText().toString()) + "," + DatabaseUtils.sqlEscapeString(edit_field2.getText().toString());
		} else if (selTransaction == 1) {
			edit_field = (TextView) mainLayout.findViewById(8);
			if (edit_field == null) {
				new ShowAlert().alert("Cannot find edit field 3", this, mainLayout);
				return;
			}
			sql += "," + DatabaseUtils.sqlEscapeString(edit_field.getText().toString());
		} else if (selTransaction == 3) {
			edit_field = (TextView) mainLayout.findViewById(10);
			TextView edit_field2 = (TextView) mainLayout.findViewById(12);
			TextView edit_field3 = (TextView) mainLayout.findViewById(14);
			TextView edit_field4 = (TextView) mainLayout.findViewById(17);
			if (edit_field == null || edit_field2 == null || edit_field3 == null || edit_field4 == null) {
				new ShowAlert().alert("Cannot find edit field 4", this, mainLayout);
				return;
			}
			sql += "," + DatabaseUtils.sqlEscapeString(edit_field.getText().toString()) + ","
					+ DatabaseUtils.sqlEscapeString(edit_field2.getText().toString()) + ","
					+ DatabaseUtils.sqlEscapeString(edit_field3.getText().toString()) + ","
					+ DatabaseUtils.sqlEscapeString(edit_field4.getText().toString());
		} else if (selTransaction == 4) {
			edit_field = (TextView) mainLayout.findViewById(15);
			TextView edit_field2 = (TextView) mainLayout.findViewById(17);
			if (edit_field == null || edit_field2 == null) {
				new ShowAlert().alert("Cannot find edit field 5", this, mainLayout);
				return;
			}
			sql += "," + DatabaseUtils.sqlEscapeString(edit_field.getText().toString()) + ","
					+ DatabaseUtils.sqlEscapeString(edit_field2.getText().toString());
		} else if (selTransaction == 5) {
			edit_field = (TextView) mainLayout.findViewById(17);
			if (edit_field == null) {
				new ShowAlert().alert("Cannot find edit field 3", this, mainLayout);
				return;
			}
			sql += "," + DatabaseUtils.sqlEscapeString(edit_field.getText().toString());
		}

		sql += ")";
		db.doUpdate(sql);
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the submit chain on the main thread. After CheckFields passes, the chain gets a
	 * location if flagged, then uploads images if flagged, then posts the JSON, with one progress
	 * dialog kept up across all steps until the post finishes or a step fails.
	 */
	private void SubmitData() {
		if (pDialog != null || submit_clicked)
			return;
		submit_clicked = true;
		if (!CheckFields()) {
			submit_clicked = false;
			return;
		}
		String version = prefs.getString("program_version", "");
		// The fourth character of program_version acts as the location flag. With the permission
		// granted, GotLocationData continues the chain; without it, an explanation dialog leads to
		// the permission request, and onRequestPermissionsResult resumes the chain.
		if (version.length() >= 4 && version.charAt(3) == '1') {
			int c_perm = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
			if (c_perm == PackageManager.PERMISSION_GRANTED) {
				pDialog = new CustProgress(this);
				pDialog.setMessage("Getting Location...");
				pDialog.showDialog();
				locationManager = new GPSLocationManager(this);
				locationManager.SetListener(this);
				locationManager.GetLocation();
				return;
			}
			// The permissions array and request code are stored for AskForPermission, which runs
			// only after the user dismisses the explanation dialog.
			permissions = new String[1];
			permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
			Editor editor = prefs.edit();
			editor.putInt("reqCode", LOCATION);
			editor.commit();
			String txt = "Shared Traceability  needs a location permission in order to record "
					+ "GPS location of the transactions. After you dismiss this dialog, "
					+ "you will be shown location permission request dialog - please grant this permission.";
			ShowAlertDialog("Location Permission Is Required", txt);
			return;
		}
		if (version.length() >= 3 && version.charAt(2) == '1') {
			pDialog = new CustProgress(this);
			pDialog.setMessage("Uploading Images...");
			pDialog.showDialog();
			SendImages();
			return;
		}
		pDialog = new CustProgress(this);
		pDialog.setMessage("Sumbitting Transaction...");
		pDialog.showDialog();
		DoSubmitTransaction();
	}

	/**
	 * Validates the form for the current type and shows an alert for the first problem found,
	 * returning false. Split and observations are checked against rows in trans_details instead of
	 * on-screen fields, because those entries are made on the TransLists screen.
	 */
	private boolean CheckFields() {
		TextView edit_field;
		if (selTransaction == 1) {
			edit_field = (TextView) mainLayout.findViewById(8);
			if (edit_field == null) {
				new ShowAlert().alert("Cannot find edit field 2...", this, mainLayout);
				return false;
			}
			if (edit_field.getText().toString().length() == 0) {
				new ShowAlert().alert("Please fill out process step / location where you are transferring this item.", this, mainLayout);
				return false;
			}
		} else if (selTransaction == 3) {
			edit_field = (TextView) mainLayout.findViewById(10);
			TextView edit_field2 = (TextView) mainLayout.findViewById(14);
			if (edit_field == null || edit_field2 == null) {
				new ShowAlert().alert("Cannot find edit field 3...", this, mainLayout);
				return false;
			}
			if (edit_field.getText().toString().length() == 0) {
				new ShowAlert().alert("Please fill out assembly lot number / serial number.", this, mainLayout);
				return false;
			}
			String qty = edit_field2.getText().toString();
			if (qty.length() > 0 && !DateManager.check_num(qty)) {
				new ShowAlert().alert("Please enter valid assembly qty, or leave quantity field blank if you do not want to track qty.", this, mainLayout);
				return false;
			}
		} else if (selTransaction == 4) {
			edit_field = (TextView) mainLayout.findViewById(15);
			if (edit_field == null) {
				new ShowAlert().alert("Cannot find edit field 4...", this, mainLayout);
				return false;
			}
			if (edit_field.getText().toString().length() == 0) {
				new ShowAlert().alert("Please fill out assembly lot number / serial number.", this, mainLayout);
				return false;
			}
		} else if (selTransaction == 5 || selTransaction == 6) {
			// split items or observations must have at least one entry
			String t = selTransaction == 6 ? "custom" : "split";
			String sql = "select count(*) from trans_details where productID=" + DatabaseUtils.sqlEscapeString(productID) +
				" and product_type="+DatabaseUtils.sqlEscapeString(productType)+ " and type=\""+t+"\"";
			try {
				db.doSearch(sql);
				String[] data = db.getResult();
				db.closeCursor();
				int sz = 0;
				// A missing count is treated as 0, so the user is asked for at least one entry.
				if (data != null && data[0] != null)
					sz = Integer.parseInt(data[0]);
				if (sz == 0) {
					String msg = "Please enter at least one lot number to which you want to split / convert this item. ";
					if (selTransaction == 6)
						msg = "Please enter at least one observation.";
					new ShowAlert().alert(msg, this, mainLayout);
					return false;
				}
			} catch (Exception e) {
				new ShowAlert().alert("Database error 25", this, mainLayout);
				return false;
			}
		}
		if (selTransaction != 1 && selTransaction != 6) {
			// quantity
			edit_field = (TextView) mainLayout.findViewById(17);
			if (edit_field == null) {
				new ShowAlert().alert("Cannot find edit field 7...", this, mainLayout);
				return false;
			}
			String qty = edit_field.getText().toString();
			// An empty quantity is allowed; MakeJSON then falls back to the product quantity from
			// preferences, or omits qty.
			if (qty.length() > 0 && !DateManager.check_num(qty)) {
				new ShowAlert().alert("Please enter valid qty, or leave quantity field blank if you do not want to track qty.", this, mainLayout);
				return false;
			}
		}
		return true;
	}

	@Override
	public void GotLocationData(double lat, double lon, String city, boolean success) {
		latitude = lat;
		longitude = lon;
		this.city = city;
		locationManager = null;
		String version = prefs.getString("program_version", "");
		if (version.length() >= 3 && version.charAt(2) == '1') {
			pDialog.setMessage("Uploading Images...");
			SendImages();
			return;
		}
		pDialog.setMessage("Sumbitting Transaction...");
		DoSubmitTransaction();
	}

	/**
	 * Runs the upload on a worker thread and continues in ImagesDone on the main thread, after
	 * DoSendImages has set error.
	 */
	private void SendImages() {
		error = "";

		Thread thread = new Thread() {
			@Override
			public void run() {
				DoSendImages();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ImagesDone();
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Collects the signature file (if the draft row has one) followed by every image file stored
	 * in trans_details for this product, then uploads them in one call. With no files, nothing is
	 * uploaded and gd may stay null, so MakeJSON adds no signature or image entries.
	 */
	private void DoSendImages() {
		signature_file = "";
		ArrayList<String> files = new ArrayList<String>();
		// signature first
		try {
			String s = "select signature from trans_data where productID="
					+ DatabaseUtils.sqlEscapeString(productID) + " and product_type=" + DatabaseUtils.sqlEscapeString(productType);
			db.doSearch(s);
			String[] res = db.getResult();
			if (res != null && res[0] != null && res[0].length() > 0)
			{
				files.add(res[0]);
				// Remembered so MakeJSON can look up the signature's uploaded id and remove it
				// from filedata, keeping it apart from the image list.
				signature_file = res[0];
			}
			db.closeCursor();
			String sql = "select value from trans_details where productID="
					+ DatabaseUtils.sqlEscapeString(productID) + " and product_type=" + DatabaseUtils.sqlEscapeString(productType) + " and type=\"image\"";
			db.doSearch(sql);
			while (true) {
				String[] data = db.getResult();
				if (data == null)
					break;
				files.add(data[0]);
			}
		} catch (Exception e) {
			error = "Error retreiving image files: " + e.getMessage();
			return;
		}
		if (files.size() > 0) {
			if (gd == null)
				gd = new GoogleDrive_2(this);
			try {
				gd.SendImageData(files);
			} catch (Exception e) {
				error = "Error uploading images: " + e.getMessage();
				return;
			}
		}
	}

	/**
	 * On failure it dismisses the dialog and re-enables submit; on success it keeps the same
	 * dialog up and starts the post.
	 */
	private void ImagesDone() {
		if (!error.equals("")) {
			pDialog.dismissDialog();
			pDialog = null;
			new ShowAlert().alert(error, this, mainLayout);
			submit_clicked = false;
			return;
		}
		pDialog.setMessage("Submitting Transaction...");
		DoSubmitTransaction();
	}

	String json_str;

	/**
	 * On a worker thread, MakeJSON builds the payload and posts only if that reported no error.
	 * The dialog is always dismissed afterwards on the main thread, and TransactionDone decides
	 * the outcome from error.
	 */
	private void DoSubmitTransaction() {
		json_str = "";
		error = "";

		Thread thread = new Thread() {
			@Override
			public void run() {
				MakeJSON();
				if (error.equals(""))
					DoSubmitTransaction2();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						pDialog.dismissDialog();
						pDialog = null;
						TransactionDone();
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Success clears need_insert so that onStop, triggered by opening Success, does not write back
	 * a draft that DoSubmitTransaction2 just deleted.
	 */
	private void TransactionDone() {
		if (!error.equals("")) {
			submit_clicked = false;
			new ShowAlert().alert(error, this, mainLayout);
			return;
		}
		need_insert = false;
		Intent i = new Intent(this, Success.class);
		startActivity(i);
	}

	/**
	 * Builds the request body by string concatenation. Free text has ", ', <, >, &, newlines and
	 * backslashes stripped so it cannot break the quoting; for example, notes `He said "hi"`
	 * become `He said hi`. Each field before transaction_additional_details ends with a comma, and
	 * that array is always present, so the object never ends with a dangling comma.
	 */
	private void MakeJSON() {
		json_str = "{\"_id\": \"" + DateManager.today2() + "-" + prefs.getString("login", "")
				+ "\",\n";
		json_str += "\"account_id\": \""+prefs.getString("account_id", "")+"\",\n";
		json_str += "\"company\": \""+prefs.getString("company", "")+"\",\n";
		json_str += "\"user\": \""+prefs.getString("user", "")+"\",\n";
		json_str += "\"t_date\": \""+DateManager.today()+"\",\n";
		json_str += "\"t_type\": \""+transactions.get(selTransaction)+"\",\n";
		json_str += "\"t_number\": "+selTransaction+",\n";
		TextView edit_field = (TextView) mainLayout.findViewById(3);
		if (edit_field == null) {
			error = "Cannot find edit field s1";
			return;
		}
		String qty;
		String content = edit_field.getText().toString().replaceAll("[\"'<>&\\n\\\\]", "");
		if (content.length() > 0)
			json_str += "\"t_notes\": \"" + content + "\",\n";
		json_str += "\"item_id\": \""+productID.replaceAll("[\"'<>&\\n\\\\]", "")+"\",\n";
		json_str += "\"item_type\": \""+productType+"\",\n";
		json_str += "\"item_name\": \""+prefs.getString("productName", "").replaceAll("[\"'<>&\\n\\\\]", "")+"\",\n";

		// is there a signature...
		if (signature_file.length() > 0 && gd != null && gd.filedata != null) {
			String sig_id = gd.filedata.get(signature_file);
			if (sig_id != null && sig_id.length() > 0)
			{
				json_str += "\"signature\": \""+sig_id+"\",\n";
				gd.filedata.remove(signature_file);
			}
		}

		if (latitude != 0 && longitude != 0) {
			json_str += "\"latitude\": "+latitude+",";
			json_str += "\"longitude\": "+longitude+",";
			json_str += "\"city\": \""+city+"\",\n";
		}
		
		if (selTransaction != 1 && selTransaction != 6) {
			edit_field = (TextView) mainLayout.findViewById(17);
			if (edit_field == null) {
				error = "Cannot find edit field s2";
				return;
			}
			qty = edit_field.getText().toString();
			// Quantity is written unquoted as a JSON number. Blank input falls back to the product
			// quantity in preferences, and if that is blank too, qty is left out.
			if (qty.length() == 0)
				qty = prefs.getString("productQty", "");
			if (qty.length() > 0)
				json_str += "\"qty\": " + qty + ",\n";
		}

		// Observations carry no transaction_details object. Split writes an empty one, "{}",
		// because no branch below adds fields for it.
		if (selTransaction != 6) {
			json_str += "\"transaction_details\": {";
			if (selTransaction == 0 || selTransaction == 2) {
				// With no partner chosen in the spinner, the outside vendor text becomes
				// company_name with an empty company_id. This also assigns channel_partner, so
				// later MakeJSON runs reuse that text.
				if (channel_partner.length() == 0) {
					edit_field = (TextView) mainLayout.findViewById(6);
					if (edit_field == null) {
						error = "Cannot find edit field s3";
						return;
					}
					channel_partner = edit_field.getText().toString().replaceAll("[\"'<>&\\n\\\\]", "");
				}
				if (channel_partner.length() > 0) {
					json_str += "\"company_id\": \""+channel_partner_id+"\",";
					json_str += "\"company_name\": \""+channel_partner.replaceAll("[\"'<>&\\n\\\\]", "")+"\"";
				}
			} else if (selTransaction == 1) {
				edit_field = (TextView) mainLayout.findViewById(8);
				if (edit_field == null) {
					error = "Cannot find edit field s4";
					return;
				}
				content = edit_field.getText().toString().replaceAll("[\"'<>&\\n\\\\]", "");
				json_str += "\"process_step\": \""+content+"\"";
			} else if (selTransaction == 3) {
				edit_field = (TextView) mainLayout.findViewById(10);
				TextView edit_field2 = (TextView) mainLayout.findViewById(12);
				TextView edit_field3 = (TextView) mainLayout.findViewById(14);
				if (edit_field == null || edit_field2 == null || edit_field3 == null) {
					error = "Cannot find edit field s5-7";
					return;
				}
				content = edit_field.getText().toString().replaceAll("[\"'<>&\\n\\\\]", "");
				json_str += "\"assembly_id\": \""+content+"\"";
				qty = edit_field2.getText().toString().replaceAll("[\"'<>&\\n\\\\]", "");
				if (qty.length() > 0)
					json_str += ",\"assembly_name\": \""+qty+"\"";
				qty = edit_field3.getText().toString();
				if (qty.length() > 0)
					json_str += ",\"assembly_qty\": " + qty;
			} else if (selTransaction == 4) {
				edit_field = (TextView) mainLayout.findViewById(15);
				if (edit_field == null) {
					error = "Cannot find edit field s8";
					return;
				}
				content = edit_field.getText().toString().replaceAll("[\"'<>&\\n\\\\]", "");
				json_str += "\"assembly_id\": \""+content+"\"";
			}
			json_str += "},\n";
		}
		// split items?
		if (selTransaction == 5) {
			json_str += "\"split_items\": [";
			String sql = "select name, value, qty from trans_details where productID="
				+ DatabaseUtils.sqlEscapeString(productID) + " and product_type=" + DatabaseUtils.sqlEscapeString(productType) + " and type=\"split\"";
			try {
				db.doSearch(sql);	
				int ind = 0;
				while (true) {
					String[] data = db.getResult();
					if (data == null)
						break;
					if (ind > 0)
						json_str += ",\n";
					json_str += "{\"id\": \""+data[0]+"\"";
					if (data[1] != null && data[1].length() > 0)
						json_str += ",\n\"name\": \""+data[1]+"\"";
					if (data[2] != null && data[2].length() > 0)
						json_str += ",\n\"qty\": "+data[2];
					json_str += "}";
					ind++;
				}
				json_str += "],\n";
				if (ind == 0) {
					error = "Please enter at least one split item...";
					return;
				}
			} catch (Exception e) {
				error = "Database error split";
				return;
			}
		}
		json_str += "\"transaction_additional_details\": [\n";
		int ind = 0;
		String sql = "select name, value from trans_details where productID=" + DatabaseUtils.sqlEscapeString(productID)
				+ " and product_type=" + DatabaseUtils.sqlEscapeString(productType) + " and type=\"custom\"";
		try {
			db.doSearch(sql);
			while (true) {
				String[] data = db.getResult();
				if (data == null)
					break;
				if (ind > 0)
					json_str += ",\n";
				json_str += "{\"name\": \""+data[0]+"\", \"value\": \""+data[1]+"\"}";
				ind++;
			}
			json_str += "]";
			if (selTransaction == 6 && ind == 0) {
				error = "Please enter at least one observation";
				return;
			}
		} catch (Exception e) {
			error = "Database error custom";
			return;
		}
		// any images to add?
		if (gd != null && gd.filedata != null && gd.filedata.size() > 0) {
			json_str += ",\n\"transaction_docs\": [\n";
			int ind2 = 0;
			String sql2 = "select name, value from trans_details where productID=" + DatabaseUtils.sqlEscapeString(productID)
				+ " and product_type=" + DatabaseUtils.sqlEscapeString(productType) + " and type=\"image\"";
			try {
				db.doSearch(sql2);
				while (true) {
					String[] data = db.getResult();
					if (data == null)
						break;
					// Only images whose local file has an uploaded id in filedata are listed; rows
					// with no id are skipped without leaving a comma behind.
					String img_id = gd.filedata.get(data[1]);
					if (img_id == null || img_id.length() == 0)
						continue;
					if (ind2 > 0)
						json_str += ",\n";
					json_str += "{\"id\": \"" + img_id + "\", \"name\": \"" + data[0] + "\"}";
					ind2++;
				}
				json_str += "]";
			} catch (Exception e) {
				error = "Database error image";
				return;
			}
		}
		json_str += "\n}\n";
	}

	/**
	 * Runs on the worker thread after MakeJSON. The reply must be exactly "OK" after trimming; a
	 * reply starting with "ERROR:" is reported with that six-character prefix cut off, and any
	 * other reply is reported in full.
	 */
	private void DoSubmitTransaction2() {
		String app_url = prefs.getString("EnterCodeURL", "");
		if (!app_url.startsWith("http"))
			app_url = "http://www.tracking-server.example:8180";
		String connURL = app_url+"/SharedTraceability/record_transaction";
		
		PostXML post = new PostXML(connURL, json_str, "json");
		try {
			post.post();
		} catch (Exception e) {
			post.disconnect();
			error = "Error posting data...: "
					+ e.getMessage();
			return;
		}
		String content;
		try {
			content = convertStreamToString.StreamToString(post.in);
		} catch (Exception e) {
			post.disconnect();
			error = "Error parsing server response: " + e.getMessage();
			return;
		}
		post.disconnect();
		if (content.startsWith("ERROR:")) {
			error = "Error submitting data: " + content.substring(6);
			return;
		}
		if (!content.trim().equals("OK")) {
			error = "Error submitting data..." + content;
			return;
		}
		// clean up the database
		try 
		{
			String sql = "delete from trans_details where productID="
				+ DatabaseUtils.sqlEscapeString(productID);
			db.doUpdate(sql);
			sql = "delete from trans_data where productID=" + DatabaseUtils.sqlEscapeString(productID);
			db.doUpdate(sql);
			if (gd != null && gd.filedata != null) {
				ArrayList<String> files = new ArrayList<String>();
				if (signature_file.length() > 0)
					files.add(signature_file);
				for (String key : gd.filedata.keySet())
					files.add(key);
				FilesManager.RemoveAllFilesExcept(null);
			}
		}
		catch (Exception e) 
		{
			error = "error cleaning up";
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			String contents = data.getStringExtra("SCAN_RESULT");
			int tid = prefs.getInt("ScanTag", 0);
			// the scan button id is the edit field id + 1
			TextView e_field = (TextView) findViewById(tid - 1);
			String edit_data = Utilities.GetID(contents);
			if (e_field != null)
				e_field.setText(edit_data);
		}
	}

	/**
	 * Without camera permission it stores the request code and explains before asking;
	 * onRequestPermissionsResult calls this method again once permission is granted. With
	 * permission it starts MyCaptureActivity for a result under QR_SCAN.
	 */
	private void doScan() {
		int c_perm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		if (c_perm != PackageManager.PERMISSION_GRANTED) {
			permissions = new String[1];
			permissions[0] = Manifest.permission.CAMERA;
			Editor editor = prefs.edit();
			editor.putInt("reqCode", QR_SCAN);
			editor.commit();
			String txt = "Shared Traceability  needs a camera permission in order to "
					+ "scan barcodes / QR codes. After you dismiss this dialog, you will be shown "
					+ "camera permission request dialog - please grant this permission.";
			ShowAlertDialog("Camera Permission Is Required", txt);
			return;
		}
		Intent intent = new Intent(getApplicationContext(), MyCaptureActivity.class);
		intent.setAction(SCANNER);
		intent.setPackage(PACKAGE);
		intent.putExtra(SCAN_MODE, SCAN_MODE);
		startActivityForResult(intent, QR_SCAN);
	}

	/**
	 * Request codes stored under "reqCode" and returned in onRequestPermissionsResult to tell a
	 * camera request from a location request.
	 */
	private static final int QR_SCAN = 3;
	private static final int LOCATION = 2;
	String[] permissions;

	/**
	 * The permission request is made only from the OK button, so the user reads the explanation
	 * before the system dialog appears.
	 */
	private void ShowAlertDialog(String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AskForPermission();
						return;
					}
				});
		alertDialog.show();
	}

	private void AskForPermission() {
		int reqCode = prefs.getInt("reqCode", 0);
		ActivityCompat.requestPermissions(this, permissions, reqCode);
	}

	@Override
	public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] results) {
		if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) {
			String txt = "";
			if (reqCode == QR_SCAN)
				txt = "You need camera permission to scan barcodes. Please enable this permission "
						+ "in the Shared Traceability app permissions setting before continuing. "
						+ "Settings->App Manager->Shared Traceability->permissions.";
			else if (reqCode == LOCATION) {
				txt = "You need Location permission to record the location of the transactions. ";
				txt += "Please enable this permission in the Shared Traceability app permissions ";
				txt += "setting before continuing. Settings->App Manager->Shared Traceability";
				txt += "->permissions.";
			}
			new ShowAlert().alert(txt, this, mainLayout);
			submit_clicked = false;
			return;
		}
		if (reqCode == QR_SCAN) {
			doScan();
			return;
		}
		if (reqCode == LOCATION) {
			pDialog = new CustProgress(this);
			pDialog.setMessage("Getting Location...");
			pDialog.showDialog();
			locationManager = new GPSLocationManager(this);
			locationManager.SetListener(this);
			locationManager.GetLocation();
			return;
		}
	}
}
