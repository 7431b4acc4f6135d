/*
 * Runs deploy requests end to end through the shared DeployService and checks the files on disk
 * and the history rows that result. Each test builds one or more DeployFixture objects, each keyed
 * by its own number so their rows do not collide, creates a request with createDeploy, then
 * schedules or runs it with createDeployBatch, executeDeploy, modifyDeployBatch or
 * executeMultiDeploy. Runs end asynchronously, so every test waits with DeployFixture.await or a
 * polling loop on CF_DEPLOY_GROUP before it asserts. Behaviour switches are rows in
 * JF_COMMON_CODE; the class-name switches are deleted in finally blocks so that later group and
 * queue runs use the default classes.
 */
package com.ellenix.cf.rt.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.rt.connect.impl.FTPConnectorTest;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.cf.web.services.DeployService;

import com.ellenix.cf.daemon.agent.TestAgent;
import com.ellenix.cf.rt.batch.deploy.queue.QueueDeployChecker;
import com.ellenix.cf.util.Crypt;
import com.ellenix.cf.util.RestAPIUtil;
import com.ellenix.cf.web.servlet.BatchInitServlet;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import jspeed.base.util.DateHelper;

import net.sf.json.JSONObject;

import org.springframework.http.HttpMethod;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Deploy requests run by DeployService in the running web application, as the deploy screens call
 * it, against the deployment agent on loopback.
 */
@ExtendWith(WebAppServer.class)
class DeployServiceTest {

	/**
	 * One service instance is shared by every test, so the state it keeps carries from one test to
	 * the next.
	 */
	private static final DeployService SERVICE = DeployService.getInstance();

	/** A request run at once copies the source to the target and runs the build script there. */
	@Test
	void deployNowCopiesSourceAndRunsScript() throws Exception {
		// The fixture's number doubles as the id of its resource, location and connection rows
		// (see the SQL updates keyed by f.id below); this build script prints a marker and exits
		// 0, so the build step succeeds.
		DeployFixture f = new DeployFixture(14100, "T", "echo built; exit 0\n");
		// A second location of group G1; only the first location is checked below, so this file
		// must never appear.
		File second = f.addLocation(1, "G1");
		String deployId = f.createDeploy("I");
		// the run form: the screen saves the checked rows (the first location only) and runs the request
		List form = SERVICE.findDeployableOpFormByDeployId(key(deployId));
		// The run form has one row per location of the resource: the fixture's own and the one
		// just added.
		assertEquals(2, form.size());
		HashMap row = (HashMap) form.get(0);
		HashMap req = f.request(deployId, "I");
		req.put("IS_DEPLOY", "Y");
		// Each CHECKED_ array holds one entry, so only the first row of the form is selected for
		// the run.
		req.put("CHECKED_RES_ID", new String[] {row.get("RES_ID").toString()});
		req.put("CHECKED_TARGET_IP", new String[] {(String) row.get("TARGET_IP")});
		req.put("CHECKED_TARGET_PATH", new String[] {(String) row.get("TARGET_PATH")});
		req.put("CHECKED_VERSION_ID", new String[] {row.get("VERSION_ID").toString()});
		req.put("CHECKED_DEV_VERSION_ID", new String[] {row.get("DEV_VERSION_ID").toString()});
		req.put("CHECKED_IS_RELATIVE", new String[] {"N"});
		HashMap build = new HashMap();
		// The build to run is keyed by the fixture id, the same id as its build script.
		build.put("BUILD_ID", String.valueOf(f.id));
		req.put("BUILD_LIST", new java.util.ArrayList(Arrays.asList(build)));
		// The copy is taken before OBJ_COPY_DATA is put, so the first call sees IS_DEPLOY N and no
		// copy-object key at all.
		HashMap selection = new HashMap(req);
		selection.put("IS_DEPLOY", "N");
		SERVICE.executeDeploy(true, selection); // the selection alone, from a form with no copy objects
		// An empty copy-object list, so the run has no copy objects to send.
		req.put("OBJ_COPY_DATA", new java.util.ArrayList());
		SERVICE.executeDeploy(true, req);
		// await waits for the run to end and returns its result, S for success.
		assertEquals("S", DeployFixture.await(deployId));
		// The unchecked second location was not deployed.
		assertFalse(second.exists());

		// The target now holds version 1.2 of the source.
		assertEquals("hello 1.2", DeployFixture.read(f.targetFile()));
		List hist = DeployFixture.rows("SELECT RESULT, TARGET_PATH FROM CF_DEPLOY_RES_HIST WHERE DEPLOY_ID = ?", deployId);
		// One file history row for the one checked location, at the fixture's target path.
		assertEquals("[[S, " + f.target.getPath() + "]]", hist.toString());
		// The build script leaves one history row whose log file holds the script's output.
		List script = DeployFixture.rows("SELECT RESULT, BUILD_LOG_LOC FROM CF_DEPLOY_SCRIPT_HIST WHERE DEPLOY_ID = ? AND SCRIPT_EXE_KUBUN = 'BUILD'", deployId);
		assertEquals(1, script.size());
		assertEquals("S", ((List) script.get(0)).get(0));
		assertTrue(DeployFixture.read(new File((String) ((List) script.get(0)).get(1))).contains("built"));
		// STATUS A with RESULT S is the state a finished, successful request ends in.
		assertEquals("A S", status(deployId));
	}

	/** A DR deploy (IS_DEPLOY_DR) runs the scripts of the request but copies no source. */
	@Test
	void drDeployRunsScriptsWithoutCopyingSources() throws Exception {
		// "$(dirname "$0")" is the folder the script is run from; the test expects that to be
		// f.work, where dr.txt is looked for.
		DeployFixture f = new DeployFixture(14900, "T", "echo dr > \"$(dirname \"$0\")/dr.txt\"\n");
		String deployId = f.createDeploy("I");
		HashMap req = f.request(deployId, "I");
		req.put("IS_DEPLOY_DR", "Y");
		SERVICE.createDeployBatch(req);
		assertEquals("S", DeployFixture.await(deployId));
		// No source was copied, so the target file was never created.
		assertFalse(f.targetFile().exists());
		assertEquals("dr\n", DeployFixture.read(new File(f.work, "dr.txt")));
	}

	/** A deploy to an FTP target (connect type F): the source is stored through the FTP server. */
	@Test
	void deployToFtpTarget() throws Exception {
		// The FTP server's home folder; the target path below is resolved inside it.
		File home = Files.createTempDirectory("cf-ftp").toFile();
		// A port nothing listens on yet, given to the FTP server.
		int port = TestAgent.freePort();
		FtpServer server = FTPConnectorTest.ftpServer(home, port);
		try {
			DeployFixture f = new DeployFixture(14950, "T", null);
			// The connection is switched to FTP; the password is stored encrypted with Crypt.
			TestDB.sql("UPDATE CF_CONNECT_INFO SET CONNECT_TYPE = 'F', TARGET_PORT = ?, FTP_ID = 'deploy', FTP_PASSWORD = ? WHERE CONNECT_ID = ?",
					String.valueOf(port), new Crypt().encrypt("ftp-secret"), f.id);
			// '/site' is a path on the FTP server, so the source lands under home/site, as checked
			// below.
			TestDB.sql("UPDATE CF_BIZ_LOC SET TARGET_PATH = '/site' WHERE BIZ_LOC_ID = ?", f.id);
			String deployId = f.createDeploy("I");
			SERVICE.createDeployBatch(f.request(deployId, "I"));
			assertEquals("S", DeployFixture.await(deployId));
			assertEquals("hello 1.2", DeployFixture.read(new File(home, "site/app/Hello.txt")));
		} finally {
			// The server is stopped even when an assertion fails, so its port and threads do not
			// leak into later tests.
			server.stop();
		}
	}

	/** A module is made by its script on the make server, then copied to the location's target. */
	@Test
	void moduleIsMadeThenCopiedToTarget() throws Exception {
		DeployFixture f = new DeployFixture(15600, "T", null);
		// The make script writes build/app.war next to itself; nothing else produces that file.
		File make = new File(f.work, "make.sh");
		DeployFixture.write(make, "mkdir -p \"$(dirname \"$0\")/build\"; echo war > \"$(dirname \"$0\")/build/app.war\"\n");
		// The script row uses id f.id + 1 so it cannot collide with the fixture's own script row;
		// RETURN_VALUE 0 is the exit code a successful run returns.
		TestDB.sql("INSERT INTO CF_ALL_SCRIPT (ALL_SCRIPT_ID, SCRIPT_NAME, BUILD_LOC, JOB_GROUP, RETURN_VALUE) VALUES (?, 'make', ?, 'MAKE', '0')",
				f.id + 1, "/bin/sh " + make.getPath());
		HashMap module = new HashMap();
		module.put("MODULE_ID", "1");
		module.put("ALL_SCRIPT_ID", String.valueOf(f.id + 1));
		module.put("CONNECT_ID", String.valueOf(f.id));
		// MODULE_PATH is where the make script leaves its output, so the module is picked up from
		// there after the make step.
		module.put("MODULE_PATH", f.work.getPath() + "/build/app.war");
		HashMap place = new HashMap();
		place.put("MODULE_ID", "1");
		place.put("BIZ_LOC_ID", String.valueOf(f.id));
		// TARGET_FILE is relative to the location's target folder.
		place.put("TARGET_FILE", "webapps/app.war");
		HashMap lists = new HashMap();
		lists.put("MODULE_LIST", new java.util.ArrayList(Arrays.asList(module)));
		lists.put("MODULE_DEPLOY_LIST", new java.util.ArrayList(Arrays.asList(place)));
		// An old file is put in place first, so the check below shows that the module replaced it.
		DeployFixture.write(new File(f.target, "webapps/app.war"), "old war");
		String deployId = f.createDeploy("I", lists);
		SERVICE.createDeployBatch(f.request(deployId, "I"));
		assertEquals("S", DeployFixture.await(deployId));

		// The target now holds what the make script wrote.
		assertEquals("war\n", DeployFixture.read(new File(f.target, "webapps/app.war")));
		// One make-script history row and one module history row, both successful.
		assertEquals("[[S]]", DeployFixture.rows("SELECT RESULT FROM CF_DEPLOY_SCRIPT_HIST WHERE DEPLOY_ID = ? AND SCRIPT_EXE_KUBUN = 'MODULE_MAKE'", deployId).toString());
		assertEquals("[[S]]", DeployFixture.rows("SELECT RESULT FROM CF_DEPLOY_MODULE_HIST WHERE DEPLOY_ID = ?", deployId).toString());
		// What the screens read of it
		assertEquals("webapps/app.war", ((HashMap) SERVICE.getDeployManager().getDeployModuleListByDeployId(key(deployId)).get(0)).get("TARGET_FILE"));
		assertEquals("S", ((HashMap) SERVICE.getDeployManager().findLastModuleBuildResult(key(deployId)).get(0)).get("RESULT"));
		assertEquals("1", ((HashMap) SERVICE.findModuleBackupByDeployId(key(deployId)).get(0)).get("MODULE_ID").toString());
	}

	/** The build objects selected for the request are fetched from their server and copied to the target. */
	@Test
	void objectsAreFetchedThenCopiedToTarget() throws Exception {
		DeployFixture f = new DeployFixture(15800, "T", null);
		// The class file sits under an object folder on the build server, which is the fixture's
		// own connection.
		File classes = new File(f.work, "classes");
		DeployFixture.write(new File(classes, "com/Hello.class"), "class bytes");
		// USE_REG_EXP Y makes FILE_NAME a pattern: com/.*\.class picks up com/Hello.class under
		// OBJECT_PATH.
		TestDB.sql("INSERT INTO CF_EXTRA_DEPLOY_LOC (EXTRA_DEPLOY_LOC_ID, BIZ_LOC_ID, JOB_GROUP, CONNECT_ID, OBJECT_PATH, FILE_NAME, USE_REG_EXP) VALUES (?, ?, 'IMMEDIATE_APPLY', ?, ?, 'com/.*\\.class', 'Y')",
				f.id, f.id, f.id, classes.getPath() + "/");
		// An old class file is put in place so the check below shows it was replaced.
		DeployFixture.write(new File(f.target, "WEB-INF/classes/com/Hello.class"), "old bytes");
		String deployId = f.createDeploy("I");
		// The object map selects this object location for the request and sends it to
		// WEB-INF/classes of the target.
		TestDB.sql("INSERT INTO CF_DEPLOY_OBJ_MAP (DEPLOY_ID, EXTRA_DEPLOY_LOC_ID, CONNECT_ID, TARGET_PATH, IS_SELECT) VALUES (?, ?, ?, ?, 'Y')",
				deployId, f.id, f.id, f.target.getPath() + "/WEB-INF/classes");
		SERVICE.createDeployBatch(f.request(deployId, "I"));
		assertEquals("S", DeployFixture.await(deployId));

		assertEquals("class bytes", DeployFixture.read(new File(f.target, "WEB-INF/classes/com/Hello.class")));
		// FROM_PATH is stored relative to OBJECT_PATH, so it is /com/Hello.class.
		assertEquals("[[/com/Hello.class, S]]", DeployFixture.rows("SELECT FROM_PATH, RESULT FROM CF_DEPLOY_OBJ_HIST WHERE DEPLOY_ID = ?", deployId).toString());
		// The object forms and the run's object history
		TestDB.sql("INSERT INTO CF_EXTRA_DEPLOY_TARGET (EXTRA_DEPLOY_LOC_ID, CONNECT_ID, TARGET_PATH) VALUES (?, ?, ?)", f.id, f.id, f.target.getPath() + "/WEB-INF/classes");
		HashMap cr = f.request(deployId, "I");
		assertEquals(f.target.getPath() + "/WEB-INF/classes", ((HashMap) SERVICE.findDeployableObjCreateFormByInstId(cr).get(0)).get("TARGET_PATH"));
		assertEquals("Y", ((HashMap) SERVICE.findDeployableObjModifyFormByDeployId(cr).get(0)).get("IS_SELECT"));
		assertEquals("127.0.0.1", ((HashMap) SERVICE.findDeployableObjOpFormByDeployId(cr).get(0)).get("TARGET_IP"));
		HashMap run = key(deployId);
		// A run is looked up by its start time, taken from the first result row.
		run.put("START_DT", ((HashMap) SERVICE.findDeployResults(key(deployId)).get(0)).get("START_DT"));
		assertEquals("/com/Hello.class", ((HashMap) SERVICE.findDeployObjHistory(run).get(0)).get("FROM_PATH"));
		assertEquals("/com/Hello.class", ((HashMap) SERVICE.findObjBackupByDeployId(key(deployId)).get(0)).get("FROM_PATH"));
	}

	/** An object of copy mode (CF_DEPLOY_COPY_OBJ_MAP) replaces the file on a production target, then is sent again by the extra deploy of the request: the screens read its backup, history and targets. */
	@Test
	void copyModeObjectIsDeployedAndReadBack() throws Exception {
		// System type R, the type the copy-mode test runs on.
		DeployFixture f = new DeployFixture(16400, "R", null);
		// An object location without an object path or file name: its objects come from the
		// copy-object map instead.
		TestDB.sql("INSERT INTO CF_EXTRA_DEPLOY_LOC (EXTRA_DEPLOY_LOC_ID, BIZ_LOC_ID, JOB_GROUP, CONNECT_ID) VALUES (?, ?, 'IMMEDIATE_APPLY', ?)", f.id, f.id, f.id);
		TestDB.sql("INSERT INTO CF_EXTRA_DEPLOY_TARGET (EXTRA_DEPLOY_LOC_ID, CONNECT_ID, TARGET_PATH) VALUES (?, ?, ?)", f.id, f.id, f.target.getPath() + "/lib");
		HashMap obj = new HashMap();
		obj.put("INST_ID", String.valueOf(f.id));
		obj.put("EXTRA_DEPLOY_LOC_ID", String.valueOf(f.id));
		// The new jar is placed where PathHelper keeps objects for this change request and object
		// location.
		DeployFixture.write(new File(com.ellenix.cf.util.PathHelper.getObjectRepPath(obj, "x.jar")), "new jar");
		String deployId = f.createDeploy("I");
		// The copy-object map sends x.jar to the target's lib folder.
		TestDB.sql("INSERT INTO CF_DEPLOY_COPY_OBJ_MAP (DEPLOY_ID, EXTRA_DEPLOY_LOC_ID, CONNECT_ID, TARGET_PATH, FROM_PATH, BIZ_LOC_ID, IS_SELECT) VALUES (?, ?, ?, ?, 'x.jar', ?, 'Y')",
				deployId, f.id, f.id, f.target.getPath() + "/lib", f.id);
		// An old jar is put in place so the check below shows it was replaced, and so there is
		// something to back up.
		DeployFixture.write(new File(f.target, "lib/x.jar"), "old jar");
		SERVICE.createDeployBatch(f.request(deployId, "I"));
		assertEquals("S", DeployFixture.await(deployId));
		assertEquals("new jar", DeployFixture.read(new File(f.target, "lib/x.jar")));
		// The backup row names the replaced file.
		assertEquals(f.target.getPath() + "/lib/x.jar", ((HashMap) SERVICE.findCopyObjBackupByDeployId(key(deployId)).get(0)).get("TARGET_FILE"));

		// The object is changed again, so the extra deploy below can be told apart from the first
		// copy.
		DeployFixture.write(new File(com.ellenix.cf.util.PathHelper.getObjectRepPath(obj, "x.jar")), "newer jar");
		com.ellenix.cf.rt.common.CFCommonDAO dao = new com.ellenix.cf.rt.common.CFCommonDAO();
		// The DAO is released in finally even when an assertion fails.
		try {
			DeployManager m = SERVICE.getDeployManager();
			// The request has one extra deploy location, the one inserted above.
			List loc = com.ellenix.cf.util.DBHelper.cacheResultSet2List(m.findExtraDeployLocList(dao, key(deployId)));
			// runExtraDeploy sends the object again for that location, outside a scheduled run.
			m.runExtraDeploy(dao, deployId, f.request(deployId, "I"), (HashMap) loc.get(0));
			assertEquals("newer jar", DeployFixture.read(new File(f.target, "lib/x.jar")));
			assertEquals("S", ((HashMap) m.findExtraDeployHistory(key(deployId)).get(0)).get("RESULT"));
			// TOTAL_COUNT is returned as a string, here one history row.
			assertEquals("1", m.findExtraDeployHistoryForRollback(key(deployId)).get("TOTAL_COUNT"));
			HashMap target = (HashMap) m.getExtraDeployTargetList(dao, obj).get(0);
			// The target list for the object location gives the loopback address and the lib
			// folder.
			assertEquals("127.0.0.1 " + f.target.getPath() + "/lib", target.get("TARGET_IP") + " " + target.get("TARGET_PATH"));
		} finally {
			com.ellenix.cf.util.DBHelper.release(dao);
		}
	}

	/** A reserved request waits for its time, a cancel restores its status, a new time runs it. */
	@Test
	void reservedDeployIsCancelledThenRunAtItsTime() throws Exception {
		DeployFixture f = new DeployFixture(14200, "T", null);
		String deployId = f.createDeploy("R");
		HashMap req = f.request(deployId, "R");
		// A start time in 2099 keeps the request waiting for the whole test.
		req.put("START_DT", "20991231235900");
		SERVICE.createDeployBatch(req);
		// C is the status of a request that is scheduled and waiting.
		assertEquals("C", SERVICE.getDeployManager().getDeployStatus(key(deployId)).get("DEPLOY_STATUS"));
		assertEquals("C 20991231235900", DeployFixture.one("SELECT STATUS || ' ' || EXPECTED_DEPLOY_DT FROM CF_DEPLOY_INFO WHERE DEPLOY_ID = ?", deployId));

		// Cancelling puts the request back to status B.
		SERVICE.cancelDeployRun(deployId);
		assertEquals("B", DeployFixture.one("SELECT STATUS FROM CF_DEPLOY_INFO WHERE DEPLOY_ID = ?", deployId));
		assertEquals("B", SERVICE.getDeployManager().getDeployStatus(key(deployId)).get("DEPLOY_STATUS"));

		req = f.request(deployId, "R");
		// A start 1.5 seconds from now, so the request waits briefly before it runs.
		req.put("START_DT", DateHelper.format(new java.util.Date(System.currentTimeMillis() + 1500), "yyyyMMddHHmmss"));
		SERVICE.modifyDeployBatch(req);
		// Right after scheduling, the run has not started, so the file is not there yet.
		assertFalse(f.targetFile().exists());
		assertEquals("S", DeployFixture.await(deployId));
		assertEquals("hello 1.2", DeployFixture.read(f.targetFile()));
	}

	/** A rollback puts back the file the deploy replaced, from the backup the deploy took. */
	@Test
	void rollbackRestoresBackedUpFile() throws Exception {
		DeployFixture f = new DeployFixture(14300, "T", null);
		// The fixture's target is deployed once before, so this deploy replaces a file and takes a
		// backup of it.
		f.deployedBefore();
		String deployId = f.createDeploy("I");
		SERVICE.createDeployBatch(f.request(deployId, "I"));
		assertEquals("S", DeployFixture.await(deployId));
		assertEquals("hello 1.2", DeployFixture.read(f.targetFile()));
		// HAS_BACKUP Y shows a backup was taken of the file the deploy replaced.
		assertEquals("Y", DeployFixture.one("SELECT HAS_BACKUP FROM CF_DEPLOY_RES_HIST WHERE DEPLOY_ID = ?", deployId));

		HashMap req = f.request(deployId, "I");
		req.put("IS_DEPLOY", "Y");
		req.put("IS_ROLLBACK", "Y");
		// executeDeploy with IS_ROLLBACK Y runs a rollback of the same request.
		SERVICE.executeDeploy(false, req);
		assertEquals("S", DeployFixture.await(deployId));
		// The rollback put back the content the earlier deploy had left.
		assertEquals("hello 1.1", DeployFixture.read(f.targetFile()));
		// Two result rows: the deploy (N) and the rollback (Y), both successful.
		assertEquals("[[N, S], [Y, S]]", DeployFixture.rows("SELECT IS_ROLLBACK, RESULT FROM CF_DEPLOY_RESULT WHERE DEPLOY_ID = ? ORDER BY IS_ROLLBACK", deployId).toString());

		// What the deploy screens read of it
		List backups = SERVICE.findBackupByDeployId(key(deployId));
		// One backup row, for the one replaced file.
		assertEquals(1, backups.size());
		assertEquals(f.targetFile().getPath(), ((HashMap) backups.get(0)).get("TARGET_FILE"));
		List results = SERVICE.findDeployResults(key(deployId));
		// Two runs, the deploy and the rollback.
		assertEquals(2, results.size());
		HashMap run = key(deployId);
		run.put("START_DT", ((HashMap) results.get(0)).get("START_DT"));
		assertEquals("S", ((HashMap) SERVICE.findDeployResHistory(run).get(0)).get("RESULT"));
		// The resource the rollback restored is the fixture's, keyed by f.id.
		assertEquals(String.valueOf(f.id), ((HashMap) SERVICE.findRollBackSuccessResIdByDeployId(key(deployId)).get(0)).get("RES_ID").toString());
	}

	/** A rollback after completion (IS_AFTER_COMPLETE) also removes the major version the change request made. */
	@Test
	void rollbackAfterCompleteRemovesMajorVersion() throws Exception {
		DeployFixture f = new DeployFixture(15050, "T", null);
		f.deployedBefore();
		// Version 1 belongs to another change request (INST_ID 1); version 2, the last one,
		// belongs to this one and is what the rollback removes.
		TestDB.sql("INSERT INTO CF_VERSION (SRC_ID, VERSION_ID, IS_LAST, INST_ID) VALUES (?, 1, 'N', 1)", f.id);
		TestDB.sql("INSERT INTO CF_VERSION (SRC_ID, VERSION_ID, IS_LAST, INST_ID) VALUES (?, 2, 'Y', ?)", f.id, f.id);
		// The fixture's development versions stop being last, so the development version 2/0 added
		// next is the last one.
		TestDB.sql("UPDATE CF_DEV_VERSION SET IS_LAST = 'N' WHERE SRC_ID = ?", f.id);
		TestDB.sql("INSERT INTO CF_DEV_VERSION (SRC_ID, VERSION_ID, DEV_VERSION_ID, IS_LAST, INST_ID) VALUES (?, 2, 0, 'Y', ?)", f.id, f.id);
		String deployId = f.createDeploy("I");
		SERVICE.createDeployBatch(f.request(deployId, "I"));
		assertEquals("S", DeployFixture.await(deployId));

		HashMap req = withDeploy(f.request(deployId, "I"));
		req.put("IS_ROLLBACK", "Y");
		// IS_AFTER_COMPLETE Y asks the rollback to also undo the versions the change request made.
		req.put("IS_AFTER_COMPLETE", "Y");
		SERVICE.executeDeploy(false, req);
		assertEquals("S", DeployFixture.await(deployId));
		assertEquals("hello 1.1", DeployFixture.read(f.targetFile()));
		// Version 2 is gone and version 1 is the last again.
		assertEquals("[[1, Y]]", DeployFixture.rows("SELECT VERSION_ID, IS_LAST FROM CF_VERSION WHERE SRC_ID = ?", f.id).toString());
		// The development version 1/2 is last again, while the 2/0 row is gone.
		assertEquals("[[1, 2, Y]]", DeployFixture.rows("SELECT VERSION_ID, DEV_VERSION_ID, IS_LAST FROM CF_DEV_VERSION WHERE SRC_ID = ?", f.id).toString());
		// A checkout history row of type D records the removal of version 2.
		assertEquals("[[D, 2]]", DeployFixture.rows("SELECT CHECKOUTIN_TYPE, VERSION_ID FROM CF_CHECKOUTIN_HIST WHERE RES_ID = ?", f.id).toString());
	}

	/** With AUTO_ROLLBACK_WHEN_FAIL_S Y a failed build script is followed by a rollback run. */
	@Test
	void failedScriptRollsBackWhenAutoRollbackIsOn() throws Exception {
		// MERGE sets the option whether or not the row exists; USE_YN Y switches it on.
		TestDB.sql("MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, USE_YN) KEY (GROUP_CODE, COMMON_CODE) VALUES ('CF_OPTIONS', 'AUTO_ROLLBACK_WHEN_FAIL_S', 'Y', 'Y')");
		// the script succeeds only on the file the rollback brings back
		DeployFixture f = new DeployFixture(14400, "S", "cat \"$(dirname \"$0\")/target/app/Hello.txt\"; grep -q 'hello 1.1' \"$(dirname \"$0\")/target/app/Hello.txt\"\n");
		// The target first holds version 1.1, the content the rollback must bring back.
		f.deployedBefore();
		String deployId = f.createDeploy("I");
		// The build script fails on the copied 1.2 file, the automatic rollback restores 1.1, and
		// the script run during the rollback succeeds, so the request ends S.
		SERVICE.createDeployBatch(f.request(deployId, "I"));
		assertEquals("S", DeployFixture.await(deployId));

		assertEquals("hello 1.1", DeployFixture.read(f.targetFile()));
		// Both the result rows and the script history show the failed deploy (N, F) followed by
		// the successful rollback (Y, S).
		assertEquals("[[N, F], [Y, S]]", DeployFixture.rows("SELECT IS_ROLLBACK, RESULT FROM CF_DEPLOY_RESULT WHERE DEPLOY_ID = ? ORDER BY IS_ROLLBACK", deployId).toString());
		assertEquals("[[N, F], [Y, S]]", DeployFixture.rows("SELECT IS_ROLLBACK, RESULT FROM CF_DEPLOY_SCRIPT_HIST WHERE DEPLOY_ID = ? ORDER BY IS_ROLLBACK", deployId).toString());
	}

	/** A failed step stops the deploy; the groups after it run only when its group passes errors over. */
	@Test
	void failedStepStopsDeployUnlessGroupPassesErrors() throws Exception {
		// The build script always fails.
		DeployFixture f = new DeployFixture(14500, "T", "exit 1\n");
		// A second location of group G2, reached only if the deploy goes on past G1.
		File second = f.addLocation(1, "G2");
		String deployId = f.createDeploy("I");
		SERVICE.createDeployBatch(f.request(deployId, "I"));
		// The run ends F at the failing script of G1.
		assertEquals("F", DeployFixture.await(deployId));
		// The first location's source was copied before its script failed.
		assertTrue(f.targetFile().exists());
		// G2 was never reached.
		assertFalse(second.exists());

		// BIZ_LOC_GRP_PASS_ERR Y lets the run go on past errors of group G1.
		TestDB.sql("INSERT INTO CF_BIZ_LOC_GRP (DEPLOY_UNIT_ID, BIZ_LOC_GRP_CD, BIZ_LOC_GRP_PASS_ERR) VALUES (?, 'G1', 'Y')", f.id);
		Thread.sleep(1000); // a run is keyed by its start second
		// Run again, the run passes G1's error over and reaches G2, but its result is still F.
		SERVICE.executeDeploy(false, withDeploy(f.request(deployId, "I")));
		assertEquals("F", DeployFixture.await(deployId));
		assertTrue(second.exists());
	}

	/** A second deploy of a resource that a running deploy copies is refused (USE_DEPLOY_LOCK). */
	@Test
	void deployLockRefusesSecondDeployOfSameResource() throws Exception {
		// The script sleeps 2 seconds, so the first deploy is still running when the second
		// starts.
		DeployFixture f = new DeployFixture(14600, "T", "sleep 2\n");
		String first = f.createDeploy("I");
		String second = f.createDeploy("I");
		SERVICE.createDeployBatch(f.request(first, "I"));
		// Half a second lets the first deploy start and hold its resource before the second asks
		// for it.
		Thread.sleep(500);
		SERVICE.createDeployBatch(f.request(second, "I"));
		assertEquals("F", DeployFixture.await(second));
		// The second deploy is refused with this message and ends F.
		assertTrue(DeployFixture.one("SELECT RESULT_MESSAGE FROM CF_DEPLOY_INFO WHERE DEPLOY_ID = ?", second).startsWith("Same resource deploying by other."));
		// The first deploy is not affected and ends S.
		assertEquals("S", DeployFixture.await(first));
	}

	/** A deploy group made by createDeployGroup runs its requests together (MultiBuildDeployRun). */
	@Test
	void groupDeployRunsEveryRequestOfTheGroup() throws Exception {
		// Two requests of different fixtures, grouped in one deploy group.
		DeployFixture a = new DeployFixture(14700, "T", "echo a\n");
		DeployFixture b = new DeployFixture(14710, "T", null);
		String group = createGroup(null, key(a.createDeploy("I")), key(b.createDeploy("I")));
		// A group set for later is cancelled; its requests get their status back
		HashMap req = groupRequest(group, "R");
		// A start in 2099 keeps the group waiting.
		req.put("START_DT", "20991231235900");
		SERVICE.executeMultiDeploy(req);
		// Both requests of the waiting group are in status C.
		assertEquals("[[C], [C]]", DeployFixture.rows("SELECT STATUS FROM CF_DEPLOY_INFO WHERE DEPLOY_GROUP_ID = ?", group).toString());
		SERVICE.cancelGroupDeployRun(group);
		// Cancelling the group puts both requests back to B.
		assertEquals("[[B], [B]]", DeployFixture.rows("SELECT STATUS FROM CF_DEPLOY_INFO WHERE DEPLOY_GROUP_ID = ?", group).toString());

		// Run at once this time.
		SERVICE.executeMultiDeploy(groupRequest(group, "I"));
		// Polls up to 300 times, 100 ms apart (30 seconds), until the group's status is A.
		for (int i = 0; i < 300 && !"A".equals(DeployFixture.one("SELECT STATUS FROM CF_DEPLOY_GROUP WHERE DEPLOY_GROUP_ID = ?", group)); i++) {
			Thread.sleep(100);
		}
		assertEquals("A S", DeployFixture.one("SELECT STATUS || ' ' || RESULT FROM CF_DEPLOY_GROUP WHERE DEPLOY_GROUP_ID = ?", group));
		assertEquals("hello 1.2", DeployFixture.read(a.targetFile()));
		assertEquals("hello 1.2", DeployFixture.read(b.targetFile()));
		// Each request of the group ended A S.
		assertEquals("[[A S], [A S]]", DeployFixture.rows("SELECT STATUS || ' ' || RESULT FROM CF_DEPLOY_INFO WHERE DEPLOY_GROUP_ID = ?", group).toString());

		// the same in parallel workers (RUN_MULTI_DEPLOY names ParallelMultiBuildDeployRun)
		DeployFixture c = new DeployFixture(14720, "T", "echo c\n");
		DeployFixture d = new DeployFixture(14730, "T", null);
		String par = createGroup(null, key(c.createDeploy("I")), key(d.createDeploy("I")));
		// The row names the parallel runner class; it is deleted in finally so later group runs
		// use the default runner.
		TestDB.sql("INSERT INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, USE_YN) VALUES ('CLASS_DEPLOY_RUN', 'RUN_MULTI_DEPLOY', 'com.ellenix.cf.rt.run.ParallelMultiBuildDeployRun', 'Y')");
		try {
			SERVICE.executeMultiDeploy(groupRequest(par, "I"));
		} finally {
			TestDB.sql("DELETE FROM JF_COMMON_CODE WHERE GROUP_CODE = 'CLASS_DEPLOY_RUN' AND COMMON_CODE = 'RUN_MULTI_DEPLOY'");
		}
		for (int i = 0; i < 300 && !"A".equals(DeployFixture.one("SELECT STATUS FROM CF_DEPLOY_GROUP WHERE DEPLOY_GROUP_ID = ?", par)); i++) {
			Thread.sleep(100);
		}
		assertEquals("A S", DeployFixture.one("SELECT STATUS || ' ' || RESULT FROM CF_DEPLOY_GROUP WHERE DEPLOY_GROUP_ID = ?", par));
		assertEquals("hello 1.2", DeployFixture.read(c.targetFile()));
		assertEquals("hello 1.2", DeployFixture.read(d.targetFile()));
		assertEquals("[[A S], [A S]]", DeployFixture.rows("SELECT STATUS || ' ' || RESULT FROM CF_DEPLOY_INFO WHERE DEPLOY_GROUP_ID = ?", par).toString());

		// cancelled while its workers hold their requests, the parallel run ends, failed
		c.targetFile().delete();
		d.targetFile().delete();
		TestDB.sql("INSERT INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, USE_YN) VALUES ('CLASS_DEPLOY_RUN', 'RUN_MULTI_DEPLOY', 'com.ellenix.cf.rt.run.ParallelMultiBuildDeployRun', 'Y')");
		try {
			SERVICE.executeMultiDeploy(groupRequest(par, "I"));
		} finally {
			TestDB.sql("DELETE FROM JF_COMMON_CODE WHERE GROUP_CODE = 'CLASS_DEPLOY_RUN' AND COMMON_CODE = 'RUN_MULTI_DEPLOY'");
		}
		// Polls up to 300 times, 20 ms apart (6 seconds), until both files are back.
		for (int i = 0; i < 300 && !(c.targetFile().exists() && d.targetFile().exists()); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(1500); // the workers have copied the sources of the first phase and sleep 3 s holding the second
		// The cancel reaches the group while its workers still hold their requests.
		SERVICE.cancelGroupDeployRun(par);
		// Polls up to 100 times, 100 ms apart (10 seconds), until the group's result is F.
		for (int i = 0; i < 100 && !"F".equals(DeployFixture.one("SELECT RESULT FROM CF_DEPLOY_GROUP WHERE DEPLOY_GROUP_ID = ?", par)); i++) {
			Thread.sleep(100);
		}
		// The cancelled group still ends with status A, but with result F.
		assertEquals("A F", DeployFixture.one("SELECT STATUS || ' ' || RESULT FROM CF_DEPLOY_GROUP WHERE DEPLOY_GROUP_ID = ?", par));
	}

	/** A group saved again with a request marked D (IDU) leaves that request out. */
	@Test
	void groupSavedAgainLeavesOutRequestMarkedD() throws Exception {
		String a = new DeployFixture(14740, "T", null).createDeploy("I");
		String b = new DeployFixture(14750, "T", null).createDeploy("I");
		// Passing null as the group id makes a new group, whose id is returned.
		String group = createGroup(null, key(a), key(b));
		HashMap out = key(b);
		// IDU D marks this row as one to drop when the group is saved again.
		out.put("IDU", "D");
		// Saving with the existing id keeps that id.
		assertEquals(group, createGroup(group, key(a), out));
		List members = SERVICE.getDeployManager().findDeployListByDeployGroupId(groupRequest(group, "I"));
		// Only request a is left in the group.
		assertEquals(1, members.size());
		assertEquals(a, ((HashMap) members.get(0)).get("DEPLOY_ID").toString());
		// The parent map holds request a alone, with PAR_DEPLOY_ID 0.
		assertEquals("[[" + a + ", 0]]", DeployFixture.rows("SELECT DEPLOY_ID, PAR_DEPLOY_ID FROM CF_DEPLOY_INFO_PAR_MAP WHERE DEPLOY_GROUP_ID = ?", group).toString());
	}

	/** Reserved requests and groups left queued are scheduled again when BatchInitServlet starts, and by executeReserveDeploy. */
	@Test
	void reservedDeploysAreScheduledAgainAtStart() throws Exception {
		DeployFixture a = new DeployFixture(14800, "T", null);
		DeployFixture b = new DeployFixture(14810, "T", null);
		DeployFixture c = new DeployFixture(14820, "T", null);
		String first = a.createDeploy("R");
		String second = b.createDeploy("R");
		// One second from now, so the reserved runs start shortly after BatchInitServlet schedules
		// them.
		String soon = DateHelper.format(new java.util.Date(System.currentTimeMillis() + 1000), "yyyyMMddHHmmss");
		// The first request is set queued (C) with that time; the second is left alone until after
		// the servlet starts.
		TestDB.sql("UPDATE CF_DEPLOY_INFO SET STATUS = 'C', EXPECTED_DEPLOY_DT = ? WHERE DEPLOY_ID = ?", soon, first);
		// and a reserved group left queued
		TestDB.sql("INSERT INTO CF_DEPLOY_GROUP (DEPLOY_GROUP_ID, GROUP_TYPE, SYS_TYPE, SCHEDULE_TYPE, EXPECTED_DEPLOY_DT, STATUS, CRE_ID) VALUES (?, 'M', 'T', 'R', ?, 'C', 1)", c.id, soon);
		// c's request joins the group and is queued too.
		TestDB.sql("UPDATE CF_DEPLOY_INFO SET DEPLOY_GROUP_ID = ?, STATUS = 'C' WHERE DEPLOY_ID = ?", c.id, c.createDeploy("R"));

		// init is given a minimal config with no servlet context.
		new BatchInitServlet().init(new ServletConfig() {
			public String getServletName() { return "BatchInitServlet"; }
			public ServletContext getServletContext() { return null; }
			public String getInitParameter(String name) { return null; }
			public Enumeration<String> getInitParameterNames() { return Collections.emptyEnumeration(); }
		});
		assertEquals("S", DeployFixture.await(first));
		assertEquals("hello 1.2", DeployFixture.read(a.targetFile()));
		for (int i = 0; i < 300 && !"A".equals(DeployFixture.one("SELECT STATUS FROM CF_DEPLOY_GROUP WHERE DEPLOY_GROUP_ID = ?", c.id)); i++) {
			Thread.sleep(100);
		}
		// The request of the queued group was deployed too.
		assertEquals("hello 1.2", DeployFixture.read(c.targetFile()));

		// The second request is queued only now, after the servlet started, so only
		// executeReserveDeploy can pick it up.
		TestDB.sql("UPDATE CF_DEPLOY_INFO SET STATUS = 'C', EXPECTED_DEPLOY_DT = ? WHERE DEPLOY_ID = ?", soon, second);
		SERVICE.executeReserveDeploy();
		assertEquals("S", DeployFixture.await(second));
		assertEquals("hello 1.2", DeployFixture.read(b.targetFile()));
	}

	/** With a deploy queue (GET_DEPLOY_QUEUE) a second deploy of the system type waits until the first ends. */
	@Test
	void deployQueueHoldsSecondDeployUntilFirstEnds() throws Exception {
		// a's script sleeps 2 seconds and then leaves first.end in its folder.
		DeployFixture a = new DeployFixture(15500, "T", "sleep 2; touch \"$(dirname \"$0\")/first.end\"\n");
		// b's script succeeds only if first.end exists, that is, only if b runs after a has
		// finished.
		DeployFixture b = new DeployFixture(15510, "T", "test -f '" + a.work.getPath() + "/first.end'\n");
		String first = a.createDeploy("I");
		String second = b.createDeploy("I");
		// The row names the queue class, keyed by system type; it is deleted in finally so later
		// deploys run without a queue.
		TestDB.sql("INSERT INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, USE_YN) VALUES ('CLASS_DEPLOY_RUN', 'GET_DEPLOY_QUEUE', ?, 'Y')",
				"com.ellenix.cf.rt.batch.deploy.queue.SysTypeDeployQueueInfo");
		// DeployQueue polls once a minute: a deploy added to an idle queue waits for that poll, so the
		// queue is woken as the end of a deploy wakes it, until both deploys have ended.
		Thread waker = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					QueueDeployChecker.remove("DEPLOY_QUEUE_T", null);
				} catch (NullPointerException notYetMade) {
					// the queue is made when the first deploy reaches it
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		try {
			SERVICE.createDeployBatch(a.request(first, "I"));
			// The waker starts only after the first deploy has been handed over.
			waker.start();
			SERVICE.createDeployBatch(b.request(second, "I"));
			assertEquals("S", DeployFixture.await(first));
			assertEquals("S", DeployFixture.await(second));
		} finally {
			// Interrupting ends the waker's loop, in its check or its sleep.
			waker.interrupt();
			TestDB.sql("DELETE FROM JF_COMMON_CODE WHERE GROUP_CODE = 'CLASS_DEPLOY_RUN' AND COMMON_CODE = 'GET_DEPLOY_QUEUE'");
		}
	}

	/** The deploy master answers the REST calls of CFDeployAdaptor with this node's DeployBatchService. */
	@Test
	void deployMasterAnswersAdaptorCalls() throws Exception {
		DeployFixture f = new DeployFixture(15700, "T", null);
		String deployId = f.createDeploy("I");
		// The REST address of the deploy master in the test web application.
		String base = WebAppServer.url("/rest/v1/deploy/");
		HashMap req = f.request(deployId, "R");
		// A start in 2099 keeps the inserted request waiting.
		req.put("START_DT", "20991231235900");
		RestAPIUtil.scrape(base + "insert", HttpMethod.POST, 10, req);
		HashMap key = new HashMap();
		// Calls name a scheduled request by DEPLOY_ followed by its id.
		key.put("KEY", "DEPLOY_" + deployId);
		assertEquals(Boolean.TRUE, JSONObject.fromObject(RestAPIUtil.scrape(base + "isSchedule", HttpMethod.POST, 10, key)).get("IS_SCHEDULE"));
		// getStatus answers the waiting request's status, C.
		assertEquals("C", JSONObject.fromObject(RestAPIUtil.scrape(base + "getStatus", HttpMethod.POST, 10, key)).getJSONObject("RESULT").get("STATUS"));

		// delete unschedules the request and puts it back to B.
		RestAPIUtil.scrape(base + "delete", HttpMethod.POST, 10, key(deployId));
		assertEquals(Boolean.FALSE, JSONObject.fromObject(RestAPIUtil.scrape(base + "isSchedule", HttpMethod.POST, 10, key)).get("IS_SCHEDULE"));
		assertEquals("B", DeployFixture.one("SELECT STATUS FROM CF_DEPLOY_INFO WHERE DEPLOY_ID = ?", deployId));

		RestAPIUtil.scrape(base + "update", HttpMethod.POST, 10, f.request(deployId, "I"));
		assertEquals("S", DeployFixture.await(deployId));
		assertEquals("hello 1.2", DeployFixture.read(f.targetFile()));
		// A call name the master does not know is answered with an error description.
		assertTrue(JSONObject.fromObject(RestAPIUtil.scrape(base + "nothing", HttpMethod.POST, 10, key)).getJSONObject("error").getString("description").startsWith("Unknown deploy master call"));
	}

	/** A request of system type R locks its resources for deploy: another change request cannot ask for them; the screen reads it with its attachment. */
	@Test
	void productionDeployLocksItsResources() throws Exception {
		DeployFixture f = new DeployFixture(15900, "R", null);
		// An attachment of group DEPLOY, linked to the request through ATTACH_IDS.
		TestDB.sql("INSERT INTO CF_ATTACH (ATTACH_ID, ATTACH_NM, ATTACH_GROUP, WRITE_DT) VALUES ('d15900', 'plan.txt', 'DEPLOY', '20260101000000')");
		HashMap lists = new HashMap();
		lists.put("ATTACH_IDS", new String[] {"d15900"});
		String deployId = f.createDeploy("I", lists);
		// Creating the request locked its resource with lock type DEPLOY for change request 15900.
		assertEquals("[[15900, DEPLOY]]", DeployFixture.rows("SELECT INST_ID, LOCK_TYPE FROM CF_RESOURCE_LOCK WHERE RES_ID = ?", f.id).toString());
		HashMap found = SERVICE.findDeployByPrimaryKey(key(deployId));
		assertEquals("R", found.get("SYS_TYPE"));
		assertEquals("plan.txt", ((HashMap) ((List) found.get("CF_ATTACH_DEPLOY")).get(0)).get("ATTACH_NM"));

		// A request of another change request, 15901, asking for the same resource and location.
		HashMap other = new HashMap();
		other.put("INST_ID", "15901");
		other.put("SYS_TYPE", "R");
		other.put("UPD_ID", "1");
		HashMap row = new HashMap();
		row.put("RES_ID", String.valueOf(f.id));
		row.put("BIZ_LOC_ID", String.valueOf(f.id));
		other.put("DATA", new java.util.ArrayList(Arrays.asList(row)));
		Exception e = assertThrows(Exception.class, () -> SERVICE.createDeploy(other));
		assertTrue(e.getMessage().startsWith("These resources are locked for deployment:"), e.getMessage());
		// The refused request left no row behind.
		assertEquals("0", DeployFixture.one("SELECT COUNT(*) FROM CF_DEPLOY_INFO WHERE INST_ID = 15901"));

		SERVICE.createDeployBatch(f.request(deployId, "I"));
		assertEquals("S", DeployFixture.await(deployId));
		// The lock does not stop the request that holds it.
		assertEquals("hello 1.2", DeployFixture.read(f.targetFile()));
	}

	/** The deploy screen edits a request of system type R (a location and the script left out, the module kept, objects added, another attachment), then deletes it: its deploy lock goes. */
	@Test
	void editedRequestIsDeletedWithItsLock() throws Exception {
		DeployFixture f = new DeployFixture(16200, "R", "exit 0\n");
		// A second location, which the edit leaves out.
		f.addLocation(1, "G1");
		// Two attachments: the request starts with the old one and the edit swaps in the new one.
		TestDB.sql("INSERT INTO CF_ATTACH (ATTACH_ID, ATTACH_NM, ATTACH_GROUP) VALUES ('d16200', 'old.txt', 'DEPLOY'), ('d16201', 'new.txt', 'DEPLOY')");
		HashMap module = new HashMap();
		module.put("MODULE_ID", "1");
		HashMap lists = new HashMap();
		lists.put("ATTACH_IDS", new String[] {"d16200"});
		lists.put("MODULE_LIST", new java.util.ArrayList(Arrays.asList(module)));
		String deployId = f.createDeploy("I", lists);

		HashMap req = f.request(deployId, "I");
		req.put("UPD_ID", "1");
		req.put("DEPLOY_NAME", "edited");
		req.put("ATTACH_IDS", new String[] {"d16201"});
		HashMap row = new HashMap();
		row.put("RES_ID", String.valueOf(f.id));
		row.put("BIZ_LOC_ID", String.valueOf(f.id));
		row.put("VERSION_ID", "1");
		row.put("DEV_VERSION_ID", "2");
		// DATA holds only the fixture's own location, so the added location drops out of the
		// request.
		req.put("DATA", new java.util.ArrayList(Arrays.asList(row)));
		// An empty BUILD_LIST takes the build script out of the request.
		req.put("BUILD_LIST", new java.util.ArrayList());
		req.put("MODULE_LIST", new java.util.ArrayList(Arrays.asList(module)));
		HashMap obj = new HashMap();
		obj.put("EXTRA_DEPLOY_LOC_ID", String.valueOf(f.id));
		obj.put("CONNECT_ID", String.valueOf(f.id));
		obj.put("TARGET_PATH", "/lib");
		obj.put("FROM_PATH", "x.jar");
		obj.put("BIZ_LOC_ID", String.valueOf(f.id));
		// The same object row is given both as an object and as a copy object.
		req.put("OBJ_DATA", new java.util.ArrayList(Arrays.asList(obj)));
		req.put("OBJ_COPY_DATA", new java.util.ArrayList(Arrays.asList(new HashMap(obj))));
		SERVICE.modifyDeploy(req);
		// One selected object and one selected copy object.
		assertEquals("1 1", DeployFixture.one("SELECT (SELECT COUNT(*) FROM CF_DEPLOY_OBJ_MAP WHERE DEPLOY_ID = ? AND IS_SELECT = 'Y') || ' ' || (SELECT COUNT(*) FROM CF_DEPLOY_COPY_OBJ_MAP WHERE DEPLOY_ID = ? AND IS_SELECT = 'Y') FROM DUAL", deployId, deployId));
		assertEquals("[[16200, Y]]", DeployFixture.rows("SELECT BIZ_LOC_ID, IS_SELECT FROM CF_DEPLOY_RES_MAP WHERE DEPLOY_ID = ?", deployId).toString());
		assertEquals("[[1, Y]]", DeployFixture.rows("SELECT MODULE_ID, IS_SELECT FROM CF_DEPLOY_MODULE_MAP WHERE DEPLOY_ID = ?", deployId).toString());
		// No build map rows remain after the edit.
		assertEquals("0", DeployFixture.one("SELECT COUNT(*) FROM CF_DEPLOY_BUILD_MAP WHERE DEPLOY_ID = ?", deployId));
		HashMap found = SERVICE.findDeployByPrimaryKey(key(deployId));
		assertEquals("edited", found.get("DEPLOY_NAME"));
		assertEquals("new.txt", ((HashMap) ((List) found.get("CF_ATTACH_DEPLOY")).get(0)).get("ATTACH_NM"));
		// The resource lock stays after the edit.
		assertEquals("[[DEPLOY]]", DeployFixture.rows("SELECT LOCK_TYPE FROM CF_RESOURCE_LOCK WHERE RES_ID = ?", f.id).toString());

		HashMap del = f.request(deployId, "I");
		del.put("CHECK_DEPLOY_ID", new String[] {deployId});
		// Deleting by change request and writer marks the request D and releases its lock.
		SERVICE.deleteDeployByInstIdNWriter(del);
		assertEquals("D", DeployFixture.one("SELECT STATUS FROM CF_DEPLOY_INFO WHERE DEPLOY_ID = ?", deployId));
		assertEquals("[]", DeployFixture.rows("SELECT LOCK_TYPE FROM CF_RESOURCE_LOCK WHERE RES_ID = ?", f.id).toString());
		// deleteDeploy removes the request and returns 1.
		assertEquals(1, SERVICE.deleteDeploy(deployId));
		// No rows of the request remain in any of the six tables.
		assertEquals("0 0 0 0 0 0", DeployFixture.one("SELECT (SELECT COUNT(*) FROM CF_DEPLOY_INFO WHERE DEPLOY_ID = ?) || ' ' || (SELECT COUNT(*) FROM CF_DEPLOY_RES_MAP WHERE DEPLOY_ID = ?)"
				+ " || ' ' || (SELECT COUNT(*) FROM CF_ATTACH_DEPLOY_MAP WHERE DEPLOY_ID = ?) || ' ' || (SELECT COUNT(*) FROM CF_DEPLOY_MODULE_MAP WHERE DEPLOY_ID = ?)"
				+ " || ' ' || (SELECT COUNT(*) FROM CF_DEPLOY_OBJ_MAP WHERE DEPLOY_ID = ?) || ' ' || (SELECT COUNT(*) FROM CF_DEPLOY_COPY_OBJ_MAP WHERE DEPLOY_ID = ?) FROM DUAL",
				deployId, deployId, deployId, deployId, deployId, deployId));
	}

	/** What the deploy screens read of a change request's requests and of a run, after a real deploy. */
	@Test
	void screensReadRequestsAndLastRun() throws Exception {
		DeployFixture f = new DeployFixture(16300, "T", "echo built\n");
		f.addLocation(1, "G1");
		// The change request's title, which the list and project reads return.
		TestDB.sql("INSERT INTO CF_WF_PROC_INST (INST_ID, PROC_ID, PROC_VER_ID, INST_TITLE) VALUES (?, 1, 1, 'fix 16300')", f.id);
		TestDB.sql("INSERT INTO CF_BIZ_LOC_FILTER (BIZ_LOC_ID, PRIORITY, FILTER_CODE, FILTER_STRING) VALUES (?, 1, 'N', '/app/*.txt')", f.id + 1);
		String deployId = f.createDeploy("I");
		SERVICE.createDeployBatch(f.request(deployId, "I"));
		assertEquals("S", DeployFixture.await(deployId));

		// the requests of the change request, by writer and system type
		HashMap cr = f.request(deployId, "I");
		// The request is found by writer and by writer and system type, and not among requests of
		// other writers.
		assertEquals(1, SERVICE.findDeployByInstIdNWriter(cr).size());
		assertEquals(0, SERVICE.findDeployByInstIdNWithoutWriter(cr).size());
		assertEquals(1, SERVICE.findDeployByInstIdNSysTypeNWriter(cr).size());
		assertEquals(0, SERVICE.findDeployByInstIdNSysTypeNWithoutWriter(cr).size());
		HashMap list = new HashMap();
		// CONDITION is an SQL fragment added to the list query.
		list.put("CONDITION", "AND D.INST_ID = " + f.id);
		HashMap page = SERVICE.findDeployList(list);
		// TOTAL_COUNT is returned as a string.
		assertEquals("1", page.get("TOTAL_COUNT"));
		assertEquals("fix 16300", ((HashMap) ((List) page.get("RETURN_LIST")).get(0)).get("INST_TITLE"));
		assertEquals("fix 16300", SERVICE.getProjectInfoNCurrentDate(cr).get("INST_TITLE"));

		// the forms: create (both locations, the filtered one left out by its filter; completed resources only when viewing), modify, run
		assertEquals(0, SERVICE.findDeployableCreateFormByInstId(cr).size()); // its resource is COMPLETE
		// View mode also lists completed resources, here both locations.
		cr.put("__IS_DEPLOY_VIEW_MODE", "Y");
		List create = SERVICE.findDeployableCreateFormByInstId(cr);
		assertEquals(2, create.size());
		List kept = SERVICE.getFilteredDeployResMapList(create, cr);
		// The filter leaves only the fixture's own location.
		assertEquals(1, kept.size());
		assertEquals(f.target.getPath(), ((HashMap) kept.get(0)).get("TARGET_PATH"));
		assertEquals("Y", ((HashMap) SERVICE.findDeployableModifyFormByInstId(key(deployId)).get(0)).get("IS_SELECT"));
		// The run form of the change request has both locations.
		assertEquals(2, SERVICE.findDeployableOpFormByInstId(cr).size());
		// System type R for the read of collects without a target server.
		cr.put("SYS_TYPE", "R");
		assertEquals("deploy test", ((HashMap) SERVICE.findCollectNamesNotHaveTargetServer(cr).get(0)).get("COLLECT_NAME"));

		// the run: its result list, the last result of each file and script
		HashMap runs = SERVICE.getDeployList(key(deployId));
		assertEquals("1", runs.get("TOTAL_COUNT"));
		List files = com.ellenix.cf.util.DBHelper.cacheResultSet2List(SERVICE.getDeployManager().findLastFileDeployResult(key(deployId)));
		// Two file results, one for each location, both successful.
		assertEquals("S S", ((HashMap) files.get(0)).get("RESULT") + " " + ((HashMap) files.get(1)).get("RESULT"));
		HashMap byGroup = key(deployId);
		HashMap group = new HashMap();
		// Columns are asked for by job group; BUILD selects the build script's results.
		group.put("JOB_GROUP", "BUILD");
		byGroup.put("COLUMN_LIST", new java.util.ArrayList(Arrays.asList(group)));
		HashMap build = (HashMap) SERVICE.getDeployManager().findLastResBuildResult(byGroup).get(0);
		assertEquals("S", build.get("BUILD_RESULT"));
		// The build log holds the script's output.
		assertTrue(DeployFixture.read(new File((String) build.get("BUILD_BUILD_LOG_LOC"))).contains("built"));
	}

	/** A user who is no performer of the change request may not schedule its deploy. */
	@Test
	void userWithoutRightCannotDeploy() throws Exception {
		DeployFixture f = new DeployFixture(15000, "T", null);
		String deployId = f.createDeploy("I");
		// A user who is not a performer of the change request.
		TestDB.sql("INSERT INTO CF_USER (USER_ID, LOGIN_ID, USER_NM, USE_YN, DEL_YN) VALUES (15000, 'dev15000', 'Developer', 'Y', 'N')");
		HashMap req = f.request(deployId, "I");
		req.put("USER_ID", "15000");
		Exception e = assertThrows(Exception.class, () -> SERVICE.createDeployBatch(req));
		assertEquals("Can't access!! ( right )", e.getMessage());
		// The refused request keeps status B.
		assertEquals("B", DeployFixture.one("SELECT STATUS FROM CF_DEPLOY_INFO WHERE DEPLOY_ID = ?", deployId));
	}

	/** The group form: a GROUP_TYPE M group of the given request rows, saved by createDeployGroup; returns its id. */
	private static String createGroup(String group, HashMap... rows) throws Exception {
		// A null group id makes createDeployGroup create a new group.
		HashMap req = groupRequest(group, "I");
		req.put("DEPLOY_GROUP_NAME", "release");
		req.put("GROUP_TYPE", "M");
		req.put("UPD_ID", "1");
		// The list holds the row maps themselves, so the loop's changes below are seen by
		// createDeployGroup.
		req.put("GROUP_DEPLOY_LIST", new java.util.ArrayList(Arrays.asList(rows)));
		for (int i = 0; i < rows.length; i++) {
			rows[i].put("SCHEDULE_TYPE", "I");
			// DEPLOY_ORDER follows argument order, from 1.
			rows[i].put("DEPLOY_ORDER", String.valueOf(i + 1));
		}
		SERVICE.getDeployManager().createDeployGroup(req);
		// createDeployGroup puts the group id into the request map, where it is read back.
		return (String) req.get("DEPLOY_GROUP_ID");
	}

	/**
	 * The fields the group calls read: user 1, system type T, and the schedule type given.
	 */
	private static HashMap groupRequest(String group, String scheduleType) {
		HashMap req = new HashMap();
		req.put("DEPLOY_GROUP_ID", group);
		req.put("USER_ID", "1");
		req.put("SYS_TYPE", "T");
		req.put("SCHEDULE_TYPE", scheduleType);
		return req;
	}

	/**
	 * IS_DEPLOY Y makes executeDeploy run the request, not only save the selection.
	 */
	private static HashMap withDeploy(HashMap m) {
		m.put("IS_DEPLOY", "Y");
		return m;
	}

	/**
	 * The deploy-id map most reads expect; each call returns a fresh map, so callers may add to
	 * it.
	 */
	private static HashMap key(String deployId) {
		HashMap m = new HashMap();
		m.put("DEPLOY_ID", deployId);
		return m;
	}

	/**
	 * The request's status and result joined by a space, for example A S.
	 */
	private static String status(String deployId) throws Exception {
		return DeployFixture.one("SELECT STATUS || ' ' || RESULT FROM CF_DEPLOY_INFO WHERE DEPLOY_ID = ?", deployId);
	}
}
