/*
 * Expands a template of literal text and {FIELD} placeholders against a HashMap of values, and
 * returns the result as a String. getParam(dao, info) reads the template from info under keyField.
 * getDynaValue scans it and hands each braced name to getDynaValueFromParam. That method looks the
 * name up in the same map, derives the two *_NOT_EXT names by cutting off the extension, or
 * fetches LOGIN_ID through CuserDAO when USER_ID is present.
 */
package com.ellenix.cf.rt.deploy;

import com.ellenix.cf.util.DBHelper;
import com.itplus.common.dao.CuserDAO;

import java.util.HashMap;

import jspeed.base.dao.CommonDAO;

public class StaticDynaParam implements IDynaParam {

	/**
	 * Map key under which the template is stored; its value is this class's fully qualified name.
	 */
	public static final String keyField = StaticDynaParam.class.getName();

	@Override
	public String getParam(CommonDAO dao, HashMap info) throws Exception {
		
		String field = (String)info.get(keyField);
		
		return getParam(info, field);
	}
	
	public String getParam(HashMap info, String field) { 
		
		Object temp = getDynaValue(info, field);
		if (temp == null) {
			return "";
		}
		
		if (temp instanceof String) {
			return (String)temp;
		} else {
			return temp.toString();
		}
	}
	
	
	protected Object getDynaValueFromParam(HashMap param, String field) { 
		
		// Cuts at the last dot only when that dot is past position 0: 'test.java' gives 'test',
		// 'a.b.c' gives 'a.b', and '.profile' or 'readme' come back whole.
		if (field.equals("RES_NAME_NOT_EXT")) {
			String temp = (String)param.get("RES_NAME");
			int pos = temp.lastIndexOf(".");
			if (pos > 0) {
				return temp.substring(0 , pos);
			} else {
				return temp;
			}
		} else if (field.equals("MODULE_NAME_NOT_EXT")) {
			String temp = (String)param.get("MODULE_NAME");
			int pos = temp.lastIndexOf(".");
			if (pos > 0) {
				return temp.substring(0 , pos);
			} else {
				return temp;
			}
			
		} else if (field.equals("LOGIN_ID") && param.get("USER_ID") != null) {
			CuserDAO cUserDAO = null;
			try {
				cUserDAO = new CuserDAO();
				HashMap userInfo = DBHelper.cacheResultSet2HashMap( cUserDAO.findByPrimaryKey(param) );
				return (String)userInfo.get("LOGIN_ID");
			} catch (Exception ignore) {
				return param.get(field);
			} finally {
				DBHelper.release(cUserDAO);
			}
			
		} else {
			return param.get(field);
		}
			
	}
	
	
	protected String getDynaValue(HashMap param, String key) { 
		
		StringBuffer sb = new StringBuffer();
		
		int len = key.length();
		for (int i = 0 ; i < len ; ) {
			char c = key.charAt(i);
			switch (c) { 
				case '{':
					// A name runs from the brace to the first '}' after it, and a name with no
					// value appends nothing. Example: '{RES_NAME_NOT_EXT}_bak' with RES_NAME
					// 'test.java' gives 'test_bak'.
					int pos1 = key.indexOf("}", i);
					if (pos1 > 0) {
						String field = key.substring(i+1,pos1);
						Object temp = getDynaValueFromParam(param, field);
						
						if (temp != null) {
							sb.append(temp);
						}
						i = pos1+1;
					} else {
						// no closing brace: keep '{' as literal text
						sb.append( c );
						i++;
					}
					break;
				default: 
					sb.append( c  );
					i++;
					break;
			}
		}
		
		return sb.toString();
	}
	
	
	public static void main(String [] args) { 
		
		try { 
			new StaticDynaParam();
			
			HashMap info = new HashMap();
			info.put("RES_NAME", "test.java");
		} catch (Exception ignore) { 
			
		}
		
	}
	
	
	
	
}
