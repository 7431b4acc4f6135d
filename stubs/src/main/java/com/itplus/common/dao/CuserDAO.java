// Stand-in for the itplus framework's user DAO: the user table through the jspeed CommonDAO (no published source used).
package com.itplus.common.dao;

import java.sql.SQLException;
import java.util.HashMap;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

/** DAO of the user table (CF_USER). Other query ids run through the inherited executeQuery. */
public class CuserDAO extends CommonDAO {

	public CuserDAO() {
		super();
	}

	public CuserDAO(DBAssistant dba) {
		super(dba);
	}

	/** The user row of map key USER_ID (no row when there is no such user). */
	public CacheResultSet findByPrimaryKey(HashMap map) throws SQLException {
		return executeQuery("common.CuserDAO.findByPrimaryKey", map);
	}
}
