/*
 * Saves whatever is drawn in the signature view as a PNG in the app's files directory, records
 * that file name on the current product's trans_data row, then closes. Save works in a fixed
 * order: render the view to a bitmap, make sure the directory exists, write and close the file,
 * check productID, then update the database. Any failure shows an alert on the Save button and
 * keeps the screen open so the user can retry or cancel.
 */
package com.lanvelix.SharedTraceability;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.FilesManager;
import com.lanvelix.common.ShowAlert;

import java.io.FileOutputStream;
import java.util.UUID;

public class SignatureActivity extends Activity implements OnClickListener {
	
	View sView;
	Bitmap mBitmap;
	SharedPreferences prefs;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.signature_activity);
              
        Button btn = (Button)findViewById(R.id.SignatureSave);
        btn.setOnClickListener(this);
        btn = (Button)findViewById(R.id.SignatureCancel);
        btn.setOnClickListener(this);

        sView = findViewById(R.id.SignatureView);
        
        prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
    }
    
    public void onClick(View v) {
    	int btn_id = v.getId();
    	if (btn_id==R.id.SignatureCancel){
    		Cancel();
    	}else if (btn_id==R.id.SignatureSave){
    		Save();
    	}
    }
    
    private void Cancel(){
    	finish();
    }
    /**
     * The bitmap matches the view's current size and is filled by drawing the view onto a canvas,
     * so it holds exactly what is on screen at the moment Save is tapped.
     */
    private void Save(){
    	mBitmap = Bitmap.createBitmap( 
                sView.getWidth(), 
                sView.getHeight(),
                Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(mBitmap);
    	sView.draw(canvas);
    	
    	try {
    	    FilesManager.createDirectory();
        } catch (Exception e) {
        	ShowAlert al = new ShowAlert();
	 		al.alert(e.getMessage(), this, (Button)findViewById(R.id.SignatureSave));
	 		return;
        }
    	// A random UUID with dashes replaced gives each signature its own file name; only this
    	// bare name goes into the database, and the directory is FilesManager.MAIN_DIR.
    	String file_name = UUID.randomUUID().toString().replace("-", "_") + ".png";
    	String fileName = FilesManager.MAIN_DIR + "/" + file_name; 
    	
    	FileOutputStream fs = null;
    	
    	try { 
    		fs = new FileOutputStream(fileName); } catch (Exception ex) { 
    		ShowAlert al = new ShowAlert();
    		al.alert("Cannot write signature to file: "+ex.getMessage(), this, (Button)findViewById(R.id.SignatureSave));
    		return;
    	} 
    	  	  
    	// save bitmap to output stream 
    	mBitmap.compress(Bitmap.CompressFormat.PNG, 90, fs); 
    	
    	try {fs.close();}catch(Exception ex){ 
    		ShowAlert al = new ShowAlert();
    		al.alert("Cannot close signature file: "+ex.getMessage(), this, (Button)findViewById(R.id.SignatureSave));
    		return;
    	}
    	
    	// The product is checked only after the file is written, so a missing ID still leaves the
    	// image on disk.
    	String productID = prefs.getString("productID", "");
    	if (productID.length() == 0){
    		ShowAlert al = new ShowAlert();
    		al.alert("Cannot read item ID", this, (Button)findViewById(R.id.SignatureSave));
    		return;
    	}
    	// The update touches every trans_data row with this productID, and none when no row
    	// matches; the database is closed on both the failure and success paths.
    	DataBaseHelper mryDBHelper = new DataBaseHelper(this);
    	mryDBHelper.openDatabase();
    	// double any quote in the ID so it cannot end the quoted value
    	String sql = "update trans_data set signature=\""+file_name+"\" where productID=\""+productID.replace("\"", "\"\"") +"\"";
    	
    	try{
    		mryDBHelper.doUpdate(sql);
    	}catch(Exception ex){
    		mryDBHelper.closeDatabase();
    		ShowAlert al = new ShowAlert();
    		al.alert("Cannot write signature to db: "+ex.getMessage(), this, (Button)findViewById(R.id.SignatureSave));
    		return;
    	}
    	mryDBHelper.closeDatabase();
    	finish();
    }
}
