/*
 * Static, stateless helpers that translate column type labels in both directions and build
 * date-time text. NetToSqlite maps an uppercase type label to a SQLite column type, and
 * SqliteToNet maps a SQLite column type to a .NET type name; each falls back to text or string for
 * anything it does not recognise. The three date-time builders read fields from a Calendar and
 * zero-pad each one by hand. They produce either SQLite's space-separated form or the T-separated
 * ISO form with an offset suffix.
 */
package com.obrovio.sqliteprovider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Globals {

	public static final String SQLITE_DATE_FORMAT = "yyyy-MM-dd";
	public static final String SQLITE_DATETIME_FORMAT = SQLITE_DATE_FORMAT + " HH:mm:ss";
	
	/**
	 * Matching is exact and case-sensitive, so "string" or any unknown label yields "TEXT"; a null
	 * label throws NullPointerException.
	 */
	public static String NetToSqlite(String dataType) 
	{
		String type = "TEXT";
		if (dataType.equals("STRING"))
			type = "TEXT";
		else if (dataType.equals("LONG"))
			type = "BIGINT";
		else if (dataType.equals("INTEGER")) 
			type = "INTEGER";
		else if (dataType.equals("BOOLEAN"))
			type = "BOOLEAN";
		else if (dataType.equals("DATETIME"))
			type = "DATETIME";
		else if (dataType.equals("DOUBLE"))
			type = "DOUBLE";
		return type;
	}
	
	/**
	 * Inverts NetToSqlite for the six types it emits; an unknown or lowercase type such as
	 * "VARCHAR" yields "System.String".
	 */
	public static String SqliteToNet(String dataType) 
	{
		String 	type = "System.String";
		if (dataType.equals("TEXT"))
			type = "System.String";
		else if (dataType.equals("BIGINT"))
			type = "System.Int64";
		else if (dataType.equals("INTEGER")) 
			type = "System.Int32";
		else if (dataType.equals("BOOLEAN"))
			type = "System.Boolean";
		else if (dataType.equals("DATETIME"))
			type = "System.DateTime";
		else if (dataType.equals("DOUBLE"))
			type = "System.Double";
		return type;
	}
	
	public static String getSQliteDateTime()
	{
		String result = "";
		Calendar now = Calendar.getInstance();
		String year = String.valueOf(now.get(Calendar.YEAR));
		// Calendar.MONTH counts from zero, so March arrives as 2, becomes 3 and is padded to "03".
		String month = String.valueOf(now.get(Calendar.MONTH) + 1);
		if (month.length() == 1)
			month = "0" + month;
		String day = String.valueOf(now.get(Calendar.DAY_OF_MONTH));
		if (day.length() == 1)
			day = "0" + day;
		String hour = String.valueOf(now.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(now.get(Calendar.MINUTE));
		String second = String.valueOf(now.get(Calendar.SECOND));
		
		// Hour, minute and second are padded inline, so an hour of 7 becomes "07" and the text
		// follows the layout of SQLITE_DATETIME_FORMAT.
		result = String.format("%s-%s-%s %s:%s:%s", year, month, day, 
				hour.length() == 1 ? ("0" + hour) : hour, 
				minute.length() == 1 ? ("0" + minute) : minute, 
				second.length() == 1 ? ("0" + second) : second );		
		
		return result;
	}

	/**
	 * ISO-style local time with the device's current offset from UTC as its suffix.
	 */
	public static String getNETDateTime()
	{
		String result = "";
		Calendar now = Calendar.getInstance();
		String year = String.valueOf(now.get(Calendar.YEAR));
		String month = String.valueOf(now.get(Calendar.MONTH) + 1);
		if (month.length() == 1)
			month = "0" + month;
		String day = String.valueOf(now.get(Calendar.DAY_OF_MONTH));
		if (day.length() == 1)
			day = "0" + day;
		String hour = String.valueOf(now.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(now.get(Calendar.MINUTE));
		String second = String.valueOf(now.get(Calendar.SECOND));
		
		// ZONE_OFFSET and DST_OFFSET are in milliseconds, so their sum divided by 60000 gives
		// minutes east of UTC: 3600000 + 3600000 becomes 120 and is written as "+02:00", while
		// -330 is written as "-05:30".
		int offset = (now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)) / 60000;
		String zone = String.format("%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
		result = String.format("%s-%s-%sT%s:%s:%s" + zone, year, month, day, 
				hour.length() == 1 ? ("0" + hour) : hour, 
				minute.length() == 1 ? ("0" + minute) : minute, 
				second.length() == 1 ? ("0" + second) : second );		
		
		return result;
	}
	
	/**
	 * Converts "dd/MM/yyyy HH:mm:ss" text into ISO form with a fixed "+01:00" suffix.
	 */
	public static String getNETDateTime(String value)
	{
		String result = "";
		// "HH" is the 0-23 hour field, so "12" is noon and "13" is one in the afternoon.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		
		try
		{
		
			// Text that does not match the pattern throws ParseException and goes to the fallback
			// below. The parsed instant is read back through a Calendar in the device's default
			// time zone.
			Date date = format.parse(value);
			Calendar now = Calendar.getInstance();
			now.setTime(date);
			
			String year = String.valueOf(now.get(Calendar.YEAR));
			String month = String.valueOf(now.get(Calendar.MONTH) + 1);
			if (month.length() == 1)
				month = "0" + month;
			String day = String.valueOf(now.get(Calendar.DAY_OF_MONTH));
			if (day.length() == 1)
				day = "0" + day;
			String hour = String.valueOf(now.get(Calendar.HOUR_OF_DAY));
			String minute = String.valueOf(now.get(Calendar.MINUTE));
			String second = String.valueOf(now.get(Calendar.SECOND));
			
			result = String.format("%s-%s-%sT%s:%s:%s+01:00", year, month, day, 
					hour.length() == 1 ? ("0" + hour) : hour, 
					minute.length() == 1 ? ("0" + minute) : minute, 
					second.length() == 1 ? ("0" + second) : second );		
		}
		catch (ParseException e) {
			e.printStackTrace();
			// Unparsable input yields the fixed placeholder 1900-01-01T00:00:00 with the same
			// suffix, so callers get a formatted string in both branches.
			String year = "1900";
			String month = "01";
			String day = "01";
			String hour = "00";	
			String minute = "00";
			String second = "00";
			
			result = String.format("%s-%s-%sT%s:%s:%s+01:00", year, month, day, hour, minute, second);
		}
		
		return result;
	}
}
