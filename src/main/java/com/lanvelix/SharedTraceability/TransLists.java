/*
 * Edits one of three per-product lists kept in the trans_details table: image captions with image
 * files, split items with lot number, description and quantity, or name/value pairs, chosen by the
 * action string in the QRIPrefs preferences. FillData loads the stored rows into responses,
 * DrawForm builds one row view per entry, and the text watcher, scan results and image results
 * write back into responses. Save replaces the stored rows when the activity stops or Submit is
 * pressed. Each row's controls get ids made from the row index plus a hundred-wide band, and that
 * is how listeners find the row and field. Permission requests, scans and photos keep their
 * pending state in shared preferences across the trip to other activities.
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
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.DateManager;
import com.lanvelix.common.FilesManager;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Id bands for row index c: c+100 name/caption edit, c+200 value/description edit, c+300 qty edit,
 * c+400 view image, c+500 take photo, c+600 pick photo, c+700 delete image, c+800 delete row, and
 * edit id plus 1000 for a scan icon beside an edit.
 */
public class TransLists extends Activity implements View.OnClickListener{

	Button btnSubmit;
	
	/**
	 * Each entry is {name, value, qty}; its list index is the row number used in the control ids,
	 * so list order and view ids must stay in step.
	 */
	ArrayList<String[]> responses;
	
	String productType, productID, action;
	LinearLayout mainLayout;
	/**
	 * These codes serve both as startActivityForResult request codes and as requestPermissions
	 * codes, and the pending one is kept in the "reqCode" preference.
	 */
	private static final int IMAGE_CAPTURE = 1;
	private static final int IMAGE_PICK = 2;
	private static final int QR_SCAN=3;
	
	private static final String SCANNER = "com.google.zxing.client.android.SCAN";
	private static final String PACKAGE = "com.lanvelix.SharedTraceability";
	private static final String SCAN_MODE = "SCAN_MODE";
	/**
	 * Filled by whichever action found a missing permission, and read later by AskForPermission
	 * after the explanation dialog is dismissed.
	 */
	String[] permissions;
	CustProgress pDialog;
	SharedPreferences prefs;

	private DataBaseHelper db;
	
	/**
	 * Set true only by a successful Save and reset on every window focus gain, so onStop writes
	 * again only if the user may have edited since.
	 */
	boolean saved;
	boolean first_time;
	int line_number;

    /**
     * One watcher is shared by every edit and cannot tell which edit changed, so it records
     * whatever view holds focus, which is normally the one being typed into.
     */
    TextWatcher editorListener = new TextWatcher() { 
  	    public void afterTextChanged(Editable s) {
  	    	TextView textview1 = (TextView)getCurrentFocus();
  			if (textview1 == null)
  				return;
  			recordText(textview1);
  		}
           @Override
           public void beforeTextChanged(CharSequence s, int start, int count, int after) 
           {
           }
           @Override
           public void onTextChanged(CharSequence s, int start, int before,  int count) 
           {
           }
    };		
	
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	 {
		 super.onCreate(savedInstanceState);
		 
         setContentView(R.layout.trans_lists);
         getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

         prefs=getSharedPreferences("QRIPrefs",MODE_PRIVATE);

         mainLayout=(LinearLayout)findViewById(R.id.CF_mainLayout);
         
         btnSubmit = (Button) findViewById(R.id.CF_btnSubmit);        
         btnSubmit.setOnClickListener(this);
         
         Button btnCancel = (Button) findViewById(R.id.CF_btnCancel);
 		 btnCancel.setOnClickListener(new View.OnClickListener(){
 			public void onClick(View v) {
 				finish();
 				return;
 			}});  
         
		 responses = new ArrayList<String[]> ();
		 
		 // The product key and action come from shared preferences, not the intent; an empty
		 // action makes FillData and Save alert "unknown action".
		 productID = prefs.getString("productID","");
         productType = prefs.getString("productType","");
         action = prefs.getString("action","");         

         Button addSectionButton = (Button) findViewById(R.id.CF_btnAddSection);
         addSectionButton.setOnClickListener(buttonListener);
         
         // The database is opened here and again in onStart, because onStop closes it and nulls
         // the field.
         db = new DataBaseHelper(TransLists.this);
 	     db.openDatabase();
         // The form is built on first window focus, not here; see onWindowFocusChanged.
         first_time = true;
         line_number = 0;
	 }

    public void onStart() {
        super.onStart();
        // Reopens the database after onStop has closed it, for example when returning from the
        // camera or scanner.
        if(db == null) {
    	  db = new DataBaseHelper(TransLists.this);
          db.openDatabase();
        }
    }    
	
	public void onStop() {
		super.onStop();
		
		// Save must run before the database is closed because it writes through db; after a
		// successful Submit saved is already true, so nothing is written twice.
		if(!saved)
		   Save();
    
	    if(db != null) {
	       db.closeDatabase();
	       db = null;
	    }
	}    
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(!hasFocus)
			return;
		
		// Any focus gain counts as a chance to edit, so the next onStop will save again.
		saved = false;
		
		// Runs once only: FillData appends to responses and DrawForm appends to mainLayout without
		// clearing, so a second run after returning from another activity would duplicate every
		// row.
		if(first_time){
			first_time = false;
			FillData();
		    DrawForm();
		}
	}	
	
	private void FillData(){
        
        // The action to type mapping must match the one in Save, or rows saved under one type
        // would not be loaded under the other.
        String type = "";
        if ( action.equals("Images") )
      	  type = "image";
        else if ( action.equals("SplitItems") )
      	  type = "split";
        else if ( action.equals("AddlData") )
      	  type = "custom";        
        else{
      	  new ShowAlert().alert("unknown action - "+action, TransLists.this, btnSubmit);
      	  return; 
        }
        try {
        	// Values are quoted with sqlEscapeString; order_num returns the rows in the order Save
        	// wrote them.
        	String query = "select name, value, qty from trans_details where "+
        	               "productID="+DatabaseUtils.sqlEscapeString(productID)+" and "+
        	               "product_type="+DatabaseUtils.sqlEscapeString(productType)+" and "+ 
        	               "type="+DatabaseUtils.sqlEscapeString(type)+" order by order_num";
        	db.doSearch(query);
        	String[] response;
        	while((response = db.getResult()) != null){
        		// Copies the name, value and qty columns into a new three-slot array, the shape
        		// every responses entry has.
        		String[] value = new String[3];
        		for(int i=0; i<3; ++i)
        			value[i] = response[i]; 
        			responses.add(value);
        	}
        } catch (Exception e) {
            // On a query error the method returns before the blank row is added, so the form may
            // show no rows at all.
            new ShowAlert().alert("Error getting filled out values", TransLists.this, btnSubmit);
            return; 
        }  
        
        // adding empty line to complete the form
        String[] value = {"", "", ""};
        responses.add(value);
	}

	
	/**
	 * Appends a title, a hint and one row view per responses entry to mainLayout without clearing
	 * it; a redraw needs removeAllViews first, as DeleteSection does.
	 */
	private void DrawForm()
	{
        LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				                                                        LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dip(TransLists.this,2), dip(TransLists.this,2), dip(TransLists.this,2), dip(TransLists.this,2));
        
		LinearLayout.LayoutParams params1 =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		                                                                dip(TransLists.this, 1));
        params1.setMargins(dip(TransLists.this, 0), dip(TransLists.this, 2), dip(TransLists.this, 0), dip(TransLists.this, 2));
		
        String title = "";
        String clarifying_text = "";
        if(action.equals("Images")){
        	title = "Add / Update Images";
        	clarifying_text = "Please enter image caption and use icons under the caption "+
        	                  "to view existing image, take a photo, select an image or delete an image";
        }
        else if(action.equals("SplitItems")){ 
        	title = "Split Items List";
        	clarifying_text = "Record splitting / converting of the parent item into the items below: ";
        }
        else if(action.equals("AddlData")) {
        	title = "Additional Data / Observations";
        	clarifying_text = "Please enter any additional data / observations for this transaction below: ";
        }        	

        DrawTitle(title, mainLayout);
        DrawClarifyingText(clarifying_text, mainLayout);
        
		for(int counter=0; counter < responses.size();counter++)
        {
			String[] response = responses.get(counter);
			
			 //Get the appropriate color code
		
            int lineColor;
            // Even rows are light gray and odd rows white; AddSection uses the same rule so a new
            // row continues the pattern.
            if (counter%2 == 1)
          	  lineColor = getResources().getColor(R.color.white);
            else
      	      lineColor = getResources().getColor(R.color.litegray);
            
            LinearLayout linearlayout=new LinearLayout(TransLists.this);
            linearlayout.setLayoutParams(params);
            linearlayout.setOrientation(LinearLayout.VERTICAL);
            linearlayout.setBackgroundColor(lineColor);
            linearlayout.setPadding(dip(TransLists.this, 5), dip(TransLists.this, 5), 
				                    dip(TransLists.this,5), dip(TransLists.this,10));
            
            if(action.equals("Images")){
            	DrawLabel("IMAGE CAPTION: ", linearlayout);
                // Image rows have a caption edit without a scan icon, and the view and trash icons
                // show only when response[1] holds a file name.
                DrawEdit(counter+100, response[0], false, false, linearlayout);
                DrawImageIcons( linearlayout, counter, response[1].length() != 0);
            }
            else if(action.equals("SplitItems")){ 
            	DrawLabel("LOT / SERIAL NUMBER: ", linearlayout);
                // The lot field gets a scan icon (id c+1100), the description does not, and the
                // qty edit takes id c+300.
                DrawEdit(counter+100, response[0], true, false, linearlayout);
                DrawLabel("DESCRIPTION: ", linearlayout);
                DrawEdit(counter+200, response[1], false, false, linearlayout);
                DrawQtyLine(response[2], counter+300, linearlayout);
            }
            else if(action.equals("AddlData")){
            	DrawLabel("NAME: ", linearlayout);
                DrawEdit(counter+100, response[0], true, false, linearlayout);
                DrawLabel("VALUE: ", linearlayout);
                DrawEdit(counter+200, response[1], true, false, linearlayout);
            }
            else{
            	// An unknown action stops after the title and hint are drawn, leaving no rows.
            	new ShowAlert().alert("Unknown action", TransLists.this, btnSubmit);
                return; 
            }
            
            Button deleteButton = new Button(TransLists.this);  
            LinearLayout.LayoutParams params2 =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
		                                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params2.setMargins(0,0, dip(TransLists.this, 10), 0);
            deleteButton.setLayoutParams(params2);
            deleteButton.setPadding(15, 15, 15, 15);
            deleteButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.close), null, null, null);
            deleteButton.setText(" - Delete Row");
            deleteButton.setBackgroundColor(getResources().getColor(R.color.transparent));
            deleteButton.setTextColor(getResources().getColor(R.color.red));
            deleteButton.setTypeface(null,Typeface.BOLD);
            deleteButton.setTextSize(16);
            // buttonListener subtracts 800 from this id to get the row to delete.
            deleteButton.setId(counter+800);
            deleteButton.setOnClickListener(buttonListener);
            linearlayout.addView(deleteButton);
               
            View v2=new View(TransLists.this);         
            v2.setLayoutParams(params1);
            v2.setBackgroundColor(getResources().getColor(R.color.black));
            linearlayout.addView(v2);                
   
            mainLayout.addView(linearlayout);
        }
    }

	private void DeleteSection(int section_id){
		// At least one row always stays, so the user keeps a line to type into.
		if ( responses.size() <= 1 )
			return;
		
		// Rebuilding renumbers every id: deleting row 1 of 3 turns old row 2 into row 1 with ids
		// 101, 201 and 801, matching its new index in responses.
		mainLayout.removeAllViews();
		responses.remove(section_id);
		DrawForm();
	}
	
	private void AddSection(){
	   // The cap keeps c at most 99 so each id stays inside its own band; a 101st row would get
	   // caption id 200, which recordText would read as field 1 of row 0.
	   if ( responses.size() >= 100 )
		 return;
		
	   LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			                                                           LinearLayout.LayoutParams.WRAP_CONTENT);
	   params.setMargins(dip(TransLists.this,2), dip(TransLists.this,2), dip(TransLists.this,2), dip(TransLists.this,2));
   
	   LinearLayout.LayoutParams params1 =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			                                                            dip(TransLists.this, 1));
	   params1.setMargins(dip(TransLists.this, 0), dip(TransLists.this, 2), dip(TransLists.this, 0), dip(TransLists.this, 2));
	
	   // The size before appending is the index the new entry gets when it is added at the end.
	   int counter = responses.size();
	   int lineColor;
       if (counter%2 == 1)
     	  lineColor = getResources().getColor(R.color.white);
       else
 	      lineColor = getResources().getColor(R.color.litegray);
         
       LinearLayout linearlayout=new LinearLayout(TransLists.this);
       linearlayout.setLayoutParams(params);
       linearlayout.setOrientation(LinearLayout.VERTICAL);
       linearlayout.setBackgroundColor(lineColor);
       linearlayout.setPadding(dip(TransLists.this, 5), dip(TransLists.this, 5), 
				               dip(TransLists.this,5), dip(TransLists.this,10));
       
       if(action.equals("Images")){
       	   DrawLabel("IMAGE CAPTION: ", linearlayout);
           DrawEdit(counter+100, "", false, false, linearlayout);
           DrawImageIcons( linearlayout, counter, false);
       }
       else if(action.equals("SplitItems")){ 
       	  DrawLabel("LOT / SERIAL NUMBER: ", linearlayout);
          DrawEdit(counter+100, "", true, false, linearlayout);
          DrawLabel("DESCRIPTION: ", linearlayout);
          DrawEdit(counter+200, "", false, false, linearlayout);
          DrawQtyLine("", counter+300, linearlayout);
       }
       else if(action.equals("AddlData")){
          DrawLabel("NAME: ", linearlayout);
          DrawEdit(counter+100, "", true, false, linearlayout);
          DrawLabel("VALUE: ", linearlayout);
          DrawEdit(counter+200, "", true, false, linearlayout);
       }
       else{
          new ShowAlert().alert("Unknown action", TransLists.this, btnSubmit);
          return; 
       }
            
	   Button deleteButton = new Button(TransLists.this);  
	   LinearLayout.LayoutParams params2 =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
			                                                             LinearLayout.LayoutParams.WRAP_CONTENT);
	   params2.setMargins(0,0, dip(TransLists.this, 10), 0);
	   deleteButton.setLayoutParams(params2);
	   deleteButton.setPadding(15, 15, 15, 15);
	   deleteButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.close), null, null, null);
	   deleteButton.setText(" - Delete Row");
	   deleteButton.setBackgroundColor(getResources().getColor(R.color.transparent));
	   deleteButton.setTextColor(getResources().getColor(R.color.red));
	   deleteButton.setTypeface(null,Typeface.BOLD);
	   deleteButton.setTextSize(16);
	   deleteButton.setId(counter+800);
	   deleteButton.setOnClickListener(buttonListener);
	   linearlayout.addView(deleteButton);
               
	   View v2=new View(TransLists.this);         
	   v2.setLayoutParams(params1);
	   v2.setBackgroundColor(getResources().getColor(R.color.black));
	   linearlayout.addView(v2);                
   
	   mainLayout.addView(linearlayout);
       // The entry is added only after the views, and only when the action is known, so an unknown
       // action leaves responses unchanged.
       String[] value = {"", "",""};
       responses.add(value);
	}
	
	//convert pixel to dip (density pixels)
	private int dip(Context context, int pixel)
	{	      
  	   Resources r = context.getResources();  
  	   // Rounds to the nearest pixel: at density 1.5, 5 gives (int)(7.5 + 0.5) = 8; at density
  	   // 2.0, 5 gives (int)(10.5) = 10.
  	   int px = (int) (pixel * r.getDisplayMetrics().density + 0.5f);  
  	   return px; 
 	}
 
	public void onClick(View v)

	 {
		// Only Submit is routed here; Cancel has its own listener and all generated controls use
		// buttonListener or qrlistener.
		if(v.getId()==R.id.CF_btnSubmit) 
		    SubmitData();
	 }		

	public void onDestroy() {
		super.onDestroy();

		if(db != null) {
			db.closeDatabase();
			db = null;
		}
	}	
	
	/**
	 * Maps an edit id back to its slot: id 203 gives field 1 of row 3, and 305 gives the qty of
	 * row 5. Ids outside 100 to 399, such as a scan icon's 1103, are ignored.
	 */
	private void recordText(TextView textview){
	   int response_id = textview.getId();
	   int field_id;
	   if ( response_id >= 100 && response_id < 200 ){
		   field_id = 0;
		   response_id -= 100;
	   }
	   else if ( response_id >= 200 && response_id < 300 ){
		   field_id = 1;
		   response_id-=200;
	   }
	   else if ( response_id >= 300 && response_id < 400 ){
		   field_id = 2;
		   response_id-=300;
	   }
	   else
		   return;
	   
	   if ( responses.size() < response_id )
			return;
	   
	   String[] value = responses.get(response_id);
	   value[field_id] = textview.getText().toString();
	   
	   responses.set(response_id, value);
	}
	
	/**
	 * Scan icons carry their edit's id plus 1000, so 1103 targets edit 103, the lot field of row
	 * 3. The target is kept in ScanTag because the result only comes back later in
	 * onActivityResult.
	 */
	private OnClickListener qrlistener = new OnClickListener(){
		public void onClick(View view) {   
		   int id = view.getId();
		   int item_id = id - 1000;
		   if ( item_id < 100 || item_id >= 300 )
			    return;
		   SharedPreferences.Editor editor=prefs.edit();
		   editor.putInt("ScanTag", item_id);
		   editor.commit();
		   doScan();
		 }	
	};	

	/**
	 * Writes responses to trans_details under the current product, product type and action type,
	 * returning false and alerting on an unknown action, a non-numeric qty or a database error.
	 */
	private boolean Save(){
		String type = "";
	    if ( action.equals("Images") )
	    	type = "image";
	    else if ( action.equals("SplitItems") )
	      	type = "split";
	    else if ( action.equals("AddlData") )
	      	type = "custom";        
	    else{
	    	new ShowAlert().alert("unknown action - "+action, TransLists.this, btnSubmit);
	      	return false; 
	    }	    
	    
	    try {
	      // All rows of this product and type are replaced. Existing ones are deleted first, then
	      // every kept row is inserted again with order_num set to its position, which FillData
	      // sorts by. It is one database transaction, so a bad qty or an error keeps the old rows.
	      db.startTransaction();
	      String query = "delete from trans_details where "+ 
		            	 "productID="+DatabaseUtils.sqlEscapeString(productID)+" and "+ 
		            	 "product_type="+DatabaseUtils.sqlEscapeString(productType)+" and "+ 
		                 "type="+DatabaseUtils.sqlEscapeString(type);
		  db.doUpdate(query);
		    
		  for ( int counter=0; counter < responses.size(); counter++ ){
				String[] response = responses.get(counter);
		        // Removes double and single quotes, <, >, &, backslash and newline from name and
		        // value before storing; qty is not stripped but must pass the number check below.
		        String name=response[0].replaceAll("[\"'<>&\\\\\\n]" ,"");
		        String value=response[1].replaceAll("[\"'<>&\\\\\\n]" ,"");
				// An image row with a file but no caption is kept under a generated name, for
				// example row 2 becomes "Image 2".
				if ( type.equals("image") && name.length()==0 )
	               name = "Image "+counter;
		
	            // Rows without a name are dropped, and so are rows without a value except split
	            // rows, where the description may stay empty. So the trailing blank row is never
	            // stored, and an image row whose file was deleted is dropped.
	            if ( name.length()==0 || (value.length()==0 && !type.equals("split")) )
	               continue;
	            // An empty qty is allowed; a non-empty one that DateManager.check_num rejects
	            // aborts the whole save.
	            if ( response[2].length()>0 && !DateManager.check_num(response[2]) ){
	               new ShowAlert().alert("Please enter a number in qty field(s), or leave them blank", 
		                                  TransLists.this, btnSubmit);
                   return false;
	            }
	            // Every kept row gets a fresh UUID because all rows are recreated. order_num is
	            // the row's position in responses, counting skipped rows, so kept rows 0 and 2 are
	            // written as 0 and 2; FillData only sorts by it, so gaps do no harm.
	            query="insert into trans_details(ID,productID,product_type,name,value,qty,type,order_num) values "+
	                  "("+DatabaseUtils.sqlEscapeString(UUID.randomUUID().toString())+","+
	                  DatabaseUtils.sqlEscapeString(productID)+","+
	                  DatabaseUtils.sqlEscapeString(productType)+","+
	                  DatabaseUtils.sqlEscapeString(name)+","+
	                  DatabaseUtils.sqlEscapeString(value)+","+
	                  DatabaseUtils.sqlEscapeString(response[2])+","+
	                  DatabaseUtils.sqlEscapeString(type)+","+
	                  DatabaseUtils.sqlEscapeString(String.valueOf(counter))+")";
	            db.doUpdate(query);
	         }
		  db.transactionDone();
	      } catch (Exception e) {
	         new ShowAlert().alert("Error getting filled out values", 
	    	                       TransLists.this, btnSubmit);
	         return false; 
	      } finally {
	         db.stopTransaction();
	      }
	      // Reached only on success; a failed save from onStop leaves saved false.
	      saved = true;
	      return true;
	}
	
	private void SubmitData(){
	   // The activity stays open when Save fails so the user can correct the input shown in the
	   // alert.
	   if ( Save() )
	      finish();
	}
	
	/**
	 * Takes the view icon's id c+400 and passes row c's file name to ItemImage through the
	 * FileName preference, with FileID cleared; rows without a file do nothing.
	 */
	private void ShowImage(int control_id){
		int id = control_id - 400;
		if ( id < 0 || responses.size() <= id )
            return;
		
		String file_name = responses.get(id)[1];
		
        if ( file_name.length() == 0 )
     	    return;

        SharedPreferences.Editor editor=prefs.edit();
	    editor.putString("FileName",file_name);
	    editor.putString("FileID","");
		editor.commit();
		
		Intent intent=new Intent(TransLists.this,ItemImage.class);
	    startActivity(intent);    
	}
	   
	/**
	 * Dispatches on the id band. Take and pick store the row index in controlCounter because the
	 * chosen image only arrives later in onActivityResult.
	 */
	private OnClickListener buttonListener = new OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if ( id == R.id.CF_btnAddSection )
				AddSection();
			if ( id >= 400 && id < 500 )
				ShowImage(id);
			else if ( id >= 500 && id < 600){
				SharedPreferences.Editor editor=prefs.edit();
			    editor.putInt("controlCounter",id-500);
			    editor.commit();
			    TakePhoto();
			}
			else if ( id >= 600 && id< 700){
		       SharedPreferences.Editor editor=prefs.edit();
			   editor.putInt("controlCounter",id-600);
			   editor.commit();
			   SelectPhoto();
		    }
			else if ( id >= 700 && id < 800 )
				DeleteImage(id);
			else if ( id >= 800 && id < 900 )
				DeleteSection(id-800);
		}
	};
	
	   private void TakePhoto(){
		   // Both camera and storage permissions must be granted. If either is missing,
		   // IMAGE_CAPTURE is recorded so that onRequestPermissionsResult can call TakePhoto again
		   // once both are granted.
		   if (ContextCompat.checkSelfPermission(TransLists.this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
		 	   ContextCompat.checkSelfPermission(TransLists.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ){
		 		      
			  permissions = new String[2];
			  permissions[0] = Manifest.permission.CAMERA;
			  permissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			  SharedPreferences.Editor editor=prefs.edit();
			  editor.putInt("reqCode", IMAGE_CAPTURE);
			  editor.commit();
			  ShowAlertDialog("Camera And Storage Permissions Are Required","Shared Traceability needs a camera and storage permissions "+
			                  "in order to take or pick  photos and temporarily store them on your phone. After you dismiss this "+
			                  "dialog, you will be shown missing permission(s) request dialog(s) - please grant these permissions.");
			  return;
		   }
		   
		   try {
			  // The target directory must exist before the camera writes into it; a failure is
			  // shown with the exception's message.
			  FilesManager.createDirectory();
		   } catch (Exception e) {
			  new ShowAlert().alert(e.getMessage(), TransLists.this, btnSubmit);
			  return;
		   }
		   
		   // The file name is stored in imagePath so onActivityResult can rebuild the path the
		   // camera wrote to through the FileProvider URI.
		   String image_name = UUID.randomUUID().toString().replace("-", "_")+".jpeg";
		   
		   SharedPreferences.Editor editor=prefs.edit();
		   editor.putString("imagePath",image_name);
		   editor.commit();
		   Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		   
		   Uri fileUri = FileProvider.getUriForFile(TransLists.this,"com.lanvelix.SharedTraceability.provider",new File(FilesManager.MAIN_DIR + "/"+ image_name)); 
		   intent.putExtra(MediaStore.EXTRA_OUTPUT,fileUri);
		   startActivityForResult(intent, IMAGE_CAPTURE);
    }
	   
  	   private void SelectPhoto(){
		   // Uses the same permission gate as TakePhoto but records IMAGE_PICK, so a granted
		   // request reruns SelectPhoto.
		   if (ContextCompat.checkSelfPermission(TransLists.this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
			   ContextCompat.checkSelfPermission(TransLists.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ){
		 		      
			  permissions = new String[2];
			  permissions[0] = Manifest.permission.CAMERA;
			  permissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			  SharedPreferences.Editor editor=prefs.edit();
			  editor.putInt("reqCode", IMAGE_PICK);
			  editor.commit();
			  ShowAlertDialog("Camera And Storage Permissions Are Required","Shared Traceability needs a camera and storage permissions "+
			                  "in order to take or pick  photos and temporarily store them on your phone. After you dismiss this "+
			                  "dialog, you will be shown missing permission(s) request dialog(s) - please grant these permissions.");
			  return;
		   }
		   
		   try {
			  FilesManager.createDirectory();
		   } catch (Exception e) {
			  new ShowAlert().alert(e.getMessage(), TransLists.this, btnSubmit);
			  return;
		   }
		   
		   // The picker is limited to image/jpeg items; onActivityResult still checks the file
		   // extension.
		   Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		   intent.setType("image/jpeg");
		   startActivityForResult(intent, IMAGE_PICK);
    }  	   

	/**
	 * Takes the trash icon's id c+700, deletes row c's file through FilesManager and clears its
	 * value, so a later Save drops the row. Only the view and trash icons are hidden; take and
	 * pick stay usable.
	 */
	private void DeleteImage(int id){
		int image_id = id - 700;
		if ( image_id < 0 || responses.size() <= image_id )
            return;

		String[] response = responses.get(image_id);
		String file_name = response[1];
		
        if ( file_name.length() == 0 )
       	 return;
        
		FilesManager.deleteFile(file_name);
		response[1] = "";
		responses.set(image_id, response);
		
		ImageView image_button = (ImageView) findViewById(image_id+400);
		ImageView trash_button = (ImageView) findViewById(image_id+700);
		
		if ( image_button == null || trash_button == null ) {
			new ShowAlert().alert("Cannot find buttons", TransLists.this, btnSubmit);
			return;
		}
		
		image_button.setVisibility(View.INVISIBLE);
		trash_button.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Handles three results: a scan fills the edit named by ScanTag, and a camera or picked JPEG
	 * is copied under a new UUID name into the row named by controlCounter, after which its view
	 * and trash icons are shown.
	 */
	protected void onActivityResult(int requestCode, int resultCode,Intent data) 
	{
		String full_image_path = "";
		boolean delete_source = false;
		if(requestCode == QR_SCAN){
			if(resultCode == RESULT_OK){
				String contents=data.getStringExtra("SCAN_RESULT");
				String parsed_string = Utilities.GetID(contents);
				// ScanTag holds the target edit id, 100 to 299, written by qrlistener before the
				// scan began.
				int tag = prefs.getInt("ScanTag",0);
				if ( tag < 100 || tag >= 300 )
				    return;
				TextView textview1 = (TextView) findViewById(tag);
	    		if (textview1 == null)
	    			return;
	    		
	    		textview1.setText(parsed_string);
	    		// setText fires editorListener, but that records the focused view, which may be a
	    		// different field, so the scanned text is recorded for this edit directly.
	    		recordText(textview1);
			}
		   return;
		}
			
		if(resultCode == RESULT_CANCELED)
				return;
				
		if(requestCode == IMAGE_CAPTURE)
		{
		   // The camera wrote to MAIN_DIR plus the name kept in imagePath by TakePhoto; a missing
		   // file stops here.
		   full_image_path = FilesManager.MAIN_DIR + "/" + prefs.getString("imagePath", "");
			    
		   if(!FilesManager.fileExistsNoPrefix(full_image_path)){
			 new ShowAlert().alert("File  does not exist or empty. It might "+
			                        "happen in a low memory situation - please turn off running "+
                                    "applications that you do not use and try again.",
                                     TransLists.this, btnSubmit); 
			 return;
		   }		      		        
		}
		
		if ( requestCode == IMAGE_PICK ){
		   Uri targetUri = data.getData();
		   // The URI path is tried first. If it is not under the external storage root, the
		   // MediaStore DATA column is asked for the real file path.
		   full_image_path = targetUri.getPath();
		   if ( full_image_path.indexOf("https:") >= 0 ){
			  new ShowAlert().alert("Please pick images using Gallery application!", 
					                 TransLists.this, btnSubmit);
			  return;
		   }
				   
		   if ( !full_image_path.startsWith(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()) ){
			  String[] projection = { MediaStore.Images.Media.DATA };
			  Cursor cursor = getContentResolver().query(targetUri, projection, null, null, null);                  
			  // With no row or no path column the path stays the URI's, which the check below refuses.
			  if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(projection[0]) >= 0)
			     full_image_path = cursor.getString(cursor.getColumnIndex(projection[0]));
			  if (cursor != null)
			     cursor.close();					
		   }
				   
		   // Paths still holding "https:" after lookup are refused, as is any path whose file
		   // FilesManager cannot find.
		   if ( full_image_path.indexOf("https:") >= 0 ){
				new ShowAlert().alert("Please pick images from camera!", TransLists.this, btnSubmit);
				return;
		   }
				   
		   if(!FilesManager.fileExistsNoPrefix(full_image_path)){
				new ShowAlert().alert("File  does not exist or empty. It might "+
				                      "happen in a low memory situation - please turn off running "+
				                      "applications that you do not use and try again.",
						               TransLists.this, btnSubmit); 
				return;
			}
					   
			// pos <= 0 means no dot at all or only a leading dot. "/sdcard/DCIM/a.JPG" gives ext
			// "JPG", which is accepted because the compare ignores case.
			int pos = full_image_path.lastIndexOf('.');
			if (pos <= 0){
				new ShowAlert().alert("Please pick only images!..", TransLists.this, btnSubmit);
				return;
			}
					   
			String ext = full_image_path.substring(pos+1);
			if ( ext.compareToIgnoreCase("jpeg") !=0 && ext.compareToIgnoreCase("jpg") != 0 ){
				new ShowAlert().alert("Please pick only camera photos!", TransLists.this, btnSubmit);
				return;
		    }
			// A picked file belongs to the gallery, so it is copied and left in place.
			delete_source = false;	   
		}
		else
		   delete_source = true; // for camera
				
		if(full_image_path.length() != 0){		        
			// The image is stored under a fresh name; if the copy fails, the camera's source file
			// is still removed before returning.
			String image_name = UUID.randomUUID().toString().replace("-", "_")+".jpeg";
			try {
				FilesManager.WriteImage(full_image_path, image_name);
			} catch (Exception e) {
				new ShowAlert().alert("Cannot write image: "+e.getMessage(), 
		    	                      TransLists.this, btnSubmit);
				if ( delete_source )
				   FilesManager.deleteFileNoPrefix(full_image_path);
				return;
			} 
				
			if ( delete_source )
		       FilesManager.deleteFileNoPrefix(full_image_path);
				
			// controlCounter was written by buttonListener when take or pick was tapped; the -1
			// default means no row was recorded.
			int counter = prefs.getInt("controlCounter",-1);
			if(counter < 0){
				new ShowAlert().alert("Cannot retreive control id",
			                          TransLists.this, btnSubmit);
				return;
			}
			
	        if ( responses.size() <= counter )
				return;
	       
	        String[] response = responses.get(counter);
	        // The row keeps the copied file's name, not the source path, and that name is what
	        // Save stores and ShowImage and DeleteImage use.
	        response[1] = image_name;
	        responses.set(counter, response);
			
			// Icons c+400 and c+700 were created invisible when the row had no image, and are
			// revealed now.
			ImageView image_button = (ImageView) findViewById(counter+400);
			ImageView trash_button = (ImageView) findViewById(counter+700);
				
			if ( image_button == null || trash_button == null ) {
				new ShowAlert().alert("Cannot find buttons", TransLists.this, btnSubmit);
				return;
			}
			image_button.setVisibility(View.VISIBLE);
			trash_button.setVisibility(View.VISIBLE);
		}
	}
	

	private void doScan() { 
		   // Scanning needs only the camera permission, and a granted request reruns doScan
		   // through the QR_SCAN code.
		   if (ContextCompat.checkSelfPermission(TransLists.this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
			  permissions = new String[1];
			  permissions[0] = Manifest.permission.CAMERA;
			  SharedPreferences.Editor editor=prefs.edit();
			  editor.putInt("reqCode", QR_SCAN);
			  editor.commit();
			  ShowAlertDialog("Camera Permission Is Required","Shared Traceability  needs a camera permission "+
			                  "in order to scan barcodes / QR codes. After you dismiss this dialog, you will be "+
			                  "shown camera permission request dialog - please grant this permission.");
			  return;
		   }
		   // Starts the app's own MyCaptureActivity with the zxing SCAN action and package; the
		   // scanned text comes back as SCAN_RESULT under QR_SCAN.
		   Intent intent = new Intent(getApplicationContext(),MyCaptureActivity.class);
		   intent.setAction(SCANNER);
		   intent.setPackage(PACKAGE);
		   intent.putExtra(SCAN_MODE, SCAN_MODE);
		   startActivityForResult(intent,QR_SCAN);
	}
	
	/**
	 * The system permission prompt is requested only when the user taps OK, so the explanation is
	 * always seen first.
	 */
	private void ShowAlertDialog(String title, String msg){
		AlertDialog alertDialog = new AlertDialog.Builder(TransLists.this).create();
	    alertDialog.setTitle(title);
	    alertDialog.setMessage(msg);
	   	alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",new DialogInterface.OnClickListener() 
	    {
	       public void onClick(DialogInterface dialog, int which) 
		   {
		      dialog.dismiss();
		      AskForPermission();
		      return;
	    }});
	    alertDialog.show();
	}	
	
	/**
	 * Uses the permissions array left by the calling action and the code stored in reqCode, which
	 * onRequestPermissionsResult reads back.
	 */
	private void AskForPermission(){
		int reqCode = prefs.getInt("reqCode",0);
		
		ActivityCompat.requestPermissions(TransLists.this, permissions, reqCode);
	}
	
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		// An empty result array is treated like a denial.
		if ( grantResults.length == 0) {
			new ShowAlert().alert("You need camera permission to scan barcodes, and "+
			                  "you need both camera and storage perissions to add images. "+
			                  "Please enable these permissions in the Shared Traceability app permissions setting before continuing. "+
			                  "Settings->App Manager->Shared Traceability->permissions.",
		       	 	  TransLists.this, btnSubmit);
			return;
		}
		
		// Every requested permission must be granted; one denial shows the settings hint and
		// nothing is retried.
		for ( int j=0; j < grantResults.length; j++ ){
		   if ( grantResults[j]!=PackageManager.PERMISSION_GRANTED ){
		      new ShowAlert().alert("You need camera permission to scan barcodes, and "+
			                  "you need both camera and storage perissions to add images. "+
			                  "Please enable these permissions in the Shared Traceability app permissions setting before continuing. "+
			                  "Settings->App Manager->Shared Traceability->permissions.",
		       	 	 TransLists.this, btnSubmit);
		      return;
		   }
		}

		// Reruns the action that asked, which now passes its own permission check and proceeds.
		int request_code = prefs.getInt("reqCode", 0);
		switch (request_code) {
			case IMAGE_CAPTURE:
			      TakePhoto();
			      break;
			case IMAGE_PICK:
				  SelectPhoto();
				  break;
			case QR_SCAN:
			      doScan();
			      break;
			default:
			      new ShowAlert().alert("Unknown request code, please repeat the action again.", TransLists.this, btnSubmit);
		}
	}

	/**
	 * Adds a full-width text view styled by CommentText; DrawLabel and DrawTitle differ from it
	 * only in style and margins.
	 */
	private void DrawClarifyingText(String text, LinearLayout layout){
		 LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				                                                          LinearLayout.LayoutParams.WRAP_CONTENT);
	     params.setMargins(dip(TransLists.this,1), dip(TransLists.this,1), dip(TransLists.this,1), dip(TransLists.this,2));

		 TextView textView = new TextView(TransLists.this);
		 textView.setPadding(1, 1, 1, 1);	        	  
	     textView.setTextAppearance(TransLists.this,R.style.CommentText);
	     textView.setText(text);
	     textView.setLayoutParams(params);
	     layout.addView(textView);
	}	
	
	private void DrawLabel(String text, LinearLayout layout){
		 LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				                                                          LinearLayout.LayoutParams.WRAP_CONTENT);
	     params.setMargins(dip(TransLists.this,1), dip(TransLists.this,1), dip(TransLists.this,1), dip(TransLists.this,2));

		 TextView textView = new TextView(TransLists.this);
		 textView.setText(text);
		 textView.setPadding(1, 1, 1, 1);	        	  
	     textView.setTextAppearance(TransLists.this,R.style.FormLabel);
	     textView.setLayoutParams(params);
	     layout.addView(textView);
	}
	
	private void DrawTitle(String text, LinearLayout layout){
		 LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				                                                          LinearLayout.LayoutParams.WRAP_CONTENT);
	     params.setMargins(dip(TransLists.this,1), dip(TransLists.this,5), dip(TransLists.this,1), dip(TransLists.this,5));

		 TextView textView = new TextView(TransLists.this);
		 textView.setText(text);
		 textView.setPadding(1, 1, 1, 1);	        	  
	     textView.setTextAppearance(TransLists.this,R.style.CategoryTitle);
	     textView.setLayoutParams(params);
	     layout.addView(textView);
	}

	
	/**
	 * With extra_button, the edit takes weight 1 in a horizontal row beside a 27dip scan icon with
	 * id textViewID+1000. Otherwise the edit fills the width, and only_numbers, applied only in
	 * that case, sets a decimal keypad. Every edit gets editorListener so typing reaches
	 * responses.
	 */
	private void DrawEdit(int textViewID, String value, boolean extra_button, boolean only_numbers, LinearLayout layout){
		LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(0, dip(TransLists.this,40), 1);
		params.setMargins(dip(TransLists.this,0), dip(TransLists.this,1), dip(TransLists.this,2), dip(TransLists.this,20));
		LinearLayout.LayoutParams params3=new LinearLayout.LayoutParams(dip(TransLists.this,27), dip(TransLists.this,27));
		params3.setMargins(dip(TransLists.this,2), dip(TransLists.this,9), dip(TransLists.this,2), dip(TransLists.this,3));
		LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(TransLists.this,40));
		params1.setMargins(dip(TransLists.this,1), dip(TransLists.this,1), dip(TransLists.this,2), dip(TransLists.this,20));
		LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.setMargins(dip(TransLists.this,1), dip(TransLists.this,1), dip(TransLists.this,1), dip(TransLists.this,20));
	    
	    EditText editText = new EditText(TransLists.this);
	    editText.setId(textViewID);
	    editText.setTextAppearance(TransLists.this,R.style.FormEdit);
	    editText.setBackgroundResource(R.drawable.textfield_bg);
	    editText.setText(value);
	    editText.addTextChangedListener(editorListener);
	    
	    if( !extra_button ) {
	    	editText.setLayoutParams(params1);
	    	if( only_numbers )
	    		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    	layout.addView(editText);
	    }
	    else {
	    	LinearLayout linearlayout =new LinearLayout(TransLists.this);
	    	linearlayout.setOrientation(LinearLayout.HORIZONTAL);
	    	linearlayout.setLayoutParams(params2);
	    	editText.setLayoutParams(params);
	    	linearlayout.addView(editText);
	    
	    	ImageView  qrButton = new ImageView(TransLists.this);
	    	qrButton.setLayoutParams(params3);
	    	qrButton.setImageResource(R.drawable.btn_qr);
	    	qrButton.setScaleType(ScaleType.CENTER);
	    	qrButton.setId(textViewID+1000);
	        qrButton.setOnClickListener(qrlistener);
	    	linearlayout.addView(qrButton);
	    	layout.addView(linearlayout);
	     }
	}
	
	/**
	 * Adds the view, take, pick and trash icons with ids c+400 to c+700. View and trash are made
	 * invisible rather than gone when there is no image, so the icons keep their positions.
	 */
	private void DrawImageIcons(LinearLayout layout, int counter, boolean image_exists){
	   LinearLayout.LayoutParams params3=new LinearLayout.LayoutParams(dip(TransLists.this,40), dip(TransLists.this,40));
	   params3.setMargins(dip(TransLists.this,0), dip(TransLists.this,2), dip(TransLists.this,20), dip(TransLists.this,2));
	   LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	   params.setMargins(dip(TransLists.this,10), dip(TransLists.this,1), dip(TransLists.this,2), dip(TransLists.this,20));
	   LinearLayout  linearlayout= new LinearLayout(TransLists.this);
	   linearlayout.setLayoutParams(params);
	   linearlayout.setOrientation(LinearLayout.HORIZONTAL);
	    
	   ImageView  imageButton = new ImageView(TransLists.this);
	   imageButton.setLayoutParams(params3);
	   imageButton.setImageResource(R.drawable.button_picture_phone);
	   imageButton.setScaleType(ScaleType.CENTER);
	   imageButton.setId(counter+400);
	   imageButton.setOnClickListener(buttonListener);
	   if ( !image_exists )
	      imageButton.setVisibility(View.INVISIBLE);
	   linearlayout.addView(imageButton);
	    
	   ImageView  takePhotoButton = new ImageView(TransLists.this);
	   takePhotoButton.setLayoutParams(params3);
	   takePhotoButton.setImageResource(R.drawable.button_camera);
	   takePhotoButton.setScaleType(ScaleType.CENTER);
	   takePhotoButton.setId(counter+500);
	   takePhotoButton.setOnClickListener(buttonListener);
	   linearlayout.addView(takePhotoButton);
	    
	   ImageView  selectPhotoButton = new ImageView(TransLists.this);
	   selectPhotoButton.setLayoutParams(params3);
	   selectPhotoButton.setImageResource(R.drawable.button_pick_image);
	   selectPhotoButton.setScaleType(ScaleType.CENTER);
	   selectPhotoButton.setId(counter+600);
	   selectPhotoButton.setOnClickListener(buttonListener);
	   linearlayout.addView(selectPhotoButton);
	    
	   ImageView  deleteButton = new ImageView(TransLists.this);
	   deleteButton.setLayoutParams(params3);
	   deleteButton.setImageResource(R.drawable.btn_trashcan2);
	   deleteButton.setScaleType(ScaleType.CENTER);
	   deleteButton.setId(counter+700);
	   deleteButton.setOnClickListener(buttonListener);
	   if ( !image_exists )
		  deleteButton.setVisibility(View.INVISIBLE);
	   linearlayout.addView(deleteButton);
	    
	   layout.addView(linearlayout);
	}
	
	/**
	 * Draws a label and an 80dip decimal edit whose id (c+300 from callers) recordText maps to the
	 * row's qty slot.
	 */
	private void DrawQtyLine(String qty, int id, LinearLayout layout){
	   LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	   params.setMargins(dip(TransLists.this,2), dip(TransLists.this,2), dip(TransLists.this,2), dip(TransLists.this,2));
	   LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(dip(TransLists.this,80), dip(TransLists.this,40));
	   params1.setMargins(dip(TransLists.this,0), dip(TransLists.this,0), dip(TransLists.this,10), dip(TransLists.this,0));
	   LinearLayout.LayoutParams params2 =new LinearLayout.LayoutParams(dip(TransLists.this,80), dip(TransLists.this,40));
	   params2.setMargins(dip(TransLists.this,0), dip(TransLists.this,0), dip(TransLists.this,10), dip(TransLists.this,0));
	   
	   LinearLayout linearlayout=new LinearLayout(TransLists.this);
	   linearlayout.setLayoutParams(params);
	   linearlayout.setOrientation(LinearLayout.HORIZONTAL);
	   linearlayout.setGravity(Gravity.TOP|Gravity.LEFT);
	   linearlayout.setPadding(dip(TransLists.this,2), dip(TransLists.this,2), dip(TransLists.this,2), dip(TransLists.this,10));
	    
	   TextView partLabelView = new TextView(TransLists.this);  
	   partLabelView.setText("QTY: ");
	   partLabelView.setTextColor(getResources().getColor(R.color.borderblue));
	   partLabelView.setTextSize(16);
	   partLabelView.setLayoutParams(params1);
	   linearlayout.addView(partLabelView);
	    
	   EditText editText = new EditText(TransLists.this);
	   editText.setLayoutParams(params2);
	   editText.setId(id);
	   editText.setText(qty);
	   editText.setGravity(Gravity.CENTER);
	   editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	   editText.setTextAppearance(TransLists.this,R.style.FormEdit);
	   editText.setBackgroundResource(R.drawable.textfield_bg);
	   editText.setText(qty);
	   editText.addTextChangedListener(editorListener);
	   linearlayout.addView(editText);
	    
	   layout.addView(linearlayout);
	}
}
