/*
 * Checks the settings screen that the login screen's Settings button opens. A URL and code are
 * stored in QRIPrefs only when accepted, and the stored URL is the one the next login calls.
 * submit types both fields, clicks, and waits until the activity's pDialog field is cleared.
 */
package com.lanvelix.SharedTraceability;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnterCodeTest extends AppTest {

	EnterCode openSettings() {
		LoginActivity l = start(LoginActivity.class, null).get();
		click(l, R.id.SettingsButton);
		return next(l, EnterCode.class).get();
	}

	void submit(EnterCode e, String url, String code) {
		type(e, R.id.EnterCodeURL, url);
		type(e, R.id.EnterCodeCode, code);
		click(e, R.id.EnterCodeSubmit);
		await(() -> e.pDialog == null);
	}

	@Test
	public void goodCodeSavesTheUrlThatTheNextCallUses() {
		EnterCode e = openSettings();
		submit(e, "http://localhost:8181", "NOBODY-HOME");
		assertEquals("URL was set successfully!", alert());
		assertEquals("http://localhost:8181", prefs().getString("EnterCodeURL", ""));
		assertEquals("NOBODY-HOME", prefs().getString("EnterCodeCode", ""));

		// nothing listens there, so the login now fails to connect
		LoginActivity l = start(LoginActivity.class, null).get();
		type(l, R.id.username, "bob");
		type(l, R.id.password, "bolt-42");
		click(l, R.id.LoginButton);
		awaitAlert("Error obtaining login info");
	}

	@Test
	public void wrongCodeAndEmptyFieldAreRefused() {
		EnterCode e = openSettings();
		// An empty code and a wrong one each give their own alert. After both, EnterCodeURL is
		// still unset.
		submit(e, "http://localhost:8180", "");
		assertEquals("Please, fill out all fields", alert());
		submit(e, "http://localhost:8180", "WRONG");
		assertEquals("The data you submitted are incorrect - please try again.", alert());
		assertEquals("", prefs().getString("EnterCodeURL", ""));
	}
}
