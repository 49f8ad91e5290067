/*
 * Tests the scan menu end to end. A typed or scanned number goes through ProgressScreen and comes
 * back as item details on mainLayout3. A server error stays on ProgressScreen with an exit button.
 * The flash toggle drives both its icon and the scanner's torch. The camera tests give Robolectric
 * a back camera, grant permission, start MyCaptureActivity from the intent the menu asked a result
 * for, and hand the fake surface to zxing-android-embedded. They then feed NV21 frames to the
 * camera's preview callback until a QR code decodes.
 */
package com.lanvelix.SharedTraceability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import com.lanvelix.qrreader.ProgressScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public class ScanMenu3Test extends AppTest {

	/** Types a number on the scan menu and comes back to it once ProgressScreen is done. */
	static ScanMenu3 enter(ActivityController<ScanMenu3> menu, String number) {
		ScanMenu3 m = menu.get();
		type(m, R.id.barcode3, number);
		click(m, R.id.NextButton3);
		// The menu is stopped while ProgressScreen runs and restarted after ProgressScreen
		// finishes, so it goes through the same stop and restart as on a device before its text is
		// read.
		leave(menu);
		runToFinish(m, ProgressScreen.class);
		back(menu);
		return m;
	}

	@Test
	public void typedNumberOfAnItemShowsItWithViewAndRecord() {
		ScanMenu3 m = enter(login("alice@example.com", "apple-pie"), "LOT-1002");
		String shown = texts(m.findViewById(R.id.mainLayout3));
		assertTrue(shown, shown.contains("LOT / SERIAL NUMBER: \nLOT-1002\nITEM DESCRIPTION: \nPear crate"));
		// For an item the server knows, both View3 and Transaction3 are visible. For a new item,
		// View3 is gone, as the next test checks.
		assertEquals(View.VISIBLE, m.findViewById(R.id.View3).getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.Transaction3).getVisibility());
		assertEquals("25", prefs().getString("productQty", ""));
	}

	@Test
	public void unknownNumberIsNewAndEmptyFieldAsksForOne() {
		ActivityController<ScanMenu3> menu = login("bob", "bolt-42");
		// With the barcode field empty, the alert is already up once the click's looper work is
		// idle.
		click(menu.get(), R.id.NextButton3);
		assertTrue(alert().startsWith("Please enter either barcode number or item ID"));

		ScanMenu3 m = enter(menu, "NEW-9");
		String shown = texts(m.findViewById(R.id.mainLayout3));
		assertTrue(shown, shown.contains("This item is new to the system"));
		assertTrue(shown, shown.contains("ITEM DESCRIPTION: "));
		// A view with id 100 is added by code for the new item's description.
		assertTrue(m.findViewById(100) != null);
		assertEquals(View.GONE, m.findViewById(R.id.View3).getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.Transaction3).getVisibility());
		// a dialog or the notification shade takes the focus for a moment: the description stays
		type(m, 100, "Plum jam");
		menu.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals("Plum jam", ((android.widget.TextView) m.findViewById(100)).getText().toString());
	}

	@Test
	public void serverErrorShowsInProgressScreenWithExit() {
		ScanMenu3 m = start(ScanMenu3.class, null).get();
		// The menu was started without a login, so account_id is set by hand to one that the
		// server refuses.
		prefs().edit().putString("account_id", "NO-SUCH").commit();
		type(m, R.id.barcode3, "LOT-1001");
		click(m, R.id.NextButton3);
		ProgressScreen p = next(m, ProgressScreen.class).get();
		// The exit button appears only after the worker's failure reaches the main thread, so the
		// test polls for it rather than checking once.
		await(() -> p.findViewById(R.id.progress_button).getVisibility() == View.VISIBLE);
		assertEquals("Error getting item LOT-1001 from the server...",
				((android.widget.TextView) p.findViewById(R.id.progress_text)).getText().toString());
		click(p, R.id.progress_button);
		assertTrue(p.isFinishing());
		assertFalse(prefs().getBoolean("redraw", false));
	}

	/** Lets the camera, preview and decoder threads of zxing-android-embedded run a while. */
	static void settle() throws Exception {
		// Ten rounds of 20 ms of looper time plus a 20 ms real sleep, about 400 ms in all, so that
		// both posted callbacks and the scanner's background threads move forward.
		for (int k = 0; k < 10; k++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	/** The device's part: one back camera, and a beep the media player can play. */
	static void cameraDevice() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		// Every data source reports a 100 ms clip with no preparation delay, so the beep on a
		// decode can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/**
	 * changeCameraParameters runs its callback away from the test thread. The one-element array
	 * carries the flash mode out of the lambda, and await polls until it is set.
	 */
	static String flashMode(BarcodeView bv) throws Exception {
		String[] mode = new String[1];
		bv.getCameraInstance().changeCameraParameters(p -> {
			mode[0] = p.getFlashMode();
			return p;
		});
		await(() -> mode[0] != null);
		return mode[0];
	}

	/** Opens the scanner the way the menu asked for it; returns its barcode view once previewing. */
	static BarcodeView openScanner(ActivityController<MyCaptureActivity> c) throws Exception {
		BarcodeView bv = ((DecoratedBarcodeView) c.get().findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner)).getBarcodeView();
		settle();
		// The fake surface holder never calls its callbacks by itself, so surfaceCreated and
		// surfaceChanged are fired by hand with the view's size, which lets the preview start.
		for (int k = 0; k < bv.getChildCount(); k++)
			if (bv.getChildAt(k) instanceof SurfaceView) {
				SurfaceView sv = (SurfaceView) bv.getChildAt(k);
				for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
					cb.surfaceCreated(sv.getHolder());
					cb.surfaceChanged(sv.getHolder(), 0, sv.getWidth(), sv.getHeight());
				}
			}
		await(bv::isPreviewActive);
		return bv;
	}

	/** A 640x480 NV21 camera frame with a QR code of text in its middle. */
	static byte[] qrFrame(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		// NV21 at 640x480 has a 307200-byte Y plane followed by half that again for interleaved
		// chroma, 460800 bytes in all. Filling with 128 leaves the chroma neutral.
		byte[] f = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(f, (byte) 128);
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++) {
				// The 200x200 code is offset by 220 and 140, which centres it: (640-200)/2 = 220
				// and (480-200)/2 = 140. Dark modules get luma 0 and every other pixel gets 255.
				int qx = x - 220, qy = y - 140;
				f[y * 640 + x] = (byte) (qx >= 0 && qx < 200 && qy >= 0 && qy < 200 && m.get(qx, qy) ? 0 : 255);
			}
		return f;
	}

	@Test
	public void cameraScanAsksPermissionThenDecodesAQrCodeIntoTheMenu() throws Exception {
		cameraDevice();
		ActivityController<ScanMenu3> menu = login("alice@example.com", "apple-pie");
		ScanMenu3 m = menu.get();
		click(m, R.id.ScanButton3);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Camera Permission Is Required", shadowOf(d).getTitle().toString());
		// The neutral button of the rationale dialog leads to the permission request that is
		// answered by hand below.
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.PermissionsRequest req = shadowOf(m).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, req.requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// The grant is delivered to onRequestPermissionsResult directly. The menu then starts the
		// scan for a result.
		m.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

		ShadowActivity.IntentForResult scan = shadowOf(m).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals(MyCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		leave(menu);
		ActivityController<MyCaptureActivity> c = start(MyCaptureActivity.class, scan.intent);
		BarcodeView bv = openScanner(c);
		// flashon was never set in this test, so the torch is off.
		assertEquals("off", flashMode(bv));

		// The Camera object sits behind CameraInstance's non-public getCameraManager, so it is
		// reached by reflection to give its shadow the preview frames.
		Method gm = CameraInstance.class.getDeclaredMethod("getCameraManager");
		gm.setAccessible(true);
		Camera camera = ((CameraManager) gm.invoke(bv.getCameraInstance())).getCamera();
		byte[] frame = qrFrame("LOT-1001");
		// Frames are fed until the capture activity finishes, for at most ten tries, because
		// decoding runs on another thread.
		for (int k = 0; k < 10 && !c.get().isFinishing(); k++) {
			shadowOf(camera).invokePreviewCallback(frame);
			settle();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		Intent result = shadowOf(c.get()).getResultIntent();
		assertEquals("LOT-1001", result.getStringExtra("SCAN_RESULT"));

		// The scan result is handed back to the menu, which starts ProgressScreen with the decoded
		// number just as it does for a typed one.
		shadowOf(m).receiveResult(scan.intent, Activity.RESULT_OK, result);
		runToFinish(m, ProgressScreen.class);
		back(menu);
		assertTrue(texts(m.findViewById(R.id.mainLayout3)).contains("LOT-1001\nITEM DESCRIPTION: \nGala apples crate"));
	}

	@Test
	public void deniedCameraPermissionGivesTheAlert() {
		ScanMenu3 m = start(ScanMenu3.class, null).get();
		m.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(alert().startsWith("You won't be able to scan barcodes without camera permission!"));
		assertEquals(null, shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void flashTapFlipsTheSettingThatTheScannerTorchFollows() throws Exception {
		ScanMenu3 m = start(ScanMenu3.class, null).get();
		ImageView flash = m.findViewById(R.id.btnFlash);
		assertEquals(R.drawable.flashoff, shadowOf(flash.getDrawable()).getCreatedFromResId());
		// Each tap flips flashon and swaps the icon. Three taps leave it on, which a new ScanMenu3
		// then reads back for its icon and which MyCaptureActivity reads for the torch.
		click(m, R.id.btnFlash);
		assertTrue(prefs().getBoolean("flashon", false));
		assertEquals(R.drawable.flashon, shadowOf(flash.getDrawable()).getCreatedFromResId());
		click(m, R.id.btnFlash);
		assertFalse(prefs().getBoolean("flashon", true));
		click(m, R.id.btnFlash);

		ScanMenu3 again = start(ScanMenu3.class, null).get();
		assertEquals(R.drawable.flashon, shadowOf(((ImageView) again.findViewById(R.id.btnFlash)).getDrawable()).getCreatedFromResId());

		cameraDevice();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		click(again, R.id.ScanButton3);
		ShadowActivity.IntentForResult scan = shadowOf(again).getNextStartedActivityForResult();
		assertEquals("on", flashMode(openScanner(start(MyCaptureActivity.class, scan.intent))));
	}
}
