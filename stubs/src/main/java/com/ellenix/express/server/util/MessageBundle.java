// Stand-in for the express framework's MessageBundle: texts by key and language code from classpath messages*.properties (no published source used).
package com.ellenix.express.server.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads bundle <code>messages</code> (messages.properties, and messages_xx[_YY].properties for a
 * language when present) for language codes such as "ko-KR"; there is no fallback to the JVM's
 * locale. Arguments fill the slots {0}, {1}, ... of a text.
 */
public class MessageBundle {

	private static final String BUNDLE = "messages";
	private static final MessageBundle instance = new MessageBundle();

	public static MessageBundle getInstance() {
		return instance;
	}

	/** The text of key for the language, or defaultText when the bundle has no such key. */
	public String getMessage(String key, String langCd, String defaultText) {
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, toLocale(langCd),
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
			if (bundle.containsKey(key)) {
				return bundle.getString(key);
			}
		} catch (MissingResourceException e) {
			// no bundle at all: the default text stands
		}
		return defaultText;
	}

	public String getMessageByParam(String key, Object[] args, String langCd, String defaultText) {
		return fill(getMessage(key, langCd, defaultText), args);
	}

	/** Puts args[i] into each {i} of the text. */
	public static String fill(String text, Object[] args) {
		if (text == null || args == null) {
			return text;
		}
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}

	private static Locale toLocale(String langCd) {
		if (langCd == null || langCd.trim().length() == 0) {
			return Locale.ROOT;
		}
		return Locale.forLanguageTag(langCd.trim().replace('_', '-'));
	}
}
