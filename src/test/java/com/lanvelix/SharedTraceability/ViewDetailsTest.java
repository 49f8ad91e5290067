/*
 * Covers the item details web view and the image screen. writePicture puts a one-colour PNG in
 * FilesManager.MAIN_DIR, the Drive client uploads it, and a transaction naming the upload is
 * recorded directly with PostXML. The first test then opens ViewDetails from the menu, follows the
 * page's image link through the WebView's client into ItemImage, and compares a sampled pixel with
 * the written colour. The other tests open the screens with no item, or with a file name only.
 */
package com.lanvelix.SharedTraceability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lanvelix.common.FilesManager;
import com.lanvelix.common.convertStreamToString;
import com.lanvelix.xml.PostXML;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import GoogleDrive.GoogleDrive_2;

public class ViewDetailsTest extends AppTest {

	/**
	 * Sends the request through the app's own PostXML with no body, and returns the whole reply as
	 * text. TransactionTest uses it to fetch details pages.
	 */
	static String get(String url) throws Exception {
		PostXML p = new PostXML(url, null, "form");
		p.post();
		String s = convertStreamToString.StreamToString(p.in);
		p.disconnect();
		return s;
	}

	static void writePicture(String name, int color) throws Exception {
		// External storage must read as mounted before FilesManager creates its directory. The 30
		// by 20 bitmap is filled with one colour, so any pixel identifies the picture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FilesManager.createDirectory();
		Bitmap b = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream o = new FileOutputStream(FilesManager.MAIN_DIR + "/" + name)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	static int shownColor(ItemImage i) {
		return ((BitmapDrawable) ((ImageView) i.findViewById(R.id.image1)).getDrawable()).getBitmap().getPixel(5, 5);
	}

	@Test
	public void detailsPageOfTheItemOpensItsImagesFromDrive() throws Exception {
		ActivityController<ScanMenu3> menu = login("alice@example.com", "apple-pie");
		ScanMenu3Test.enter(menu, "SN-77");
		// a transaction with a document on Drive, for the page to list
		writePicture("press.png", 0xFF00AA00);
		GoogleDrive_2 gd = new GoogleDrive_2(RuntimeEnvironment.getApplication());
		// After the upload, gd.filedata maps the file name to its Drive id, and the recorded
		// transaction lists that id as its document.
		gd.SendImageData(new ArrayList<>(Collections.singletonList("press.png")));
		PostXML rec = new PostXML("http://www.tracking-server.example:8180/SharedTraceability/record_transaction",
				"{\"account_id\": \"A100\", \"user\": \"Alice Green\", \"t_type\": \"Transfer\", \"item_id\": \"SN-77\","
						+ " \"t_notes\": \"to the barn\", \"transaction_docs\": [{\"id\": \"" + gd.filedata.get("press.png")
						+ "\", \"name\": \"Press photo\"}]}", "json");
		rec.post();
		assertEquals("OK", convertStreamToString.StreamToString(rec.in));

		ScanMenu3 m = menu.get();
		click(m, R.id.View3);
		ViewDetails v = next(m, ViewDetails.class).get();
		WebView web = v.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://www.traceserver.example:8180/SharedTraceability/get_product_details.jsp?ID=SN-77&aID=A100", url);
		String page = get(url);
		assertTrue(page, page.contains("Cider press") && page.contains("Transfer") && page.contains("to the barn"));

		// The server writes image links relative to the page, so the first href naming
		// image_show.jsp is prefixed with the page's base before it is handed to the client.
		Matcher link = Pattern.compile("href=\"([^\"]*image_show\\.jsp[^\"]*)\"").matcher(page);
		assertTrue(link.find());
		String href = link.group(1);
		// A true result means the client took the link itself and started ItemImage instead of
		// letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.traceserver.example:8180/SharedTraceability/" + href));
		ItemImage i = next(v, ItemImage.class).get();
		await(() -> i.pDialog == null);
		assertEquals(0xFF00AA00, shownColor(i));

		click(v, R.id.home_button);
		Intent home = shadowOf(v).getNextStartedActivity();
		assertEquals(ScanMenu3.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// With history, the back button calls goBack once; without history, it finishes the
		// activity.
		shadowOf(web).setCanGoBack(true);
		click(v, R.id.back_button);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		click(v, R.id.back_button);
		assertTrue(v.isFinishing());
	}

	@Test
	public void noItemSelectedSaysSo() {
		ViewDetails v = start(ViewDetails.class, null).get();
		assertEquals("No item is selected", alert());
		assertEquals(null, shadowOf((WebView) v.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void imageFromAFileOrAMissingOne() throws Exception {
		writePicture("kept.png", 0xFF0000CC);
		// With only a local file named, ItemImage shows kept.png's colour. Naming a file that is
		// not there gives the alert instead.
		prefs().edit().putString("FileName", "kept.png").putString("FileID", "").commit();
		assertEquals(0xFF0000CC, shownColor(start(ItemImage.class, null).get()));
		prefs().edit().putString("FileName", "gone.png").commit();
		start(ItemImage.class, null);
		assertEquals("Image file does not exist", alert());
	}
}
