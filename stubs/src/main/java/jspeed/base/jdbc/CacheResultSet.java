// Stand-in for the jspeed framework's CacheResultSet: disconnected, editable rows of a query (no published source used).
package jspeed.base.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows copied out of a ResultSet: column names upper case (looked up case-insensitively), numbers
 * as BigDecimal, CLOB as String, BLOB as byte[]. The cursor starts before the first row; row
 * numbers are 1-based. {@link #removeRow()} deletes the current row and keeps the cursor's
 * position, which then holds the row that followed the removed one. Serializable: a build command
 * carries the resources to the agent (AbstractShell, ALL_RESOURCE_RS).
 */
public class CacheResultSet implements java.io.Serializable {

	private final String[] columns;
	private final List rows = new ArrayList();
	private int cursor;

	/** Copies every row of the ResultSet and closes it. */
	public CacheResultSet(ResultSet rs) throws SQLException {
		try {
			ResultSetMetaData md = rs.getMetaData();
			columns = new String[md.getColumnCount()];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = md.getColumnLabel(i + 1).toUpperCase();
			}
			while (rs.next()) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = convert(rs.getObject(i + 1));
				}
				rows.add(row);
			}
		} finally {
			rs.close();
		}
	}

	public CacheResultSet(CacheResultSet other) {
		columns = other.columns.clone();
		addAll(other);
	}

	/** Columns and rows (Object[] each) given by the caller. */
	public CacheResultSet(String[] columnNames, ArrayList data) {
		columns = new String[columnNames.length];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = columnNames[i].toUpperCase();
		}
		for (int i = 0; i < data.size(); i++) {
			addRow((Object[]) data.get(i));
		}
	}

	public boolean next() {
		if (cursor < rows.size()) {
			cursor++;
			return true;
		}
		cursor = rows.size() + 1;
		return false;
	}

	/** Puts the cursor back before the first row. */
	public void initRow() {
		cursor = 0;
	}

	/** 1-based number of the current row, 0 before the first. */
	public int getRow() {
		return cursor;
	}

	/** Moves the cursor to the 1-based row. */
	public void absolute(int row) {
		cursor = Math.max(0, Math.min(row, rows.size() + 1));
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columns.length;
	}

	public String getColumnName(int column) {
		return columns[column - 1];
	}

	public int findColumn(String name) {
		String upper = name.toUpperCase();
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equals(upper)) return i + 1;
		}
		throw new IllegalArgumentException("No column " + name);
	}

	public Object getObject(String name) {
		return current()[findColumn(name) - 1];
	}

	private Object value(int column) {
		return current()[column - 1];
	}

	public String getString(String name) {
		return toString(getObject(name));
	}

	public String getString(int column) {
		return toString(value(column));
	}

	public int getInt(String name) {
		return toInt(getObject(name));
	}

	public int getInt(int column) {
		return toInt(value(column));
	}

	public BigDecimal getBigDecimal(String name) {
		return toBigDecimal(getObject(name));
	}

	public BigDecimal getBigDecimal(int column) {
		return toBigDecimal(value(column));
	}

	public byte[] getBytes(String name) {
		return (byte[]) getObject(name);
	}

	/** The current row as a new HashMap of column name to value. */
	public HashMap getMap() {
		Object[] row = current();
		HashMap map = new HashMap();
		for (int i = 0; i < columns.length; i++) {
			map.put(columns[i], row[i]);
		}
		return map;
	}

	/** A copy of the current row's values in column order. */
	public Object[] getObjectArr() {
		return current().clone();
	}

	public void setObject(String name, Object value) {
		current()[findColumn(name) - 1] = value;
	}

	public void addRow(Object[] values) {
		if (values.length != columns.length) {
			throw new IllegalArgumentException("Row has " + values.length + " values for " + columns.length + " columns");
		}
		Object[] row = new Object[columns.length];
		System.arraycopy(values, 0, row, 0, row.length);
		rows.add(row);
	}

	/** Appends copies of the other set's rows (same column order). */
	public void addAll(CacheResultSet other) {
		for (int i = 0; i < other.rows.size(); i++) {
			addRow((Object[]) other.rows.get(i));
		}
	}

	/** Deletes the current row; the cursor stays, now on the row that followed it. */
	public void removeRow() {
		current();
		rows.remove(cursor - 1);
	}

	/** Nothing to release: the rows were copied when the set was made. */
	public void close() {
	}

	private Object[] current() {
		if (cursor < 1 || cursor > rows.size()) {
			throw new IllegalStateException("Cursor is not on a row (row " + cursor + " of " + rows.size() + ")");
		}
		return (Object[]) rows.get(cursor - 1);
	}

	private static Object convert(Object v) throws SQLException {
		if (v == null) return v;
		// H2 reads a bare NUMBER as DECFLOAT: 10 comes back as 1E+1, so whole numbers get scale 0
		if (v instanceof BigDecimal) return ((BigDecimal) v).scale() < 0 ? ((BigDecimal) v).setScale(0) : v;
		if (v instanceof BigInteger) return new BigDecimal((BigInteger) v);
		if (v instanceof Double || v instanceof Float) return new BigDecimal(v.toString());
		if (v instanceof Number) return BigDecimal.valueOf(((Number) v).longValue());
		if (v instanceof Clob) {
			Clob c = (Clob) v;
			return c.getSubString(1, (int) c.length());
		}
		if (v instanceof Blob) {
			Blob b = (Blob) v;
			return b.getBytes(1, (int) b.length());
		}
		return v;
	}

	private static String toString(Object v) {
		if (v == null) return null;
		if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
		if (v instanceof byte[]) return new String((byte[]) v);
		return v.toString();
	}

	private static int toInt(Object v) {
		if (v == null) return 0;
		if (v instanceof Number) return ((Number) v).intValue();
		return Integer.parseInt(v.toString().trim());
	}

	private static BigDecimal toBigDecimal(Object v) {
		if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
		if (v instanceof Number) return new BigDecimal(v.toString());
		return new BigDecimal(v.toString().trim());
	}
}
