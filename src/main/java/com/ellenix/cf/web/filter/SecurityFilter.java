/*
 * Screens each incoming HTTP request for path traversal, script markup, SQL-like keywords,
 * forbidden file extensions and, when enabled, foreign Referer headers, before handing it down the
 * filter chain. A static initializer builds the forbidden-extension and permitted-referer lists
 * from server configuration, and init loads the per-page exclusion properties into the static
 * securityExclude shared with ignoreSecurityAction. doFilter decides, per request, which of the
 * three checks an exclusion entry switches off, then tests the query string, then every parameter
 * value and any JSON body. Rejections write an alert page or JSON message and stop the chain.
 */
package com.ellenix.cf.web.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.express.server.config.ServerConfig;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.express.util.LocaleHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jspeed.base.http.MultipartRequest;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.util.LogHelper;
import jspeed.base.util.StringHelper;

public class SecurityFilter implements Filter {
	public static final String RCS_ID = "2021/01/19";
	public static final String jsonParamKey = "jspeed.websvc.JSON.param";

	private FilterConfig filterConfig;

	/**
	 * Lowercase extensions with a leading dot, filled once by the static block and matched
	 * anywhere in a name by checkFileExt.
	 */
	private static ArrayList<String> forbidden;
	private static String forbiddenString = "";
	private static ArrayList<String> permittedReferer = new ArrayList<String>();
	/**
	 * Exclusion map set by init; keys are page URLs or action class names, values are flag strings
	 * read by position.
	 */
	private static Properties securityExclude;
	private static boolean checkReferer = false;

	private static Logger log = LogService.getInstance().getLogger();

	static {
		// Each configured extension gets a dot prefix and is lowercased, so "JSP " becomes ".jsp";
		// the built-in list is used only when the setting yields nothing.
		forbidden = new ArrayList<String>();
		String[] fileExts = StringHelper.split(StringHelper.evl(
				ServerConfig.getInstance().getProperty("FILE_EXTENSION_EXCLUDE"), ""));

		if (fileExts != null && fileExts.length != 0) {
			for (String m : fileExts) {
				forbidden.add("." + m.trim().toLowerCase());
			}
		} else {
			forbidden.add(".bat");
			forbidden.add(".exe");
			forbidden.add(".dll");
			forbidden.add(".sh");
			forbidden.add(".jsp");
			forbidden.add(".java");
			forbidden.add(".class");
			forbidden.add(".jar");
			forbidden.add(".tar");
			forbidden.add(".ear");
			forbidden.add(".war");

			forbidden.add(".history");
			forbidden.add(".hta");
			forbidden.add(".html");
		}
		for (String m : forbidden) {
			forbiddenString += m + ",";
		}
		// Drops the trailing comma, so the list reads ".bat,.exe,…"; the list is never empty here,
		// because one of the two branches above always adds entries.
		forbiddenString = forbiddenString.substring(0, forbiddenString.length() - 1);

		String[] permittedReferrerUrl = StringHelper.split(StringHelper.evl(ServerConfig.getInstance().getProperty("PERMITTED_REFERER"), ""));
		if (permittedReferrerUrl != null) {
			for (String m : permittedReferrerUrl) {
				permittedReferer.add(m);
			}
		}
		// Referer checking is off unless the setting is exactly "Y".
		SecurityFilter.checkReferer = "Y".equals(ServerConfig.getInstance().getProperty("CHECK_PERMITTED_REFERER", "N"));
	}

	public static String getForbiddenExtension() {
		return forbiddenString;
	}

	/**
	 * Reads a classpath resource into a Properties object; an IOException is handed to
	 * ExceptionHandler and whatever was loaded so far is returned.
	 */
	private Properties loadProperties(String file_name) {
		InputStream in = null;
		Properties result = new Properties();

		try {
			in = this.getClass().getClassLoader().getResourceAsStream(file_name);

			result.load(in);
		} catch (IOException e) {
			ExceptionHandler.handleException(e);
		}
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
			ExceptionHandler.handleException(e);
		}

		return result;
	}

	protected Properties getSecurityExcludeList(String fileName) throws ServletException {
		Properties securityExclude = loadProperties(fileName + ".properties");
		try {
			// Site-specific entries are loaded after the base file, so putAll lets them override a
			// base key; a failure here is caught and leaves the base entries as the result.
			securityExclude.putAll(loadProperties(fileName + "_" + ServerConfig.getInstance().getProperty("SITE_NAME") + ".properties"));
		} catch (Exception e) {
			new ServletException(e);
		}
		return securityExclude;
	}

	public static boolean checkPath(String filepath) {
		if ((filepath != null) && (filepath.indexOf("../") != -1)) {
			return false;
		}
		return true;
	}

	/**
	 * Rejects names containing "%00" or any forbidden extension anywhere in the text, so
	 * "report.html.bak" fails on ".html"; null is treated as an empty, passing name.
	 */
	public static boolean checkFileExt(String filename) {
		filename = StringHelper.nvl(filename, "").toLowerCase();
		if (filename.indexOf("%00") > -1) {
			return false;
		}
		for (int i = 0; i < forbidden.size(); i++) {
			if (filename.indexOf(forbidden.get(i)) != -1) {
				return false;
			}
		}
		return true;
	}

	public static boolean checkScript(String script) {
		script = StringHelper.nvl(script, "").toLowerCase();
		// Any angle bracket, quote or their listed percent-encodings fails the check, with "%3c"
		// and "%3e" matching encoded "<" and ">" after lowercasing.
		if ((script.indexOf("<") != -1) || (script.indexOf(">") != -1) || (script.indexOf("%3c") != -1) || (script.indexOf("%3e") != -1) || (script.indexOf("%98") != -1) || (script.indexOf("'") != -1) || (script.indexOf("%92") != -1) || (script.indexOf("\"") != -1)) {
			return false;
		}
		if ((script.indexOf("javascript:") != -1) || (script.indexOf("document.cookie") != -1)) {
			return false;
		}
		return true;
	}

	public static boolean checkScriptSQL(String sub_sql1) {
		// Underscores and dots become "x" first so that identifiers like "user_id" or "a.b" stay
		// one word instead of being split into spaces below.
		sub_sql1 = StringHelper.replaceStr(sub_sql1, "_", "x");
		sub_sql1 = StringHelper.replaceStr(sub_sql1, ".", "x");

		if ((sub_sql1.indexOf("%") != -1) || (sub_sql1.indexOf("'") != -1) || (sub_sql1.indexOf("\"") != -1) || (sub_sql1.indexOf("&") != -1) || (sub_sql1.indexOf("|") != -1)) {
			return false;
		}
		Pattern pattern = Pattern.compile("[^\\p{Alnum}]", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sub_sql1);
		// Every non-alphanumeric becomes a space, so "a=1 or 1=1" turns into "a 1 or 1 1" and
		// matches " or ", while "name=oregon" becomes "name oregon" and passes.
		String sub_sql = matcher.replaceAll(" ").toLowerCase();

		if ((sub_sql.indexOf(" and ") != -1)
				|| (sub_sql.indexOf(" and(") != -1)
				|| (sub_sql.indexOf("substr") != -1)
				|| (sub_sql.indexOf(" or ") != -1)
				|| (sub_sql.indexOf(" union ") != -1)
				|| (sub_sql.indexOf("select ") != -1)
				|| (sub_sql.indexOf(" select ") != -1)
				|| (sub_sql.indexOf("(select") != -1)
				|| (sub_sql.indexOf("case ") != -1)
				|| (sub_sql.indexOf(" case ") != -1)
				|| (sub_sql.indexOf("(case") != -1)) {
			return false;
		}
		return true;
	}

	/**
	 * Empty or null paths pass; otherwise a path passes only if it contains one of the known
	 * roots, the grid header path or a PATH_INFO code value, and any "../" fails first.
	 */
	public static boolean checkFilePath(String filePath) {
		if ((filePath == null) || ("".equals(filePath))) {
			return true;
		}
		if (filePath.indexOf("../") > -1) {
			return false;
		}
		if (filePath.indexOf(PathHelper.findDevRepRoot()) > -1) {
			return true;
		}
		if (filePath.indexOf(PathHelper.findBuildResultRoot()) > -1) {
			return true;
		}

		if (filePath.indexOf(PathHelper.findImpactWebRoot()) > -1) {
			return true;
		}

		if (filePath.indexOf(PathHelper.findTmpRoot()) > -1) {
			return true;
		}

		if (filePath.indexOf(PathHelper.findDiffRoot()) > -1) {
			return true;
		}

		if (filePath.indexOf(ServerConfig.getInstance().getProperty("GRID_HEADER_PATH")) > -1) {
			return true;
		}

		ArrayList<String> attachPathList = CodeServiceUtil.findCodeValueList("PATH_INFO");
		for (String path : attachPathList) {
			if (filePath.indexOf(path) > -1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Writes the rejection response: JSON when the request's content type or Accept header
	 * mentions application/json, otherwise a script that alerts message B219 in the request's
	 * language and goes back a page.
	 */
	public static void printInputString(ServletRequest req, ServletResponse res, String violateStr)
			throws IOException {
		try {
			PrintWriter out = res.getWriter();
			log.println(1, "[SecurityFilter] invalidate queryString data (POST) = " + violateStr);
			String msg = MessageHelper.getInstance().getMessage("B219", LocaleHelper.getLangCD((HttpServletRequest) req));
			String contentType = StringHelper.evl(req.getContentType(), "");
			HttpServletRequest hreq = (HttpServletRequest) req;
			// The 403 status is set only when the client sends the ErrorStatus header with value
			// "true"; otherwise the rejection is returned with the default status.
			if ("true".equals(hreq.getHeader("ErrorStatus"))) {
				HttpServletResponse hres = (HttpServletResponse) res;
				hres.setStatus(HttpServletResponse.SC_FORBIDDEN);
			}

			String accept = StringHelper.evl(hreq.getHeader("Accept"), "");
			if (contentType.toLowerCase().indexOf("application/json") > -1 || accept.toLowerCase().indexOf("application/json") > -1) {
				res.setContentType("application/json;charset=utf-8");
				out.println(
						"{\"PARAM_DATA\":[{\"KEY\": \"MESSAGE\", \"VALUE\":\"" + msg + "\"}]}");
			} else {
				out.println("<script type='text/javascript'>");
				out.println("    alert(\"" + msg + "\");");
				out.println("    history.back();");
				out.println("</script>");
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		} finally {
			// Removing the parsed JSON parameter map keeps a rejected request from leaving it on
			// the request.
			req.removeAttribute(jsonParamKey);
		}
	}

	/**
	 * Referer rejection counterpart of printInputString with a fixed message; it picks JSON only
	 * from the content type and never sets a status.
	 */
	public static void printInputString1(ServletRequest req, ServletResponse res, String refrererString)
			throws IOException {
		try {
			PrintWriter out = res.getWriter();
			log.println(1, "[SecurityFilter] invalidate corss site url = " + refrererString);
			String msg = "Invalid Cross site URL";
			String contentType = StringHelper.evl(req.getContentType(), "");
			if (contentType.toLowerCase().indexOf("application/json") > -1) {
				res.setContentType("application/json;charset=utf-8");
				out.println(
						"{\"PARAM_DATA\":[{\"KEY\": \"MESSAGE\", \"VALUE\":\"" + msg + "\"}]}");
			} else {
				out.println("<script type='text/javascript'>");
				out.println("    alert(\"" + msg + "\");");
				out.println("    history.back();");
				out.println("</script>");
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		} finally {
			req.removeAttribute(jsonParamKey);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;

		// The filter parameter fileName names the exclusion file without its ".properties" suffix.
		String fileName = filterConfig.getInitParameter("fileName");
		if (fileName == null) {
			fileName = "security_exclude_map";
		}
		// securityExclude is static, so the last filter instance initialized decides the map that
		// every instance and ignoreSecurityAction read.
		securityExclude = getSecurityExcludeList(fileName);
	}

	@Override
	public void destroy() {
		this.filterConfig = null;
		forbidden = null;
		securityExclude = null;
	}

	public FilterConfig getFilterConfig()
	{
		return this.filterConfig;
	}

	public void setFilterConfig(FilterConfig cfg)
	{
		this.filterConfig = cfg;
	}

	/**
	 * Builds the exclusion key from the URI plus the query segment starting at cmd=, viewName= or
	 * the value after Action@@@=, and reads the flag at position type. Example: "/CAFE17M1.jsp"
	 * with "cmd=CAFE17M1&condition=getDoc" gives st 0 and et 12, so the key is
	 * "/CAFE17M1.jsp?cmd=CAFE17M1"; a value "010" skips checks 1 and 3 but not 2.
	 */
	private boolean ignoreSecurityPage(String requestURI, String queryString, int type)
			throws Exception {
		int st = 0;
		int et = 0;
		if (queryString != null) {
			st = queryString.indexOf("cmd=");
			if (st == -1) {
				st = queryString.indexOf("viewName=");
				if (st == -1) {
					st = queryString.indexOf("Action@@@=");
					if (st > -1) {
						// Skips the ten characters of "Action@@@=", so the key holds only the
						// action value.
						st += 10;
					}
				}
				if (st == -1) {
					return false;
				}
			}
			et = queryString.indexOf("&", st);
		}

		String value = null;
		if (queryString == null) {
			String key = requestURI;
			if (securityExclude.containsKey(key)) {
				value = (String) securityExclude.get(key);
			}
		} else if (et == -1) {
			// For the JSON servlet the key is the query segment alone, without the URI.
			String key = requestURI.indexOf("/JSONServlet") == -1 ? requestURI + "?" + queryString.substring(st)
					: queryString.substring(st);
			if (securityExclude.containsKey(key)) {
				value = (String) securityExclude.get(key);
			}
		} else {
			// 예외처리를 위한 URL 규칙****
			// --- 1. "?"~"&"이후(예를들면
			// "CAFE17M1.jsp?cmd=CAFE17M1&condition=getDoc" 와 같이 parameter가 있는 코드를 예외처리하기 위함.
			// --- 2. "?"이하가 없는 경우 그대로 Key값으로 사용함
			String key = requestURI + "?" + queryString.substring(st, et);
			if (securityExclude.containsKey(key)) {
				value = (String) securityExclude.get(requestURI + "?" + queryString.substring(st, et));
			}
		}
		if (value == null) {
			return false;
		}
		if (type == 1) {
			return "0".equals(value.substring(0, 1));
		}
		if (type == 2) {
			return "0".equals(value.substring(1, 2));
		}
		if (type == 3) {
			// Type 3 compares the whole remainder from index 2, so it matches only when that
			// remainder is exactly "0".
			return "0".equals(value.substring(2));
		}
		return false;
	}

	/**
	 * Same flag lookup as ignoreSecurityPage but keyed by action class name; any exception,
	 * including a lookup before init has filled securityExclude, yields false.
	 */
	public static boolean ignoreSecurityAction(String actionClassName, int type)
			throws Exception {
		try {
			if (!securityExclude.containsKey(actionClassName)) {
				return false;
			}
			String value = (String) securityExclude.get(actionClassName);
			if (value == null) {
				return false;
			}
			if (type == 1) {
				return "0".equals(value.substring(0, 1));
			}
			if (type == 2) {
				return "0".equals(value.substring(1, 2));
			}
			if (type == 3) {
				return "0".equals(value.substring(2));
			}
			return false;
		} catch (Exception e) {
		}
		return false;
	}

	public boolean checkCSRF(HttpServletRequest req, HttpServletResponse res) throws IOException,
			ServletException {
		String referer = req.getHeader("REFERER");
		String domainUrl = req.getRequestURL().substring(0, req.getRequestURL().indexOf(req.getRequestURI()) + 1);
		// A missing or empty Referer is accepted; a present one must start with this server's
		// origin or a configured prefix, and otherwise the rejection response is written and false
		// is returned.
		if ((referer != null) && (referer.length() > 0)) {
			if (referer.startsWith(domainUrl)) {
				return true;
			}
			for (String m : permittedReferer) {
				if (m != null && m.length() > 0 && referer.startsWith(m)) {
					return true;
				}
			}
			printInputString1(req, res, referer);
		} else {
			return true;
		}
		return false;
	}

	@SuppressWarnings("rawtypes")
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException,
			ServletException {
		HttpServletRequest hreq = (HttpServletRequest) req;
		HttpServletResponse hres = (HttpServletResponse) res;
		boolean isMutiPart = false;
		// Referer checking runs before every other test, including the bypassed paths below.
		if (checkReferer && !checkCSRF(hreq, hres)) {
			return;
		}

		String requestURI = hreq.getRequestURI();
		String queryString = hreq.getQueryString();
		if (requestURI.startsWith("/jspeed") || requestURI.startsWith("/util")
				|| requestURI.startsWith("/download.do") || requestURI.startsWith("/downloadrepo.do")) {
			fc.doFilter(req, res);
			return;
		}

		if ((queryString != null) && (queryString.startsWith("mainUrl="))) {
			fc.doFilter(req, res);
			return;
		}

		if ((StringHelper.evl(hreq.getContentType(), "").indexOf("multipart/form-data") > -1)
				&& !requestURI.equals("/interface/appgov_doc_upload.jsp")) {
			// Multipart bodies are wrapped so their fields are visible as parameters, and a cmd
			// field in the body is turned into a query string so the exclusion lookup still finds
			// its key.
			hreq = new MultipartRequest(hreq);
			isMutiPart = true;
			if ((queryString == null) && (hreq.getParameter("cmd") != null)) {
				queryString = "cmd=" + hreq.getParameter("cmd");
			}
		}
		// Sets the HTML content type up front; printInputString overrides it when it chooses JSON.
		hres.setContentType("text/html;charset=utf-8");

		boolean checkScriptIgnore = false;
		boolean checkSqlInjectionIgnore = false;
		boolean checkAttachFileIgnore = false;
		try {
			// Each lookup is wrapped separately so a failing lookup just leaves that check
			// enabled.
			try {
				checkScriptIgnore = ignoreSecurityPage(requestURI, queryString, 1);
			} catch (Exception e) {
			}
			try {
				checkSqlInjectionIgnore = ignoreSecurityPage(requestURI, queryString, 2);
			} catch (Exception e) {
			}
			try {
				checkAttachFileIgnore = ignoreSecurityPage(requestURI, queryString, 3);
			} catch (Exception e) {
			}
			if (queryString != null) {
				if (((queryString.indexOf("WEB-INF") != -1) || (queryString.indexOf("../") != -1))
						&& ((!checkScriptIgnore) || (!checkSqlInjectionIgnore) || (!checkAttachFileIgnore))) {
					printInputString(req, res, queryString);
					return;
				}

				// Replacing "&" with "-" keeps the parameter separators from failing
				// checkScriptSQL, which rejects "&".
				String queryString1 = queryString.replaceAll("&", "-");

				if ((!checkScriptIgnore) && (!checkScript(queryString1))) {
					printInputString(req, res, queryString);
					return;
				}

				if ((!checkSqlInjectionIgnore) && (!checkScriptSQL(queryString1))) {
					printInputString(req, res, queryString);
					return;
				}
				if ((!checkAttachFileIgnore) && (!checkPath(queryString)) && (!checkFileExt(queryString))) {
					printInputString(req, res, queryString);
					return;
				}
			}
			if ((!checkScriptIgnore) || (!checkSqlInjectionIgnore) || (!checkAttachFileIgnore)) {
				// All parameter values are concatenated into one string and tested together;
				// values containing "attach" are also collected separately for the path and
				// extension test.
				Enumeration pNames = hreq.getParameterNames();
				if (pNames != null) {
					// Function of attchFile Path check
					StringBuffer sb = new StringBuffer();
					StringBuffer sbAttach = new StringBuffer();
					while (pNames.hasMoreElements()) {
						String m = hreq.getParameter((String) pNames.nextElement());
						sb.append(m);
						if (m.toLowerCase().indexOf("attach") > -1) {
							sbAttach.append(m);
						}
					}
					// A JSON body is read fully, parsed with Jackson into nested maps and lists,
					// and its string leaves are added to the same buffer; the parsed map is stored
					// under the jsonParamKey name, which the error paths remove.
					if ((req.getContentType() != null)
							&& (req.getContentType().toLowerCase().indexOf("application/json") > -1)) {
						try {
							BufferedReader reader = req.getReader();
							String line = null;

							StringBuffer json = new StringBuffer();
							while ((line = reader.readLine()) != null) {
								json.append(line);
							}
							Map paramMap = new ObjectMapper().readValue(json.toString(), Map.class);

							Iterator keys = paramMap.keySet().iterator();
							while (keys.hasNext()) {
								Object value = paramMap.get(keys.next());
								if ((value instanceof String)) {
									sb.append(value.toString());
								} else if ((value instanceof ArrayList)) {
									sb = checkListString(sb, (ArrayList) value);
								} else if ((value instanceof LinkedHashMap)) {
									checkListString(sb, (HashMap) value);
								}
							}
							req.setAttribute("jspeed.websvc.JSON.param", paramMap);
						} catch (Exception e) {
							throw e;
						}
					}
					String szPostQueryString = sb.toString();
					if ((szPostQueryString.indexOf("WEB-INF") != -1)
							|| (szPostQueryString.indexOf("../") != -1)) {
						printInputString(req, res, queryString);
						return;
					}
					if ((!checkScriptIgnore) && (!checkScript(szPostQueryString))) {
						printInputString(req, res, szPostQueryString);
						return;
					}
					if ((!checkSqlInjectionIgnore) && (!checkScriptSQL(szPostQueryString))) {
						printInputString(req, res, szPostQueryString);
						return;
					}
					// The attachment path and extension test applies only to multipart requests.
					if ((isMutiPart)
							&& ((!checkPath(sbAttach.toString())) || (!checkFileExt(sbAttach.toString())))) {
						printInputString(req, res, sbAttach.toString());
						return;
					}
					sb.setLength(0);
					sb = null;
				} else {
					log.println(1, "[SecurityFilter] allowed URI (POST) = " + requestURI + ","
							+ queryString);
				}
			}
			// Reached when no check rejected the request or all three checks are excluded for it.
			fc.doFilter(req, res);
		} catch (Exception e) {
			// Any failure, including JSON parse errors rethrown above, drops the parsed map and
			// surfaces as a ServletException.
			req.removeAttribute(jsonParamKey);
			LogHelper.printlnDefaultOut(e.getMessage(), e);
			throw new ServletException(e);
		}
	}

	/**
	 * Walks a list in place, appending string elements and recursing into nested lists and maps;
	 * elements equal to "<>" are skipped and non-string scalars such as numbers are ignored.
	 */
	protected StringBuffer checkListString(StringBuffer json, ArrayList list) {
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Object value = list.get(i);
			if (!"<>".equals(value)) {
				if ((value instanceof ArrayList)) {
					checkListString(json, (ArrayList) value);
				} else if ((value instanceof String)) {
					json.append(value);
				} else if ((value instanceof LinkedHashMap)) {
					checkListString(json, (HashMap) value);
				}
			}
		}
		return json;
	}

	@SuppressWarnings("rawtypes")
	protected void checkListString(StringBuffer json, HashMap dataMap) {
		Iterator it = dataMap.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, Object> entry = (Map.Entry) it.next();
			String key = entry.getKey();
			Object value = entry.getValue();
			if ((value instanceof ArrayList)) {
				checkListString(json, (ArrayList) value);
			} else if ((value instanceof String)) {
				json.append(value);
			} else if ((value instanceof LinkedHashMap)) {
				checkListString(json, (HashMap) value);
			}
		}
	}

	public static String getParameter(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	/**
	 * Plain wrapper around sendRedirect, which fails if the response has already been committed.
	 */
	public static void redirect(HttpServletResponse response, String url) throws IOException {
		response.sendRedirect(url);
	}
}
