package com.ellenix.cf;

import com.ellenix.cf.web.WebAppServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.itplus.wf.inst.ProcessInstService;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.FormContentProvider;
import org.eclipse.jetty.util.Fields;

/**
 * A console user in a browser of its own (needs the WebAppServer extension): logs in as the console
 * does and posts actions to /JSONServlet. Also writes the users and change requests tests need.
 */
public class TestConsole implements AutoCloseable {

	/**
	 * Each console has its own client and cookie store, so two consoles are two separate sessions.
	 */
	private final HttpClient browser;

	private TestConsole(HttpClient browser) {
		this.browser = browser;
	}

	/** Logs in through LoginAction with LOGIN_ID / USER_PWD; fails when the log-in is refused. */
	public static TestConsole logIn(String loginId, String password) throws Exception {
		TestConsole c = new TestConsole(WebAppServer.browser());
		// Only the HTTP status is checked; a 200 answer that carries an error still counts as
		// logged in.
		ContentResponse res = c.post("/JSONServlet?Action@@@=com.itplus.common.actions.auth.LoginAction", "LOGIN_ID", loginId,
				"USER_PWD", password);
		if (res.getStatus() != 200) {
			// Stopped before throwing, so a refused log-in does not leave the client running.
			c.close();
			throw new IllegalStateException("log-in of " + loginId + ": " + res.getContentAsString());
		}
		return c;
	}

	/** Posts the pairs (a key may repeat: the values go as one multi-valued parameter). */
	public ContentResponse post(String path, String... pairs) throws Exception {
		Fields form = new Fields();
		// Pairs must come in key/value order. An odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			form.add(pairs[i], pairs[i + 1]);
		}
		return browser.POST(WebAppServer.url(path)).content(new FormContentProvider(form)).send();
	}

	/** Runs the action class (Action@@@) with the pairs and reads its JSON answer. */
	public JsonNode action(String actionClass, String... pairs) throws Exception {
		// Action@@@ goes first and the caller's pairs follow it unchanged.
		String[] all = new String[pairs.length + 2];
		all[0] = "Action@@@";
		all[1] = actionClass;
		System.arraycopy(pairs, 0, all, 2, pairs.length);
		ContentResponse res = post("/JSONServlet", all);
		try {
			// An answer that is not JSON, such as an error page, is raised with its status and
			// body.
			return new ObjectMapper().readTree(res.getContentAsString());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(res.getStatus() + ": " + res.getContentAsString(), e);
		}
	}

	/** Runs the action with a JSON body, as the console's grids post (GRID_DATA a list of row objects). */
	public JsonNode actionJson(String actionClass, java.util.Map body) throws Exception {
		// Copied so the caller's map is left alone. A key named Action@@@ in the body is
		// overwritten.
		java.util.Map all = new java.util.LinkedHashMap(body);
		all.put("Action@@@", actionClass);
		ContentResponse res = browser.POST(WebAppServer.url("/JSONServlet"))
				.content(new org.eclipse.jetty.client.util.StringContentProvider("application/json", new ObjectMapper().writeValueAsString(all),
						StandardCharsets.UTF_8)).send();
		try {
			return new ObjectMapper().readTree(res.getContentAsString());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(res.getStatus() + ": " + res.getContentAsString(), e);
		}
	}

	/** The value of a PARAM_DATA entry (genParamHash) of an action's answer, or null. */
	public static String param(JsonNode answer, String key) {
		// With no PARAM_DATA the loop is empty and the result is null.
		for (JsonNode e : answer.path("PARAM_DATA")) {
			// Each entry must have KEY, or this throws NullPointerException. A JSON null VALUE
			// gives null, not the text "null".
			if (key.equals(e.get("KEY").asText())) return e.get("VALUE").isNull() ? null : e.get("VALUE").asText();
		}
		return null;
	}

	public void close() throws Exception {
		browser.stop();
	}

	/** A user who is not a super user (one group/role pair, as SessionCheckFilter asks); its USER_ID. */
	public static long user(long userId, String loginId, String password) throws Exception {
		// PASSWORD holds the hex SHA-256 of the UTF-8 password. %064x keeps leading zeros that
		// BigInteger drops: a digest starting 0x0f gives "0f…", not "f…".
		String hash = String.format("%064x", new BigInteger(1,
				MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))));
		// MERGE by USER_ID, so calling this in every setUp updates the row instead of failing.
		TestDB.sql("MERGE INTO CF_USER (USER_ID, LOGIN_ID, USER_NM, PASSWORD, LANG_CD, INIT_PWD_YN, USE_YN, DEL_YN) KEY (USER_ID)"
				+ " VALUES (?, ?, ?, ?, 'ko-KR', 'N', 'Y', 'N')", userId, loginId, loginId, hash);
		// Exactly one group/role pair (1, 1), marked default.
		TestDB.sql("MERGE INTO CF_USER_GROUP_ROLE (USER_ID, GROUP_ID, ROLE_ID, DEFAULT_YN) KEY (USER_ID, GROUP_ID, ROLE_ID)"
				+ " VALUES (?, 1, 1, 'Y')", userId);
		return userId;
	}

	/**
	 * A change request: a new process instance (ACTIVE) of the workflow engine whose open work item is
	 * on an activity of the step type (activity attribute STEP_TYPE), with the user as participant.
	 * Returns the INST_ID.
	 */
	public static long changeRequest(long userId, String stepType) throws Exception {
		// Taken from the engine's own sequence so it does not clash with instances the engine
		// creates.
		long instId = ProcessInstService.getInstance().getProcInstSeq();
		// Tests add attributes to activity 9000 + INST_ID, so this offset must stay in step with
		// them.
		long actId = 9000 + instId;
		// All change requests share process 900 version 1; MERGE lets every call after the first
		// pass.
		TestDB.sql("MERGE INTO CF_WF_PROC (PROC_ID, PROC_VER_ID, PROC_NM) KEY (PROC_ID, PROC_VER_ID) VALUES (900, 1, 'change')");
		// The activity's name and its STEP_TYPE attribute are both the step type.
		TestDB.sql("INSERT INTO CF_WF_ACT (ACT_ID, PROC_ID, PROC_VER_ID, ACT_NM, ACT_SEQ, ACT_INVK_TP_CD) VALUES (?, 900, 1, ?, 1, 'MANUAL')",
				actId, stepType);
		TestDB.sql("INSERT INTO CF_WF_ACT_ATTR (ACT_ID, ACT_ATTR_NAME, ACT_ATTR_VALUE) VALUES (?, 'STEP_TYPE', ?)", actId, stepType);
		TestDB.sql("INSERT INTO CF_WF_PROC_INST (INST_ID, PROC_ID, PROC_VER_ID, INST_STATUS_CD, INST_TITLE, CRE_DT)"
				+ " VALUES (?, 900, 1, 'ACTIVE', ?, '20260101000000')", instId, "CR " + instId);
		TestDB.sql("INSERT INTO CF_WF_WORK (INST_ID, ACT_ID, PARTICIPANT_ID, WORK_STATUS_CD, START_DT) VALUES (?, ?, ?, 'RUNNING', '20260101000000')",
				instId, actId, userId);
		return instId;
	}
}
