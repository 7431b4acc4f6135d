/*
 * Converts HashMap rows, single maps and CacheResultSet results into net.sf.json arrays or
 * objects, or into their text. The result-set overloads turn rows into a list through DBHelper and
 * then reuse the list versions. One variant marks a chosen column so that its values come out as
 * getCFMessage(...) calls.
 */
package com.ellenix.cf.util;

import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class JSONUtil {

	public static String listToJson(List<HashMap> list) {
		return listToJsonArray(list).toString();
	}

	public static JSONArray listToJsonArray(List<HashMap> list) {

		JSONArray array = new JSONArray();
		for (HashMap m : list) {
			array.add( JSONObject.fromObject(m) );
		}
		return array;
	}

	/**
	 * The output is no longer valid JSON, because a value X in the chosen column comes out
	 * unquoted as getCFMessage("X"), giving for example [{"NAME":getCFMessage("X")}].
	 */
	public static String listToJsonAddGetCFMessage(List<HashMap> list, String colNmForValue) {
		String msg = listToJsonArray(list, colNmForValue).toString();
		
		// turn the quoted markers into getCFMessage("...") calls
		msg = msg.replaceAll("\"#getCFMessage", "getCFMessage(\"");
		msg = msg.replaceAll("getCFMessage#\"", "\")");
		
		return msg;
	}
	
	public static JSONArray listToJsonArray(List<HashMap> list, String colNmForValue) {
		JSONArray array = new JSONArray();
		for (HashMap m : list) {
			JSONObject obj = JSONObject.fromObject(m);
			// With a null column name, each object is left exactly as JSONObject.fromObject built
			// it.
			if(colNmForValue != null)
				obj.put(colNmForValue, "#getCFMessage"+ obj.get(colNmForValue) +"getCFMessage#");
			array.add(obj);
		}
		return array;
	}

	public static String listToJson(HashMap map) {
		return listToJsonObject(map).toString();
	}

	public static JSONObject listToJsonObject(HashMap map) {
		return JSONObject.fromObject(map);
	}
	
	public static String listToJson(CacheResultSet rs) throws Exception {
		return listToJson(DBHelper.cacheResultSet2List(rs));
	}

	public static JSONArray listToJsonArray(CacheResultSet rs) throws Exception {
		return listToJsonArray(DBHelper.cacheResultSet2List(rs));
	}
}
