// Stand-in for the workflow engine's CommonUtil: {KEY} placeholders filled from a map (no published source used).
package com.itplus.wf.util;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {

	private static final Pattern SLOT = Pattern.compile("\\{([^{}]+)\\}");

	/** The template with each {KEY} replaced by the map's value as text (missing key: empty). */
	public static String getDynamicQuery(String template, HashMap map) {
		if (template == null) {
			return null;
		}
		Matcher m = SLOT.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = map == null ? null : map.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
