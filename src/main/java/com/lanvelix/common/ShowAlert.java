/*
 * Shows a single centered popup message with an OK button, sized to 80% of the screen width and
 * 60% of its height. Opening a new alert first dismisses any one still showing, and the OK button
 * dismisses and clears it. redraw rebuilds the current popup from its displayed text after a
 * layout change.
 */
package com.lanvelix.common;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvelix.SharedTraceability.R;

public class ShowAlert {
	/**
	 * The popup currently shown, or null; alert, the OK listener and redraw all reset it.
	 */
	public PopupWindow pw1 = null;
	private Button button_alert;
	private TextView mMessage, mAlert;

	private View.OnClickListener mListener = new View.OnClickListener() {
		public void onClick(View v) {
			pw1.dismiss();
			pw1 = null;
		}
	};
	
	
	public void alert(String msg, Context ctext, View v, String alert)
	{
		// Only one popup is kept at a time, so an existing one is closed before the new one
		// replaces it.
		if (pw1 != null)
		{
			pw1.dismiss();
			pw1 = null;
		}
		
		Display display = ((WindowManager) ctext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;
		
		LayoutInflater inflater = (LayoutInflater) ctext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//Inflate the view from a predefined XML layout
		View layout = inflater.inflate(R.layout.alert_dialog, null, false);
		
		// On a 1080x1920 display this gives a popup of 864 by 1152 pixels; the last argument makes
		// it focusable.
		pw1 = new PopupWindow(layout, (int)(screenWidth*.80f), (int)(screenHeight*.60f), true);
		pw1.setFocusable(true);
		pw1.setTouchable(true);
		// The anchor view supplies only the window token; Gravity.CENTER places the popup in the
		// middle of the screen.
		pw1.showAtLocation(v, Gravity.CENTER, 0, 0);
	
		button_alert = (Button) pw1.getContentView().findViewById(R.id.alert_ok_button);	    
		button_alert.setOnClickListener(mListener);

		mMessage = (TextView) pw1.getContentView().findViewById(R.id.message);
		mMessage.setText(msg);
		
		mAlert = (TextView) pw1.getContentView().findViewById(R.id.alerttitle);
		// Only this overload sets the title field; the two-argument form leaves the layout's
		// default title.
		mAlert.setText(alert);
	}
	
	public void alert(String msg, Context ctext, View v)
	{
		if (pw1 != null)
		{
			pw1.dismiss();
			pw1 = null;
		}
		
		Display display = ((WindowManager) ctext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;
		
		LayoutInflater inflater = (LayoutInflater) ctext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//Inflate the view from a predefined XML layout
		View layout = inflater.inflate(R.layout.alert_dialog, null, false);
		
		pw1 = new PopupWindow(layout, (int)(screenWidth*.80f), (int)(screenHeight*.60f), true);
		pw1.setFocusable(true);
		pw1.setTouchable(true);
		pw1.showAtLocation(v, Gravity.CENTER, 0, 0);
	
		button_alert = (Button) pw1.getContentView().findViewById(R.id.alert_ok_button);	    
		button_alert.setOnClickListener(mListener);

		mMessage = (TextView) pw1.getContentView().findViewById(R.id.message);
		mMessage.setText(msg);
	}

	// For the most recently created message, rebuild the layout for a change in orientation
	public void redraw(Context ctext, View v) {
		if (null==pw1 || !pw1.isShowing()) return;
		String msg = mMessage.getText().toString();
		pw1.dismiss();
		pw1 = null;
		// Rebuilds through the overload that takes no title, carrying over only the message text.
		alert(msg, ctext, v);
	}

}
