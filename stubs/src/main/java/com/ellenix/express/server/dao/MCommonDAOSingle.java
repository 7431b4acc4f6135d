// Stand-in for the express framework's MCommonDAOSingle: one query on its own connection, closed before returning (no published source used).
package com.ellenix.express.server.dao;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;

public class MCommonDAOSingle {

	public CacheResultSet executeQuery(String id, HashMap param) throws Exception {
		MCommonDAO dao = new MCommonDAO();
		try {
			return dao.executeQuery(id, param);
		} finally {
			dao.close();
		}
	}
}
