// Stand-in for the itplus framework's CodeHandler: language-keyed codes from table CF_CCD (no published source used).
package com.itplus.common.server.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.property.PropertyService;

/**
 * Codes by group (GRP_ID), code (CD) and language (LANG_CD). A null language means the default
 * language, property jspeed.properties / default.LangType.
 */
public class CodeHandler {

	private static final CodeHandler instance = new CodeHandler();

	public static CodeHandler getInstance() {
		return instance;
	}

	private static HashMap param(String group, String code, String lang) {
		HashMap map = new HashMap();
		map.put("GRP_ID", group);
		map.put("CD", code);
		map.put("LANG_CD", lang != null ? lang : PropertyService.getInstance().getProperty("jspeed.properties", "default.LangType"));
		return map;
	}

	/** The code's name in the language, null when there is none. */
	public String getCodeValue(String group, String code, String lang) throws Exception {
		CommonDAO dao = new CommonDAO();
		try {
			CacheResultSet crs = dao.executeQuery("itplus.CodeHandler.getCodeValue", param(group, code, lang));
			return crs.next() ? crs.getString("CD_NM") : null;
		} finally {
			dao.close();
		}
	}

	/** The group's codes in the language, in display order: maps with CD and CD_NM. */
	public List getCodeGroupList(String group, String lang) throws Exception {
		CommonDAO dao = new CommonDAO();
		try {
			CacheResultSet crs = dao.executeQuery("itplus.CodeHandler.getCodeGroupList", param(group, null, lang));
			List list = new ArrayList();
			while (crs.next()) {
				list.add(crs.getMap());
			}
			return list;
		} finally {
			dao.close();
		}
	}
}
