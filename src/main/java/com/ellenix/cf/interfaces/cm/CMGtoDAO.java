/*
 * Data access built on AbstractMCommonDAO, with statements looked up by key in the
 * sqlMapConfigCM.xml map named by getSQLMapConfigName. Each method passes its map to executeUpdate
 * or executeQuery under a fixed key.
 */
package com.ellenix.cf.interfaces.cm;

import com.ellenix.express.server.dao.AbstractMCommonDAO;

import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;

public class CMGtoDAO extends AbstractMCommonDAO {
	public CMGtoDAO() throws Exception {
	}

	public String getSQLMapConfigName() throws Exception {
		return "sqlMapConfigCM.xml";
	}

	public void insertGtoCrMappingList(List list) throws Exception {
		try {
			int size = list.size();
			// For each entry the delete statement runs before the insert, both with the same map.
			// An empty list runs nothing, and a failure is rethrown, so the remaining entries are
			// skipped.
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

	public CacheResultSet getImpactResultListOnDemand(HashMap param)
			throws Exception {
		String queryKey = "CMSP_GTO_getImpactResultListOnDemand";
		return executeQuery(queryKey, param);
	}
	
	
	/**
	 * Queries the impacted resources by depth.
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public CacheResultSet getImpactResourceListByDepth(HashMap param)
			throws Exception {
		String queryKey = "CMSP_IMPACT_getImpactResourceListByDepth";
		return executeQuery(queryKey, param);
	}
}
