package com.ellenix.cf.schedule;

import static com.ellenix.cf.TestDB.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.web.WebAppServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.util.schedule.SchedulerUtil;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;

/** Schedules registered through ScheduleHelper and loaded at start, fired by the Quartz of the web application. */
@ExtendWith(WebAppServer.class)
class ScheduleTest {

	static final String VIEW_MOVE = "com.ellenix.cf.schedule.impl.VersionViewMoveJob";

	@TempDir
	Path dir;

	/**
	 * TERM_XX schedules take CRON_EXP as given; this one fires every second.
	 */
	private static HashMap everySecond(String type, String trgId, String className) {
		HashMap m = new HashMap();
		m.put("TRG_TP_CD", type);
		m.put("TRG_ID", trgId);
		m.put("CLASS_NM", className);
		m.put("SCHD_TERM", "TERM_XX");
		m.put("CRON_EXP", "* * * * * ?");
		m.put("ACTIVE_YN", "Y");
		return m;
	}

	private static String awaitEnd(String trgId) throws Exception {
		// Waits at most 30 s for a finished run, ignoring those still R. Of several finished runs,
		// MIN gives the lowest code, so an F wins over S.
		for (int i = 0; i < 300; i++) {
			String state = one("SELECT MIN(RUN_STAT_TP_CD) FROM CF_SCHEDULE_LOG WHERE TRG_ID = ? AND RUN_STAT_TP_CD <> 'R'", trgId);
			if (state != null) return state;
			Thread.sleep(100);
		}
		throw new AssertionError("no run of " + trgId);
	}

	/** The stop and start of the scheduler, as when the web application starts again. */
	private static void restartScheduler() throws Exception {
		// shutdown(true) waits for running jobs. The test relies on the next getScheduler building
		// a new scheduler, whose start loads the schedules.
		SchedulerUtil.getScheduler(SchedulerUtil.DEFAULT_SCHEDULER).shutdown(true);
		SchedulerUtil.getScheduler(SchedulerUtil.DEFAULT_SCHEDULER);
	}

	/** ShellRunJob (no class): register, fire, select and delete. */
	@Test
	void registeredShellCommandRunsWithItsArguments() throws Exception {
		File out = dir.resolve("args.txt").toFile();
		// The script writes all its arguments to out.
		Path script = Files.write(dir.resolve("run.sh"), ("echo \"$@\" > " + out.getPath() + "\n").getBytes());
		// For SHELL, TRG_ID is the command line itself.
		HashMap m = everySecond("SHELL", "sh " + script, null);
		List params = new ArrayList();
		HashMap p = new HashMap();
		p.put("PARAM_KEY", "MODE");
		p.put("PARAM_VALUE", "full");
		params.add(p);
		m.put("PARAM_LIST", params);
		new ScheduleHelper().register(m);
		String schdId = (String) m.get("SCHD_ID");

		assertEquals("S", awaitEnd("sh " + script));
		String startDt = one("SELECT MIN(START_DT) FROM CF_SCHEDULE_LOG WHERE SCHD_ID = ?", schdId);
		// The file may appear after the log row; waits at most 5 s.
		for (int i = 0; i < 50 && !out.isFile(); i++) Thread.sleep(100);
		assertTrue(FileUtils.readFileToString(out, "UTF-8").startsWith("TRG_ID=sh " + script + " START_DT="));
		// The timestamps are fixed-width digit strings, so string order is time order.
		assertTrue(one("SELECT LAST_START_DT FROM CF_SCHEDULE WHERE SCHD_ID = ?", schdId).compareTo(startDt) >= 0);

		HashMap key = new HashMap();
		key.put("SCHD_ID", schdId);
		HashMap row = new ScheduleHelper().select(key);
		assertEquals("full", ((HashMap) ((List) row.get("PARAM_LIST")).get(0)).get("PARAM_VALUE"));
		new ScheduleHelper().delete(row);
		assertNull(one("SELECT SCHD_ID FROM CF_SCHEDULE WHERE SCHD_ID = ?", schdId));
		assertNull(one("SELECT SCHD_ID FROM CF_SCHEDULE_PARAM WHERE SCHD_ID = ?", schdId));
		// After delete, Quartz no longer knows the job.
		assertEquals("unscheduled", MMScheduleUtil.getJobStatusNm(schdId, "SHELL"));
	}

	/**
	 * MMJobInfoLoader at start: with run_batch off nothing is loaded or changed; with it on the runs
	 * left open are stopped and the active rows fire (VersionViewMoveJob).
	 */
	@Test
	void activeSchedulesAreLoadedAtStartUnlessRunBatchIsOff() throws Exception {
		TestDB.sql("INSERT INTO CF_SCHEDULE (SCHD_ID, TRG_ID, TRG_TP_CD, CLASS_NM, SCHD_TERM, CRON_EXP, ACTIVE_YN) VALUES ('s-view', 'view', 'VIEW', ?, 'TERM_XX', '* * * * * ?', 'Y')", VIEW_MOVE);
		// A run left open by an earlier start.
		TestDB.sql("INSERT INTO CF_SCHEDULE_LOG (TRG_TP_CD, TRG_ID, START_DT, SCHD_ID, RUN_STAT_TP_CD) VALUES ('VIEW', 'cut', '20260101000000', 's-cut', 'R')");
		// Two view rows in B, for the view job to move.
		TestDB.sql("INSERT INTO CF_RESOURCE_VERSION_VIEW (SYS_TYPE, RES_ID, INST_ID, VERSION_ID, STATUS) VALUES ('T', 1690, 0, 1, 'B')");
		TestDB.sql("INSERT INTO CF_RESOURCE_VERSION_VIEW (SYS_TYPE, RES_ID, INST_ID, VERSION_ID, STATUS) VALUES ('T', 1691, 0, 1, 'B')");

		String home = System.getProperty("jspeed.config.home");
		File off = dir.resolve("config").toFile();
		FileUtils.copyDirectory(new File(home), off);
		// Appended to a copy of the config, so only this start sees run_batch=off; the property is
		// restored in finally.
		FileUtils.writeStringToFile(new File(off, "cf.options.properties"), "run_batch=off\n", "UTF-8", true);
		System.setProperty("jspeed.config.home", off.getPath());
		try {
			restartScheduler();
		} finally {
			System.setProperty("jspeed.config.home", home);
		}
		Scheduler quartz = SchedulerUtil.getScheduler(SchedulerUtil.DEFAULT_SCHEDULER);
		assertNull(quartz.getJobDetail("s-view", "VIEW"));
		assertEquals("R", one("SELECT RUN_STAT_TP_CD FROM CF_SCHEDULE_LOG WHERE SCHD_ID = 's-cut'"));

		restartScheduler();
		// A start with batches on marks the open run X.
		assertEquals("X", one("SELECT RUN_STAT_TP_CD FROM CF_SCHEDULE_LOG WHERE SCHD_ID = 's-cut'"));
		assertEquals("S", awaitEnd("view"));
		assertEquals("M", one("SELECT MIN(STATUS) FROM CF_RESOURCE_VERSION_VIEW WHERE RES_ID IN (1690, 1691)"));
		// The earliest successful run is the one that found the two B rows.
		assertEquals("2", one("SELECT RESULT_MSG FROM CF_SCHEDULE_LOG WHERE TRG_ID = 'view' AND RUN_STAT_TP_CD = 'S' ORDER BY START_DT FETCH FIRST 1 ROWS ONLY"));
		// Deactivated and removed so it stops firing every second and later restarts do not load
		// it.
		TestDB.sql("UPDATE CF_SCHEDULE SET ACTIVE_YN = 'N' WHERE SCHD_ID = 's-view'");
		SchedulerUtil.getScheduler(SchedulerUtil.DEFAULT_SCHEDULER).deleteJob("s-view", "VIEW");
	}

	/** The TERM_* kinds become Quartz cron triggers; pause, resume and interrupt reach the job. */
	@Test
	void termKindsBecomeCronTriggers() throws Exception {
		// From MM 2, DD 15, HH 3, MI 30, WW MON: QT uses months 2,5,8,11 (every 3 from 2), HY 2
		// and 8, YY month 2 only.
		String[][] kinds = { { "TERM_DD", "0 30 3 * * ? *" }, { "TERM_WD", "0 30 3 ? * MON *" }, { "TERM_MM", "0 30 3 15 * ? *" },
				{ "TERM_QT", "0 30 3 15 2,5,8,11 ? *" }, { "TERM_HY", "0 30 3 15 2,8 ? *" }, { "TERM_YY", "0 30 3 15 2 ? *" } };
		Scheduler quartz = SchedulerUtil.getScheduler(SchedulerUtil.DEFAULT_SCHEDULER);
		for (int i = 0; i < kinds.length; i++) {
			HashMap m = everySecond("TERMS", "true", null);
			m.put("SCHD_TERM", kinds[i][0]);
			m.put("SCHD_YYYY", "*");
			m.put("SCHD_MM", "2");
			m.put("SCHD_DD", "15");
			m.put("SCHD_HH", "3");
			m.put("SCHD_MI", "30");
			m.put("SCHD_WW", "MON");
			new ScheduleHelper().register(m);
			String schdId = (String) m.get("SCHD_ID");
			// The trigger is named <SCHD_ID>Trigger in the group TRG_TP_CD.
			assertEquals(kinds[i][1], ((CronTrigger) quartz.getTrigger(schdId + "Trigger", "TERMS")).getCronExpression(), kinds[i][0]);

			MMScheduleUtil.pauseTrigger(schdId, "TERMS");
			assertEquals("paused", MMScheduleUtil.getJobStatusNm(schdId, "TERMS"));
			MMScheduleUtil.resumeTrigger(schdId, "TERMS");
			assertEquals("scheduled", MMScheduleUtil.getJobStatusNm(schdId, "TERMS"));
			// No job is running here; the interrupt must not throw.
			RunNowJobMgr.getInstance().interrupt(schdId);
			// Deleted in the loop so the six schedules leave no triggers.
			new ScheduleHelper().delete(m);
		}
	}

	/** A one-off schedule may carry an apply end date in the past; it is still scheduled, at its own time. */
	@Test
	void oneOffTermIgnoresAPastApplyEnd() throws Exception {
		// Next year, so the one-off time lies ahead while the apply end lies behind.
		String year = String.valueOf(java.time.Year.now().getValue() + 1);
		HashMap once = everySecond("TERMS", "true", null);
		once.put("SCHD_TERM", "TERM_CU");
		once.put("SCHD_YYYY", year);
		once.put("SCHD_MM", "02");
		once.put("SCHD_DD", "15");
		once.put("SCHD_HH", "03");
		once.put("SCHD_MI", "30");
		once.put("SCHD_APPLY_END_DT", "20200101000000");
		new ScheduleHelper().register(once);
		Scheduler quartz = SchedulerUtil.getScheduler(SchedulerUtil.DEFAULT_SCHEDULER);
		// TERM_CU keeps the fields as given, zero padding included, and fixes the year.
		assertEquals("0 30 03 15 02 ? " + year, ((CronTrigger) quartz.getTrigger(once.get("SCHD_ID") + "Trigger", "TERMS")).getCronExpression());
		new ScheduleHelper().delete(once);
	}

	/** A schedule whose run is still logged as running is not started again by run-now. */
	@Test
	void jobStillRunningIsNotStartedTwice() throws Exception {
		// Inactive, with a once-a-day cron, so only run-now can start it during the test.
		TestDB.sql("INSERT INTO CF_SCHEDULE (SCHD_ID, TRG_ID, TRG_TP_CD, SCHD_TERM, CRON_EXP, ACTIVE_YN) VALUES ('s-busy', 'true', 'SHELL', 'TERM_XX', '0 0 0 * * ?', 'N')");
		TestDB.sql("INSERT INTO CF_SCHEDULE_LOG (TRG_TP_CD, TRG_ID, START_DT, SCHD_ID, RUN_STAT_TP_CD) VALUES ('SHELL', 'true', '20260101000000', 's-busy', 'R')");

		RunNowJobMgr.getInstance().runNowJob("SHELL", "true", null, "s-busy", "admin", "en", false);
		// The open R run blocks the start: no new log row and LAST_START_DT stays null.
		assertEquals("1", one("SELECT COUNT(*) FROM CF_SCHEDULE_LOG WHERE SCHD_ID = 's-busy'"));
		assertNull(one("SELECT LAST_START_DT FROM CF_SCHEDULE WHERE SCHD_ID = 's-busy'"));

		TestDB.sql("UPDATE CF_SCHEDULE_LOG SET RUN_STAT_TP_CD = 'S' WHERE SCHD_ID = 's-busy'");
		RunNowJobMgr.getInstance().runNowJob("SHELL", "true", null, "s-busy", "admin", "en", false);
		assertEquals("2", one("SELECT COUNT(*) FROM CF_SCHEDULE_LOG WHERE SCHD_ID = 's-busy'"));
	}

	/**
	 * Interrupt of a job started by run-now (MMScheduleUtil.runJob) while it waits on the first of
	 * two targets (an audit, AuditJob2, against a port that accepts and never answers): the job
	 * stops before the second target and its run is logged as failed with "Interrupted".
	 */
	@Test
	void runningJobIsInterrupted() throws Exception {
		// Port 0 gives a free port. Connections complete into the backlog and nothing is ever
		// written, so the audit waits on its first target.
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			TestDB.sql("MERGE INTO CF_CONNECT_INFO (CONNECT_ID, TARGET_IP, TARGET_PORT, CONNECT_TYPE, MACHINE_TYPE) KEY (CONNECT_ID) VALUES (1616, '127.0.0.1', ?, 'A', 'S')",
					String.valueOf(silent.getLocalPort()));
			TestDB.sql("MERGE INTO CF_AUDIT_INFO (AUDIT_ID, AUDIT_NAME, DIFF_VER_TP) KEY (AUDIT_ID) VALUES (1616, 'stop', 'D')");
			// Two locations on the same connection; the job should reach only the first.
			for (int loc = 16161; loc <= 16162; loc++) {
				TestDB.sql("MERGE INTO CF_BIZ_LOC (BIZ_LOC_ID, COLLECT_ID, CONNECT_ID, TARGET_PATH) KEY (BIZ_LOC_ID) VALUES (?, 1616, 1616, '/none')", loc);
				TestDB.sql("MERGE INTO CF_AUDIT_BIZ_LOC_MAP (AUDIT_ID, BIZ_LOC_ID) KEY (AUDIT_ID, BIZ_LOC_ID) VALUES (1616, ?)", loc);
			}
			HashMap run = new HashMap();
			run.put("TRG_TP_CD", "AUDIT");
			run.put("TRG_ID", "1616");
			run.put("CLASS_NM", "com.ellenix.cf.schedule.impl.AuditJob2");
			run.put("SCHD_ID", "s-stop");
			MMScheduleUtil.runJob(run);

			// Fails with SocketTimeoutException if the job does not connect within 30 s.
			silent.setSoTimeout(30000);
			// The first connection is held open while running state is checked and the interrupt
			// is sent.
			try (Socket first = silent.accept()) {
				assertEquals("R", one("SELECT RUN_STAT_TP_CD FROM CF_SCHEDULE_LOG WHERE TRG_ID = '1616'"));
				assertTrue(RunNowJobMgr.getInstance().isRunning("s-stop", "AUDIT"));
				RunNowJobMgr.getInstance().interrupt("s-stop");
			}
			assertEquals("F", awaitEnd("1616"));
			assertEquals("Interrupted", one("SELECT RESULT_MSG FROM CF_SCHEDULE_LOG WHERE TRG_ID = '1616'"));
			// A second connection would already be queued and accepted at once; the timeout shows
			// there was none.
			silent.setSoTimeout(1);
			assertThrows(SocketTimeoutException.class, silent::accept); // the second target was never asked
		}
	}
}
