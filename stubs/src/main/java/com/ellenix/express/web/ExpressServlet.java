// Stand-in for the express framework's front servlet: request to input map, action named by Action@@@, result map as JSON (no published source used).
package com.ellenix.express.web;

import com.ellenix.express.server.actions.ExpressAction;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.websvc.Action;

/**
 * GET and POST: {@link #getInputParam} builds the input map, the class named by its key
 * {@value #ACTION_KEY} (an ExpressAction or a jspeed Action) runs once with it, and the map the
 * action returns is written as a JSON object (a CacheResultSet as a list of row objects).
 * A failure is written as {"PARAM_DATA":[{"KEY":"MESSAGE","VALUE":message}]}: status 400 when
 * the input is refused, 500 when the action fails.
 */
public class ExpressServlet extends HttpServlet {

	public static final String ACTION_KEY = "Action@@@";
	/** Request attribute under which a filter that already read a JSON body left it. */
	public static final String JSON_PARAM = "jspeed.websvc.JSON.param";

	private static final Logger log = Logger.getLogger(ExpressServlet.class.getName());

	private final ObjectMapper json = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		process(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		process(req, res);
	}

	/**
	 * Request parameters (first value of each) and the members of a JSON object body; the body
	 * wins where both name a key.
	 */
	protected Map getInputParam(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HashMap input = new HashMap();
		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			input.put(name, request.getParameter(name));
		}
		Object body = request.getAttribute(JSON_PARAM);
		String type = request.getContentType();
		if (body == null && type != null && type.toLowerCase().indexOf("application/json") > -1) {
			StringBuffer text = new StringBuffer();
			BufferedReader reader = request.getReader();
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append('\n');
			}
			if (text.toString().trim().length() > 0) {
				body = json.readValue(text.toString(), Map.class);
			}
		}
		if (body instanceof Map) {
			input.putAll((Map) body);
		}
		return input;
	}

	private void process(HttpServletRequest req, HttpServletResponse res) throws IOException {
		Map input;
		try {
			if (req.getCharacterEncoding() == null) {
				req.setCharacterEncoding("UTF-8");
			}
			input = getInputParam(req, res);
		} catch (Exception e) {
			fail(res, HttpServletResponse.SC_BAD_REQUEST, e);
			return;
		}
		String body;
		try {
			HashMap output = runAction(req, input instanceof HashMap ? (HashMap) input : new HashMap(input));
			body = json.writeValueAsString(toJson(output == null ? new HashMap() : output));
		} catch (Exception e) {
			fail(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			return;
		}
		write(res, HttpServletResponse.SC_OK, body);
	}

	private HashMap runAction(HttpServletRequest req, HashMap input) throws Exception {
		Object name = input.get(ACTION_KEY);
		if (name == null || name.toString().trim().length() == 0) {
			throw new ServletException("The request names no action (key " + ACTION_KEY + ")");
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = getClass().getClassLoader();
		}
		Class type;
		try {
			type = Class.forName(name.toString().trim(), false, loader);
		} catch (ClassNotFoundException e) {
			throw new ServletException("No action class " + name);
		}
		try {
			if (ExpressAction.class.isAssignableFrom(type)) {
				ExpressAction action = (ExpressAction) type.getConstructor().newInstance();
				action.setRequest(req);
				return action.execute(input);
			}
			if (Action.class.isAssignableFrom(type)) {
				Action action = (Action) type.getConstructor().newInstance();
				action.setRequest(req);
				jspeed.websvc.ActionService.putSessionKeys(req, input);
				return action.execute(input);
			}
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof Exception ? (Exception) cause : e;
		}
		throw new ServletException(type.getName() + " is not an action");
	}

	/** CacheResultSets become lists of row maps, inside maps, lists and arrays too. */
	public static Object toJson(Object value) {
		if (value instanceof CacheResultSet) {
			CacheResultSet rows = (CacheResultSet) value;
			List list = new ArrayList();
			rows.initRow();
			while (rows.next()) {
				list.add(toJson(rows.getMap()));
			}
			rows.initRow();
			return list;
		}
		if (value instanceof Map) {
			LinkedHashMap map = new LinkedHashMap();
			for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				map.put(String.valueOf(e.getKey()), toJson(e.getValue()));
			}
			return map;
		}
		if (value instanceof Collection || value instanceof Object[]) {
			Collection items = value instanceof Collection ? (Collection) value : java.util.Arrays.asList((Object[]) value);
			List list = new ArrayList();
			for (Iterator it = items.iterator(); it.hasNext();) {
				list.add(toJson(it.next()));
			}
			return list;
		}
		return value;
	}

	private void fail(HttpServletResponse res, int status, Exception e) throws IOException {
		log.log(Level.WARNING, "Request failed", e);
		String message = e.getMessage() == null ? e.toString() : e.getMessage();
		LinkedHashMap entry = new LinkedHashMap();
		entry.put("KEY", "MESSAGE");
		entry.put("VALUE", message);
		List params = new ArrayList();
		params.add(entry);
		HashMap body = new HashMap();
		body.put(ExpressAction.PARAM_DATA, params);
		write(res, status, json.writeValueAsString(body));
	}

	private void write(HttpServletResponse res, int status, String body) throws IOException {
		res.setStatus(status);
		res.setContentType("application/json;charset=utf-8");
		res.getWriter().write(body);
		res.getWriter().flush();
	}
}
