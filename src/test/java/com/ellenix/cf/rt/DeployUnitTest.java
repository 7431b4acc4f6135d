package com.ellenix.cf.rt;

import static com.ellenix.cf.rt.AdminMasterDataTest.map;
import static com.ellenix.cf.rt.AdminMasterDataTest.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.rt.deploy.IDeployUnitManager;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.cf.web.WebAppServer;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * A deploy unit kept through the DeployUnitManager bean: its collects and filters mark the
 * sources it deploys, its business location and build script are saved with it, each change leaves
 * a version, and two locations of one system and path on the same server are refused.
 */
@ExtendWith(WebAppServer.class)
class DeployUnitTest {

	/**
	 * One collect id is shared by the unit's collect, its filter and the source rows below.
	 */
	private static final String COLLECT = "20261218000001";

	private static String[] a(String... v) {
		return v;
	}

	/** The unit as the admin screen sends it: one location on a connection, one build script there. */
	private static HashMap unit(String name, String[] connects) {
		// One location per connection, each with system T and path /app. Two connections on one
		// address therefore make the refused case.
		int n = connects.length;
		String[] empty = new String[n], sys = new String[n], path = new String[n];
		for (int i = 0; i < n; i++) {
			empty[i] = "";
			sys[i] = "T";
			path[i] = "/app";
		}
		// BIZ_LOC_ID gets its own copy, so a write into it leaves the other empty columns empty.
		// SCRIPT_BIZ_LOC joins an empty first field, the system, the connection and the path with
		// '|', matching the first location.
		return map("DEPLOY_UNIT_NAME", name, "USER_ID", "1", "LANG_CD", "en",
				"COLLECT_ID", a(COLLECT), "BASE_PATH", a("src/"), "FILTER_CODE", a("N"), "FILTER_STRING", a("**.class"), "FILTER_COLLECT_ID", a(COLLECT),
				"BIZ_LOC_ID", empty.clone(), "SYS_TYPE", sys, "SYS_LOC_TYPE", empty, "CONNECT_ID", connects, "TARGET_PATH", path,
				"DEPLOY_TYPE", empty, "ENCODING", empty, "BIZ_LOC_NM", empty, "BIZ_LOC_CD", empty, "BIZ_LOC_DESC", empty,
				"BACKUP_CONNECT_ID", empty, "BACKUP_TARGET_PATH", empty, "CHKOUTIN_CONNECT_ID", empty, "CHKOUTIN_TARGET_PATH", empty,
				"USE_TYPE", empty, "BIZ_LOC_DISCARD_REMOVE_YN", empty,
				"BUILD_ID", a(""), "SCRIPT_ALL_SCRIPT_ID", a(""), "SCRIPT_CONNECT_ID", a(connects[0]), "SCRIPT_BIZ_LOC", a("|T|" + connects[0] + "|/app"));
	}

	@Test
	void aDeployUnitIsCreatedChangedAndDeletedWithItsVersions() throws Exception {
		TestDB.sql("MERGE INTO CF_CONNECT_INFO (CONNECT_ID, CONNECT_NAME, TARGET_IP, TARGET_PORT, CONNECT_TYPE, MACHINE_TYPE) KEY (CONNECT_ID)"
				+ " VALUES (18403, 'web a', '127.0.0.1', '30501', 'A', 'S'), (18404, 'web b', '127.0.0.1', '30502', 'A', 'S')");
		TestDB.sql("MERGE INTO CF_SRC (SRC_ID, COLLECT_ID, SPATH, SNAME) KEY (SRC_ID)"
				+ " VALUES (18481, ?, '/src/app/', 'A.java'), (18482, ?, '/src/app/', 'A.class')", COLLECT, COLLECT);
		IDeployUnitManager units = CFAppInit.getDeployUnitManager();

		// the same system and path twice on one server address is refused, and nothing is kept
		Exception e = assertThrows(Exception.class, () -> units.createDeployUnit(unit("twice", a("18403", "18404"))));
		// The message names the address and system_path, here "T_/app".
		assertEquals("Server 127.0.0.1 is set twice for T_/app.", e.getMessage());
		assertEquals("0", one("SELECT COUNT(*) FROM CF_DEPLOY_UNIT WHERE DEPLOY_UNIT_NAME = 'twice'"));

		HashMap in = unit("billing web", a("18403"));
		// Filter code and filter string are joined with '^'. Only the string "*.tmp" is stored as
		// FILTER_STRING.
		in.put("BIZ_LOC_FILTER_ALL", a("N^*.tmp"));
		String id = units.createDeployUnit(in);
		HashMap found = units.findDeployUnit(map("DEPLOY_UNIT_ID", id));
		assertEquals("billing web", ((HashMap) found.get("INFO")).get("DEPLOY_UNIT_NAME"));
		// "src/" is read back as "/src": a leading slash is added and the trailing one dropped.
		assertEquals("/src", ((HashMap) ((List) found.get("COLLECT")).get(0)).get("BASE_PATH"));
		assertEquals(1, ((List) found.get("FILTER")).size());
		// SPATH "/src/app/" minus the base path "/src" gives DEPLOY_SPATH "/app/". The "N" filter
		// on "**.class" leaves A.class without a deploy unit.
		assertEquals("/app/", one("SELECT DEPLOY_SPATH FROM CF_SRC WHERE SRC_ID = 18481 AND DEPLOY_UNIT_ID = ?", id));
		assertNull(one("SELECT DEPLOY_UNIT_ID FROM CF_SRC WHERE SRC_ID = 18482"));
		// The location's COLLECT_ID holds the deploy unit id.
		String locId = one("SELECT BIZ_LOC_ID FROM CF_BIZ_LOC WHERE COLLECT_ID = ?", id);
		assertEquals("18403", one("SELECT CONNECT_ID FROM CF_BUILD WHERE BIZ_LOC_ID = ?", locId));
		assertEquals("*.tmp", one("SELECT FILTER_STRING FROM CF_BIZ_LOC_FILTER WHERE BIZ_LOC_ID = ?", locId));
		assertEquals("CREATE", one("SELECT CHG_TYPE FROM CF_DEPLOY_UNIT_VER_HIST WHERE DEPLOY_UNIT_ID = ? AND DEPLOY_UNIT_VER = 1", id));

		HashMap change = unit("billing web 2", a("18403"));
		change.put("DEPLOY_UNIT_ID", id);
		change.put("SAVE_TYPE", "ALL");
		change.put("BIZ_LOC_ID", a(locId));
		change.put("BIZ_LOC_FILTER_ALL", a("Y^*.java"));
		// An empty BUILD_ID array removes the location's build, as the count of 0 below shows.
		change.put("BUILD_ID", new String[0]);
		units.modifyDeployUnit(change);
		assertEquals("billing web 2", one("SELECT DEPLOY_UNIT_NAME FROM CF_DEPLOY_UNIT WHERE DEPLOY_UNIT_ID = ?", id));
		assertEquals("*.java", one("SELECT FILTER_STRING FROM CF_BIZ_LOC_FILTER WHERE BIZ_LOC_ID = ?", locId));
		assertEquals("0", one("SELECT COUNT(*) FROM CF_BUILD WHERE BIZ_LOC_ID = ?", locId));
		// The modify is version 2. Its before content is JSON holding the old name.
		assertTrue(one("SELECT VER_CONTENT_BEFORE FROM CF_DEPLOY_UNIT_VER_HIST WHERE DEPLOY_UNIT_ID = ? AND CHG_TYPE = 'MODIFY'", id).contains("\"DEPLOY_UNIT_NAME\":\"billing web\""));

		units.deleteDeployUnit(map("DEPLOY_UNIT_ID", id, "LANG_CD", "en"));
		assertEquals("0", one("SELECT COUNT(*) FROM CF_BIZ_LOC WHERE COLLECT_ID = ?", id));
		assertNull(one("SELECT DEPLOY_UNIT_ID FROM CF_SRC WHERE SRC_ID = 18481"));
		// Create, modify and delete make versions 1, 2 and 3.
		assertEquals("DELETE", one("SELECT CHG_TYPE FROM CF_DEPLOY_UNIT_VER_HIST WHERE DEPLOY_UNIT_ID = ? AND DEPLOY_UNIT_VER = 3", id));
	}
}
