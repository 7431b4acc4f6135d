/*
 * Concrete CommonDAO subclass. Its one addition is getQueryHelper, which resolves a QueryHelper
 * from the fixed SQL id "common.CuserDAO.findByLoginId" through the inherited dba.
 */
package com.ellenix.cf.rt.common;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.QueryHelper;
import jspeed.base.query.DBAssistant;

public class CFCommonDAO extends CommonDAO {

	public CFCommonDAO() throws Exception {
		super();
	}
	
	public CFCommonDAO(DBAssistant dba) throws Exception {
		super(dba);
	}
	
	/**
	 * CF Query Helper
	 */
	public QueryHelper getQueryHelper() throws Exception{
		return this.dba.getQueryHelperBySqlId("common.CuserDAO.findByLoginId");
	}	
	
}
