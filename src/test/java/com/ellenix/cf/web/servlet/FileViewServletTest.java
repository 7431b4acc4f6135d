package com.ellenix.cf.web.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestConsole;
import com.ellenix.cf.TestDB;
import com.ellenix.cf.daemon.agent.TestAgent;
import com.ellenix.cf.rt.resources.diff.IDiffConvert;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.express.server.util.MessageBundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The file views of FileViewServlet (parameter TYPE), behind the console's log-in. */
@ExtendWith(WebAppServer.class)
class FileViewServletTest {

	static final long DEV = 131;
	static long nextId = 13000;

	TestConsole dev;
	TestConsole admin;
	long collectId;

	@BeforeEach
	void setUp() throws Exception {
		TestConsole.user(DEV, "viewdev", "viewdev");
		collectId = 20261301000000L + (nextId++);
		TestDB.repository(collectId, "viewrep" + collectId);
		dev = TestConsole.logIn("viewdev", "viewdev");
		admin = TestConsole.logIn("admin", "admin");
	}

	@AfterEach
	void tearDown() throws Exception {
		dev.close();
		admin.close();
	}

	/** A resource at version 1.0 with its version file (not encrypted). */
	long resource(String spath, String sname, String source) throws Exception {
		long srcId = nextId++;
		TestDB.resource(srcId, collectId, spath, sname, source);
		return srcId;
	}

	/** A folder right of the user in the repository (FILTER_CODE Y include, N exclude; a path pattern), saved as the repository screen saves it. */
	void right(String code, String pattern) throws Exception {
		HashMap auth = new HashMap();
		auth.put("COLLECT_ID", String.valueOf(collectId));
		auth.put("USER_ID", String.valueOf(DEV));
		auth.put("FILTER_CODE", code);
		auth.put("FILTER_STRING", pattern);
		CFAppInit.getRepositoryManager().saveRepDirAuth(auth);
	}

	/** The view of a resource version as the console opens it (the row of its grid). */
	ContentResponse view(TestConsole who, String type, long res, String path, String name) throws Exception {
		return who.post("/FileViewServlet", "TYPE", type, "RES_ID", String.valueOf(res), "COLLECT_ID", String.valueOf(collectId), "ORG_RES_PATH", path,
				"RES_NAME", name, "VERSION_ID", "1", "DEV_VERSION_ID", "0", "USE_COM_CRYPT", "N");
	}

	/** SrcView: a user reads a resource his folder rights' patterns take in; one outside them or excluded is refused; a super user reads any. */
	@Test
	void srcView() throws Exception {
		long a = resource("/src/", "A.java", "class A {}");
		long b = resource("/src/secret/", "B.java", "class B {}");
		long c = resource("/doc/", "C.txt", "c");
		right("Y", "/src/**");
		right("N", "/src/secret/**");
		ContentResponse r = view(dev, "SrcView", a, "/src/", "A.java");
		assertEquals(200, r.getStatus());
		assertEquals("class A {}", r.getContentAsString());
		// the refusal is thrown and reaches the container as a server error
		assertEquals(500, view(dev, "SrcView", b, "/src/secret/", "B.java").getStatus());
		assertEquals(500, view(dev, "SrcView", c, "/doc/", "C.txt").getStatus());
		assertEquals("c", view(admin, "SrcView", c, "/doc/", "C.txt").getContentAsString());
	}

	/** SrcSiteView through the DIFF_FILTER_CLASS filter when it is set; a user without the right gets the B044 message. */
	@Test
	void srcSiteView() throws Exception {
		long a = resource("/site/", "index.html", "<p>hello</p>");
		assertEquals(MessageHelper.getInstance().getMessage("B044", "ko-KR"), view(dev, "SrcSiteView", a, "/site/", "index.html").getContentAsString());
		right("Y", "/site/**");
		assertEquals("<p>hello</p>", view(dev, "SrcSiteView", a, "/site/", "index.html").getContentAsString());
		TestDB.sql("MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)"
				+ " VALUES ('CF_OPTIONS', 'DIFF_FILTER_CLASS', ?, 99, 'Y')", Upper.class.getName());
		try {
			assertEquals("<P>HELLO</P>", view(dev, "SrcSiteView", a, "/site/", "index.html").getContentAsString());
		} finally {
			TestDB.sql("DELETE FROM JF_COMMON_CODE WHERE GROUP_CODE = 'CF_OPTIONS' AND COMMON_CODE = 'DIFF_FILTER_CLASS'");
		}
	}

	/** A site filter: the source in capitals. */
	public static class Upper implements IDiffConvert {
		public byte[] convert(HashMap resInfo, byte[] orgBytes) {
			return new String(orgBytes, StandardCharsets.UTF_8).toUpperCase().getBytes(StandardCharsets.UTF_8);
		}
	}

	/** SrcDown: the version, or the last one when no VERSION_ID is given, as an attachment named after the resource; refused without the right. */
	@Test
	void srcDown() throws Exception {
		long a = resource("/bin/", "run.sh", "echo hi");
		assertEquals(MessageHelper.getInstance().getMessage("B044", "ko-KR"), view(dev, "SrcDown", a, "/bin/", "run.sh").getContentAsString());
		right("Y", "/bin/run.sh");
		ContentResponse r = dev.post("/FileViewServlet", "TYPE", "SrcDown", "RES_ID", String.valueOf(a), "VERSION_ID", "1", "DEV_VERSION_ID", "0");
		assertEquals("echo hi", r.getContentAsString());
		assertEquals("attachment; filename=\"run.sh\"", r.getHeaders().get("Content-Disposition"));
		assertEquals("echo hi", dev.post("/FileViewServlet", "TYPE", "SrcDown", "RES_ID", String.valueOf(a)).getContentAsString());
	}

	/** A file of a target server read from its agent, by the connection's id or by address, and as RemoteFileView, by a super user only; DiffSrcView falls back to it. */
	@Test
	void remoteViews() throws Exception {
		TestAgent.start();
		String port = (String) TestAgent.conn().get("TARGET_PORT");
		File f = File.createTempFile("remote", ".txt");
		Files.write(f.toPath(), "on the target".getBytes(StandardCharsets.UTF_8));
		long connectId = nextId++;
		TestDB.sql("INSERT INTO CF_CONNECT_INFO (CONNECT_ID, TARGET_IP, TARGET_PORT, CONNECT_TYPE, MACHINE_TYPE) VALUES (?, '127.0.0.1', ?, 'A', 'S')", connectId, port);
		String file = f.getAbsolutePath();
		assertEquals(500, dev.post("/FileViewServlet", "TYPE", "RemoteSrcView", "CONNECT_ID", String.valueOf(connectId), "TARGET_FILE", file, "MACHINE_TYPE", "S").getStatus());
		assertEquals(500, dev.post("/FileViewServlet", "TYPE", "RemoteFileView", "TARGET_IP", "127.0.0.1", "TARGET_PORT", port, "TARGET_FILE", file).getStatus());
		assertEquals("on the target", admin.post("/FileViewServlet", "TYPE", "RemoteSrcView", "CONNECT_ID", String.valueOf(connectId), "TARGET_FILE", file,
				"MACHINE_TYPE", "S").getContentAsString());
		assertEquals("on the target", admin.post("/FileViewServlet", "TYPE", "RemoteSrcView", "TARGET_IP", "127.0.0.1", "TARGET_PORT", port,
				"CONNECT_TYPE", "A", "MACHINE_TYPE", "S", "TARGET_FILE", file).getContentAsString());
		assertEquals("on the target", admin.post("/FileViewServlet", "TYPE", "RemoteFileView", "TARGET_IP", "127.0.0.1", "TARGET_PORT", port,
				"TARGET_FILE", file).getContentAsString());
		assertEquals(500, admin.post("/FileViewServlet", "TYPE", "RemoteFileView", "TARGET_IP", "127.0.0.1", "TARGET_PORT", port,
				"TARGET_FILE", file + ".none").getStatus());
		assertEquals("on the target", admin.post("/FileViewServlet", "TYPE", "DiffSrcView", "FILE_NAME", "/none/" + nextId, "CONNECT_ID", String.valueOf(connectId),
				"TARGET_FILE", file, "MACHINE_TYPE", "S").getContentAsString());
	}

	/** LogView of a file under BLD_ROOT only (OUTPUT>/ERROR> taken off when REMOVE_BUILDOUTPUT_PREFIX is Y), BuildLogView marks the run's log viewed, DiffSrcView under DIFF. */
	@Test
	void logAndDiffViews() throws Exception {
		File log = new File("target/cf/build/log/" + nextId + ".log");
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), "OUTPUT>compiled\nERROR>warned".getBytes(StandardCharsets.UTF_8));
		String name = "target/cf/build/log/" + nextId + ".log";
		assertEquals("OUTPUT>compiled\nERROR>warned", dev.post("/FileViewServlet", "TYPE", "LogView", "LOG_FILE_NAME", name).getContentAsString());
		assertEquals(500, dev.post("/FileViewServlet", "TYPE", "LogView", "LOG_FILE_NAME", "pom.xml").getStatus());
		assertEquals(MessageBundle.getInstance().getMessage("build.message.not.exist.console.log", "ko-KR", ""),
				dev.post("/FileViewServlet", "TYPE", "LogView", "LOG_FILE_NAME", name + ".none").getContentAsString());

		long deployId = nextId++;
		TestDB.sql("INSERT INTO CF_DEPLOY_SCRIPT_HIST (DEPLOY_ID, START_DT, SCRIPT_ID, RES_ID, SCRIPT_EXE_KUBUN, BUILD_LOG_LOC) VALUES (?, '20260101000000', 1, -1, 'BUILD', ?)",
				deployId, name);
		TestDB.sql("MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)"
				+ " VALUES ('CF_OPTIONS', 'REMOVE_BUILDOUTPUT_PREFIX', 'Y', 99, 'Y')");
		try {
			assertEquals("compiled\nwarned", dev.post("/FileViewServlet", "TYPE", "BuildLogView", "LOG_FILE_NAME", name).getContentAsString());
		} finally {
			TestDB.sql("DELETE FROM JF_COMMON_CODE WHERE GROUP_CODE = 'CF_OPTIONS' AND COMMON_CODE = 'REMOVE_BUILDOUTPUT_PREFIX'");
		}
		assertEquals("Y", TestDB.one("SELECT LOG_VIEW_YN FROM CF_DEPLOY_SCRIPT_HIST WHERE DEPLOY_ID = ?", deployId));

		File diff = new File("target/cf/diff/cmp" + deployId + "/A.java");
		diff.getParentFile().mkdirs();
		Files.write(diff.toPath(), "class A {}".getBytes(StandardCharsets.UTF_8));
		assertEquals("class A {}", dev.post("/FileViewServlet", "TYPE", "DiffSrcView", "FILE_NAME", "/cmp" + deployId + "/A.java").getContentAsString());
	}

	/** CpSrcView: the checked source the quality product keeps, for a user whose folder rights take in the file. */
	@Test
	void cpSrcView() throws Exception {
		TestDB.sql("INSERT INTO GTO_CP_RESULT (PKG_CODE, REPOSITORY_ID, FILE_FULL_PATH, FILE_NAME, USER_ID, CHECK_DT, FILE_CONTENTS)"
				+ " VALUES ('CM', ?, '/src/', 'Q.java', 'viewdev', '20260101000000', ?)", String.valueOf(collectId), "class Q {}".getBytes(StandardCharsets.UTF_8));
		String[] q = { "TYPE", "CpSrcView", "REPOSITORY_ID", String.valueOf(collectId), "FILE_FULL_PATH", "/src/", "FILE_NAME", "Q.java", "USER_ID", "viewdev" };
		assertEquals(MessageHelper.getInstance().getMessage("B044", "ko-KR"), dev.post("/FileViewServlet", q).getContentAsString());
		right("Y", "/src/**");
		assertEquals("class Q {}", dev.post("/FileViewServlet", q).getContentAsString());
	}
}
