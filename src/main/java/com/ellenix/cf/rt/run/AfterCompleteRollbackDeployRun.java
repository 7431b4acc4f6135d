/*
 * After the parent's apply-date update, passes each row from findRollbackedMajorVersion, with its
 * RES_ID and NEW_VERSION_ID, to DefaultAdaptor.deleteMajorVersion.
 */
package com.ellenix.cf.rt.run;

import com.ellenix.cf.rt.resources.adaptor.DefaultAdaptor;

import jspeed.base.jdbc.CacheResultSet;

/**
 * 정식버전 이상의 Version을 모두 제거한다.
 * 
 */
public class AfterCompleteRollbackDeployRun extends RollbackDeployRun {
	
	@Override
	protected void updateApplyDt() throws Exception {
		// Runs first, so the deletions happen only when it returns without throwing.
		super.updateApplyDt();
		deleteMajorVersion();
	}
	
	protected void deleteMajorVersion() throws Exception {
		CacheResultSet rs = deployResultDAO.findRollbackedMajorVersion(inHash);
		DefaultAdaptor adapter = new DefaultAdaptor();
		while(rs.next()) {
			adapter.deleteMajorVersion(deployResMapDAO, inHash.get("INST_ID"), userId, rs.getBigDecimal("RES_ID"), rs.getBigDecimal("NEW_VERSION_ID"));
		}
	}
}
