package com.lanvelix.qrreader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvelix.SharedTraceability.R;
import com.lanvelix.common.convertStreamToString;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;

public class ProgressScreen extends Activity {

	TextView mText;
	ProgressBar pBar;
	Handler mHandler;
	//Server related
	String contents, error;
	Button pButton, cButton;
	boolean first_time;
	
	SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_screen);

		first_time = true;
		
		//get the data fed from the launching activity
		Intent i =getIntent();
		contents = i.getStringExtra("com.lanvelix.SCAN_RESULT");
		
		//something is wrong, do nothing
		if (contents == null)
			finish();

		//get the display elements
		mText = (TextView)findViewById(R.id.progress_text);
		cButton = (Button)findViewById(R.id.progress_button);
		pBar = (ProgressBar)findViewById(R.id.progress_bar);
		//exit button
		cButton.setVisibility(View.INVISIBLE);
		cButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//shared instances and handlers
		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
		mHandler = new Handler();
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		//progress screen hasn't been drawn yet
		if (hasFocus && first_time) {
			first_time = false;
			//thread to keep the UI responsive
			Thread thread = new Thread() {
                public void run() {
                	ProcessScan();
                	mHandler.post(new Runnable() {
                        public void run() {
                	    	mText.setText("Processing information...");
        					DataReceived();
                        }
                    });
                }
            };
            thread.start();
		}

	}
	
	private void ProcessScan() {
		//get the url and account id from shared prefs
		error  = "";
		
		String url = prefs.getString("EnterCodeURL", "");
		String ID_str=prefs.getString("account_id","");
		
		if(!url.startsWith("http"))
			url = "http://server.example:8180";
		url += "/SharedTraceability/get_product_info";
		String form_str = "";
		try {
			form_str += "ID=" + ID_str;
			form_str += "&item_id=" + URLEncoder.encode(contents.trim(),"UTF-8");
		} catch (Exception e) {
			error = "Cannot encode url string.";
			return;
		}
		PostXML post = new PostXML(url, form_str, "form");
		//connect to the server and post the form
		try {
			post.post();
		} catch (Exception e) {
			post.disconnect();
			error = "Error getting item info: " + e.getMessage();
			return;
		}
		//convert the http response input stream to regular text string
		String result = "";
		try {
			result = convertStreamToString.StreamToString(post.in);				
		} catch (Exception e) {
			post.disconnect();
			error = "Error parsing server response: " + e.getMessage();
			return;
		}
		//error from the server
		if (!result.startsWith("OK:")) {
			error = "Error getting item " + contents.trim() + " from the server...";
			post.disconnect();
			return; 
		}
		post.disconnect();
		//store the item info in the shared preferences
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("productID", contents.trim());
		String [] product_info = result.substring(3).trim().split(",");
		if (product_info[0].equals("NONE")) {
			edit.putString("productName", "");
			edit.putString("productQty", "");
			edit.putString("productType", "new");
		}
		else {
			edit.putString("productName", product_info[0]);
			if (product_info.length > 1) 
				edit.putString("productQty", product_info[1]);
			else 
				edit.putString("productQty","");
			edit.putString("productType", "existing");
		}
		edit.commit();
	}
	
	private void doError (String err_msg) {
		mText.setText(err_msg);
		pBar.setVisibility(View.GONE);
		cButton.setVisibility(View.VISIBLE);
		prefs.edit();
	}
	
	private void DataReceived(){
		//show the error, otherwise flag a redraw and close
		if (!error.equals("")) {
			doError(error);
			return;
		}

		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("redraw", true);
		edit.commit();
		finish();
	}

}
