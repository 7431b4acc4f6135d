/*
 * Tests the source-quality checker and the clean-up of quality results against rows inserted
 * straight into the database, then a call that runs an external script. The checker from
 * RunClassFactory judges each ResourceBean by the GTO_CP_RESULT row matching its name and
 * checksum, and SourceQualityMgr deletes the result and map rows of the source ids it is given.
 * The result and bean helpers share collect id 20170101005001 and path /src/, so beans line up
 * with the inserted rows.
 */
package com.ellenix.cf.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.TestDB;
import com.ellenix.cf.interfaces.cp.SourceQualityMgr;
import com.ellenix.cf.rt.interfaces.cp.CPInterface;
import com.ellenix.cf.rt.resources.run.ResourceBean;
import com.ellenix.cf.rt.resources.run.SourceQualityChecker;
import com.ellenix.cf.rt.run.RunClassFactory;
import com.ellenix.cf.web.WebAppServer;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * The source-quality check of a check-in (SourceQualityChecker as CheckInRun gets it, over the
 * quality product's stand-in tables through SPGtoDAO), the clean-up of the results a check-in used,
 * and CPInterface.callCodePrism running the script that code CALL_CODE_PRISM names.
 */
@ExtendWith(WebAppServer.class)
class SourceQualityTest {

	/**
	 * JUnit gives each test a fresh temporary folder, which holds the script and the file it
	 * writes.
	 */
	@TempDir
	Path dir;

	@Test
	void aFailingQualityResultRefusesTheCheckInAndUsedResultsAreRemoved() throws Exception {
		// CHK_SELFQTY Y turns the self check on for this collect; only Good.java gets a CF_SRC row
		// (id 500101), so only its results are deleted at the end.
		TestDB.sql("INSERT INTO CF_COLLECT_INFO (COLLECT_ID, COLLECT_NAME, CHK_SELFQTY, SRC_QUALITY_LVL) VALUES (20170101005001, 'quality', 'Y', 5)");
		TestDB.sql("INSERT INTO CF_SRC (SRC_ID, COLLECT_ID, SPATH, SNAME) VALUES (500101, 20170101005001, '/src/', 'Good.java')");
		// Good.java has RECOMMAND1 0 and is expected to pass; Bad.java has 2 and is expected to
		// fail the level 1-2 rule check.
		result("Good.java", "c1", 0);
		result("Bad.java", "c2", 2);

		HashMap in = new HashMap();
		in.put("INST_ID", new BigDecimal(5001));
		in.put("USER_ID", new BigDecimal(1));
		SourceQualityChecker checker = RunClassFactory.getInstance().getSourceQualityChecker(in);
		assertTrue(checker.validSelfOne(bean("Good.java", "c1")));
		ResourceBean bad = bean("Bad.java", "c2");
		assertFalse(checker.validSelfOne(bad));
		assertEquals("/src/Bad.java : the code quality check failed (level 1-2 rules).", bad.getMessage());
		// New.java has no result row at all, which the checker reports as required fixes.
		ResourceBean unchecked = bean("New.java", "c3");
		assertFalse(checker.validSelfOne(unchecked));
		assertEquals("/src/New.java : the code quality check found required fixes.", unchecked.getMessage());

		new SourceQualityMgr().deleteSourceQualityResult(new String[] {"500101"}, new BigDecimal(1), new BigDecimal(5001));
		// Only Good.java's rows belong to source 500101, so Bad.java is all that remains in both
		// tables.
		assertEquals("Bad.java", TestDB.one("SELECT LISTAGG(FILE_NAME, ',') FROM GTO_CP_RESULT WHERE REPOSITORY_ID = '20170101005001'"));
		assertEquals("Bad.java", TestDB.one("SELECT LISTAGG(FILE_NAME, ',') FROM GTO_CR_MAP WHERE CR_ID = '5001'"));
	}

	@Test
	void callCodePrismRunsTheScriptTheCodeNames() throws Exception {
		Path script = dir.resolve("codeprism.sh");
		// The script writes a 70,000-character line to standard error before recording its first
		// two arguments, so the time limit below also shows that this output does not stall the
		// call.
		Files.write(script, ("printf '%070000d\\n' 0 >&2\necho \"$1 $2\" > " + dir.resolve("called") + "\n").getBytes());
		TestDB.sql("MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME) KEY (GROUP_CODE, COMMON_CODE) VALUES ('CALL_CODE_PRISM', 'FILE_PATH', ?)", script.toString());
		HashMap in = new HashMap();
		in.put("INST_ID", "5002");
		in.put("USER_ID", "7");
		// The call must end within 30 seconds; a blocked call fails the test instead of hanging
		// it.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new CPInterface().callCodePrism(in));
		// The script received INST_ID as its first argument and USER_ID as its second.
		assertEquals("5002 7\n", new String(Files.readAllBytes(dir.resolve("called"))));
	}

	static void result(String name, String checkSum, int recommand1) throws Exception {
		TestDB.sql("INSERT INTO GTO_CP_RESULT (PKG_CODE, REPOSITORY_ID, FILE_FULL_PATH, FILE_NAME, USER_ID, CHECK_SUM, NECESSARY, RECOMMAND1)"
				+ " VALUES ('CM', '20170101005001', '/src/', ?, '1', ?, '0', ?)", name, checkSum, recommand1);
		TestDB.sql("INSERT INTO GTO_CR_MAP (PKG_CODE, CR_ID, REPOSITORY_ID, FILE_FULL_PATH, FILE_NAME, USER_ID)"
				+ " VALUES ('CM', '5001', '20170101005001', '/src/', ?, '1')", name);
	}

	static ResourceBean bean(String name, String checkSum) {
		ResourceBean b = new ResourceBean();
		b.setCollectId("20170101005001");
		b.setResPath("/src/");
		b.setResName(name);
		b.setCheckSum(checkSum);
		return b;
	}
}
