/*
 * Login screen. It sends form-encoded credentials to "<base>/SharedTraceability/applogin" on a
 * worker thread and parses the reply into a key-value map with GenericHandler. On success it
 * stores the login data and Drive credentials in "QRIPrefs": ci, cs and rt become clientid,
 * clientsecret and rtoken, which GoogleDrive_2.getToken reads. It then opens ScanMenu3. The base
 * address comes from the URL saved by EnterCode, opened with the settings button; logout clears
 * the stored login and password.
 */
package com.lanvelix.SharedTraceability;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.xml.GenericHandler;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;
import java.util.regex.Pattern;

public class LoginActivity extends Activity implements View.OnClickListener {
	EditText usernameField;
	EditText passwordField;
	Button loginButton;
	Button logoutButton;
	Button settingButton;
	CustProgress pDialog;
	SharedPreferences prefs;
	Handler mHandler;
	String error;
	/**
	 * The username exactly as typed, saved as "reallogin" and shown again by FillForm.
	 */
	String original_login;
	String login;
	String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		usernameField = (EditText) findViewById(R.id.username);
	    passwordField = (EditText) findViewById(R.id.password);
	    
	    loginButton = (Button) findViewById(R.id.LoginButton);
	    loginButton.setOnClickListener(this);
	    
	    logoutButton = (Button) findViewById(R.id.LogoutButton);
	    logoutButton.setOnClickListener(this);

	    settingButton = (Button) findViewById(R.id.SettingsButton);
	    settingButton.setOnClickListener(this);

		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);

	    mHandler = new Handler();

	    // Set up the local database:
	    DataBaseHelper myDbHelper = new DataBaseHelper(this);
	    myDbHelper.createDatabase();
	    
	    pDialog = null;

	    FillForm();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.LoginButton) {
			if (pDialog != null) return; // double-tap
			
			original_login = usernameField.getText().toString();
			// Pattern.quote is needed because replaceAll takes a regex, in which an unquoted "."
			// would match and replace every character.
			login = original_login.replaceAll(Pattern.quote("."), "_");
			login = login.replaceAll("@", "_");
			password = passwordField.getText().toString();
			// Empty input is rejected before any dialog or network work starts.
			if (login == null || login.equals("") || password == null || password.equals("")) {
				new ShowAlert().alert("Please enter your username and password", this, loginButton);
				return;
			}
			
			pDialog = new CustProgress(this);
	        pDialog.setMessage("Logging in...");
	        pDialog.showDialog();
	        
	        final Runnable showLoginDone = new Runnable() {
	        	public void run() {
	        		pDialog.dismissDialog(); pDialog = null; 
	        		LoginDone();
	        	}
	        };
	        
	        new Thread() {
	        	public void run() {
	        		DoLogin();
	        		mHandler.post(showLoginDone);
	        	}
	        }.start();
	        return;
		}
		
		if (v.getId() == R.id.SettingsButton) {
			startActivity(new Intent(this,EnterCode.class));
			return;
		}

		// Logout clears only "login" and "password". "reallogin" stays, so on the next start
		// FillForm shows the username with an empty password.
		if (v.getId() == R.id.LogoutButton) {
			usernameField.setText("");
			passwordField.setText("");
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("login", "");
			edit.putString("password", "");
		    edit.commit();
		    return;
		}
	}
	
	private void FillForm() {
		String login = prefs.getString("reallogin", "");
		String password = prefs.getString("password", "");
		
		usernameField.setText(login);
	    passwordField.setText(password);
	}
	
	private void DoLogin() {
		error = "";
		String url = prefs.getString("EnterCodeURL", "");
		// Any stored value not starting with "http", including an empty one, falls back to the
		// default base address.
		if (!url.startsWith("http")) url = "http://www.tracking-server.example:8180"; // default
		String body = "";
		try {
			// Both values are percent-encoded as ISO-8859-1 for the form body.
			body = "login="+URLEncoder.encode(login, "ISO-8859-1")+
					"&password="+URLEncoder.encode(password, "ISO-8859-1");
		} catch (Exception e) {
			error = "Cannot encode url string.";
			return;
		}
		PostXML gi = new PostXML(url+"/SharedTraceability/applogin",body,"form");
		try {
			gi.post();
		} catch (Exception e) {
			gi.disconnect();
			error = "Error obtaining login info: "+e.getMessage();
			return;
		}
		
		GenericHandler handler = new GenericHandler();
		GenericParser parser = new GenericParser(gi.in, handler);
		
		try {
			parser.parse();
		} catch (Exception e) {
			gi.disconnect();
			error = "Error parsing server response: "+e.getMessage();
			return;
		}
		
		gi.disconnect();
		
		// Check data against errors:
		if (handler.xmlData.get("error") != null && !handler.xmlData.get("error").trim().equals("")) {
			error = "Error logging in: "+handler.xmlData.get("error").trim();
			return;
		}
		// All is good, save the data to shared prefs:
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("login", login);
		edit.putString("password", password);
		edit.putString("reallogin",original_login);
		
		// The optional keys are written only when present, so existing credentials survive a reply
		// without them.
		if (handler.xmlData.get("program_version") != null) edit.putString("program_version", handler.xmlData.get("program_version").trim());
		if (handler.xmlData.get("ci") != null) edit.putString("clientid", handler.xmlData.get("ci").trim());
		if (handler.xmlData.get("cs") != null) edit.putString("clientsecret", handler.xmlData.get("cs").trim());
		if (handler.xmlData.get("rt") != null) edit.putString("rtoken", handler.xmlData.get("rt").trim());
		// These three keys are read without a null check, so a successful reply must include
		// account_id, company and user.
		edit.putString("account_id", handler.xmlData.get("account_id").trim());
		edit.putString("company", handler.xmlData.get("company").trim());
		edit.putString("user", handler.xmlData.get("user").trim());
	    // commit writes synchronously on this worker thread, so the values are stored before
	    // LoginDone opens the next screen.
	    edit.commit();
	}
	
	/**
	 * Runs on the UI thread after DoLogin. An empty error means every value was saved.
	 */
	private void LoginDone() {
		if (!error.equals("")) {
			new ShowAlert().alert(error, LoginActivity.this, loginButton);
			return;
		}
		startActivity(new Intent(this, ScanMenu3.class));
	}
}
