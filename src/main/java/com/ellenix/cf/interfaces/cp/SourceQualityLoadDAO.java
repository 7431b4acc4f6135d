/*
 * Runs one quality check-list query on CommonDAO, set up either by default or with a supplied
 * DBAssistant.
 */
package com.ellenix.cf.interfaces.cp;

import java.util.HashMap;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.jdbc.QueryHelper;
import jspeed.base.query.DBAssistant;

/**
 * 소스자가검사를 위한 DAO Class.
 *
 */
public class SourceQualityLoadDAO extends CommonDAO {
	public SourceQualityLoadDAO() throws Exception {
	}

	public SourceQualityLoadDAO(DBAssistant dba) throws Exception {
		super(dba);
	}

	@Override
	public QueryHelper getQueryHelper() throws Exception {
		// The query helper is looked up by the same SQL id that findSourceSelfQualityCheckList
		// uses as its query key, through the dba inherited from CommonDAO.
		return dba.getQueryHelperBySqlId("com.ellenix.site.dao.quality.SourceQualityMgr.findSourceSelfQualityCheckList");
	}

	public CacheResultSet findSourceSelfQualityCheckList(HashMap param) throws Exception {
		String queryKey = "com.ellenix.site.dao.quality.SourceQualityMgr.findSourceSelfQualityCheckList";
		return executeQuery(queryKey, param);
	}
}
