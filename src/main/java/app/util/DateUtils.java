/*
 * Thin SimpleDateFormat wrappers using the default locale and time zone. The normalize methods
 * format a time and then parse it back, so fields absent from the pattern are dropped; for
 * example, "yyyy-MM-dd" yields local midnight of that day.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	
	public static long toMillis(Date date) {
		return date.getTime();
	}

	public static String formatDate(Date date, String formatType) {
		return new SimpleDateFormat(formatType).format(date);
	}
	
	/**
	 * @return HH:mm:ss/mm:ss
	 */
	public static String formatDuration(long ms) {
		long hh = ms / 1000 / 3600;
		// Hours appear only from one hour up. HH is the hour of day, so 25 hours shows 01:00:00.
		SimpleDateFormat formatter = 0 == hh ? new SimpleDateFormat("mm:ss")
				: new SimpleDateFormat("HH:mm:ss");
		// A duration, not a clock time: formatted in UTC so no zone offset is added.
		formatter.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return formatter.format(new Date(ms));
	}
	
	public static Date normalizeDate(long ms, String pattern) {
		return parseDate(formatDate(new Date(ms), pattern), pattern);
	}
	
	public static String normalizeTimeString(long ms, String pattern) {
		return formatDate(normalizeDate(ms, pattern), pattern);
	}

	public static Date parseDate(String strTime, String formatType){
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		Date date = null;
		try {
			date = formatter.parse(strTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public static long parseMillis(String strTime, String pattern) {
		Date d = parseDate(strTime, pattern);
		// parseDate prints the trace and returns null on a bad string, which this maps to 0.
		if (d == null)
			return 0;
		return toMillis(d);
	}
}
