// Stand-in for the express framework's SQLMapHandler: the MyBatis SqlSessionFactory of each SQL-map config (no published source used).
package com.ellenix.express.server.dao;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import jspeed.base.jdbc.QueryHelper;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * Builds one SqlSessionFactory per config file, read once from classpath folder <code>mybatis/</code>.
 * The configs' environment uses {@link DataSourceFactory}: connections come from
 * {@link QueryHelper}, that is from the one database of config/jspeed.properties.
 */
public class SQLMapHandler {

	/** Config of the plain MCommonDAO. */
	public static final String DEFAULT_CONFIG = "sqlMapConfig.xml";

	private static final String FOLDER = "mybatis/";
	private static final SQLMapHandler instance = new SQLMapHandler();

	private final HashMap factories = new HashMap();

	public static SQLMapHandler getInstance() {
		return instance;
	}

	public SqlSessionFactory getSqlSessionFactory() throws IOException {
		return getSqlSessionFactory(DEFAULT_CONFIG);
	}

	public synchronized SqlSessionFactory getSqlSessionFactory(String configName) throws IOException {
		SqlSessionFactory factory = (SqlSessionFactory) factories.get(configName);
		if (factory == null) {
			Reader reader = Resources.getResourceAsReader(FOLDER + configName);
			try {
				factory = new SqlSessionFactoryBuilder().build(reader);
			} finally {
				reader.close();
			}
			factories.put(configName, factory);
		}
		return factory;
	}

	/** Named by the configs' &lt;dataSource type="..."&gt;. */
	public static class DataSourceFactory implements org.apache.ibatis.datasource.DataSourceFactory {
		private final DataSource dataSource = new QueryHelperDataSource();

		public void setProperties(Properties props) {
		}

		public DataSource getDataSource() {
			return dataSource;
		}
	}

	/** Each connection is a new QueryHelper's; whoever takes it closes it. */
	static class QueryHelperDataSource implements DataSource {
		private PrintWriter logWriter;
		private int loginTimeout;

		public Connection getConnection() throws SQLException {
			return new QueryHelper().getConnection();
		}

		public Connection getConnection(String user, String password) throws SQLException {
			return getConnection();
		}

		public PrintWriter getLogWriter() {
			return logWriter;
		}

		public void setLogWriter(PrintWriter out) {
			logWriter = out;
		}

		public void setLoginTimeout(int seconds) {
			loginTimeout = seconds;
		}

		public int getLoginTimeout() {
			return loginTimeout;
		}

		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}

		public Object unwrap(Class iface) throws SQLException {
			if (iface.isInstance(this)) return this;
			throw new SQLException("Not a wrapper of " + iface);
		}

		public boolean isWrapperFor(Class iface) {
			return iface.isInstance(this);
		}
	}
}
