package com.ellenix.cf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ellenix.cf.rt.code.CodeDAO;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DBHelper's paging and row moving over rows of the common-code table: codes C1..C5 named
 * A, A, B, A, A.
 */
class DBHelperTest {

	private static final String GROUP = "TEST_DBHELPER";
	/**
	 * The single B sits between A's, so filter must cope with removals on both sides of a kept
	 * row.
	 */
	private static final String[] NAMES = {"A", "A", "B", "A", "A"};

	private static HashMap code(int i) {
		HashMap m = new HashMap();
		m.put("GROUP_CODE", GROUP);
		m.put("COMMON_CODE", "C" + i);
		// code(0) has a null name and is used as the search for the group. The test expects it to
		// yield all five rows.
		m.put("COMMON_NAME", i > 0 ? NAMES[i - 1] : null);
		return m;
	}

	@BeforeAll
	static void insertCodes() throws Exception {
		CodeDAO dao = new CodeDAO();
		try {
			for (int i = 1; i <= NAMES.length; i++) dao.insert(code(i));
		} finally {
			dao.close();
		}
	}

	@AfterAll
	static void deleteCodes() throws Exception {
		CodeDAO dao = new CodeDAO();
		try {
			for (int i = 1; i <= NAMES.length; i++) dao.delete(code(i));
		} finally {
			dao.close();
		}
	}

	@Test
	void findObjsPagesThroughCommonSelect() throws Exception {
		HashMap in = new HashMap();
		in.put("VIEW_PAGE", "2");
		in.put("ROW_COUNT", "2");
		in.put("ORDER_BY", "ORDER BY COMMON_CODE DESC");
		// Page 2 of 2 rows over C5, C4 | C3, C2 | C1 gives C3 and C2. RNUM 3 is C3's place in the
		// whole ordering. TOTAL_COUNT comes back as the String "5".
		HashMap result = DBHelper.findObjs("test.code.findByGroup", in, new Object[] {GROUP});

		assertEquals("5", result.get("TOTAL_COUNT"));
		List rows = (List) result.get("RETURN_LIST");
		assertEquals(2, rows.size());
		HashMap first = (HashMap) rows.get(0);
		assertEquals("C3", first.get("COMMON_CODE"));
		assertEquals(new BigDecimal(3), first.get("RNUM"));
		assertEquals("C2", ((HashMap) rows.get(1)).get("COMMON_CODE"));
	}

	@Test
	void filterMovesRowsAndCursorFollowsRemovals() throws Exception {
		CodeDAO dao = new CodeDAO();
		CacheResultSet rs;
		try {
			rs = dao.findObjs(code(0));
		} finally {
			dao.close();
		}
		// The cursor is moved first to show that filter rewinds by itself.
		rs.next();
		// filter rewinds (initRow) and, after each removeRow, reads the row that moved up.
		CacheResultSet moved = DBHelper.filter(rs, "COMMON_NAME", "A");
		// The four A rows move to the returned set; only B stays in rs.
		assertEquals(4, moved.getRowCount());
		assertEquals(1, rs.getRowCount());

		// As the audit run does: drop rows, remember getRow() of kept ones, come back with absolute.
		HashMap kept = new HashMap();
		moved.next();
		// After removeRow the cursor already sits on the row that moved up, so next() is called
		// only after a kept row.
		while (true) {
			// Column names are given here in lower case and elsewhere in upper case; the test
			// relies on both finding COMMON_CODE.
			if ("C2".equals(moved.getString("common_code"))) {
				moved.removeRow();
			} else {
				// getRow() is read after earlier removals, so it is the place in the shrunk set.
				// With C1, C2, C4, C5 in that order: C1 is 1, C2 is dropped, C4 is 2, C5 is 3.
				kept.put(moved.getString("COMMON_CODE"), new Integer(moved.getRow()));
				if (!moved.next()) break;
			}
		}
		assertEquals(3, moved.getRowCount());
		moved.absolute(((Integer) kept.get("C4")).intValue());
		assertEquals("C4", moved.getMap().get("COMMON_CODE"));
		moved.initRow();
		moved.next();
		assertEquals("C1", moved.getString(2));
		assertFalse(kept.containsKey("C2"));
	}
}
