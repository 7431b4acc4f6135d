package com.ellenix.cf.actions.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.util.CheckSumUtil;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.WebAppServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The helper downloads versions of a resource and compares its local folder with the repository. */
@ExtendWith(WebAppServer.class)
class HelperSyncTest {

	/**
	 * JUnit makes a new instance for each test method, so each test takes the next repository id
	 * and gets its own rows and folder.
	 */
	static long nextCollect = 20261201000031L;

	private DesktopHelper helper;
	private String res;
	private final long COLLECT = nextCollect++;
	private final byte[] v10 = "class Sync {}".getBytes(StandardCharsets.UTF_8);
	/**
	 * The non-ASCII text makes the byte comparisons also check that the UTF-8 encoding survives
	 * the download.
	 */
	private final byte[] v11 = "class Sync { /* 변경 */ }".getBytes(StandardCharsets.UTF_8);

	/** A resource at 1.0, then checked in as 1.1 (the last version), with check sums. */
	@BeforeEach
	void open() throws Exception {
		helper = new DesktopHelper();
		res = DesktopHelper.resource(COLLECT, "/sync/", "Sync.java", new String(v10, StandardCharsets.UTF_8));
		// Version 1.0 stops being the last one and gets its check sum, so the 1.1 row inserted
		// next is the only IS_LAST row.
		TestDB.sql("UPDATE CF_DEV_VERSION SET IS_LAST = 'N', CHECK_SUM = ? WHERE SRC_ID = ?", CheckSumUtil.getCheckSum(v10), res);
		TestDB.sql("INSERT INTO CF_DEV_VERSION (SRC_ID, VERSION_ID, DEV_VERSION_ID, VUID, IS_LAST, IS_APPLY, USER_ID, CHECKIN_DT, CHECKIN_COMMENT, CHECK_SUM, USE_COM_CRYPT)"
				+ " VALUES (?, 1, 1, 2, 'Y', 'N', 1, '20261201000100', 'edit', ?, 'N')", res, CheckSumUtil.getCheckSum(v11));
		// Version files are named name.VERSION_ID.DEV_VERSION_ID under the repository root and the
		// collect id, e.g. Sync.java.1.1.
		File f = new File(PathHelper.findDevRepRoot() + "/" + COLLECT + "/sync/Sync.java.1.1");
		Files.write(f.toPath(), v11);
	}

	@AfterEach
	void close() throws Exception {
		helper.stop();
	}

	private JsonNode download(String... pairs) throws Exception {
		Map<String, Object> in = new HashMap<String, Object>();
		in.put("RES_ID", res);
		for (int i = 0; i < pairs.length; i += 2) {
			in.put(pairs[i], pairs[i + 1]);
		}
		// The answer's first RESULT row; the attachment's bytes are read from helper.received.
		return helper.soap("ResourceVersionSourceDownloadAction", in).get("RESULT").get(0);
	}

	/** The chosen version, the latest and the conflict base (the last major version under CONFLICT_CHECK_VERSION O) come back as the answer's attachment, with their encoding. */
	@Test
	void downloadVersions() throws Exception {
		JsonNode row = download("VERSION_ID", "1", "DEV_VERSION_ID", "0");
		assertArrayEquals(v10, helper.received.get(0));
		// The path comes back with a doubled slash, e.g. /20261201000031_rep20261201000031//sync/
		// for the first id.
		assertEquals("/" + COLLECT + "_rep" + COLLECT + "//sync/", row.get("FULLPATH").asText());

		// With no version given, the last version (1.1) is sent.
		row = download();
		assertArrayEquals(v11, helper.received.get(0));
		assertEquals("UTF-8", row.get("FILE_ENCODING").asText());

		DesktopHelper.option("CONFLICT_CHECK_VERSION", "O");
		try {
			download("VERSION_TYPE", "Y");
			assertArrayEquals(v10, helper.received.get(0));
		} finally {
			// Reset in finally so that a failed assertion cannot leave the option set for later
			// tests.
			DesktopHelper.option("CONFLICT_CHECK_VERSION", null);
		}
	}

	/** The repository folder as the helper compares it: the file with its last version and check sum. */
	@Test
	void synchronizeCheckListsTheRepositoryFolder() throws Exception {
		Map<String, Object> in = new HashMap<String, Object>();
		in.put("COLLECT_ID", String.valueOf(COLLECT));
		in.put("PATH", "/sync");
		in.put("SYS_TYPE", "D");
		JsonNode out = helper.console("SynchronizeCheckAction", in);
		JsonNode file = out.get("RESULT").get(0);
		assertEquals("Sync.java", file.get("RES_NAME").asText(), out.toString());
		assertEquals("1.1", file.get("VERSION_ID").asText() + "." + file.get("DEV_VERSION_ID").asText());
		assertEquals(CheckSumUtil.getCheckSum(v11), file.get("CHECK_SUM").asText());
		// This proves the two check sums differ, so the assertion before it really identifies 1.1.
		assertNotEquals(CheckSumUtil.getCheckSum(v10), file.get("CHECK_SUM").asText());
		assertEquals("PERMIT_SAME_NAME_RES", out.get("CF_OPTIONS").get(0).asText());
	}
}
