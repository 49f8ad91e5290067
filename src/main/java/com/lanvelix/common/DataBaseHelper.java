/*
 * Thin wrapper over the app's SQLite file that keeps one open database and two independent query
 * cursors, each with its own row buffer, so two result sets can be walked at once. Callers create
 * or open the database, run doSearch or doSearch2 to get a row count, call getResult or getResult2
 * in a loop until it returns null, and close the database when done. Transactions go through
 * startTransaction, transactionDone and stopTransaction in that order.
 */
package com.lanvelix.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class DataBaseHelper
	{
		private static final String DATABASE_NAME = "qrinventory.db";
		int colCount, colCount2;
		SQLiteDatabase db;
		OpenHelper openHelper;
		Cursor cursor, cursor2;
		Context myContext;
		String results[], results2[];
		
		public DataBaseHelper(Context context)
		{
			this.myContext=context;
			
			db = null;
			cursor = null;
			cursor2 = null;
		}
		
		public void createDatabase()
		{
			// Creating the helper and opening it writable runs OpenHelper.onCreate for a new file,
			// and then the handle is closed, so callers must call openDatabase before querying.
			openHelper = new OpenHelper(myContext);
			db=openHelper.getWritableDatabase();
			closeDatabase();
		}
		
		public void openDatabase()
		{
			 try
			 {
				String myPath=myContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();
				db=SQLiteDatabase.openDatabase(myPath , null, SQLiteDatabase.OPEN_READWRITE);
			 } catch (Exception e) {}
		}
		
		public boolean checkDataBase()
		{
		    SQLiteDatabase checkDB = null;
		    try
		    {
		    	String myPath=myContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();
		        checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		    } catch (Exception e) {}

		    // checkDB stays null if the open threw, so the result is true only when the file
		    // exists and opens read-only.
		    if (checkDB != null) checkDB.close();
		    return (checkDB == null) ? false : true;
		}
		
		public void closeDatabase()
		{
			if (db != null)
			{
				db.close();
				db = null;
			}
		}

		public int doSearch(String query) throws SQLException {
			if (query == null)
				throw new android.database.SQLException();
			try {
				cursor = db.rawQuery(query, null);
			} catch (android.database.SQLException ex) {
				throw ex;
			}
			colCount = cursor.getColumnCount();
			int retVal = cursor.getCount();
			// One buffer is reused for every row, so getResult returns the same array each time
			// and callers must copy values before the next call.
			results = new String[colCount];
			return (retVal);
		}

		public int doSearch2(String query) throws SQLException {
			if (query == null)
				throw new android.database.SQLException();
			try {
				cursor2 = db.rawQuery(query, null);
			} catch (android.database.SQLException ex) {
				throw ex;
			}
			colCount2 = cursor2.getColumnCount();
			int retVal = cursor2.getCount();
			results2 = new String[colCount2];
			return (retVal);
		}
		
		public String[] getResult() throws SQLException 
		{
			if(cursor.moveToNext())
			{
				for(int i = 0 ; i< colCount; i++)
					results[i] = cursor.getString(i);
			}
			else
			{
				// When the rows run out the cursor is closed and cleared, so doSearch must run
				// again before the next getResult.
				cursor.close();
				cursor = null;
				return null;
			}	
			return results;
		}
		
		public String[] getResult2() throws SQLException 
		{
			if(cursor2.moveToNext())
			{
				for(int i = 0 ; i< colCount2; i++)
					results2[i] = cursor2.getString(i);
			}
			else
			{
				cursor2.close();
				cursor2 = null;
				return null;
			}	
			return results2;
		}
		
		public void closeCursor()
		{
			if (cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		
		public void closeCursor2()
		{
			if (cursor2 != null)
			{
				cursor2.close();
				cursor2 = null;
			}
		}
		
		public String[] getResult(int index) throws SQLException 
		{
			// Moves to an absolute zero-based row, so index 0 reads the first row whatever earlier
			// getResult calls did.
			if(cursor.moveToPosition(index))
				for(int i = 0 ; i< colCount; i++)
					results[i] = cursor.getString(i);
			else
			{
				cursor.close();
				return null;
			}	
			return results;
		}
		
		public void doUpdate(String query) throws SQLException {
			db.execSQL(query);
		}
		
		public void startTransaction()
		{
			db.beginTransaction();
		}
		
		public void transactionDone()
		{
			db.setTransactionSuccessful();
		}
		
		public void stopTransaction()
		{
			db.endTransaction();	
		}

	}
