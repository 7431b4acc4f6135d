package com.ellenix.cf.actions.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestConsole;
import com.ellenix.cf.TestDB;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.cf.web.WebAppServer;
import com.fasterxml.jackson.databind.JsonNode;

import com.ellenix.cf.daemon.agent.TestAgent;
import com.ellenix.cf.rt.netcmd.NetCommandManager;
import com.ellenix.cf.rt.resources.diff.DiffTask;
import com.ellenix.express.server.helper.MessageHelper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


import jxl.Sheet;
import jxl.Workbook;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Resource work of the console through CheckOutInAction (CALL_TYPE), as a developer of a change request. */
@ExtendWith(WebAppServer.class)
class CheckOutInActionTest {

	static final String ACTION = "com.ellenix.cf.actions.resources.CheckOutInAction";
	static final long DEV = 101;
	static long nextId = 5000;

	TestConsole dev;
	long collectId;
	long instId;

	@BeforeEach
	void setUp() throws Exception {
		TestConsole.user(DEV, "dev1", "dev1");
		instId = TestConsole.changeRequest(DEV, "DEV");
		collectId = 20260101000000L + (nextId++);
		TestDB.repository(collectId, "rep" + collectId);
		dev = TestConsole.logIn("dev1", "dev1");
	}

	@AfterEach
	void tearDown() throws Exception {
		dev.close();
	}

	/** A resource of the repository at version 1.0 (rows and version file as the repository build writes them). */
	long resource(String spath, String sname, String source) throws Exception {
		long srcId = Long.parseLong(value("SELECT NVL(MAX(SRC_ID), 0) + 1 FROM CF_SRC"));
		TestDB.resource(srcId, collectId, spath, sname, source);
		TestDB.sql("INSERT INTO CF_RESOURCE_CR_MAP (INST_ID, RES_ID, USER_ID, CHG_TYPE, COMPLETE_TYPE, LAST_ACTION) VALUES (?, ?, ?, 'M', 'READY', 'C.ADD')",
				instId, srcId, DEV);
		return srcId;
	}

	/** The developer's server of the resource: the agent on loopback, a folder as target path (business location, system type T). */
	File devServer(long res) throws Exception {
		return devServer(res, "B");
	}

	/** The same with the export type of the location (B copy at check-out, L leave the server's file). */
	File devServer(long res, String exportType) throws Exception {
		TestAgent.start();
		File dir = Files.createTempDirectory("cf-devserver").toFile();
		long id = nextId++;
		TestDB.sql("INSERT INTO CF_CONNECT_INFO (CONNECT_ID, CONNECT_NAME, TARGET_IP, TARGET_PORT, CONNECT_TYPE, MACHINE_TYPE)"
				+ " VALUES (?, 'developer server', '127.0.0.1', ?, 'A', 'S')", id, TestAgent.conn().get("TARGET_PORT"));
		TestDB.sql("INSERT INTO CF_BIZ_LOC (BIZ_LOC_ID, COLLECT_ID, SYS_TYPE, CONNECT_ID, TARGET_PATH, EXPORT_TYPE) VALUES (?, ?, 'T', ?, ?, ?)",
				id, id, id, dir.getPath(), exportType);
		TestDB.sql("UPDATE CF_SRC SET DEPLOY_UNIT_ID = ? WHERE SRC_ID = ?", id, res);
		return dir;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static String value(String sql, Object... params) throws Exception {
		return TestDB.one(sql, params);
	}

	JsonNode call(String callType, String... pairs) throws Exception {
		String[] all = new String[pairs.length + 4];
		all[0] = "CALL_TYPE";
		all[1] = callType;
		all[2] = "INST_ID";
		all[3] = String.valueOf(instId);
		System.arraycopy(pairs, 0, all, 4, pairs.length);
		return dev.action(ACTION, all);
	}

	static Map<String, String> row(Object... pairs) {
		Map<String, String> row = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			row.put(pairs[i].toString(), pairs[i + 1].toString());
		}
		return row;
	}

	/** The call as a grid posts it: a JSON body with the rows in GRID_DATA. */
	JsonNode grid(String callType, Map<String, String> gridRow, String... pairs) throws Exception {
		Map<String, Object> body = new LinkedHashMap<>(row((Object[]) pairs));
		body.put("CALL_TYPE", callType);
		body.put("INST_ID", String.valueOf(instId));
		body.put("GRID_DATA", Arrays.asList(gridRow));
		return dev.actionJson(ACTION, body);
	}

	/** The check-out records the user's check-out and lock and stores the DOWNLOAD command for the helper. */
	@Test
	void checkOut() throws Exception {
		long res = resource("/src/", "A.java", "class A {}");
		JsonNode out = call("CHECK_OUT", "REQ_TYPE", "C", "IS_LOCK", "Y", "CHECK_RES_ID", String.valueOf(res));
		assertEquals(null, TestConsole.param(out, "ERROR_MESSAGE"), out.toString());
		HashMap cmd = NetCommandManager.getInstance().getCommand(TestConsole.param(out, "CMD_ID"));
		assertEquals("DOWNLOAD", cmd.get("CMD_TYPE"));
		CacheResultSet rows = (CacheResultSet) cmd.get("RESULT_LIST");
		assertTrue(rows.next());
		assertTrue(rows.getString("AddDataRow").contains("|RES_ID|#IN|" + res + "|#OUT|RES_NAME|#IN|A.java|"), rows.getString("AddDataRow"));
		assertEquals("1.0", value("SELECT VERSION_ID || '.' || DEV_VERSION_ID FROM CF_RESOURCE_LOG WHERE RES_ID = ? AND USER_ID = ? AND INST_ID = ?", res, DEV, instId));
		assertEquals(String.valueOf(DEV), value("SELECT USER_ID FROM CF_RESOURCE_LOCK WHERE RES_ID = ? AND INST_ID = ?", res, instId));
		assertEquals("CHK_OUT", value("SELECT COMPLETE_TYPE FROM CF_RESOURCE_CR_MAP WHERE RES_ID = ? AND INST_ID = ?", res, instId));
	}

	/** Refusals: a resource another user holds checked out with a lock, and a user whose step has no CHECK_OUT right. */
	@Test
	void checkOutRefusals() throws Exception {
		long res = resource("/src/", "B.java", "class B {}");
		long otherInst = TestConsole.changeRequest(1, "DEV");
		try (TestConsole admin = TestConsole.logIn("admin", "admin")) {
			JsonNode locked = admin.action(ACTION, "CALL_TYPE", "CHECK_OUT", "INST_ID", String.valueOf(otherInst), "REQ_TYPE", "C",
					"IS_LOCK", "Y", "CHECK_RES_ID", String.valueOf(res));
			assertEquals(null, TestConsole.param(locked, "ERROR_MESSAGE"), locked.toString());
		}
		JsonNode out = call("CHECK_OUT", "REQ_TYPE", "C", "IS_LOCK", "Y", "CHECK_RES_ID", String.valueOf(res));
		assertTrue(TestConsole.param(out, "ERROR_MESSAGE").contains("[" + otherInst + "][B.java][Administrator-admin]"), out.toString());
		assertEquals(null, value("SELECT RES_ID FROM CF_RESOURCE_LOG WHERE RES_ID = ? AND USER_ID = ?", res, DEV));

		long res2 = resource("/src/", "C.java", "class C {}");
		instId = TestConsole.changeRequest(DEV, "TEST");
		out = call("CHECK_OUT", "REQ_TYPE", "C", "IS_LOCK", "Y", "CHECK_RES_ID", String.valueOf(res2));
		assertEquals("[Error]:" + MessageHelper.getInstance().getMessage("B146", "ko-KR"), TestConsole.param(out, "ERROR_MESSAGE"));
		assertEquals(null, value("SELECT RES_ID FROM CF_RESOURCE_LOG WHERE RES_ID = ?", res2));
	}

	/** The cancel removes the check-out and its lock; the user's list shows the check-out, then the cancel. */
	@Test
	void cancelAndList() throws Exception {
		long res = resource("/src/", "D.java", "class D {}");
		call("CHECK_OUT", "REQ_TYPE", "C", "IS_LOCK", "Y", "CHECK_RES_ID", String.valueOf(res));
		JsonNode out = call("CHECK_OUT_CANCEL", "CHECK_RES_ID", String.valueOf(res));
		assertEquals(null, TestConsole.param(out, "ERROR_MESSAGE"), out.toString());
		assertEquals(null, value("SELECT RES_ID FROM CF_RESOURCE_LOG WHERE RES_ID = ?", res));
		assertEquals(null, value("SELECT RES_ID FROM CF_RESOURCE_LOCK WHERE RES_ID = ?", res));
		assertEquals("READY", value("SELECT COMPLETE_TYPE FROM CF_RESOURCE_CR_MAP WHERE RES_ID = ? AND INST_ID = ?", res, instId));

		JsonNode list = call("GET_CHECKOUTIN_LIST").get("GRID_DATA");
		assertEquals(2, list.size(), list.toString());
		assertEquals("C", list.get(0).get("CHECKOUTIN_TYPE").asText());
		assertEquals("O", list.get(1).get("CHECKOUTIN_TYPE").asText());
		assertEquals("/src/D.java", list.get(1).get("RES_PATH_NAME").asText());

		out = call("CHECK_OUT_CANCEL", "CHECK_RES_ID", String.valueOf(res));
		assertTrue(TestConsole.param(out, "ERROR_MESSAGE").contains("Resource ID [" + res + "]"), out.toString());
	}

	/** With the repository option SERVER_COPY_ON_CHKOUT_CANCEL (saved by the option update): the cancel writes the last version back. */
	@Test
	void cancelWritesTheLastVersionBack() throws Exception {
		long res = resource("/src/", "R.java", "class R {}");
		File file = new File(devServer(res), "src/R.java");
		HashMap option = new HashMap();
		option.put("COLLECT_ID", collectId);
		option.put("SAVE_TYPE", "OPTION");
		option.put("SERVER_COPY", "Y");
		option.put("SERVER_COPY_ON_CHKOUT_CANCEL", "Y");
		CFAppInit.getRepositoryManager().modifyRepository(option);
		call("CHECK_OUT_TO_SERVER", "REQ_TYPE", "C", "IS_LOCK", "Y", "CHECK_RES_ID", String.valueOf(res));
		Files.write(file.toPath(), "class R { int edited; }".getBytes(StandardCharsets.UTF_8));
		JsonNode out = call("CHECK_OUT_CANCEL", "CHECK_RES_ID", String.valueOf(res));
		assertEquals(null, TestConsole.param(out, "ERROR_MESSAGE"), out.toString());
		assertEquals("class R {}", read(file));
	}

	/** A discard marks the resource of the change request for deletion and locks it. */
	@Test
	void discard() throws Exception {
		long res = resource("/src/", "E.java", "class E {}");
		JsonNode out = call("DISCARD", "REQ_TYPE", "C", "CHECK_RES_ID", String.valueOf(res));
		assertEquals(null, TestConsole.param(out, "ERROR_MESSAGE"), out.toString());
		assertEquals("DISCARD D null", value("SELECT COMPLETE_TYPE || ' ' || CHG_TYPE || ' ' || NVL(TO_CHAR(VERSION_ID), 'null')"
				+ " FROM CF_RESOURCE_CR_MAP WHERE RES_ID = ? AND INST_ID = ?", res, instId));
		assertEquals(String.valueOf(DEV), value("SELECT USER_ID FROM CF_RESOURCE_LOCK WHERE RES_ID = ? AND INST_ID = ?", res, instId));
		assertEquals("P", value("SELECT CHECKOUTIN_TYPE FROM CF_CHECKOUTIN_HIST WHERE RES_ID = ?", res));
	}

	/** The resources of one developer go to another: his check-out is cancelled and the list row changes hands. */
	@Test
	void changeDeveloper() throws Exception {
		long res = resource("/src/", "F.java", "class F {}");
		long other = TestConsole.user(102, "dev2", "dev2");
		call("CHECK_OUT", "REQ_TYPE", "C", "IS_LOCK", "Y", "CHECK_RES_ID", String.valueOf(res));
		JsonNode out = grid("CHG_DEVELOPER", row("USER_ID", DEV, "RES_ID", res), "CHANGE_USER_ID", String.valueOf(other));
		assertEquals(null, TestConsole.param(out, "ERROR_MESSAGE"), out.toString());
		assertEquals(other + " READY C.ADD", value("SELECT USER_ID || ' ' || COMPLETE_TYPE || ' ' || LAST_ACTION FROM CF_RESOURCE_CR_MAP"
				+ " WHERE RES_ID = ? AND INST_ID = ?", res, instId));
		assertEquals(null, value("SELECT RES_ID FROM CF_RESOURCE_LOCK WHERE RES_ID = ?", res));
		assertEquals("O C D A", value("SELECT LISTAGG(CHECKOUTIN_TYPE, ' ') WITHIN GROUP (ORDER BY HIST_ID) FROM CF_CHECKOUTIN_HIST WHERE RES_ID = ?", res));
	}

	/**
	 * The check-out writes the source to the developer's server; the check-in reads it back as
	 * version 1.1 (queued for CM: SEND_VERSION_TYPE is MINOR by default); a check-out of the second newest version
	 * takes 1.0; the check-out of version 1.0 to the server writes the
	 * first source, the next check-out the new one;
	 * the rollback cancels that check-out and drops 1.1, so the check-out after it writes the first source again.
	 * The activity's VERSION_SYS_TYPE (T) makes each check-in and rollback set the change request's version-view row.
	 */
	@Test
	void checkInCycleOnTheDevelopersServer() throws Exception {
		long res = resource("/src/", "G.java", "class G { int v = 1; }");
		File file = new File(devServer(res), "src/G.java");
		TestDB.sql("INSERT INTO CF_WF_ACT_ATTR (ACT_ID, ACT_ATTR_NAME, ACT_ATTR_VALUE) VALUES (?, 'VERSION_SYS_TYPE', 'T')", 9000 + instId);
		String view = "SELECT VERSION_ID || '.' || DEV_VERSION_ID FROM CF_RESOURCE_VERSION_VIEW WHERE RES_ID = ? AND INST_ID = ? AND SYS_TYPE = 'T'";
		JsonNode out = call("CHECK_OUT_TO_SERVER", "REQ_TYPE", "C", "IS_LOCK", "Y", "CHECK_RES_ID", String.valueOf(res));
		assertEquals("DOWNLOAD_COMPLETE", TestConsole.param(out, "MESSAGE_NOTIFY"), out.toString());
		assertEquals("class G { int v = 1; }", read(file));

		Files.write(file.toPath(), "class G { int v = 2; }".getBytes(StandardCharsets.UTF_8));
		out = call("CHECKIN_AT_SERVER", "CHECK_RES_ID", res + "@" + collectId, "CHECKIN_COMMENT", "second");
		assertEquals("N", out.path("GRID_DATA").path(0).path("IS_CONFLICT").asText(), out.toString());
		assertEquals("1.1 second", value("SELECT VERSION_ID || '.' || DEV_VERSION_ID || ' ' || CHECKIN_COMMENT FROM CF_DEV_VERSION"
				+ " WHERE SRC_ID = ? AND IS_LAST = 'Y'", res));
		assertEquals("UPLOAD 1", value("SELECT COMPLETE_TYPE || ' ' || DEV_VERSION_ID FROM CF_RESOURCE_CR_MAP WHERE RES_ID = ? AND INST_ID = ?", res, instId));
		assertEquals(null, value("SELECT RES_ID FROM CF_RESOURCE_LOCK WHERE RES_ID = ?", res));
		assertEquals("1.1", value("SELECT VERSION_ID || '.' || DEV_VERSION_ID FROM CF_CM_TRANSFER WHERE RES_ID = ?", res));
		assertEquals("1.1", value(view, res, instId));

		call("CHECK_OUT", "REQ_TYPE", "C", "CHECK_RES_ID", String.valueOf(res), "CHECKOUT_VERSION_TYPE", "D", "CHECKOUT_VERSION_SEQ", "2");
		assertEquals("1.0", value("SELECT VERSION_ID || '.' || DEV_VERSION_ID FROM CF_RESOURCE_LOG WHERE RES_ID = ? AND USER_ID = ?", res, DEV));
		call("CHECK_OUT_VERSION_TO_SERVER", "RES_ID", String.valueOf(res), "VERSION_ID", "1", "DEV_VERSION_ID", "0");
		assertEquals("class G { int v = 1; }", read(file));
		call("CHECK_OUT_TO_SERVER", "REQ_TYPE", "C", "IS_LOCK", "Y", "CHECK_RES_ID", String.valueOf(res));
		assertEquals("class G { int v = 2; }", read(file));

		JsonNode out2 = grid("VERSION_ROLLBACK", row("COLLECT_ID", collectId, "RES_ID", res, "RES_PATH", "/src/", "RES_NAME", "G.java"));
		assertEquals(null, TestConsole.param(out2, "ERROR_MESSAGE"), out2.toString());
		assertEquals("1.0", value("SELECT VERSION_ID || '.' || DEV_VERSION_ID FROM CF_DEV_VERSION WHERE SRC_ID = ? AND IS_LAST = 'Y'", res));
		assertEquals("1", value("SELECT COUNT(*) FROM CF_DEV_VERSION WHERE SRC_ID = ?", res));
		assertEquals("C.VR", value("SELECT NVL(COMPLETE_TYPE, '') || LAST_ACTION FROM CF_RESOURCE_CR_MAP WHERE RES_ID = ? AND INST_ID = ?", res, instId));
		assertEquals(null, value(view, res, instId)); // no earlier check-in of the change request: its view row goes
		call("CHECK_OUT_TO_SERVER", "REQ_TYPE", "C", "IS_LOCK", "Y", "CHECK_RES_ID", String.valueOf(res));
		assertEquals("class G { int v = 1; }", read(file));

		String hangul = new String(new char[400]).replace('\0', '가'); // 400 chars, 1200 bytes in UTF-8
		for (int v = 3; v <= 4; v++) { // two check-ins: the rollback of the second gives the view the first back
			Files.write(file.toPath(), ("class G { int v = " + v + "; }").getBytes(StandardCharsets.UTF_8));
			call("CHECKIN_AT_SERVER", "CHECK_RES_ID", res + "@" + collectId, "CHECKIN_COMMENT", "v" + v + hangul);
			call("CHECK_OUT_TO_SERVER", "REQ_TYPE", "C", "IS_LOCK", "Y", "CHECK_RES_ID", String.valueOf(res));
		}
		assertEquals("1.2", value(view, res, instId));
		// the comment is cut to the column's 990 bytes
		assertEquals("v4" + hangul.substring(0, 329), value("SELECT CHECKIN_COMMENT FROM CF_DEV_VERSION WHERE SRC_ID = ? AND IS_LAST = 'Y'", res));
		out2 = grid("VERSION_ROLLBACK", row("COLLECT_ID", collectId, "RES_ID", res, "RES_PATH", "/src/", "RES_NAME", "G.java"));
		assertEquals(null, TestConsole.param(out2, "ERROR_MESSAGE"), out2.toString());
		assertEquals("1.1", value(view, res, instId));
	}

	/**
	 * With cp.integration.mode on (a copy of the config home), the check-in asks the source-quality
	 * results (SourceQualityChecker over SPGtoDAO): a failing result for the new source refuses it; once
	 * the result passes, the check-in goes through and uses the result up.
	 */
	@Test
	void checkInWithSourceQuality(@org.junit.jupiter.api.io.TempDir java.nio.file.Path tmp) throws Exception {
		long res = resource("/src/", "Q.java", "class Q {}");
		File file = new File(devServer(res), "src/Q.java");
		call("CHECK_OUT_TO_SERVER", "REQ_TYPE", "C", "IS_LOCK", "Y", "CHECK_RES_ID", String.valueOf(res));
		byte[] source = "class Q { int v; }".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), source);
		TestDB.sql("UPDATE CF_COLLECT_INFO SET CHK_SELFQTY = 'Y', SRC_QUALITY_LVL = 5 WHERE COLLECT_ID = ?", collectId);
		TestDB.sql("INSERT INTO GTO_CP_RESULT (PKG_CODE, REPOSITORY_ID, FILE_FULL_PATH, FILE_NAME, USER_ID, CHECK_SUM, NECESSARY, RECOMMAND1)"
				+ " VALUES ('CM', ?, '/src/', 'Q.java', ?, ?, '0', '2')", collectId, DEV, com.ellenix.cf.rt.file.FileManager.getChecksumValue(source));
		TestDB.sql("INSERT INTO GTO_CR_MAP (PKG_CODE, CR_ID, REPOSITORY_ID, FILE_FULL_PATH, FILE_NAME, USER_ID) VALUES ('CM', ?, ?, '/src/', 'Q.java', ?)",
				instId, collectId, DEV);
		String home = System.getProperty("jspeed.config.home");
		File on = tmp.resolve("config").toFile();
		org.apache.commons.io.FileUtils.copyDirectory(new File(home), on);
		Files.write(new File(on, "cf.options.properties").toPath(), "\ncp.integration.mode=on\n".getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.APPEND);
		System.setProperty("jspeed.config.home", on.getPath());
		try {
			JsonNode out = call("CHECKIN_AT_SERVER", "CHECK_RES_ID", res + "@" + collectId, "CHECKIN_COMMENT", "q");
			assertTrue(out.path("GRID_DATA").path(0).path("MESSAGE").asText().startsWith("[Error] /src/Q.java : "), out.toString());
			assertEquals("1.0", value("SELECT VERSION_ID || '.' || DEV_VERSION_ID FROM CF_DEV_VERSION WHERE SRC_ID = ? AND IS_LAST = 'Y'", res));

			TestDB.sql("UPDATE GTO_CP_RESULT SET RECOMMAND1 = '0' WHERE REPOSITORY_ID = ?", String.valueOf(collectId));
			out = call("CHECKIN_AT_SERVER", "CHECK_RES_ID", res + "@" + collectId, "CHECKIN_COMMENT", "q");
			assertEquals("Checked in.", out.path("GRID_DATA").path(0).path("MESSAGE").asText(), out.toString());
		} finally {
			System.setProperty("jspeed.config.home", home);
		}
		assertEquals("1.1", value("SELECT VERSION_ID || '.' || DEV_VERSION_ID FROM CF_DEV_VERSION WHERE SRC_ID = ? AND IS_LAST = 'Y'", res));
		assertEquals("0", value("SELECT COUNT(*) FROM GTO_CP_RESULT WHERE REPOSITORY_ID = ?", String.valueOf(collectId)));
		assertEquals("0", value("SELECT COUNT(*) FROM GTO_CR_MAP WHERE CR_ID = ?", String.valueOf(instId)));
	}

	/**
	 * A new file on the developer's server is checked in as a resource of the change request, not queued for
	 * CM while SEND_VERSION_TYPE is not MINOR; the pre-check then refuses its path.
	 */
	@Test
	void checkInNewAtServer() throws Exception {
		TestDB.sql("UPDATE JF_COMMON_CODE SET COMMON_NAME = 'MAJOR' WHERE GROUP_CODE = 'CM_INTERFACE' AND COMMON_CODE = 'SEND_VERSION_TYPE'");
		try {
			checkInNew();
		} finally {
			TestDB.sql("UPDATE JF_COMMON_CODE SET COMMON_NAME = 'MINOR' WHERE GROUP_CODE = 'CM_INTERFACE' AND COMMON_CODE = 'SEND_VERSION_TYPE'");
		}
	}

	void checkInNew() throws Exception {
		long old = resource("/src/", "H.java", "class H {}");
		File server = devServer(old);
		String unit = value("SELECT DEPLOY_UNIT_ID FROM CF_SRC WHERE SRC_ID = ?", old);
		File file = new File(server, "app/N.java");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "class N {}".getBytes(StandardCharsets.UTF_8));
		String[] where = { "COLLECT_ID", String.valueOf(collectId), "DEPLOY_UNIT_BASE_PATH", "/", "RES_PATH", "app", "RES_NAME", "N.java" };
		assertEquals(null, TestConsole.param(call("PRECHECK_CHECKIN_NEW", where), "ERROR_MESSAGE"));

		JsonNode out = call("CHECKIN_NEW_AT_SERVER", "COLLECT_ID", String.valueOf(collectId), "DEPLOY_UNIT_BASE_PATH", "/", "RES_PATH", "app",
				"RES_NAME", "N.java", "CHECK_RES_ID", "", "COLLECT_NAME", "rep", "PHYSICAL_COLLECT_ID", "", "REMOTE_PATH", server.getPath(),
				"TARGET_IP", "127.0.0.1", "TARGET_PORT", TestAgent.conn().get("TARGET_PORT").toString(), "MACHINE_TYPE", "S", "CONNECT_TYPE", "A",
				"FTP_ID", "", "FTP_PASSWORD", "", "CHKOUT_TARGET_PATH", "", "BIZ_ID", "", "DEPLOY_UNIT_ID", unit, "GROUP_ID", "");
		assertEquals("S", out.path("GRID_DATA").path(0).path("RESULT").asText(), out.toString());
		String res = value("SELECT SRC_ID FROM CF_SRC WHERE COLLECT_ID = ? AND SPATH = '/app/' AND SNAME = 'N.java'", collectId);
		assertEquals("N UPLOAD", value("SELECT CHG_TYPE || ' ' || COMPLETE_TYPE FROM CF_RESOURCE_CR_MAP WHERE RES_ID = ? AND INST_ID = ?", res, instId));
		assertEquals("1.0", value("SELECT VERSION_ID || '.' || DEV_VERSION_ID FROM CF_DEV_VERSION WHERE SRC_ID = ? AND IS_LAST = 'Y'", res));
		assertEquals("class N {}", read(new File("target/cf/devrep/" + collectId + "/app/N.java.1.0")));
		assertEquals("0", value("SELECT COUNT(*) FROM CF_CM_TRANSFER WHERE RES_ID = ?", res));

		out = call("PRECHECK_CHECKIN_NEW", where);
		assertEquals("[Error]:" + MessageHelper.getInstance().getMessage("B152", "ko-KR"), TestConsole.param(out, "ERROR_MESSAGE"));
	}

	/**
	 * Check-out and check-in in one step, by path: an existing resource (its location leaves the server's
	 * file at check-out) gets the server's file as 1.1; a path with no resource becomes one, of the deploy unit
	 * mapped to its base path, with the server's file (AUTO_CHECK_OUT_IN and CHECKIN_ONE_PATH).
	 */
	@Test
	void oneStepCheckOutIn() throws Exception {
		long res = resource("/src/", "K.java", "class K {}");
		File server = devServer(res, "L");
		File file = new File(server, "src/K.java");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "class K { int k; }".getBytes(StandardCharsets.UTF_8));
		JsonNode out = call("AUTO_CHECK_OUT_IN", "REQ_TYPE", "C", "COLLECT_ID", String.valueOf(collectId), "CHECK_RES_PATHS", "/src/",
				"CHECK_RES_NAMES", "K.java");
		assertEquals("K.java", out.path("GRID_DATA").path(0).path("RES_NAME").asText(), out.toString());
		assertEquals("1.1", value("SELECT VERSION_ID || '.' || DEV_VERSION_ID FROM CF_DEV_VERSION WHERE SRC_ID = ? AND IS_LAST = 'Y'", res));
		assertEquals("class K { int k; }", read(new File("target/cf/devrep/" + collectId + "/src/K.java.1.1")));

		// a path with no resource: it becomes one of the deploy unit whose base path holds it, then is checked in from the server
		String unit = value("SELECT DEPLOY_UNIT_ID FROM CF_SRC WHERE SRC_ID = ?", res);
		TestDB.sql("INSERT INTO CF_DEPLOY_UNIT_COLLECT_MAP (DEPLOY_UNIT_ID, COLLECT_ID, BASE_PATH) VALUES (?, ?, '/')", unit, collectId);
		Files.write(new File(server, "src/M.java").toPath(), "class M {}".getBytes(StandardCharsets.UTF_8));
		out = call("AUTO_CHECK_OUT_IN", "REQ_TYPE", "C", "COLLECT_ID", String.valueOf(collectId), "CHECK_RES_PATHS", "/src/",
				"CHECK_RES_NAMES", "M.java");
		String m = value("SELECT SRC_ID FROM CF_SRC WHERE COLLECT_ID = ? AND SPATH = '/src/' AND SNAME = 'M.java'", collectId);
		assertEquals(unit, value("SELECT DEPLOY_UNIT_ID FROM CF_SRC WHERE SRC_ID = ?", m), out.toString());
		assertEquals("class M {}", read(new File("target/cf/devrep/" + collectId + "/src/M.java."
				+ value("SELECT VERSION_ID || '.' || DEV_VERSION_ID FROM CF_DEV_VERSION WHERE SRC_ID = ? AND IS_LAST = 'Y'", m))));

		new File(server, "app2").mkdirs();
		Files.write(new File(server, "app2/P.java").toPath(), "class P {}".getBytes(StandardCharsets.UTF_8));
		out = call("CHECKIN_ONE_PATH", "COLLECT_ID", String.valueOf(collectId), "DEPLOY_UNIT_BASE_PATH", "/", "RES_PATH", "app2",
				"RES_NAME", "P.java", "CHECK_RES_ID", "", "COLLECT_NAME", "rep", "PHYSICAL_COLLECT_ID", "", "REMOTE_PATH", server.getPath(),
				"TARGET_IP", "127.0.0.1", "TARGET_PORT", TestAgent.conn().get("TARGET_PORT").toString(), "MACHINE_TYPE", "S", "CONNECT_TYPE", "A",
				"FTP_ID", "", "FTP_PASSWORD", "", "CHKOUT_TARGET_PATH", "", "BIZ_ID", "",
				"DEPLOY_UNIT_ID", value("SELECT DEPLOY_UNIT_ID FROM CF_SRC WHERE SRC_ID = ?", res), "GROUP_ID", "");
		assertEquals("S", out.path("GRID_DATA").path(0).path("RESULT").asText(), out.toString());
		String p = value("SELECT SRC_ID FROM CF_SRC WHERE COLLECT_ID = ? AND SPATH = '/app2/' AND SNAME = 'P.java'", collectId);
		assertEquals("N UPLOAD", value("SELECT CHG_TYPE || ' ' || COMPLETE_TYPE FROM CF_RESOURCE_CR_MAP WHERE RES_ID = ? AND INST_ID = ?", p, instId));
		assertEquals("class P {}", read(new File("target/cf/devrep/" + collectId + "/app2/P.java.1.0")));
	}

	/**
	 * DiffTask: after a check-in the report of the change request compares version 1.1 with the production
	 * version 1.0 (version view R): the xls shows the changed line, the line counts are stored, a binary resource is
	 * left out. Under MAJOR_VERSION_UP_YN Y the last major version is the production one.
	 */
	@Test
	void diffReport() throws Exception {
		long res = resource("/src/", "K.java", "class K {\n int v = 1;\n}\n");
		File file = new File(devServer(res), "src/K.java");
		call("CHECK_OUT_TO_SERVER", "REQ_TYPE", "C", "IS_LOCK", "Y", "CHECK_RES_ID", String.valueOf(res));
		Files.write(file.toPath(), "class K {\n int v = 2;\n}\n".getBytes(StandardCharsets.UTF_8));
		call("CHECKIN_AT_SERVER", "CHECK_RES_ID", res + "@" + collectId, "CHECKIN_COMMENT", "two");
		TestDB.sql("UPDATE CF_DEV_VERSION SET CHECK_SUM = 'first' WHERE SRC_ID = ? AND DEV_VERSION_ID = 0", res);
		TestDB.sql("INSERT INTO CF_RESOURCE_VERSION_VIEW (SYS_TYPE, RES_ID, INST_ID, VERSION_ID, DEV_VERSION_ID, VUID) VALUES ('R', ?, 0, 1, 0, 1)", res);
		long bin = resource("/lib/", "k.bin", "\u0000\u0001");
		TestDB.sql("UPDATE CF_SRC SET MIME_TYPE = 'application/octet-stream' WHERE SRC_ID = ?", bin);
		TestDB.sql("UPDATE CF_RESOURCE_CR_MAP SET VERSION_ID = 1, DEV_VERSION_ID = 0 WHERE RES_ID = ?", bin);

		HashMap task = new HashMap();
		task.put("INST_ID", instId);
		task.put("SESS_LANG_TYPE", "ko-KR");
		new DiffTask(task).run();
		assertEquals("A S", task.get("STATUS") + " " + task.get("RESULT"));
		assertEquals("1.1 1.0 4 0 1 0", value("SELECT VERSION_ID || '.' || DEV_VERSION_ID || ' ' || REAL_VERSION_ID || '.' || REAL_DEV_VERSION_ID"
				+ " || ' ' || TOT_LOC || ' ' || ADD_LOC || ' ' || CHG_LOC || ' ' || DEL_LOC FROM CF_RESOURCE_LOC WHERE INST_ID = ? AND RES_ID = ?", instId, res));
		assertEquals(null, value("SELECT RES_ID FROM CF_RESOURCE_LOC WHERE RES_ID = ?", bin));
		Workbook xls = Workbook.getWorkbook(new File("target/cf/diff/COMPARE_LIST/" + instId + ".xls"));
		Sheet sheet = xls.getSheet(0);
		assertEquals(3, sheet.getRows());
		assertEquals("/src/K.java||||1.1|1.0", String.join("|", cells(sheet, 1)));
		assertEquals("||2|Changed|int v = 2;|int v = 1;", String.join("|", cells(sheet, 2)));
		xls.close();

		TestDB.sql("DELETE FROM CF_RESOURCE_VERSION_VIEW WHERE RES_ID = ?", res);
		TestDB.sql("MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME) KEY (GROUP_CODE, COMMON_CODE) VALUES ('CF_OPTIONS', 'MAJOR_VERSION_UP_YN', 'Y')");
		try {
			task.put("MAKE_DIFF_FILE", "N");
			new DiffTask(task).run();
		} finally {
			TestDB.sql("DELETE FROM JF_COMMON_CODE WHERE GROUP_CODE = 'CF_OPTIONS' AND COMMON_CODE = 'MAJOR_VERSION_UP_YN'");
		}
		assertEquals("1.0 4 0 1 0", value("SELECT REAL_VERSION_ID || '.' || REAL_DEV_VERSION_ID || ' ' || TOT_LOC || ' ' || ADD_LOC || ' ' || CHG_LOC"
				+ " || ' ' || DEL_LOC FROM CF_RESOURCE_LOC WHERE INST_ID = ? AND RES_ID = ?", instId, res));

		// more changed lines than an xls sheet holds: the resource's comparison fails and saves no partial counts
		call("CHECK_OUT_TO_SERVER", "REQ_TYPE", "C", "IS_LOCK", "Y", "CHECK_RES_ID", String.valueOf(res));
		Files.write(file.toPath(), ("class K {\n int v = 2;\n}\n" + String.join("", java.util.Collections.nCopies(70000, "//\n"))).getBytes(StandardCharsets.UTF_8));
		call("CHECKIN_AT_SERVER", "CHECK_RES_ID", res + "@" + collectId, "CHECKIN_COMMENT", "long");
		TestDB.sql("INSERT INTO CF_RESOURCE_VERSION_VIEW (SYS_TYPE, RES_ID, INST_ID, VERSION_ID, DEV_VERSION_ID, VUID) VALUES ('R', ?, 0, 1, 0, 1)", res);
		task.remove("MAKE_DIFF_FILE");
		new DiffTask(task).run();
		assertNull(value("SELECT ADD_LOC FROM CF_RESOURCE_LOC WHERE INST_ID = ? AND RES_ID = ?", instId, res));
	}

	static String[] cells(Sheet sheet, int row) {
		String[] out = new String[sheet.getColumns()];
		for (int c = 0; c < out.length; c++) out[c] = sheet.getCell(c, row).getContents();
		return out;
	}
}
