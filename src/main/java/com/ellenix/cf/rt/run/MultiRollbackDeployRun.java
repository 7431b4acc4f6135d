/*
 * The constructor marks the shared inHash with IS_ROLLBACK=Y after the parent constructor runs,
 * and initChild builds one rollback run per deployList entry, giving each the same DBAssistant and
 * this object as parent.
 */
package com.ellenix.cf.rt.run;

import java.math.BigDecimal;
import java.util.HashMap;

import jspeed.base.query.DBAssistant;

/**
 * 배포그룹의 각 배포를 롤백 배포로 수행하는 MultiBuildDeployRun.
 * 
 */
public class MultiRollbackDeployRun extends MultiBuildDeployRun {

	public static final String RCS_ID = "$Id: $";
	
	public MultiRollbackDeployRun(BigDecimal groupId, BigDecimal userId, String sysType) throws Exception {
		super(groupId, userId, sysType);
		inHash.put("IS_ROLLBACK", "Y");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void initChild() throws Exception {
		try {
			DBAssistant db = deployGroupDAO.getDBAssistant();
			runs = new RollbackDeployRun[deployList.size()];
			for (int i = 0; i < deployList.size(); i++) {
				// This local inHash shadows the field, so ids come from the per-deploy entry
				// rather than the group-level map.
				HashMap inHash = (HashMap) deployList.get(i);
				runs[i] = RunClassFactory.getInstance().getRollbackDeployRun();
				runs[i].initMerge(this, db, (BigDecimal)inHash.get("DEPLOY_GROUP_ID"), (BigDecimal)inHash.get("INST_ID"), (BigDecimal)inHash.get("DEPLOY_ID"), userId, (String)inHash.get("SYS_TYPE"));
			}
		} catch(Exception e) {
			throw e;
		}
	}
}
