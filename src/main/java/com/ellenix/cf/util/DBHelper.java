/*
 * Gathers static helpers for JDBC-style data access. The rollback and release overloads accept
 * null and discard any exception from rollback or close. Other routines build, copy, split and
 * filter CacheResultSet rows, and convert between result sets, maps and lists. The findObjs
 * overloads run named queries. The paged findObjs variant ties these together: it builds SQL from
 * a named query plus caller fragments, counts rows, and may wrap the SQL in a paging template. It
 * then turns the rows into a list of maps and releases the DAO and result set in its finally
 * block.
 */
package com.ellenix.cf.util;

import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.express.server.dao.AbstractMCommonDAO;
import com.ellenix.express.server.dao.MCommonDAO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.jdbc.QueryHelper;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;
import jspeed.base.util.StringHelper;

public class DBHelper {
	public static final String RCS_ID = "$Id: $";
	/**
	 * Rolls back only when the helper is non-null and still open. Any exception is dropped, so the
	 * call can sit in a catch or finally block without replacing the original error.
	 */
	public static void rollback(QueryHelper qHelper) {
		try {
			if (qHelper != null && !qHelper.isClosed()) {
				qHelper.rollback();
			} 
		} catch (Exception e) {
			
		}
	}

	/**
	 * Places each map value at the column named by its key, so the map may list columns in any
	 * order and leave some out. For columns A, B, C and data {C=1, A=2}, the row added is [2,
	 * null, 1]. findColumn is 1-based, hence the -1.
	 */
	public static void addRow(CacheResultSet rs, HashMap data) throws Exception {
		Object[] arr = new Object[rs.getColumnCount()];
		Iterator it = data.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			arr[rs.findColumn(key) - 1] = data.get(key);
		}
		rs.addRow(arr);
	}

	public static void rollback(CommonDAO dao) {
		if (dao != null) {
			try {
				dao.rollback();
			} catch (Exception e) {
				
			}
		}
	}

	public static void release(DBAssistant dba) {
		if (dba != null) {
			try {
				dba.close();
			} catch (Exception e) {
			}
		}
	}
	
	public static void release(CommonDAO dao) {
		if (dao != null) {
			try {
				dao.close();
			} catch (Exception e) {
			}
		}
	}

	public static void release(MCommonDAO dao) {
		if (dao != null) {
			try {
				dao.close();
			} catch (Exception e) {
			}
		}
	}

	public static void release(AbstractMCommonDAO dao) {
		if (dao != null) {
			try {
				dao.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Closes the result set before the DAO, each in its own try, so a failure on one still lets
	 * the other close.
	 */
	public static void release(CommonDAO dao, CacheResultSet crs) {
		if (crs != null) {
			try {
				crs.close();
			} catch (Exception e) {
			}
		}
		if (dao != null) {
			try {
				dao.close();
			} catch (Exception e) {
			}
		}
	}

	public static void release(QueryHelper qHelper) {
		try {
			if (qHelper != null && !qHelper.isClosed()) {
				qHelper.close();
			} 
		} catch (Exception e) {
			
		}
	}
	
	public static void release(ResultSet rset) {
		if (rset != null) {
			try {
				rset.close();
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * Groups rows by the value in field: each distinct value gets its own CacheResultSet with the
	 * source's column names, and rows keep their source order within a group. Entries already in
	 * result are appended to, and reading continues from rs's current cursor to its end.
	 */
	public static void split(HashMap result, CacheResultSet rs, String field) throws Exception {
		while (rs.next()) {
			Object key  = rs.getObject(field);
			CacheResultSet rs1 = (CacheResultSet)result.get(key);
			if (rs1 == null) {
				rs1 = copyOnlyFieldName(rs);
				result.put(key, rs1);
			}
			rs1.addRow(rs.getObjectArr());
		}
	}
	/**
	 * Applies the same grouping to a list of HashMap rows, which are first loaded into a temporary
	 * CacheResultSet. Column names come from the first map's keys in its iteration order, so later
	 * maps may only use keys that appear in the first one. An empty list leaves result unchanged.
	 */
	public static void split(HashMap result, List list, String field) throws Exception {
		int size = list.size();
		if (size == 0) {
			return;
		}
		HashMap m = (HashMap)list.get(0);
		Iterator itor = m.keySet().iterator();
		int index = 0;
		String[] colNames = new String[m.keySet().size()];
		while (itor.hasNext()) {
			colNames[index++] = itor.next().toString();
		}
		CacheResultSet rs = new CacheResultSet(colNames, new ArrayList());
		for (int i = 0; i < size; i++) {
			addRow(rs, (HashMap)list.get(i));
		}
		
		while (rs.next()) {
			Object key  = rs.getObject(field);
			CacheResultSet rs1 = (CacheResultSet)result.get(key);
			if (rs1 == null) {
				rs1 = copyOnlyFieldName(rs);
				result.put(key, rs1);
			}
			rs1.addRow(rs.getObjectArr());
		}
	}
	/**
	 * Moves rows whose field equals compValue out of rs into a new result set with the same
	 * columns. The test uses equals, so a non-String value never matches.
	 */
	public static CacheResultSet filter(CacheResultSet rs, String field, String compValue) throws Exception {
		CacheResultSet rs1 = copyOnlyFieldName(rs);
		rs.initRow();
		// The cursor is reset first so the whole set is scanned. After a match the row is removed
		// and next() is not called, so the same cursor position is read again; only a non-match
		// advances. The loop ends when next() returns false or any exception is thrown, and the
		// rows collected so far are returned.
		if (rs.next()) try {
			while (true) {
				Object key = rs.getObject(field);
				if (key != null && key.equals(compValue)) {
					rs1.addRow(rs.getObjectArr());
					rs.removeRow();
				} else {
					if (rs.next() == false) break;
				}
			}
		} catch (Exception e) {
		}
		return rs1;
	}

	/**
	 * Builds an empty result set whose column names match rs; no rows or cursor state are carried
	 * over.
	 */
	public static CacheResultSet copyOnlyFieldName(CacheResultSet rs) throws Exception {
		String[] fieldNames = new String[rs.getColumnCount()];
		for (int i = 0; i < fieldNames.length; i++) {
			fieldNames[i] = rs.getColumnName(i + 1);
		}
		CacheResultSet rs1 = new CacheResultSet(fieldNames, new ArrayList());
		return rs1;
	}

	/**
	 * Appends the extra names after the existing columns: columns A, B, C plus {"X","Y"} give A,
	 * B, C, X, Y, with no rows.
	 */
	public static CacheResultSet copyOnlyFieldNameAddColumn(CacheResultSet rs,String[] columnName1 ) throws Exception {
		int col = rs.getColumnCount();
		int addCol = columnName1.length;
		String[] fieldNames = new String[col+addCol];
		int index = 0;
		for (int i = 0; i < col; i++) {
			fieldNames[index] = rs.getColumnName(i + 1);
			index++;
		}
		for (int i=0;i<addCol;i++){
			fieldNames[index] = columnName1[i];
			index++;
		}
		CacheResultSet rs1 = new CacheResultSet(fieldNames, new ArrayList());
		return rs1;
	}
	
	public static void release(CacheResultSet crset) {
		if (crset != null) {
			try {
				crset.close();
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * Closes the result set before the helper; the helper is closed only while it is not already
	 * closed.
	 */
	public static void release(QueryHelper qHelper, ResultSet rset) {
		if (rset != null) {
			try {
				rset.close();
			} catch (Exception e) {
				
			}
		}
		try {
			if (qHelper != null && !qHelper.isClosed()) {
				qHelper.close();
			} 
		} catch (Exception e) {
			
		}
	}

	/**
	 * Closes the connection before the helper, and ignores each failure separately.
	 */
	public static void release(QueryHelper qHelper, Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				
			}
		}
		try {
			if (qHelper != null && !qHelper.isClosed()) {
				qHelper.close();
			} 
		} catch (Exception e) {
			
		}
	}

	/**
	 * Closes the result set, then the connection, then the helper, each in its own try so one
	 * failure does not stop the rest.
	 */
	public static void release(QueryHelper qHelper, ResultSet rset, Connection conn) {
		if (rset != null) {
			try {
				rset.close();
			} catch (Exception e) {
				
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				
			}
		}
		try {
			if (qHelper != null && !qHelper.isClosed()) {
				qHelper.close();
			} 
		} catch (Exception e) {
			
		}
	}

	/**
	 * Reads only the row after the current cursor position, and returns null when there is no such
	 * row.
	 */
	public static HashMap cacheResultSet2HashMap(CacheResultSet crset) throws Exception {
		  HashMap conversionMap = null;
		  if (crset.next()) {
			  conversionMap = (HashMap)crset.getMap();
		  }
		  return conversionMap;
	  }

	/**
	 * Each remaining row becomes a HashMap from getMap. With no rows the result is an empty list,
	 * not null.
	 */
	public static List cacheResultSet2List(CacheResultSet crset) throws Exception {
		List returnList = new ArrayList();
		HashMap conversionMap = null;
		while (crset.next()) {
			  conversionMap = (HashMap)crset.getMap();
			  returnList.add(conversionMap);
		}
		return returnList;
	  }
	
	/**
	 * Copies references in array order; a null array throws NullPointerException at length.
	 */
	public static List hashMapArray2List(HashMap[] hashArray) throws Exception {
		List returnList = new ArrayList();
		int size = hashArray.length;
		for (int i =0;i < size; i++) {
			returnList.add(hashArray[i]);
		}
		return returnList;
	}

	/**
	 * Runs the named query key with optional extras from inHash. Returns a map holding RETURN_LIST
	 * (row maps) and TOTAL_COUNT (the unpaged row count as a string, "0" if the count query
	 * returns no row). oParam binds both the count and the data query, and the paged path also
	 * writes FROM_PAGE and TO_PAGE back into inHash.
	 */
	public static HashMap findObjs(String key, HashMap inHash, Object[] oParam) throws Exception {
		String  totalRowCount = "0";
		CacheResultSet crset = null;
		ResourceDAO resourceDAO = null;
		HashMap returnHash = null;
		try {
			resourceDAO = new ResourceDAO();
			List dataList = new ArrayList();
			returnHash = new HashMap();
//			sql조합 1st(조건 치환)--------------------------------------------------------------------------
			String sql = QueryService.getInstance().getSQL(key);
			// CONDITION is appended as raw SQL text. REPLACE_SQL then swaps text, and replaceAll
			// reads FROM_SQL as a regular expression, so characters such as '.' or '(' act as
			// regex syntax. The swap is skipped when StringHelper.isNull reports either value.
			sql += " "+ StringHelper.evl(inHash.get("CONDITION"), "");
			if(inHash.get("REPLACE_SQL") != null) {
				HashMap replaceSql = (HashMap)inHash.get("REPLACE_SQL");
				String fromSql = StringHelper.evl(replaceSql.get("FROM_SQL"),"");
				String toSql = StringHelper.evl(replaceSql.get("TO_SQL"),"");
				if(!StringHelper.isNull(fromSql) && !StringHelper.isNull(toSql)) {
					sql = sql.replaceAll(fromSql,toSql);
				}
			}
//			totalRowCount 획득--------------------------------------------------------------------------
			String sqlCount = "select count(*) total_count from (\n"+sql+"\n) sub";
			crset = resourceDAO.executeQuery(key,sqlCount,oParam);
			if (crset.next()) {
				totalRowCount = crset.getString("total_count");
			} 

			// Paging needs both VIEW_PAGE and ROW_COUNT, and rows are numbered from 1: page 3 with
			// 10 rows per page gives FROM_PAGE 21 and TO_PAGE 30.
			if (inHash.get("VIEW_PAGE")!= null && inHash.get("ROW_COUNT")!= null) {
//				Paging처리를 위한 from to 삽입
				sql += " "+ StringHelper.evl(inHash.get("ORDER_BY"), "");
				String viewPage = StringHelper.evl(inHash.get("VIEW_PAGE"),"0");
				String rowCount = StringHelper.evl(inHash.get("ROW_COUNT"),"0");
				int frPage = (StringHelper.parseInt(viewPage)-1)*StringHelper.parseInt(rowCount)+1;
				int toPage = StringHelper.parseInt(viewPage)*StringHelper.parseInt(rowCount);
				inHash.put("FROM_PAGE",new Integer(frPage));
				inHash.put("TO_PAGE",new Integer(toPage));
				String baseSQL = QueryService.getInstance().getSQL("DBHelper.findObjs.commonSelect");
				// The first {SQL} in the commonSelect template is replaced by the query, and
				// replaceFirst treats '$' and '\' in that text specially. The page bounds are
				// bound after oParam, so the template's two extra placeholders must follow the
				// query's own.
				String temp = baseSQL.replaceFirst("\\{SQL\\}",sql);
				sql = temp;
				Object[] paramPlus = new Object[oParam.length+2];
				System.arraycopy(oParam, 0, paramPlus, 0, oParam.length);
				paramPlus[oParam.length] = new Integer(frPage);
				paramPlus[oParam.length+1] = new Integer(toPage);
				crset = resourceDAO.executeQuery(key,sql,paramPlus);
			} else {
				sql += " "+ StringHelper.evl(inHash.get("ORDER_BY"), "");
				crset = resourceDAO.executeQuery(key,sql,oParam);
			}
			
			dataList = DBHelper.cacheResultSet2List(crset);
			returnHash.put("RETURN_LIST",dataList);
			returnHash.put("TOTAL_COUNT",totalRowCount);
		} catch (Exception e) {
			throw e;
		} finally {
			// Releases the DAO and whichever result set crset last held, whether or not a query
			// failed.
			DBHelper.release(resourceDAO, crset);
		}
		return returnHash;
	}
	
	/**
	 * Each of these three overloads opens its own ResourceDAO, delegates to the matching CommonDAO
	 * overload and closes the DAO in finally. The caller therefore receives the CacheResultSet
	 * after its DAO is already closed.
	 */
	public static CacheResultSet findObjs(String queryKey, HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		try {
			resourceDAO = new ResourceDAO();
			return findObjs(resourceDAO, queryKey, inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	public static CacheResultSet findObjs(String queryKey, String sql, HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		try {
			resourceDAO = new ResourceDAO();
			return findObjs(resourceDAO, queryKey, sql, inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	public static CacheResultSet findObjs(String queryKey, String sql, Object[] params) throws Exception {
		ResourceDAO resourceDAO = null;
		try {
			resourceDAO = new ResourceDAO();
			return findObjs(resourceDAO, queryKey, sql, params);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	/**
	 * These pass straight through to CommonDAO.executeQuery; the caller owns the DAO and its
	 * closing.
	 */
	public static CacheResultSet findObjs(CommonDAO commonDAO, String queryKey, HashMap inHash) throws Exception {
		return commonDAO.executeQuery(queryKey, inHash);
    }
	public static CacheResultSet findObjs(CommonDAO commonDAO, String queryKey, String sql, HashMap inHash) throws Exception {
		return commonDAO.executeQuery(queryKey, sql, inHash);
    }
	public static CacheResultSet findObjs(CommonDAO commonDAO, String queryKey, String sql, Object[] params) throws Exception {
		return commonDAO.executeQuery(queryKey, sql, params);
    }
}
