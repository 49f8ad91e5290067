/*
 * Main scan screen: the user scans a code with the camera or types one, and either value is handed
 * to ProgressScreen; it also opens product search, item details and the transaction screen, and
 * toggles a stored flash setting. The form under the buttons is rebuilt from the shared
 * preferences file when the window gains focus with the "redraw" flag set, which ProductSearch
 * sets after a pick and this screen clears after drawing and in onStop. productType selects the
 * form: "new" adds an editable description field with id 100, "existing" shows the stored name.
 * RecordTransaction reads that field back into productName before opening Transaction. The camera
 * permission is checked before every scan, and a grant retries the scan.
 */
package com.lanvelix.SharedTraceability;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvelix.common.ShowAlert;
import com.lanvelix.qrreader.ProgressScreen;

public class ScanMenu3 extends Activity implements OnClickListener {

	/**
	 * Set on the scan intent together with the explicit capture class, so the intent resolves
	 * inside this package.
	 */
	private static final String PACKAGE = "com.lanvelix.SharedTraceability";
	private static final String SCANNER = "com.google.zxing.client.android.SCAN";
	/**
	 * onActivityResult does not compare against this code, so any RESULT_OK reply is handled as a
	 * scan.
	 */
	private static final int REQUEST_CODE = 0;
    private static final String SCAN_MODE = "SCAN_MODE";
	
	int SCAN_RESULT = 0;
	Button button4;
	ImageView flash;
    LinearLayout layout;
    
    SharedPreferences prefs;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.scan_menu3);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
        button4 = (Button)findViewById(R.id.ScanButton3);
        button4.setOnClickListener(this);
        Button button = (Button)findViewById(R.id.NextButton3);
        button.setOnClickListener(this);
        Button button2 = (Button)findViewById(R.id.Search3);
        button2.setOnClickListener(this);
        button2 = (Button)findViewById(R.id.View3);
        button2.setOnClickListener(this);
        button2 = (Button)findViewById(R.id.Transaction3);
        button2.setOnClickListener(this);
        flash = (ImageView)findViewById(R.id.btnFlash);
        flash.setOnClickListener(this); 
        // The icon mirrors the stored flashon value, which defaults to off.
        if (prefs.getBoolean("flashon", false)) flash.setImageResource(R.drawable.flashon);
        else flash.setImageResource(R.drawable.flashoff);
        
        layout = (LinearLayout)findViewById(R.id.mainLayout3);
    }    

    @Override
    public void onStart() {
       super.onStart();
    }
    
    /**
     * Clearing here runs when another screen such as ProductSearch covers this one, before that
     * screen makes its pick, so only a pick made afterwards triggers a redraw on return.
     */
    @Override
    public void onStop() {        
       super.onStop();
       SharedPreferences.Editor editor = prefs.edit(); 
	   editor.putBoolean("redraw", false);
	   editor.commit();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Only focus gains matter; losing focus leaves the form untouched.
    	if (!hasFocus) return;
    	
    	Boolean redraw = prefs.getBoolean("redraw", false);
    	
    	if (redraw){
    	
	    	Redraw();
	    	// Cleared once drawn, so a later focus gain keeps what the user typed.
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putBoolean("redraw", false);
	    	editor.commit();
    	}
    } 
    /**
     * Shows the Transaction button, rebuilds the top part with the product id, then appends the
     * form for productType; any other type, including empty, leaves only the top part and the View
     * button as it was.
     */
    private void Redraw(){
    	
    	Button transButton = (Button)findViewById(R.id.Transaction3);
    	transButton.setVisibility(View.VISIBLE);
    	AddTop();
    	String type = prefs.getString("productType", "");
    	if (type.equals("new")){
    		AddNew();
    		Button viewButton = (Button)findViewById(R.id.View3);
        	viewButton.setVisibility(View.GONE);
    	}else if (type.equals("existing")){
    		AddExisting();
    		Button viewButton = (Button)findViewById(R.id.View3);
        	viewButton.setVisibility(View.VISIBLE);
    	}
    }
    /**
     * Clears the whole layout first, which is why it must run before AddNew or AddExisting, since
     * those only append.
     */
    private void AddTop(){
    	LinearLayout.LayoutParams line_params = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);        	
    	line_params.setMargins(dip(this,1), dip(this,1), dip(this,1),dip(this,2) ); 
    	
    	LinearLayout.LayoutParams editTextParams = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);        	
    	// The 20 dp bottom margin under the value separates it from the next label, which sits 2
    	// dp above its own value.
    	editTextParams.setMargins(dip(this,1), dip(this,1), dip(this,1),dip(this,20) ); 
    	
    	layout.removeAllViews();
    		
		TextView lineTextView = new TextView(this);
		lineTextView.setText("LOT / SERIAL NUMBER: ");
		lineTextView.setTextAppearance(this, R.style.FormLabel);
		lineTextView.setLayoutParams(line_params);
    	layout.addView(lineTextView);
		
    	lineTextView = new TextView(this);
		lineTextView.setTextAppearance(this, R.style.NormalText);
		lineTextView.setSingleLine(false);
		lineTextView.setText(prefs.getString("productID", ""));
		lineTextView.setLayoutParams(editTextParams);
    	layout.addView(lineTextView);
		
    }
    /**
     * Adds the instructions, a label and an empty description field; the field keeps what the user
     * types only until the next redraw, because AddTop removes every view.
     */
    private void AddNew(){  	
    	LinearLayout.LayoutParams line_params = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);        	
    	line_params.setMargins(dip(this,1), dip(this,1), dip(this,1),dip(this,2) ); 
    	
    	LinearLayout.LayoutParams line_params2 = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);        	
    	line_params2.setMargins(dip(this,1), dip(this,1), dip(this,1),dip(this,20) ); 
    	
    	LinearLayout.LayoutParams editTextParams = new  LinearLayout.LayoutParams(0, dip(this,40), 1f); 
    	editTextParams.setMargins(dip(this,0), dip(this,1), dip(this,2),dip(this,20) );         	
    	
    
    	
    	TextView text = new TextView(this);
		text.setPadding(1, 1, 1, 1);
		text.setTextAppearance(this, R.style.CommentText);
		text.setText("This item is new to the system - please enter item description, click RECORD TRANSACTION button, and use Produce / Receive transaction to enter this item into the system.");
		text.setLayoutParams(line_params);
    	layout.addView(text);
		
    	TextView lineTextView = new TextView(this);
		lineTextView.setText("ITEM DESCRIPTION: ");
		lineTextView.setTextAppearance(this, R.style.FormLabel);
		lineTextView.setLayoutParams(line_params);
    	layout.addView(lineTextView);
		
		EditText editText=new EditText(this);
        // The fixed id 100 is how RecordTransaction finds this field again through
        // layout.findViewById.
        editText.setId(100);
        editText.setTextAppearance(this, R.style.FormEdit);
        editText.setBackgroundResource(R.drawable.textfield_bg);
        editText.setLayoutParams(editTextParams);
        layout.addView(editText);
    		
		
    }
    private void AddExisting(){
    	LinearLayout.LayoutParams line_params = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);        	
    	line_params.setMargins(dip(this,1), dip(this,1), dip(this,1),dip(this,2) ); 
    	
    	LinearLayout.LayoutParams editTextParams = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);        	
    	editTextParams.setMargins(dip(this,1), dip(this,1), dip(this,1),dip(this,20) ); 
    	 	   					
		TextView lineTextView = new TextView(this);
		lineTextView.setText("ITEM DESCRIPTION: ");
		lineTextView.setTextAppearance(this, R.style.FormLabel);
		lineTextView.setLayoutParams(line_params);
    	layout.addView(lineTextView);
		
    	lineTextView = new TextView(this);
		lineTextView.setTextAppearance(this, R.style.NormalText);
		lineTextView.setSingleLine(false);
		lineTextView.setText(prefs.getString("productName", ""));
		lineTextView.setLayoutParams(editTextParams);
    	layout.addView(lineTextView);
    }
    /**
     * Dispatches on the clicked view's id; every button registered in onCreate, plus the flash
     * image, lands here.
     */
    public void onClick(View arg0) {
		if (arg0.getId() == R.id.ScanButton3) {						
			doScan();
		} else 	if (arg0.getId() == R.id.NextButton3) {
			doReadBarcode();
		}else if (arg0.getId() == R.id.btnFlash) {
			SetFlash();
		}else if (arg0.getId() == R.id.Search3) {	
			// ProductSearch does not return a result; it writes the pick to the preferences and
			// sets redraw, which onWindowFocusChanged picks up.
			startActivity(new Intent(this, ProductSearch.class));
		}else if (arg0.getId() == R.id.View3) {	
			startActivity(new Intent(this, ViewDetails.class));
		}else if (arg0.getId() == R.id.Transaction3) {	
			RecordTransaction();
		}
	}
	/**
	 * For a "new" item the description loses " ' < > & and backslash, so Valve "A" <2in> is stored
	 * as Valve A 2in; text that is empty after stripping is refused. Other types go to Transaction
	 * with the productName already stored.
	 */
	private void RecordTransaction(){
		String type = prefs.getString("productType", "");
    	if (type.equals("new")){
    		TextView editText = (TextView)layout.findViewById(100);
    		// Null when the new-item form has not been drawn in this layout, for example before
    		// any redraw.
    		if (editText == null){
    			ShowAlert al = new ShowAlert();
         		al.alert("Cannot find edit field", this, button4);
         		return;
    		}
    		String desc = editText.getText().toString().replaceAll("[\"'<>&\\\\]", "");
    		if (desc.length() == 0){
    			ShowAlert al = new ShowAlert();
         		al.alert("Please enter item description", this, button4);
         		return;
    		}
    		SharedPreferences.Editor editor = prefs.edit(); 
    		editor.putString("productName", desc);
    		editor.commit();
    	}
		startActivity(new Intent(this, Transaction.class));
		
	}
	/**
	 * Flips the stored flashon value and swaps the icon to match; the value is committed before
	 * the icon changes.
	 */
	private void SetFlash(){
		if (prefs.getBoolean("flashon", false)){
			SharedPreferences.Editor editor = prefs.edit(); 
			editor.putBoolean("flashon", false);
			editor.commit();
			flash.setImageResource(R.drawable.flashoff);
		}else{
			SharedPreferences.Editor editor = prefs.edit(); 
			editor.putBoolean("flashon", true);
			editor.commit();
			flash.setImageResource(R.drawable.flashon);
		}
	}
	/**
	 * Permission is checked on every scan, and without it the explanation dialog is shown instead
	 * of the camera.
	 */
	private void doScan(){
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ShowAlertDialog();
			return;
		}
		Intent intent = new Intent(getApplicationContext(), MyCaptureActivity.class);
        intent.setAction(SCANNER);
        intent.setPackage(PACKAGE);
        intent.putExtra(SCAN_MODE, SCAN_MODE);
        startActivityForResult(intent, REQUEST_CODE);
	}
	/**
	 * Only RESULT_OK is handled; a cancelled scan does nothing. The code goes to ProgressScreen
	 * under the same extra key doReadBarcode uses, so typed and scanned codes follow one path from
	 * here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {		
       if (resultCode == RESULT_OK) {
    	    String result = intent.getStringExtra("SCAN_RESULT");
    				
		    Intent intent2 = new Intent(this, ProgressScreen.class);	
		    intent2.putExtra("com.lanvelix.SCAN_RESULT", result);
		    startActivity(intent2);

       }
   }
	/**
	 * The typed text is passed as is without trimming, so a single space counts as a code.
	 */
	private void doReadBarcode(){
		EditText txt = (EditText)findViewById(R.id.barcode3); 
		String barcode = txt.getText().toString();
		Intent intent = new Intent(this, ProgressScreen.class);
		if (barcode.length() > 0){
			intent.putExtra("com.lanvelix.SCAN_RESULT", barcode);
			startActivity(intent);
		}else{
			ShowAlert al = new ShowAlert();
			al.alert("Please enter either barcode number or item ID, or click Scan QR or BarCode button to scan item's QR code or barcode  ", this, (Button)findViewById(R.id.ScanButton3)); 
		}
     }
	/**
	 * Same dp-to-pixel rounding as elsewhere: 20 dp at density 2.0 gives 40 pixels.
	 */
	private int dip(Context context, int dips){
    	return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);  
    }

	/**
	 * The system request starts only after OK is tapped, so the user reads the explanation before
	 * the prompt appears.
	 */
	private void ShowAlertDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Camera Permission Is Required");
		alertDialog.setMessage("Shared Traceability needs a camera permission in order to scan barcodes / QR codes. After you dismiss this dialog, you will be shown camera permission request dialog - please grant this permission.");
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AskForPermission();
			}
		});
		alertDialog.show();
	}
	private void AskForPermission(){
		String[] permissions = {Manifest.permission.CAMERA};
		// onRequestPermissionsResult does not check this request code.
		ActivityCompat.requestPermissions(this, permissions, 1 );
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array is handled as a denial.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			// doScan checks the permission again before starting the camera.
			doScan();
		}else{
			ShowAlert al = new ShowAlert();
			al.alert("You won't be able to scan barcodes without camera permission! Please grant camera permission at Settings->App Manager->Shared Traceability->permissions, then you can continue using the application.", this, button4);
		}
	}
}
