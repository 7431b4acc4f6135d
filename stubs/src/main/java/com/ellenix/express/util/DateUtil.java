// Stand-in for the express framework's DateUtil: the current time as text (no published source used).
package com.ellenix.express.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** Now as yyyyMMddHHmmss, the form of the DB's date columns. */
	public static String getCurrentTime() {
		return getCurrentTime("yyyyMMddHHmmss");
	}

	public static String getCurrentTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
