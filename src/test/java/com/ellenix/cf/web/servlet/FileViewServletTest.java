package com.ellenix.cf.web.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestConsole;
import com.ellenix.cf.TestDB;
import com.ellenix.cf.rt.resources.diff.IDiffConvert;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.express.server.helper.MessageHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** J20–J22: the file views of FileViewServlet (parameter TYPE), behind the console's log-in. */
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
		TestDB.sql("INSERT INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME, DSCD, REP_TYPE, USE_YN, CRE_DT) VALUES (?, ?, 'CF', 'D', 'Y', '20260101000000')",
				collectId, "viewrep" + collectId);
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
		TestDB.sql("INSERT INTO CF_SRC (SRC_ID, COLLECT_ID, SPATH, SNAME, CHANGE_REASON_CODE) VALUES (?, ?, ?, ?, 1000)", srcId, collectId, spath, sname);
		TestDB.sql("INSERT INTO CF_DEV_VERSION (SRC_ID, VERSION_ID, DEV_VERSION_ID, VUID, IS_LAST, IS_APPLY, USER_ID, CHECKIN_DT, USE_COM_CRYPT)"
				+ " VALUES (?, 1, 0, 1, 'Y', 'Y', 1, '20260101000000', 'N')", srcId);
		File f = new File("target/cf/devrep/" + collectId + spath + sname + ".1.0");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), source.getBytes(StandardCharsets.UTF_8));
		return srcId;
	}

	/** A folder right of the user in the repository (FILTER_CODE Y include, N exclude). */
	void right(String code, String path) throws Exception {
		TestDB.sql("INSERT INTO CF_REP_DIR_AUTH (COLLECT_ID, USER_ID, PRIORITY, FILTER_CODE, FILTER_STRING)"
				+ " SELECT ?, ?, NVL(MAX(PRIORITY), 0) + 1, ?, ? FROM CF_REP_DIR_AUTH WHERE COLLECT_ID = ?", collectId, DEV, code, path, collectId);
	}

	/** The view of a resource version as the console opens it (the row of its grid). */
	ContentResponse view(TestConsole who, String type, long res, String path, String name) throws Exception {
		return who.post("/FileViewServlet", "TYPE", type, "RES_ID", String.valueOf(res), "COLLECT_ID", String.valueOf(collectId), "ORG_RES_PATH", path,
				"RES_NAME", name, "VERSION_ID", "1", "DEV_VERSION_ID", "0", "USE_COM_CRYPT", "N");
	}

	/** J20 SrcView: a user reads a resource his folder rights take in; one outside them or excluded is refused; a super user reads any. */
	@Test
	void srcView() throws Exception {
		long a = resource("/src/", "A.java", "class A {}");
		long b = resource("/src/secret/", "B.java", "class B {}");
		long c = resource("/doc/", "C.txt", "c");
		right("Y", "/src/");
		right("N", "/src/secret/");
		ContentResponse r = view(dev, "SrcView", a, "/src/", "A.java");
		assertEquals(200, r.getStatus());
		assertEquals("class A {}", r.getContentAsString());
		// the refusal is thrown; SecurityFilter logs it and answers with nothing
		assertEquals("", view(dev, "SrcView", b, "/src/secret/", "B.java").getContentAsString());
		assertEquals("", view(dev, "SrcView", c, "/doc/", "C.txt").getContentAsString());
		assertEquals("c", view(admin, "SrcView", c, "/doc/", "C.txt").getContentAsString());
	}

	/** J20 SrcSiteView through the DIFF_FILTER_CLASS filter when it is set; a user without the right gets the B044 message. */
	@Test
	void srcSiteView() throws Exception {
		long a = resource("/site/", "index.html", "<p>hello</p>");
		assertEquals(MessageHelper.getInstance().getMessage("B044", "ko-KR"), view(dev, "SrcSiteView", a, "/site/", "index.html").getContentAsString());
		right("Y", "/site/");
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

	/** J20 SrcDown: the version as an attachment named after the resource; refused without the right. */
	@Test
	void srcDown() throws Exception {
		long a = resource("/bin/", "run.sh", "echo hi");
		assertEquals(MessageHelper.getInstance().getMessage("B044", "ko-KR"), view(dev, "SrcDown", a, "/bin/", "run.sh").getContentAsString());
		right("Y", "/bin/run.sh");
		ContentResponse r = dev.post("/FileViewServlet", "TYPE", "SrcDown", "RES_ID", String.valueOf(a), "VERSION_ID", "1", "DEV_VERSION_ID", "0");
		assertEquals("echo hi", r.getContentAsString());
		assertEquals("attachment; filename=\"run.sh\"", r.getHeaders().get("Content-Disposition"));
	}
}
