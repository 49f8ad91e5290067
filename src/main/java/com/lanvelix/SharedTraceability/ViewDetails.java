/*
 * Shows the server's details page for the product stored in the preferences inside a WebView with
 * JavaScript on, loading it on the first focus gain. The back button walks the WebView history
 * before closing, and home returns to ScanMenu3 while clearing the screens above it. Links to the
 * image page are intercepted: the first query value is saved as FileID, FileName is emptied, and
 * ItemImage opens instead of the page.
 */
package com.lanvelix.SharedTraceability;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.lanvelix.common.ShowAlert;

import java.net.URLEncoder;

public class ViewDetails extends Activity {
	
	WebView webView;
	/**
	 * Limits LoadURL to one call per instance, so coming back from ItemImage keeps the loaded page
	 * and its history.
	 */
	boolean first_time;
  
	SharedPreferences prefs;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_details);  
        
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient(this));
        
        first_time = true;
        
        prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
        Button button = (Button)findViewById(R.id.home_button);
        button.setOnClickListener(
    			new OnClickListener() {
    				public void onClick(View v){
    					GoHome();
    				}
    			}
    	);
         button = (Button)findViewById(R.id.back_button);
         button.setOnClickListener(
     			new OnClickListener() {
     				public void onClick(View v){
     					GoBack();
     				}
     			}
     	);
    }  
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if (hasFocus && first_time){
    	first_time = false; 
    	LoadURL();
      }
    }
    
    private void LoadURL(){

    	String url = prefs.getString("EnterCodeURL", "");
		String account_id = prefs.getString("account_id", "");
		String productID = prefs.getString("productID", "");
		// Without a selected product the alert is shown and nothing is loaded.
		if (productID.length() == 0){
			ShowAlert al = new ShowAlert();
			al.alert("No item is selected", this, webView);
			return;
		}
  		
  		if (!url.startsWith("http")) url = "http://www.traceserver.example:8180";
  		String req_url  = "";
  		try{
  			// productID is URL-encoded; account_id is appended as stored.
  			req_url = url + "/SharedTraceability/get_product_details.jsp?ID="+ URLEncoder.encode(productID, "UTF-8") + "&aID=" + account_id;
  		}
  		catch(Exception e){
  			ShowAlert al = new ShowAlert();
			al.alert("Cannot encode URL", this, webView);
			return;
  		}
		webView.loadUrl(req_url);
    }
    private void GoHome(){
    	Intent intent = new Intent(this, ScanMenu3.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent); 
    }
    private void GoBack(){
    	if(webView.canGoBack()){
    		webView.goBack();
    	}else{
    		finish();
    	}
    }
    private class MyWebViewClient extends WebViewClient {
       
       Context myContext;
       
       public MyWebViewClient(Context context){
    	  myContext = context;  
       }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	int index = url.indexOf("image_show.jsp");
        	// Any other URL returns false so the WebView loads it itself.
        	if (index < 0 ) return false;
        	index+="image_show.jsp?".length();
        	// Math.min keeps the substring in range: when the URL ends right at "image_show.jsp"
        	// with no "?", index is one past the end, is clamped to the length, and url becomes
        	// "".
        	url = url.substring(Math.min(index, url.length()));        	
          	String[] spl = url.split("&");
           	// Takes the value of the first query parameter: "image_show.jsp?id=42&x=1" gives "42",
           	// and "" when it has none, which ItemImage reports.
           	String[] pair = spl[0].split("=");
           	url = pair.length > 1 ? pair[1] : "";
           	SharedPreferences.Editor editor = prefs.edit(); 
           	// Emptying FileName keeps an earlier value from staying next to the new FileID.
           	editor.putString("FileName", "");
            editor.putString("FileID", url);
            editor.commit();
            Intent intent = new Intent(myContext, ItemImage.class);
            startActivity(intent);
           	// Returning true stops the WebView from loading the image page itself.
           	return true;
        }
    }
}
