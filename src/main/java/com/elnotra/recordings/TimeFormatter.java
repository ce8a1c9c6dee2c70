/*
 * Formats timestamps for the timeline and holds its shared static settings: the retention period,
 * the configured time zone and a table of localized strings. configure must run before formatRange
 * or formatWithToday, since dateFormat, timeFormat and dayFormat stay null until it does. It
 * builds the zone first, and each formatter it then creates copies that zone. formatClock reuses
 * one shared Calendar, and formatRange needs dayFormat, which is only built when the date pattern
 * contains 'd'.
 */
package com.elnotra.recordings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeFormatter {
	
	/**
	 * 86400000 is one day in milliseconds, and the 10L makes the product a long: 864,000,000.
	 * setRetentionDays replaces it.
	 */
	public static long retentionPeriod = 86400000 * 10L; // default 10 days in milliseconds

	private static final SimpleDateFormat clockFormat 	= new SimpleDateFormat("h:mm aa");
	private static SimpleDateFormat dateFormat;
	private static SimpleDateFormat timeFormat;
	private static SimpleDateFormat todayFormat;
	private static SimpleDateFormat dayFormat;
	
	private static TimeZone timeZone;
	private static boolean todayLabelEnabled = false;
	
	private static HashMap<String,String> strings = new HashMap<>();
	
	/**
	 * Index 0 (1 h) is the scale's starting range, and the last entry (24 h) sets how the scale
	 * aligns its segment origin.
	 */
	public final static int[] rangeHours = new int[] {1,6,12,24};	// hours
	/**
	 * Shared by formatClock; configure moves it to the configured zone.
	 */
	private final static Calendar calendar = GregorianCalendar.getInstance();
	
	/**
	 * Exact midnight goes through formatWithToday, exact noon gives the localized "noon", and
	 * anything else uses "h:mm aa" lowercased, so 3:05 PM becomes "3:05 pm".
	 */
	public static String formatClock(long time) {
		String string;
		calendar.setTimeInMillis(time);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int mins  = calendar.get(Calendar.MINUTE);
		int secs  = calendar.get(Calendar.SECOND);
		
		if(hours == 0 && mins == 0 && secs == 0) {
			string = formatWithToday(time);
		} else if (hours == 12 && mins == 0 && secs == 0) {
			string = localize("noon");
		} else {
			string = clockFormat.format(time).toLowerCase();
		}
		return string;
	}
	
	/**
	 * dateFormat prints a literal "dim" where the day of month belongs, and this swaps in
	 * dayFormat output. With "MMM d", Mar 3 to Mar 5 gives "Mar 3-5", and Mar 30 to Apr 2 gives
	 * "Mar 30 - Apr 2". The local calendar is only used to compare months.
	 */
	public static String formatRange(long first, long last) {
		
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeInMillis(first);
		
		String firstDate = dateFormat.format(first);
		
		String firstDay = dayFormat.format(first);
		
		String range;
		
		if(first != last) {
			int firstMonth = calendar.get(Calendar.MONTH);
			
			calendar.setTimeInMillis(last);
			int lastMonth = calendar.get(Calendar.MONTH);
			String lastDay = dayFormat.format(last);
			
			if(firstMonth == lastMonth) {
				range = firstDate.replace("dim", firstDay + "-" + lastDay);
			} else {
				range = firstDate.replace("dim", firstDay) + " - ";
				range += dateFormat.format(last).replace("dim", lastDay);
			}
		} else {
			range = firstDate.replace("dim", firstDay);
		}
		
		return range;
	}
	
	/**
	 * The label is swapped in only when time formats to exactly the same text as now, so the
	 * pattern sets the granularity. With "EEE", any time on the same weekday counts as today.
	 */
	public static String formatWithToday(long time) {
		String string = timeFormat.format(time);
		
		long now = System.currentTimeMillis();
		String today = timeFormat.format(now);
		
		if(string.equals(today) && todayLabelEnabled) {
			string = string.replace(todayFormat.format(time), localize("today"));
		}
	
		return string;
	}
	
	/**
	 * The zone must be applied first, because applyTimePattern and applyDatePattern copy timeZone
	 * into the formatters they create.
	 */
	public static void configure(int offsetMinutes, String timeFormat, String dateFormat) {
		/*	Set timezone */
		applyTimeZone(offsetMinutes);

		/*	Configure time and date formats */
		applyTimePattern(timeFormat);
		applyDatePattern(dateFormat);

		clockFormat.setTimeZone(timeZone);
		TimeFormatter.dateFormat.setTimeZone(timeZone);

		calendar.setTimeZone(timeZone);
	}
	
	/**
	 * Builds a custom ID "GMT±HHMM": -330 gives "GMT-0530" and 345 gives "GMT+0545". The sign is
	 * read before Math.abs, so 0 gives "GMT+0000".
	 */
	private static void applyTimeZone(int offsetMinutes) {
		String gmt = "GMT" + (offsetMinutes < 0 ? "-" : "+");
		
		offsetMinutes = Math.abs(offsetMinutes);
		int offsetHours = offsetMinutes/60;
		offsetMinutes = offsetMinutes % 60;
		
		gmt += String.format("%02d", offsetHours);
		gmt += String.format("%02d", offsetMinutes);
		TimeFormatter.timeZone = TimeZone.getTimeZone(gmt);
	}
	
	/**
	 * todayFormat covers the span from the first to the last 'E', so "EEE, h:mm a" yields "EEE".
	 * formatWithToday replaces that text with the localized word.
	 */
	private static void applyTimePattern(String pattern) {
		TimeFormatter.timeFormat = new SimpleDateFormat(pattern);
		TimeFormatter.timeFormat.setTimeZone(timeZone);
		
		if(pattern.indexOf('E') > -1) {
			String todayPattern = pattern.substring(pattern.indexOf('E'), pattern.lastIndexOf('E') + 1);
			TimeFormatter.todayFormat = new SimpleDateFormat(todayPattern);
			TimeFormatter.todayFormat.setTimeZone(timeZone);
			TimeFormatter.todayLabelEnabled = true;
		}
	}
	
	/**
	 * "MMM dd, yyyy" gives dayFormat "dd" and dateFormat "MMM 'dim', yyyy". The quotes make
	 * SimpleDateFormat emit dim literally, for formatRange to replace.
	 */
	private static void applyDatePattern(String pattern) {
		/*	allows for one or two digits i.e. 1 vs 01, etc. */
		if(pattern.indexOf('d') > -1) {
//			extract day-of-month pattern
			String dayPattern = pattern.substring(pattern.indexOf('d'), pattern.lastIndexOf('d') + 1);
			dayFormat = new SimpleDateFormat(dayPattern);
			dayFormat.setTimeZone(timeZone);
			
//			replace day-of-month pattern with replaceable string
			pattern = pattern.replace(dayPattern, "'dim'");
		}
		
		dateFormat = new SimpleDateFormat(pattern);
		dateFormat.setTimeZone(timeZone);
	}
	
	/**
	 * 24L makes the arithmetic long so large day counts do not overflow int: 30 days is
	 * 2,592,000,000.
	 */
	public static void setRetentionDays(int days) {
		retentionPeriod = days * 24L * 3600 * 1000;
	}

	public static TimeZone getTimeZone() {
		return timeZone;
	}

	/**
	 * Merges into the existing table and overwrites duplicate keys. A JSONException ends the loop,
	 * and keys already copied are kept.
	 */
	public static void loadStrings(JSONObject values) {
		try {
			Iterator<String> iterator = values.keys();

			while(iterator.hasNext()) {
				String key = iterator.next();

				strings.put(key, values.getString(key));
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	public static String localize(String key) {
		// A missing key returns a visible marker containing the key instead of null.
		return strings.containsKey(key) ? strings.get(key) : "* Locale '" + key + "' set *";
	}
}
