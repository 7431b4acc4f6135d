// Stand-in for the jspeed framework's Base64: java.util.Base64 with UTF-8 text (no published source used).
package jspeed.base.util;

import java.nio.charset.StandardCharsets;

/** Encodes without line breaks; decodes with the MIME decoder, which skips line breaks. */
public class Base64 {

	public static String encode(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String text) {
		return new String(decode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
