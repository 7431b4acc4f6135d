package com.ellenix.cf.actions.interfaces;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestConsole;
import com.ellenix.cf.TestDB;
import com.ellenix.cf.rt.interfaces.cm.ImpactMapMgr;
import com.ellenix.cf.web.WebAppServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.HttpCookie;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.soap.AttachmentPart;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.transport.http.HTTPConstants;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.util.FormContentProvider;
import org.eclipse.jetty.util.Fields;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The impact tool's files and mapping through the SOAP endpoint /services/ActionService, as the administrator. */
@ExtendWith(WebAppServer.class)
class ImpactActionsTest {

	static final String PKG = "com.ellenix.cf.actions.interfaces.";
	/**
	 * Static, so ids keep rising across the tests of this class. Each test takes fresh ones and
	 * never reuses rows.
	 */
	static long nextId = 19000;

	HttpClient browser;
	byte[] received;

	@BeforeEach
	void logIn() throws Exception {
		browser = WebAppServer.browser();
		Fields login = new Fields();
		login.put("LOGIN_ID", "admin");
		login.put("USER_PWD", "admin");
		// The answer is not checked; a failed log-in only shows up later as a SOAP fault.
		browser.POST(WebAppServer.url("/JSONServlet?Action@@@=com.itplus.common.actions.auth.LoginAction")).content(new FormContentProvider(login)).send();
	}

	@AfterEach
	void close() throws Exception {
		browser.stop();
	}

	/** The action through the SOAP endpoint in the session, with the files as attachments; keeps the first attachment of the answer. */
	String soap(String action, Map<String, ?> input, byte[]... files) throws Exception {
		// A new Call each time, so attachments and properties never carry over between calls.
		Call call = (Call) new Service().createCall();
		call.setTargetEndpointAddress(new URL(WebAppServer.url("/services/ActionService")));
		call.setOperationName("execute");
		call.setMaintainSession(true);
		// HTTP/1.1 chunked: with this javax.mail, Axis 1.4 sends a Content-Length that leaves out the MIME Date header
		call.setProperty(org.apache.axis.MessageContext.HTTP_TRANSPORT_VERSION, HTTPConstants.HEADER_PROTOCOL_V11);
		java.util.Hashtable<String, String> headers = new java.util.Hashtable<>();
		headers.put(HTTPConstants.HEADER_TRANSFER_ENCODING, HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED);
		call.setProperty(HTTPConstants.REQUEST_HEADERS, headers);
		// With no JSESSIONID cookie the text "JSESSIONID=null" is sent and the call has no
		// session.
		String session = null;
		for (HttpCookie c : browser.getCookieStore().getCookies()) {
			if ("JSESSIONID".equals(c.getName())) session = c.getValue();
		}
		call.setProperty(HTTPConstants.HEADER_COOKIE, "JSESSIONID=" + session);
		for (byte[] file : files) {
			call.addAttachmentPart(new DataHandler(new ByteArrayDataSource(file, "application/octet-stream")));
		}
		// Two arguments: the full action class name and the input map as JSON text.
		String out = (String) call.invoke(new Object[] { PKG + action, new ObjectMapper().writeValueAsString(input) });
		Iterator it = call.getResponseMessage().getAttachments();
		// Only the first attachment is kept. The value is null when there is none and is replaced
		// on every call.
		received = it.hasNext() ? ((AttachmentPart) it.next()).getDataHandler().getInputStream().readAllBytes() : null;
		return out;
	}

	static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<>();
		// Keys go through toString; an odd number of arguments throws.
		for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i].toString(), pairs[i + 1]);
		return m;
	}

	/** The tool saves its impact file under IMPACT_WEB_ROOT and gets it back; the CM web records a save; refusals: no file, a path out of the root, no saved file. */
	@Test
	void impactFiles() throws Exception {
		String inst = String.valueOf(nextId++);
		byte[] iw = "<impact map/>".getBytes(StandardCharsets.UTF_8);
		// SAVE_TIME 20261212101010 files the upload under 2026/1212101010, then INST_ID, USER_ID
		// and FILE_NAME.
		soap("ImpactFileSaveAction", map("INST_ID", inst, "USER_ID", "1", "STEP_TYPE", "PLAN", "FILE_NAME", "IW.mapx", "SAVE_TIME", "20261212101010"), iw);
		assertArrayEquals(iw, Files.readAllBytes(new File("target/cf/impact/2026/1212101010/" + inst + "/1/IW.mapx").toPath()));
		assertEquals("20261212101010", TestDB.one("SELECT UPD_DT FROM CF_IMPACT_IW_FILE WHERE INST_ID = ? AND USER_ID = '1' AND STEP_TYPE = 'PLAN'", inst));

		soap("GetImpactFileAction", map("INST_ID", inst, "IW_USER", "1", "STEP_TYPE", "PLAN", "IW_UPD_DT", "20261212101010"));
		assertArrayEquals(iw, received);

		// An empty STEP_TYPE; the row asserted below must still read PLAN from the save above.
		soap("ImpactResultSaveActionForCMWeb", map("INST_ID", inst, "USER_ID", "1", "STEP_TYPE", "", "SAVE_TIME", "20261212111111"));
		assertEquals("PLAN", TestDB.one("SELECT STEP_TYPE FROM CF_IMPACT_IW_FILE WHERE INST_ID = ? AND UPD_DT = '20261212111111'", inst));

		// No attachment is sent here.
		AxisFault f = assertThrows(AxisFault.class, () -> soap("ImpactFileSaveAction", map("INST_ID", inst, "SAVE_TIME", "20261212101010")));
		assertTrue(f.getFaultString().contains("UPLOAD FILE IS NULL"), f.getFaultString());
		// A name that climbs out of the impact root is refused, even with a file attached.
		f = assertThrows(AxisFault.class, () -> soap("ImpactFileSaveAction", map("INST_ID", inst, "USER_ID", "1", "FILE_NAME", "../../../../../../x.txt",
				"SAVE_TIME", "20261212101010"), iw));
		assertTrue(f.getFaultString().contains("INVALID FILE PATH"), f.getFaultString());
		// User 2 never saved an impact file for this request.
		f = assertThrows(AxisFault.class, () -> soap("GetImpactFileAction", map("INST_ID", inst, "IW_USER", "2", "STEP_TYPE", "PLAN")));
		assertTrue(f.getFaultString().contains("Impact File is not exist."), f.getFaultString());
	}

	/** The tool maps programs by their CM paths onto the request's impact map; the CM's impact results by depth give resource ids. */
	@Test
	void impactMapping() throws Exception {
		long collectId = 20261901000000L + nextId++;
		TestDB.sql("INSERT INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME, REP_TYPE) VALUES (?, 'cm app', 'D')", collectId);
		// The CM path of a resource is this send root plus SPATH and SNAME, for example
		// /cm/<collectId>/src/B.java.
		TestDB.sql("INSERT INTO CF_REP_SEND_LOC (REP_SEND_LOC_ID, COLLECT_ID, SEND_ROOT_PATH) VALUES (?, ?, ?)", nextId++, collectId, "/cm/" + collectId);
		long a = nextId++, b = nextId++, c = nextId++;
		TestDB.sql("INSERT INTO CF_SRC (SRC_ID, COLLECT_ID, SPATH, SNAME) VALUES (?, ?, '/src/', 'A.java'), (?, ?, '/src/', 'B.java'), (?, ?, '/web/', 'c.jsp')",
				a, collectId, b, collectId, c, collectId);
		String root = "/cm/" + collectId;
		long inst = TestConsole.changeRequest(1, "DEV");

		// none.txt has no CF_SRC row, and A.java is only in SELECT_PGM_LIST. Neither is expected
		// among the mapped rows.
		soap("ResourceMappingImpactAction", map("INST_ID", String.valueOf(inst), "USER_ID", "1", "STEP_TYPE", "DEV",
				"SELECT_LIST", Arrays.asList(root + "/src/B.java", root + "/web/c.jsp", root + "/none.txt"), "SELECT_PGM_LIST", Arrays.asList(root + "/src/A.java")));
		// One RES_ID:USER_ID:STEP_TYPE entry per mapped resource, in RES_ID order.
		assertEquals(b + ":1:DEV " + c + ":1:DEV", TestDB.one("SELECT LISTAGG(RES_ID || ':' || USER_ID || ':' || STEP_TYPE, ' ') WITHIN GROUP (ORDER BY RES_ID)"
				+ " FROM CF_RES_INST_IMPACT WHERE INST_ID = ?", inst));

		// From A.java, B is reached at depth 1 and c.jsp at depth 2.
		TestDB.sql("INSERT INTO CF_CM_IMPACT_RESULT (ABS_PATH, ABS_RES_PATH, DEPTH) VALUES (?, ?, 2), (?, ?, 1)",
				root + "/src/A.java", root + "/web/c.jsp", root + "/src/A.java", root + "/src/B.java");
		// Ids come back as strings.
		List<String> ids = Arrays.asList(ImpactMapMgr.getInstance().getImpactResourceListByDepth(new Object[] { root + "/src/A.java" }));
		assertEquals(Arrays.asList(String.valueOf(b), String.valueOf(c)), ids);
	}
}
