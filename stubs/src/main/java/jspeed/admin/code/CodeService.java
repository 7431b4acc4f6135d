// Stand-in for the jspeed framework's CodeService: code groups read from JF_COMMON_CODE on every call (no published source used).
package jspeed.admin.code;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

import jspeed.base.jdbc.QueryHelper;

/**
 * Reads the database on each call, so committed changes (rt/code/CodeDAO) are seen at once.
 * Rows with USE_YN 'N' are left out.
 */
public class CodeService {

	private static final String SELECT = "SELECT COMMON_CODE, COMMON_NAME, COMMON_DESC FROM JF_COMMON_CODE"
			+ " WHERE GROUP_CODE = ? AND (USE_YN IS NULL OR USE_YN <> 'N')";

	private static final CodeService instance = new CodeService();

	public static CodeService getInstance() {
		return instance;
	}

	/** The name of the code, or null when the group has no such code. */
	public String getCodeName(String group, String code) {
		LinkedList rows = read(SELECT + " AND COMMON_CODE = ?", new Object[] { group, code });
		return rows.isEmpty() ? null : ((CommonCodeModel) rows.getFirst()).getCommonName();
	}

	/** The codes of the group by DISPLAY_ORDER, then code; empty when the group has none. */
	public LinkedList getCodeList(String group) {
		return read(SELECT + " ORDER BY DISPLAY_ORDER, COMMON_CODE", new Object[] { group });
	}

	private LinkedList read(String sql, Object[] params) {
		LinkedList rows = new LinkedList();
		QueryHelper helper = null;
		try {
			helper = new QueryHelper();
			ResultSet rs = helper.executeQuery(sql, params);
			while (rs.next()) {
				rows.add(new CommonCodeModel(rs.getString(1), rs.getString(2), rs.getString(3)));
			}
			rs.close();
			return rows;
		} catch (SQLException e) {
			throw new IllegalStateException("cannot read code group " + params[0] + ": " + e.getMessage(), e);
		} finally {
			if (helper != null) {
				try {
					helper.close();
				} catch (SQLException e) {
				}
			}
		}
	}
}
