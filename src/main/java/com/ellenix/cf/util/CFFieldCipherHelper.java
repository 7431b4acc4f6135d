/*
 * Gives cf code one entry point to the jspeed field-cipher utilities, and each method hands its
 * argument straight to FieldCipherHelper or FieldCipherFactory.
 */
package com.ellenix.cf.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.websvc.cipher.FieldCipherFactory;
import jspeed.websvc.util.FieldCipherHelper;

public class CFFieldCipherHelper {

	public static HashMap getInputParam(HashMap org_param) {
		return FieldCipherHelper.getInputParam(org_param);
	}

	public static CacheResultSet getCacheResultSet(CacheResultSet rst) throws Exception {
		return FieldCipherHelper.getCacheResultSet(rst);
	}

	public static Map getMap(Map map) throws Exception {
		return FieldCipherHelper.getMap(map);
	}

	public static List getList(List list) throws Exception {
		return FieldCipherHelper.getList(list);
	}

	public static String encode(String key, String value) throws Exception {
		// The shared factory instance encodes value under key, with null passed as the third
		// argument.
		return FieldCipherFactory.getInstance().encode(key, value, null);
	}
}
