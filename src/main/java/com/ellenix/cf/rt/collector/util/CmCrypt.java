package com.ellenix.cf.rt.collector.util;

/**
 * Reads the crypt key configured as cf.options cf.crypt.key. A plain value is the key. A value in
 * the form "{ALGORITHM:...}" (such as the built-in default of Crypt) is a key hidden from the
 * reader: it cannot be read here, so it is refused with an exception, and Crypt then logs that
 * it has no key and passes data through unchanged.
 */
public class CmCrypt {

	private CmCrypt() {}

	public static String getPasssword(String value) throws Exception {
		// An empty value counts the same as a missing one.
		if (value == null || value.length() == 0) {
			throw new Exception("No crypt key is set: set a plain cf.crypt.key in cf.options");
		}
		// A value like "{AES:...}" matches. The message shows only the part up to the colon, never
		// the value after it.
		if (value.matches("\\{[A-Za-z0-9]+:.*\\}")) {
			throw new Exception("The crypt key " + value.substring(0, value.indexOf(':') + 1)
					+ "...} is hidden and cannot be read: set a plain cf.crypt.key in cf.options");
		}
		return value;
	}
}
