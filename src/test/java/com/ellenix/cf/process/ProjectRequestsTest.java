package com.ellenix.cf.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.rt.project.ProjectInstManager;
import com.ellenix.cf.rt.resources.conf.CheckOutInReqDAO;
import com.ellenix.cf.rt.resources.conf.CheckOutInReqMgr;
import com.ellenix.cf.web.WebAppServer;

import java.util.HashMap;

import jspeed.base.dao.CommonDAO;
import jspeed.base.http.HttpRequestWrapper;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * J57: a project instance of the outside workflow from the screen's request (ProcessCheck.requestToHashMap,
 * ProjectInstManager), its developers, and the check-out/in requests of its resources through
 * CheckOutInReqMgr: request, cancel, reject, and the approvals that end the development step.
 */
@ExtendWith(WebAppServer.class)
class ProjectRequestsTest {

	interface Step {
		void run(CheckOutInReqDAO dao, DBAssistant dba) throws Exception;
	}

	/** As the workflow screen does: one DAO, one transaction. */
	private static void inTransaction(Step step) throws Exception {
		CheckOutInReqDAO dao = new CheckOutInReqDAO();
		try {
			dao.begin();
			step.run(dao, dao.getDBAssistant());
			dao.commit();
		} catch (Exception e) {
			dao.rollback();
			throw e;
		} finally {
			dao.close();
		}
	}

	private static String one(String sql, Object... params) throws Exception {
		CommonDAO dao = new CommonDAO();
		try {
			CacheResultSet crs = dao.executeQuery("x", sql, params);
			return crs.next() ? crs.getString(1) : "no row";
		} finally {
			dao.close();
		}
	}

	private static HashMap map(Object... kv) {
		HashMap m = new HashMap();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	void requestsOfAProjectAreCancelledRejectedAndApproved() throws Exception {
		MockHttpServletRequest screen = new MockHttpServletRequest();
		screen.setParameter("INST_ID", "18201");
		screen.setParameter("PROJECT_NAME", "billing fix");
		screen.setParameter("DEPLOY_ID", "18299");
		screen.setParameter("STEP", "PLAN");
		screen.setParameter("STATUS", "OPEN");
		screen.setParameter("USER_ID", "1");
		HashMap project = new HashMap();
		new ProcessCheck().requestToHashMap("com.ellenix.cfclient.actions.project.inst.insertUpdateProjectInst", new HttpRequestWrapper(screen), project);
		assertEquals("billing fix", project.get("PROJECT_NAME"));
		ProjectInstManager pm = new ProjectInstManager();
		pm.insertProject(project);
		pm.insertDevs(map("INST_ID", "18201", "STEP", "PLAN", "DEV_USER_LIST", new String[] {"11", "12"}));
		inTransaction((dao, dba) -> pm.enableDevStep(dba, map("DEPLOY_ID", "18299")));
		assertEquals("DEV", one("SELECT STEP FROM CF_PROJECT_INST WHERE INST_ID = 18201"));
		assertEquals("DEV", one("SELECT STEP_TYPE FROM CF_PROJECT_INST_DEV WHERE INST_ID = 18201 AND WRITER = 12"));

		for (int res = 18211; res <= 18214; res++) {
			TestDB.sql("MERGE INTO CF_RESOURCE_CONF_MAP (INST_ID, RES_ID, USER_ID, REQ_TYPE) KEY (INST_ID, RES_ID) VALUES (18201, ?, 11, 'READY')", res);
		}
		CheckOutInReqMgr mgr = CheckOutInReqMgr.getInstance();
		HashMap out = map("INST_ID", "18201", "REQ_TYPE", "CHK_OUT_REQ", "CHECK_RES_ID", new String[] {"18211"}, "REQ_USER_ID", "11",
				"RESOURCE_APPROVAL_USER_ID", "1", "OPINION", "need it");
		inTransaction((dao, dba) -> mgr.requestCheckOut(dao, out));
		assertEquals("CHK_OUT_REQ", one("SELECT REQ_TYPE FROM CF_RESOURCE_CONF_MAP WHERE RES_ID = 18211"));
		HashMap cancel = map("REQ_ID", out.get("REQ_ID"), "SESS_USER_ID", "11", "OPINION", "not now");
		inTransaction((dao, dba) -> mgr.requestCancel(dao, dba, cancel));
		assertEquals("CANCEL", one("SELECT STATUS FROM CF_CHKOUTIN_REQ WHERE REQ_ID = ?", out.get("REQ_ID")));
		assertEquals("READY", one("SELECT REQ_TYPE FROM CF_RESOURCE_CONF_MAP WHERE RES_ID = 18211"));
		// a request no longer pending cannot be cancelled again
		assertThrows(Exception.class, () -> inTransaction((dao, dba) -> mgr.requestCancel(dao, dba, map("REQ_ID", out.get("REQ_ID"), "SESS_USER_ID", "11"))));

		// check-in requests of both developers (the check-in screen needs the resource engine's list)
		TestDB.sql("INSERT INTO CF_CHKOUTIN_REQ (REQ_ID, INST_ID, REQ_TYPE, REQ_USER_ID, APPROVAL_USER_ID, REQ_DT) VALUES (18221, 18201, 'CHK_IN_REQ', 11, 1, '20260101000000')");
		TestDB.sql("INSERT INTO CF_CHKOUTIN_REQ (REQ_ID, INST_ID, REQ_TYPE, REQ_USER_ID, APPROVAL_USER_ID, REQ_DT) VALUES (18222, 18201, 'CHK_IN_REQ', 12, 1, '20260101000000')");
		TestDB.sql("INSERT INTO CF_CHKOUTIN_REQ (REQ_ID, INST_ID, REQ_TYPE, REQ_USER_ID, APPROVAL_USER_ID, REQ_DT) VALUES (18223, 18201, 'CHK_IN_REQ', 12, 1, '20260101000000')");
		TestDB.sql("INSERT INTO CF_CHKOUTIN_REQ_MAP (REQ_ID, RES_ID) VALUES (18221, 18212), (18222, 18213), (18223, 18214)");
		for (String dev : new String[] {"11", "12"}) {
			inTransaction((dao, dba) -> pm.requestChkInReq(dba, map("INST_ID", "18201", "REQ_USER_ID", dev, "DEV_STATUS", "CHK_IN_REQ")));
		}
		inTransaction((dao, dba) -> mgr.requestReject(dao, dba, map("REQ_ID", "18222", "OPINION", "tests fail")));
		assertEquals("RETURN", one("SELECT STATUS FROM CF_CHKOUTIN_REQ WHERE REQ_ID = 18222"));
		assertEquals("no row", one("SELECT REQ_TYPE FROM CF_RESOURCE_CONF_MAP WHERE RES_ID = 18213"));
		assertNull(one("SELECT STATUS FROM CF_PROJECT_INST_DEV WHERE INST_ID = 18201 AND WRITER = 12"));

		inTransaction((dao, dba) -> mgr.approveChkOutInReq(dao, dba, map("REQ_ID", "18221", "USER_ID", "1", "OPINION", "ok")));
		assertEquals("ACCEPT", one("SELECT STATUS FROM CF_CHKOUTIN_REQ WHERE REQ_ID = 18221"));
		assertEquals("no row", one("SELECT REQ_TYPE FROM CF_RESOURCE_CONF_MAP WHERE RES_ID = 18212"));
		assertEquals("DEV", one("SELECT STEP FROM CF_PROJECT_INST WHERE INST_ID = 18201"));
		inTransaction((dao, dba) -> mgr.approveChkOutInReq(dao, dba, map("REQ_ID", "18223", "USER_ID", "1")));
		assertEquals("DEVDONE", one("SELECT STEP FROM CF_PROJECT_INST WHERE INST_ID = 18201"));
	}
}
