package com.ellenix.cf.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.rt.project.ProjectInstManager;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.express.server.dao.MCommonDAO;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.itplus.wf.work.WorkService;

import java.util.Arrays;
import java.util.HashMap;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import jspeed.base.jdbc.QueryHelper;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.dao.CommonDAO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The workflow engine completes a work item and runs the data hooks its activity enlists:
 * util/SMTPMailDAO mails through the SMTP host of code group EMAIL (GreenMail on 127.0.0.1:25),
 * and an IWorkFlowData2 hook records the project status on the engine's connection.
 */
@ExtendWith(WebAppServer.class)
class WorkFlowHooksTest {

	/**
	 * DATA_HOOKS holds comma-separated class names run in list order; nested classes are named by
	 * getName(), with '$'.
	 */
	private static final String MAIL = "com.ellenix.cf.util.SMTPMailDAO";
	private static GreenMail smtp;

	/** A hook that refuses. */
	public static class Refusing extends AbstractWorkFlowDataDAO {
		public Refusing() throws Exception {
		}
		public int update(QueryHelper q, Object o) throws Exception {
			throw new Exception("refused by the hook");
		}
		public int insert(QueryHelper q, Object o) { return 0; }
		public int delete(QueryHelper q, Object o) { return 0; }
		public Object findByPrimaryKey(QueryHelper q, Object o) { return null; }
		public Object findByCondition(QueryHelper q, Object o) { return null; }
	}

	/** Records the project status the workflow data carries, on the engine's DAO. */
	public static class ProjectStatus extends AbstractWorkFlowData2DAO {
		public ProjectStatus() throws Exception {
		}
		public int update(MCommonDAO dao, Object o) throws Exception {
			new ProjectInstManager().updateProjectStatus(dao, (HashMap) o);
			return 1;
		}
		public int insert(MCommonDAO dao, Object o) { return 0; }
		public int delete(MCommonDAO dao, Object o) { return 0; }
		public Object findByPrimaryKey(MCommonDAO dao, Object o) { return null; }
		public Object findByCondition(MCommonDAO dao, Object o) { return null; }
	}

	@BeforeAll
	static void start() throws Exception {
		// GreenMail listens where the EMAIL code group's HOST points;
		// aMailHostThatDoesNotAnswerFailsTheStep resets HOST to 127.0.0.1.
		smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		smtp.setUser("cf@localhost", "cfmail", "mail-secret");
		smtp.start();
		// The mail credentials in the code group must match the GreenMail user set above.
		code("CONNECT_USER_ID", "cfmail");
		code("CONNECT_USER_PWD", "mail-secret");
		TestDB.sql("MERGE INTO CF_WF_PROC (PROC_ID, PROC_VER_ID, PROC_NM) KEY (PROC_ID, PROC_VER_ID) VALUES (1801, 1, 'change')");
		TestDB.sql("MERGE INTO CF_PROJECT_INST (INST_ID, STATUS) KEY (INST_ID) VALUES (18001, 'OPEN')");
	}

	@AfterAll
	static void stop() throws Exception {
		smtp.stop();
		// Only the credential codes are removed; HOST stays, restored to 127.0.0.1.
		TestDB.sql("DELETE FROM JF_COMMON_CODE WHERE GROUP_CODE = 'EMAIL' AND COMMON_CODE LIKE 'CONNECT_USER_%'");
	}

	private static void code(String code, String value) throws Exception {
		TestDB.sql("MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME) KEY (GROUP_CODE, COMMON_CODE) VALUES ('EMAIL', ?, ?)", code, value);
	}

	/** An activity enlisting the hooks, an instance with its open work item there. */
	private static void openWork(int instId, int actId, String hooks) throws Exception {
		TestDB.sql("MERGE INTO CF_WF_ACT (ACT_ID, PROC_ID, PROC_VER_ID, ACT_NM) KEY (ACT_ID) VALUES (?, 1801, 1, 'review')", actId);
		TestDB.sql("MERGE INTO CF_WF_ACT_ATTR (ACT_ID, ACT_ATTR_NAME, ACT_ATTR_VALUE) KEY (ACT_ID, ACT_ATTR_NAME) VALUES (?, 'DATA_HOOKS', ?)", actId, hooks);
		TestDB.sql("MERGE INTO CF_WF_PROC_INST (INST_ID, PROC_ID, PROC_VER_ID, INST_STATUS_CD) KEY (INST_ID) VALUES (?, 1801, 1, 'ACTIVE')", instId);
		// A NULL END_DT marks the work item as open; completing it fills END_DT.
		TestDB.sql("MERGE INTO CF_WF_WORK (INST_ID, ACT_ID, PARTICIPANT_ID, START_DT, END_DT) KEY (INST_ID, ACT_ID, PARTICIPANT_ID) VALUES (?, ?, 1, '20260101000000', NULL)", instId, actId);
	}

	private static HashMap mail(String title) {
		HashMap m = new HashMap();
		m.put("TO", Arrays.asList("dev@localhost"));
		m.put("CHANGE_TITLE", title);
		m.put("CHANGE_REASON", "<b>ready</b>");
		m.put("INST_ID", "18001");
		m.put("STATUS", "REVIEWED");
		return m;
	}

	private static String one(String sql, int id) throws Exception {
		CommonDAO dao = new CommonDAO();
		try {
			CacheResultSet crs = dao.executeQuery("x", sql, new Object[] {id});
			return crs.next() ? crs.getString(1) : "no row";
		} finally {
			dao.close();
		}
	}

	@Test
	void completingTheWorkMailsAndRecordsThroughTheEnlistedHooks() throws Exception {
		openWork(18011, 18101, MAIL + "," + ProjectStatus.class.getName());
		// GreenMail runs for the whole class, so counts are taken relative to the mail already
		// received.
		int before = smtp.getReceivedMessages().length;
		WorkService.getInstance().completeWorkItem(18011, 18101, mail("CR 18011 reviewed"));
		MimeMessage[] got = smtp.getReceivedMessages();
		assertEquals(before + 1, got.length);
		assertEquals("CR 18011 reviewed", got[got.length - 1].getSubject());
		assertEquals("dev@localhost", got[got.length - 1].getAllRecipients()[0].toString());
		assertEquals("REVIEWED", one("SELECT STATUS FROM CF_PROJECT_INST WHERE INST_ID = ?", 18001));
		// END_DT gets a 14-character timestamp, the same shape as START_DT.
		assertEquals(14, one("SELECT END_DT FROM CF_WF_WORK WHERE INST_ID = ?", 18011).length());
		// ProcessCheck: an instance whose open work is at another activity is refused
		openWork(18015, 18104, MAIL);
		openWork(18014, 18101, MAIL);
		Exception e = assertThrows(Exception.class, () -> WorkService.getInstance().completeWorkItem(18014, 18104, mail("other step")));
		assertEquals("Activity 18104 is not the open work of process instance 18014", e.getMessage());
		assertEquals(before + 1, smtp.getReceivedMessages().length);
	}

	@Test
	void aHookThatThrowsStopsTheOnesAfterItAndNothingIsKept() throws Exception {
		// Refusing is listed first, so the mail hook after it never runs.
		openWork(18012, 18102, Refusing.class.getName() + "," + MAIL);
		int before = smtp.getReceivedMessages().length;
		Exception e = assertThrows(Exception.class, () -> WorkService.getInstance().completeWorkItem(18012, 18102, mail("not sent")));
		assertEquals("refused by the hook", e.getMessage());
		assertEquals(before, smtp.getReceivedMessages().length);
		// END_DT stays NULL: a hook failure keeps the work item open.
		assertNull(one("SELECT END_DT FROM CF_WF_WORK WHERE INST_ID = ?", 18012));
	}

	@Test
	void aMailHostThatDoesNotAnswerFailsTheStep() throws Exception {
		openWork(18013, 18103, MAIL);
		code("HOST", "127.0.0.2");
		try {
			assertThrows(MessagingException.class, () -> WorkService.getInstance().completeWorkItem(18013, 18103, mail("no host")));
		} finally {
			code("HOST", "127.0.0.1");
		}
		assertNull(one("SELECT END_DT FROM CF_WF_WORK WHERE INST_ID = ?", 18013));
	}
}
