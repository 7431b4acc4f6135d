// Stand-in for the jspeed framework's QueryHelper: one JDBC connection from the jdbc.* settings (no published source used).
package jspeed.base.jdbc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Opens a connection with <code>jdbc.driver/url/user/password</code> of the property group
 * <code>jspeed.properties</code> in the config home (system property <code>jspeed.config.home</code>).
 * The first connection in the JVM runs classpath <code>sql/schema.sql</code> then <code>sql/data.sql</code>.
 * Statements behind returned ResultSets stay open until the ResultSet or this helper is closed.
 */
public class QueryHelper {

	private static boolean scriptsRun;

	private Connection conn;
	private final List statements = new ArrayList();

	public QueryHelper() throws SQLException {
		conn = open();
	}

	public Connection getConnection() {
		return conn;
	}

	public boolean isClosed() throws SQLException {
		return conn == null || conn.isClosed();
	}

	/** Runs the SQL with the values bound to its ? markers in order; the ResultSet is live. */
	public ResultSet executeQuery(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		track(ps);
		bind(ps, params);
		ResultSet rs = ps.executeQuery();
		ps.closeOnCompletion();
		return rs;
	}

	public int executeUpdate(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			bind(ps, params);
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/** Undoes the open transaction, if any (outside a transaction every statement is already committed). */
	public void rollback() throws SQLException {
		if (!conn.getAutoCommit()) conn.rollback();
	}

	public void close() throws SQLException {
		if (conn == null) return;
		try {
			for (Iterator it = statements.iterator(); it.hasNext();) {
				((Statement) it.next()).close();
			}
			statements.clear();
			if (!conn.isClosed() && !conn.getAutoCommit()) conn.rollback();
		} finally {
			conn.close();
		}
	}

	private void track(Statement st) throws SQLException {
		for (Iterator it = statements.iterator(); it.hasNext();) {
			if (((Statement) it.next()).isClosed()) it.remove();
		}
		statements.add(st);
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) return;
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
	}

	private static Connection open() throws SQLException {
		Properties p = settings();
		String driver = p.getProperty("jdbc.driver");
		if (driver != null && driver.trim().length() > 0) {
			try {
				Class.forName(driver.trim());
			} catch (ClassNotFoundException e) {
				throw new SQLException("JDBC driver not found: " + driver, e);
			}
		}
		Connection c = DriverManager.getConnection(p.getProperty("jdbc.url"),
				p.getProperty("jdbc.user"), p.getProperty("jdbc.password"));
		synchronized (QueryHelper.class) {
			if (!scriptsRun) {
				runScript(c, "sql/schema.sql");
				runScript(c, "sql/data.sql");
				scriptsRun = true;
			}
		}
		return c;
	}

	private static Properties settings() throws SQLException {
		String home = System.getProperty("jspeed.config.home");
		if (home == null) throw new SQLException("System property jspeed.config.home is not set");
		File file = new File(home, "jspeed.properties");
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				p.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new SQLException("Cannot read " + file, e);
		}
		if (p.getProperty("jdbc.url") == null) throw new SQLException("jdbc.url is missing in " + file);
		return p;
	}

	/** Statements end with ';' at the end of a line; lines starting with "--" are comments. */
	private static void runScript(Connection c, String resource) throws SQLException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) cl = QueryHelper.class.getClassLoader();
		InputStream in = cl.getResourceAsStream(resource);
		if (in == null) return;
		Statement st = c.createStatement();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuffer sql = new StringBuffer();
			String line;
			while ((line = r.readLine()) != null) {
				String t = line.trim();
				if (t.startsWith("--")) continue;
				if (t.endsWith(";")) {
					sql.append(t.substring(0, t.length() - 1));
					if (sql.toString().trim().length() > 0) st.execute(sql.toString());
					sql.setLength(0);
				} else {
					sql.append(line).append('\n');
				}
			}
			if (sql.toString().trim().length() > 0) st.execute(sql.toString());
		} catch (IOException e) {
			throw new SQLException("Cannot read " + resource, e);
		} finally {
			st.close();
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
