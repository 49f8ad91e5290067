/*
 * Shows an image in a zoomable view, either downloaded from Drive by id or decoded from a local
 * file. The source is chosen by the "FileID" and "FileName" preferences. Loading starts the first
 * time the window gains focus. The Drive path runs GetData on a worker thread through
 * GoogleDrive_2, then posts DataReceived to the UI thread, which shows the bitmap or an alert
 * built from the error field.
 */
package com.lanvelix.SharedTraceability;

import GoogleDrive.GoogleDrive_2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.FilesManager;
import com.lanvelix.common.ShowAlert;

public class ItemImage extends Activity {
    ZoomableImageView imageview;
    Handler mHandler;
    CustProgress pDialog;
    GoogleDrive_2 gd;
    SharedPreferences prefs;
    Bitmap bitmap;
    String error;
    String fileid;
    String filename;
    /**
     * Focus events repeat, for example after an alert closes; this flag makes the load run once
     * per activity instance.
     */
    boolean first_time;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.item_image);
      
      mHandler = new Handler();

      prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
      
      first_time = true;
	  pDialog = null;

	  Button closeBtn = (Button) findViewById(R.id.close_image1);
      closeBtn.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}});
      
      imageview = (ZoomableImageView) findViewById(R.id.image1);
      imageview.setMaxZoom(10);
      
      fileid = ""; filename = "";
      bitmap = null;
      
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// The pDialog check keeps a second load from starting while a download is still running.
    	if (hasFocus && first_time && pDialog == null) {
            fileid = prefs.getString("FileID","");
            filename = prefs.getString("FileName","");
            if (fileid.length() == 0 && filename.length() == 0) {
            	first_time = false;
            	new ShowAlert().alert("Not enough information to process request", this, imageview);
            	return;
            }
            first_time = false;
            // A non-empty file id wins over a file name when both are set.
            if (fileid.length() > 0) {
    	        pDialog = new CustProgress(this);
    	        pDialog.setMessage("Loading Image...");
    	        pDialog.showDialog();
    	        
                final Runnable showPrintDataDone = new Runnable() {
                	public void run() {
                		pDialog.dismissDialog(); pDialog = null; 
                		DataReceived();
                	}
                };
                new Thread() {
                	public void run() {
                		GetData();
                		mHandler.post(showPrintDataDone);
                	}
                }.start();
            } else if (filename.length() > 0) ShowImageFromFile();
    	}
    }
    
    /**
     * Runs on the worker thread. Fetching the token here first means GetImageData skips its own
     * token step, and each failure message is kept in error for the UI thread.
     */
    private void GetData() {
    	error = "";
		gd = new GoogleDrive_2(ItemImage.this);
		try {
			gd.getToken();
		} catch (Exception e) {
			error = e.getMessage();
			return;
		}
		try {
			gd.GetImageData(fileid);
		} catch (Exception e) {
			error = e.getMessage();
			gd.disconnect();
			return;
		}
		// Decodes from the stream GetImageData left open, so this must come before disconnect. It
		// yields null if the bytes are not a decodable image, which DataReceived reports.
		bitmap = BitmapFactory.decodeStream(gd.in);
		gd.disconnect(); gd = null;
    }
    
    private void DataReceived() {
		if (error.length() > 0) {
			new ShowAlert().alert(error, ItemImage.this, imageview);
			return;
		}
		if (bitmap == null) {
			new ShowAlert().alert("bitmap is null",ItemImage.this,imageview);
			return;
		}
		imageview.setImageBitmap(bitmap);
    }
    
    private void ShowImageFromFile() {
        if (!FilesManager.fileExists(filename)) {
        	new ShowAlert().alert("Image file does not exist", ItemImage.this, imageview);
        	return;
        }
        // This local variable shadows the field, so a file-based image does not change the field
        // bitmap.
        Bitmap bitmap = BitmapFactory.decodeFile(FilesManager.MAIN_DIR+"/"+filename);
        imageview.setImageBitmap(bitmap);
    }
    
}
