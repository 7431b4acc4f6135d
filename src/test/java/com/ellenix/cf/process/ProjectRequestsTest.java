package com.ellenix.cf.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.rt.project.ProjectInstManager;
import com.ellenix.cf.rt.resources.conf.CheckOutInReqDAO;
import com.ellenix.cf.rt.resources.conf.CheckOutInReqMgr;
import com.ellenix.cf.web.CFAppInit;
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
 * A project instance of the outside workflow from the screen's request (ProcessCheck.requestToHashMap,
 * ProjectInstManager), its developers, and the check-out/in requests of its resources through
 * CheckOutInReqMgr: request, cancel, reject, and the approvals that end the development step.
 */
@ExtendWith(WebAppServer.class)
class ProjectRequestsTest {

	/**
	 * One unit of work run by inTransaction on a shared DAO and its DBAssistant.
	 */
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
			// Any failure rolls back the whole step and is rethrown unchanged, so the assertThrows
			// checks below see the step's own message.
			dao.rollback();
			throw e;
		} finally {
			dao.close();
		}
	}

	/**
	 * Returns "no row" when nothing matches, which differs from null: null means the row exists
	 * with a NULL column.
	 */
	private static String one(String sql, Object... params) throws Exception {
		CommonDAO dao = new CommonDAO();
		try {
			CacheResultSet crs = dao.executeQuery("x", sql, params);
			return crs.next() ? crs.getString(1) : "no row";
		} finally {
			dao.close();
		}
	}

	/**
	 * Keys and values alternate; an odd count throws at kv[i + 1].
	 */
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
		// enableDevStep moves the project from PLAN to DEV and sets each developer's STEP_TYPE to
		// DEV.
		inTransaction((dao, dba) -> pm.enableDevStep(dba, map("DEPLOY_ID", "18299")));
		assertEquals("DEV", one("SELECT STEP FROM CF_PROJECT_INST WHERE INST_ID = 18201"));
		assertEquals("DEV", one("SELECT STEP_TYPE FROM CF_PROJECT_INST_DEV WHERE INST_ID = 18201 AND WRITER = 12"));

		// MERGE with KEY keeps reruns against the same database from failing on duplicate ids.
		TestDB.sql("MERGE INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME, DSCD, REP_TYPE, USE_YN) KEY (COLLECT_ID) VALUES (18200, 'rep18200', 'CF', 'D', 'Y')");
		for (int res = 18211; res <= 18214; res++) {
			TestDB.sql("MERGE INTO CF_SRC (SRC_ID, COLLECT_ID, SPATH, SNAME) KEY (SRC_ID) VALUES (?, 18200, '/src/', ?)", res, "R" + res + ".java");
		}
		CheckOutInReqMgr mgr = CheckOutInReqMgr.getInstance();
		// Resources 18211 and 18212 are mapped to the instance as READY for user 11.
		mgr.mappingSelectedResourceToInstanceIntoConfMap(map("INST_ID", "18201", "USER_ID", "11", "REQ_TYPE", "READY", "SELECT_LIST", new String[] {"18211", "18212"}));
		HashMap out = map("INST_ID", "18201", "REQ_TYPE", "CHK_OUT_REQ", "CHECK_RES_ID", new String[] {"18211"}, "REQ_USER_ID", "11",
				"RESOURCE_APPROVAL_USER_ID", "1", "OPINION", "need it");
		// requestCheckOut writes the new REQ_ID back into out, which the cancel below reads.
		inTransaction((dao, dba) -> mgr.requestCheckOut(dao, out));
		assertEquals("CHK_OUT_REQ", one("SELECT REQ_TYPE FROM CF_RESOURCE_CONF_MAP WHERE RES_ID = 18211"));
		HashMap cancel = map("REQ_ID", out.get("REQ_ID"), "SESS_USER_ID", "11", "OPINION", "not now");
		inTransaction((dao, dba) -> mgr.requestCancel(dao, dba, cancel));
		assertEquals("CANCEL", one("SELECT STATUS FROM CF_CHKOUTIN_REQ WHERE REQ_ID = ?", out.get("REQ_ID")));
		// Cancelling puts the resource back to READY.
		assertEquals("READY", one("SELECT REQ_TYPE FROM CF_RESOURCE_CONF_MAP WHERE RES_ID = 18211"));
		// a request no longer pending cannot be cancelled again
		assertThrows(Exception.class, () -> inTransaction((dao, dba) -> mgr.requestCancel(dao, dba, map("REQ_ID", out.get("REQ_ID"), "SESS_USER_ID", "11"))));

		// an approved check-out puts the resource in the requester's developer list (ResourceRunner.mappingCR)
		HashMap[] reqs = new HashMap[2];
		// Two identical check-out requests for 18211; only the first can be approved.
		for (int i = 0; i < 2; i++) {
			reqs[i] = map("INST_ID", "18201", "REQ_TYPE", "CHK_OUT_REQ", "CHECK_RES_ID", new String[] {"18211"}, "REQ_USER_ID", "11",
					"RESOURCE_APPROVAL_USER_ID", "1");
			// The lambda needs an effectively final local, not reqs[i] with a changing i.
			HashMap req = reqs[i];
			inTransaction((dao, dba) -> mgr.requestCheckOut(dao, req));
		}
		inTransaction((dao, dba) -> mgr.approveChkOutInReq(dao, dba, map("REQ_ID", reqs[0].get("REQ_ID"), "USER_ID", "1", "LANG_CD", "ko-KR")));
		assertEquals("11 M READY", one("SELECT USER_ID || ' ' || CHG_TYPE || ' ' || COMPLETE_TYPE FROM CF_RESOURCE_CR_MAP WHERE INST_ID = 18201 AND RES_ID = 18211"));
		assertEquals("A", one("SELECT CHECKOUTIN_TYPE FROM CF_CHECKOUTIN_HIST WHERE INST_ID = 18201 AND RES_ID = 18211"));
		// The approved resource leaves CF_RESOURCE_CONF_MAP entirely.
		assertEquals("no row", one("SELECT REQ_TYPE FROM CF_RESOURCE_CONF_MAP WHERE RES_ID = 18211"));
		// the list as the approval reads it, with the deploys of the change request each resource is in
		TestDB.sql("INSERT INTO CF_DEPLOY_INFO (DEPLOY_ID, INST_ID, SYS_TYPE, STATUS) VALUES (18291, 18201, 'T', 'B'), (18292, 18201, 'R', 'B')");
		// 18211 is in deploy 18291 twice (BIZ_LOC_ID 1 and 2) and in 18292 once, yet DEPLOY_IDS is
		// "18291,18292": the repeat is collapsed.
		TestDB.sql("INSERT INTO CF_DEPLOY_RES_MAP (DEPLOY_ID, RES_ID, BIZ_LOC_ID) VALUES (18291, 18211, 1), (18291, 18211, 2), (18292, 18211, 1)");
		HashMap row = (HashMap) CFAppInit.getResourceManager().findResourceListByInstIdForGrid(map("INST_ID", "18201", "SESS_LANG_TYPE", "ko-KR")).get(0);
		assertEquals("18211 18291,18292", row.get("RES_ID") + " " + row.get("DEPLOY_IDS"));
		// the other request of the same resource is refused: it is in the list already
		assertEquals("Resource 18211 is already in the change request.", assertThrows(Exception.class, () -> inTransaction((dao, dba) ->
				mgr.approveChkOutInReq(dao, dba, map("REQ_ID", reqs[1].get("REQ_ID"), "USER_ID", "1", "LANG_CD", "ko-KR")))).getMessage());
		// The refused approval was rolled back, so the request row still exists with a NULL
		// STATUS.
		assertNull(one("SELECT STATUS FROM CF_CHKOUTIN_REQ WHERE REQ_ID = ?", reqs[1].get("REQ_ID")));

		// a check-in request takes all the developer's resources of the list, each checked in (UPLOAD or COMPLETE)
		HashMap in11 = map("INST_ID", "18201", "REQ_USER_ID", "11", "APPROVAL_USER_ID", "1");
		// 18211 is still COMPLETE_TYPE READY, so the check-in is refused and no request row is
		// kept.
		assertEquals("Some of your resources in the change request are not checked in.",
				assertThrows(Exception.class, () -> inTransaction((dao, dba) -> mgr.requestCheckIn(dao, dba, in11))).getMessage());
		assertEquals("0", one("SELECT COUNT(*) FROM CF_CHKOUTIN_REQ WHERE INST_ID = 18201 AND REQ_TYPE = 'CHK_IN_REQ'"));
		TestDB.sql("UPDATE CF_RESOURCE_CR_MAP SET COMPLETE_TYPE = 'UPLOAD' WHERE INST_ID = 18201 AND RES_ID = 18211");
		// 18213 and 18214 belong to user 12, so user 11's check-in below takes only 18211.
		for (int res = 18213; res <= 18214; res++) {
			TestDB.sql("INSERT INTO CF_RESOURCE_CR_MAP (INST_ID, RES_ID, USER_ID, CHG_TYPE, COMPLETE_TYPE) VALUES (18201, ?, 12, 'M', 'COMPLETE')", res);
		}
		HashMap in11b = map("INST_ID", "18201", "REQ_USER_ID", "11", "APPROVAL_USER_ID", "1");
		inTransaction((dao, dba) -> mgr.requestCheckIn(dao, dba, in11b));
		assertEquals("CHK_IN_REQ 11", one("SELECT REQ_TYPE || ' ' || USER_ID FROM CF_RESOURCE_CONF_MAP WHERE RES_ID = 18211"));
		assertEquals("18211", one("SELECT LISTAGG(RES_ID, ',') FROM CF_CHKOUTIN_REQ_MAP WHERE REQ_ID = ?", in11b.get("REQ_ID")));

		HashMap in12 = map("INST_ID", "18201", "REQ_USER_ID", "12", "APPROVAL_USER_ID", "1");
		inTransaction((dao, dba) -> mgr.requestCheckInByInstId(dao, dba, in12));
		// ORDER BY makes the list string deterministic for two resources.
		assertEquals("18213,18214", one("SELECT LISTAGG(RES_ID, ',') WITHIN GROUP (ORDER BY RES_ID) FROM CF_CHKOUTIN_REQ_MAP WHERE REQ_ID = ?", in12.get("REQ_ID")));
		assertEquals("CHK_IN_REQ", one("SELECT STATUS FROM CF_PROJECT_INST_DEV WHERE INST_ID = 18201 AND WRITER = 12"));
		// A rejection marks the request RETURN, drops its resources from the conf map and clears
		// the developer's STATUS.
		inTransaction((dao, dba) -> mgr.requestReject(dao, dba, map("REQ_ID", in12.get("REQ_ID"), "OPINION", "tests fail")));
		assertEquals("RETURN", one("SELECT STATUS FROM CF_CHKOUTIN_REQ WHERE REQ_ID = ?", in12.get("REQ_ID")));
		assertEquals("no row", one("SELECT REQ_TYPE FROM CF_RESOURCE_CONF_MAP WHERE RES_ID = 18213"));
		assertNull(one("SELECT STATUS FROM CF_PROJECT_INST_DEV WHERE INST_ID = 18201 AND WRITER = 12"));

		inTransaction((dao, dba) -> mgr.approveChkOutInReq(dao, dba, map("REQ_ID", in11b.get("REQ_ID"), "USER_ID", "1", "OPINION", "ok")));
		assertEquals("ACCEPT", one("SELECT STATUS FROM CF_CHKOUTIN_REQ WHERE REQ_ID = ?", in11b.get("REQ_ID")));
		assertEquals("no row", one("SELECT REQ_TYPE FROM CF_RESOURCE_CONF_MAP WHERE RES_ID = 18211"));
		// The step stays DEV after user 11's approval because user 12's resources are not yet
		// approved.
		assertEquals("DEV", one("SELECT STEP FROM CF_PROJECT_INST WHERE INST_ID = 18201"));
		HashMap in12b = map("INST_ID", "18201", "REQ_USER_ID", "12", "APPROVAL_USER_ID", "1");
		inTransaction((dao, dba) -> mgr.requestCheckInByInstId(dao, dba, in12b));
		inTransaction((dao, dba) -> mgr.approveChkOutInReq(dao, dba, map("REQ_ID", in12b.get("REQ_ID"), "USER_ID", "1")));
		// Only when every developer's check-in is approved does the project move to DEVDONE.
		assertEquals("DEVDONE", one("SELECT STEP FROM CF_PROJECT_INST WHERE INST_ID = 18201"));
	}
}
