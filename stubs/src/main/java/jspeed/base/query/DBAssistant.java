// Stand-in for the jspeed framework's DBAssistant: the connection and transaction that DAOs share (no published source used).
package jspeed.base.query;

import java.sql.SQLException;
import java.util.HashMap;

import jspeed.base.jdbc.QueryHelper;

/**
 * Holds one QueryHelper (one connection, so one transaction) for every DAO built on it. The
 * connection is opened on first use and again after {@link #close()}. There is a single data
 * source, so a SQL id only has to be known to select it.
 */
public class DBAssistant {

	private QueryHelper queryHelper;

	public DBAssistant() {
	}

	public synchronized QueryHelper getQueryHelper() throws SQLException {
		if (queryHelper == null || queryHelper.isClosed()) queryHelper = new QueryHelper();
		return queryHelper;
	}

	/** The query helper of the data source that holds the id (an unknown id is refused). */
	public QueryHelper getQueryHelperBySqlId(String sqlId) throws SQLException {
		QueryService.getInstance().getSQL(sqlId);
		return getQueryHelper();
	}

	/** The map's values in the order of the id's declared params (a missing key gives null). */
	public static Object[] createParam(String sqlId, HashMap map) {
		String[] names = QueryService.getInstance().getParams(sqlId);
		Object[] values = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			values[i] = map == null ? null : map.get(names[i]);
		}
		return values;
	}

	public synchronized void close() throws SQLException {
		if (queryHelper != null) {
			QueryHelper q = queryHelper;
			queryHelper = null;
			q.close();
		}
	}
}
