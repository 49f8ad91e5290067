package com.lanvelix.SharedTraceability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: starts the stand-ins in stubs/ and walks the activities the way the app
 * joins them. Conscrypt is off so that the JDK's TLS trusts the Drive stand-in's certificate.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

	@BeforeClass
	public static void startStubs() throws Exception {
		stubs.Stubs.start();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("QRIPrefs", 0);
	}

	/** Runs the main looper until the condition holds: the app's worker threads post back to it. */
	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
	}

	/** The activity that from started last, now created, shown and focused. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return start(cls, i);
	}

	static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String text) {
		View v = a.findViewById(id);
		v.requestFocus();
		shadowOf(a).setCurrentFocus(v); // Robolectric answers getCurrentFocus() from this
		((TextView) v).setText(text);
	}

	/** Text of the alert ShowAlert put up last, or null when none is showing. */
	static String alert() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p == null || !p.isShowing())
			return null;
		return ((TextView) p.getContentView().findViewById(R.id.message)).getText().toString();
	}

	static void awaitAlert(String part) {
		await(() -> alert() != null && alert().contains(part));
	}

	/** The activity goes to the back while another one runs. */
	static void leave(ActivityController<?> c) {
		c.pause().stop();
	}

	/** The activity comes to the front again. */
	static void back(ActivityController<?> c) {
		c.restart().resume().windowFocusChanged(true);
	}

	/** Runs what from started until it finishes, the way the app's worker threads end. */
	static <T extends Activity> T runToFinish(Activity from, Class<T> cls) {
		T a = next(from, cls).get();
		await(a::isFinishing);
		return a;
	}

	/** Texts of the views in a layout, in order. */
	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder b = new StringBuilder();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** Logs in from the app's start and returns the scan menu it opens. */
	static ActivityController<ScanMenu3> login(String user, String password) {
		LoginActivity l = start(LoginActivity.class, null).get();
		type(l, R.id.username, user);
		type(l, R.id.password, password);
		click(l, R.id.LoginButton);
		await(() -> l.pDialog == null);
		return next(l, ScanMenu3.class);
	}
}
