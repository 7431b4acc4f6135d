/*
 * Server-side check-in variant that skips access and check-in checks and the instance, deploy and
 * after-commit hooks. It adds the bean's connection settings for new resources before a file is
 * fetched from the server.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;

import java.math.BigDecimal;
import java.util.HashMap;

public class CheckInAtServer4NotCRRun extends CheckInAtServerRun {
	public CheckInAtServer4NotCRRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);
	}
	@Override
	protected boolean checkAccess(AuthHelper helper) throws Exception {
		return true;
	}
	@Override
	protected boolean checkCheckIn(HashMap developResMap,ResourceBean bean) throws Exception{
		return true;
	}
	@Override
	protected void updateCheckInResourceToInstance(ResourceBean bean)
			throws Exception {
	}
	@Override
	protected void updateVersion4Deploy(String[] checkInResIds) throws Exception {
	}
	@Override
	protected void onEndAfterCommit(String[] resIds){
	}
	
	@Override
	protected void copyFileServerToRepository(HashMap bizLocHashMap,ResourceBean bean) throws Exception {
		bizLocHashMap.putAll(bean.getConnectInfoForNew().toHashMap());
		super.copyFileServerToRepository(bizLocHashMap, bean);
	}
}
