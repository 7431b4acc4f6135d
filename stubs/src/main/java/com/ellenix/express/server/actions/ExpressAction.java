// Stand-in for the express framework's ExpressAction: base of the grid/JSON actions the front servlet runs (no published source used).
package com.ellenix.express.server.actions;

import com.ellenix.express.util.LocaleHelper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.itplus.common.server.user.SessionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jspeed.base.jdbc.CacheResultSet;

/**
 * One instance per call: the front servlet hands in the request (setRequest), then runs execute.
 * Output layout: the grid rows under GRID_DATA, the parameters under PARAM_DATA as a list of
 * {KEY, VALUE} entries. The posted grid comes in under GRID_DATA (a list of row maps or its JSON text).
 */
public abstract class ExpressAction {

	public static final String GRID_DATA = "GRID_DATA";
	public static final String PARAM_DATA = "PARAM_DATA";

	private static final ObjectMapper json = new ObjectMapper();

	private HttpServletRequest request;
	protected SessionHelper sessionHelper;

	public abstract HashMap execute(HashMap input) throws Exception;

	/** Hook for the front servlet: the request of the current call. */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
		this.sessionHelper = null;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpSession getSession() {
		return request.getSession();
	}

	/** The session user; also kept in the field sessionHelper. */
	public SessionHelper getSessionHelper() {
		if (sessionHelper == null) {
			sessionHelper = new SessionHelper(getSession());
		}
		return sessionHelper;
	}

	public String getLangCD() {
		return LocaleHelper.getLangCD(request);
	}

	public void genOutputHash(HashMap output, CacheResultSet rows) {
		output.put(GRID_DATA, rows);
	}

	public void genOutputHash(HashMap output, List rows) {
		output.put(GRID_DATA, rows);
	}

	/** One row. */
	public void genOutputHash(HashMap output, HashMap row) {
		List rows = new ArrayList();
		rows.add(row);
		output.put(GRID_DATA, rows);
	}

	public void genOutputHash(HashMap output, HashMap[] rows) {
		output.put(GRID_DATA, rows == null ? new ArrayList() : new ArrayList(Arrays.asList(rows)));
	}

	/** Puts the map under name, written as a JSON object. */
	public void genOutputHashToJson(HashMap output, HashMap data, String name) {
		output.put(name, data);
	}

	public void genParamHash(HashMap output, HashMap param) {
		List entries = new ArrayList();
		for (Iterator it = param.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			LinkedHashMap entry = new LinkedHashMap();
			entry.put("KEY", e.getKey());
			entry.put("VALUE", e.getValue());
			entries.add(entry);
		}
		output.put(PARAM_DATA, entries);
	}

	/** The posted grid rows; none when nothing was posted. */
	public List getGridData(HashMap input) throws Exception {
		Object grid = parse(input.get(GRID_DATA));
		if (grid == null) {
			return new ArrayList();
		}
		if (grid instanceof List) {
			return (List) grid;
		}
		if (grid instanceof Map) {
			List rows = new ArrayList();
			rows.add(grid);
			return rows;
		}
		throw new IllegalArgumentException(GRID_DATA + " is not a list of rows");
	}

	/** The posted grid filter (input FILTER) as maps and lists for the SQL map. */
	public Object convertGridFilter(HashMap input) throws Exception {
		return parse(input.get("FILTER"));
	}

	/** JSON text to maps (HashMap subclasses) and lists; anything else as it is. */
	private static Object parse(Object value) throws Exception {
		if (value instanceof String) {
			String text = ((String) value).trim();
			return text.length() == 0 ? null : json.readValue(text, Object.class);
		}
		return value;
	}
}
