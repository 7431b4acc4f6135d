package com.ellenix.cf.actions.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestConsole;
import com.ellenix.cf.TestDB;
import com.ellenix.cf.rt.netcmd.NetCommandDAO;
import com.ellenix.cf.rt.netcmd.NetCommandManager;
import com.ellenix.cf.security.TokenManager;
import com.ellenix.cf.web.WebAppServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;

import org.apache.axis.AxisFault;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The browser stores a net command, the desktop helper fetches it once by CMD_ID. */
@ExtendWith(WebAppServer.class)
class NetCommandTest {

	private DesktopHelper helper;

	@BeforeEach
	void open() throws Exception {
		helper = new DesktopHelper();
	}

	@AfterEach
	void close() throws Exception {
		helper.stop();
	}

	/**
	 * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put((String) pairs[i], pairs[i + 1]);
		}
		return m;
	}

	/**
	 * UPLOAD_V2: the developer's list of the request (the selected grid rows marked), the action
	 * names and the repositories for the helper; LCOMPARE gives the same list with nothing selected.
	 */
	@Test
	void uploadCommandCarriesTheDevelopmentList() throws Exception {
		TestConsole.user(131, "dev31", "dev31");
		String instId = String.valueOf(TestConsole.changeRequest(131, "DEV"));
		String res = DesktopHelper.resource(20261201000041L, "/src/", "Cmd.java", "class Cmd {}");
		// Puts Cmd.java on dev31's list so that the command carries one row.
		TestDB.sql("INSERT INTO CF_RESOURCE_CR_MAP (INST_ID, RES_ID, USER_ID, CHG_TYPE, COMPLETE_TYPE, LAST_ACTION) VALUES (?, ?, 131, 'M', 'READY', 'C.ADD')", instId, res);
		DesktopHelper dev = new DesktopHelper("dev31", "dev31");
		try {
			// Sending this row in GRID_DATA marks it as selected in the command.
			Map<String, Object> row = map("RES_ID", res);
			JsonNode inserted = dev.console("CommandInsertAction", map("CMD_TYPE", "UPLOAD_V2", "INST_ID", instId, "TASK_ID", instId,
					"GRID_DATA", java.util.Arrays.asList(row)));
			// Success is a null ERROR_MESSAGE; the CMD_ID is read from the same answer.
			assertNull(DesktopHelper.param(inserted, "ERROR_MESSAGE"), inserted.toString());
			String cmdId = DesktopHelper.param(inserted, "CMD_ID");
			JsonNode out = dev.soap("FetchCommandAction", map("CMD_ID", cmdId));
			JsonNode cmd = out.get("RESULT").get(0);
			assertEquals("com.ellenix.cf.actions.resources.MultiResourceUploadV2Action", cmd.get("UploadAction").asText());
			assertEquals(instId, cmd.get("INST_ID").asText());
			String listRow = out.get("RESULT_LIST").get(0).get("ADDDATAROW").asText();
			// ADDDATAROW joins key|#IN|value pairs with |#OUT|, and starts with _RES_ID, _CHG_TYPE
			// and _INST_ID in that order.
			assertTrue(listRow.startsWith("_RES_ID|#IN|" + res + "|#OUT|_CHG_TYPE|#IN|M|#OUT|_INST_ID|#IN|" + instId), listRow);
			// _IS_SELECT comes last and is Y because the row was sent in GRID_DATA.
			assertTrue(listRow.contains("|#OUT|FULLPATH|#IN|/src/Cmd.java|") && listRow.endsWith("|#OUT|_IS_SELECT|#IN|Y"), listRow);
			assertEquals(4, out.get("SYNC_RESULT_CODE").size());
			boolean listed = false;
			// COLLECT_LIST may hold other repositories; this one only has to be among them.
			for (JsonNode c : out.get("COLLECT_LIST")) {
				listed |= "20261201000041".equals(c.get("COLLECT_ID").asText());
			}
			assertTrue(listed, out.get("COLLECT_LIST").toString());

			// Without GRID_DATA, the same row comes back with _IS_SELECT N.
			cmdId = DesktopHelper.param(dev.console("CommandInsertAction", map("CMD_TYPE", "LCOMPARE", "INST_ID", instId, "TASK_ID", instId)), "CMD_ID");
			listRow = dev.soap("FetchCommandAction", map("CMD_ID", cmdId)).get("RESULT_LIST").get(0).get("ADDDATAROW").asText();
			assertTrue(listRow.endsWith("|#OUT|_IS_SELECT|#IN|N"), listRow);
		} finally {
			dev.stop();
		}
	}

	/**
	 * SETPATH: the repositories for the helper's local folders and the default folder; the helper
	 * fetches the command through the SOAP endpoint, and a second fetch of the CMD_ID finds nothing.
	 */
	@Test
	void setPathCommandIsFetchedOnce() throws Exception {
		TestDB.sql("MERGE INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME, WS_PRJ_NAME, USE_YN) KEY (COLLECT_ID) VALUES (20261201000001, 'app', 'appws', 'Y')");
		// The default folder is a common code under CF_OPTIONS; it is deleted in finally.
		TestDB.sql("MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME) KEY (GROUP_CODE, COMMON_CODE) VALUES ('CF_OPTIONS', 'DEFAULT_LOCALDOWN_PATH', 'C:/cf/work')");
		try {
			String cmdId = DesktopHelper.param(helper.console("CommandInsertAction", map("CMD_TYPE", "SETPATH")), "CMD_ID");
			JsonNode out = helper.soap("FetchCommandAction", map("CMD_ID", cmdId));
			JsonNode cmd = out.get("RESULT").get(0);
			assertEquals("SETPATH", cmd.get("CMD_TYPE").asText());
			// Stored with forward slashes, sent with backslashes: C:/cf/work becomes C:\cf\work.
			assertEquals("C:\\cf\\work", cmd.get("DEFAULT_LOCALDOWN_PATH").asText());
			JsonNode repository = out.get("RESULT_LIST").get(0);
			assertEquals("20261201000001", repository.get("COLLECT_ID").asText());
			assertEquals("appws", repository.get("WS_PRJ_NAME").asText());

			// The first fetch consumed the command, so this fetch gets a null row.
			assertTrue(helper.soap("FetchCommandAction", map("CMD_ID", cmdId)).get("RESULT").get(0).isNull());
		} finally {
			TestDB.sql("DELETE FROM JF_COMMON_CODE WHERE GROUP_CODE = 'CF_OPTIONS' AND COMMON_CODE = 'DEFAULT_LOCALDOWN_PATH'");
		}
	}

	/** The endpoint has the console's session check: without the session the fetch is refused and the command stays. */
	@Test
	void endpointNeedsTheSession() throws Exception {
		String cmdId = DesktopHelper.param(helper.console("CommandInsertAction", map("CMD_TYPE", "SETPATH")), "CMD_ID");
		// Dropping the cookies makes the next SOAP call go out without the console session.
		helper.browser.getCookieStore().removeAll();
		assertThrows(AxisFault.class, () -> helper.soap("FetchCommandAction", map("CMD_ID", cmdId)));
		// The refused fetch did not consume the command.
		assertEquals("SETPATH", NetCommandManager.getInstance().getCommand(cmdId).get("CMD_TYPE"));
	}

	/** RUN_CFGEAR hands the helper the session user's token; the command has no grid keys. */
	@Test
	void runCfgearCommandCarriesTheToken() throws Exception {
		String cmdId = DesktopHelper.param(helper.console("CommandInsertAction", map("CMD_TYPE", "RUN_CFGEAR")), "CMD_ID");
		JsonNode cmd = helper.soap("FetchCommandAction", map("CMD_ID", cmdId)).get("RESULT").get(0);
		assertEquals("RUN_CFGEAR", cmd.get("CMD_TYPE").asText());
		// The default DesktopHelper runs as admin, so the token is admin's.
		assertEquals("admin", cmd.get("LOGIN_ID").asText());
		// The command's SESSION_ID only has to be a prefix of the helper's session id.
		assertTrue(helper.sessionId().startsWith(cmd.get("SESSION_ID").asText()));
		HashMap login = new HashMap();
		login.put("LOGIN_ID", "admin");
		CacheResultSet token = TokenManager.getToken(login);
		assertTrue(token.next());
		assertEquals(token.getString("TOKEN"), cmd.get("USER_AUTH_TOKEN").asText());
	}

	/** With was.clustering on the command sits in CF_NET_COMMAND: the first read consumes it. */
	@Test
	void storedCommandIsReadOnce() throws Exception {
		HashMap cmd = new HashMap();
		cmd.put("CMD_TYPE", "SETPATH");
		// Uses the DAO directly with the fixed id c1, not through NetCommandManager.
		new NetCommandDAO().insert("c1", cmd);
		assertEquals("SETPATH", new NetCommandDAO().select("c1").get("CMD_TYPE"));
		// The first select removed the row, so a second one finds nothing.
		assertNull(new NetCommandDAO().select("c1"));
	}
}
