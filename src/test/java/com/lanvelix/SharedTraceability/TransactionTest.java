/*
 * Exercises the Transaction form end to end. form enters an item on the scan menu and opens the
 * form, choose, fill and partner set its widgets, and submit or submitToSuccess press view 504 and
 * wait until pDialog is null. Outcomes are read from three places: the app's trans_data table,
 * where an unsent draft is kept; the preferences written when the item is entered again; and the
 * item's details page from the server on port 8180.
 */
package com.lanvelix.SharedTraceability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.Socket;

public class TransactionTest extends AppTest {

	/** From the menu: the item by its number (a description for a new one), then Record Transaction. */
	static ActivityController<Transaction> form(ActivityController<ScanMenu3> menu, String number, String newName) {
		ScanMenu3 m = ScanMenu3Test.enter(menu, number);
		if (newName != null)
			((EditText) m.findViewById(100)).setText(newName);
		click(m, R.id.Transaction3);
		leave(menu);
		return next(m, Transaction.class);
	}

	/**
	 * Selecting a type redraws the form's fields. Idling the main looper lets the spinner's
	 * selection callback run, and the wait covers any pDialog that this work puts up.
	 */
	static void choose(Transaction t, int type) {
		((Spinner) t.mainLayout.findViewById(2)).setSelection(type);
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> t.pDialog == null);
	}

	static void fill(Transaction t, int id, String text) {
		((EditText) t.mainLayout.findViewById(id)).setText(text);
	}

	static void submit(Transaction t) {
		// View 504 is the submit button. The wait returns as soon as pDialog is null, so it also
		// returns when a check stops the submit with an alert.
		t.mainLayout.findViewById(504).performClick();
		await(() -> t.pDialog == null);
	}

	static long rows(String table, String productID) {
		// Opens the app's database by its file name and read-only, so counting cannot change it.
		// The table name is passed to the query as given.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("qrinventory.db").getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		long n = DatabaseUtils.queryNumEntries(db, table, "productID=?", new String[] { productID });
		db.close();
		return n;
	}

	static String details(String id, String account) throws Exception {
		return ViewDetailsTest.get("http://localhost:8180/SharedTraceability/get_product_details.jsp?ID=" + id + "&aID=" + account);
	}

	/** Submits and follows Success back to the scan menu. */
	static void submitToSuccess(ActivityController<ScanMenu3> menu, Transaction t) {
		submit(t);
		Success s = next(t, Success.class).get();
		click(s, R.id.back_button4);
		// Success's back button must start the scan menu with FLAG_ACTIVITY_CLEAR_TOP, so the
		// existing menu is reused. Only then is the test's menu controller brought back.
		Intent home = shadowOf(s).getNextStartedActivity();
		assertEquals(ScanMenu3.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		back(menu);
	}

	@Test
	public void newItemProducedBecomesKnownAndListsItsTransaction() throws Exception {
		ActivityController<ScanMenu3> menu = login("bob", "bolt-42");
		Transaction t = form(menu, "BF-NEW-1", "Pear jam jars").get();
		Spinner types = t.mainLayout.findViewById(2);
		// An unknown number offers one type, Produce / Receive. That is also the only type the
		// server records for an item it does not hold yet.
		assertEquals(1, types.getCount());
		assertEquals("Produce / Receive", types.getItemAtPosition(0));
		fill(t, 3, "first batch");
		fill(t, 6, "Orchard Co-op");
		fill(t, 17, "120");
		submitToSuccess(menu, t);
		// A successful submit leaves no draft row for the item in trans_data.
		assertEquals(0, rows("trans_data", "BF-NEW-1"));

		// Entering the number again shows the item as existing, with the typed description and
		// quantity, because the server added it while recording the transaction.
		ScanMenu3Test.enter(menu, "BF-NEW-1");
		assertEquals("existing", prefs().getString("productType", ""));
		assertEquals("Pear jam jars", prefs().getString("productName", ""));
		assertEquals("120", prefs().getString("productQty", ""));
		String page = details("BF-NEW-1", "B200");
		assertTrue(page, page.contains("Produce / Receive") && page.contains("first batch") && page.contains("Orchard Co-op"));
	}

	@Test
	public void eachTypeDrawsItsFieldsAndShipSendsOnlyAPickedPartner() throws Exception {
		ActivityController<ScanMenu3> menu = login("alice@example.com", "apple-pie");
		Transaction t = form(menu, "LOT-1001", null).get();
		assertEquals(7, ((Spinner) t.mainLayout.findViewById(2)).getCount());
		// Row k lists the view ids that type k must draw. Field 17, which takes the quantity, is
		// absent only for types 1 and 6, while 501 and 502 are present for every type.
		int[][] fields = { { 6, 17 }, { 8 }, { 4, 6, 17 }, { 10, 12, 14, 17 }, { 15, 17 }, { 500, 17 }, {} };
		for (int type = 0; type < 7; type++) {
			choose(t, type);
			for (int id : fields[type])
				assertNotNull("type " + type + " field " + id, t.mainLayout.findViewById(id));
			assertEquals(type == 1 || type == 6, t.mainLayout.findViewById(17) == null);
			assertNotNull(t.mainLayout.findViewById(501));
			assertNotNull(t.mainLayout.findViewById(502));
		}
		choose(t, 2);
		Spinner partners = t.mainLayout.findViewById(4);
		assertEquals(3, partners.getCount());
		assertEquals("Bolt Foods", partners.getItemAtPosition(1));
		assertEquals("Corner Market", partners.getItemAtPosition(2));
		// Partner 1 is picked and then position 0 again, so the first submit goes with no picked
		// partner and only the typed company, Harbor Deli.
		noLocation();
		partner(t, 1);
		partner(t, 0);
		fill(t, 6, "Harbor Deli");
		fill(t, 17, "30");
		submitToSuccess(menu, t);
		t = form(menu, "LOT-1001", null).get();
		choose(t, 2);
		partner(t, 1);
		fill(t, 17, "5");
		submitToSuccess(menu, t);
		String page = details("LOT-1001", "A100");
		// The server prints each recorded JSON value with its quotes escaped. The typed company
		// therefore appears with an empty company_id, and the picked partner appears with B200.
		assertTrue(page, page.contains("{&quot;company_id&quot;:&quot;&quot;,&quot;company_name&quot;:&quot;Harbor Deli&quot;}"));
		assertTrue(page, page.contains("{&quot;company_id&quot;:&quot;B200&quot;,&quot;company_name&quot;:&quot;Bolt Foods&quot;}"));
	}

	/** Location granted, with every provider off: the transaction goes without a location. */
	static void noLocation() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String p : lm.getAllProviders())
			shadowOf(lm).setProviderEnabled(p, false);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	static void partner(Transaction t, int position) {
		((Spinner) t.mainLayout.findViewById(4)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void leavingKeepsTheDraftAndComingBackRefillsIt() {
		ActivityController<ScanMenu3> menu = login("bob", "bolt-42");
		ActivityController<Transaction> c = form(menu, "BF-1", null);
		Transaction t = c.get();
		assertNull(t.mainLayout.findViewById(502));
		choose(t, 1);
		fill(t, 3, "moved");
		fill(t, 8, "Warehouse 2");
		// The form is torn down without a submit, and what was typed is kept as one trans_data row
		// for BF-1.
		c.pause().stop().destroy();
		assertEquals(1, rows("trans_data", "BF-1"));

		// A form started without an intent reloads that draft: type 1 and both typed fields come
		// back.
		Transaction again = start(Transaction.class, null).get();
		assertEquals(1, ((Spinner) again.mainLayout.findViewById(2)).getSelectedItemPosition());
		assertEquals("moved", ((EditText) again.mainLayout.findViewById(3)).getText().toString());
		assertEquals("Warehouse 2", ((EditText) again.mainLayout.findViewById(8)).getText().toString());
	}

	@Test
	public void leavingWhileTheSubmitRunsStillEndsInSuccess() throws Exception {
		ActivityController<Transaction> c = form(login("bob", "bolt-42"), "BF-1", null);
		Transaction t = c.get();
		fill(t, 3, "left early");
		// the stand-in is kept busy with another request, so the submit waits until the form is gone
		try (Socket hold = new Socket("127.0.0.1", 8180)) {
			// The request declares a one-byte body but does not send it yet, so the server's
			// handler blocks reading it. The server handles one request at a time, so the submit
			// waits until the x is written.
			hold.getOutputStream().write("GET /SharedTraceability/hold HTTP/1.1\r\nContent-Length: 1\r\n\r\n".getBytes());
			Thread.sleep(300);
			t.mainLayout.findViewById(504).performClick();
			leave(c);
			hold.getOutputStream().write('x');
			await(() -> t.pDialog == null);
		}
		assertEquals(Success.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, rows("trans_data", "BF-1"));
	}

	@Test
	public void checksStopTheSubmitWithTheirAlerts() {
		Transaction t = form(login("bob", "bolt-42"), "BF-1", null).get();
		choose(t, 1);
		// Each submit below fails one check. The check shows an alert naming the missing or bad
		// field, and no activity is started.
		submit(t);
		assertEquals("Please fill out process step / location where you are transferring this item.", alert());
		choose(t, 3);
		submit(t);
		assertEquals("Please fill out assembly lot number / serial number.", alert());
		fill(t, 10, "ASM-1");
		// 1.2.3 is not a number, so the quantity check fires once the lot number is filled.
		fill(t, 17, "1.2.3");
		submit(t);
		assertEquals("Please enter valid qty, or leave quantity field blank if you do not want to track qty.", alert());
		choose(t, 5);
		submit(t);
		assertTrue(alert().startsWith("Please enter at least one lot number to which you want to split / convert"));
		choose(t, 6);
		submit(t);
		assertEquals("Please enter at least one observation.", alert());
		assertNull(shadowOf(t).getNextStartedActivity());
		assertFalse(t.submit_clicked);
	}

	@Test
	public void serverErrorIsShownAndTheFormStays() {
		Transaction t = form(login("bob", "bolt-42"), "BF-1", null).get();
		// With a stored account id the server does not know, the server answers ERROR:unknown
		// account, and the alert below shows this.
		prefs().edit().putString("account_id", "NO-SUCH").commit();
		submit(t);
		assertEquals("Error submitting data: unknown account", alert());
		assertNull(shadowOf(t).getNextStartedActivity());
		assertFalse(t.isFinishing());
	}
}
