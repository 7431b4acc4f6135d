package com.ellenix.cf;

import com.ellenix.cf.util.PathHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jspeed.base.jdbc.QueryHelper;

/** Test rows written straight to the database the program uses. */
public class TestDB {

	public static void sql(String sql, Object... params) throws Exception {
		// One connection per statement, closed even when the statement fails.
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
			// Only the first column of the first row is read. A SQL NULL also gives null, the same
			// as no row.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			db.close();
		}
	}

	/** A repository (collect) row, made when missing. */
	public static void repository(long collectId, String name) throws Exception {
		// MERGE by COLLECT_ID: an existing row keeps its id and takes the new name.
		sql("MERGE INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME, DSCD, REP_TYPE, USE_YN, CRE_DT) KEY (COLLECT_ID)"
				+ " VALUES (?, ?, 'CF', 'D', 'Y', '20260101000000')", collectId, name);
	}

	/** A resource of the repository at version 1.0: rows and version file as the repository build writes them. */
	public static void resource(long srcId, long collectId, String spath, String sname, String source) throws Exception {
		// Plain inserts, unlike repository(): each srcId is for one call only.
		sql("INSERT INTO CF_SRC (SRC_ID, COLLECT_ID, SPATH, SNAME, CHANGE_REASON_CODE) VALUES (?, ?, ?, ?, 1000)", srcId, collectId, spath, sname);
		sql("INSERT INTO CF_VERSION (SRC_ID, VERSION_ID, DEV_VERSION_ID, VUID, IS_APPLY, IS_LAST, USER_ID, CHECKIN_DT, CHECKIN_COMMENT, USE_COM_CRYPT)"
				+ " VALUES (?, 1, 0, 1, 'Y', 'Y', 1, '20260101000000', 'Repository creation', 'N')", srcId);
		sql("INSERT INTO CF_DEV_VERSION (SRC_ID, VERSION_ID, DEV_VERSION_ID, VUID, IS_LAST, IS_APPLY, USER_ID, CHECKIN_DT, CHECKIN_COMMENT, USE_COM_CRYPT)"
				+ " VALUES (?, 1, 0, 1, 'Y', 'Y', 1, '20260101000000', 'Repository creation', 'N')", srcId);
		// Path is root + collectId + spath + sname + ".1.0". Collect 7, "/src/", "A.java" gives
		// root/7/src/A.java.1.0, so spath must start and end with "/".
		File f = new File(PathHelper.findDevRepRoot() + "/" + collectId + spath + sname + ".1.0");
		// The collect and path folders may not exist yet.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), source.getBytes(StandardCharsets.UTF_8));
	}
}
