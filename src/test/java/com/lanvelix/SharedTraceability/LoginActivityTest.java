package com.lanvelix.SharedTraceability;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Test
	public void launcherShowsLoginForm() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("Username", ((EditText) a.findViewById(R.id.username)).getHint().toString());
		assertEquals("LOG IN", ((Button) a.findViewById(R.id.LoginButton)).getText().toString());
	}
}
