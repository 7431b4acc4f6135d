// Stand-in for the jspeed framework's DateHelper: dates formatted and parsed with SimpleDateFormat patterns (no published source used).
package jspeed.base.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateHelper {

	public static String currentTime(String pattern) {
		return format(new Date(), pattern);
	}

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Rewrites value from one pattern to another ("20180101093000", "yyyyMMddHHmmss",
	 * "yyyy-MM-dd HH:mm:ss" gives "2018-01-01 09:30:00"). null or "" gives ""; a value that does
	 * not fit the from pattern is returned as it is.
	 */
	public static String format(String value, String fromPattern, String toPattern) {
		if (value == null || value.length() == 0) {
			return "";
		}
		try {
			return format(parse(value, fromPattern), toPattern);
		} catch (ParseException e) {
			return value;
		}
	}

	/** Parses value with pattern; a value that does not fit throws IllegalArgumentException. */
	public static Date toUtilDate(String value, String pattern) {
		try {
			return parse(value, pattern);
		} catch (ParseException e) {
			throw new IllegalArgumentException("'" + value + "' does not match " + pattern);
		}
	}

	/** month is 1 to 12. */
	public static Date toUtilDate(int year, int month, int day, int hour, int minute, int second) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, hour, minute, second);
		return cal.getTime();
	}

	public static Date toTime(String value, String pattern) {
		return toUtilDate(value, pattern);
	}

	public static Date addDate(Date date, int days) {
		return add(date, Calendar.DATE, days);
	}

	public static Date addMinute(Date date, int minutes) {
		return add(date, Calendar.MINUTE, minutes);
	}

	/** Days from 'from' to 'to' (negative when to is earlier). */
	public static double betweenDate(Date from, Date to) {
		return (to.getTime() - from.getTime()) / (24d * 60 * 60 * 1000);
	}

	private static Date add(Date date, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}

	private static Date parse(String value, String pattern) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		return f.parse(value);
	}
}
