package com.ellenix.cf.plugin.interfaces;

import static com.ellenix.cf.plugin.interfaces.IdeFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.plugin.interfaces.build.BuildLogViewCommand;
import com.ellenix.cf.plugin.interfaces.impact.AddImpactToInstanceCommand;
import com.ellenix.cf.plugin.interfaces.impact.DeleteImpactToInstanceCommand;
import com.ellenix.cf.plugin.interfaces.impact.ImpactListCommand;
import com.ellenix.cf.TestDB;
import com.ellenix.cf.TestConsole;
import com.ellenix.cf.plugin.interfaces.resources.AddConfResourcesToInstanceCommand;
import com.ellenix.cf.plugin.interfaces.resources.AddResourcesToInstanceCommand;
import com.ellenix.cf.plugin.interfaces.resources.DeleteConfResourcesToInstanceCommand;
import com.ellenix.cf.plugin.interfaces.resources.ResourceConfListCommand;
import com.ellenix.cf.plugin.interfaces.resources.CheckInCommand;
import com.ellenix.cf.plugin.interfaces.resources.CheckOutCancelCommand;
import com.ellenix.cf.plugin.interfaces.resources.CheckOutCommand;
import com.ellenix.cf.plugin.interfaces.resources.ChildResourceListByOtherRepUrlCommand;
import com.ellenix.cf.plugin.interfaces.resources.DeleteResourceAtListCommand;
import com.ellenix.cf.plugin.interfaces.resources.DiscardCommand;
import com.ellenix.cf.plugin.interfaces.resources.VersionRollbackCommand;
import com.ellenix.cf.plugin.interfaces.resources.CollectFileViewCommand;
import com.ellenix.cf.plugin.interfaces.resources.GetRepositoryCommand;
import com.ellenix.cf.plugin.interfaces.resources.LastestSourceViewCommand;
import com.ellenix.cf.plugin.interfaces.resources.ResourceLastedVersionCommand;
import com.ellenix.cf.plugin.interfaces.resources.ResourceSyncCommand;
import com.ellenix.cf.plugin.interfaces.resources.ResourceVersionListCommand;
import com.ellenix.cf.plugin.interfaces.resources.ResourceVersionViewCommand;
import com.ellenix.cf.plugin.interfaces.resources.ChildResourceListCommand;
import com.ellenix.cf.plugin.interfaces.resources.ResourceCheckoutListCommand;
import com.ellenix.cf.plugin.interfaces.resources.ResourceCheckoutStatusCommand;
import com.ellenix.cf.plugin.interfaces.resources.ResourceListCommand;
import com.ellenix.cf.plugin.interfaces.worklist.BizInfoCommand;
import com.ellenix.cf.plugin.interfaces.worklist.CollectFileInfoListCommand;
import com.ellenix.cf.plugin.interfaces.worklist.ProjectFamilyInfoCommand;
import com.ellenix.cf.plugin.interfaces.worklist.ProjectInfoCommand;
import com.ellenix.cf.plugin.interfaces.worklist.ProjectMapInfoCommand;
import com.ellenix.cf.plugin.interfaces.worklist.WorkListCommand;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.express.server.helper.MessageHelper;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.client.HttpClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The IDE commands through /PlugInServletV2 with the token of the IDE log-in. */
@ExtendWith(WebAppServer.class)
class PluginCommandTest {

	private HttpClient ide;
	private String token;

	/**
	 * The fixture rows are shared across tests. Each test gets a new client and a new log-in
	 * token.
	 */
	@BeforeEach
	void open() throws Exception {
		IdeFixture.make();
		ide = WebAppServer.browser();
		token = IdeFixture.logIn(ide);
	}

	@AfterEach
	void close() throws Exception {
		ide.stop();
	}

	/**
	 * On failure the assertion shows the server's error message.
	 */
	private BaseCommand ok(BaseCommand cmd, Object... pairs) throws Exception {
		BaseCommand answer = send(ide, token, cmd, pairs);
		assertTrue(answer.isSuccess(), answer.getErrorMessage());
		return answer;
	}

	/**
	 * Result data arrives either as a List or as an Object[] of maps. Values become strings so
	 * they compare with String.valueOf ids, and null stays null.
	 */
	static List<Object> column(Object rows, String name) {
		List<Object> values = new ArrayList<>();
		for (Object row : rows instanceof List ? (List<?>) rows : java.util.Arrays.asList((Object[]) rows)) {
			Object v = ((Map<?, ?>) row).get(name);
			values.add(v == null ? null : v.toString());
		}
		return values;
	}

	/** Work items on the steps of STEP_FUNC_MAP, projects, project map, repository files, check-outs of a project, business of a request. */
	@Test
	void workAndProjectNavigation() throws Exception {
		// INST is on a DEV step, so it is listed. OTHER_INST is on a TEST step, so it is not.
		List<Object> work = column(ok(new WorkListCommand()).getResultData(), "INST_ID");
		assertTrue(work.contains(String.valueOf(INST)), work.toString());
		assertFalse(work.contains(String.valueOf(OTHER_INST)), "a TEST step is not a work of the IDE");

		assertTrue(column(ok(new ProjectInfoCommand()).getResultData(), "PJT_NAME").contains(PROJECT));
		BaseCommand map = ok(new ProjectMapInfoCommand(), "PJT_NAME", PROJECT);
		assertEquals(List.of(String.valueOf(COLLECT_ID)), column(map.getResultData(), "COLLECT_ID"));
		assertEquals(List.of("/"), column(map.getResultData(), "REL_PATH"));

		BaseCommand files = ok(new CollectFileInfoListCommand(), "COLLECT_ID", new BigDecimal(COLLECT_ID), "REL_PATH", "/src/");
		assertEquals(List.of("A.java", "B.java"), column(files.getResultData(), "RES_NAME"));
		// DEV_VERSION_ID of the last version: A.java 1.1 gives "1", B.java 1.0 gives "0".
		assertEquals(List.of("1", "0"), column(files.getResultData(), "DEV_VERSION_ID"));

		BaseCommand status = ok(new ProjectFamilyInfoCommand(), "PJT_NAME", PROJECT);
		// Only A.java has an open check-out. Its path is /project name + REL_PATH + file.
		assertEquals(List.of("/ideprj/src/A.java"), column(status.getResultData(), "FILE_PATH"));
		assertEquals(List.of(String.valueOf(USER)), column(status.getResultData(), "USER_ID"));

		BaseCommand biz = ok(new BizInfoCommand(), "INST_ID", String.valueOf(INST));
		HashMap<?, ?> bizData = (HashMap<?, ?>) biz.getResultData();
		assertEquals("1301", ((Map<?, ?>) bizData.get("BIZ_INFO")).get("BIZ_ID").toString());
		assertEquals(List.of(String.valueOf(COLLECT_ID)), column(bizData.get("COLLECT_INFO"), "COLLECT_ID"));
	}

	/** The developer list of my request (refused on a request not in my work), who has what checked out, folders of a project, files of another repository, sync state, a repository's folders. */
	@Test
	void resourceStatusAndFolders() throws Exception {
		// The list sits under "RESULT" of the result map.
		List<?> mine = (List<?>) ((HashMap<?, ?>) ok(new ResourceListCommand(), "INST_ID", String.valueOf(INST), "IS_NEW", "Y").getResultData()).get("RESULT");
		assertEquals(List.of(String.valueOf(A)), column(mine, "RES_ID"));
		assertEquals(List.of("2"), column(mine, "_RESOURCE_STATUS"), "checked out by me with a version");
		// OTHER_INST is not among this user's work, so the request is refused with message B043 in
		// Korean.
		BaseCommand refused = send(ide, token, new ResourceListCommand(), "INST_ID", String.valueOf(OTHER_INST));
		assertFalse(refused.isSuccess());
		assertEquals(MessageHelper.getInstance().getMessage("B043", "ko"), refused.getErrorMessage());

		// B.java's log row has a CHECKIN_DT, so only A.java shows as checked out. Excluding USER
		// then leaves nothing.
		assertEquals(List.of(String.valueOf(USER)), column(ok(new ResourceCheckoutListCommand(), "RES_IDS", List.of(String.valueOf(A), String.valueOf(B))).getResultData(), "USER_ID"));
		assertEquals(List.of(), column(ok(new ResourceCheckoutListCommand(), "RES_IDS", List.of(String.valueOf(A)), "EXCLUDE_USER_ID", String.valueOf(USER)).getResultData(), "USER_ID"));
		BaseCommand status = ok(new ResourceCheckoutStatusCommand(), "PATH_LIST", List.of("/ideprj/src/A.java", "/ideprj/src/B.java"));
		assertEquals(List.of(String.valueOf(A)), column(status.getResultData(), "RES_ID"));

		assertTrue(column(ok(new ChildResourceListCommand(), "PJT_NAME", PROJECT, "PATH", "/").getResultData(), "RES_NAME").containsAll(List.of("src", "web")));
		BaseCommand src = ok(new ChildResourceListCommand(), "PJT_NAME", PROJECT, "PATH", "/src/");
		assertEquals(List.of("A.java", "B.java"), column(src.getResultData(), "RES_NAME"));
		// These are the checksums of each file's last dev version.
		assertEquals(List.of("sum-1301-1-1", "sum-1302-1-0"), column(src.getResultData(), "CHECK_SUM"));

		// SYNC_VERSION "O" lists by major version, and only A.java has a CF_VERSION row.
		BaseCommand other = ok(new ChildResourceListByOtherRepUrlCommand(), "OTHER_REP_URL", "/ide-rep/src/", "SYNC_VERSION", "O");
		assertEquals(List.of("A.java"), column(other.getResultData(), "RES_NAME"), "B.java has no major version");

		BaseCommand sync = ok(new ResourceSyncCommand(), "RES_IDS", new String[] { String.valueOf(A), String.valueOf(B), String.valueOf(JSP) });
		// A.java was taken at 1.1 and last is 1.1, so "Y". B.java was taken at 0.9 and last is
		// 1.0, so "N". index.jsp has no log row, so "X".
		assertEquals(List.of("Y", "N", "X"), column(sync.getResultData(), "IS_SYNC"), "same version, older version, never taken");

		HashMap<?, ?> rep = (HashMap<?, ?>) ok(new GetRepositoryCommand(), "COLLECT_ID", String.valueOf(COLLECT_ID), "SYS_TYPE", "B", "PATH", "/").getResultData();
		assertEquals("ide-rep", rep.get("COLLECT_NAME"));
		assertTrue(column(rep.get("SRC_LIST"), "RES_NAME").containsAll(List.of("src", "web")));
		// Puts A.java 1.0 (VUID 100 = 1*100+0) on test system 'T'. MERGE keeps this repeatable,
		// and the row stays for later tests.
		TestDB.sql("MERGE INTO CF_RESOURCE_VERSION_VIEW (SYS_TYPE, RES_ID, INST_ID, VERSION_ID, DEV_VERSION_ID, VUID) KEY (SYS_TYPE, RES_ID, INST_ID) VALUES ('T', ?, ?, 1, 0, 100)", A, OTHER_INST);
		rep = (HashMap<?, ?>) ok(new GetRepositoryCommand(), "COLLECT_ID", String.valueOf(COLLECT_ID), "SYS_TYPE", "T", "PATH", "/src/").getResultData();
		assertEquals(List.of("A.java"), column(rep.get("SRC_LIST"), "RES_NAME"), "B.java is not on the test system");
		assertEquals(List.of("sum-1301-1-0"), column(rep.get("SRC_LIST"), "CHECK_SUM"));
		BaseCommand onTest = ok(new ChildResourceListCommand(), "PJT_NAME", PROJECT, "PATH", "/src/", "SYNC_VERSION_TYPE", "T");
		assertEquals("sum-1301-1-0", column(onTest.getResultData(), "CHECK_SUM").get(0), "the version the test system sees");
		rep = (HashMap<?, ?>) ok(new GetRepositoryCommand(), "COLLECT_ID", String.valueOf(COLLECT_ID), "SYS_TYPE", "T", "PATH", "/src").getResultData();
		assertEquals(List.of("A.java"), column(rep.get("SRC_LIST"), "RES_NAME"), "a folder without the trailing slash");
		// With SYNC_VERSION_TYPE "O", a file without a released version still appears, at its dev
		// version.
		BaseCommand released = ok(new ChildResourceListCommand(), "PJT_NAME", PROJECT, "PATH", "/src/", "SYNC_VERSION_TYPE", "O");
		assertTrue(column(released.getResultData(), "RES_NAME").contains("B.java"), "B.java has no released version and keeps its dev version");
	}

	/** Impacted files chosen at the request's step, listed without those on its developer list, taken off again. */
	@Test
	void impactList() throws Exception {
		String inst = String.valueOf(INST);
		ok(new AddImpactToInstanceCommand(), "INST_ID", inst, "RES_LIST", new ArrayList<>(List.of(String.valueOf(A), String.valueOf(JSP))));
		BaseCommand list = ok(new ImpactListCommand(), "INST_ID", inst);
		// A.java is already on INST's developer list, so only index.jsp is listed as impact.
		assertEquals(List.of(String.valueOf(JSP)), column(list.getResultData(), "RES_ID"), "A.java is on the developer list");
		assertEquals(List.of("DEV"), column(list.getResultData(), "STEP_TYPE"));

		ok(new DeleteImpactToInstanceCommand(), "INST_ID", inst, "RES_LIST", new String[] { String.valueOf(JSP) });
		assertEquals(List.of(), column(ok(new ImpactListCommand(), "INST_ID", inst).getResultData(), "RES_ID"));
	}

	private static String text(BaseCommand answer) {
		// Source views answer with the raw bytes of the file, read here as UTF-8.
		return new String((byte[]) answer.getResultData(), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** The source of the last and of a given version (refused for a version that does not exist, a URL when FILE_SYNC_URL_ENABLE), the version list. */
	@Test
	void sourceAndVersions() throws Exception {
		String a = String.valueOf(A);
		BaseCommand last = ok(new ResourceVersionViewCommand(), "RES_ID", a);
		assertEquals("class A { int a; }", text(last));
		assertEquals("sum-1301-1-1", last.getValue("CHECK_SUM"));
		assertEquals("class A {}", text(ok(new ResourceVersionViewCommand(), "RES_ID", a, "VERSION_ID", "1", "DEV_VERSION_ID", "0")));
		// Version 7.0 does not exist, so the request is refused with the resource id in the
		// message.
		BaseCommand missing = send(ide, token, new ResourceVersionViewCommand(), "RES_ID", a, "VERSION_ID", "7", "DEV_VERSION_ID", "0");
		assertFalse(missing.isSuccess());
		assertEquals("Can't Find Source of Resource = " + a, missing.getErrorMessage());

		String option = "UPDATE JF_COMMON_CODE SET COMMON_NAME = ? WHERE GROUP_CODE = 'IDE_OPTION' AND COMMON_CODE = 'FILE_SYNC_URL_ENABLE'";
		TestDB.sql(option, "Y");
		// The option is reset in finally, so other tests get source bytes rather than a URL.
		try {
			BaseCommand url = ok(new ResourceVersionViewCommand(), "RES_ID", a);
			// The URL names the file as collect/path/name.version.dev, here A.java 1.1.
			assertEquals("/downloadrepo.do?file=" + COLLECT_ID + "/src/A.java.1.1", url.getValue("CALL_FILE_URL"));
		} finally {
			TestDB.sql(option, "N");
		}

		// Newest first.
		assertEquals(List.of("1.1", "1.0"), column(ok(new ResourceVersionListCommand(), "RES_ID", a).getResultData(), "VERSION_INFO"));
		assertEquals("1", ((Map<?, ?>) ok(new ResourceLastedVersionCommand(), "RES_ID", a).getResultData()).get("DEV_VERSION_ID").toString());
		assertEquals("1", ((Map<?, ?>) ok(new ResourceLastedVersionCommand(), "RES_ID", a, "PJT_NAME", PROJECT).getResultData()).get("DEV_VERSION_ID").toString());
		// SYNC_VERSION "O" answers the released 1.0, not the last dev 1.1.
		assertEquals("0", ((Map<?, ?>) ok(new ResourceLastedVersionCommand(), "RES_ID", a, "SYNC_VERSION", "O").getResultData()).get("DEV_VERSION_ID").toString(), "the released 1.0");
		assertEquals("class A { int a; }", text(ok(new LastestSourceViewCommand(), "RES_ID", a)));
		assertEquals("class A {}", text(ok(new CollectFileViewCommand(), "SRC_ID", a, "VERSION_ID", "1", "DEV_VERSION_ID", "0")));
	}

	static String value(String sql, Object... params) throws Exception {
		return TestDB.one(sql, params);
	}

	/** Check-out, check-in of the IDE's file as a new version, rollback, cancel, discard and removal from the developer list. */
	@Test
	void checkOutCheckInCycle() throws Exception {
		// cycle.jsp is used so A.java's fixture state stays as other tests expect it.
		String inst = String.valueOf(INST), jsp = String.valueOf(CYCLE);
		// The file must be on the developer list, as READY, before it can be checked out.
		TestDB.sql("INSERT INTO CF_RESOURCE_CR_MAP (INST_ID, RES_ID, USER_ID, CHG_TYPE, COMPLETE_TYPE, LAST_ACTION) VALUES (?, ?, ?, 'M', 'READY', 'C.ADD')", INST, CYCLE, USER);
		String log = "SELECT VERSION_ID || '.' || DEV_VERSION_ID FROM CF_RESOURCE_LOG WHERE RES_ID = ? AND USER_ID = ? AND INST_ID = ? AND CHECKIN_DT IS NULL";
		String last = "SELECT VERSION_ID || '.' || DEV_VERSION_ID FROM CF_DEV_VERSION WHERE SRC_ID = ? AND IS_LAST = 'Y'";

		BaseCommand out = ok(new CheckOutCommand(), "INST_ID", inst, "RES_IDS", new String[] { jsp }, "IS_LOCK", "Y", "VERSION_TYPE", "D");
		// Nobody else has cycle.jsp checked out, so no concurrent check-out is reported.
		assertEquals(null, out.getValue("CONCURRENT_CHECKOUT"));
		assertEquals("1.0", value(log, CYCLE, USER, INST));

		HashMap<String, Object> file = new HashMap<>();
		file.put("RES_ID", jsp);
		file.put("COLLECT_ID", String.valueOf(COLLECT_ID));
		file.put("FILE_SOURCE", "<html>2</html>".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		BaseCommand in = ok(new CheckInCommand(), "INST_ID", inst, "CHECKIN_COMMENT", "second", "RES_LIST", new ArrayList<>(List.of(file)));
		// Check-in makes 1.1 the last version. On failure the result rows are shown.
		assertEquals("1.1", value(last, CYCLE), java.util.Arrays.toString((Object[]) in.getResultData()));
		assertEquals("<html>2</html>", text(ok(new ResourceVersionViewCommand(), "RES_ID", jsp)));

		// Rollback makes 1.0 the last version again.
		ok(new VersionRollbackCommand(), "INST_ID", inst, "RES_IDS", new String[] { jsp });
		assertEquals("1.0", value(last, CYCLE));

		// Checking out again and then cancelling leaves no open log row.
		ok(new CheckOutCommand(), "INST_ID", inst, "RES_IDS", new String[] { jsp }, "IS_LOCK", "Y", "VERSION_TYPE", "D");
		ok(new CheckOutCancelCommand(), "INST_ID", inst, "RES_IDS", new String[] { jsp });
		assertEquals(null, value(log, CYCLE, USER, INST));

		// Discard runs before the file is taken off the developer list.
		ok(new DiscardCommand(), "INST_ID", inst, "RES_IDS", new String[] { jsp });
		ok(new DeleteResourceAtListCommand(), "INST_ID", inst, "RES_IDS", new String[] { jsp });
		assertEquals(null, value("SELECT RES_ID FROM CF_RESOURCE_CR_MAP WHERE INST_ID = ? AND RES_ID = ?", INST, CYCLE));
	}

	private static HashMap<String, Object> ideFile(String path, String text) {
		HashMap<String, Object> file = new HashMap<>();
		// "N" means FILE_PATH is a path of the IDE project PJT_NAME. FILE_SOURCE is needed only
		// for a file new to the repository.
		file.put("IS_CF_PRJ", "N");
		file.put("PJT_NAME", PROJECT);
		file.put("FILE_PATH", path);
		if (text != null) {
			file.put("FILE_SOURCE", text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		return file;
	}

	/** Files of the IDE project put on a request: a known one mapped, a new one registered in the repository whose filter takes it, one no filter takes refused. */
	@Test
	void addFiles() throws Exception {
		// A fresh request, so the MIN/MAX below see only this test's rows.
		long inst = TestConsole.changeRequest(USER, "DEV");
		BaseCommand add = ok(new AddResourcesToInstanceCommand(), "INST_ID", String.valueOf(inst), "RES_LIST",
				new ArrayList<>(List.of(ideFile("/src/B.java", null), ideFile("/lib/New.java", "class New {}"), ideFile("/docs/readme.txt", "x"))));
		Object[] rows = (Object[]) add.getResultData();
		// There is one answer row per file, in the order sent, including the refused one.
		assertEquals(3, rows.length);
		String newId = value("SELECT SRC_ID FROM CF_SRC WHERE COLLECT_ID = ? AND SPATH = '/lib/' AND SNAME = 'New.java'", COLLECT_ID);
		assertEquals(newId, String.valueOf(((Map<?, ?>) rows[1]).get("NEW_RES_ID")), String.valueOf(rows[1]));
		assertEquals("class New {}", text(ok(new ResourceVersionViewCommand(), "RES_ID", newId)));
		// The refusal text is message B154 in ko-KR, prefixed by the file path.
		assertEquals("/docs/readme.txt: " + MessageHelper.getInstance().getMessage("B154", "ko-KR"), ((Map<?, ?>) rows[2]).get("MESSAGE"));
		// B.java (1302) is mapped and the new file gets a higher id. readme.txt is not mapped.
		assertEquals(List.of(String.valueOf(B), newId),
				List.of(value("SELECT MIN(RES_ID) FROM CF_RESOURCE_CR_MAP WHERE INST_ID = ?", inst), value("SELECT MAX(RES_ID) FROM CF_RESOURCE_CR_MAP WHERE INST_ID = ?", inst)));
	}

	/** Resources put on a project-group instance's conf list, listed, taken off again except one a check-out request holds. */
	@Test
	void confList() throws Exception {
		// A fresh request, so the conf list holds only this test's rows.
		String inst = String.valueOf(TestConsole.changeRequest(USER, "DEV"));
		ok(new AddConfResourcesToInstanceCommand(), "INST_ID", inst, "RES_LIST", new ArrayList<>(List.of(String.valueOf(A), String.valueOf(B))));
		BaseCommand list = ok(new ResourceConfListCommand(), "INST_ID", inst);
		assertEquals(List.of(String.valueOf(A), String.valueOf(B)), column(list.getResultData(), "RES_ID"));
		assertEquals(List.of("READY", "READY"), column(list.getResultData(), "REQ_TYPE"));

		// A row whose REQ_TYPE is CHECK_OUT is kept by the delete below.
		TestDB.sql("UPDATE CF_RESOURCE_CONF_MAP SET REQ_TYPE = 'CHECK_OUT' WHERE INST_ID = ? AND RES_ID = ?", inst, B);
		ok(new DeleteConfResourcesToInstanceCommand(), "INST_ID", inst, "RES_LIST", new String[] { String.valueOf(A), String.valueOf(B) });
		assertEquals(List.of(String.valueOf(B)), column(ok(new ResourceConfListCommand(), "INST_ID", inst).getResultData(), "RES_ID"));
	}

	/** The console output of a deploy's script run, from the file its history row names. */
	@Test
	void buildLog() throws Exception {
		// The path is relative to the working folder. BUILD_LOG_LOC holds it as given.
		java.io.File log = new java.io.File("target/cf/build/ide-13/build.log");
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), "BUILD SUCCESSFUL".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		// The command finds the row by DEPLOY_ID and SCRIPT_ID and answers the text of the file
		// this row names.
		TestDB.sql("INSERT INTO CF_DEPLOY_SCRIPT_HIST (DEPLOY_ID, START_DT, SCRIPT_ID, RES_ID, SCRIPT_EXE_KUBUN, INST_ID, RESULT, BUILD_LOG_LOC)"
				+ " VALUES (1301, '20260101000000', 1301, -1, 'BUILD', ?, 'S', ?)", INST, log.getPath());
		assertEquals("BUILD SUCCESSFUL", ok(new BuildLogViewCommand(), "DEPLOY_ID", "1301", "SCRIPT_ID", "1301").getResultData());
	}
}
