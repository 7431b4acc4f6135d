package com.ellenix.cf.actions.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellenix.cf.util.ICFConstants;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.express.server.helper.MessageHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** J15: the helper adds, discards and lists the resources of a change request's development list. */
@ExtendWith(WebAppServer.class)
class HelperDevListTest {

	private DesktopHelper helper;

	@BeforeEach
	void open() throws Exception {
		helper = new DesktopHelper();
	}

	@AfterEach
	void close() throws Exception {
		DesktopHelper.option("REQUEST_CONF_YN", null);
		helper.stop();
	}

	private static Map<String, Object> listInput(String instId, String... resIds) {
		Map<String, Object> in = new HashMap<String, Object>();
		in.put("INST_ID", instId);
		in.put("TASK_ID", "1");
		in.put("RES_LIST", Arrays.asList(Arrays.asList((Object[]) resIds)));
		return in;
	}

	/** REQUEST_CONF_YN on and the request's process uses change confirmation: add and discard are refused. */
	@Test
	void requestConfirmationRefusesListChanges() throws Exception {
		DesktopHelper.option("REQUEST_CONF_YN", "Y");
		String instId = DesktopHelper.changeRequest(1101, "Y");
		String refused = "[Error]:" + MessageHelper.getInstance().getMessage("B236", ICFConstants.LOCALE);
		assertEquals(refused, DesktopHelper.param(helper.console("AddResourcesToInstanceAction", listInput(instId, "1")), "MESSAGE"));
		assertEquals(refused, DesktopHelper.param(helper.console("DiscardResourcesToInstanceAction", listInput(instId, "1")), "MESSAGE"));
	}
}
