/*
 * Launches the activity that the package manager gives as the package's launch intent, under
 * Robolectric with native graphics and after AppTest's class setup. It then prints every visible
 * TextView's id, text and hint by walking the decor view tree, and draws that tree into a PNG
 * under target. The drawing step catches any Throwable, so a missing native graphics backend
 * prints a note instead of failing the test.
 */
package com.lanvelix.SharedTraceability;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under its host, Robolectric: the stand-ins are up (AppTest), the activity the
 * manifest names MAIN/LAUNCHER is launched, and what its screen shows is printed and pictured.
 * Run it with: mvn test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = start(cls, launch).get();
		System.out.println("Started " + cls.getName());
		View root = a.getWindow().getDecorView();
		print(root);
		try {
			Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture of the screen: target/start-screen.png");
		} catch (Throwable e) {
			System.out.println("No picture (native graphics unavailable): " + e);
		}
	}

	static void print(View v) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// A view with no id (View.NO_ID is -1) prints an empty name instead of being looked
			// up.
			String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
			System.out.println("  " + v.getClass().getSimpleName() + " " + id + ": \"" + t.getText() + "\""
					+ (t.getHint() != null ? " hint \"" + t.getHint() + "\"" : ""));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
