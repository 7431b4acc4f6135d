/*
 * Deletes the impact mappings for a list of resource ids in one ImpactMapDAO transaction. run
 * reads RES_LIST from the input map, deletes those rows, lets the onEndBeforeCommit hook work on
 * the same connection, commits, and then calls onEndAfterCommit. Any exception rolls back and is
 * rethrown, and the DAO is released in every case.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.interfaces.cm.ImpactMapDAO;
import com.ellenix.cf.util.DBHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import jspeed.base.query.DBAssistant;

public class MapCRImpactResDeleteRun  extends AbstractAccessCheckRun{
	ImpactMapDAO impactMapDAO;

	public MapCRImpactResDeleteRun(BigDecimal instId, BigDecimal taskId,
			BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);
	}

	/**
	 * RES_LIST 의 영향도 매핑을 삭제
	 * @param inHash
	 * @throws Exception
	 */
	public void run(HashMap inHash) throws Exception{
		
		try{
			impactMapDAO = new ImpactMapDAO();
			impactMapDAO.begin();
			List resIdList= (List)inHash.get("RES_LIST");
			impactMapDAO.deleteByPrimaryKey(resIdList);
			// The hook runs before commit, so anything it writes through the shared DBAssistant
			// joins the delete's transaction and is rolled back with it on failure.
			onEndBeforeCommit(impactMapDAO.getDBAssistant(), resIdList, (String)inHash.get("STEP_TYPE"));
			impactMapDAO.commit();
			onEndAfterCommit(resIdList);
		}catch (Exception e) {
			DBHelper.rollback(impactMapDAO);
			throw e;
		}finally{
			DBHelper.release(impactMapDAO);
		}			
	}
	protected void onEndBeforeCommit(DBAssistant dbAssistant, List resIds ,String stepType) throws Exception {
	}
	
	protected void onEndAfterCommit(List resIds)  {
	}

	@Override
	protected boolean checkAccess(AuthHelper helper) throws Exception {
		return helper.isAccessable("IMPACT_LIST_SELECT");
	}

}
