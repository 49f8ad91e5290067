/*
 * Exercises GoogleDrive_2 with the credentials that a login leaves in the preferences. download
 * opens an item by id, reads its stream to the end and disconnects, so each check compares exact
 * bytes. One test uploads two files from FilesManager.MAIN_DIR and a signature bitmap, then reads
 * each one back. The other checks the token request with no credentials and with a wrong secret.
 */
package com.lanvelix.SharedTraceability;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.lanvelix.common.FilesManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import GoogleDrive.GoogleDrive_2;

public class GoogleDriveTest extends AppTest {

	static byte[] download(String id) throws Exception {
		GoogleDrive_2 gd = new GoogleDrive_2(RuntimeEnvironment.getApplication());
		gd.GetImageData(id);
		byte[] b = gd.in.readAllBytes();
		gd.disconnect();
		return b;
	}

	@Test
	public void uploadsWithTheStoredCredentialsAndDownloadsTheSameBytes() throws Exception {
		login("alice@example.com", "apple-pie");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FilesManager.createDirectory();
		// The plain text and the raw bytes 0, 1, 2 and 255 check that the round trip keeps binary
		// content unchanged.
		byte[][] content = { "first file".getBytes(), new byte[] { 0, 1, 2, (byte) 255 } };
		for (int i = 0; i < 2; i++)
			try (FileOutputStream o = new FileOutputStream(FilesManager.MAIN_DIR + "/f" + i + ".jpeg")) {
				o.write(content[i]);
			}
		GoogleDrive_2 gd = new GoogleDrive_2(RuntimeEnvironment.getApplication());
		gd.SendImageData(new ArrayList<>(Arrays.asList("f0.jpeg", "f1.jpeg")));
		// filedata maps each uploaded file name to the id that its upload returned.
		assertArrayEquals(content[0], download(gd.filedata.get("f0.jpeg")));
		assertArrayEquals(content[1], download(gd.filedata.get("f1.jpeg")));

		Bitmap sig = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		sig.eraseColor(0xFF0000FF);
		String id = gd.SendSignature(sig);
		byte[] png = download(id);
		Bitmap back = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(20, back.getWidth());
		// The signature comes back as a PNG that decodes to the same 20-pixel width and the same
		// opaque blue.
		assertEquals(0xFF0000FF, back.getPixel(3, 3));
	}

	@Test
	public void wrongOrMissingCredentialsFail() {
		GoogleDrive_2 gd = new GoogleDrive_2(RuntimeEnvironment.getApplication());
		try {
			gd.getToken();
			fail();
		} catch (Exception e) {
			assertEquals("No credentials", e.getMessage());
		}
		// The client id and refresh token match the stored account but the secret does not, so the
		// token request answers 400.
		prefs().edit().putString("clientid", "client-a100").putString("clientsecret", "guess")
				.putString("rtoken", "refresh-a100").commit();
		try {
			gd.getToken();
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("resp code= 400"));
		}
	}
}
