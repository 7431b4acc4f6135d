/*
 * Detects content types with one shared Tika instance and classifies them as text or binary using
 * a configurable code list. Also builds a SYS_TYPE/NAME result set of the system types enabled for
 * version view, drawing on code options, properties and localized messages.
 */
package com.ellenix.cf.util;

import com.ellenix.express.server.helper.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.property.PropertyService;
import jspeed.base.util.StringHelper;

import org.apache.tika.Tika;

public  class ExtraCFUtil {

	public static final String RCS_ID = "$Id: ExtraCFUtil.java,v 1.3 2019/05/27 00:32:01 devuser Exp $";
	
	public static final Tika tika = new Tika();
	/**
	 * 해당 파일의 타입을 알아낸다.
	 * @param bytes
	 * @param fileName
	 * @return
	 */
	public static String getMimeType(byte[] bytes, String fileName) {
		// Any detection failure gives null, which isBinary treats as text.
		try {
			return tika.detect(bytes, fileName);
		} catch (Exception e) {
			return null;
		}
	}
	public static String getMimeType(File file) {
		try {
			return tika.detect(file);
		} catch (Exception e) {
			return null;
		}
	}
	
	
	/**
	 * binary 파일인지 판단한다.
	 * @param mimeType
	 * @return
	 * @throws Exception
	 */
	public static boolean isBinary(String mimeType) throws Exception {
		// Null and any type starting with "text" count as text. Other types are text only if
		// listed under the TEXT_MIME_TYPE code, and a failure in that lookup yields true.
		try {
			if(mimeType == null) {	// 알 수 없는 타입은 text로 취급한다.
				return false;
			} else if(mimeType.startsWith("text")) {
				return false;
			} else {
				List textMimeList = CodeServiceUtil.findCodeValueList("TEXT_MIME_TYPE");
				if(textMimeList.contains(mimeType)) {
					return false;
				} else {
					return true;
				}
			}
		} catch (Exception e) {
			return true;
		}
	}
	
	/**
	 * Version View가 가능한 System Type 종류를 획득한다.
	 * @param locale
	 * @return
	 * @throws Exception
	 */
	public static CacheResultSet getEnableVersionViewSysType(String locale) throws Exception {
		// Put order settles name clashes: a cf.system.type entry for "D" replaces the B112
		// message, while "O" is put last so B113 always wins. An enabled code absent from the map
		// gets a null NAME.
		HashMap codeMap = new HashMap();
		codeMap.put("D", MessageHelper.getInstance().getMessage("B112",locale));	
		String[][] sysTypes = PropertyService.getInstance().getPropertyList("cf.system.type");
		for(int i=0; i<sysTypes.length; i++) {
			codeMap.put(sysTypes[i][0], sysTypes[i][1]);
		}
		codeMap.put("O", MessageHelper.getInstance().getMessage("B113",locale));	
		
		// enable되 시스템 타입을 코드값으로 획득
		String[] enableSysTypeCD = StringHelper.split(CodeServiceUtil.findCode("CF_OPTIONS","ENALBE_VERSION_SYS_TYPE"));
		CacheResultSet rs = new CacheResultSet(new String[]{"SYS_TYPE", "NAME"}, new ArrayList());
		for(int i=0; i<enableSysTypeCD.length; i++) {
			rs.addRow(new String[]{enableSysTypeCD[i], (String)codeMap.get(enableSysTypeCD[i])});
		}
		return rs;
	}
}
