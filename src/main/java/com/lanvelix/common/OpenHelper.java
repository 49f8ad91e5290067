/*
 * Defines schema version 1 of the database file that DataBaseHelper opens, creating two tables on
 * first open. One table holds per-product rows keyed by product ID; the other holds detail rows
 * keyed by their own ID, with an order number. Most text columns default to an empty string.
 */
package com.lanvelix.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OpenHelper extends SQLiteOpenHelper
		{
			private static final String DATABASE_NAME = "qrinventory.db";
			/**
			 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases instead of
			 * onCreate.
			 */
			private static final int DATABASE_VERSION = 1;
			
			
			OpenHelper(Context context)
			{
				super(context, DATABASE_NAME, null, DATABASE_VERSION);
			}
			
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// IF NOT EXISTS keeps these statements harmless when the tables already exist.
				db.execSQL("CREATE TABLE IF NOT EXISTS trans_details (ID text primary key" +
						",productID text default ''" +
						", product_type text default ''" +
						", name text default ''" +
						", value text default ''" +
						", qty text default ''" +
						", type text default ''" +
						", order_num int default 0)");

				db.execSQL("CREATE TABLE IF NOT EXISTS trans_data (productID text primary key" +
						",product_type text default ''" +
						",t_number int default 0" +
						", t_type text default 'Produce / Receive'" +
						", t_notes text default ''" +
						",p_account_id text default ''" +
						", p_company text default ''" +
						", o_company text default ''" +
						",process_step text default ''"+
						", assembly_to_id text default ''"+
						", assembly_to_name text default ''"+
						",assembly_to_qty text default '1'"+
						",assembly_from text default ''" +
						",qty text default ''" +
						",signature text default '')");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
				
			}
			
		}
