// Stand-in for the express framework's DBUtil: copies a JDBC row into a map (no published source used).
package com.ellenix.express.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

public class DBUtil {

	/** Puts each column of the current row into target under its label in upper case. */
	public static void toMap(HashMap target, ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			target.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
		}
	}
}
