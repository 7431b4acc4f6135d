package com.ellenix.cf.actions.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellenix.cf.TestConsole;
import com.ellenix.cf.TestDB;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.express.server.helper.MessageHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The helper adds, discards and lists the resources of a change request's development list. */
@ExtendWith(WebAppServer.class)
class HelperDevListTest {

	private DesktopHelper helper;

	@BeforeEach
	void open() throws Exception {
		helper = new DesktopHelper();
	}

	@AfterEach
	void close() throws Exception {
		// Every test clears REQUEST_CONF_YN afterwards. requestConfirmationRefusesListChanges sets
		// it to Y, and while it is set the add and discard actions refuse.
		DesktopHelper.option("REQUEST_CONF_YN", null);
		helper.stop();
	}

	private static Map<String, Object> listInput(String instId, String... resIds) {
		Map<String, Object> in = new HashMap<String, Object>();
		in.put("INST_ID", instId);
		// TASK_ID gets the same value as INST_ID; these tests use the request id for both.
		in.put("TASK_ID", instId);
		// RES_LIST is a single row holding every id, e.g. ("5", "6") gives [[5, 6]].
		in.put("RES_LIST", Arrays.asList(Arrays.asList((Object[]) resIds)));
		return in;
	}

	/**
	 * REQUEST_CONF_YN off: the helper adds a repository resource to the request's list, reads the
	 * list back and discards the resource; the browser open on the list is told to refresh each time.
	 */
	@Test
	void addListDiscard() throws Exception {
		TestConsole.user(111, "dev11", "dev11");
		String instId = String.valueOf(TestConsole.changeRequest(111, "DEV"));
		String res = DesktopHelper.resource(20261201000011L, "/src/", "Add.java", "class Add {}");
		DesktopHelper dev = new DesktopHelper("dev11", "dev11");
		try {
			// The list page is opened before the add so that the refresh the add sends lands in
			// this queue. Each poll then waits up to 5 seconds for it.
			BlockingQueue<String> page = dev.devListPage(instId);
			JsonNode out = dev.console("AddResourcesToInstanceAction", listInput(instId, res));
			assertEquals(null, DesktopHelper.param(out, "MESSAGE"), out.toString());
			// Shows the change type, the completion state and the user who added it: dev11, user
			// 111.
			assertEquals("M READY 111", CheckOutInActionTest.value("SELECT CHG_TYPE || ' ' || COMPLETE_TYPE || ' ' || USER_ID FROM CF_RESOURCE_CR_MAP WHERE INST_ID = ? AND RES_ID = ?", instId, res));
			assertEquals(instId + " => request refresh", page.poll(5, TimeUnit.SECONDS));

			String other = DesktopHelper.resource(20261201000011L, "/src/", "Other.java", "class Other {}");
			// This row belongs to user 112, so dev11's list must leave it out even though both ids
			// are asked for.
			TestDB.sql("INSERT INTO CF_RESOURCE_CR_MAP (INST_ID, RES_ID, USER_ID, CHG_TYPE, COMPLETE_TYPE) VALUES (?, ?, 112, 'M', 'READY')", instId, other);
			Map<String, Object> in = new HashMap<String, Object>();
			in.put("INST_ID", instId);
			in.put("RES_IDS", Arrays.asList(Arrays.asList(res, other)));
			JsonNode list = dev.console("GetChangeResourceListAction", in).get("RESULT");
			assertEquals(1, list.size(), list.toString());
			assertEquals("/src/Add.java", list.get(0).get("RES_PATH_NAME").asText());

			out = dev.console("DiscardResourcesToInstanceAction", listInput(instId, res));
			assertEquals(null, DesktopHelper.param(out, "MESSAGE"), out.toString());
			// A discard keeps the row: COMPLETE_TYPE becomes DISCARD and CHG_TYPE becomes D.
			assertEquals("DISCARD D", CheckOutInActionTest.value("SELECT COMPLETE_TYPE || ' ' || CHG_TYPE FROM CF_RESOURCE_CR_MAP WHERE INST_ID = ? AND RES_ID = ?", instId, res));
			assertEquals(instId + " => request refresh", page.poll(5, TimeUnit.SECONDS));
		} finally {
			dev.stop();
		}
	}

	/** REQUEST_CONF_YN on and the request's process uses change confirmation: add and discard are refused. */
	@Test
	void requestConfirmationRefusesListChanges() throws Exception {
		DesktopHelper.option("REQUEST_CONF_YN", "Y");
		String instId = DesktopHelper.changeRequest(1101, "Y");
		// The refusal is "[Error]:" followed by message B236 in ICFConstants.LOCALE.
		String refused = "[Error]:" + MessageHelper.getInstance().getMessage("B236", ICFConstants.LOCALE);
		// "1" is not a resource this test makes; the refusal is asserted without one.
		assertEquals(refused, DesktopHelper.param(helper.console("AddResourcesToInstanceAction", listInput(instId, "1")), "MESSAGE"));
		assertEquals(refused, DesktopHelper.param(helper.console("DiscardResourcesToInstanceAction", listInput(instId, "1")), "MESSAGE"));
	}
}
