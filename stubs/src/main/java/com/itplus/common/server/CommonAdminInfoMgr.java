// Stand-in for the itplus framework's admin-information manager: user rows from CF_USER (no published source used).
package com.itplus.common.server;

import java.util.HashMap;

import com.itplus.common.dao.CuserDAO;

import jspeed.base.jdbc.CacheResultSet;

public class CommonAdminInfoMgr {

	/** The user row of map key USER_ID. */
	public CacheResultSet getCUser(HashMap map) throws Exception {
		CuserDAO dao = new CuserDAO();
		try {
			return dao.findByPrimaryKey(map);
		} finally {
			dao.close();
		}
	}
}
