package com.ellenix.cf.rt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.interfaces.attach.DefaultAttachValid;
import com.ellenix.cf.rt.biz.BizManager;
import com.ellenix.cf.rt.biz.loc.BizLocMgr;
import com.ellenix.cf.rt.biz.mapping.CollectBizMapManager;
import com.ellenix.cf.rt.build.BuildManager;
import com.ellenix.cf.rt.script.AllScriptMgr;
import com.ellenix.cf.util.AttachFileHelper;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.MenuHelper;
import com.ellenix.cf.rt.module.IModuleMgr;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.cf.web.services.CollectService;
import com.ellenix.cf.web.services.ConfigService;
import com.ellenix.cf.web.services.FileService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.http.AttachFileDataSource;
import jspeed.base.http.MultipartRequest;
import jspeed.base.jdbc.CacheResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPart;

/**
 * The master data the admin screens keep, through their managers and services in the running
 * web application.
 */
@ExtendWith(WebAppServer.class)
class AdminMasterDataTest {

	/** An ATTACH_VALID_CLASS that refuses every file. */
	public static class RefuseAll extends DefaultAttachValid {
		/**
		 * Any call throws, so every upload is refused. The message names the first file and is
		 * matched exactly by the test, which means the array must hold at least one file.
		 */
		public void checkAttach(AttachFileDataSource[] files, String savedPath) throws Exception {
			throw new Exception("refused: " + files[0].getName());
		}
	}

	/**
	 * Gives the first column of the first row, or the literal "no row" when the query finds none.
	 * This tells a missing row apart from a present row whose column is null, which comes back as
	 * null. The DAO is closed even when the query throws.
	 */
	static String one(String sql, Object... params) throws Exception {
		CommonDAO dao = new CommonDAO();
		try {
			CacheResultSet crs = dao.executeQuery("x", sql, params);
			return crs.next() ? crs.getString(1) : "no row";
		} finally {
			dao.close();
		}
	}

	/**
	 * One part named ATTACH holding the text as UTF-8 bytes. ATTACH_GROUP picks the folder under
	 * target/cf/attach that the file is stored in.
	 */
	private static MultipartRequest upload(String group, String name, String text) throws Exception {
		MockMultipartHttpServletRequest req = new MockMultipartHttpServletRequest();
		req.addPart(new MockPart("ATTACH", name, text.getBytes("UTF-8")));
		req.setParameter("ATTACH_GROUP", group);
		return new MultipartRequest(req);
	}

	@Test
	void attachmentsAreSavedFoundAndDeletedUnlessTheValidClassRefuses() throws Exception {
		MultipartRequest req = upload("DEPLOY", "notes.txt", "release notes");
		HashMap in = new HashMap();
		// Fills the map with ATTACH_ID and WRITE_DT, which the checks below read.
		AttachFileHelper.saveAttachFile(req, req.getAttach("ATTACH"), in, new BigDecimal(1));
		String id = (String) in.get("ATTACH_ID");
		HashMap found = AttachFileHelper.getAttachFilePathByAttachId(id);
		assertEquals("notes.txt", found.get("ATTACH_NM"));
		File file = new File((String) found.get("FILE_PATH"));
		// The stored file is named by ATTACH_ID, not by notes.txt, and lives in a sub-folder named
		// by the first six characters of WRITE_DT. The original name is kept only in ATTACH_NM.
		assertEquals(new File("target/cf/attach/DEPLOY/" + ((String) in.get("WRITE_DT")).substring(0, 6), id).getAbsolutePath(), file.getAbsolutePath());
		assertArrayEquals("release notes".getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
		// A deploy mapping row, so the delete below is shown to remove it along with the file and
		// the CF_ATTACH row.
		TestDB.sql("INSERT INTO CF_ATTACH_DEPLOY_MAP (DEPLOY_ID, ATTACH_ID) VALUES (18301, ?)", id);

		AttachFileHelper.deleteAttachFile(in);
		assertFalse(file.exists());
		assertNull(AttachFileHelper.getAttachFilePathByAttachId(id));
		assertEquals("no row", one("SELECT ATTACH_ID FROM CF_ATTACH_DEPLOY_MAP WHERE ATTACH_ID = ?", id));

		// Keyed on group and code, so a rerun replaces the option instead of adding a second one.
		// getName gives the binary name of the nested class, with '$' before RefuseAll.
		TestDB.sql("MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME) KEY (GROUP_CODE, COMMON_CODE) VALUES ('CF_OPTIONS', 'ATTACH_VALID_CLASS', ?)",
				RefuseAll.class.getName());
		try {
			MultipartRequest refused = upload("REQUEST", "virus.txt", "x");
			HashMap in2 = new HashMap();
			// The refusal comes after in2 has been given its ATTACH_ID and WRITE_DT, which the
			// checks below use to show that neither a row nor a file was kept.
			Exception e = assertThrows(Exception.class, () -> AttachFileHelper.saveAttachFile(refused, refused.getAttach("ATTACH"), in2, new BigDecimal(1)));
			assertEquals("refused: virus.txt", e.getMessage());
			assertEquals("no row", one("SELECT ATTACH_ID FROM CF_ATTACH WHERE ATTACH_ID = ?", in2.get("ATTACH_ID")));
			assertFalse(new File(AttachFileHelper.getAttachFilePath("REQUEST", (String) in2.get("WRITE_DT"), (String) in2.get("ATTACH_ID"))).exists());
		} finally {
			// Removed in finally so later tests get the default valid class even when an assertion
			// above fails.
			TestDB.sql("DELETE FROM JF_COMMON_CODE WHERE GROUP_CODE = 'CF_OPTIONS' AND COMMON_CODE = 'ATTACH_VALID_CLASS'");
		}
	}

	@Test
	void configListsAndFileView() throws Exception {
		List status = ConfigService.getInstance().getStatusList();
		// Five status entries, one of them mapping A to Finished, and two schedule types.
		assertEquals(5, status.size());
		assertTrue(status.stream().anyMatch(m -> "A".equals(((HashMap) m).get("KEY")) && "Finished".equals(((HashMap) m).get("VALUE"))));
		assertEquals(2, ConfigService.getInstance().getScheduleTypeList().size());
		File f = Files.write(Files.createTempFile("cf-view", ".txt"), "line one\n".getBytes()).toFile();
		// The bytes come back unchanged, trailing newline included.
		assertArrayEquals("line one\n".getBytes(), FileService.getInstance().viewFile(f.getPath()));
	}

	@Test
	void menusAndMyMenu() throws Exception {
		// MERGE by key keeps reruns from adding rows. T18 has no URL, so it only groups T18_A and
		// T18_B.
		TestDB.sql("MERGE INTO CF_MENU_ACT (MENU_ACT_ID, MENU_NM, MENU_FORM_URL) KEY (MENU_ACT_ID) VALUES ('T18', 'Deploy', NULL), ('T18_A', 'Requests', '/deploy/list.jsp'), ('T18_B', 'History', '/deploy/hist.jsp')");
		// Only T18 has an 'en' name. The others keep their MENU_NM, so the full name below reads
		// "Deployments > History".
		TestDB.sql("MERGE INTO CF_MENU_ACT_LANG (MENU_ACT_ID, LANG_CD, MENU_NM) KEY (MENU_ACT_ID, LANG_CD) VALUES ('T18', 'en', 'Deployments')");
		// CF_WEB_ROOT is its own parent. T18_B has DISPLAY_ORDER 1 and T18_A has 2, so T18_B comes
		// first even though it is listed last here.
		TestDB.sql("MERGE INTO CF_PKG_MENU_ACT (PKG_ID, MENU_ACT_ID, PAR_MENU_ACT_ID, DISPLAY_ORDER) KEY (PKG_ID, MENU_ACT_ID, PAR_MENU_ACT_ID)"
				+ " VALUES (4, 'CF_WEB_ROOT', 'CF_WEB_ROOT', 0), (4, 'T18', 'CF_WEB_ROOT', 1), (4, 'T18_A', 'T18', 2), (4, 'T18_B', 'T18', 1)");

		List top = MenuHelper.findTopMenu("CF_WEB_ROOT", "en");
		assertEquals("Deployments", ((HashMap) top.get(0)).get("MENU_NM"));
		// findMenu takes no language and gives the base name, not "Deployments".
		assertEquals("Deploy", MenuHelper.findMenu("T18").get("MENU_NM"));
		CacheResultSet subs = MenuHelper.findSubMenus("T18", "en");
		assertTrue(subs.next());
		assertEquals("T18_B", subs.getString("MENU_ACT_ID"));
		HashMap all = MenuHelper.findAutTopSubMenusBySumSet(true, new BigDecimal(1), "en");
		assertEquals("T18", ((HashMap) ((List) all.get("TOP_MENU")).get(0)).get("MENU_ACT_ID"));
		// The entry for T18 holds only T18_B's quoted id and URL, not T18_A's.
		assertEquals("'T18_B','/deploy/hist.jsp'", ((HashMap) all.get("SUB_MENU")).get("T18"));
		assertEquals("Deployments > History", MenuHelper.findMenuFullName("T18_B", "en"));
		// An unknown menu gives null, not an empty name.
		assertEquals(null, MenuHelper.findMenuFullName("T18_Z", "en"));

		assertEquals(1, MenuHelper.createMyMenu("1", "T18", "T18_A"));
		// A second create of the same entry still returns 1 and leaves one entry, as the size
		// check below shows.
		assertEquals(1, MenuHelper.createMyMenu("1", "T18", "T18_A"));
		List mine = MenuHelper.findMyMenus("1", "en");
		assertEquals(1, mine.size());
		assertEquals("/deploy/list.jsp", ((HashMap) mine.get(0)).get("MENU_FORM_URL"));
		assertEquals("Y", MenuHelper.findMenuActAuth("1", "T18", "T18_A").get("ACCESS_YN"));
		assertEquals(1, MenuHelper.deleteMyMenu("1", "T18", "T18_A"));
		assertNull(MenuHelper.findMyMenu("1", "T18_A"));
	}

	static HashMap first(CacheResultSet crs) throws Exception {
		return DBHelper.cacheResultSet2HashMap(crs);
	}

	/**
	 * Alternating key and value. An odd count throws ArrayIndexOutOfBoundsException, and a
	 * repeated key keeps its last value. Values such as arrays are stored as given.
	 */
	static HashMap map(Object... kv) {
		HashMap m = new HashMap();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	void businessLocationsWithTheirScriptsAndBuilds() throws Exception {
		TestDB.sql("MERGE INTO CF_CONNECT_INFO (CONNECT_ID, CONNECT_NAME, TARGET_IP, TARGET_PORT, CONNECT_TYPE, MACHINE_TYPE) KEY (CONNECT_ID)"
				+ " VALUES (18401, 'web 1', '127.0.0.1', '30501', 'A', 'S')");
		BizLocMgr locs = new BizLocMgr();
		// insert puts the new BIZ_LOC_ID into this map. The DEPLOY_UNIT_ID given here is read back
		// below as the location's COLLECT_ID.
		HashMap loc = map("DEPLOY_UNIT_ID", "18490", "SYS_TYPE", "T", "CONNECT_ID", "18401", "TARGET_PATH", "/app", "BIZ_LOC_NM", "test web");
		locs.insert(loc);
		String locId = loc.get("BIZ_LOC_ID").toString();
		loc.put("BIZ_LOC_NM", "test web 1");
		locs.update(loc);
		HashMap row = DBHelper.cacheResultSet2HashMap(locs.findByPrimaryKey(locId));
		assertEquals("test web 1", row.get("BIZ_LOC_NM"));
		assertEquals("18490", row.get("COLLECT_ID").toString());
		assertEquals("127.0.0.1", first(new BizManager().findBizLocListByBizLocId(map("BIZ_LOC_ID", locId))).get("TARGET_IP"));
		locs.insertUpdateBizLocGrpCd(map("BIZ_LOC_GRP_CD", "G18", "BIZ_LOC_GRP_NM", "web servers"));
		locs.updateBizLocGrpCd(Arrays.asList(map("BIZ_LOC_ID", locId, "BIZ_LOC_GRP_CD", "G18")));
		assertEquals("G18", one("SELECT BIZ_LOC_GRP_CD FROM CF_BIZ_LOC WHERE BIZ_LOC_ID = ?", locId));
		locs.deleteBizLocGrpCd(map("BIZ_LOC_GRP_CD", "G18"));
		// Deleting the group leaves the location with a null group code, so one gives null rather
		// than "no row".
		assertNull(one("SELECT BIZ_LOC_GRP_CD FROM CF_BIZ_LOC WHERE BIZ_LOC_ID = ?", locId));

		AllScriptMgr scripts = new AllScriptMgr();
		HashMap script = map("BUILD_LOC", "/bin/build.sh", "BUILD_TYPE", "S", "BUILD_DESC", "build", "SESS_USER_ID", "1", "SERVICE_RESTART_YN", "Y");
		// "{TARGET_PATH}" is stored as the literal text. createScriptFile puts ALL_SCRIPT_ID into
		// the script map.
		scripts.createScriptFile(script, Arrays.asList(map("PARAM_TYPE", "S", "PARAM_VALUE", "{TARGET_PATH}"), map("PARAM_TYPE", "S", "PARAM_VALUE", "-v")));
		String scriptId = (String) script.get("ALL_SCRIPT_ID");
		String schedule = "SELECT COUNT(*) FROM CF_SCHEDULE S JOIN CF_SCHEDULE_PARAM P ON P.SCHD_ID = S.SCHD_ID"
				+ " WHERE S.TRG_ID = ? AND S.TRG_TP_CD = 'EXE_SCRIPT2' AND S.JOB_NAME = 'build' AND P.PARAM_VALUE = ?";
		// Creation adds one schedule of type EXE_SCRIPT2 named build, with the script id both as
		// its target and as a parameter value.
		assertEquals("1", one(schedule, scriptId, scriptId));
		List params = scripts.getScriptFileParamListByScriptId(map("ALL_SCRIPT_ID", scriptId));
		assertEquals("-v", ((HashMap) params.get(1)).get("PARAM_VALUE"));
		script.put("BUILD_DESC", "build all");
		script.put("SERVICE_RESTART_YN", "N");
		// The parameter list is replaced, not appended to: two before and one after. After this
		// update with SERVICE_RESTART_YN "N", no schedule targets the script.
		scripts.updateScriptFile(script, Arrays.asList(map("PARAM_TYPE", "S", "PARAM_VALUE", "-q")));
		assertEquals("build all", scripts.getScriptFileInfoById(map("ALL_SCRIPT_ID", scriptId)).get("BUILD_DESC"));
		assertEquals(1, scripts.getScriptFileParamListByScriptId(map("ALL_SCRIPT_ID", scriptId)).size());
		assertEquals("0", one("SELECT COUNT(*) FROM CF_SCHEDULE WHERE TRG_ID = ?", scriptId));
		scripts.saveChildScript(Arrays.asList(map("ALL_SCRIPT_ID", scriptId, "CONNECT_ID", "18401", "RUN_ORDER", "1")), map("ALL_SCRIPT_ID", scriptId));
		assertEquals("127.0.0.1", first(scripts.getChildScriptListByParScriptId(map("ALL_SCRIPT_ID", scriptId))).get("TARGET_IP"));
		// This link to the location is what deleteWithChild must clear below.
		scripts.saveBizLoc(Arrays.asList(map("BIZ_LOC_ID", locId)), map("ALL_SCRIPT_ID", scriptId));

		BuildManager builds = new BuildManager();
		HashMap build = map("BIZ_LOC_ID", locId, "CONNECT_ID", "18401", "ALL_SCRIPT_ID", scriptId, "BUILD_ORDER", "1", "USER_ID", "1");
		// Puts BUILD_ID into the map, and the find below reads it.
		builds.createBuildByBizLocId(build);
		build.put("BUILD_ORDER", "2");
		builds.modifyBuildByBizLocId(build);
		HashMap found = DBHelper.cacheResultSet2HashMap(builds.findBuild(map("BUILD_ID", build.get("BUILD_ID"))));
		// BUILD_LOC comes from the linked script, not from the build row's own input.
		assertEquals("/bin/build.sh", found.get("BUILD_LOC"));
		assertEquals("2", found.get("BUILD_ORDER").toString());
		HashMap second = map("BIZ_LOC_ID", locId, "CONNECT_ID", "18401", "ALL_SCRIPT_ID", scriptId, "BUILD_ORDER", "3", "USER_ID", "1");
		builds.createBuildByBizLocId(second);
		builds.deleteBuildByBizLocId((String) second.get("BUILD_ID"));
		assertEquals(1, DBHelper.cacheResultSet2List(builds.findBuildListByBizLocId(map("BIZ_LOC_ID", locId))).size());

		// the location goes with its builds, filters and script links
		TestDB.sql("INSERT INTO CF_BIZ_LOC_FILTER (BIZ_LOC_ID, PRIORITY, FILTER_CODE, FILTER_STRING) VALUES (?, 1, 'Y', '*.class')", locId);
		assertEquals(1, locs.findByBizLocFilter(map("BIZ_LOC_ID", locId)).size());
		// The location goes together with its builds, script links and filters.
		locs.deleteWithChild(map("BIZ_LOC_ID", locId));
		assertEquals("no row", one("SELECT BIZ_LOC_ID FROM CF_BIZ_LOC WHERE BIZ_LOC_ID = ?", locId));
		assertEquals("0", one("SELECT COUNT(*) FROM CF_BUILD WHERE BIZ_LOC_ID = ?", locId));
		assertEquals("0", one("SELECT COUNT(*) FROM CF_ALL_SCRIPT_BIZ_LOC_MAP WHERE BIZ_LOC_ID = ?", locId));
		assertEquals("0", one("SELECT COUNT(*) FROM CF_BIZ_LOC_FILTER WHERE BIZ_LOC_ID = ?", locId));
		scripts.deleteScriptFile(scriptId);
		assertNull(scripts.getScriptFileInfoById(map("ALL_SCRIPT_ID", scriptId)));
		// Deleting a script also removes its child scripts.
		assertEquals("0", one("SELECT COUNT(*) FROM CF_ALL_SCRIPT_CHILD WHERE PAR_ALL_SCRIPT_ID = ?", scriptId));
	}

	@Test
	void businessCollectsAndOptions() throws Exception {
		TestDB.sql("MERGE INTO CF_BIZ (BIZ_ID, PKG_ID, BIZ_NM) KEY (BIZ_ID) VALUES (18450, 3, 'billing')");
		// The name comes back under BIZ_NAME, not BIZ_NM.
		assertEquals("billing", first(new BizManager().findBizName(map("BIZ_ID", "18450"))).get("BIZ_NAME"));
		CollectBizMapManager maps = new CollectBizMapManager();
		maps.insertBizCollectMap("18450", Arrays.asList("20260101000001", "20260101000002"));
		// Each call replaces the business's whole collect set. After two ids and then one, only
		// the last id remains.
		maps.insertBizCollectMap("18450", Arrays.asList("20260101000003"));
		List rows = DBHelper.cacheResultSet2List(maps.findByBizId("18450"));
		assertEquals(1, rows.size());
		assertEquals("20260101000003", ((HashMap) rows.get(0)).get("COLLECT_ID").toString());
		// The service call replaces the set in the same way.
		CollectService.getInstance().createBizCollectMap("18450", Arrays.asList("20260101000004"));
		rows = DBHelper.cacheResultSet2List(maps.findByBizId("18450"));
		assertEquals(1, rows.size());
		assertEquals("20260101000004", ((HashMap) rows.get(0)).get("COLLECT_ID").toString());
		BizManager biz = new BizManager();
		biz.saveCollectOption(map("COLLECT_ID", "20260101000003", "OPTION_ID", "ENCODING", "OPTION_VALUE", "EUC-KR"));
		// A second save of the same collect and option wins when read back.
		biz.saveCollectOption(map("COLLECT_ID", "20260101000003", "OPTION_ID", "ENCODING", "OPTION_VALUE", "UTF-8"));
		assertEquals("UTF-8", first(biz.findCollectOptionByCollectId(map("COLLECT_ID", "20260101000003"))).get("OPTION_VALUE"));
	}

	@Test
	void modulesWithTheirLocationsAndResources() throws Exception {
		TestDB.sql("MERGE INTO CF_CONNECT_INFO (CONNECT_ID, CONNECT_NAME, TARGET_IP, TARGET_PORT, CONNECT_TYPE, MACHINE_TYPE) KEY (CONNECT_ID)"
				+ " VALUES (18402, 'build 1', '127.0.0.1', '30501', 'A', 'S')");
		// The manager comes from CFAppInit, not from a new instance.
		IModuleMgr modules = CFAppInit.getModuleMgr();
		// The LOC_, DEP_ and RES_ arrays are parallel: index i of each describes the i-th module
		// location, deploy location or resource. Empty strings stand for no script.
		HashMap in = map("MODULE_NAME", "billing.jar", "MODULE_TYPE", "01", "SESS_USER_ID", "1",
				"LOC_CONNECT_ID", new String[] {"18402"}, "LOC_SYS_TYPE", new String[] {"T"}, "LOC_MODULE_PATH", new String[] {"/build/billing.jar"},
				"LOC_MAKE_FILE", new String[] {"build.xml"}, "LOC_ALL_SCRIPT_ID", new String[] {""}, "LOC_MAKE_PATH", new String[] {"/build"},
				"DEP_CONNECT_ID", new String[] {"18402"}, "DEP_SYS_TYPE", new String[] {"T"}, "DEP_DEPLOY_PATH", new String[] {"/app/lib"},
				"DEP_ALL_SCRIPT_ID_AFTER", new String[] {""}, "DEP_ALL_SCRIPT_ID_BEFORE", new String[] {""},
				"DEP_BACKUP_DEPLOY_PATH", new String[] {""}, "DEP_BACKUP_CONNECT_ID", new String[] {""},
				"RES_ID", new String[] {"18471", "18472"});
		String id = modules.createModule(in);
		HashMap unit = modules.getModuleUnit(map("MODULE_ID", id));
		assertEquals("billing.jar", ((HashMap) unit.get("INFO")).get("MODULE_NAME"));
		assertEquals("/build/billing.jar", ((HashMap) ((List) unit.get("MODULE_LOC")).get(0)).get("MODULE_PATH"));
		assertEquals("/app/lib", ((HashMap) ((List) unit.get("DEPLOY_LOC")).get(0)).get("DEPLOY_PATH"));
		assertEquals(2, ((List) unit.get("RES_MAP")).size());

		// With SAVE_TYPE ALL the resources are replaced by the single 18473.
		in.put("SAVE_TYPE", "ALL");
		in.put("MODULE_NAME", "billing-2.jar");
		in.put("RES_ID", new String[] {"18473"});
		modules.modifyModuleUnit(in);
		// MODULE_ID is given as the module id followed by ",1", in an array.
		modules.saveAddModuleResMap(map("RES_IDS", new String[] {"18474"}, "MODULE_ID", new String[] {id + ",1"}));
		modules.saveDelModuleResMap(map("RES_ID", "18473", "MODULE_ID", new String[] {id + ",1"}));
		unit = modules.getModuleUnit(map("MODULE_ID", id));
		assertEquals("billing-2.jar", ((HashMap) unit.get("INFO")).get("MODULE_NAME"));
		List res = (List) unit.get("RES_MAP");
		assertEquals(1, res.size());
		assertEquals("18474", ((HashMap) res.get(0)).get("RES_ID").toString());

		modules.deleteModule(map("MODULE_ID", id));
		assertNull(modules.getModuleInfoByModuleId(map("MODULE_ID", id)));

		// a save step that fails after the module row was written leaves no module behind
		HashMap broken = new HashMap(in);
		broken.put("MODULE_NAME", "broken.jar");
		broken.remove("LOC_MAKE_PATH");
		assertThrows(Exception.class, () -> modules.createModule(broken));
		// No module row named broken.jar is left, so the row written before the failing step is
		// gone too.
		assertEquals("0", one("SELECT COUNT(*) FROM CF_MODULE_INFO WHERE MODULE_NAME = 'broken.jar'"));
	}
}
