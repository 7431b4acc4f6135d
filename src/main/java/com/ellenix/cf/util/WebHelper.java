/*
 * Small servlet helpers: they copy request parameters into a map, take the scheme-and-host part of
 * the request URL, and turn a list of HashMap rows into a JSON array string with json-simple.
 */
package com.ellenix.cf.util;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * <pre>
 * 웹관련 helper
 * 
 * </pre>
 */

public class WebHelper {
    public static void req2HashMap(HttpServletRequest req,HashMap result) throws Exception {
        java.util.Enumeration it = req.getParameterNames();
        String key;
        
        while(it.hasMoreElements()) {
            key = (String) it.nextElement();
            // getParameter returns only the first value of a repeated parameter.
            result.put(key,req.getParameter(key));
        }
    }

    public static String getUrl(HttpServletRequest request){
        String uri = request.getRequestURL().toString();
        int pos = uri.indexOf("/",10);
        return uri.substring(0,pos);
    }
    
	public static String list2JSON(List list) throws Exception {
		
		org.json.simple.JSONArray jsonArray = new org.json.simple.JSONArray();
		if(list != null) {
			int size = list.size();
	
			java.util.Set keys = null;
			java.util.Iterator itor = null;
			for(int i = 0; i < size; i++) {
				HashMap hash = (HashMap)list.get(i);
				
				// 키 목록은 첫 번째 행 기준
				if(i == 0){
					// Keys come from the first row only; later rows lose extra keys and get null
					// for missing ones.
					keys = hash.keySet();
				}
				itor = keys.iterator();
				org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
				while(itor.hasNext()) {
					Object iObj = itor.next();
					obj.put(iObj.toString(),hash.get(iObj));
				}

				jsonArray.add(obj);
			}
		}
		// 생성된 객체의 문자열을 전달한다.
		return jsonArray.toString();
	}
}
