package com.lanvelix.SharedTraceability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;

public class LoginActivityTest extends AppTest {

	@Test
	public void launcherShowsLoginForm() {
		LoginActivity a = start(LoginActivity.class, null).get();
		assertEquals("Username", ((EditText) a.findViewById(R.id.username)).getHint().toString());
		assertEquals("Password", ((EditText) a.findViewById(R.id.password)).getHint().toString());
	}

	@Test
	public void goodLoginOpensScanMenuAndStoresTheAccount() {
		login("alice@example.com", "apple-pie");
		SharedPreferences p = prefs();
		assertEquals("A100", p.getString("account_id", ""));
		assertEquals("Acme Orchards", p.getString("company", ""));
		assertEquals("Alice Green", p.getString("user", ""));
		assertEquals("1111", p.getString("program_version", ""));
		assertEquals("client-a100", p.getString("clientid", ""));
		assertEquals("secret-a100", p.getString("clientsecret", ""));
		assertEquals("refresh-a100", p.getString("rtoken", ""));
		assertEquals("alice_example_com", p.getString("login", ""));
		assertEquals("alice@example.com", p.getString("reallogin", ""));
	}

	@Test
	public void emptyFieldsAndWrongPasswordStayOnLogin() {
		LoginActivity l = start(LoginActivity.class, null).get();
		type(l, R.id.username, "bob");
		// With only the username typed, the fill-in alert is already showing once the click's
		// looper work is idle, with no wait.
		click(l, R.id.LoginButton);
		assertEquals("Please enter your username and password", alert());

		type(l, R.id.password, "wrong");
		click(l, R.id.LoginButton);
		// A wrong password needs an await because the refusal arrives from the worker thread. It
		// must leave no started activity and no account_id.
		awaitAlert("Error logging in: Wrong login or password");
		assertNull(shadowOf(l).getNextStartedActivity());
		assertEquals("", prefs().getString("account_id", ""));
	}

	@Test
	public void logoutClearsFieldsAndSavedLogin() {
		// The earlier login's username is prefilled on the next start. The checks use "x" as the
		// default, so they pass only if logout stores login and password as empty strings rather
		// than removing them.
		ScanMenu3 menu = login("bob", "bolt-42").get();
		LoginActivity l = start(LoginActivity.class, null).get();
		assertEquals("bob", ((EditText) l.findViewById(R.id.username)).getText().toString());
		click(l, R.id.LogoutButton);
		assertEquals("", ((EditText) l.findViewById(R.id.username)).getText().toString());
		assertEquals("", ((EditText) l.findViewById(R.id.password)).getText().toString());
		assertEquals("", prefs().getString("login", "x"));
		assertEquals("", prefs().getString("password", "x"));
	}
}
