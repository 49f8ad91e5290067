/*
 * Wraps a non-cancelable AlertDialog whose content is the inflated progress_spinner layout. The
 * constructor builds the dialog once, setMessage writes into that same layout's message view, and
 * showDialog and dismissDialog toggle it, so one instance can be shown and hidden repeatedly.
 */
package com.lanvelix.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanvelix.SharedTraceability.R;

// Progress Spinner with Custom Message
public class CustProgress {
	Context mContext;
	View layout;
	AlertDialog pDialog;
	
	public CustProgress(Context ctext) {
		mContext = ctext;
		createDialog();
	}
	private void createDialog() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.progress_spinner, null);

		pDialog = new AlertDialog.Builder(mContext).create();
		pDialog.setView(layout, 0, 0, 0, 0);
		// Back presses and outside taps do not close the spinner; only dismissDialog does.
		pDialog.setCancelable(false);		
	}
	public void setMessage(String message) {
		TextView msgText = (TextView) layout.findViewById(R.id.message);
		msgText.setText(message);
	}
	public void showDialog() {
		pDialog.show();
	}
	public void dismissDialog() {
		pDialog.dismiss();
	}
}
