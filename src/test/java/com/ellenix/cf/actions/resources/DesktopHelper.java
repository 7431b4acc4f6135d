package com.ellenix.cf.actions.resources;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.cf.web.websocket.DevelopListWebSocket;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.itplus.wf.inst.ProcessInstService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;
import javax.xml.soap.AttachmentPart;

import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.transport.http.HTTPConstants;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.FormContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.component.LifeCycle;

/**
 * Plays the desktop helper: a logged-in console session (its cookie), the plain actions as JSON
 * through /JSONServlet, the file-carrying ones as SOAP calls with attachments through the Axis
 * endpoint /services/ActionService.
 */
class DesktopHelper {

	static final String PKG = "com.ellenix.cf.actions.resources.";
	static final ObjectMapper JSON = new ObjectMapper();

	final HttpClient browser;
	/** The attachments of the last SOAP answer, as bytes, in order. */
	List<byte[]> received = new ArrayList<byte[]>();
	private final List<LifeCycle> pages = new ArrayList<LifeCycle>();

	DesktopHelper() throws Exception {
		this("admin", "admin");
	}

	DesktopHelper(String loginId, String password) throws Exception {
		browser = WebAppServer.browser();
		Fields login = new Fields();
		login.put("LOGIN_ID", loginId);
		login.put("USER_PWD", password);
		ContentResponse res = browser.POST(WebAppServer.url("/JSONServlet?Action@@@=com.itplus.common.actions.auth.LoginAction"))
				.content(new FormContentProvider(login)).send();
		// A failed login stops construction with the server's answer as the message.
		if (res.getStatus() != 200) {
			throw new IllegalStateException(res.getContentAsString());
		}
	}

	/**
	 * Closes the websocket containers before the HTTP client that holds the session.
	 */
	void stop() throws Exception {
		for (LifeCycle page : pages) {
			page.stop();
		}
		browser.stop();
	}

	/** An action through /JSONServlet with the map as JSON body; the answer as JSON. */
	JsonNode console(String action, Map<String, ?> input) throws Exception {
		ContentResponse res = browser.POST(WebAppServer.url("/JSONServlet?Action@@@=" + PKG + action))
				.content(new StringContentProvider("application/json", JSON.writeValueAsString(input), java.nio.charset.StandardCharsets.UTF_8)).send();
		try {
			// A non-JSON answer, such as an error page, is reported with its status and body.
			return JSON.readTree(res.getContentAsString());
		} catch (Exception e) {
			throw new IllegalStateException(res.getStatus() + " " + res.getContentAsString(), e);
		}
	}

	/** The action through the SOAP endpoint with the files as attachments; the answer map as JSON. */
	JsonNode soap(String action, Map<String, ?> input, byte[]... files) throws Exception {
		Call call = (Call) new Service().createCall();
		call.setTargetEndpointAddress(new URL(WebAppServer.url("/services/ActionService")));
		call.setOperationName("execute");
		call.setMaintainSession(true);
		// Reuses the console login's session, so the SOAP action runs as the same logged-in user.
		// With no session cookie the header is just "JSESSIONID=".
		call.setProperty(HTTPConstants.HEADER_COOKIE, "JSESSIONID=" + sessionId());
		call.setProperty(MessageContext.HTTP_TRANSPORT_VERSION, HTTPConstants.HEADER_PROTOCOL_V11);
		Hashtable<String, String> headers = new Hashtable<String, String>();
		// chunked: the Content-Length Axis 1.4 computes leaves out the Date line javax.mail 1.6 writes before the parts
		headers.put(HTTPConstants.HEADER_TRANSFER_ENCODING, HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED);
		call.setProperty(HTTPConstants.REQUEST_HEADERS, headers);
		for (byte[] file : files) {
			call.addAttachmentPart(new DataHandler(new ByteArrayDataSource(file, "application/octet-stream")));
		}
		// Names without a dot get this package, e.g. "Foo" becomes
		// "com.ellenix.cf.actions.resources.Foo". Dotted names are sent unchanged.
		String out = (String) call.invoke(new Object[] { action.indexOf('.') < 0 ? PKG + action : action, JSON.writeValueAsString(input) });
		// Replaced only after invoke returns, so a failed call leaves the previous answer's
		// attachments in place.
		received = new ArrayList<byte[]>();
		for (Iterator it = call.getResponseMessage().getAttachments(); it.hasNext();) {
			InputStream in = ((AttachmentPart) it.next()).getDataHandler().getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies the attachment until read reports end of stream.
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			received.add(bytes.toByteArray());
		}
		return JSON.readTree(out);
	}

	String sessionId() {
		for (HttpCookie c : browser.getCookieStore().getCookies()) {
			if ("JSESSIONID".equals(c.getName())) {
				return c.getValue();
			}
		}
		return "";
	}

	/**
	 * A change request: a process instance of the workflow engine (process procId, whose
	 * USE_REQUEST_CONF is conf) with the admin's open work item; its INST_ID.
	 */
	static String changeRequest(int procId, String conf) throws Exception {
		// MERGE keeps repeated calls with the same procId from failing. The single start activity
		// reuses procId as its ACT_ID.
		TestDB.sql("MERGE INTO CF_WF_PROC (PROC_ID, PROC_VER_ID, PROC_NM, USE_REQUEST_CONF) KEY (PROC_ID, PROC_VER_ID) VALUES (?, 1, 'change', ?)", procId, conf);
		TestDB.sql("MERGE INTO CF_WF_ACT (ACT_ID, PROC_ID, PROC_VER_ID, ACT_NM, ACT_SEQ, START_YN) KEY (ACT_ID) VALUES (?, ?, 1, 'develop', 1, 'Y')", procId, procId);
		// Takes the id from the engine's own sequence, so it cannot clash with instances the
		// engine creates.
		int instId = ProcessInstService.getInstance().getProcInstSeq();
		TestDB.sql("INSERT INTO CF_WF_PROC_INST (INST_ID, PROC_ID, PROC_VER_ID, INST_STATUS_CD, INST_TITLE) VALUES (?, ?, 1, 'ACTIVE', 'cr')", instId, procId);
		TestDB.sql("INSERT INTO CF_WF_WORK (INST_ID, ACT_ID, PARTICIPANT_ID, WORK_STATUS_CD, START_DT) VALUES (?, ?, 1, 'RUNNING', '20261201000000')", instId, procId);
		return String.valueOf(instId);
	}

	/**
	 * A resource at version 1.0 in repository collectId (made when missing): rows and version file
	 * as the repository build writes them; its RES_ID.
	 */
	static String resource(long collectId, String spath, String sname, String source) throws Exception {
		TestDB.repository(collectId, "rep" + collectId);
		long srcId = ++nextId;
		TestDB.resource(srcId, collectId, spath, sname, source);
		return String.valueOf(srcId);
	}

	/**
	 * Shared by all helpers in the JVM, so resource ids start at 11001 and never repeat within a
	 * run.
	 */
	private static long nextId = 11000;

	/** Sets (value not null) or removes the CF_OPTIONS code. */
	static void option(String code, String value) throws Exception {
		// Deleting first keeps at most one row per code. A null value leaves the code removed.
		TestDB.sql("DELETE FROM JF_COMMON_CODE WHERE GROUP_CODE = 'CF_OPTIONS' AND COMMON_CODE = ?", code);
		if (value != null) {
			TestDB.sql("INSERT INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME) VALUES ('CF_OPTIONS', ?, ?)", code, value);
		}
	}

	/**
	 * A browser open on the development list of the change request (/cfwsok/devlist/{instId}): the
	 * texts it gets. Returns once the server side has registered it (a first push came through).
	 */
	BlockingQueue<String> devListPage(String instId) throws Exception {
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		WebSocketContainer container = ContainerProvider.getWebSocketContainer();
		// Kept so stop() can shut the container down. This cast needs a container that is a
		// LifeCycle.
		pages.add((LifeCycle) container);
		container.connectToServer(new Endpoint() {
			public void onOpen(Session s, EndpointConfig config) {
				s.addMessageHandler(new MessageHandler.Whole<String>() {
					public void onMessage(String text) {
						received.add(text);
					}
				});
			}
		}, ClientEndpointConfig.Builder.create().build(), URI.create(WebAppServer.url("/cfwsok/devlist/" + instId).replace("http:", "ws:")));
		// Polls for up to 50 × 100 ms, about 5 s. Each empty poll asks the server to push again,
		// so the first text arrives once the socket is registered. After 50 misses it carries on
		// without failing.
		for (int i = 0; i < 50 && received.poll(100, TimeUnit.MILLISECONDS) == null; i++) {
			DevelopListWebSocket.handleMessage(instId);
		}
		// Waits for and then drops any further warm-up pushes, so the queue only holds texts
		// caused by later steps.
		Thread.sleep(200);
		received.clear();
		return received;
	}

	/** A PARAM_DATA value of an ExpressAction answer. */
	static String param(JsonNode out, String key) {
		for (JsonNode e : out.path("PARAM_DATA")) {
			if (key.equals(e.get("KEY").asText())) {
				return e.get("VALUE").asText();
			}
		}
		// Returns null when no PARAM_DATA entry has this key.
		return null;
	}
}
