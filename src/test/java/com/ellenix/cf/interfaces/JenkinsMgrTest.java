package com.ellenix.cf.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.interfaces.jenkins.JenkinsMgr;
import com.ellenix.cf.util.Crypt;
import com.ellenix.cf.web.WebAppServer;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.jenkins.JenkinsServer;

/**
 * Jenkins jobs registered through JenkinsMgr, listed, built with and without parameters and
 * their console read, against the Jenkins stand-in on loopback with basic auth.
 */
@ExtendWith(WebAppServer.class)
class JenkinsMgrTest {

	static JenkinsServer jenkins;
	static JenkinsMgr mgr = JenkinsMgr.getInstance();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 means any free port. These credentials must match USER_ID and the decrypted
		// PASSWORD used below.
		jenkins = new JenkinsServer(0, "cf", "jenkins-secret");
		jenkins.addJob("app-build", "tok");
		// app-deploy declares the parameter CF_INST_ID_LIST. A build that carries INST_ID is
		// expected to show that value in the console.
		jenkins.addJob("app-deploy", "tok2", "CF_INST_ID_LIST");
	}

	@AfterAll
	static void stop() {
		jenkins.stop();
	}

	@Test
	void jobsAreRegisteredListedBuiltAndTheirConsoleRead() throws Exception {
		HashMap conn = new HashMap();
		conn.put("CONNECT_NAME", "jenkins");
		conn.put("URL", jenkins.getUrl());
		conn.put("USER_ID", "cf");
		// PASSWORD is given encrypted, the same form the connection row holds.
		conn.put("PASSWORD", new Crypt().encrypt("jenkins-secret"));
		mgr.insertJenkinConnectInfo(conn);
		// The insert does not return the new id, so it is read back by the unique name.
		String connectId = TestDB.one("SELECT CONNECT_ID FROM CF_CONNECT_INFO WHERE CONNECT_NAME = 'jenkins'");
		assertTrue(mgr.findJenkinsConnectList().toString().contains("CONNECT_ID=" + connectId));
		// Collection 20170101005101 holds source 510101, which is mapped to request 5101.
		// findMyJenkinsJobList finds the jobs of request 5101 through this chain.
		TestDB.sql("INSERT INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME) VALUES (20170101005101, 'app')");
		TestDB.sql("INSERT INTO CF_SRC (SRC_ID, COLLECT_ID, SPATH, SNAME) VALUES (510101, 20170101005101, '/', 'App.java')");
		TestDB.sql("INSERT INTO CF_RESOURCE_CR_MAP (INST_ID, RES_ID) VALUES (5101, 510101)");

		HashMap job = job(connectId, "app-build", "tok", "N");
		mgr.insertJenkinInfo(job);
		// The job is registered under the name app-dep and then renamed. OLD_JOBNAME names the row
		// to change, and JOBNAME gives its new name.
		HashMap deploy = job(connectId, "app-dep", "tok2", "Y");
		mgr.insertJenkinInfo(deploy);
		deploy.put("OLD_JOBNAME", "app-dep");
		deploy.put("JOBNAME", "app-deploy");
		deploy.put("COLLECT_ID", "20170101005101");
		mgr.updateJenkinInfo(deploy);

		CacheResultSet list = mgr.findJenkinsJobList(new HashMap());
		assertTrue(list.next());
		assertEquals("app-build", list.getString("JOBNAME"));
		assertTrue(list.next());
		assertEquals("app-deploy", list.getString("JOBNAME"));
		HashMap inst = new HashMap();
		inst.put("INST_ID", "5101");
		CacheResultSet mine = mgr.findMyJenkinsJobList(inst);
		assertTrue(mine.next());
		assertEquals("app-build", mine.getString("JOBNAME"));
		assertTrue(mine.next());

		HashMap run = new HashMap(job);
		run.put("LOGIN_ID", "admin");
		// A build without parameters answers "". The console note ends with the LOGIN_ID, here
		// "admin".
		assertEquals("", mgr.build(run));
		assertEquals("Started by remote host with note: ChangeFlowCallbyadmin\nFinished: SUCCESS\n", mgr.getLastConsoleLog(run));
		HashMap runDeploy = new HashMap(deploy);
		runDeploy.put("LOGIN_ID", "admin");
		runDeploy.put("INST_ID", "5101");
		mgr.build(runDeploy);
		// The request's INST_ID reaches Jenkins as the value of CF_INST_ID_LIST.
		assertTrue(mgr.getLastConsoleLog(runDeploy).contains("CF_INST_ID_LIST=5101\n"));

		HashMap remote = new HashMap();
		remote.put("URL", jenkins.getUrl());
		remote.put("USER_ID", "cf");
		remote.put("PASSWORD", new Crypt().encrypt("jenkins-secret"));
		// The map is keyed by job name and holds Jenkins' JSON for each job. app-build was built
		// once above, so its last build number is 1.
		HashMap jobs = mgr.retriveJenkinsJobList(remote);
		assertEquals(1, ((JSONObject) jobs.get("app-build")).getJSONObject("lastBuild").getInt("number"));
		assertEquals("CF_INST_ID_LIST", ((JSONObject) jobs.get("app-deploy")).getJSONArray("property").getJSONObject(0)
				.getJSONArray("parameterDefinitions").getJSONObject(0).getString("name"));

		// Only app-deploy's collection map rows go. app-build's job row stays, so one job remains
		// for this connection.
		mgr.deleteJenkinInfo(deploy);
		assertEquals("0", TestDB.one("SELECT COUNT(*) FROM CF_JENKINS_COLLECT_MAP WHERE JOBNAME = 'app-deploy'"));
		assertEquals("1", TestDB.one("SELECT COUNT(*) FROM CF_JENKINS_JOB WHERE CONNECT_ID = " + connectId));
	}

	@Test
	void aBuildJenkinsRefusesIsReportedAsAnError() throws Exception {
		// This test builds its own connection 5102 rather than using the first test's rows.
		// TARGET_IP holds the URL, and FTP_ID and FTP_PASSWORD hold the Jenkins credentials.
		TestDB.sql("INSERT INTO CF_CONNECT_INFO (CONNECT_ID, CONNECT_NAME, TARGET_IP, CONNECT_TYPE, FTP_ID, FTP_PASSWORD) VALUES (5102, 'jenkins bad token', ?, 'J', 'cf', ?)",
				jenkins.getUrl(), new Crypt().encrypt("jenkins-secret"));
		// Jenkins refuses the token "wrong". The manager then throws this fixed message, not
		// Jenkins' reply.
		TestDB.sql("INSERT INTO CF_JENKINS_JOB (CONNECT_ID, JOBNAME, TOKEN) VALUES (5102, 'app-build', 'wrong')");
		HashMap run = new HashMap();
		run.put("CONNECT_ID", "5102");
		run.put("JOBNAME", "app-build");
		Exception e = assertThrows(Exception.class, () -> mgr.build(run));
		assertEquals("can't build from jenkins. please contact to admin.", e.getMessage());
	}

	/**
	 * HAS_PARAM is "Y" only for a job whose build passes INST_ID as a parameter.
	 */
	static HashMap job(String connectId, String name, String token, String hasParam) {
		HashMap m = new HashMap();
		m.put("CONNECT_ID", connectId);
		m.put("JOBNAME", name);
		m.put("TOKEN", token);
		m.put("HAS_PARAM", hasParam);
		m.put("COLLECT_ID", "20170101005101");
		return m;
	}
}
