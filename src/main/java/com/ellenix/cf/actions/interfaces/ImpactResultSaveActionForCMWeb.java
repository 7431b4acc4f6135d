/*
 * Records an impact result for an instance, user, step and save time through ImpactMapMgr without
 * touching any file. Missing keys become empty strings, and RESULT is set to "success".
 */
package com.ellenix.cf.actions.interfaces;

import com.ellenix.cf.actions.CFAction;
import com.ellenix.cf.rt.interfaces.cm.ImpactMapMgr;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;

import jspeed.base.util.StringHelper;

public class ImpactResultSaveActionForCMWeb extends CFAction {

	public HashMap execute(HashMap inHash) throws Exception {
		HashMap outputHash = new HashMap();
		try {
			String instId = StringHelper.evl(inHash.get("INST_ID"), "");
			String userId = StringHelper.evl(inHash.get("USER_ID"), "");
			String stepType = StringHelper.evl(inHash.get("STEP_TYPE"), "");
			String saveTime =StringHelper.evl(inHash.get("SAVE_TIME"), "");
			ImpactMapMgr.getInstance().saveIWFile(instId, userId, stepType, saveTime);
			genOutputHash(outputHash, getReturnMessage(RESULT, "success"), RESULT);
        }catch (Exception e) { 
        	ExceptionHandler.handleException(e);
			throw e;
		} 
		return outputHash;
	}

}
