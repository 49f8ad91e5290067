/*
 * Static helpers that validate user-typed dates and numbers and format timestamps as strings for
 * storage and display. Every validator treats the empty string as valid.
 */
package com.lanvelix.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateManager{
	//Date Validation
		public static boolean check_date( String s_date, boolean dd )
		{
			int i_dd, i_mm, i_yy ;
			
			// Only the fixed 10-character form passes: two digits, a slash, two digits, a slash,
			// then a four-character year. The flag dd puts the day first instead of the month.
			if ( s_date.equals( "" ) == true ) return true;
			if ( s_date.length() != 10 ) return false ;
			if ( s_date.charAt(2) != '/' ) return false ;
			if ( s_date.charAt(5) != '/' ) return false ;
			
			try
			{
				if(dd)
				{
					i_dd = Integer.parseInt( s_date.substring( 0, 2 ) ) ;
					i_mm = Integer.parseInt( s_date.substring( 3, 5 ) ) ;
				}
				else
				{
					i_mm = Integer.parseInt( s_date.substring( 0, 2 ) ) ;
					i_dd = Integer.parseInt( s_date.substring( 3, 5 ) ) ;
				}
				i_yy = Integer.parseInt( s_date.substring( 6 ) ) ;
			}
			catch( Exception ex )
			{
				return false ;
			}
			
			if( i_mm < 1 || i_mm > 12 ) return false ;
			if( i_dd < 1 || i_dd > 31 ) return false ;
			if( i_yy < 1 ) return false ;
			// Rejects days past the month's real length, leap years included; February of a
			// non-leap year gives 28, so day 29 fails.
			if( i_dd > new java.util.GregorianCalendar( i_yy, i_mm - 1, 1 ).getActualMaximum( java.util.Calendar.DAY_OF_MONTH ) ) return false ;
			return true ;
		}
		
		// Numeric Validation
		public static boolean check_num( String s )
		{
			if ( s.equals( "" ) ) return true ;
			int i_count = 0 ;
			for( int i_loop = 0; i_loop < s.length(); i_loop++ ){
				char ch = s.charAt( i_loop ) ;
				// Accepts digits and at most one dot, so 12.5 passes while 1.2.3 and -4 fail; a
				// lone dot also passes.
				if( ( ch < '0' || ch > '9' ) && ch != '.' ) return false ;
				
				if( ch == '.' ) i_count++ ;
				if( i_count > 1 ) return false ;
			}
			
			return true ;
		}
	
		// Numeric Validation w/o .
		public static boolean check_num2( String s )
		{
			if ( s.equals( "" ) ) return true ;
			for( int i_loop = 0; i_loop < s.length(); i_loop++ ){
				char ch = s.charAt( i_loop ) ;
				if( ch < '0' || ch > '9' ) return false ;
			}
			
			return true ;
		}
		
		public static String FormatDateForDB(long milli) {
			Date d = new Date(milli);
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return df.format(d);
		}
		public static String FormatDateForDisplay(long milli) {
			Date d = new Date(milli);
	        // KK is the 0-11 hour, so a quarter past noon reads as 00:15 PM.
	        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy KK:mm a");
			return df.format(d);
		}
		public static String today() {
			Date d = new Date();
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	        return df.format(d);
		}
		public static String today2() {
			Date d = new Date();
	        // Compact digits-only timestamp, to the second.
	        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
	        return df.format(d);
		}

}
