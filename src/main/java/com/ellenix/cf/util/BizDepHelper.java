/*
 * Looks up a single business or department record by its code through named DBHelper queries. Each
 * lookup returns the first matching row as a map, or null when no row matches.
 */
package com.ellenix.cf.util;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;

/**
 * BizDepHelper.java bizcd,depcd related helper routined
 */
public class BizDepHelper {

	public static final String RCS_ID = "$Id: $";

	/**
	 * 사업 정보 조회.
	 * @param bizCd
	 */
	public static HashMap getBizInfoByBizCd(String bizCd) throws Exception {

		HashMap paramMap = new HashMap();
		paramMap.put("BIZ_CD", bizCd);

		CacheResultSet crs = DBHelper.findObjs("com.ellenix.cf.util.BizDepHelper.getBizInfoByBizCd", paramMap);

		// Only the first row is read; any further rows are ignored.
		if (crs.next()) {
			return (HashMap)crs.getMap();
		} else {
			return null;
		}
	}

	/**
	 * 부서 정보 조회.
	 * @param depCd
	 */
	public static HashMap getDepInfoByDepCd(String depCd) throws Exception {

		HashMap paramMap = new HashMap();
		paramMap.put("DEP_CD", depCd);

		CacheResultSet crs = DBHelper.findObjs("com.ellenix.cf.util.BizDepHelper.getDepInfoByDepCd", paramMap);

		if (crs.next()) {
			return (HashMap)crs.getMap();
		} else {
			return null;
		}
	}
}
