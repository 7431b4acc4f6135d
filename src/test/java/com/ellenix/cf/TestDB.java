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
}
