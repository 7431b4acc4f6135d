package com.ellenix.cf.actions.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestConsole;
import com.ellenix.cf.TestDB;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.cf.web.WebAppServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import java.util.HashMap;

import org.apache.axis.AxisFault;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The helper uploads local files as SOAP attachments and they are checked in. */
@ExtendWith(WebAppServer.class)
class HelperUploadTest {

	private DesktopHelper helper;

	@BeforeEach
	void open() throws Exception {
		helper = new DesktopHelper();
	}

	@AfterEach
	void close() throws Exception {
		helper.stop();
	}

	/**
	 * Wraps one value as one row of one column, e.g. one(5L) gives [["5"]]. The find and upload
	 * actions take their fields in this form.
	 */
	private static List<List<String>> one(Object value) {
		return Arrays.asList(Arrays.asList(String.valueOf(value)));
	}

	/**
	 * The helper resolves the RES_ID of a checked-out local file (FindResIdsAction), then uploads it
	 * as a SOAP attachment: the check-in makes version 1.1 with the uploaded bytes (through the
	 * RESOURCE_INF_CLASS hook when set) and the browser open on the request is told to refresh.
	 */
	@Test
	void uploadChecksInANewVersion() throws Exception {
		TestConsole.user(121, "dev21", "dev21");
		String instId = String.valueOf(TestConsole.changeRequest(121, "DEV"));
		long collectId = 20261201000021L;
		String res = DesktopHelper.resource(collectId, "/src/", "Up.java", "class Up {}");
		// Puts Up.java on dev21's list for the request, which the check-out and check-in below
		// work against.
		TestDB.sql("INSERT INTO CF_RESOURCE_CR_MAP (INST_ID, RES_ID, USER_ID, CHG_TYPE, COMPLETE_TYPE, LAST_ACTION) VALUES (?, ?, 121, 'M', 'READY', 'C.ADD')", instId, res);
		// Cleared in finally. The check-in comment asserted below ends with " [hook]" only while
		// this option is set.
		DesktopHelper.option("RESOURCE_INF_CLASS", CommentingResourceInterface.class.getName());
		DesktopHelper dev = new DesktopHelper("dev21", "dev21");
		try {
			Map<String, Object> out = new HashMap<String, Object>();
			out.put("CALL_TYPE", "CHECK_OUT");
			out.put("INST_ID", instId);
			out.put("REQ_TYPE", "C");
			out.put("IS_LOCK", "Y");
			out.put("CHECK_RES_ID", res);
			// A locked check-out must come before the upload; the map named out is this action's
			// input.
			dev.console("CheckOutInAction", out);

			Map<String, Object> in = new HashMap<String, Object>();
			// The resource path is FULLPATH relative to _LOCAL_PATH, with forward slashes:
			// C:\ws\src\Up.java gives /src/Up.java.
			in.put("_LOCAL_PATH", one("C:\\ws"));
			in.put("FILE_NAME", one("Up.java"));
			in.put("FULLPATH", one("C:\\ws\\src\\Up.java"));
			in.put("COLLECT_ID", one(collectId));
			JsonNode found = dev.console("FindResIdsAction", in).get("RESULT").get(0);
			assertEquals(res, found.get("RES_ID").asText(), found.toString());

			// Opened before the upload so that the refresh the check-in sends is queued.
			BlockingQueue<String> page = dev.devListPage(instId);
			// The find fields stay in the map and go with the upload as well.
			in.put("_INST_ID", one(instId));
			in.put("_TASK_ID", one(instId));
			in.put("_RES_ID", one(found.get("RES_ID").asText()));
			in.put("FILE_PATH", one("/src/"));
			in.put("_IS_LOCK", one("Y"));
			in.put("IS_MERGED", one("N"));
			// The merged ids are left empty because IS_MERGED is N.
			in.put("MERGED_VERSION_ID", one(""));
			in.put("MERGED_DEV_VERSION_ID", one(""));
			// Unlike the other fields, the comment is a plain string, not rows.
			in.put("CHECKIN_COMMENT", "from the helper");
			byte[] edited = "class Up { int x; }".getBytes(StandardCharsets.UTF_8);
			JsonNode result = dev.soap("MultiResourceUploadV2Action", in, edited).get("RESULT").get(0);
			// A failed upload reports itself as a RESULT starting with "[Error]", not as an
			// exception.
			assertFalse(result.get("RESULT").asText().startsWith("[Error]"), result.toString());

			assertEquals("from the helper [hook]", CheckOutInActionTest.value("SELECT CHECKIN_COMMENT FROM CF_DEV_VERSION WHERE SRC_ID = ? AND VERSION_ID = 1 AND DEV_VERSION_ID = 1 AND IS_LAST = 'Y'", res));
			assertArrayEquals(edited, Files.readAllBytes(new File(PathHelper.findDevRepRoot() + "/" + collectId + "/src/Up.java.1.1").toPath()));
			assertEquals(instId + " => request refresh", page.poll(5, TimeUnit.SECONDS));
		} finally {
			DesktopHelper.option("RESOURCE_INF_CLASS", null);
			dev.stop();
		}
	}

	/**
	 * Repositories sharing a workspace project: a local file goes to the one whose repository
	 * filter takes its path; a file no filter takes is refused (B233).
	 */
	@Test
	void findResIdsRoutesByWorkspaceProject() throws Exception {
		long web = 20261201000051L, src = 20261201000052L;
		for (long c : new long[] { web, src }) {
			TestDB.sql("MERGE INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME, WS_PRJ_NAME, USE_YN) KEY (COLLECT_ID) VALUES (?, ?, 'ws51', 'Y')", c, "rep" + c);
			TestDB.sql("MERGE INTO TN_CF_COLLECT_FILTER (COLLECT_ID, CM_COLLECT_ID, PRIORITY, FILTER_CODE, FILTER_STRING) KEY (COLLECT_ID, CM_COLLECT_ID, PRIORITY)"
					+ " VALUES (?, '-1', 1, 'Y', ?)", c, c == web ? "/web/**" : "/src/**");
		}
		Map<String, Object> in = new HashMap<String, Object>();
		in.put("_LOCAL_PATH", one("C:\\ws"));
		in.put("FILE_NAME", one("R.java"));
		in.put("FULLPATH", one("C:\\ws\\src\\R.java"));
		// The web repository is asked for, but /src/R.java goes to the src repository. RES_ID is
		// empty because no R.java resource exists there.
		in.put("COLLECT_ID", one(web));
		JsonNode found = helper.console("FindResIdsAction", in).get("RESULT").get(0);
		assertEquals(String.valueOf(src), found.get("COLLECT_ID").asText(), found.toString());
		assertEquals("", found.get("RES_ID").asText());

		// /doc/R.java matches neither filter, so it is refused with its path in brackets.
		in.put("FULLPATH", one("C:\\ws\\doc\\R.java"));
		String refused = DesktopHelper.param(helper.console("FindResIdsAction", in), "MESSAGE");
		assertEquals("[Error]:[/doc/R.java] " + MessageHelper.getInstance().getMessage("B233", ICFConstants.LOCALE), refused);
	}

	/** An upload without attachments is refused before anything is read. */
	@Test
	void uploadWithoutAttachmentIsRefused() throws Exception {
		// With no attachments at all, the refusal arrives as an AxisFault.
		AxisFault fault = assertThrows(AxisFault.class, () -> helper.soap("MultiResourceUploadV2Action", new HashMap<String, Object>()));
		assertTrue(fault.getFaultString().contains("UPLOAD FILE IS NULL"), fault.getFaultString());
	}
}
