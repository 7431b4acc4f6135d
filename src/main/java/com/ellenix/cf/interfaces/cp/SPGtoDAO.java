/*
 * Data access built on AbstractMCommonDAO and bound to the sqlMapConfigSP.xml statement map; each
 * method passes its parameter map to executeUpdate or executeQuery under a fixed key. The
 * mapping-list and startLog methods use the same keys as CMGtoDAO, but the keys are looked up in
 * this map instead. Two load-list queries pass their result through
 * CFFieldCipherHelper.getCacheResultSet, and the rest return the result of executeQuery as it is.
 */
package com.ellenix.cf.interfaces.cp;

import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.express.server.dao.AbstractMCommonDAO;

import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;

public class SPGtoDAO extends AbstractMCommonDAO {
	public SPGtoDAO() throws Exception {
	}

	public String getSQLMapConfigName() throws Exception {
		return "sqlMapConfigSP.xml";
	}

	public void insertGtoCrMappingList(List list) throws Exception {
		try {
			int size = list.size();
			// The delete statement runs ahead of the insert for each entry, both with the same
			// map. An empty list issues no statements.
			for (int i = 0; i < size; i++) {
				executeUpdate("CMSP_GTO_deleteGtoCrMappingList",
						(HashMap) list.get(i));
				executeUpdate("CMSP_GTO_insertGtoCrMappingList",
						(HashMap) list.get(i));
			}
		} catch (Exception e) {
			throw e;
		}
	}

	// Updates the mapping; inserts it when no row was updated.
	public void startLog(HashMap input) throws Exception {
		int row = executeUpdate("CMSP_GTO_updateGtoCrMapping", input);
		if (row == 0) {
			executeUpdate("CMSP_GTO_insertGtoCrMapping", input);
		}
	}

	public CacheResultSet findSourceSelfQualityLoadListByInstIdNUserId(
			HashMap param) throws Exception {
		String queryKey = "CMSP_GTO_findSourceSelfQualityLoadListByInstIdNUserId";
		return executeQuery(queryKey, param);
	}
	
	/**
	 * 자가점검 요청 결과를 조회한다.
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public CacheResultSet findSourceSelfQualityLoadListByInstId(
			HashMap param) throws Exception {
		String queryKey = "CMSP_GTO_findSourceSelfQualityLoadListByInstId";
		// Unlike findSourceSelfQualityLoadListByInstIdNUserId above, this result goes through
		// CFFieldCipherHelper.getCacheResultSet before it is returned.
		return CFFieldCipherHelper.getCacheResultSet(executeQuery(queryKey, param));
	}

	public CacheResultSet chkSourceQualityByUserId(HashMap param)
			throws Exception {
		String queryKey = "CMSP_GTO_chkSourceQualityByUserId";
		return executeQuery(queryKey, param);
	}

	public CacheResultSet findSourceQualityLoadListByInstId(HashMap param)
			throws Exception {
		String queryKey = "CMSP_GTO_findSourceQualityLoadListByInstId";
		
		// Wrapped the same way as the self-check list by instance id.
		return CFFieldCipherHelper.getCacheResultSet(executeQuery(queryKey, param));
	}
	
	

	public CacheResultSet findSourceQualityLoadListByInstIdNUserId(HashMap param)
			throws Exception {
		String queryKey = "CMSP_GTO_findSourceQualityLoadListByInstIdNUserId";
		// This user-filtered variant returns the rows without the CFFieldCipherHelper step.
		return executeQuery(queryKey, param);
	}

	public CacheResultSet findCodePrismRule(HashMap param) throws Exception {
		String queryKey = "CMSP_GTO_findCodePrismRule";
		return executeQuery(queryKey, param);
	}

	public CacheResultSet getSourceQualityDetail(HashMap param) throws Exception {
		String queryKey = "CMSP_GTO_getSourceQualityDetail";
		return executeQuery(queryKey, param);
	}
	
	/**
	 * 자가점검 요청 상세항목 결과를 조회한다.
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public CacheResultSet getSourceSelfQualityDetail(HashMap param) throws Exception {
		String queryKey = "CMSP_GTO_getSourceSelfQualityDetail";
		return executeQuery(queryKey, param);
	}
	
	public CacheResultSet getSourceQualityFailMessage(HashMap param) throws Exception {
		String queryKey = "CMSP_GTO_getSourceQualityFailMessage";
		return executeQuery(queryKey, param);
	}
	
	public CacheResultSet getSourceQualityFailList(HashMap param) throws Exception {
		String queryKey = "CMSP_GTO_getSourceQualityFailList";
		return executeQuery(queryKey, param);
	}
	
	public CacheResultSet getCpMappingItem(HashMap param) throws Exception {
		String queryKey = "CMSP_GTO_getCpMappingItem";
		return executeQuery(queryKey, param);
	}
}
