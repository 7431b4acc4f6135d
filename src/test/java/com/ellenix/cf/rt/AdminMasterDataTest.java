package com.ellenix.cf.rt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.interfaces.attach.DefaultAttachValid;
import com.ellenix.cf.util.AttachFileHelper;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.cf.web.services.ConfigService;
import com.ellenix.cf.web.services.FileService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.http.AttachFileDataSource;
import jspeed.base.http.MultipartRequest;
import jspeed.base.jdbc.CacheResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPart;

/**
 * J58: the master data the admin screens keep, through their managers and services in the running
 * web application.
 */
@ExtendWith(WebAppServer.class)
class AdminMasterDataTest {

	/** An ATTACH_VALID_CLASS that refuses every file. */
	public static class RefuseAll extends DefaultAttachValid {
		public void checkAttach(AttachFileDataSource[] files, String savedPath) throws Exception {
			throw new Exception("refused: " + files[0].getName());
		}
	}

	static String one(String sql, Object... params) throws Exception {
		CommonDAO dao = new CommonDAO();
		try {
			CacheResultSet crs = dao.executeQuery("x", sql, params);
			return crs.next() ? crs.getString(1) : "no row";
		} finally {
			dao.close();
		}
	}

	private static MultipartRequest upload(String group, String name, String text) throws Exception {
		MockMultipartHttpServletRequest req = new MockMultipartHttpServletRequest();
		req.addPart(new MockPart("ATTACH", name, text.getBytes("UTF-8")));
		req.setParameter("ATTACH_GROUP", group);
		return new MultipartRequest(req);
	}

	@Test
	void attachmentsAreSavedFoundAndDeletedUnlessTheValidClassRefuses() throws Exception {
		MultipartRequest req = upload("DEPLOY", "notes.txt", "release notes");
		HashMap in = new HashMap();
		AttachFileHelper.saveAttachFile(req, req.getAttach("ATTACH"), in, new BigDecimal(1));
		String id = (String) in.get("ATTACH_ID");
		HashMap found = AttachFileHelper.getAttachFilePathByAttachId(id);
		assertEquals("notes.txt", found.get("ATTACH_NM"));
		File file = new File((String) found.get("FILE_PATH"));
		assertEquals(new File("target/cf/attach/DEPLOY/" + ((String) in.get("WRITE_DT")).substring(0, 6), id).getAbsolutePath(), file.getAbsolutePath());
		assertArrayEquals("release notes".getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
		TestDB.sql("INSERT INTO CF_ATTACH_DEPLOY_MAP (DEPLOY_ID, ATTACH_ID) VALUES (18301, ?)", id);

		AttachFileHelper.deleteAttachFile(in);
		assertFalse(file.exists());
		assertNull(AttachFileHelper.getAttachFilePathByAttachId(id));
		assertEquals("no row", one("SELECT ATTACH_ID FROM CF_ATTACH_DEPLOY_MAP WHERE ATTACH_ID = ?", id));

		TestDB.sql("MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME) KEY (GROUP_CODE, COMMON_CODE) VALUES ('CF_OPTIONS', 'ATTACH_VALID_CLASS', ?)",
				RefuseAll.class.getName());
		try {
			MultipartRequest refused = upload("REQUEST", "virus.txt", "x");
			HashMap in2 = new HashMap();
			Exception e = assertThrows(Exception.class, () -> AttachFileHelper.saveAttachFile(refused, refused.getAttach("ATTACH"), in2, new BigDecimal(1)));
			assertEquals("refused: virus.txt", e.getMessage());
			assertEquals("no row", one("SELECT ATTACH_ID FROM CF_ATTACH WHERE ATTACH_ID = ?", in2.get("ATTACH_ID")));
			assertFalse(new File(AttachFileHelper.getAttachFilePath("REQUEST", (String) in2.get("WRITE_DT"), (String) in2.get("ATTACH_ID"))).exists());
		} finally {
			TestDB.sql("DELETE FROM JF_COMMON_CODE WHERE GROUP_CODE = 'CF_OPTIONS' AND COMMON_CODE = 'ATTACH_VALID_CLASS'");
		}
	}

	@Test
	void configListsAndFileView() throws Exception {
		List status = ConfigService.getInstance().getStatusList();
		assertEquals(5, status.size());
		assertTrue(status.stream().anyMatch(m -> "A".equals(((HashMap) m).get("KEY")) && "Finished".equals(((HashMap) m).get("VALUE"))));
		assertEquals(2, ConfigService.getInstance().getScheduleTypeList().size());
		File f = Files.write(Files.createTempFile("cf-view", ".txt"), "line one\n".getBytes()).toFile();
		assertArrayEquals("line one\n".getBytes(), FileService.getInstance().viewFile(f.getPath()));
	}
}
