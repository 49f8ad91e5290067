/*
 * Lets the user type keywords, posts them with the stored account id to the server's product
 * search, and lists the matching records as radio buttons; tapping one saves that product to the
 * shared preferences and closes the screen. onClick shows a progress dialog and runs DoSearch on a
 * worker thread, which sets the error field and gHandler. SearchDone then runs on the UI thread
 * through mHandler and either alerts or calls FillData. The pDialog field is non-null from the
 * click until that posted runnable clears it, and onClick ignores taps in that window. GoNext
 * writes the chosen product with productType "existing" and redraw true, which ScanMenu3 reads
 * when it regains focus.
 */
package com.lanvelix.SharedTraceability;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;
import java.util.HashMap;

public class ProductSearch extends Activity implements OnClickListener{
	
	Button button;
	EditText editKeywords;
    LinearLayout myLinearLayout;
    /**
     * Empty means the last search succeeded; written by DoSearch on the worker thread and read by
     * SearchDone after the post.
     */
    String error;  
    SharedPreferences settings;
    Handler mHandler;
    /**
     * Result of the last search; its list holds one map per record, read by FillData to build
     * buttons and by GoNext through the button id minus 1000.
     */
    MultiRecordHandler gHandler;   
    /**
     * Non-null only while a search is running, which is what onClick tests to refuse a second
     * search.
     */
    CustProgress pDialog;
    RadioGroup rg;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.product_search);
        
        // The same preference file is opened by the other screens here and carries the server URL,
        // account id and the selected product.
        settings = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
        
        myLinearLayout = (LinearLayout)findViewById(R.id.ProductSearch_Layout);
            
        Button button2 = (Button)findViewById(R.id.back_button3);
        button2.setOnClickListener(
    			new OnClickListener() {
    				public void onClick(View v){
    					finish();
    				}
    			}
        	);
        
        button = (Button)findViewById(R.id.ProductSearch_Button);
        button.setOnClickListener(this);
        
        editKeywords = (EditText)findViewById(R.id.ProductSearch_Keywords);
        
        mHandler = new Handler();
        gHandler = null;
        pDialog = null;
    } 
    /**
     * Removes only child 0 before adding the new group, so a repeated search replaces the old list
     * as long as the group is the layout's only child.
     */
    private void FillData(){
    	
    	if (myLinearLayout.getChildCount() > 0) {
    	    myLinearLayout.removeViewAt(0);
    	}
    	
    	rg = new RadioGroup(this); // create the RadioGroup
    	rg.setOrientation(RadioGroup.VERTICAL);
    	rg.setPadding(dip(this,10), dip(this,2), dip(this,2),dip(this,2));
    	
    	// Each record adds two views to the group: a radio button and a one-pixel-high black
    	// divider.
    	for (int i = 0; i < gHandler.list.size(); i++){
    		HashMap<String, String> hash = gHandler.list.get(i);
    		
    		RadioButton radioButton = new RadioButton(this);
    	    // The offset lets the listener map back to the list: the record at index 2 gets id
    	    // 1002, and radiobuttonListener subtracts 1000 to get 2 again.
    	    radioButton.setId(i+1000);
    	    radioButton.setText("Item ID: " + hash.get("productID").trim() + "\nItem Name: " + hash.get("productName").trim() );
    	    radioButton.setTextAppearance(getApplicationContext(), R.style.NormalTextLeft);
    	    radioButton.setButtonDrawable(android.R.drawable.btn_radio);
    	    radioButton.setGravity(Gravity.CENTER_VERTICAL);
    	    radioButton.setPadding(dip(this,10), dip(this,2), dip(this,10),dip(this,2));
    	    rg.addView(radioButton);
    	    
    	    // Each button has its own click listener, so a tap acts at once rather than through a
    	    // group selection change.
    	    radioButton.setOnClickListener(radiobuttonListener);
    	    
    	    View v = new View(this);
    	    v.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, 1));
    	    v.setBackgroundColor(getResources().getColor(R.color.black));
    	    
    	    rg.addView(v);
        } 
    	
    	myLinearLayout.addView(rg);
    	
        
    }
    
    public void onClick(View arg0) {
		if (arg0.getId() == R.id.ProductSearch_Button) {
			if (pDialog != null) return;
			// Uses the same stripping as DoSearch, so input made only of quotes, ampersands or
			// angle brackets, such as "<&>", counts as empty.
			if(editKeywords.getText().toString().replaceAll("[\"'&><]", "").length()==0){
				ShowAlert al = new ShowAlert();
         		al.alert("Please, enter keywords to search for an item.", this, button); 
         		return;	
			}
			pDialog = new CustProgress(this);       		
       		pDialog.setMessage("Getting Matching Items...");
       		pDialog.showDialog();
			// Network and parsing run off the UI thread; mHandler was created in onCreate on the
			// UI thread, so the posted runnable may touch views.
			new Thread() {
				 public void run(){
				
					 DoSearch();
					 mHandler.post(new Runnable() {
			   			  public void run() {
			   				  // Clearing pDialog before SearchDone lets the user search again even
			   				  // when the result is an error alert.
			   				  pDialog.dismissDialog();pDialog=null;
			   				  SearchDone();
			   			  }
			   		})	; 
				 }
			}.start();
			return;
		}	
	}
 
    private void DoSearch(){
    	error = "";    	
    	
  		// Falls back to the built-in server address when the stored URL does not start with
  		// "http", which includes when it was never set.
  		String url = settings.getString("EnterCodeURL", "");
  		if (!url.startsWith("http")) url = "http://www.traceserver.example:8180";
  		
  		url += "/SharedTraceability/search_products";
  		
  		String postParams = "";
  		try{
  			// Keywords lose the characters " ' & > < and are then URL-encoded as UTF-8: "bolt &
  			// nut" becomes "bolt  nut" and is sent as "bolt++nut"; account_id is sent as stored.
  			postParams = "account_id=" + settings.getString("account_id", "")+"&keywords="+URLEncoder.encode(editKeywords.getText().toString().replaceAll("[\"'&><]", ""), "UTF-8");
  		}
  		catch(Exception e){
  			error = "Cannot encode url string.";
  			return;
  		}
  		PostXML requestData = new PostXML(url, postParams, "form");		
  		try {
  			requestData.post();
  		} catch (Exception e) {
	      	// Every exit after the post disconnects the request, on failure as well as after
	      	// parsing.
	      	requestData.disconnect();
  			error = "Error getting info from the server: "+e.getMessage();
    		return;
  		}	
  		
    	gHandler=new MultiRecordHandler("record");		
		GenericParser parser=new GenericParser(requestData.in, gHandler);
		try {
			parser.parse();
		} catch (Exception ex1) {
			requestData.disconnect();
			error = "Error parsing server response: "+ex1.getMessage();
			return;
		}				
		requestData.disconnect();
				
		// A non-empty error from the handler fails the search even though parsing succeeded, so
		// SearchDone shows the message instead of the list.
		if (gHandler.error.trim().length() > 0){
   			error = "received error from server: "+gHandler.error.trim();
   			return;
	    }
    }
    private void SearchDone(){
    	if (!error.equals("")){
    		doError(error);
    		return;
    	}
    	FillData();
    }
    /**
     * ID is an index into gHandler.list; a missing productQty is stored as an empty string so no
     * stale quantity from an earlier pick stays behind.
     */
    private void GoNext(int ID){
    	HashMap<String, String> hash = gHandler.list.get(ID);
    	SharedPreferences.Editor editor = settings.edit(); 
    	editor.putString("productID", hash.get("productID").trim());
   		editor.putString("productName", hash.get("productName").trim());
   		if (hash.get("productQty") != null){
   			editor.putString("productQty", hash.get("productQty").trim());
   		}else{
   			editor.putString("productQty", "");
   		}
   		editor.putString("productType", "existing");
   		editor.putBoolean("redraw", true);
   		// commit writes synchronously, so the values are stored before finish returns to the
   		// screen that reads them.
   		editor.commit();
   		    		
   		finish();
    }
    private void doError(String msg){
        ShowAlert al = new ShowAlert();
 		al.alert(msg, this, button); 
    }
    
    private OnClickListener radiobuttonListener = new OnClickListener() {
		public void onClick(View v) {
			int selectedID = v.getId() - 1000;
			GoNext(selectedID);
		}
	};
	/**
	 * Converts dp to pixels, rounding to nearest: 10 dp at density 1.5 gives (int)(15.0 + 0.5) =
	 * 15.
	 */
	private int dip(final Context context, final int dips){
    	return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);  
    }
}
