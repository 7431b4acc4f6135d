package com.ellenix.cf.rt.interfaces.cm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.daemon.agent.TestAgent;
import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.resources.run.AddDeleteResource;
import com.ellenix.cf.rt.resources.run.ResourceBean;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.WebAppServer;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sources of a repository sent to its send location (a folder on the deployment agent on
 * loopback): the batch send of the whole repository, and the hand-off rows CMInterface writes at
 * check-in (AddDeleteResource.notifyToCM) and at delete or rollback (addDeleteSrcStart), sent by
 * SendSourceToCM.run and sent again while the location does not answer.
 */
@ExtendWith(WebAppServer.class)
class SendSourceToCMTest {

	static final String COLLECT = "20170101004901";

	@TempDir
	static Path send;

	@BeforeAll
	static void rows() throws Exception {
		// Started first because the connect row takes its port from the agent.
		TestAgent.start();
		TestDB.sql("INSERT INTO CF_CONNECT_INFO (CONNECT_ID, CONNECT_NAME, TARGET_IP, TARGET_PORT, CONNECT_TYPE, MACHINE_TYPE) VALUES (4901, 'cm', '127.0.0.1', ?, 'A', 'S')",
				TestAgent.conn().get("TARGET_PORT"));
		TestDB.sql("INSERT INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME, REP_TYPE, USE_COM_CRYPT) VALUES (?, 'to cm', 'D', 'N')", COLLECT);
		TestDB.sql("INSERT INTO CF_REP_SEND_LOC (REP_SEND_LOC_ID, COLLECT_ID, SEND_ROOT_PATH, CONNECT_ID) VALUES (4901, ?, ?, 4901)", COLLECT, send.toString());
		// Filter 'N' on **.bak keeps C.bak out, so the batch reports two sent and none failed.
		TestDB.sql("INSERT INTO CF_REP_SEND_LOC_FILTER (REP_SEND_LOC_ID, PRIORITY, FILTER_CODE, FILTER_STRING) VALUES (4901, 1, 'N', '**.bak')");
		resource(490101, "A.java", "class A {}");
		resource(490102, "B.java", "class B {}");
		resource(490103, "C.bak", "old");
	}

	static void resource(int id, String name, String text) throws Exception {
		TestDB.sql("INSERT INTO CF_SRC (SRC_ID, COLLECT_ID, SPATH, SNAME) VALUES (?, ?, '/src/', ?)", id, COLLECT, name);
		TestDB.sql("INSERT INTO CF_DEV_VERSION (SRC_ID, VERSION_ID, DEV_VERSION_ID, IS_LAST) VALUES (?, 1, 1, 'Y')", id);
		// The stored file name is the source name plus .<VERSION_ID>.<DEV_VERSION_ID>, matching
		// the 1.1 dev version row.
		File f = new File(PathHelper.findDevRepRoot() + "/" + COLLECT + "/src/" + name + ".1.1");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	@Test
	void batchSendsTheRepositoryToItsSendLocation() throws Exception {
		HashMap in = new HashMap();
		in.put("REP_SEND_LOC_ID", "4901");
		in.put("COLLECT_ID", COLLECT);
		CmTransferBatchService.getInstance().insert(in);
		// Waits up to 10 s (100 × 100 ms) for the batch log to reach STATUS A.
		for (int i = 0; i < 100 && !"A".equals(scalar("SELECT STATUS FROM CF_CM_TRANSFER_BATCH_LOG WHERE REP_SEND_LOC_ID = 4901")); i++)
			Thread.sleep(100);
		assertEquals("S 2 0", scalar("SELECT RESULT || ' ' || SUCCESS_COUNT || ' ' || FAIL_COUNT FROM CF_CM_TRANSFER_BATCH_LOG WHERE REP_SEND_LOC_ID = 4901"));
		assertEquals("class A {}", new String(Files.readAllBytes(send.resolve("src/A.java"))));
		assertTrue(Files.exists(send.resolve("src/B.java")));
		assertFalse(Files.exists(send.resolve("src/C.bak")));
	}

	@Test
	void handOffRowsAreSentAndResentWhileTheLocationDoesNotAnswer() throws Exception {
		CFCommonDAO dao = new CFCommonDAO();
		dao.begin();
		ResourceBean checkedIn = new ResourceBean();
		checkedIn.setResId("490101");
		checkedIn.setCollectId(COLLECT);
		checkedIn.setResPath("/src/");
		checkedIn.setResName("A.java");
		checkedIn.setVersionId(new BigDecimal(1));
		checkedIn.setDevVersionId(new BigDecimal(1));
		new AddDeleteResource().notifyToCM(dao.getDBAssistant(), checkedIn);
		new CMInterface().addDeleteSrcStart(dao.getDBAssistant(), "490102");
		dao.commit();
		dao.close();
		// The send folder starts opposite to the expected end state, with B.java present and
		// A.java absent, so the final checks show both rows were carried out.
		Files.createDirectories(send.resolve("src"));
		Files.write(send.resolve("src/B.java"), "gone".getBytes());
		Files.deleteIfExists(send.resolve("src/A.java"));

		// A free port with no listener makes the location unreachable, so both rows fail.
		TestDB.sql("UPDATE CF_CONNECT_INFO SET TARGET_PORT = ? WHERE CONNECT_ID = 4901", String.valueOf(TestAgent.freePort()));
		new SendSourceToCM().run();
		assertEquals("2", scalar("SELECT COUNT(*) FROM CF_CM_TRANSFER WHERE RESULT = 'F' AND RES_ID IN (490101, 490102)"));
		assertFalse(Files.exists(send.resolve("src/A.java")));

		TestDB.sql("UPDATE CF_CONNECT_INFO SET TARGET_PORT = ? WHERE CONNECT_ID = 4901", TestAgent.conn().get("TARGET_PORT"));
		// Rows left with RESULT F are sent again on the next run.
		new SendSourceToCM().run();
		assertEquals("2", scalar("SELECT COUNT(*) FROM CF_CM_TRANSFER WHERE RESULT = 'S' AND RES_ID IN (490101, 490102)"));
		assertEquals("class A {}", new String(Files.readAllBytes(send.resolve("src/A.java"))));
		assertFalse(Files.exists(send.resolve("src/B.java")));
		// The log keeps one row per attempt: two failures, then two successes.
		assertEquals("F F S S", scalar("SELECT LISTAGG(RESULT, ' ') WITHIN GROUP (ORDER BY RESULT) FROM CF_CM_TRANSFER_LOG WHERE REP_SEND_LOC_ID = 4901"));
	}

	static String scalar(String sql) throws Exception {
		return TestDB.one(sql);
	}
}
