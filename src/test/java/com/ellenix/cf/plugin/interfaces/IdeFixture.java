package com.ellenix.cf.plugin.interfaces;

import com.ellenix.cf.TestConsole;
import com.ellenix.cf.TestDB;
import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.plugin.interfaces.connect.ConnectionCommand;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.WebAppServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.client.HttpClient;

/**
 * Rows of the IDE tests, written once: repository COLLECT_ID of business 1301 taking new files
 * under /lib/ (files /src/A.java
 * with versions 1.0, 1.1 and major version 1, /src/B.java 1.0, /web/index.jsp and cycle.jsp 1.0, under DEV_REP),
 * the IDE project "ideprj" on it, a developer USER (not a super user), his change request INST (a
 * work item on a DEV step) with A.java on its developer list and checked out, B.java taken at 0.9
 * before, and his request OTHER_INST whose work item is on a TEST step.
 */
class IdeFixture {

	/**
	 * The ids start with 1301/13 so they do not collide with rows of other test classes.
	 */
	static final long COLLECT_ID = 13000000000001L;
	static final String PROJECT = "ideprj";
	static final int A = 1301, B = 1302, JSP = 1303, CYCLE = 1304;
	static final long USER = 1301;
	static long INST, OTHER_INST;
	/**
	 * made is set before any insert, so every later call returns even if an insert below throws.
	 * The rows are written once per JVM.
	 */
	private static boolean made;

	static synchronized void make() throws Exception {
		if (made) {
			return;
		}
		made = true;
		TestDB.sql("INSERT INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME, REP_TYPE, CHECKOUT_VERSION, USE_YN) VALUES (?, 'ide-rep', 'D', 'D', 'Y')", COLLECT_ID);
		TestDB.sql("INSERT INTO CF_COLLECT_INFO_BIZ_MAP (COLLECT_ID, BIZ_ID) VALUES (?, 1301)", COLLECT_ID);
		TestDB.sql("INSERT INTO TN_CF_COLLECT_FILTER (COLLECT_ID, CM_COLLECT_ID, PRIORITY, FILTER_CODE, FILTER_STRING) VALUES (?, '-1', 1, 'Y', '/lib/**')", COLLECT_ID);
		TestDB.sql("INSERT INTO CF_PROJECT (PJT_NAME, PJT_DESC, USE_YN) VALUES (?, 'IDE test project', 'Y')", PROJECT);
		// REL_PATH '/' maps the project root to the repository root. /ideprj/src/A.java is
		// therefore /src/A.java of COLLECT_ID.
		TestDB.sql("INSERT INTO CF_PROJECT_COLLECT_MAP (PJT_NAME, COLLECT_ID, REL_PATH) VALUES (?, ?, '/')", PROJECT, COLLECT_ID);
		source(A, "/src/", "A.java");
		source(B, "/src/", "B.java");
		source(JSP, "/web/", "index.jsp");
		source(CYCLE, "/web/", "cycle.jsp");
		// A.java has versions 1.0 and 1.1, and only 1.1 has IS_LAST 'Y'.
		version(A, "/src/", "A.java", 1, 0, "N", "class A {}");
		version(A, "/src/", "A.java", 1, 1, "Y", "class A { int a; }");
		version(B, "/src/", "B.java", 1, 0, "Y", "class B {}");
		version(JSP, "/web/", "index.jsp", 1, 0, "Y", "<html/>");
		version(CYCLE, "/web/", "cycle.jsp", 1, 0, "Y", "<html>1</html>");
		// This CF_VERSION row makes A.java 1.0 the major (released) version. B.java has none.
		TestDB.sql("INSERT INTO CF_VERSION (SRC_ID, VERSION_ID, DEV_VERSION_ID, VUID, IS_LAST, CHECK_SUM) VALUES (?, 1, 0, 1, 'Y', 'sum-1301-1-0')", A);

		TestConsole.user(USER, "ide1", "ide1");
		// INST is on a DEV step and OTHER_INST on a TEST step. The work list tells them apart by
		// that.
		INST = TestConsole.changeRequest(USER, "DEV");
		OTHER_INST = TestConsole.changeRequest(USER, "TEST");
		// A.java is on INST's developer list and checked out at 1.1.
		TestDB.sql("INSERT INTO CF_RESOURCE_CR_MAP (INST_ID, RES_ID, USER_ID, CHG_TYPE, COMPLETE_TYPE, VERSION_ID, DEV_VERSION_ID, LAST_ACTION)"
				+ " VALUES (?, ?, ?, 'M', 'CHK_OUT', 1, 1, 'C.OUT')", INST, A, USER);
		// No CHECKIN_DT, so this is an open check-out, locked.
		TestDB.sql("INSERT INTO CF_RESOURCE_LOG (RES_ID, USER_ID, INST_ID, VERSION_ID, DEV_VERSION_ID, CHECKOUT_DT, IS_LOCK)"
				+ " VALUES (?, ?, ?, 1, 1, '20260101000000', 'Y')", A, USER, INST);
		// B.java was taken at 0.9 under OTHER_INST and checked in. Its current 1.0 is therefore
		// newer than what was taken.
		TestDB.sql("INSERT INTO CF_RESOURCE_LOG (RES_ID, USER_ID, INST_ID, VERSION_ID, DEV_VERSION_ID, CHECKOUT_DT, CHECKIN_DT)"
				+ " VALUES (?, ?, ?, 0, 9, '20250101000000', '20250102000000')", B, USER, OTHER_INST);
	}

	private static void source(int id, String path, String name) throws Exception {
		TestDB.sql("INSERT INTO CF_SRC (SRC_ID, COLLECT_ID, SPATH, SNAME, CHANGE_REASON_CODE) VALUES (?, ?, ?, ?, 1000)", id, COLLECT_ID, path, name);
	}

	/** A development version row and its file DEV_REP/COLLECT_ID/path/name.version.dev. */
	static void version(int id, String path, String name, int v, int dev, String last, String text) throws Exception {
		TestDB.sql("INSERT INTO CF_DEV_VERSION (SRC_ID, VERSION_ID, DEV_VERSION_ID, VUID, IS_LAST, USER_ID, CHECKIN_DT, CHECK_SUM)"
				+ " VALUES (?, ?, ?, ?, ?, 1, '20260101000000', ?)", id, v, dev, v * 100 + dev, last, "sum-" + id + "-" + v + "-" + dev);
		// Example: DEV_REP/13000000000001/src/A.java.1.1.
		File file = new File(PathHelper.findDevRepRoot() + "/" + COLLECT_ID + path + name + "." + v + "." + dev);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The token of the IDE log-in of the developer USER (not a super user). */
	static String logIn(HttpClient ide) throws Exception {
		BaseCommand login = new ConnectionCommand();
		login.setValue("LOGIN_ID", "ide1");
		login.setValue("USER_PWD", "ide1");
		// The log-in itself is sent without a token.
		return (String) WebAppServer.plugin(ide, "/PlugInServletV2", login, null).getValue("USER_AUTH_TOKEN");
	}

	/** Sends the command with the pairs as its values, as USER. */
	static BaseCommand send(HttpClient ide, String token, BaseCommand cmd, Object... pairs) throws Exception {
		// USER_ID is set before the pairs, so a pair named USER_ID would override it.
		cmd.setValue("USER_ID", String.valueOf(USER));
		// Pairs alternate name then value. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			cmd.setValue((String) pairs[i], pairs[i + 1]);
		}
		return WebAppServer.plugin(ide, "/PlugInServletV2", cmd, token);
	}
}
