// Stand-in for the jspeed framework's HttpHelper: small HTTP output and request helpers (no published source used).
package jspeed.base.http;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

public class HttpHelper {

	/** Writes text HTML-escaped inside a pre element. */
	public static void writePre(Writer out, String text) throws IOException {
		out.write("<pre>");
		String s = text == null ? "" : text;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				out.write("&lt;");
				break;
			case '>':
				out.write("&gt;");
				break;
			case '&':
				out.write("&amp;");
				break;
			case '"':
				out.write("&quot;");
				break;
			default:
				out.write(c);
			}
		}
		out.write("</pre>");
		out.flush();
	}

	/** The address of the client as the container sees it. */
	public static String getClientIP(HttpServletRequest request) {
		return request.getRemoteAddr();
	}
}
