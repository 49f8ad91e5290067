/*
 * Confirmation screen whose one button returns to ScanMenu3 with FLAG_ACTIVITY_CLEAR_TOP, so
 * screens above an existing ScanMenu3 in the task are closed rather than a new menu being stacked
 * on them.
 */
package com.lanvelix.SharedTraceability;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class Success extends Activity {
	
	 /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success);
        Button button = (Button)findViewById(R.id.back_button4);
        button.setOnClickListener(
    			new OnClickListener() {
    				public void onClick(View v){
    					GoHome();
    				}
    			}
    	);
	}
	private void GoHome(){
    	Intent intent = new Intent(this, ScanMenu3.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent); 
    }
}
