package com.ellenix.cf.rt.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The common-code DAO end to end on H2 through AbstractCFCommonDAO and the SQL map.
 */
class CodeDAOTest {

	private static final String GROUP = "TEST_CODE_DAO";

	private static HashMap code(String code, String name) {
		HashMap m = new HashMap();
		m.put("GROUP_CODE", GROUP);
		m.put("COMMON_CODE", code);
		m.put("COMMON_NAME", name);
		m.put("COMMON_DESC", "desc " + code);
		return m;
	}

	@Test
	void crudThroughAbstractCFCommonDAO() throws Exception {
		CodeDAO dao = new CodeDAO();
		try {
			assertEquals(1, dao.insert(code("1", "one")));
			assertEquals(1, dao.insert(code("2", "two")));
			assertEquals(1, dao.insert(code("10", "ten")));

			HashMap found = dao.findObj("cf.code.CodeDAO.findObj", code("2", null));
			assertEquals("two", found.get("COMMON_NAME"));
			assertEquals(10, dao.getMaxId("test.code.getMaxId", "MAX_CODE"));

			assertEquals(1, dao.update(code("2", "TWO")));
			List rows = dao.findObjs("cf.code.CodeDAO.findObjs", code(null, null));
			assertEquals(3, rows.size());
			assertEquals("TWO", ((HashMap) rows.get(2)).get("COMMON_NAME"));

			// A duplicate key reaches the caller as the driver's SQLException.
			assertThrows(SQLException.class, () -> dao.insert(code("1", "again")));

			assertEquals(1, dao.delete(code("2", null)));
			assertNull(dao.findObj("cf.code.CodeDAO.findObj", code("2", null)));
		} finally {
			dao.executeUpdate("cf.code.CodeDAO.delete", code("1", null));
			dao.executeUpdate("cf.code.CodeDAO.delete", code("10", null));
			dao.close();
		}
	}
}
