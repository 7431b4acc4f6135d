// Stand-in for the jspeed framework's FieldCipherHelper: field-level cipher over containers with no ciphered fields configured, so they pass through (no published source used).
package jspeed.websvc.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;

/** No field is configured for ciphering: each container comes back as it was given. */
public class FieldCipherHelper {

	public static HashMap getInputParam(HashMap param) {
		return param;
	}

	public static CacheResultSet getCacheResultSet(CacheResultSet rows) {
		return rows;
	}

	public static Map getMap(Map map) {
		return map;
	}

	public static List getList(List list) {
		return list;
	}
}
