package com.ellenix.cf.rt.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.rt.buildobject.BuildObjectMgr;
import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.deploy.DeployFixture;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.cf.web.services.BuildService;
import com.ellenix.cf.web.services.DeployService;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Extra deploy, extra build, build script copy and build-object load in the running web
 * application, against the deployment agent on loopback.
 */
@ExtendWith(WebAppServer.class)
class BuildServiceTest {

	/** The objects of a request's copy list go to their target as they are, with the extra deploy history. */
	@Test
	void extraDeployCopiesObjectsToTarget() throws Exception {
		DeployFixture f = new DeployFixture(15100, "T", null);
		String deployId = f.createDeploy("I");
		TestDB.sql("INSERT INTO CF_EXTRA_DEPLOY_LOC (EXTRA_DEPLOY_LOC_ID, BIZ_LOC_ID, JOB_GROUP, CONNECT_ID) VALUES (?, ?, 'IMMEDIATE_APPLY', ?)", f.id, f.id, f.id);
		TestDB.sql("INSERT INTO CF_DEPLOY_COPY_OBJ_MAP (DEPLOY_ID, EXTRA_DEPLOY_LOC_ID, CONNECT_ID, TARGET_PATH, FROM_PATH, BIZ_LOC_ID, IS_SELECT) VALUES (?, ?, ?, ?, 'app.jar', ?, 'Y')",
				deployId, f.id, f.id, f.target.getPath() + "/lib", f.id);
		HashMap obj = new HashMap();
		obj.put("INST_ID", f.id);
		obj.put("EXTRA_DEPLOY_LOC_ID", f.id);
		DeployFixture.write(new File(PathHelper.getObjectRepPath(obj, "app.jar")), "jar bytes");

		DeployManager mgr = DeployService.getInstance().getDeployManager();
		CFCommonDAO dao = new CFCommonDAO();
		try {
			HashMap in = new HashMap();
			in.put("DEPLOY_ID", deployId);
			CacheResultSet rows = mgr.findExtraDeployLocList(dao, in);
			assertEquals(1, rows.getRowCount());
			while (rows.next()) {
				mgr.runExtraDeploy(dao, deployId, new HashMap(), rows.getMap());
			}
		} finally {
			dao.close();
		}
		assertEquals("jar bytes", DeployFixture.read(new File(f.target, "lib/app.jar")));
		assertEquals("S", DeployFixture.one("SELECT RESULT FROM CF_EXTRA_DEPLOY_HIST WHERE DEPLOY_ID = ?", deployId));
	}

	/** An extra build runs the script with its parameters on the target and keeps its output; a non-zero exit is F. */
	@Test
	void extraBuildRunsScriptAndKeepsOutput() throws Exception {
		DeployFixture f = new DeployFixture(15200, "T", "echo \"param $1\"; exit $2\n");
		HashMap req = new HashMap();
		req.put("ALL_SCRIPT_ID", String.valueOf(f.id));
		req.put("CONNECT_ID", String.valueOf(f.id));
		req.put("INST_ID", String.valueOf(f.id));
		req.put("USER_ID", "1");
		req.put("BUILD_PARAM", new String[] {"one", "0"});
		HashMap out = BuildService.getInstance().runExtraBuild(req);
		assertEquals("S", out.get("RESULT"));
		assertTrue(((String) out.get("BUILD_RESULT_CONSOLE")).contains("param one"));
		List row = (List) DeployFixture.rows("SELECT RESULT, BUILD_LOG_LOC, EXEC_CMD FROM CF_DEPLOY_SCRIPT_HIST WHERE SCRIPT_EXE_KUBUN = 'EXTRA' AND INST_ID = ?", f.id).get(0);
		assertEquals("S", row.get(0));
		assertTrue(DeployFixture.read(new File((String) row.get(1))).contains("param one"));
		assertTrue(((String) row.get(2)).endsWith("build.sh one 0"));

		Thread.sleep(1000); // a run is keyed by its start second
		req.put("BUILD_PARAM", new String[] {"two", "3"});
		out = BuildService.getInstance().runExtraBuild(req);
		assertEquals("F", out.get("RESULT"));
		assertEquals("3", out.get("BUILD_RESULT_RETURN"));
		assertEquals("[[F], [S]]", DeployFixture.rows("SELECT RESULT FROM CF_DEPLOY_SCRIPT_HIST WHERE SCRIPT_EXE_KUBUN = 'EXTRA' AND INST_ID = ? ORDER BY RESULT", f.id).toString());
	}

	/** copy2Server writes a build script's text to its place on the target. */
	@Test
	void copy2ServerWritesScriptText() throws Exception {
		DeployFixture f = new DeployFixture(15300, "T", "echo old\n");
		File script = new File(f.work, "bin/deploy.sh");
		BuildService.getInstance().copy2Server(String.valueOf(f.id), "echo new\n", " " + script.getPath() + " ");
		assertEquals("echo new\n", DeployFixture.read(script));
	}

	/** A build-object load fetches a location's objects from its server into the build-object store. */
	@Test
	void buildObjectLoadFetchesObjectsFromServer() throws Exception {
		DeployFixture f = new DeployFixture(15400, "T", null);
		File classes = new File(f.work, "classes");
		DeployFixture.write(new File(classes, "com/Hello.class"), "class bytes");
		DeployFixture.write(new File(classes, "com/Hello.java"), "not an object");
		TestDB.sql("INSERT INTO CF_EXTRA_DEPLOY_LOC (EXTRA_DEPLOY_LOC_ID, BIZ_LOC_ID, JOB_GROUP, CONNECT_ID, OBJECT_PATH, FILE_NAME, USE_REG_EXP) VALUES (?, ?, 'IMMEDIATE_APPLY', ?, ?, 'com/.*\\.class', 'Y')",
				f.id, f.id, f.id, classes.getPath() + "/");
		HashMap req = new HashMap();
		req.put("INST_ID", String.valueOf(f.id));
		req.put("EXTRA_DEPLOY_LOC_ID", String.valueOf(f.id));
		req.put("USER_ID", "1");
		new BuildObjectMgr().requestBuildObjectLoad(req);
		for (int i = 0; i < 100 && !"A".equals(DeployFixture.one("SELECT STATUS FROM CF_BUILD_OBJ_LOAD WHERE INST_ID = ?", f.id)); i++) {
			Thread.sleep(100);
		}
		assertEquals("A S", DeployFixture.one("SELECT STATUS || ' ' || RESULT FROM CF_BUILD_OBJ_LOAD WHERE INST_ID = ?", f.id));
		HashMap obj = new HashMap();
		obj.put("INST_ID", String.valueOf(f.id));
		obj.put("EXTRA_DEPLOY_LOC_ID", String.valueOf(f.id));
		assertEquals("class bytes", DeployFixture.read(new File(PathHelper.getObjectRepPath(obj, "com", "Hello.class"))));
		assertEquals("[[/com/, Hello.class]]", DeployFixture.rows("SELECT OBJ_PATH, OBJ_NAME FROM CF_BUILD_OBJ_LOAD_MAP WHERE INST_ID = ?", f.id).toString());
	}
}
