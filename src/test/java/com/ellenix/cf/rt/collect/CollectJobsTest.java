package com.ellenix.cf.rt.collect;

import static com.ellenix.cf.rt.repository.RepositoryJobsTest.row;
import static com.ellenix.cf.rt.repository.RepositoryJobsTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.daemon.agent.TestAgent;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.impl.FileList;
import com.ellenix.cf.rt.repository.RepositoryJobsTest;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.cf.web.services.CollectService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.DateHelper;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batch collects through web/services/CollectService in the running web application, from
 * the deployment agent on loopback (machine type S, connect type A) and from this machine (L).
 */
@ExtendWith(WebAppServer.class)
class CollectJobsTest {

	@TempDir
	Path dir;

	static String rep(String collectId, String path) {
		return PathHelper.findRepRoot() + "/" + collectId + path;
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	private HashMap target(String machineType, String path) {
		HashMap m = new HashMap();
		m.put("COLLECT_ID", "c" + System.nanoTime());
		m.put("MACHINE_TYPE", machineType);
		m.put("TARGET_PATH", path);
		m.put("SERVICE_TYPE", "J");
		m.put("IS_DEV_VERSION", "Y");
		m.put("USER_ID", "1");
		return m;
	}

	/** The agent on loopback and a collect form (machine type S, files *.txt) of its folder holding x.txt, y.txt and sub/z.txt. */
	private HashMap agentTarget() throws Exception {
		TestAgent.start();
		new File(PathHelper.findDevRepRoot()).mkdirs(); // StandardCollect makes DEV_REP/<id> with mkdir
		String remote = dir.resolve("remote").toString();
		RepositoryJobsTest.write(new File(remote, "x.txt"), "x");
		RepositoryJobsTest.write(new File(remote, "y.txt"), "y");
		RepositoryJobsTest.write(new File(remote, "sub/z.txt"), "z");
		HashMap m = target("S", remote);
		m.putAll(TestAgent.conn());
		m.put("TARGET_REGEXP", ".*\\.txt");
		return m;
	}

	/**
	 * StandardCollect lists the target's folders (command 26) and, folder by folder, their files
	 * (command 27) through the agent. The agent's listing of a folder holds its sub-folders too
	 * (FileList, as for the folder view) unless a TARGET_REGEXP leaves them out, and StandardCollect
	 * writes every entry as a file: a tree is collected with a file pattern.
	 */
	@Test
	void collectsFromTheAgentIntoRepAndFailsWhenTheAgentDoesNotAnswer() throws Exception {
		HashMap m = agentTarget();
		HashMap page = new HashMap(m); // the agent's listing (FileList): START_ROW counts over the whole tree
		page.put("START_ROW", "2");
		List<FileModel> paged = new FileList(false, page, null).listFiles(true);
		assertEquals(1, paged.size());
		assertEquals("z.txt", paged.get(0).getFilename());
		File odd = dir.resolve("a\"b\\c.txt").toFile(); // its scan record reads back as written
		RepositoryJobsTest.write(odd, "q");
		FileList lister = new FileList(false, page, null);
		FileModel model = lister.getFileModel(dir.toString(), odd);
		JSONObject record = JSONObject.fromObject(lister.getFileModelToJSON(model));
		assertEquals(odd.getName(), record.getString("NAME"));
		assertEquals(model.getPath(), record.getString("PATH"));
		assertEquals(3, CollectService.getInstance().collectObj(m));
		String id = (String) m.get("COLLECT_ID");
		assertEquals("x", read(rep(id, "/x.txt")));
		assertEquals("x", read(rep(id, "/x.txt.1")));
		assertEquals("y", read(rep(id, "/y.txt.1")));
		assertEquals("z", read(rep(id, "/sub/z.txt.1")));
		assertTrue(new File(PathHelper.findDevRepRoot(), id).isDirectory());

		HashMap silent = target("S", (String) m.get("TARGET_PATH"));
		silent.putAll(TestAgent.conn(String.valueOf(TestAgent.freePort())));
		silent.put("MACHINE_TYPE", "S");
		Exception e = assertThrows(Exception.class, () -> CollectService.getInstance().collectObj(silent));
		assertEquals("Connection refused", e.getMessage());
		assertEquals(0, new File(PathHelper.findRepRoot(), (String) silent.get("COLLECT_ID")).list().length);
	}

	/** LocalCollect reads this machine's folder; collectChangedObj copies a diff area into REP and DEV_REP. */
	@Test
	void collectsALocalFolderAndTheChangedFilesOfADiff() throws Exception {
		String local = dir.resolve("local").toFile().getAbsolutePath();
		RepositoryJobsTest.write(new File(local, "a/one.sql"), "select 1");
		HashMap m = target("L", local);
		assertEquals(1, CollectService.getInstance().collectObj(m));
		assertEquals("select 1", read(rep((String) m.get("COLLECT_ID"), "/a/one.sql.1")));
		RepositoryJobsTest.write(new File(local, "b/README"), "r"); // each file gets its own extension
		RepositoryJobsTest.write(new File(local, "b/two.sql"), "s");
		for (Object f : FileManager.getFiles(local + "/b", null))
			assertEquals(((FileModel) f).getFilename().equals("README") ? "" : "sql", ((FileModel) f).getExt());
		assertEquals(0, FileManager.IBM2Unix(new byte[0]).length); // an empty file converts to and from CP933
		assertEquals(0, FileManager.Unix2IBM(new byte[0]).length);

		String id = (String) m.get("COLLECT_ID");
		String work = dir.resolve("work").toFile().getAbsolutePath();
		RepositoryJobsTest.write(new File(PathHelper.findDiffRoot(), id + "/a/one.sql"), "select 2");
		FileModel changed = new FileModel();
		changed.setAbsolutePath(work + "/a/one.sql");
		changed.setCreUser("U");
		m.put("WORK_PATH", work);
		m.put("FILE_MODELS", new ArrayList(Arrays.asList(changed)));
		m.put("PROG_LIST", "/a/one.sql");
		assertEquals(1, CollectService.getInstance().collectChangedObj(m));
		assertEquals("select 2", read(rep(id, "/a/one.sql.1")));
		assertEquals("select 2", read(PathHelper.findDevRepRoot() + "/" + id + "/a/one.sql.1.0"));
		assertFalse(new File(PathHelper.findDiffRoot(), id).exists());
	}

	/**
	 * The scheduled form: insert schedules CollectTask at START_DT, which collects the row from the
	 * agent as collectObj does, its count in TOTAL_CNT; update with SCHEDULE_TYPE I runs it at once
	 * (here from a port where nothing listens); results, history, a save without collecting, and delete.
	 */
	@Test
	void schedulesCollectsSavesTheirResultsAndDeletesThem() throws Exception {
		HashMap form = agentTarget();
		form.put("COLLECT_NAME", "batch");
		form.put("SCHEDULE_TYPE", "O");
		form.put("START_DT", DateHelper.format(new java.util.Date(System.currentTimeMillis() + 3000), "yyyyMMddHHmmss"));
		form.put("COLLECT_TYPE", "ADD");
		form.put("DSCD", "CF");
		CollectService service = CollectService.getInstance();
		assertEquals(1, service.insert(form));
		String id = (String) form.get("COLLECT_ID");

		await("SELECT STATUS || RESULT || TOTAL_CNT FROM CF_COLLECT_INFO WHERE COLLECT_ID = ?", id, "AS3");
		assertEquals("z", read(rep(id, "/sub/z.txt.1")));

		HashMap again = new HashMap(form);
		again.putAll(TestAgent.conn(String.valueOf(TestAgent.freePort())));
		again.put("IS_COLLECT", "Y");
		again.put("SCHEDULE_TYPE", "I");
		assertEquals(1, service.update(again));
		await("SELECT STATUS || RESULT || COLLECT_MSG FROM CF_COLLECT_INFO WHERE COLLECT_ID = ?", id, "AFConnection refused");

		HashMap result = new HashMap();
		result.put("COLLECT_ID", id);
		result.put("START_DT", "20260101000000");
		result.put("END_DT", "20260101000100");
		result.put("STATUS", "A");
		result.put("RESULT", "S");
		result.put("TOTAL_CNT", "2");
		service.saveCollectResult(result);
		result.put("START_DT", "20260102000000");
		result.put("RESULT", "F");
		service.saveCollectResult(result);
		CacheResultSet history = service.getCollectResultHistorys(id);
		assertTrue(history.next());
		assertEquals("F", history.getString("RESULT"));
		assertEquals(Arrays.asList(row("2", "F")), rows("SELECT TOTAL_CNT, RESULT FROM CF_COLLECT_INFO WHERE COLLECT_ID = ?", id));

		HashMap rename = new HashMap();
		rename.put("COLLECT_ID", id);
		rename.put("COLLECT_NAME", "renamed");
		service.update(rename);
		CacheResultSet saved = service.findByPrimaryKey(id);
		assertTrue(saved.next());
		assertEquals("renamed", saved.getString("COLLECT_NAME"));
		assertEquals("N", saved.getString("IS_COLLECT"));

		service.delete(rename);
		assertEquals(Arrays.asList(row("0", "0")), rows("SELECT (SELECT COUNT(*) FROM CF_COLLECT_INFO WHERE COLLECT_ID = ?),"
				+ " (SELECT COUNT(*) FROM CF_COLLECT_RESULT WHERE COLLECT_ID = ?) FROM DUAL", id, id));
	}

	private static void await(String sql, String id, String expected) throws Exception {
		List<List<Object>> got = null;
		for (int i = 0; i < 150; i++) {
			got = rows(sql, id);
			if (Arrays.asList(row(expected)).equals(got)) return;
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList(row(expected)), got);
	}
}
