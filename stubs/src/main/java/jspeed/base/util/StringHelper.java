// Stand-in for the jspeed framework's StringHelper: null/empty defaults, split, join and small text edits (no published source used).
package jspeed.base.util;

import java.util.ArrayList;
import java.util.List;

public class StringHelper {

	/** The value as text, or def when the value is null or "". */
	public static String evl(Object value, String def) {
		if (value == null) {
			return def;
		}
		String s = value.toString();
		return s.length() == 0 ? def : s;
	}

	/** The value, or def when it is null. */
	public static String nvl(String value, String def) {
		return value == null ? def : value;
	}

	/** True for null and "". */
	public static boolean isNull(String value) {
		return value == null || value.length() == 0;
	}

	/** Splits on ","; empty items are dropped. */
	public static String[] split(String s) {
		return split(s, ',', false, false);
	}

	/** Splits on ","; items are trimmed when trim is set; empty items are dropped. */
	public static String[] split(String s, boolean trim) {
		return split(s, ',', trim, false);
	}

	public static String[] split(String s, char delim) {
		return split(s, delim, false, false);
	}

	public static String[] split(String s, char delim, boolean trim) {
		return split(s, delim, trim, false);
	}

	/**
	 * Splits on delim. Items are trimmed when trim is set. Empty items are dropped unless
	 * keepEmpty is set, so positional fields ("1@2@@@") keep their places. null gives no items.
	 */
	public static String[] split(String s, char delim, boolean trim, boolean keepEmpty) {
		return split(s, String.valueOf(delim), trim, keepEmpty);
	}

	/** Splits on the whole text delim; empty items are dropped. */
	public static String[] split(String s, String delim) {
		return split(s, delim, false, false);
	}

	private static String[] split(String s, String delim, boolean trim, boolean keepEmpty) {
		List items = new ArrayList();
		if (s != null && delim.length() > 0) {
			int from = 0;
			while (true) {
				int at = s.indexOf(delim, from);
				String item = at < 0 ? s.substring(from) : s.substring(from, at);
				if (trim) {
					item = item.trim();
				}
				if (keepEmpty || item.length() > 0) {
					items.add(item);
				}
				if (at < 0) {
					break;
				}
				from = at + delim.length();
			}
		}
		return (String[]) items.toArray(new String[items.size()]);
	}

	/** Joins with ","; null items become "". */
	public static String join(String[] items) {
		return join(items, ',');
	}

	public static String join(String[] items, char delim) {
		if (items == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(delim);
			}
			sb.append(items[i] == null ? "" : items[i]);
		}
		return sb.toString();
	}

	/** Replaces every occurrence of the literal text from. */
	public static String replaceStr(String s, String from, String to) {
		if (s == null || from == null || from.length() == 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int at;
		while ((at = s.indexOf(from, start)) >= 0) {
			sb.append(s, start, at).append(to);
			start = at + from.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	/** Pads on the right with ch up to length len; a longer text stays as it is. */
	public static String rpad(String s, int len, char ch) {
		StringBuffer sb = new StringBuffer(s == null ? "" : s);
		while (sb.length() < len) {
			sb.append(ch);
		}
		return sb.toString();
	}

	public static String removeChar(String s, char ch) {
		return s == null ? null : replaceStr(s, String.valueOf(ch), "");
	}

	/** Position of s in items, or -1. */
	public static int indexOf(String[] items, String s) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (s == null ? items[i] == null : s.equals(items[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	/** The number, or 0 when s is empty or not a number. */
	public static int parseInt(String s) {
		return parseInt(s, 0);
	}

	public static int parseInt(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
