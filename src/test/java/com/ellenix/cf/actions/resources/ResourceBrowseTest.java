package com.ellenix.cf.actions.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellenix.cf.TestConsole;
import com.ellenix.cf.TestDB;
import com.ellenix.cf.web.WebAppServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The repository tree, the version list and the family of a repository in the console. */
@ExtendWith(WebAppServer.class)
class ResourceBrowseTest {

	static final long REP = 20260202000001L;
	static final long BRANCH = 20260202000002L;
	static TestConsole admin;

	/**
	 * The rows are inserted once for the whole class; the tests only read them.
	 */
	@BeforeAll
	static void repository() throws Exception {
		TestDB.sql("INSERT INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME, DSCD, REP_TYPE) VALUES (?, 'browse', 'CF', 'D')", REP);
		// PAR_COLLECT_ID ties the branch to REP; collectFamily expects the branch as the second
		// row.
		TestDB.sql("INSERT INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME, DSCD, REP_TYPE, PAR_COLLECT_ID) VALUES (?, 'browse-branch', 'BR', 'D', ?)", BRANCH, REP);
		String[][] files = { { "/src/main/", "A.java" }, { "/src/main/", "B.java" }, { "/doc/", "R.md" } };
		for (int i = 0; i < files.length; i++) {
			// Ids run from 7000 to 7002. DEV_VERSION_ID i gives versions 1.0, 1.1 and 1.2, so
			// B.java is at 1.1.
			long id = 7000 + i;
			TestDB.sql("INSERT INTO CF_SRC (SRC_ID, COLLECT_ID, SPATH, SNAME) VALUES (?, ?, ?, ?)", id, REP, files[i][0], files[i][1]);
			TestDB.sql("INSERT INTO CF_DEV_VERSION (SRC_ID, VERSION_ID, DEV_VERSION_ID, VUID, IS_LAST, USER_ID, CHECKIN_DT, CHECKIN_COMMENT)"
					+ " VALUES (?, 1, ?, 1, 'Y', 1, '20260202000000', 'created')", id, i);
		}
		admin = TestConsole.logIn("admin", "admin");
	}

	@AfterAll
	static void close() throws Exception {
		admin.close();
	}

	static String texts(JsonNode nodes) {
		StringBuilder sb = new StringBuilder();
		for (JsonNode n : nodes) {
			// Each node becomes id=text, with "+" when it has children, e.g.
			// 20260202000001/src=src+.
			sb.append(n.get("id").asText()).append('=').append(n.get("text").asText()).append(n.get("children").asBoolean() ? "+ " : " ");
		}
		return sb.toString().trim();
	}

	/** ResourceDirTreeAction: repositories with their resource count, then the folders under a node. */
	@Test
	void directoryTree() throws Exception {
		String action = "com.ellenix.cf.actions.resources.ResourceDirTreeAction";
		JsonNode top = admin.action(action, "RESOURCE_COLLECT_IDS", String.valueOf(REP));
		// "(3)" is the number of resources in the repository.
		assertEquals(REP + "=browse (3)+", texts(top.get("GRID_DATA")), top.toString());
		// Folder ids are the repository id plus the path without its trailing slash; doc is listed
		// before src.
		assertEquals(REP + "/doc=doc+ " + REP + "/src=src+", texts(admin.action(action, "ID", String.valueOf(REP)).get("GRID_DATA")));
		assertEquals(REP + "/src/main=main+", texts(admin.action(action, "ID", REP + "/src").get("GRID_DATA")));
	}

	/** ResourceVersionListAction: the last versions of a folder, filtered by name, with the count. */
	@Test
	void versionList() throws Exception {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("COLLECT_ID", String.valueOf(REP));
		body.put("SPATH", "/src/");
		body.put("VIEWVERSIONTYPE", "D");
		// The SUMMARY with TOTAL_COUNT is only asked for through this flag.
		body.put("_INCLUDE_SUMMARY", "Y");
		Map<String, String> filter = new HashMap<>();
		// The filter is on the name. B.java lives in /src/main/, yet it is found under SPATH
		// /src/.
		filter.put("RES_NAME", "B");
		body.put("FILTER", filter);
		JsonNode out = admin.actionJson("com.ellenix.cf.actions.resources.ResourceVersionListAction", body);
		assertEquals(1, out.get("SUMMARY").get("TOTAL_COUNT").asInt(), out.toString());
		JsonNode row = out.get("GRID_DATA").get(0);
		assertEquals("B.java 1.1", row.get("RES_NAME").asText() + " " + row.get("VERSION_ID").asText() + "." + row.get("DEV_VERSION_ID").asText());
	}

	/** GetCollectFamilyAction: the repository and the branch made from it. */
	@Test
	void collectFamily() throws Exception {
		JsonNode rows = admin.action("com.ellenix.cf.actions.resources.GetCollectFamilyAction", "COLLECT_ID", String.valueOf(REP)).get("RESULT");
		assertEquals(2, rows.size(), rows.toString());
		// Row 0 is the repository itself and row 1 the branch.
		assertEquals("browse-branch", rows.get(1).get("COLLECT_NAME").asText());
	}
}
