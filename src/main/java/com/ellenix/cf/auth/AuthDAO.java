/*
 * Data access for activity and project button permissions, where each method runs one named mapped
 * query or update through the inherited executeQuery or executeUpdate.
 */
package com.ellenix.cf.auth;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.util.CFFieldCipherHelper;

import java.util.HashMap;
import java.util.Iterator;

import jspeed.base.jdbc.CacheResultSet;

public class AuthDAO extends CFCommonDAO {

	public AuthDAO() throws Exception {
		super();
	}

	public CacheResultSet getCurrentActInfo(HashMap param) throws Exception {
		return this.executeQuery("com.ellenix.cf.auth.getCurrentActInfo", param);
	}

	public CacheResultSet getActAuthField() throws Exception {
		return this.executeQuery("com.ellenix.cf.auth.getActAuthField");
	}

	public CacheResultSet checkAccessableResource(HashMap param) throws Exception {
		return this.executeQuery("com.ellenix.cf.auth.checkAccessableResource", param);
	}
//add for checkproject acl
	public CacheResultSet checkAccessableCpResource(HashMap param) throws Exception {
		return this.executeQuery("com.ellenix.cf.auth.checkAccessableCpResource", param);
	}	

	public CacheResultSet getPrjAuth() throws Exception {
		return this.executeQuery("com.ellenix.cf.auth.getPrjAuth");
	}

	public CacheResultSet getPrjAuthByInstId(HashMap param) throws Exception {
		return this.executeQuery("com.ellenix.cf.auth.getPrjAuthByInstId", param);
	}

	/**
	 * Replaces an instance's auth codes: every existing row is deleted first, then one row is
	 * inserted per code, reusing param with AUTH_CODE overwritten each time; a null or empty array
	 * leaves the instance with no codes.
	 */
	public void insert(HashMap param, String[] authCodes) throws Exception {
		this.deleteByInstId(param);
		for (int i = 0; authCodes != null && i < authCodes.length; i++) {
			param.put("AUTH_CODE", authCodes[i]);
			this.executeUpdate("com.ellenix.cf.auth.insert", param);
		}
	}

	public int deleteByInstId(HashMap param) throws Exception {
		return this.executeUpdate("com.ellenix.cf.auth.deleteByInstId", param);
	}

	/**
	 * Writes one history row per histMap entry, using the key as AUTH_CODE and the value as
	 * DIFF_CODE; inHash is modified and still holds the last pair afterwards.
	 */
	public void insertHistory(HashMap inHash, HashMap histMap) throws Exception {

		Iterator it = histMap.keySet().iterator();
		while (it.hasNext()) {
			String code = (String) it.next();
			inHash.put("AUTH_CODE", code);
			inHash.put("DIFF_CODE", histMap.get(code));
			this.executeUpdate("com.ellenix.cf.auth.insertHistory", inHash);
		}
	}

	public CacheResultSet getPrjAuthHistory(Object instId) throws Exception {
		// The instance ID is bound as a positional parameter, and the result passes through
		// CFFieldCipherHelper before it is returned.
		return CFFieldCipherHelper.getCacheResultSet(this.executeQuery("com.ellenix.cf.auth.getPrjAuthHistory", new Object[] { instId }));
	}
}
