package com.ellenix.cf.rt.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ellenix.cf.TestDB.one;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.daemon.agent.TestAgent;
import com.ellenix.cf.rt.deploy.DeployFixture;
import com.ellenix.cf.schedule.MMScheduleUtil;
import com.ellenix.cf.schedule.RunNowJobMgr;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.cf.web.services.AuditService;
import com.ellenix.cf.web.services.DeployService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.DateHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Audits defined through AuditService, fired by Quartz in the running web application
 * (AuditJob2 through MMJob), against the deployment agent on loopback and a repository of two
 * check-ins written with TestDB.
 */
@ExtendWith(WebAppServer.class)
class AuditJobTest {

	/**
	 * Given by name, since the schedule stores CLASS_NM as a string.
	 */
	static final String JOB = "com.ellenix.cf.schedule.impl.AuditJob2";
	static final long COLLECT = 20260101000016L;

	@TempDir
	Path target;

	@BeforeAll
	static void repository() throws Exception {
		// Started once for all tests of the class, along with the repository rows and files below.
		TestAgent.start();
		TestDB.sql("MERGE INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME) KEY (COLLECT_ID) VALUES (?, 'audit')", COLLECT);
		for (int i = 1; i <= 2; i++) {
			String name = i == 1 ? "a.txt" : "b.txt";
			TestDB.sql("MERGE INTO CF_SRC (SRC_ID, COLLECT_ID, SPATH, SNAME, DEPLOY_UNIT_ID) KEY (SRC_ID) VALUES (?, ?, '/web/', ?, 1600)",
					1600 + i, COLLECT, name);
			TestDB.sql("MERGE INTO CF_DEV_VERSION (SRC_ID, VERSION_ID, DEV_VERSION_ID, IS_LAST) KEY (SRC_ID, VERSION_ID, DEV_VERSION_ID) VALUES (?, 1, 1, 'Y')", 1600 + i);
			File f = new File("target/cf/devrep/" + COLLECT + "/web/" + name + ".1.1");
			f.getParentFile().mkdirs();
			// The repository copy holds "repository <name>". A target file with the same text
			// counts as unchanged.
			Files.write(f.toPath(), ("repository " + name).getBytes());
		}
	}

	/** A business location of deploy unit 1600 on the agent (or on a port where none answers). */
	private void location(int bizLocId, String port) throws Exception {
		// The connection id equals the location id, so each location gets its own connection.
		TestDB.sql("MERGE INTO CF_CONNECT_INFO (CONNECT_ID, TARGET_IP, TARGET_PORT, CONNECT_TYPE, MACHINE_TYPE) KEY (CONNECT_ID) VALUES (?, '127.0.0.1', ?, 'A', 'S')",
				bizLocId, port);
		// Backslashes are turned into '/', so the path is the same on every platform.
		TestDB.sql("MERGE INTO CF_BIZ_LOC (BIZ_LOC_ID, COLLECT_ID, CONNECT_ID, TARGET_PATH) KEY (BIZ_LOC_ID) VALUES (?, 1600, ?, ?)",
				bizLocId, bizLocId, target.toString().replace('\\', '/'));
	}

	private static HashMap audit(int bizLocId, String activeYn) {
		HashMap m = new HashMap();
		m.put("AUDIT_NAME", "web sources");
		m.put("DIFF_VER_TP", "D");
		m.put("SAVE_FILE", "Y");
		m.put("SEL_BIZ_LOC_ID", new String[] { String.valueOf(bizLocId) });
		m.put("TRG_TP_CD", "AUDIT");
		m.put("CLASS_NM", JOB);
		m.put("SCHD_TERM", "TERM_XX");
		// Fires every second. Only the first finished run is checked.
		m.put("CRON_EXP", "* * * * * ?");
		m.put("ACTIVE_YN", activeYn);
		// first run after the audit rows are committed (the schedule is added before the commit)
		m.put("SCHD_APPLY_START_DT", DateHelper.format(new java.util.Date(System.currentTimeMillis() + 2000), "yyyyMMddHHmmss"));
		return m;
	}

	/** Waits for the end of the first run of the target; gives its START_DT. */
	static String awaitRun(String trgId) throws Exception {
		// 300 tries of 100 ms, about 30 seconds. Runs still marked R are skipped, and MIN over no
		// rows is null, so the loop goes on until a run ends.
		for (int i = 0; i < 300; i++) {
			String dt = one("SELECT MIN(START_DT) FROM CF_SCHEDULE_LOG WHERE TRG_ID = ? AND RUN_STAT_TP_CD <> 'R'", trgId);
			if (dt != null) return dt;
			Thread.sleep(100);
		}
		throw new AssertionError("no run of " + trgId);
	}

	/** The schedule fires, the changed file is found and saved, re-checked once fixed, and removed with the audit. */
	@Test
	void scheduledAuditFindsTheChangedFile() throws Exception {
		location(1601, (String) TestAgent.conn().get("TARGET_PORT"));
		Files.createDirectories(target.resolve("web"));
		// a.txt matches the repository and b.txt does not, so exactly one change is expected.
		Files.write(target.resolve("web/a.txt"), "repository a.txt".getBytes());
		Files.write(target.resolve("web/b.txt"), "changed on the target".getBytes());

		HashMap m = audit(1601, "Y");
		AuditService.getInstance().createAudit(m);
		String auditId = (String) m.get("AUDIT_ID");
		String schdId = (String) m.get("SCHD_ID");
		assertEquals(auditId, one("SELECT TRG_ID FROM CF_SCHEDULE WHERE SCHD_ID = ? AND ACTIVE_YN = 'Y'", schdId));
		HashMap find = new HashMap();
		find.put("AUDIT_ID", auditId);
		assertEquals(1, ((java.util.List) AuditService.getInstance().findAudit(find).get("BIZ_LOC_MAP")).size());
		HashMap byLocation = new HashMap();
		// The upper-case name still finds the audit, so the name search ignores case.
		byLocation.put("AUDIT_NAME", "WEB SOURCES");
		byLocation.put("BIZ_LOC_ID", "1601");
		CacheResultSet list = AuditService.getInstance().getAuditList(byLocation);
		assertTrue(list.next());
		assertEquals(auditId, list.getString("AUDIT_ID"));

		String startDt = awaitRun(auditId);
		assertEquals("S", one("SELECT RUN_STAT_TP_CD FROM CF_SCHEDULE_LOG WHERE TRG_ID = ? AND START_DT = ?", auditId, startDt));
		// RESULT_MSG "1" matches the single result row checked below.
		assertEquals("1", one("SELECT RESULT_MSG FROM CF_SCHEDULE_LOG WHERE TRG_ID = ? AND START_DT = ?", auditId, startDt));
		assertEquals("b.txt", one("SELECT RES_NAME FROM CF_AUDIT_RESULT WHERE AUDIT_ID = ? AND START_DT = ? AND DIFF_TYPE = 'C'", auditId, startDt));
		assertEquals("1", one("SELECT COUNT(*) FROM CF_AUDIT_RESULT WHERE AUDIT_ID = ? AND START_DT = ?", auditId, startDt));
		String key = target.toString().replace('\\', '/') + "/web/b.txt";
		// Everything up to the first ':' is cut off. "C:/tmp/web/b.txt" becomes "/tmp/web/b.txt",
		// and a path without ':' is kept whole because indexOf gives -1.
		File saved = new File(AuditManager.getPath(auditId, startDt, "1600") + key.substring(key.indexOf(':') + 1));
		assertEquals("changed on the target", new String(Files.readAllBytes(saved.toPath())));

		// Modify: the schedule is switched off in the table and in Quartz
		m.put("ACTIVE_YN", "N");
		AuditService.getInstance().modifyAudit(m);
		assertEquals("N", one("SELECT ACTIVE_YN FROM CF_SCHEDULE WHERE SCHD_ID = ?", schdId));
		assertEquals("unscheduled", MMScheduleUtil.getJobStatusNm(schdId, "AUDIT"));

		// Once the target has the repository's file, the re-check drops the difference
		Files.write(target.resolve("web/b.txt"), "repository b.txt".getBytes());
		HashMap again = new HashMap();
		again.put("AUDIT_ID", auditId);
		again.put("START_DT", startDt);
		again.put("AUDIT_TYPE", "SRC");
		// The re-check runs for the same START_DT and drops the difference found then.
		AuditService.getInstance().reExecuteAudit(again);
		assertEquals("0", one("SELECT COUNT(*) FROM CF_AUDIT_RESULT WHERE AUDIT_ID = ? AND START_DT = ? AND DIFF_TYPE = 'C'", auditId, startDt));

		// Delete: audit, locations, results and schedule go
		HashMap del = new HashMap();
		del.put("AUDIT_ID", auditId);
		AuditService.getInstance().deleteAudit(del);
		assertNull(one("SELECT AUDIT_ID FROM CF_AUDIT_INFO WHERE AUDIT_ID = ?", auditId));
		assertNull(one("SELECT SCHD_ID FROM CF_SCHEDULE WHERE SCHD_ID = ?", schdId));
		assertEquals("0", one("SELECT COUNT(*) FROM CF_AUDIT_RESULT WHERE AUDIT_ID = ?", auditId));
	}

	private HashMap objectAudit(String type, int connectId, String activeYn) throws Exception {
		TestDB.sql("MERGE INTO CF_CONNECT_INFO (CONNECT_ID, TARGET_IP, TARGET_PORT, CONNECT_TYPE, MACHINE_TYPE) KEY (CONNECT_ID) VALUES (?, '127.0.0.1', ?, 'A', 'S')",
				connectId, TestAgent.conn().get("TARGET_PORT"));
		// A location-less audit: the connection and target path are given directly.
		HashMap m = audit(0, activeYn);
		m.put("AUDIT_TYPE", type);
		m.put("SEL_BIZ_LOC_ID", new String[0]);
		m.put("SEL_CONNECT_ID", new String[] { String.valueOf(connectId) });
		m.put("SEL_TARGET_PATH", new String[] { target.toString().replace('\\', '/') });
		return m;
	}

	private void write(String path, String text) throws Exception {
		Files.createDirectories(target.resolve(path).getParent());
		Files.write(target.resolve(path), text.getBytes());
	}

	/** The same for an object audit (OBJ): the gathered files against the target folder. */
	@Test
	void objectAuditComparesTheGatherWithTheTarget() throws Exception {
		long gather = 20260101000161L;
		for (String name : new String[] { "x.txt", "y.txt" }) {
			File f = new File("target/cf/cfsrc/" + gather + "/app/" + name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), ("gathered " + name).getBytes());
		}
		// x.txt is equal, y.txt is changed and z.txt is only on the target: one C, one A, two
		// rows.
		write("app/x.txt", "gathered x.txt");
		write("app/y.txt", "changed y");
		write("app/z.txt", "only on the target");
		HashMap m = objectAudit("OBJ", 1603, "Y");
		m.put("GETHER_COLLECT_ID", String.valueOf(gather));
		AuditService.getInstance().createAuditObj(m);
		String auditId = (String) m.get("AUDIT_ID");

		String startDt = awaitRun(auditId);
		assertEquals("S", one("SELECT RUN_STAT_TP_CD FROM CF_SCHEDULE_LOG WHERE TRG_ID = ? AND START_DT = ?", auditId, startDt));
		assertEquals("/app/y.txt", one("SELECT TARGET_PATH FROM CF_AUDIT_OBJ_RESULT WHERE AUDIT_ID = ? AND START_DT = ? AND DIFF_TYPE = 'C'", auditId, startDt));
		assertEquals("/app/z.txt", one("SELECT TARGET_PATH FROM CF_AUDIT_OBJ_RESULT WHERE AUDIT_ID = ? AND START_DT = ? AND DIFF_TYPE = 'A'", auditId, startDt));
		assertEquals("2", one("SELECT COUNT(*) FROM CF_AUDIT_OBJ_RESULT WHERE AUDIT_ID = ? AND START_DT = ?", auditId, startDt));

		m.put("ACTIVE_YN", "N");
		AuditService.getInstance().modifyAuditObj(m);
		assertEquals("unscheduled", MMScheduleUtil.getJobStatusNm((String) m.get("SCHD_ID"), "AUDIT"));

		write("app/y.txt", "gathered y.txt");
		HashMap again = new HashMap();
		again.put("AUDIT_ID", auditId);
		again.put("START_DT", startDt);
		again.put("AUDIT_TYPE", "OBJ");
		AuditService.getInstance().reExecuteAudit(again);
		assertEquals("0", one("SELECT COUNT(*) FROM CF_AUDIT_OBJ_RESULT WHERE AUDIT_ID = ? AND START_DT = ? AND DIFF_TYPE = 'C'", auditId, startDt));

		HashMap del = new HashMap();
		del.put("AUDIT_ID", auditId);
		AuditService.getInstance().deleteAuditObj(del);
		assertNull(one("SELECT AUDIT_ID FROM CF_AUDIT_OBJ_INFO WHERE AUDIT_ID = ?", auditId));
		assertNull(one("SELECT SCHD_ID FROM CF_SCHEDULE WHERE SCHD_ID = ?", m.get("SCHD_ID")));
	}

	/** An object audit of another type (AuditObjRun4): a file changed since the scan of the day before; a file a deploy wrote is left out. */
	@Test
	void objectAuditComparesTheTargetWithTheScanOfTheDayBefore() throws Exception {
		write("lib/k.jar", "first");
		HashMap m = objectAudit("SCAN", 1604, "N");
		AuditService.getInstance().createAuditObj(m);
		String auditId = (String) m.get("AUDIT_ID");
		org.apache.commons.io.FileUtils.deleteDirectory(new File(PathHelper.findDiffRoot(), auditId)); // runs of an earlier JVM
		// The log is read right after without waiting, so this call returns only once the run is
		// done.
		RunNowJobMgr.getInstance().runNowJob("AUDIT", auditId, JOB, (String) m.get("SCHD_ID"), "admin", "en", false);
		String first = one("SELECT START_DT FROM CF_SCHEDULE_LOG WHERE TRG_ID = ? AND RUN_STAT_TP_CD = 'S'", auditId);
		String yesterday = DateHelper.format(DateHelper.addDate(new java.util.Date(), -1), "yyyyMMdd") + "000000";
		File runDir = new File(AuditManager.getPath(auditId, first, null));
		// Renamed to the start of the day before, the first run becomes the earlier scan that the
		// next run compares with.
		assertTrue(runDir.renameTo(new File(AuditManager.getPath(auditId, yesterday, null))));

		write("lib/k.jar", "second");
		// a file a deploy wrote to the target since the day before is no difference
		DeployFixture deploy = new DeployFixture(16100, "T", null);
		// The deploy writes into the same folder the audit scans.
		TestDB.sql("UPDATE CF_BIZ_LOC SET TARGET_PATH = ? WHERE BIZ_LOC_ID = ?", target.toString().replace('\\', '/'), deploy.id);
		String deployId = deploy.createDeploy("I");
		DeployService.getInstance().createDeployBatch(deploy.request(deployId, "I"));
		assertEquals("S", DeployFixture.await(deployId));
		assertTrue(Files.exists(target.resolve("app/Hello.txt")));
		// Keeps the second run's START_DT after the first, as checked below.
		Thread.sleep(1000);
		RunNowJobMgr.getInstance().runNowJob("AUDIT", auditId, JOB, (String) m.get("SCHD_ID"), "admin", "en", false);
		String second = one("SELECT MAX(START_DT) FROM CF_SCHEDULE_LOG WHERE TRG_ID = ? AND RUN_STAT_TP_CD = 'S'", auditId);
		assertTrue(second.compareTo(first) > 0);
		assertEquals("/lib/k.jar", one("SELECT TARGET_PATH FROM CF_AUDIT_OBJ_RESULT WHERE AUDIT_ID = ? AND START_DT = ? AND DIFF_TYPE = 'C'", auditId, second));
		// Only k.jar counts. The deployed Hello.txt is not a difference.
		assertEquals("1", one("SELECT COUNT(*) FROM CF_AUDIT_OBJ_RESULT WHERE AUDIT_ID = ? AND START_DT = ?", auditId, second));
	}

	/** Agents before AuditRun2.AGENT_VERSION: AuditRun2 lists the target page by page (both sides compared), AuditRun1 reads each file. */
	@Test
	void olderAgentsAreAuditedByListingOrByReadingEachFile() throws Exception {
		write("web/a.txt", "repository a.txt");
		write("web/b.txt", "changed b");
		write("web/c.txt", "only on the target");
		HashMap m = TestAgent.conn();
		m.put("AUDIT_ID", "990");
		m.put("BIZ_LOC_ID", "1605");
		m.put("DEPLOY_UNIT_ID", "1600");
		m.put("DIFF_VER_TP", "D");
		m.put("TARGET_PATH", target.toString().replace('\\', '/'));
		m.put("START_DT", "20260101000001");
		// With BOTH_DIFF_YN "Y" the target-only c.txt counts too, giving 2.
		m.put("BOTH_DIFF_YN", "Y");
		// The run gets a copy of m, not m itself.
		assertEquals(2, new AuditRun2(m).executeAuditByBizLocId((HashMap) m.clone()));
		assertEquals("b.txt", one("SELECT RES_NAME FROM CF_AUDIT_RESULT WHERE AUDIT_ID = 990 AND START_DT = '20260101000001' AND DIFF_TYPE = 'C'"));
		assertTrue(one("SELECT TARGET_PATH FROM CF_AUDIT_RESULT WHERE AUDIT_ID = 990 AND START_DT = '20260101000001' AND DIFF_TYPE = 'A'").endsWith("/web/c.txt"));

		// A new START_DT keeps this run's results apart from the first.
		m.put("START_DT", "20260101000002");
		m.put("BOTH_DIFF_YN", "N");
		// With "N" only the changed b.txt counts, giving 1.
		assertEquals(1, new AuditRun1(m).executeAuditByBizLocId((HashMap) m.clone()));
		assertEquals("b.txt", one("SELECT RES_NAME FROM CF_AUDIT_RESULT WHERE AUDIT_ID = 990 AND START_DT = '20260101000002' AND DIFF_TYPE = 'C'"));
	}

	/** A target that does not answer: the run fails with its address and saves nothing. */
	@Test
	void targetThatDoesNotAnswerFailsTheRun() throws Exception {
		// A port where nothing listens.
		String port = String.valueOf(TestAgent.freePort());
		location(1602, port);
		// ACTIVE_YN "N" keeps Quartz from firing it, so the run below is the only one.
		HashMap m = audit(1602, "N");
		AuditService.getInstance().createAudit(m);
		String auditId = (String) m.get("AUDIT_ID");

		HashMap run = new HashMap();
		run.put("TRG_TP_CD", "AUDIT");
		run.put("TRG_ID", auditId);
		run.put("CLASS_NM", JOB);
		run.put("SCHD_ID", m.get("SCHD_ID"));
		MMScheduleUtil.runJob(run);
		String startDt = awaitRun(auditId);
		assertEquals("F", one("SELECT RUN_STAT_TP_CD FROM CF_SCHEDULE_LOG WHERE TRG_ID = ? AND START_DT = ?", auditId, startDt));
		// The failure message holds the address and port tried.
		assertTrue(one("SELECT RESULT_MSG FROM CF_SCHEDULE_LOG WHERE TRG_ID = ?", auditId).contains("127.0.0.1:" + port));
		assertEquals("0", one("SELECT COUNT(*) FROM CF_AUDIT_RESULT WHERE AUDIT_ID = ?", auditId));
	}

	/** Results of the days asked are deleted, the others stay. */
	@Test
	void resultsOfTheDaysAskedAreDeleted() throws Exception {
		String today = DateHelper.format(new java.util.Date(), "yyyyMMddHHmmss");
		// Inside the asked days, so this row is deleted. Today's row stays.
		TestDB.sql("INSERT INTO CF_AUDIT_RESULT (AUDIT_ID, START_DT, BIZ_LOC_ID, AUDIT_SQ, DIFF_TYPE) VALUES (901, '20250101000000', 1, 1, 'C')");
		TestDB.sql("INSERT INTO CF_AUDIT_RESULT (AUDIT_ID, START_DT, BIZ_LOC_ID, AUDIT_SQ, DIFF_TYPE) VALUES (901, ?, 1, 1, 'C')", today);
		// Rows of object results are deleted by the same call.
		TestDB.sql("INSERT INTO CF_AUDIT_OBJ_RESULT (AUDIT_ID, START_DT, LOC_SEQ, AUDIT_SQ, DIFF_TYPE) VALUES (902, '20250102000000', 1, 1, 'C')");
		HashMap m = new HashMap();
		m.put("FROM_DT", "20250101");
		m.put("TO_DT", "20250131");
		AuditService.getInstance().deleteAuditResultFromTo(m);
		assertEquals(today, one("SELECT START_DT FROM CF_AUDIT_RESULT WHERE AUDIT_ID = 901"));
		assertEquals("0", one("SELECT COUNT(*) FROM CF_AUDIT_OBJ_RESULT WHERE AUDIT_ID = 902"));
	}
}
