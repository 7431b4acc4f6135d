package com.ellenix.cf.rt.deploy;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.daemon.agent.TestAgent;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.services.DeployService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.QueryHelper;

/**
 * A change request (INST_ID = id) with one checked-in resource app/Hello.txt (version 1.2 in the
 * development repository), a business location of system type T on the test agent whose target
 * path is a temp folder, and a build script on that location (BUILD_LOC run by the agent's shell).
 * Ids are id, id+1, ... so that tests do not share rows.
 */
public class DeployFixture {

	/**
	 * Key of every row the fixture writes. addLocation uses id + n, so fixtures in one database
	 * must be far enough apart that these ranges never meet.
	 */
	public final long id;
	public final File target;
	public final File work;
	public final String sysType;

	public DeployFixture(long id, String sysType, String script) throws Exception {
		this.id = id;
		this.sysType = sysType;
		// Started first, because the connect row below takes the agent's address from
		// TestAgent.conn().
		TestAgent.start();
		work = Files.createTempDirectory("cf-deploy").toFile();
		target = new File(work, "target");
		target.mkdirs();
		TestDB.sql("INSERT INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME, USE_COM_CRYPT) VALUES (?, ?, 'N')", id, "deploy test");
		TestDB.sql("INSERT INTO CF_SRC (SRC_ID, COLLECT_ID, SPATH, SNAME) VALUES (?, ?, '/app/', 'Hello.txt')", id, id);
		// VERSION_ID 1 and DEV_VERSION_ID 2 make version 1.2. It must match the file written below
		// and the VERSION_ID and DEV_VERSION_ID of the rows createDeploy sends.
		TestDB.sql("INSERT INTO CF_DEV_VERSION (SRC_ID, VERSION_ID, DEV_VERSION_ID, IS_LAST, USER_ID, INST_ID) VALUES (?, 1, 2, 'Y', 1, ?)", id, id);
		TestDB.sql("INSERT INTO CF_RESOURCE_CR_MAP (INST_ID, RES_ID, USER_ID, CHG_TYPE, COMPLETE_TYPE, VERSION_ID, DEV_VERSION_ID) VALUES (?, ?, 1, 'M', 'COMPLETE', 1, 2)", id, id);
		HashMap res = new HashMap();
		res.put("COLLECT_ID", id);
		res.put("ORG_RES_PATH", "/app/");
		res.put("RES_NAME", "Hello.txt");
		res.put("VERSION_ID", 1);
		res.put("DEV_VERSION_ID", 2);
		// The map names the same collect, path, name and version as the rows above, so the file
		// lands where a deploy of 1.2 reads it.
		write(new File(PathHelper.getDevRepositoryFilePath(res)), "hello 1.2");
		HashMap conn = TestAgent.conn();
		TestDB.sql("INSERT INTO CF_CONNECT_INFO (CONNECT_ID, CONNECT_NAME, TARGET_IP, TARGET_PORT, CONNECT_TYPE, MACHINE_TYPE) VALUES (?, 'agent', ?, ?, 'A', 'S')",
				id, conn.get("TARGET_IP"), conn.get("TARGET_PORT"));
		// The resource is deployed under this folder as app/Hello.txt, built from SPATH /app/ and
		// SNAME, which is where targetFile() looks.
		TestDB.sql("INSERT INTO CF_BIZ_LOC (BIZ_LOC_ID, COLLECT_ID, BIZ_LOC_NM, SYS_TYPE, CONNECT_ID, TARGET_PATH, BIZ_LOC_GRP_CD) VALUES (?, ?, 'was', ?, ?, ?, 'G1')",
				id, id, sysType, id, target.getPath());
		if (script != null) {
			File sh = new File(work, "build.sh");
			write(sh, script);
			// Run through /bin/sh, so the script file needs no execute permission.
			TestDB.sql("INSERT INTO CF_ALL_SCRIPT (ALL_SCRIPT_ID, SCRIPT_NAME, BUILD_LOC, JOB_GROUP, RETURN_VALUE) VALUES (?, 'build', ?, 'BUILD', '0')",
					id, "/bin/sh " + sh.getPath());
			TestDB.sql("INSERT INTO CF_BUILD (BUILD_ID, BIZ_LOC_ID, CONNECT_ID, ALL_SCRIPT_ID) VALUES (?, ?, ?, ?)", id, id, id, id);
		}
	}

	/** Version 1.1 of the resource is on the target already, deployed there by change request 1. */
	public void deployedBefore() throws Exception {
		write(targetFile(), "hello 1.1");
		// The history row gives a rollback version 1.1 (INST_ID 1) to return to, and the file
		// content matches it.
		TestDB.sql("INSERT INTO CF_RESOURCE_VERSION_DEPLOYED_HIST (SYS_TYPE, RES_ID, INST_ID, VERSION_ID, DEV_VERSION_ID, APPLY_DT) VALUES (?, ?, 1, 1, 1, '20240101000000')",
				sysType, id);
	}

	/** A second location of the deploy unit (id + n) on the same agent, in business location group grp. */
	public File addLocation(int n, String grp) throws Exception {
		File t = new File(work, "target" + n);
		TestDB.sql("INSERT INTO CF_BIZ_LOC (BIZ_LOC_ID, COLLECT_ID, BIZ_LOC_NM, SYS_TYPE, CONNECT_ID, TARGET_PATH, BIZ_LOC_GRP_CD) VALUES (?, ?, 'was', ?, ?, ?, ?)",
				id + n, id, sysType, id, t.getPath(), grp);
		// Recorded so that createDeploy sends a request row for this location too.
		locations.add(Long.valueOf(id + n));
		return new File(t, "app/Hello.txt");
	}

	private final List locations = new ArrayList();

	/** The deploy request as the deploy screen creates it: the resource and the script selected. */
	public String createDeploy(String scheduleType) throws Exception {
		return createDeploy(scheduleType, new HashMap());
	}

	/** The same with more lists of the screen (MODULE_LIST, MODULE_DEPLOY_LIST, ...). */
	public String createDeploy(String scheduleType, HashMap req) throws Exception {
		// The caller's map is changed in place. After the service call it also holds DEPLOY_ID,
		// which is read back below.
		req.put("INST_ID", String.valueOf(id));
		req.put("SYS_TYPE", sysType);
		req.put("UPD_ID", "1");
		req.put("SCHEDULE_TYPE", scheduleType);
		req.put("DEPLOY_NAME", "deploy " + id);
		ArrayList data = new ArrayList();
		// The fixture's own location is always the first DATA row, followed by added locations in
		// the order addLocation added them.
		List locs = new ArrayList(locations);
		locs.add(0, Long.valueOf(id));
		for (int i = 0; i < locs.size(); i++) {
			HashMap row = new HashMap();
			row.put("RES_ID", String.valueOf(id));
			row.put("BIZ_LOC_ID", String.valueOf(locs.get(i)));
			row.put("TARGET_IP", "127.0.0.1");
			row.put("VERSION_ID", "1");
			row.put("DEV_VERSION_ID", "2");
			data.add(row);
		}
		req.put("DATA", data);
		// BUILD_LIST is sent only when the constructor got a script and wrote a CF_BUILD row.
		// one() returns the count as text, so it is compared with "1".
		if (one("SELECT COUNT(*) FROM CF_BUILD WHERE BUILD_ID = ?", id).equals("1")) {
			ArrayList builds = new ArrayList();
			HashMap build = new HashMap();
			build.put("BUILD_ID", String.valueOf(id));
			builds.add(build);
			req.put("BUILD_LIST", builds);
		}
		DeployService.getInstance().createDeploy(req);
		return (String) req.get("DEPLOY_ID");
	}

	/** The map the deploy screen hands to createDeployBatch / executeDeploy. */
	public HashMap request(String deployId, String scheduleType) {
		HashMap m = new HashMap();
		m.put("DEPLOY_ID", deployId);
		m.put("INST_ID", String.valueOf(id));
		m.put("USER_ID", "1");
		m.put("SYS_TYPE", sysType);
		m.put("SCHEDULE_TYPE", scheduleType);
		return m;
	}

	/** Waits until the deploy's status is A (ended) and returns its result. */
	public static String await(String deployId) throws Exception {
		HashMap in = new HashMap();
		in.put("DEPLOY_ID", deployId);
		// 300 polls of 100 ms each: after about 30 seconds plus the time of the status calls, the
		// deploy counts as hung.
		for (int i = 0; i < 300; i++) {
			HashMap status = DeployService.getInstance().getDeployManager().getDeployStatus(in);
			if ("A".equals(status.get("DEPLOY_STATUS"))) return (String) status.get("DEPLOY_RESULT");
			Thread.sleep(100);
		}
		throw new AssertionError("deploy " + deployId + " did not end");
	}

	public File targetFile() {
		return new File(target, "app/Hello.txt");
	}

	public static void write(File f, String text) throws Exception {
		// Missing parent folders are made, so nested paths such as app/Hello.txt can be written
		// directly.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The first column of the first row, as text (null when no row). */
	public static String one(String sql, Object... params) throws Exception {
		List rows = rows(sql, params);
		// rows() reads every column with getString, so the cast holds. No row and a null first
		// column both give null.
		return rows.isEmpty() ? null : (String) ((List) rows.get(0)).get(0);
	}

	/** Every row, each a list of its columns as text. */
	public static List rows(String sql, Object... params) throws Exception {
		// Every row is copied into lists before the helper is closed in finally, so the result
		// outlives the ResultSet.
		QueryHelper db = new QueryHelper();
		try {
			ResultSet rs = db.executeQuery(sql, params);
			List rows = new ArrayList();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				List row = new ArrayList();
				// JDBC columns are numbered from 1.
				for (int i = 1; i <= n; i++) row.add(rs.getString(i));
				rows.add(row);
			}
			return rows;
		} finally {
			db.close();
		}
	}
}
