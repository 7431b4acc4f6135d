// Stand-in for the jspeed framework's CommonDAO: JDBC on H2 with the SQL map (no published source used).
package jspeed.base.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.jdbc.QueryHelper;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;

/**
 * Runs the SQL map's queries by id on the connection of its DBAssistant. A HashMap is bound to the
 * ? markers by the id's declared params (as many as the SQL has markers); an Object[] positionally.
 * Outside begin()..commit()/rollback() every statement commits on its own. DAOs built on the same
 * DBAssistant share its connection and transaction; only the DAO that made the DBAssistant closes it.
 * A statement holds the DBAssistant while it runs, so a close from another thread (a worker that
 * ends while the group's thread goes on with the runs built on its DBAssistant) waits for it and
 * the next statement gets a new connection.
 */
public class CommonDAO {

	protected DBAssistant dba;
	private final boolean ownsDba;
	private final LinkedHashMap batches = new LinkedHashMap();

	public CommonDAO() {
		this.dba = new DBAssistant();
		this.ownsDba = true;
	}

	public CommonDAO(DBAssistant dba) {
		this.dba = dba;
		this.ownsDba = false;
	}

	public DBAssistant getDBAssistant() {
		return dba;
	}

	public QueryHelper getQueryHelper() throws Exception {
		return dba.getQueryHelper();
	}

	/** The connection of the data source that holds the id. */
	public Connection getConnection(String sqlId) throws SQLException {
		return dba.getQueryHelperBySqlId(sqlId).getConnection();
	}

	public void begin() throws SQLException {
		connection().setAutoCommit(false);
	}

	/** Runs the rows still queued (callers add batches and leave them to the commit), then commits. */
	public void commit() throws SQLException {
		executeBatchAll();
		Connection c = connection();
		if (!c.getAutoCommit()) {
			c.commit();
			c.setAutoCommit(true);
		}
	}

	public void rollback() throws SQLException {
		Connection c = connection();
		if (!c.getAutoCommit()) {
			c.rollback();
			c.setAutoCommit(true);
		}
	}

	/** Drops pending batches; closes the connection if this DAO made its DBAssistant. */
	public void close() {
		batches.clear();
		if (ownsDba) {
			try {
				dba.close();
			} catch (SQLException e) {
				throw new IllegalStateException("Cannot close the connection", e);
			}
		}
	}

	public CacheResultSet executeQuery(String id) throws SQLException {
		return query(sql(id), new Object[0], false, 0, -1);
	}

	public CacheResultSet executeQuery(String id, HashMap map) throws SQLException {
		return query(sql(id), DBAssistant.createParam(id, map), true, 0, -1);
	}

	public CacheResultSet executeQuery(String id, Object[] params) throws SQLException {
		return query(sql(id), params, false, 0, -1);
	}

	/** Runs the id's SQL, skips {@code skip} rows and keeps at most {@code count}. */
	public CacheResultSet executeQuery(String id, HashMap map, int skip, int count) throws SQLException {
		return query(sql(id), DBAssistant.createParam(id, map), true, skip, count);
	}

	/** Runs caller-built SQL (e.g. QueryService.getSQL(id, slots)) under the id. */
	public CacheResultSet executeQuery(String id, String sql, HashMap map) throws SQLException {
		return query(sql, DBAssistant.createParam(id, map), true, 0, -1);
	}

	public CacheResultSet executeQuery(String id, String sql, Object[] params) throws SQLException {
		return query(sql, params, false, 0, -1);
	}

	/** A live ResultSet on this DAO's connection; closing it releases the statement. */
	public ResultSet executeRepeatQuery(String id, HashMap map) throws SQLException {
		return repeat(id, DBAssistant.createParam(id, map), true, 0);
	}

	public ResultSet executeRepeatQuery(String id, Object[] params) throws SQLException {
		return repeat(id, params, false, 0);
	}

	/** As executeRepeatQuery(id, params), fetching {@code fetchSize} rows at a time. */
	public ResultSet executeRepeatQuery(String id, Object[] params, int fetchSize) throws SQLException {
		return repeat(id, params, false, fetchSize);
	}

	public int executeUpdate(String id, HashMap map) throws SQLException {
		return update(sql(id), DBAssistant.createParam(id, map), true);
	}

	public int executeUpdate(String id, Object[] params) throws SQLException {
		return update(sql(id), params, false);
	}

	public int executeUpdate(String id, String sql, HashMap map) throws SQLException {
		return update(sql, DBAssistant.createParam(id, map), true);
	}

	/** Queues the row for the id; the id's rows are run when {@code batchSize} of them are queued. */
	public void addBatch(String id, HashMap row, int batchSize) throws SQLException {
		List rows = (List) batches.get(id);
		if (rows == null) {
			sql(id);
			rows = new ArrayList();
			batches.put(id, rows);
		}
		rows.add(DBAssistant.createParam(id, row));
		if (rows.size() >= batchSize) executeBatch(id);
	}

	public void addBatch(String id, HashMap[] rows, int batchSize) throws SQLException {
		for (int i = 0; i < rows.length; i++) {
			addBatch(id, rows[i], batchSize);
		}
	}

	/** Runs the rows queued for the id. */
	public void executeBatch(String id) throws SQLException {
		synchronized (dba) {
			List rows = (List) batches.remove(id);
			if (rows == null || rows.isEmpty()) return;
			PreparedStatement ps = connection().prepareStatement(sql(id));
			try {
				for (int i = 0; i < rows.size(); i++) {
					bind(ps, (Object[]) rows.get(i), true);
					ps.addBatch();
				}
				ps.executeBatch();
			} finally {
				ps.close();
			}
		}
	}

	/** Runs the queued rows of every id, in the order the ids were first queued. */
	public void executeBatchAll() throws SQLException {
		List ids = new ArrayList(batches.keySet());
		for (Iterator it = ids.iterator(); it.hasNext();) {
			executeBatch((String) it.next());
		}
	}

	public void clearBatchAll() {
		batches.clear();
	}

	private String sql(String id) {
		return QueryService.getInstance().getSQL(id);
	}

	private Connection connection() throws SQLException {
		try {
			return getQueryHelper().getConnection();
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	private CacheResultSet query(String sql, Object[] params, boolean byMap, int skip, int count) throws SQLException {
		synchronized (dba) {
			PreparedStatement ps = connection().prepareStatement(sql);
			try {
				bind(ps, params, byMap);
				if (count >= 0) ps.setMaxRows(skip + count);
				ResultSet rs = ps.executeQuery();
				for (int i = 0; i < skip && rs.next(); i++) {
				}
				return new CacheResultSet(rs);
			} finally {
				ps.close();
			}
		}
	}

	private ResultSet repeat(String id, Object[] params, boolean byMap, int fetchSize) throws SQLException {
		synchronized (dba) {
			PreparedStatement ps = connection().prepareStatement(sql(id));
			try {
				bind(ps, params, byMap);
				if (fetchSize > 0) ps.setFetchSize(fetchSize);
				ResultSet rs = ps.executeQuery();
				ps.closeOnCompletion();
				return rs;
			} catch (SQLException e) {
				ps.close();
				throw e;
			}
		}
	}

	private int update(String sql, Object[] params, boolean byMap) throws SQLException {
		synchronized (dba) {
			PreparedStatement ps = connection().prepareStatement(sql);
			try {
				bind(ps, params, byMap);
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
	}

	/** Values from a map fill only the markers the SQL has (a caller-built text may have fewer). */
	private static void bind(PreparedStatement ps, Object[] params, boolean byMap) throws SQLException {
		if (params == null) return;
		int n = byMap ? Math.min(params.length, ps.getParameterMetaData().getParameterCount()) : params.length;
		for (int i = 0; i < n; i++) {
			ps.setObject(i + 1, params[i]);
		}
	}
}
