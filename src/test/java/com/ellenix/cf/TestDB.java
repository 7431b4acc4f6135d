package com.ellenix.cf;

import jspeed.base.jdbc.QueryHelper;

/** Test rows written straight to the database the program uses. */
public class TestDB {

	public static void sql(String sql, Object... params) throws Exception {
		QueryHelper db = new QueryHelper();
		try {
			db.executeUpdate(sql, params);
		} finally {
			db.close();
		}
	}

	/** The first column of the first row as text, or null when there is no row. */
	public static String one(String sql, Object... params) throws Exception {
		QueryHelper db = new QueryHelper();
		try {
			java.sql.ResultSet rs = db.executeQuery(sql, params);
			return rs.next() ? rs.getString(1) : null;
		} finally {
			db.close();
		}
	}
}
