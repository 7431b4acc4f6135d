package com.ellenix.cf.actions.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestConsole;
import com.ellenix.cf.TestDB;
import com.ellenix.cf.web.WebAppServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Tags of resource versions through TagAction (CALL_TYPE), and the zip of a tag. */
@ExtendWith(WebAppServer.class)
class TagActionTest {

	static final String ACTION = "com.ellenix.cf.actions.resources.TagAction";
	static final long DEV = 121;
	/**
	 * One counter feeds both repository ids and resource ids, so every test gets fresh ids, e.g.
	 * 12000 gives repository 20261201012000.
	 */
	static long nextId = 12000;

	TestConsole dev;
	long collectId;

	@BeforeEach
	void setUp() throws Exception {
		TestConsole.user(DEV, "tagdev", "tagdev");
		collectId = 20261201000000L + (nextId++);
		TestDB.repository(collectId, "tagrep" + collectId);
		dev = TestConsole.logIn("tagdev", "tagdev");
	}

	@AfterEach
	void tearDown() throws Exception {
		dev.close();
	}

	/** A resource of the repository at version 1.0, with its version file. */
	long resource(String spath, String sname, String source) throws Exception {
		long srcId = nextId++;
		TestDB.resource(srcId, collectId, spath, sname, source);
		return srcId;
	}

	JsonNode call(String callType, List<?> grid, String... pairs) throws Exception {
		Map<String, Object> body = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) body.put(pairs[i], pairs[i + 1]);
		// CALL_TYPE goes in after the pairs, so it wins over a pair with the same key.
		body.put("CALL_TYPE", callType);
		if (grid != null) body.put("GRID_DATA", grid);
		JsonNode out = dev.actionJson(ACTION, body);
		// Any MESSAGE in the answer fails the test; callers use this helper only for calls that
		// must succeed.
		assertNull(TestConsole.param(out, "MESSAGE"), out.toString());
		return out;
	}

	static Map<String, Object> row(Object... pairs) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i].toString(), pairs[i + 1]);
		return row;
	}

	/** A tag of chosen versions: listed for its maker, its resources zipped under TMP_ROOT/ZIP/<today>, then deleted. */
	@Test
	void tagResourcesZipAndDelete() throws Exception {
		long a = resource("/src/", "A.java", "class A {}");
		long b = resource("/src/sub/", "B.java", "class B {}");
		// Each row names version 1.0 of its resource: VERSION_ID 1 and DEV_VERSION_ID 0.
		call("SAVE_TAG_WITH_RESLIST", Arrays.asList(row("RES_ID", a, "VERSION_ID", 1, "DEV_VERSION_ID", 0, "VUID", 1),
				row("RES_ID", b, "VERSION_ID", 1, "DEV_VERSION_ID", 0, "VUID", 1)), "TAG_NAME", "rel-" + a, "TAG_DESC", "release");
		String tagId = TestDB.one("SELECT TAG_ID FROM CF_TAG WHERE TAG_NAME = ?", "rel-" + a);
		// A tag belonging to user 1, which TAG_LIST must not show to tagdev.
		TestDB.sql("MERGE INTO CF_TAG (TAG_ID, TAG_NAME, USER_ID) KEY (TAG_ID) VALUES (-" + a + ", 'admin tag', 1)");

		JsonNode tags = call("TAG_LIST", null).get("GRID_DATA");
		assertTrue(tags.toString().contains("\"rel-" + a + "\""), tags.toString());
		assertTrue(!tags.toString().contains("admin tag"), "a user sees only his own tags: " + tags);
		assertEquals(tagId, call("MY_TAGS", null).get("GRID_DATA").get(0).get("TAG_ID").asText());

		JsonNode resources = call("TAG_RESOURCE_LIST", null, "TAG_ID", tagId).get("GRID_DATA");
		assertEquals(2, resources.size(), resources.toString());

		// The rows of TAG_RESOURCE_LIST go back as GRID_DATA, turned from JSON nodes into a List.
		String zipName = TestConsole.param(call("TAG_ZIP", new ObjectMapper().convertValue(resources, List.class), "TAG_ID", tagId), "ZIP_FILE_NAME");
		assertTrue(zipName.startsWith("tag_rel-" + a), zipName);
		// The zip lies under TMP_ROOT/ZIP, in a folder named by today's date as yyyyMMdd.
		File zip = new File("target/cf/tmp/ZIP/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/" + zipName);
		try (ZipFile z = new ZipFile(zip)) {
			// Entries are named /repository name/path/file name.
			ZipEntry e = z.getEntry("/tagrep" + collectId + "/src/sub/B.java");
			assertEquals("class B {}", new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
			// One entry for each tagged resource.
			assertEquals(2, z.size());
		}

		call("DELETE_TAG", null, "TAG_ID", tagId);
		assertNull(TestDB.one("SELECT TAG_ID FROM CF_TAG WHERE TAG_ID = ?", tagId));
		// Deleting the tag also deletes its resource rows.
		assertNull(TestDB.one("SELECT TAG_ID FROM CF_TAG_RES_MAP WHERE TAG_ID = ?", tagId));
	}

	/** A tag of folders: the last version of every live resource under each folder. */
	@Test
	void tagFolders() throws Exception {
		long a = resource("/web/", "a.jsp", "a");
		long b = resource("/web/img/", "b.png", "b");
		// This resource sits outside /web/, so it must stay out of the tag.
		resource("/lib/", "c.jar", "c");
		TestDB.sql("UPDATE CF_DEV_VERSION SET IS_LAST = 'N' WHERE SRC_ID = ?", b);
		// b now has 1.1 as its last version; the folder tag must take 1.1, not 1.0.
		TestDB.sql("INSERT INTO CF_DEV_VERSION (SRC_ID, VERSION_ID, DEV_VERSION_ID, VUID, IS_LAST, USE_COM_CRYPT) VALUES (?, 1, 1, 2, 'Y', 'N')", b);
		// /web/ also takes resources in subfolders such as /web/img/.
		call("SAVE_TAG_WITH_DIR", Arrays.asList(row("DIR_FULL_NAME", "/web/")), "TAG_NAME", "web-" + a, "COLLECT_ID", String.valueOf(collectId));
		String tagId = TestDB.one("SELECT TAG_ID FROM CF_TAG WHERE TAG_NAME = ?", "web-" + a);
		// Ordered by RES_ID: a was made before b, so its id is lower. The rows carry the maker's
		// USER_ID.
		assertEquals(a + ":1.0 " + b + ":1.1", TestDB.one("SELECT LISTAGG(RES_ID || ':' || VERSION_ID || '.' || DEV_VERSION_ID, ' ')"
				+ " WITHIN GROUP (ORDER BY RES_ID) FROM CF_TAG_RES_MAP WHERE TAG_ID = ? AND USER_ID = ?", tagId, DEV));
	}
}
