// Stand-in for the express framework's AbstractMCommonDAO: MyBatis mapped statements run on one JDBC connection (no published source used).
package com.ellenix.express.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.scripting.defaults.DefaultParameterHandler;
import org.apache.ibatis.session.Configuration;

/**
 * Runs the statement id of the SQL-map config that {@link #getSQLMapConfigName()} names: MyBatis
 * builds the SQL (dynamic parts, #{KEY} binds from the HashMap), JDBC runs it, and rows come back
 * as a CacheResultSet (column names upper case, numbers BigDecimal).
 * <p>
 * Made with no connection, the DAO takes one from the config's data source on first use; outside
 * begin()..commit()/rollback() every statement commits on its own; close() releases it. Made with
 * a connection, it joins the caller's transaction: begin/commit/rollback/close leave that
 * connection to the caller.
 */
public abstract class AbstractMCommonDAO {

	private Connection conn;
	private final boolean ownsConnection;
	private final List batch = new ArrayList();

	public AbstractMCommonDAO() {
		this.ownsConnection = true;
	}

	public AbstractMCommonDAO(Connection conn) {
		this.conn = conn;
		this.ownsConnection = false;
	}

	/** File name of the SQL-map config in classpath folder mybatis/. */
	public abstract String getSQLMapConfigName() throws Exception;

	public CacheResultSet executeQuery(String id, HashMap param) throws Exception {
		PreparedStatement ps = prepare(id, param);
		try {
			return new CacheResultSet(ps.executeQuery());
		} finally {
			ps.close();
		}
	}

	/** The rows of {@link #executeQuery} as HashMaps. */
	public List selectList(String id, HashMap param) throws Exception {
		CacheResultSet crs = executeQuery(id, param);
		List list = new ArrayList();
		while (crs.next()) {
			list.add(crs.getMap());
		}
		return list;
	}

	public int executeUpdate(String id, HashMap param) throws Exception {
		PreparedStatement ps = prepare(id, param);
		try {
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/** Queues the row; when batchSize rows are queued they all run. */
	public void addBatch(String id, HashMap param, int batchSize) throws Exception {
		batch.add(new Object[] { id, param });
		if (batch.size() >= batchSize) {
			executeBatchAll();
		}
	}

	/** Runs the queued rows in the order they came. */
	public void executeBatchAll() throws Exception {
		Object[] rows = batch.toArray();
		batch.clear();
		for (int i = 0; i < rows.length; i++) {
			Object[] row = (Object[]) rows[i];
			executeUpdate((String) row[0], (HashMap) row[1]);
		}
	}

	public void begin() throws Exception {
		if (ownsConnection) {
			connection().setAutoCommit(false);
		}
	}

	public void commit() throws SQLException {
		if (ownsConnection && conn != null && !conn.getAutoCommit()) {
			conn.commit();
			conn.setAutoCommit(true);
		}
	}

	public void rollback() throws SQLException {
		if (ownsConnection && conn != null && !conn.getAutoCommit()) {
			conn.rollback();
			conn.setAutoCommit(true);
		}
	}

	/** Drops queued batch rows; an own connection is rolled back if in a transaction and closed. */
	public void close() throws SQLException {
		batch.clear();
		if (!ownsConnection || conn == null) {
			return;
		}
		try {
			if (!conn.isClosed() && !conn.getAutoCommit()) {
				conn.rollback();
			}
		} finally {
			conn.close();
			conn = null;
		}
	}

	private Configuration configuration() throws Exception {
		return SQLMapHandler.getInstance().getSqlSessionFactory(getSQLMapConfigName()).getConfiguration();
	}

	private Connection connection() throws Exception {
		if (conn == null) {
			conn = configuration().getEnvironment().getDataSource().getConnection();
		}
		return conn;
	}

	private PreparedStatement prepare(String id, HashMap param) throws Exception {
		MappedStatement ms = configuration().getMappedStatement(id);
		BoundSql sql = ms.getBoundSql(param);
		PreparedStatement ps = connection().prepareStatement(sql.getSql());
		try {
			new DefaultParameterHandler(ms, param, sql).setParameters(ps);
		} catch (Exception e) {
			ps.close();
			throw e;
		}
		return ps;
	}
}
