package com.ellenix.cf.rt.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.util.Crypt;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.cf.web.WebAppServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.QueryHelper;
import jspeed.base.property.PropertyService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Repository builds from a gathered folder under cf.path.info CF_SRC (through
 * RepositoryBatchService and RepositoryTask) and repository administration, called in the
 * running web application as the admin screens would.
 */
@ExtendWith(WebAppServer.class)
public class RepositoryJobsTest {

	/**
	 * The manager of the running web application, so the builds below run in its threads just as
	 * they would from the admin screens.
	 */
	public static RepositoryManager mgr() {
		return (RepositoryManager) CFAppInit.getRepositoryManager();
	}

	/** A folder CF_SRC/<new id> holding the files (path, content, path, content...). */
	public static String newSource(String... pathsAndContents) throws Exception {
		// nanoTime gives each call its own folder, so tests never share sources, and the
		// repository name "rep " + cm is unique too.
		String cm = "cm" + System.nanoTime();
		// The arguments are taken in pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last path.
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			write(new File(PathHelper.findCFSrcRoot(), cm + "/" + pathsAndContents[i]), pathsAndContents[i + 1]);
		}
		return cm;
	}

	public static void write(File f, String content) throws Exception {
		// Nested paths such as a/b/Two.txt need their folders made first; if that fails, the write
		// below throws.
		f.getParentFile().mkdirs();
		// Files.write truncates an existing file, so rewriting a source replaces its content,
		// which is what CHANGE is meant to detect.
		Files.write(f.toPath(), content.getBytes("UTF-8"));
	}

	public static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/** The repository's form: one gathered folder, optional filters on it (Y include, N exclude). */
	public static HashMap form(String cm, String[] filterCodes, String[] filterStrings) {
		// CM_COLLECT_ID, ADD_PREFIX and REMOVE_PREFIX are parallel one-element arrays for the
		// single gathered folder.
		HashMap m = new HashMap();
		m.put("COLLECT_NAME", "rep " + cm);
		m.put("DSCD", "CF");
		m.put("USER_ID", "1");
		m.put("CM_COLLECT_ID", new String[] { cm });
		m.put("ADD_PREFIX", new String[] { "" });
		m.put("REMOVE_PREFIX", new String[] { "" });
		// With null codes, no filter keys are put and filterStrings is ignored; otherwise it must
		// be as long as filterCodes.
		if (filterCodes != null) {
			m.put("FILTER_CODE", filterCodes);
			m.put("FILTER_STRING", filterStrings);
			String[] cms = new String[filterCodes.length];
			// Every filter is tied to the one gathered folder.
			Arrays.fill(cms, cm);
			m.put("FILTER_CM_COLLECT_ID", cms);
		}
		return m;
	}

	/** requestCollectNVersioning with the keys it needs, waiting for RepositoryTask to end. */
	public static HashMap collect(String collectId, String collectType) throws Exception {
		return await(request(collectId, collectType));
	}

	static HashMap request(String collectId, String collectType) throws Exception {
		HashMap job = new HashMap();
		job.put("COLLECT_ID", collectId);
		job.put("COLLECT_TYPE", collectType);
		job.put("DSCD", "CF");
		job.put("USER_ID", "1");
		// The task reports into this same map (STATUS, RESULT, COLLECT_MSG, COLLECT_CNT), so await
		// must be given this instance.
		mgr().requestCollectNVersioning(job);
		return job;
	}

	static HashMap await(HashMap job) throws Exception {
		String collectId = (String) job.get("COLLECT_ID");
		// Waits at most 300 x 100 ms = 30 s; on timeout it falls through and the RESULT check
		// fails.
		for (int i = 0; i < 300 && !"A".equals(job.get("STATUS")); i++) {
			Thread.sleep(100);
		}
		// COLLECT_MSG is the failure message, so a failed build shows its reason.
		assertEquals("S", job.get("RESULT"), String.valueOf(job.get("COLLECT_MSG")));
		// the task writes its result to the row after it sets STATUS A in the map
		for (int i = 0; i < 50 && !rows("SELECT STATUS FROM CF_COLLECT_INFO WHERE COLLECT_ID = ?", collectId).equals(Arrays.asList(row("A"))); i++) {
			Thread.sleep(100);
		}
		return job;
	}

	public static List<List<Object>> rows(String sql, Object... params) throws Exception {
		// Each call opens its own QueryHelper, closed in finally even when the query fails.
		QueryHelper db = new QueryHelper();
		try {
			ResultSet rs = db.executeQuery(sql, params);
			ResultSetMetaData md = rs.getMetaData();
			List<List<Object>> rows = new ArrayList<List<Object>>();
			while (rs.next()) {
				List<Object> row = new ArrayList<Object>();
				// JDBC columns are numbered from 1.
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object v = rs.getObject(i);
					// Numbers become strings, so expectations such as "2" hold whether the driver
					// returns Integer, Long or BigDecimal; other values, null included, stay as
					// they are.
					row.add(v instanceof Number ? (Object) String.valueOf(v) : v);
				}
				rows.add(row);
			}
			return rows;
		} finally {
			db.close();
		}
	}

	public static List<Object> row(Object... values) {
		return Arrays.asList(values);
	}

	/**
	 * path must start with "/", since it is joined right after the id.
	 */
	public static String devRep(String collectId, String path) {
		return PathHelper.findDevRepRoot() + "/" + collectId + path;
	}

	/**
	 * Columns: name, major version, minor version, the dev row's IS_LAST, and the IS_LAST of the
	 * CF_VERSION row with the same major. That last value repeats for every minor of a major, and
	 * is null when no such row exists.
	 */
	static final String VERSIONS = "SELECT S.SNAME, D.VERSION_ID, D.DEV_VERSION_ID, D.IS_LAST, V.IS_LAST FROM CF_SRC S"
			+ " JOIN CF_DEV_VERSION D ON D.SRC_ID = S.SRC_ID LEFT JOIN CF_VERSION V ON V.SRC_ID = D.SRC_ID AND V.VERSION_ID = D.VERSION_ID"
			+ " WHERE S.COLLECT_ID = ? ORDER BY S.SNAME, D.VERSION_ID";

	/** ADD makes the resources, first versions, files, view and deploy-unit paths; CHANGE a new version; ALLUP raises all. */
	@Test
	void buildsARepositoryAndASecondCollectAfterAChangeGivesANewVersion() throws Exception {
		// skip.log is excluded by the N "**.log" filter, so only two files are counted.
		String cm = newSource("a/One.java", "one v1", "a/b/Two.txt", "two", "a/skip.log", "log");
		String id = mgr().createRepository(form(cm, new String[] { "N" }, new String[] { "**.log" }));
		// Resources under BASE_PATH /a/ get unit 9001 and a DEPLOY_SPATH relative to it: /a/b/
		// gives "b/", /a/ itself gives null.
		TestDB.sql("INSERT INTO CF_DEPLOY_UNIT_COLLECT_MAP (DEPLOY_UNIT_ID, COLLECT_ID, BASE_PATH) VALUES (?, ?, ?)", 9001, id, "/a/");

		assertEquals("2", collect(id, "ADD").get("COLLECT_CNT"));
		assertEquals(Arrays.asList(row("/a/", "One.java", "9001", null), row("/a/b/", "Two.txt", "9001", "b/")),
				rows("SELECT SPATH, SNAME, DEPLOY_UNIT_ID, DEPLOY_SPATH FROM CF_SRC WHERE COLLECT_ID = ? ORDER BY SPATH", id));
		assertEquals(Arrays.asList(row("One.java", "1", "0", "Y", "Y"), row("Two.txt", "1", "0", "Y", "Y")), rows(VERSIONS, id));
		// Each version is stored as <name>.<major>.<minor>.
		assertEquals("one v1", read(devRep(id, "/a/One.java.1.0")));
		assertEquals("two", read(devRep(id, "/a/b/Two.txt")));
		assertFalse(new File(devRep(id, "/a/skip.log")).exists());
		int sysTypes = PropertyService.getInstance().getPropertyList("cf.system.type").length;
		// The view holds one row per resource and system type: 2 resources x sysTypes.
		assertEquals(Arrays.asList(row(String.valueOf(2 * sysTypes))),
				rows("SELECT COUNT(*) FROM CF_RESOURCE_VERSION_VIEW WHERE COLLECT_ID = ? AND VERSION_ID = 1", id));
		assertEquals(Arrays.asList(row("A", "S", "2")), rows("SELECT STATUS, RESULT, COLLECT_CNT FROM CF_COLLECT_INFO WHERE COLLECT_ID = ?", id));

		// One.java changes and Three.txt is new; Two.txt stays unchanged and must keep version 1.
		write(new File(PathHelper.findCFSrcRoot(), cm + "/a/One.java"), "one v2");
		write(new File(PathHelper.findCFSrcRoot(), cm + "/a/Three.txt"), "three");
		collect(id, "CHANGE");
		assertEquals(Arrays.asList(row("One.java", "1", "0", "N", "N"), row("One.java", "2", "0", "Y", "Y"),
				row("Three.txt", "1", "0", "Y", "Y"), row("Two.txt", "1", "0", "Y", "Y")), rows(VERSIONS, id));
		// The versioned file and the bare name both hold the last version; the older versioned
		// file stays.
		assertEquals("one v2", read(devRep(id, "/a/One.java.2.0")));
		assertEquals("one v2", read(devRep(id, "/a/One.java")));
		assertEquals("one v1", read(devRep(id, "/a/One.java.1.0")));

		collect(id, "ALLUP"); // every resource to one above the repository's highest major version
		// The highest major is 2, so every resource goes to 3, including those still at 1.
		assertEquals(Arrays.asList(row("One.java", "3"), row("Three.txt", "3"), row("Two.txt", "3")), rows("SELECT S.SNAME, V.VERSION_ID"
				+ " FROM CF_SRC S JOIN CF_VERSION V ON V.SRC_ID = S.SRC_ID AND V.IS_LAST = 'Y' WHERE S.COLLECT_ID = ? ORDER BY S.SNAME", id));
	}

	/** RepositoryTask waits while CF_OPTIONS MAX_REP_RUN_SIZE builds are running (0: every build waits). */
	@Test
	void aBuildWaitsForAFreeRunSlot() throws Exception {
		String id = mgr().createRepository(form(newSource("a/One.java", "one"), null, null));
		// 0 slots means the build cannot start until this row is removed.
		TestDB.sql("MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)"
				+ " VALUES ('CF_OPTIONS', 'MAX_REP_RUN_SIZE', '0', 1, 'Y')");
		HashMap job;
		try {
			// request, not collect: collect would wait 30 s and fail on the blocked build.
			job = request(id, "ADD");
			Thread.sleep(1000);
			assertEquals("C", job.get("STATUS"));
			assertEquals(Arrays.asList(row("0")), rows("SELECT COUNT(*) FROM CF_SRC WHERE COLLECT_ID = ?", id));
		} finally {
			// Removed in finally so later builds are not blocked; removing it is also what lets
			// the waiting build below go on.
			TestDB.sql("DELETE FROM JF_COMMON_CODE WHERE GROUP_CODE = 'CF_OPTIONS' AND COMMON_CODE = 'MAX_REP_RUN_SIZE'");
		}
		await(job);
		assertEquals(Arrays.asList(row("1")), rows("SELECT COUNT(*) FROM CF_SRC WHERE COLLECT_ID = ?", id));
	}

	/** MIGRATION loads the resources of CF_SRC.txt and the versions of CF_VERSION.txt from the folder. */
	@Test
	void migrationLoadsTheListedResourcesAndVersions() throws Exception {
		// CF_VERSION.txt is tab separated: version, path, check-in time, then two fields stored
		// joined by a space as the check-in comment.
		String cm = newSource("CF_SRC.txt", "/a/One.java\n", "CF_VERSION.txt",
				"1.0\t/a/One.java\t20240101000000\tkim\tfirst\n1.1\t/a/One.java\t20240102000000\tlee\tsecond\n",
				"a/One.java.1.0", "m1", "a/One.java.1.1", "m2");
		String id = mgr().createRepository(form(cm, null, null));
		collect(id, "MIGRATION");
		assertEquals(Arrays.asList(row("One.java", "1", "0", "N", "N"), row("One.java", "1", "1", "Y", "N")), rows(VERSIONS, id));
		assertEquals(Arrays.asList(row("lee second", "20240102000000")),
				rows("SELECT D.CHECKIN_COMMENT, D.CHECKIN_DT FROM CF_DEV_VERSION D JOIN CF_SRC S ON S.SRC_ID = D.SRC_ID WHERE S.COLLECT_ID = ? AND D.IS_LAST = 'Y'", id));
		assertEquals("m1", read(devRep(id, "/a/One.java.1.0")));
		// The bare name holds the last migrated version.
		assertEquals("m2", read(devRep(id, "/a/One.java")));
	}

	/** MAJORUP_D raises every resource to the next major version; INIT_D keeps the resources and restarts their versions from the last; CLEAN makes them anew. */
	@Test
	void majorUpRaisesVersionsInitRestartsThemAndCleanMakesNewResources() throws Exception {
		String cm = newSource("a/One.java", "v1");
		String id = mgr().createRepository(form(cm, null, null));
		collect(id, "ADD");
		write(new File(PathHelper.findCFSrcRoot(), cm + "/a/One.java"), "v2");
		collect(id, "CHANGE");
		// Kept to show that INIT_D keeps these ids and CLEAN replaces them.
		List<List<Object>> before = rows("SELECT SRC_ID FROM CF_SRC WHERE COLLECT_ID = ?", id);
		collect(id, "MAJORUP_D");
		assertEquals(Arrays.asList(row("One.java", "1", "0", "N", "N"), row("One.java", "2", "0", "N", "N"),
				row("One.java", "3", "0", "Y", "Y")), rows(VERSIONS, id));
		// The new major takes the content of the last version, v2.
		assertEquals("v2", read(devRep(id, "/a/One.java.3.0")));

		collect(id, "INIT_D");
		assertEquals(before, rows("SELECT SRC_ID FROM CF_SRC WHERE COLLECT_ID = ?", id));
		assertEquals(Arrays.asList(row("One.java", "1", "0", "Y", "Y")), rows(VERSIONS, id));
		assertEquals("v2", read(devRep(id, "/a/One.java.1.0")));
		// INIT_D moves the old tree to <id>_OLD before restarting at 1.0.
		assertEquals("v2", read(devRep(id + "_OLD", "/a/One.java.3.0")));

		collect(id, "CLEAN");
		assertNotEquals(before, rows("SELECT SRC_ID FROM CF_SRC WHERE COLLECT_ID = ?", id));
		assertEquals(Arrays.asList(row("One.java", "1", "0", "Y", "Y")), rows(VERSIONS, id));
		// CLEAN keeps the old tree as <id>_removed_<suffix>; this new id has exactly one.
		String[] removed = new File(PathHelper.findDevRepRoot()).list((d, n) -> n.startsWith(id + "_removed_"));
		assertEquals(1, removed.length);
	}

	/** A branch repository (DSCD BR) made by createRepository from the last versions of its parent; CHANGE takes the parent's changes. */
	@Test
	void aBranchRepositoryCopiesItsParentsLastVersions() throws Exception {
		String cm = newSource("a/One.java", "one v1", "a/b/Two.txt", "two");
		String par = mgr().createRepository(form(cm, null, null));
		collect(par, "ADD");
		write(new File(PathHelper.findCFSrcRoot(), cm + "/a/One.java"), "one v2");
		collect(par, "CHANGE");

		HashMap branch = new HashMap();
		branch.put("COLLECT_NAME", "branch");
		branch.put("DSCD", "BR");
		branch.put("USER_ID", "1");
		branch.put("PAR_COLLECT_ID", par);
		branch.put("BASE_VERSION", "D");
		branch.put("MAKE_BASELINE_YN", "Y");
		// With MAKE_BASELINE_YN Y, createRepository starts the first build on this map itself, so
		// it is awaited without request.
		String id = mgr().createRepository(branch);
		await(branch);
		assertEquals("2", branch.get("COLLECT_CNT"));
		// A branch starts every resource at 1.0, whatever the parent's version; One.java is at 2
		// in the parent.
		assertEquals(Arrays.asList(row("One.java", "1", "0", "Y", "Y"), row("Two.txt", "1", "0", "Y", "Y")), rows(VERSIONS, id));
		assertEquals("one v2", read(devRep(id, "/a/One.java.1.0")));
		assertEquals("two", read(devRep(id, "/a/b/Two.txt")));

		write(new File(PathHelper.findCFSrcRoot(), cm + "/a/b/Two.txt"), "two v2");
		// The parent must take the change first; the branch CHANGE then copies it, so Two.txt
		// becomes 2.0.
		collect(par, "CHANGE");
		collect(id, "CHANGE");
		assertEquals(Arrays.asList(row("One.java", "1", "0", "Y", "Y"), row("Two.txt", "1", "0", "N", "N"), row("Two.txt", "2", "0", "Y", "Y")),
				rows(VERSIONS, id));
		assertEquals("two v2", read(devRep(id, "/a/b/Two.txt")));
	}

	/**
	 * A model repository (DSCD MM) over a physical one: createRepository keeps the map and its
	 * baseline runs createLogicalRepository, which takes its resources only from an adaptor's
	 * getMasterChildSources; the project's adaptors give none, so no resources, versions or files.
	 */
	@Test
	void aModelRepositoryNamesItsPhysicalRepositoryAndTakesNoResourcesFromTheProjectsAdaptors() throws Exception {
		String cm = newSource("a/One.java", "one");
		String par = mgr().createRepository(form(cm, null, null));
		// The physical repository's id is used as the gathered folder id.
		HashMap model = form(par, null, null);
		model.put("COLLECT_NAME", "model");
		model.put("DSCD", "MM");
		model.put("PHYSICAL_COLLECT_ID", par);
		model.put("REP_CREATE_CLASS", com.ellenix.cf.rt.repository.adaptor.CfRepositoryAdaptor.class.getName());
		model.put("MAKE_BASELINE_YN", "Y");
		String id = mgr().createRepository(model);
		await(model);
		assertEquals(Arrays.asList(row("MM", par, "0")),
				rows("SELECT DSCD, PHYSICAL_COLLECT_ID, (SELECT COUNT(*) FROM CF_SRC WHERE COLLECT_ID = ?) FROM CF_COLLECT_INFO WHERE COLLECT_ID = ?", id, id));
		HashMap key = new HashMap();
		key.put("COLLECT_ID", id);
		// The gathered entry is named after the physical repository.
		assertEquals("rep " + cm, ((HashMap) ((List) mgr().getRepository(key).get("COLLECT")).get(0)).get("CM_COLLECT_NAME"));
	}

	/** Create, modify and delete a repository with its maps, send locations, groups and dir rights. */
	@Test
	void administersRepositories() throws Exception {
		RepositoryManager mgr = mgr();
		// No folder cmA exists; creating and administering a repository does not read it.
		HashMap form = form("cmA", null, null);
		form.put("BIZ_IDS", new String[] { "10", "20" });
		form.put("MAIN_BIZ_ID", "10");
		form.put("ARTIFACT_TYPE", new String[] { "JAR" });
		form.put("REPOSITORY_FILTER_CODE", new String[] { "N" });
		form.put("REPOSITORY_FILTER_STRING", new String[] { "**.tmp" });
		String id = mgr.createRepository(form);
		// CF_COLLECT_INFO keeps MAIN_BIZ_ID; all BIZ_IDS go to CF_COLLECT_INFO_BIZ_MAP.
		assertEquals(Arrays.asList(row("rep cmA", "10")), rows("SELECT COLLECT_NAME, BIZ_ID FROM CF_COLLECT_INFO WHERE COLLECT_ID = ?", id));
		assertEquals(Arrays.asList(row("JAR")), rows("SELECT ARTIFACT_CD FROM CF_COLLECT_INFO_ARTIFACT_MAP WHERE COLLECT_ID = ?", id));

		// the repository filter leaves *.tmp out of what may be added
		HashMap res = new HashMap();
		res.put("COLLECT_ID", id);
		res.put("RES_PATH", "/x/");
		res.put("RES_NAME", "a.tmp");
		RepositoryDAO dao = new RepositoryDAO();
		// isMatchedRepositoryFilter uses the caller's open DAO, closed here in finally.
		try {
			assertFalse(mgr.isMatchedRepositoryFilter(dao, res));
			res.put("RES_NAME", "a.java");
			assertTrue(mgr.isMatchedRepositoryFilter(dao, res));
		} finally {
			dao.close();
		}

		HashMap modify = form("cmB", new String[] { "Y" }, new String[] { "/src/**" });
		modify.put("COLLECT_ID", id);
		modify.put("SAVE_TYPE", "ALL");
		modify.put("COLLECT_NAME", "renamed");
		modify.put("BIZ_IDS", new String[] { "30" });
		modify.put("ARTIFACT_TYPE", new String[] { "WAR" });
		// The repository filter is sent again with the modify form.
		modify.put("REPOSITORY_FILTER_CODE", form.get("REPOSITORY_FILTER_CODE"));
		modify.put("REPOSITORY_FILTER_STRING", form.get("REPOSITORY_FILTER_STRING"));
		mgr.modifyRepository(modify);
		assertEquals(Arrays.asList(row("renamed")), rows("SELECT COLLECT_NAME FROM CF_COLLECT_INFO WHERE COLLECT_ID = ?", id));
		assertEquals(Arrays.asList(row("30")), rows("SELECT BIZ_ID FROM CF_COLLECT_INFO_BIZ_MAP WHERE COLLECT_ID = ?", id));
		// Repository filters are stored under CM_COLLECT_ID -1, gather filters under their folder;
		// "-1" sorts first.
		assertEquals(Arrays.asList(row("-1", "N", "**.tmp"), row("cmB", "Y", "/src/**")),
				rows("SELECT CM_COLLECT_ID, FILTER_CODE, FILTER_STRING FROM TN_CF_COLLECT_FILTER WHERE COLLECT_ID = ? ORDER BY CM_COLLECT_ID", id));

		HashMap key0 = new HashMap();
		key0.put("COLLECT_ID", id);
		HashMap shown = mgr.getRepository(key0);
		assertEquals("renamed", ((HashMap) shown.get("INFO")).get("COLLECT_NAME"));
		assertEquals("cmB", ((HashMap) ((List) shown.get("COLLECT")).get(0)).get("CM_COLLECT_NAME"));
		assertEquals(1, ((List) shown.get("FILTER")).size());
		assertEquals(1, ((List) shown.get("REP_FILTER")).size());
		assertEquals(Arrays.asList("WAR"), shown.get("ARTIFACT"));

		// the gather-filter map replaces the gathered folders and keeps the repository filter
		HashMap gather = form("cmC", null, null);
		gather.put("COLLECT_ID", id);
		// Stored as "/web": a leading slash is added and the trailing one dropped.
		gather.put("ADD_PREFIX", new String[] { "web/" });
		mgr.saveGetherFilterMap(gather);
		assertEquals(Arrays.asList(row("cmC", "/web")), rows("SELECT CM_COLLECT_ID, ADD_PREFIX FROM TN_CF_COLLECT_MAP WHERE COLLECT_ID = ?", id));
		// The cmB gather filter is gone, since this form has none; the -1 row stays.
		assertEquals(Arrays.asList(row("-1")), rows("SELECT CM_COLLECT_ID FROM TN_CF_COLLECT_FILTER WHERE COLLECT_ID = ?", id));

		HashMap loc = new HashMap();
		loc.put("COLLECT_ID", id);
		loc.put("REP_SEND_LOC_NM", "cm");
		loc.put("SEND_ROOT_PATH", "/send");
		loc.put("FILTER_CODE", new String[] { "Y", "N" });
		loc.put("FILTER_STRING", new String[] { "**.java", "**Test.java" });
		// createRepSendLoc puts the new REP_SEND_LOC_ID into loc, which the key and the modify
		// call below reuse.
		mgr.createRepSendLoc(loc);
		HashMap key = new HashMap();
		key.put("REP_SEND_LOC_ID", loc.get("REP_SEND_LOC_ID"));
		HashMap filter = mgr.findSendLocFilter(key);
		// Y codes go to INCLUDE and N codes to EXCLUDE.
		assertEquals(Arrays.asList("**.java"), filter.get("INCLUDE"));
		assertEquals(Arrays.asList("**Test.java"), filter.get("EXCLUDE"));
		loc.put("SEND_ROOT_PATH", "/send2");
		loc.put("FILTER_CODE", new String[] { "Y" });
		loc.put("FILTER_STRING", new String[] { "**.xml" });
		mgr.modifyRepSendLoc(loc);
		HashMap got = mgr.getRepSendLoc(key);
		assertEquals("/send2", ((HashMap) got.get("INFO")).get("SEND_ROOT_PATH"));
		// The modify replaces the two filters with the one sent.
		assertEquals(1, ((List) got.get("FILTER")).size());
		mgr.deleteRepSendLoc(Arrays.asList(key));
		assertEquals(Arrays.asList(row("0")), rows("SELECT COUNT(*) FROM CF_REP_SEND_LOC_FILTER WHERE REP_SEND_LOC_ID = ?", key.get("REP_SEND_LOC_ID")));

		HashMap group = new HashMap();
		group.put("REP_GROUP_NM", "group");
		HashMap member = new HashMap();
		member.put("COLLECT_ID", id);
		// saveRepositoryGroup puts the new REP_GROUP_ID into group.
		mgr.saveRepositoryGroup(group, new ArrayList<HashMap>(Arrays.asList(member)));
		HashMap byGroup = new HashMap();
		byGroup.put("REP_GROUP_ID", group.get("REP_GROUP_ID"));
		assertEquals(1, jspeedCount(mgr.findObjs(byGroup)));
		mgr.deletRepositoryGroup(new ArrayList<HashMap>(Arrays.asList(byGroup)), new ArrayList<HashMap>(Arrays.asList(member)));
		assertEquals(Arrays.asList(row("0")), rows("SELECT COUNT(*) FROM CF_COLLECT_INFO_GROUP WHERE GROUP_ID = ?", group.get("REP_GROUP_ID")));

		HashMap auth = new HashMap();
		auth.put("COLLECT_ID", id);
		auth.put("USER_ID", "1");
		auth.put("FILTER_CODE", "Y");
		auth.put("FILTER_STRING", "/a/**");
		mgr.saveRepDirAuth(auth);
		jspeed.base.jdbc.CacheResultSet dirs = mgr.findRepDirAuthList(auth);
		assertTrue(dirs.next());
		// IS_MY is Y for a right of the asking user.
		assertEquals("Y", dirs.getString("IS_MY"));
		mgr.deleteRepDirAuth(auth);
		assertEquals(0, jspeedCount(mgr.findRepDirAuthList(auth)));

		// A project map row, to show that a full delete (DEL_ONLY_DATA N) also removes it.
		TestDB.sql("INSERT INTO CF_PROJECT_COLLECT_MAP (PJT_NAME, COLLECT_ID, REL_PATH) VALUES (?, ?, ?)", "pjt" + id, id, "/");
		HashMap del = new HashMap();
		del.put("COLLECT_ID", id);
		del.put("DEL_ONLY_DATA", "N");
		mgr.deleteRepository(del);
		assertEquals(Arrays.asList(row("0", "0", "0")), rows("SELECT (SELECT COUNT(*) FROM CF_COLLECT_INFO WHERE COLLECT_ID = ?),"
				+ " (SELECT COUNT(*) FROM TN_CF_COLLECT_FILTER WHERE COLLECT_ID = ?), (SELECT COUNT(*) FROM CF_PROJECT_COLLECT_MAP WHERE COLLECT_ID = ?) FROM DUAL", id, id, id));
	}

	/** A user who is not an administrator may edit a repository when his group/role holds the edit right on one of its businesses. */
	@Test
	void editRightOfANonAdministratorComesFromTheRepositorysBusinesses() throws Exception {
		TestDB.sql("MERGE INTO CF_BIZ (BIZ_ID, PKG_ID, BIZ_NM) KEY (BIZ_ID) VALUES (9471, 3, 'b1'), (9472, 3, 'b2')");
		HashMap form = form("cmE", null, null);
		form.put("BIZ_IDS", new String[] { "9471", "9472" });
		HashMap rep = new HashMap();
		rep.put("COLLECT_ID", mgr().createRepository(form));
		com.ellenix.cf.TestConsole.user(947, "editor", "editor");
		org.springframework.mock.web.MockHttpServletRequest request = new org.springframework.mock.web.MockHttpServletRequest();
		HashMap login = new HashMap();
		login.put("LOGIN_ID", "editor");
		login.put("USER_PWD", "editor");
		// The login is kept in the mock request's session, which checkEditAuth reads.
		new com.ellenix.cf.auth.CFLoginImpl(request.getSession()).login(login);

		assertFalse(mgr().checkEditAuth(request, rep));
		// 3101 does not grant editing; 3102 on just one of the two businesses does.
		TestDB.sql("MERGE INTO CF_GRP_ROLE_BIZ_AUTH (GROUP_ID, ROLE_ID, PKG_ID, BIZ_ID, AUTH_TP_CD) KEY (GROUP_ID, ROLE_ID, BIZ_ID, AUTH_TP_CD)"
				+ " VALUES (1, 1, 3, 9472, '3101')");
		assertFalse(mgr().checkEditAuth(request, rep)); // a right of another type
		TestDB.sql("MERGE INTO CF_GRP_ROLE_BIZ_AUTH (GROUP_ID, ROLE_ID, PKG_ID, BIZ_ID, AUTH_TP_CD) KEY (GROUP_ID, ROLE_ID, BIZ_ID, AUTH_TP_CD)"
				+ " VALUES (1, 1, 3, 9472, '3102')");
		assertTrue(mgr().checkEditAuth(request, rep));
	}

	/**
	 * Consumes the result set; it cannot be read again afterwards.
	 */
	static int jspeedCount(jspeed.base.jdbc.CacheResultSet crs) throws Exception {
		int n = 0;
		while (crs.next()) n++;
		return n;
	}

	/** TYPE E encrypts the files under DEV_REP/<id> with the plain cf.crypt.key, TYPE D gives the same bytes back. */
	@Test
	void decryptingWhatTypeEEncryptedGivesTheSameBytes() throws Exception {
		String id = mgr().createRepository(form(newSource("a/One.java", "class One {}"), null, null));
		collect(id, "ADD");
		byte[] plain = Files.readAllBytes(new File(devRep(id, "/a/One.java.1.0")).toPath());
		// The static key is replaced by a known value and restored in finally, so later tests see
		// the original.
		Field key = Crypt.class.getDeclaredField("CRYPT_KEY");
		key.setAccessible(true);
		Object saved = key.get(null);
		key.set(null, "test-key-0123456789");
		try {
			HashMap trans = new HashMap();
			trans.put("COLLECT_ID", id);
			trans.put("TYPE", "E");
			mgr().transRepositoryFile(trans);
			byte[] encrypted = Files.readAllBytes(new File(devRep(id, "/a/One.java.1.0")).toPath());
			assertFalse(Arrays.equals(plain, encrypted));
			// Waits past one second so each run's kept folder gets its own name.
			Thread.sleep(1100); // the old folder is kept as <id>_OLDREP_<second>
			trans.put("TYPE", "D");
			mgr().transRepositoryFile(trans);
			assertArrayEquals(plain, Files.readAllBytes(new File(devRep(id, "/a/One.java.1.0")).toPath()));
		} finally {
			key.set(null, saved);
		}
	}
}
