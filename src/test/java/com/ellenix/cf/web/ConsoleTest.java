package com.ellenix.cf.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.express.server.helper.MessageHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.FormContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.util.Fields;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The web console: log-in and the filters, and a named query through ChangeFlowServlet. */
@ExtendWith(WebAppServer.class)
class ConsoleTest {

	static final String LOGIN = "/JSONServlet?Action@@@=com.itplus.common.actions.auth.LoginAction";
	static final String QUERY_ACTION = "com.ellenix.cf.actions.CFQueryAction";
	static final String[] FIND_CODES = { "Action@@@", QUERY_ACTION, "QUERY_KEY", "cf.code.CodeDAO.findObjs",
			"SELECT_YN", "Y", "GROUP_CODE", "NOT_AUTH_PAGE" };
	static final String B219 = MessageHelper.getInstance().getMessage("B219", "en");

	private HttpClient browser;

	@BeforeEach
	void open() throws Exception {
		browser = WebAppServer.browser();
	}

	@AfterEach
	void close() throws Exception {
		browser.stop();
	}

	private ContentResponse post(String path, String... pairs) throws Exception {
		Fields form = new Fields();
		for (int i = 0; i < pairs.length; i += 2) {
			form.put(pairs[i], pairs[i + 1]);
		}
		return browser.POST(WebAppServer.url(path)).content(new FormContentProvider(form)).send();
	}

	private static JsonNode json(ContentResponse res) throws Exception {
		return new ObjectMapper().readTree(res.getContentAsString());
	}

	/** Pages outside NOT_AUTH_PAGE need the session user that the log-in (CFLoginImpl) makes. */
	@Test
	void logInMakesTheSessionUser() throws Exception {
		String toLogin = "goLoginPage('" + LOGIN + "'";
		assertTrue(post("/JSONServlet", FIND_CODES).getContentAsString().contains(toLogin));

		ContentResponse res = post(LOGIN, "LOGIN_ID", "admin", "USER_PWD", "wrong");
		assertEquals(500, res.getStatus());
		assertTrue(res.getContentAsString().contains("wrong password"));
		assertTrue(post("/JSONServlet", FIND_CODES).getContentAsString().contains(toLogin));

		res = post(LOGIN, "LOGIN_ID", "admin", "USER_PWD", "admin");
		assertEquals(200, res.getStatus());
		JsonNode user = json(res).get("USER-INFO").get(0);
		assertEquals("admin", user.get("LOGIN_ID").asText());
		assertFalse(user.has("PASSWORD"));
		assertEquals("LOGIN_PAGE", json(post("/JSONServlet", FIND_CODES)).get("RESULT").get(0).get("COMMON_CODE").asText());
	}

	/** SecurityFilter refuses a script in the query string and an SQL string in the form (B219). */
	@Test
	void securityFilterRefusesScriptAndSql() throws Exception {
		ContentResponse res = browser.GET(WebAppServer.url("/JSONServlet?Action@@@=" + QUERY_ACTION + "&NAME=%3Cscript%3E"));
		assertTrue(res.getContentAsString().contains("alert(\"" + B219 + "\")"), res.getContentAsString());

		res = post("/JSONServlet", "Action@@@", QUERY_ACTION, "NAME", "x union select LOGIN_ID from CF_USER");
		assertTrue(res.getContentAsString().contains("alert(\"" + B219 + "\")"), res.getContentAsString());

		// a JSON body the filter cannot read is an error, not an empty success
		res = browser.POST(WebAppServer.url("/JSONServlet")).content(new StringContentProvider("application/json", "{\"Action@@@\":", StandardCharsets.UTF_8)).send();
		assertEquals(500, res.getStatus());
	}

	/**
	 * ChangeFlowServlet runs the action named by Action@@@ (CFQueryAction: an update,
	 * then a select) and writes its result back; input that SecurityFilter.checkScriptSQL rejects is
	 * refused by the servlet too, here where the filter lets "mainUrl=" requests pass.
	 */
	@Test
	void namedQueryThroughChangeFlowServlet() throws Exception {
		post(LOGIN, "LOGIN_ID", "admin", "USER_PWD", "admin");
		ContentResponse res = post("/JSONServlet", "Action@@@", QUERY_ACTION, "QUERY_KEY", "cf.code.CodeDAO.insert",
				"GROUP_CODE", "WEB_CODES", "COMMON_CODE", "A", "COMMON_NAME", "first");
		assertEquals("1", json(res).get("RESULT").asText());
		res = post("/JSONServlet", "Action@@@", QUERY_ACTION, "QUERY_KEY", "cf.code.CodeDAO.findObjs", "SELECT_YN", "Y",
				"GROUP_CODE", "WEB_CODES");
		assertEquals("first", json(res).get("RESULT").get(0).get("COMMON_NAME").asText());

		res = post("/JSONServlet?mainUrl=x", "Action@@@", QUERY_ACTION, "QUERY_KEY", "cf.code.CodeDAO.findObjs",
				"SELECT_YN", "Y", "GROUP_CODE", "x or 1 = 1");
		assertEquals(400, res.getStatus());
		assertTrue(res.getContentAsString().contains(B219), res.getContentAsString());
	}
}
