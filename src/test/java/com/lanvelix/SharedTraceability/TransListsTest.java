/*
 * Tests the TransLists screens that buttons on the Transaction form open: split items, a two-field
 * list and images, plus the signature pad and the location added on submit. Each list is opened by
 * clicking a form button and stopping the form, and is saved by its submit button, after which the
 * form is restarted. The saved data is read straight from the qrinventory.db SQLite file and,
 * after submit, from the server's details page. The device's part is set up by hand: a Geocoder
 * shadow that names one town, location fixes for every provider, permission dialogs answered as
 * granted, and JPEGs written where the camera or gallery would put them.
 */
package com.lanvelix.SharedTraceability;

import static com.lanvelix.SharedTraceability.TransactionTest.choose;
import static com.lanvelix.SharedTraceability.TransactionTest.details;
import static com.lanvelix.SharedTraceability.TransactionTest.fill;
import static com.lanvelix.SharedTraceability.TransactionTest.form;
import static com.lanvelix.SharedTraceability.TransactionTest.noLocation;
import static com.lanvelix.SharedTraceability.TransactionTest.submit;
import static com.lanvelix.SharedTraceability.TransactionTest.submitToSuccess;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.FilesManager;
import com.lanvelix.common.GPSLocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import GoogleDrive.GoogleDrive_2;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransListsTest extends AppTest {

	/** The device's geocoder: every place is in Hood River. */
	@Implements(Geocoder.class)
	public static class HoodRiver {
		/**
		 * Returns one address whatever the coordinates and max are, so any fix is reported with
		 * this locality and admin area.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address a = new Address(Locale.US);
			a.setLocality("Hood River");
			a.setAdminArea("Oregon");
			return Collections.singletonList(a);
		}
	}

	/** Opens the list that a form button leads to. */
	static ActivityController<TransLists> list(ActivityController<Transaction> form, int button) {
		form.get().mainLayout.findViewById(button).performClick();
		// The form is stopped while the list runs so that back(form) in save can restart it.
		form.pause().stop();
		return next(form.get(), TransLists.class);
	}

	static void save(ActivityController<TransLists> l, ActivityController<Transaction> form) {
		click(l.get(), R.id.CF_btnSubmit);
		// Submitting a valid list finishes it. The list is destroyed before the form comes back,
		// in the order a device would use.
		assertTrue(l.get().isFinishing());
		l.pause().stop().destroy();
		back(form);
	}

	static String[] column(String sql, String... args) {
		// Opens the app's own database file read-only. Returns the first column of every row in
		// query order, closing the cursor and the database each time.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("qrinventory.db").getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		android.database.Cursor c = db.rawQuery(sql, args);
		String[] out = new String[c.getCount()];
		for (int i = 0; c.moveToNext(); i++)
			out[i] = c.getString(0);
		c.close();
		db.close();
		return out;
	}

	/** Answers the permission dialog and the request the way a user who grants them would. */
	static void grantAfterDialog(Activity a, String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
		// A new int array is all zeros, and zero is PERMISSION_GRANTED, so every requested
		// permission is reported as granted.
		int[] granted = new int[req.requestedPermissions.length];
		a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device's part: every location provider reports a fix at 45.7, -121.5. */
	static void fixFromEveryProvider() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// A fix is simulated on each provider so that whichever one the app listens to receives
		// it.
		for (String p : lm.getAllProviders()) {
			Location fix = new Location(p);
			fix.setLatitude(45.7);
			fix.setLongitude(-121.5);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
		}
	}

	static void writeJpeg(File f) throws Exception {
		Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// Random(7) gives the same 300x200 noise image on every run.
		Random r = new Random(7);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 300; x++)
				b.setPixel(x, y, 0xFF000000 | r.nextInt(0xFFFFFF));
		// mkdirs creates the missing folders, such as DCIM/Camera for the gallery file.
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
	}

	@Test
	public void splitItemsAndObservationsAreSavedReloadedAndSent() throws Exception {
		ActivityController<ScanMenu3> menu = login("bob", "bolt-42");
		ActivityController<Transaction> form = form(menu, "BF-1", null);
		choose(form.get(), 5);

		// The list's fields are addressed by ids that grow by one per row (100, 101, 102 and so
		// on), and CF_btnAddSection adds the next row.
		ActivityController<TransLists> lc = list(form, 500);
		TransLists l = lc.get();
		type(l, 100, "BF-1A");
		type(l, 200, "Small jars");
		type(l, 300, "100");
		click(l, R.id.CF_btnAddSection);
		type(l, 101, "BF-1B");
		type(l, 301, "many");
		click(l, R.id.CF_btnAddSection);
		type(l, 102, "BF-1X");
		// After the click on 802, the third row's BF-1X is not saved, and its field is empty when
		// the list reopens.
		click(l, 802);
		click(l, R.id.CF_btnSubmit);
		// A non-numeric qty such as "many" blocks saving, while a blank qty is allowed.
		assertEquals("Please enter a number in qty field(s), or leave them blank", alert());
		type(l, 301, "50");
		// the QR button beside the lot number fills it from a scan
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// The QR button beside the second row opens MyCaptureActivity. The result is XML whose ID
		// element replaces the typed BF-1B with BF-1C.
		click(l, 1101);
		ShadowActivity.IntentForResult scan = shadowOf(l).getNextStartedActivityForResult();
		assertEquals(MyCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		shadowOf(l).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "<?xml version=\"1.0\"?><item><ID>BF-1C</ID></item>"));
		assertEquals("BF-1C", ((TextView) l.findViewById(101)).getText().toString());
		save(lc, form);
		String splits = "select name from trans_details where productID=? and type='split' order by order_num";
		// Splits are stored as trans_details rows of type 'split', named by each row's lot number
		// and ordered by order_num.
		assertArrayEquals(new String[] { "BF-1A", "BF-1C" }, column(splits, "BF-1"));

		lc = list(form, 500);
		assertEquals("BF-1A", ((TextView) lc.get().findViewById(100)).getText().toString());
		assertEquals("50", ((TextView) lc.get().findViewById(301)).getText().toString());
		assertEquals("", ((TextView) lc.get().findViewById(102)).getText().toString());
		// a bad qty in a saved row keeps every saved row
		type(lc.get(), 300, "lots");
		click(lc.get(), R.id.CF_btnSubmit);
		assertArrayEquals(new String[] { "BF-1A", "BF-1C" }, column(splits, "BF-1"));
		type(lc.get(), 300, "100");
		save(lc, form);

		// Button 501 opens another list, whose first row's two fields are saved the same way and
		// later appear on the details page.
		lc = list(form, 501);
		type(lc.get(), 100, "Color");
		type(lc.get(), 200, "Amber");
		save(lc, form);

		// After a successful submit, the local trans_details rows for BF-1 are gone. The split
		// BF-1C is then a known item, with a name and the qty of 50 typed for it.
		submitToSuccess(menu, form.get());
		assertEquals(0, TransactionTest.rows("trans_details", "BF-1"));
		String page = details("BF-1", "B200");
		assertTrue(page, page.contains("Split/Convert") && page.contains("BF-1C") && page.contains("Amber"));
		ScanMenu3Test.enter(menu, "BF-1C");
		assertEquals("Apple sauce jars", prefs().getString("productName", ""));
		assertEquals("50", prefs().getString("productQty", ""));
	}

	@Test
	@Config(shadows = HoodRiver.class)
	public void imagesSignatureAndLocationGoWithTheTransaction() throws Exception {
		// External storage is marked as mounted so that files under FilesManager.MAIN_DIR can be
		// written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<ScanMenu3> menu = login("alice@example.com", "apple-pie");
		ActivityController<Transaction> form = form(menu, "LOT-1002", null);
		choose(form.get(), 1);
		fill(form.get(), 8, "Cold room");

		// images: take one, view it, pick another, delete that one
		ActivityController<TransLists> lc = list(form, 502);
		TransLists l = lc.get();
		type(l, 100, "Cold room door");
		// Clicking 500 first asks for camera and storage permissions. Once they are granted, it
		// starts ACTION_IMAGE_CAPTURE with an output uri under the app's provider authority.
		click(l, 500);
		grantAfterDialog(l, "Camera And Storage Permissions Are Required");
		ShadowActivity.IntentForResult take = shadowOf(l).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
		Uri out = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.lanvelix.SharedTraceability.provider", out.getAuthority());
		// Plays the camera's part: the JPEG is written at the imagePath the list stored before
		// starting the capture, and then the result is delivered.
		writeJpeg(new File(FilesManager.MAIN_DIR, prefs().getString("imagePath", "")));
		shadowOf(l).receiveResult(take.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, l.findViewById(400).getVisibility());
		// View 400 becomes visible once the photo is in, and clicking it opens ItemImage showing
		// that photo.
		click(l, 400);
		assertTrue(((android.widget.ImageView) next(l, ItemImage.class).get().findViewById(R.id.image1)).getDrawable() != null);

		click(l, R.id.CF_btnAddSection);
		click(l, 601);
		ShadowActivity.IntentForResult pick = shadowOf(l).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File gallery = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/shelf.jpg");
		writeJpeg(gallery);
		shadowOf(l).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
		assertEquals(View.VISIBLE, l.findViewById(701).getVisibility());
		// Clicking 701 hides it again while the gallery file stays in place. Only the taken photo
		// is saved as an image row, and that row's file exists.
		click(l, 701);
		assertEquals(View.INVISIBLE, l.findViewById(701).getVisibility());
		assertTrue(gallery.exists());
		save(lc, form);
		String[] images = column("select value from trans_details where productID=? and type='image'", "LOT-1002");
		assertEquals(1, images.length);
		assertTrue(FilesManager.fileExists(images[0]));

		// signature: two strokes on the pad
		form.get().mainLayout.findViewById(503).performClick();
		form.pause().stop();
		ActivityController<SignatureActivity> sc = next(form.get(), SignatureActivity.class);
		View pad = sc.get().findViewById(R.id.SignatureView);
		// Two horizontal strokes at y=20 and y=60. Each is a down, then ten moves stepping 18 px
		// from x=20 to x=200 ((200-20)/10), then an up, all with one timestamp.
		long t = SystemClock.uptimeMillis();
		float[][] strokes = { { 20, 20, 200, 20 }, { 20, 60, 200, 60 } };
		for (float[] s : strokes) {
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s[0], s[1], 0));
			for (int k = 1; k <= 10; k++)
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, s[0] + (s[2] - s[0]) * k / 10, s[1], 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, s[2], s[3], 0));
		}
		click(sc.get(), R.id.SignatureSave);
		assertTrue(sc.get().isFinishing());
		sc.pause().stop().destroy();
		back(form);
		// trans_data.signature holds the PNG's file name under MAIN_DIR. A pixel on a stroke (100,
		// 20) is black, and one between the strokes (100, 40) is white.
		String signature = column("select signature from trans_data where productID=?", "LOT-1002")[0];
		File png = new File(FilesManager.MAIN_DIR, signature);
		Bitmap drawn = BitmapFactory.decodeFile(png.getPath());
		assertEquals(0xFF000000, drawn.getPixel(100, 20));
		assertEquals(0xFFFFFFFF, drawn.getPixel(100, 40));
		byte[] signatureBytes = Files.readAllBytes(png.toPath());

		// location, then submit
		submit(form.get());
		grantAfterDialog(form.get(), "Location Permission Is Required");
		fixFromEveryProvider();
		await(() -> form.get().pDialog == null);
		assertEquals(Success.class.getName(), shadowOf(form.get()).getNextStartedActivity().getComponent().getClassName());

		String page = details("LOT-1002", "A100");
		assertTrue(page, page.contains("Hood River, Oregon (45.7, -121.5)") && page.contains("Cold room door"));
		Matcher sig = Pattern.compile("image_show\\.jsp\\?id=([^&]*)&aID=A100\">Signature").matcher(page);
		assertTrue(page, sig.find());
		GoogleDrive_2 gd = new GoogleDrive_2(RuntimeEnvironment.getApplication());
		gd.GetImageData(sig.group(1));
		assertArrayEquals(signatureBytes, gd.in.readAllBytes());
		gd.disconnect();
	}

	@Test
	@Config(shadows = HoodRiver.class)
	public void aFixIsReportedAsASuccessWithItsCity() {
		// GPSLocationManager on its own: with fine location granted, a fix on every provider
		// reaches the listener with the city as "locality, admin area" and success set to true.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Object[] got = new Object[2];
		GPSLocationManager m = new GPSLocationManager(RuntimeEnvironment.getApplication());
		m.SetListener((lat, lon, city, success) -> { got[0] = city; got[1] = success; });
		m.GetLocation();
		fixFromEveryProvider();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Hood River, Oregon", got[0]);
		assertEquals(true, got[1]);
	}

	@Test
	public void imageResultsWithNoRowOrNoPathAreDropped() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The database and the preferences an image list reads are set up directly, without a
		// login or a form.
		new DataBaseHelper(RuntimeEnvironment.getApplication()).createDatabase();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		prefs().edit().putString("productID", "BF-1").putString("productType", "existing").putString("action", "Images")
				.putInt("controlCounter", 0).putString("imagePath", "taken.jpeg").commit();
		File taken = new File(FilesManager.MAIN_DIR, "taken.jpeg");
		writeJpeg(taken);
		// recreated while the camera was open: the photo comes before the rows are loaded
		ActivityController<TransLists> lc = Robolectric.buildActivity(TransLists.class).create().start();
		// The photo result comes before resume, with no row loaded to hold it. It is dropped and
		// its file is deleted.
		lc.get().onActivityResult(1, Activity.RESULT_OK, null);
		assertFalse(taken.exists());
		lc.resume().visible().windowFocusChanged(true);

		// a picked image that the media store has no entry for
		click(lc.get(), 600);
		ShadowActivity.IntentForResult pick = shadowOf(lc.get()).getNextStartedActivityForResult();
		shadowOf(lc.get()).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/42")));
		assertTrue(alert().startsWith("File  does not exist or empty."));
	}

	@Test
	public void withNoLocationProviderTheTransactionGoesWithoutLocation() throws Exception {
		ActivityController<ScanMenu3> menu = login("alice@example.com", "apple-pie");
		Transaction t = form(menu, "SN-77", null).get();
		choose(t, 6);
		// With no location provider, and an observation row inserted straight into trans_details,
		// the submit still reaches Success. The page shows the observation but no Location line.
		noLocation();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("qrinventory.db").getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("insert into trans_details (ID, productID, product_type, name, value, type) values (?, ?, ?, ?, ?, ?)",
				new Object[] { "o1", "SN-77", "existing", "Rust", "none seen", "custom" });
		db.close();
		submit(t);
		assertEquals(Success.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		String page = details("SN-77", "A100");
		assertTrue(page, page.contains("Record Observations") && page.contains("none seen"));
		assertFalse(page, page.contains("Location:"));
	}
}
