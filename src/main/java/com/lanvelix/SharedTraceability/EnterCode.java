/*
 * Lets the user enter a server URL and a code and checks them against a fixed check_code endpoint.
 * The values are saved to "QRIPrefs" only if the server answers YES. A tap on submit runs
 * CheckCode on a worker thread, which leaves its outcome in the error field. A Handler then runs
 * CheckCodeDone on the UI thread to report the result. LoginActivity later reads the saved
 * "EnterCodeURL" as the base address for login.
 */
package com.lanvelix.SharedTraceability;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.convertStreamToString;
import com.lanvelix.xml.PostXML;

public class EnterCode extends Activity implements View.OnClickListener {
	EditText URLField, CodeField;
	Button submitBtn, closeBtn;
	Handler mHandler;
	CustProgress pDialog;
	SharedPreferences prefs;
	String url, code;
	String error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);

		setContentView(R.layout.enter_code);

		URLField = (EditText) findViewById(R.id.EnterCodeURL);
		CodeField = (EditText) findViewById(R.id.EnterCodeCode);

		submitBtn = (Button) findViewById(R.id.EnterCodeSubmit);
		submitBtn.setOnClickListener(this);

		closeBtn = (Button) findViewById(R.id.EnterCodeClose);
		closeBtn.setOnClickListener(this);

		mHandler = new Handler();

		// Pre-fills the fields with the last values the server accepted.
		url = prefs.getString("EnterCodeURL", "");
		code = prefs.getString("EnterCodeCode", "");
		
		URLField.setText(url);
		CodeField.setText(code);
		
		pDialog = null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.EnterCodeClose) {
			finish();
		}
		else
			if (v.getId() == R.id.EnterCodeSubmit) {
				// pDialog is non-null while a check is running, so further taps are ignored until
				// the posted runnable clears it.
				if (pDialog != null) return;
				url = URLField.getText().toString(); code = CodeField.getText().toString();
				if (url.length() == 0 || code.length() == 0) {
					new ShowAlert().alert("Please, fill out all fields",EnterCode.this,submitBtn);
					return;
				}

				pDialog = new CustProgress(EnterCode.this);
				pDialog.setMessage("Checking...");
				pDialog.showDialog();

				// Posted through mHandler, which was created on the UI thread, so it may touch the
				// dialog and show alerts.
				final Runnable showSubmitResp = new Runnable() {
					public void run() {
						pDialog.dismissDialog(); 
						pDialog = null;
						CheckCodeDone();
					}
				};

				new Thread() {
					public void run() {
						CheckCode();
						mHandler.post(showSubmitResp);
					}
				}.start();
			}
	}
	
	private void CheckCode() {
		error = "";
		
		// Create and send xml:
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<root>\n" ;
		// Markup characters are removed rather than escaped; for example, "a&b;c" is sent as
		// "abc".
		xml += "<url>"+url.replaceAll("[<>\"&;]", "")+"</url>\n";
		xml += "<code>"+code.replaceAll("[<>\"&;]", "")+"</code>\n";
		xml += "</root>\n";
		
		PostXML postxml = new PostXML("https://www.tracking-server.example/QRMobileDataWeb/check_code", xml, "xml");
		try {
			postxml.post();
		} catch (Exception e) {
			postxml.disconnect();
			error = "Error getting info from the server: "+e.getMessage();
			return;
		}
		String xmlresp = "";
		try {
			xmlresp = com.lanvelix.common.convertStreamToString.StreamToString(postxml.in);
		} catch (Exception e) {
			// error:
			postxml.disconnect();
			error = "Error parsing server response: "+e.getMessage();
			return;
		}
		postxml.disconnect();
		// Response protocol: an "ERROR:" prefix carries a message after its 6 characters, a
		// trimmed "YES" means success with error left empty, "NO" means the values were rejected,
		// and anything else is treated as unknown.
		if (xmlresp.startsWith("ERROR:")) {
			error = "Error submitting data: "+xmlresp.substring(6);
			return;
		}
		if (!xmlresp.trim().equals("YES")) {
			if (xmlresp.trim().equals("NO")) error = "The data you submitted are incorrect - please try again.";
			else error = "Unknown error during connection - please, try later.";
			return;
		}
	}

	/**
	 * An empty error means the server said YES; only then are the entered values written to
	 * preferences.
	 */
	private void CheckCodeDone() {
		if (!error.equals("")) {
			new ShowAlert().alert(error, this, submitBtn);
			return;
		}
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("EnterCodeURL", url);
		edit.putString("EnterCodeCode", code);
		edit.commit();
		new ShowAlert().alert("URL was set successfully!", this, submitBtn);
	}

}
