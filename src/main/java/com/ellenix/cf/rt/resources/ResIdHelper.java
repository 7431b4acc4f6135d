/*
 * Turns arrays or lists of resource ids into SQL text and runs queries over very large id sets in
 * slices. The getCommaResIds overloads join distinct ids with commas. getInConditionCommaResIds
 * builds an IN or NOT IN clause split into groups of at most 1000 literals. The query helpers cut
 * the ids into slices of 50000, query each slice and append every later result to the first
 * CacheResultSet. The helpers that drop duplicates do so with a linear ArrayList.contains check,
 * so their cost grows quadratically with the number of distinct ids.
 */
package com.ellenix.cf.rt.resources;

import com.ellenix.express.server.dao.MCommonDAO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.QueryService;

public class ResIdHelper {

	/**
	 * Keeps the first occurrence of each id as judged by BigDecimal.equals, which also compares
	 * scale, so 1.0 and 1.00 both stay. Each kept id is prefixed with a comma and the leading
	 * comma is then cut off: [3, 3, 5] builds ",3,5" and returns "3,5", and an empty array returns
	 * "".
	 */
	public static String getCommaResIds(BigDecimal[] resIds) {
		String commaResIds = "";
		int resIdSize = resIds.length;
		ArrayList tempList = new ArrayList();
		for (int i = 0 ; i < resIdSize ; i++) {
			if (!tempList.contains(resIds[i])) {
				commaResIds += "," + resIds[i];
				tempList.add(resIds[i]);
			}
		}
		if (commaResIds.length() > 1) {
			commaResIds = commaResIds.substring(1);
		}
		return commaResIds;
	}

	/**
	 * Avoids a leading comma by assigning the first kept id directly instead of trimming
	 * afterwards, so ["a","b","a"] returns "a,b".
	 */
	public static String getCommaResIds(String[] resIds) {
		String commaResIds = "";
		int resIdSize = resIds.length;
		ArrayList tempList = new ArrayList();
		for (int i = 0 ; i < resIdSize ; i++) {
			if (!tempList.contains(resIds[i])) {
				if (commaResIds.equals("")) {
					commaResIds = resIds[i];
				} else {
					commaResIds += "," + resIds[i];
				}
				tempList.add(resIds[i]);
			}
		}
		return commaResIds;
	}

	/**
	 * Same join as the BigDecimal overload, but based on the list elements' toString and equals.
	 */
	public static String getCommaResIds(List resIds) {
		String commaResIds = "";
		int resIdSize = resIds.size();
		ArrayList tempList = new ArrayList();
		for (int i = 0 ; i < resIdSize ; i++) {
			if (!tempList.contains(resIds.get(i))) {
				commaResIds += "," + resIds.get(i);
				tempList.add(resIds.get(i));
			}
		}
		if (commaResIds.length() > 1) {
			commaResIds = commaResIds.substring(1);
		}
		return commaResIds;
	}

	public static String getInConditionCommaResIds(List resIds, String column, boolean addAnd) {
		return getInConditionCommaResIds(resIds, column, addAnd, true);
	}

	/**
	 * In the NOT IN form the groups are joined with AND, so a row is excluded when its id appears
	 * in any group.
	 */
	public static String getNotInConditionCommaResIds(List resIds, String column, boolean addAnd) {
		return getInConditionCommaResIds(resIds, column, addAnd, false);
	}

	/**
	 * Returns text that starts with a newline and an optional AND, followed by a parenthesised
	 * clause such as (col IN (1,2)). Distinct ids are written in groups of at most 1000, joined
	 * with OR for IN and with AND for NOT IN.
	 */
	public static String getInConditionCommaResIds(List resIds, String column, boolean addAnd, boolean isIn) {
		StringBuffer condition = new StringBuffer();
		ArrayList tempList = new ArrayList();
		int resIdSize = resIds.size();
		String inString = "IN";
		String orString = "OR";
		if (!isIn) {
			inString = "NOT IN";
			orString = "AND";
		}
		condition.append("\n ");
		if (addAnd) {
			condition.append("AND ");
		}
		condition.append("(" + column + " " + inString + " (");
		for (int i = 0 ; i < resIdSize ; i++) {
			if (!tempList.contains(resIds.get(i))) {
				// The first element needs no separator and is always written, because tempList
				// starts out empty.
				if (i > 0) {
					// start a new IN list every 1000 distinct ids
					if (tempList.size() % 1000 == 0) {
						condition.append(")\n   " + orString + "  " + column + " " + inString + " (");
					} else {
						condition.append(",");
					}
				}
				condition.append(toSqlLiteral(resIds.get(i)));
				tempList.add(resIds.get(i));
			}
		}
		// An empty input gives (col IN (0)), which keeps the SQL well formed.
		if (tempList.size() == 0) {
			condition.append("0");
		}
		condition.append("))");
		return condition.toString();
	}

	/**
	 * Numbers are written bare, null as NULL, and any other value as a quoted string with each
	 * single quote doubled, so ab'c becomes 'ab''c'.
	 */
	private static String toSqlLiteral(Object value) {
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Number) {
			return value.toString();
		}
		return "'" + value.toString().replace("'", "''") + "'";
	}
	
	
	/**
	 * Runs the query once per slice of at most 50000 ids, with the slice stored as a List in param
	 * under keyName. param is modified and keeps the last slice afterwards. With 120000 ids there
	 * are three queries, for 50000, 50000 and 20000 ids, and an empty array still runs one query
	 * with an empty list.
	 */
	public static CacheResultSet getMQueryCommaIds(MCommonDAO dao, String queryKey, HashMap param, String[] checkResId, String keyName) throws Exception {
		CacheResultSet crs = null;
		int splitIndex = 0;
		int splitSize = 0;
		int totalSize = checkResId.length;
		int leftThings = 0;
		do {
			leftThings = totalSize - splitIndex;
			splitSize = (leftThings < 50000) ? leftThings : 50000;
			// Up to 50000 ids the whole array is wrapped without copying; above that, copyOfRange
			// copies each slice.
			List splitArrayPart1 = (totalSize <= 50000 ) ? Arrays.asList(checkResId) : Arrays.asList(Arrays.copyOfRange(checkResId, splitIndex, splitIndex + splitSize));
			
			splitIndex += splitSize;
			
			param.put(keyName, splitArrayPart1);
			
			// The first result becomes the accumulator, and addAll appends every later result to
			// it.
			if (crs == null) {
				crs = dao.executeQuery(queryKey, param);
			} else {
				crs.addAll(dao.executeQuery(queryKey, param));
			}
		} while(totalSize > splitIndex);
		
		return crs;
	}
	
	/**
	 * Unlike getMQueryCommaIds, this method writes the ids into the SQL text. Each slice becomes
	 * an AND-prefixed IN clause stored under paramName, QueryService builds the SQL from queryKey,
	 * and the query runs with addParams when that is non-null, otherwise with baseParam.
	 */
	public static CacheResultSet getQueryCommaIds(CommonDAO dao, String queryKey, String[] checkResId, String paramName, String inColumnName, Object[] addParams, HashMap baseParam) throws Exception {
		CacheResultSet crs = null;
		int splitIndex = 0;
		int splitSize = 0;
		int totalSize = checkResId.length;
		int leftThings = 0;
		StringBuffer condition = new StringBuffer();
		HashMap dynaMap = new HashMap();
		
		do {
			leftThings = totalSize - splitIndex;
			splitSize = (leftThings < 50000) ? leftThings : 50000;
			List splitArrayPart1 = (totalSize <= 50000 ) ? Arrays.asList(checkResId) : Arrays.asList(Arrays.copyOfRange(checkResId, splitIndex, splitIndex + splitSize));
			splitIndex += splitSize;

			// The buffer and dynaMap are reused across slices, so the buffer is cleared first and
			// the paramName entry is overwritten each time.
			condition.delete(0, condition.length());
			// Inside each 50000-id slice, the clause is further split into OR-joined groups of
			// 1000.
			condition.append(ResIdHelper.getInConditionCommaResIds(splitArrayPart1, inColumnName, true));
			dynaMap.put(paramName, condition.toString());
			
			String sql = QueryService.getInstance().getSQL(queryKey, dynaMap);

			if(addParams != null) {
				if (crs == null) {
					crs = dao.executeQuery(queryKey, sql, addParams);
				} else {
					crs.addAll(dao.executeQuery(queryKey, sql, addParams));
				}
			} else {
				if (crs == null) {
					crs = dao.executeQuery(queryKey, sql, baseParam);
				} else {
					crs.addAll(dao.executeQuery(queryKey, sql, baseParam));
				}
			}
		} while(totalSize > splitIndex);
		
		return crs;
	}
	
	/**
	 * List form of the method above. Slices are subList views rather than copies, so checkResId
	 * must not change structurally while this method runs.
	 */
	public static CacheResultSet getQueryCommaIds(CommonDAO dao, String queryKey, List checkResId, String paramName, String inColumnName, Object[] addParams, HashMap baseParam) throws Exception {
		CacheResultSet crs = null;
		int splitIndex = 0;
		int splitSize = 0;
		int totalSize = checkResId.size();
		int leftThings = 0;
		StringBuffer condition = new StringBuffer();
		HashMap dynaMap = new HashMap();
		
		do {
			leftThings = totalSize - splitIndex;
			splitSize = (leftThings < 50000) ? leftThings : 50000;
			List splitArrayPart1 = (totalSize <= 50000 ) ? checkResId : checkResId.subList(splitIndex, splitIndex + splitSize);
			splitIndex += splitSize;

			condition.delete(0, condition.length());
			condition.append(ResIdHelper.getInConditionCommaResIds(splitArrayPart1, inColumnName, true));
			dynaMap.put(paramName, condition.toString());
			
			String sql = QueryService.getInstance().getSQL(queryKey, dynaMap);

			if(addParams != null) {
				if (crs == null) {
					crs = dao.executeQuery(queryKey, sql, addParams);
				} else {
					crs.addAll(dao.executeQuery(queryKey, sql, addParams));
				}
			} else {
				if (crs == null) {
					crs = dao.executeQuery(queryKey, sql, baseParam);
				} else {
					crs.addAll(dao.executeQuery(queryKey, sql, baseParam));
				}
			}
		} while(totalSize > splitIndex);
		
		return crs;
	}
}
