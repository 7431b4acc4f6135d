/*
 * Drives the outside repository sync end to end against real Git and SVN servers, checking results
 * only through database rows and the read paths. Each test registers a repository with
 * insertExtVCS, which writes the new schedule id back into the same input map. It then runs the
 * schedule's job through RunNowJobMgr and counts CF_VCS_VERSION and CF_VCS_VERSION_MAP rows after
 * each run. The static clock behind dev() is shared by every commit the tests make. The temporary
 * directory serves as the Git origin in one test and as the svnserve root in the other.
 */
package com.ellenix.cf.rt.extvcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestConsole;
import com.ellenix.cf.TestDB;
import com.ellenix.cf.daemon.agent.TestAgent;
import com.ellenix.cf.rt.connect.ConnectManager;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.util.Crypt;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.schedule.RunNowJobMgr;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.express.server.dao.MCommonDAO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * An outside Git repository (made here with JGit) registered through ExtVCSManager with its
 * schedule row; the schedule's job, run now as the schedule screen runs it, clones it into
 * DEV_REP/<collect id> and writes its commits; GITAdaptor reads a file by COMMIT_ID; the files of a
 * commit are mapped to a change request (ResourceRunner.mappingResFromCommitList). Likewise an SVN
 * repository served by svnserve on loopback: its revisions written, a version read through the
 * SVN connector.
 */
@ExtendWith(WebAppServer.class)
class ExtVCSManagerTest {

	/**
	 * Serves as the collect id in every row written here, as the clone folder name under the dev
	 * repository root, and as the filter in count().
	 */
	static final String COLLECT = "20170101004801";

	/**
	 * JUnit supplies this directory to each test method and removes it afterwards.
	 */
	@TempDir
	Path origin;

	@Test
	void cloneAndPullWriteCommitsAndGitAdaptorReadsThem() throws Exception {
		// Removes any clone left under the dev repository root by an earlier run, so the first
		// sync below starts with no local copy.
		FileUtils.deleteDirectory(new File(PathHelper.findDevRepRoot(), COLLECT));
		TestDB.sql("INSERT INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME, REP_TYPE) VALUES (?, 'ext git', 'G')", COLLECT);
		// The connection's target is the origin's file: URI, so the job reads straight from the
		// temporary repository.
		TestDB.sql("INSERT INTO CF_CONNECT_INFO (CONNECT_ID, CONNECT_NAME, TARGET_IP, CONNECT_TYPE) VALUES (4801, 'git', ?, 'G')",
				origin.toUri().toString());
		// The initial branch is set to main to match BRANCH_NAME in the registration map below.
		Git git = Git.init().setInitialBranch("main").setDirectory(origin.toFile()).call();
		// This commit exists before the first run, so that run has exactly one commit touching one
		// file to write.
		String c1 = commit(git, "a.txt", "v1", "first");

		HashMap in = new HashMap();
		in.put("VCS_ID", "4801");
		in.put("VCS_NAME", "outside");
		in.put("CONNECT_ID", "4801");
		in.put("BRANCH_NAME", "main");
		in.put("COLLECT_ID", COLLECT);
		in.put("TRG_TP_CD", "EXT_VCS");
		in.put("TRG_ID", "4801");
		in.put("CLASS_NM", ExtVCSSyncJob.class.getName());
		in.put("CRON_EXP", "0 0/10 * * * ?");
		// The same map is kept and reused later for updateExtVCS and deleteExtVCS, so it still
		// carries VCS_ID 4801 and the returned SCHD_ID.
		ExtVCSManager.getInstance().insertExtVCS(in);
		String schdId = (String) in.get("SCHD_ID");

		// An empty filter map lists every registered repository, and the first row is expected to
		// be this one.
		CacheResultSet list = ExtVCSManager.getInstance().getExtVCSList(new HashMap());
		assertTrue(list.next());
		assertEquals(schdId, list.getString("SCHD_ID"));
		assertEquals(COLLECT, list.getString("COLLECT_ID"));
		assertTrue(ExtVCSManager.getInstance().findExtVCSConnectList().toString().contains("CONNECT_ID=4801"));

		// The first run sees c1 only, which gives one version row and one file row (a.txt).
		run(schdId);
		assertEquals("1", count("CF_VCS_VERSION"));
		assertEquals("1", count("CF_VCS_VERSION_MAP"));

		// a pull with no new commit writes nothing
		run(schdId);
		assertEquals("1", count("CF_VCS_VERSION"));

		// The src directory has to exist before src/b.txt is written below.
		new File(origin.toFile(), "src").mkdirs();
		// c2 modifies a.txt, and c3 adds src/b.txt in a subdirectory, so one run must pick up two
		// new commits.
		String c2 = commit(git, "a.txt", "v2", "second");
		Files.write(origin.resolve("src/b.txt"), "b".getBytes());
		git.add().addFilepattern("src/b.txt").call();
		String c3 = git.commit().setMessage("third").setAuthor(dev()).setCommitter(dev()).call().getName();
		run(schdId);
		// The total is 3: c1 from the first run plus c2 and c3 from this run.
		assertEquals("3", count("CF_VCS_VERSION"));

		MCommonDAO dao = new MCommonDAO();
		HashMap q = new HashMap();
		q.put("COLLECT_ID", COLLECT);
		q.put("COMMIT_ID", c3);
		// c3 touched only src/b.txt, so exactly one row is expected, stored with a leading slash
		// and as ADD.
		CacheResultSet files = ExtVCSManager.getInstance().getResourceListInExtVCSCommit(dao, q);
		assertTrue(files.next());
		assertEquals("/src/b.txt", files.getString("FILE_PATH"));
		assertEquals("ADD", files.getString("CHG_TYPE"));
		assertFalse(files.next());
		CacheResultSet fileTotal = ExtVCSManager.getInstance().getResourceListInExtVCSCommitTotalCount(dao, q);
		fileTotal.next();
		assertEquals("1", fileTotal.getString("TOTAL_COUNT"));
		CacheResultSet total = ExtVCSManager.getInstance().getCommitListFromExtVCSTotalCount(dao, q);
		total.next();
		assertEquals("3", total.getString("TOTAL_COUNT"));
		// a.txt changed in c1 and c2, which gives COMMIT_CNT 2, and it is expected as the first
		// row.
		CacheResultSet changed = ExtVCSManager.getInstance().getResourceListFromExtVCS(dao, q);
		assertTrue(changed.next());
		assertEquals("/a.txt 2", changed.getString("FILE_PATH") + " " + changed.getString("COMMIT_CNT"));
		dao.close();
		// SPATH '/src/' plus SNAME 'b.txt' equals the commit path /src/b.txt. This is how resource
		// 480101 is matched below, while a.txt has no CF_SRC row and yields nothing.
		TestDB.sql("INSERT INTO CF_SRC (SRC_ID, COLLECT_ID, SPATH, SNAME) VALUES (480101, ?, '/src/', 'b.txt')", COLLECT);
		// The lookup covers c2 and c3 together, yet only b.txt maps to a resource, so one row with
		// CHG_TYPE N results.
		q.put("COMMIT_IDS", java.util.Arrays.asList(c2, c3));
		CacheResultSet toMap = ExtVCSManager.getInstance().getResFromCommitListForAddRes(q);
		assertTrue(toMap.next());
		assertEquals("480101 N", toMap.getString("RES_ID") + " " + toMap.getString("CHG_TYPE"));
		assertFalse(toMap.next());
		mapCommitsToAChangeRequest(c3, q);

		// Reads go through the clone at a given commit: c1 still shows v1 and c2 shows v2,
		// although the head has moved on.
		assertEquals("v1", read(c1, "a.txt"));
		assertEquals("v2", read(c2, "a.txt"));

		in.put("VCS_NAME", "renamed");
		ExtVCSManager.getInstance().updateExtVCS(in);
		assertEquals("renamed", scalar("SELECT VCS_NAME FROM CF_VCS_INFO WHERE VCS_ID = 4801"));

		// A single delete is expected to clear the versions, the schedule row and the VCS info row
		// together.
		ExtVCSManager.getInstance().deleteExtVCS(in);
		assertEquals("0", count("CF_VCS_VERSION"));
		assertEquals("0", scalar("SELECT COUNT(*) FROM CF_SCHEDULE WHERE SCHD_ID = ?", schdId));
		assertEquals("0", scalar("SELECT COUNT(*) FROM CF_VCS_INFO WHERE VCS_ID = 4801"));
		git.close();
	}

	@Test
	void svnRevisionsAreWrittenAndVersionsReadFromSvnserve() throws Exception {
		File root = origin.toFile();
		// The repository is created at root/repo, and svnserve is rooted at root below, so its URL
		// path is /repo.
		exec(root, "svnadmin", "create", "repo");
		Files.createDirectories(origin.resolve("wc/src"));
		Files.write(origin.resolve("wc/src/A.java"), "v1".getBytes());
		String url = origin.resolve("repo").toUri().toString().replace("file:/", "file:///");
		// This import is revision 1 and adds /src/A.java under user alice.
		exec(root, "svn", "import", "-q", "-m", "first", "--username", "alice", "wc", url);
		int port = TestAgent.freePort();
		// Runs in the foreground so that this Process is the server itself and destroy() in the
		// finally block stops it.
		Process svnserve = new ProcessBuilder("svnserve", "-d", "--foreground", "--listen-host", "127.0.0.1",
				"--listen-port", String.valueOf(port), "-r", root.getPath()).start();
		try {
			TestDB.sql("INSERT INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME, REP_TYPE) VALUES (20170101004802, 'ext svn', 'S')");
			// TARGET_IP carries host:port/repo, and FTP_ID and FTP_PASSWORD carry the SVN login,
			// with the password stored through Crypt.
			TestDB.sql("INSERT INTO CF_CONNECT_INFO (CONNECT_ID, CONNECT_NAME, TARGET_IP, TARGET_PORT, CONNECT_TYPE, MACHINE_TYPE, FTP_ID, FTP_PASSWORD)"
					+ " VALUES (4802, 'svn', ?, ?, 'S', 'S', 'alice', ?)", "127.0.0.1:" + port + "/repo", String.valueOf(port), new Crypt().encrypt("-"));
			HashMap in = new HashMap();
			in.put("VCS_ID", "4802");
			in.put("CONNECT_ID", "4802");
			in.put("COLLECT_ID", "20170101004802");
			in.put("TRG_TP_CD", "EXT_VCS");
			in.put("TRG_ID", "4802");
			in.put("CLASS_NM", ExtVCSSyncJob.class.getName());
			ExtVCSManager.getInstance().insertExtVCS(in);
			String schdId = (String) in.get("SCHD_ID");
			// Polls at most 50 times, 100 ms apart (about 5 s), until svnserve accepts
			// connections.
			for (int i = 0; i < 50 && !alive(port); i++) Thread.sleep(100);

			// Runs the job twice, as the Git test does for a pull with nothing new, before
			// checking the single joined row for revision 1.
			RunNowJobMgr.getInstance().runNowJob("EXT_VCS", "4802", ExtVCSSyncJob.class.getName(), schdId, "admin", "ko", false);
			RunNowJobMgr.getInstance().runNowJob("EXT_VCS", "4802", ExtVCSSyncJob.class.getName(), schdId, "admin", "ko", false);
			// SVN revision numbers are stored as COMMIT_ID, so revision 1 appears as '1'.
			assertEquals("1 /src/A.java ADD", scalar("SELECT V.COMMIT_ID || ' ' || F.FILE_PATH || ' ' || F.CHG_TYPE FROM CF_VCS_VERSION V"
					+ " JOIN CF_VCS_VERSION_MAP F ON F.COLLECT_ID = V.COLLECT_ID AND F.COMMIT_ID = V.COMMIT_ID WHERE V.COLLECT_ID = 20170101004802"));

			// A fresh working copy is changed and committed by bob, which makes revision 2 a
			// MODIFY of the same file.
			exec(root, "svn", "checkout", "-q", url, "co");
			Files.write(origin.resolve("co/src/A.java"), "v2".getBytes());
			exec(root, "svn", "commit", "-q", "-m", "second", "--username", "bob", "co");
			RunNowJobMgr.getInstance().runNowJob("EXT_VCS", "4802", ExtVCSSyncJob.class.getName(), schdId, "admin", "ko", false);
			assertEquals("2 bob MODIFY", scalar("SELECT V.COMMIT_ID || ' ' || V.COMMIT_AUTHOR || ' ' || F.CHG_TYPE FROM CF_VCS_VERSION V"
					+ " JOIN CF_VCS_VERSION_MAP F ON F.COLLECT_ID = V.COLLECT_ID AND F.COMMIT_ID = V.COMMIT_ID WHERE V.COLLECT_ID = 20170101004802 AND V.COMMIT_ID = '2'"));
			assertEquals("S", scalar("SELECT MIN(RUN_STAT_TP_CD) FROM CF_SCHEDULE_LOG WHERE SCHD_ID = ?", schdId));

			HashMap id = new HashMap();
			id.put("CONNECT_ID", "4802");
			// The connection row is loaded back by id, then given the file to read relative to the
			// repository path.
			HashMap conn = ConnectManager.getInstance().getConnectionInfoById(id);
			conn.put("TARGET_FILE", "src/A.java");
			// With SVN_USER_ID set to alice the read returns v1, the content alice committed, and
			// with it removed it returns the head content v2.
			conn.put("SVN_USER_ID", "alice");
			HashMap global = new HashMap();
			assertEquals("v1", new String(FileTransfer.getInstance().getFile(global, conn).getFileSource()));
			conn.remove("SVN_USER_ID");
			assertEquals("v2", new String(FileTransfer.getInstance().getFile(global, conn).getFileSource()));
			// Both reads received the same global map, which is then handed here to close the
			// connectors they used.
			ConnectorFactory.getInstance().allConnectorClose(global);
		} finally {
			// Stops the server even when an assertion above fails.
			svnserve.destroy();
		}
	}

	/**
	 * The commit's files join a change request (MapExtVCSResRun) by its developer, not a super user (the DEV step's
	 * OTHER_REP_SYNC_LIST_SELECT right): listed as checked in, locked, the commit's version given to it and its deploy
	 * not yet run brought to that version; a lock of another request refuses.
	 */
	private static void mapCommitsToAChangeRequest(String commit, HashMap q) throws Exception {
		TestDB.sql("UPDATE CF_SRC SET CHANGE_REASON_CODE = 1000 WHERE SRC_ID = 480101");
		// A dev version 1.0 is tied to the commit, and the deploy map below is expected to move
		// from 0.0 to this version.
		TestDB.sql("INSERT INTO CF_DEV_VERSION (SRC_ID, VERSION_ID, DEV_VERSION_ID, VUID, IS_LAST, USER_ID, COMMIT_ID) VALUES (480101, 1, 0, 1, 'Y', 1, ?)", commit);
		// The change request's developer is an ordinary user created here, which is the case the
		// method's Javadoc describes.
		String dev = String.valueOf(TestConsole.user(4803, "dev4803", "dev4803"));
		long inst = TestConsole.changeRequest(4803, "DEV");
		// A deploy with status B for the request, holding the resource at version 0.0.
		TestDB.sql("INSERT INTO CF_DEPLOY_INFO (DEPLOY_ID, INST_ID, STATUS) VALUES (480101, ?, 'B')", inst);
		TestDB.sql("INSERT INTO CF_DEPLOY_RES_MAP (DEPLOY_ID, RES_ID, BIZ_LOC_ID, VERSION_ID, DEV_VERSION_ID) VALUES (480101, 480101, 1, 0, 0)");
		long other = TestConsole.changeRequest(1, "DEV");
		// A lock held by a different request makes the first mapping attempt fail.
		TestDB.sql("INSERT INTO CF_RESOURCE_LOCK (RES_ID, INST_ID, USER_ID) VALUES (480101, ?, 1)", other);
		ArrayList list = new ArrayList(DBHelper.cacheResultSet2List(ExtVCSManager.getInstance().getResFromCommitListForAddRes(q)));
		String[] ids = { "480101" };
		// The refusal names the locking request and the file, and no CR map row is written for the
		// request.
		Exception refused = assertThrows(Exception.class,
				() -> ResourceRunner.getInstance().mappingResFromCommitList(String.valueOf(inst), null, dev, "ko-KR", list, ids));
		assertTrue(refused.getMessage().contains("[" + other + "][b.txt]"), refused.getMessage());
		assertEquals("0", scalar("SELECT COUNT(*) FROM CF_RESOURCE_CR_MAP WHERE INST_ID = ?", inst));

		// Once the lock is removed, the same call with the same list succeeds.
		TestDB.sql("DELETE FROM CF_RESOURCE_LOCK WHERE INST_ID = ?", other);
		ResourceRunner.getInstance().mappingResFromCommitList(String.valueOf(inst), null, dev, "ko-KR", list, ids);
		assertEquals("N UPLOAD", scalar("SELECT CHG_TYPE || ' ' || COMPLETE_TYPE FROM CF_RESOURCE_CR_MAP WHERE INST_ID = ? AND RES_ID = 480101", inst));
		assertEquals(String.valueOf(inst), scalar("SELECT INST_ID FROM CF_RESOURCE_LOCK WHERE RES_ID = 480101"));
		assertEquals(String.valueOf(inst), scalar("SELECT INST_ID FROM CF_DEV_VERSION WHERE SRC_ID = 480101"));
		assertEquals("1.0", scalar("SELECT VERSION_ID || '.' || DEV_VERSION_ID FROM CF_DEPLOY_RES_MAP WHERE DEPLOY_ID = 480101"));
		assertEquals("A", scalar("SELECT CHECKOUTIN_TYPE FROM CF_CHECKOUTIN_HIST WHERE RES_ID = 480101 AND INST_ID = ?", inst));
	}

	/**
	 * Reports whether a TCP connection to the port on loopback can be opened, and closes it right
	 * away.
	 */
	private static boolean alive(int port) {
		try {
			new java.net.Socket("127.0.0.1", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Merges stderr into stdout and reads all of it before waitFor, so a full pipe cannot stall
	 * the process and the output appears in the assertion message on a nonzero exit.
	 */
	private static void exec(File dir, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	/**
	 * Writes the file at the work tree root and commits it, returning the commit's SHA-1 name.
	 */
	private static String commit(Git git, String name, String text, String msg) throws Exception {
		Files.write(new File(git.getRepository().getWorkTree(), name).toPath(), text.getBytes());
		git.add().addFilepattern(name).call();
		return git.commit().setMessage(msg).setAuthor(dev()).setCommitter(dev()).call().getName();
	}

	/**
	 * Shared by all commits in the run, and each dev() call adds one minute. commit() calls it
	 * twice (author, then committer), so from start T the first commit gets author T+1m and
	 * committer T+2m.
	 */
	static long time = System.currentTimeMillis();

	/** Commits a minute apart: commits are walked newest first by their time. */
	private static PersonIdent dev() {
		time += 60000;
		return new PersonIdent("dev", "dev@localhost", new java.util.Date(time), java.util.TimeZone.getDefault());
	}

	private static void run(String schdId) throws Exception {
		RunNowJobMgr.getInstance().runNowJob("EXT_VCS", "4801", ExtVCSSyncJob.class.getName(), schdId, "admin", "ko", false);
		// MIN over all log rows of the schedule, so a lower status code in any earlier run would
		// show up here.
		assertEquals("S", scalar("SELECT MIN(RUN_STAT_TP_CD) FROM CF_SCHEDULE_LOG WHERE SCHD_ID = ?", schdId));
	}

	/**
	 * Builds the view-source request for a Git repository: the file at the root path, read as of
	 * the given commit.
	 */
	private static String read(String commitId, String name) throws Exception {
		HashMap m = new HashMap();
		m.put("REP_TYPE", "G");
		m.put("COLLECT_ID", COLLECT);
		m.put("COMMIT_ID", commitId);
		m.put("ORG_RES_PATH", "/");
		m.put("RES_NAME", name);
		return new String(ResourceRunner.getInstance().getViewSourceRun().getSource(m));
	}

	/**
	 * Counts only this test's rows, filtered by COLLECT.
	 */
	private static String count(String table) throws Exception {
		return scalar("SELECT COUNT(*) FROM " + table + " WHERE COLLECT_ID = ?", COLLECT);
	}

	static String scalar(String sql, Object... params) throws Exception {
		return TestDB.one(sql, params);
	}
}
