// Stand-in for the jspeed framework's HttpRequestWrapper: a request wrapper with typed parameter reads (no published source used).
package jspeed.base.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpRequestWrapper extends HttpServletRequestWrapper {

	public HttpRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/** The parameter, or def when it is missing or "". */
	public String getString(String name, String def) {
		String value = getParameter(name);
		return value == null || value.length() == 0 ? def : value;
	}
}
