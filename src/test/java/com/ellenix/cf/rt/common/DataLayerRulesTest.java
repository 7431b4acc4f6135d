package com.ellenix.cf.rt.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ellenix.cf.rt.code.CodeDAO;
import com.ellenix.cf.rt.code.CodeGroupDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.QueryService;

import org.junit.jupiter.api.Test;

/**
 * Rules the DAOs rest on, through the common-code DAOs: templates, transactions, a shared
 * DBAssistant and batches. Each test uses its own code group and leaves no rows behind.
 */
class DataLayerRulesTest {

	private static HashMap code(String group, String code) {
		HashMap m = new HashMap();
		m.put("GROUP_CODE", group);
		m.put("COMMON_CODE", code);
		m.put("COMMON_NAME", "name " + code);
		return m;
	}

	private static int count(String group) throws Exception {
		CodeDAO dao = new CodeDAO();
		try {
			return dao.findObjs(code(group, null)).getRowCount();
		} finally {
			dao.close();
		}
	}

	private static void deleteGroup(String group, int codes) throws Exception {
		CodeDAO dao = new CodeDAO();
		try {
			for (int i = 1; i <= codes; i++) dao.delete(code(group, String.valueOf(i)));
			new CodeGroupDAO(dao.getDBAssistant()).delete(code(group, null));
		} finally {
			dao.close();
		}
	}

	@Test
	void templateFilledWithWhere1AsRepositoryDAODoes() throws Exception {
		String group = "TEST_WHERE1";
		CodeDAO dao = new CodeDAO();
		try {
			for (int i = 1; i <= 3; i++) dao.insert(code(group, String.valueOf(i)));
			HashMap slots = new HashMap();
			slots.put("WHERE1", "AND COMMON_CODE > '1'");
			String id = "test.code.findWhere1";
			CacheResultSet rs = dao.executeQuery(id, QueryService.getInstance().getSQL(id, slots), code(group, null));
			assertEquals(2, rs.getRowCount());
			slots.put("WHERE1", "");
			assertEquals(3, dao.executeQuery(id, QueryService.getInstance().getSQL(id, slots), code(group, null)).getRowCount());
		} finally {
			dao.close();
			deleteGroup(group, 3);
		}
	}

	@Test
	void rollbackUndoesInsertAndCommitKeepsIt() throws Exception {
		String group = "TEST_ROLLBACK";
		CodeDAO dao = new CodeDAO();
		try {
			dao.begin();
			dao.insert(code(group, "1"));
			dao.rollback();
			assertEquals(0, count(group));
			dao.begin();
			dao.insert(code(group, "2"));
			dao.commit();
			assertEquals(1, count(group));
		} finally {
			dao.close();
			deleteGroup(group, 2);
		}
	}

	@Test
	void daosOnOneDBAssistantShareOneTransaction() throws Exception {
		String group = "TEST_SHARED_TX";
		CodeGroupDAO groupDAO = new CodeGroupDAO();
		try {
			groupDAO.begin();
			groupDAO.insert(code(group, null));
			CodeDAO codeDAO = new CodeDAO(groupDAO.getDBAssistant());
			codeDAO.insert(code(group, "1"));
			codeDAO.close();
			// Uncommitted: seen on the shared connection, not on another one.
			assertNotNull(groupDAO.findObj("cf.code.CodeDAO.findObj", code(group, "1")));
			assertEquals(0, count(group));
			groupDAO.rollback();
			assertNull(groupDAO.findObj("cf.code.CodeGroupDAO.findObj", code(group, null)));
			assertEquals(0, count(group));
		} finally {
			groupDAO.close();
			deleteGroup(group, 1);
		}
	}

	@Test
	void batchFlushesEveryNRows() throws Exception {
		String group = "TEST_BATCH";
		CodeDAO dao = new CodeDAO();
		try {
			for (int i = 1; i <= 5; i++) {
				dao.addBatch("cf.code.CodeDAO.insert", code(group, String.valueOf(i)), 3);
			}
			assertEquals(3, count(group));
			dao.executeBatch("cf.code.CodeDAO.insert");
			assertEquals(5, count(group));
			dao.addBatch("cf.code.CodeDAO.insert", code(group, "6"), 3);
			dao.clearBatchAll();
			dao.executeBatchAll();
			assertEquals(5, count(group));
		} finally {
			dao.close();
			deleteGroup(group, 5);
		}
	}
}
