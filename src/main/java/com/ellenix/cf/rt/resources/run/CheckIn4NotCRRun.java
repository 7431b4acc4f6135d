/*
 * Check-in variant that skips the access check and leaves the instance update, deploy-version
 * update, script and after-commit hooks empty. Only the checksum check remains, and new resources
 * are added through `addDeleteResource` with their checksum computed from the source.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.util.ExceptionHandler;

import java.math.BigDecimal;
import java.util.HashMap;

public class CheckIn4NotCRRun extends CheckInRun {
	public final static String RCS_ID= "$Id: $";
	public CheckIn4NotCRRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);
	}
	@Override
	protected boolean checkAccess(AuthHelper helper) throws Exception {
		return true;
	}
	@Override
	protected boolean checkCheckIn(HashMap developResMap,ResourceBean bean) throws Exception{
		checkCheckSum(bean);  //CheckSum (Add Resource)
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
	protected void initScript() throws Exception {
	}
	@Override
	protected void executeScript(String beforeYn, ResourceBean bean) throws Exception {
	}
	
	@Override
	protected boolean addNewResource(ResourceBean bean)  throws Exception {
		try{
			bean.setCheckSum(FileManager.getChecksumValue(bean.getSource()));
			addDeleteResource.addResource(resourceDAO, bean);
			resIds.add(bean.getResId());
			return true;
		}catch ( Exception e) {
			ExceptionHandler.handleException(e);
			bean.setErrCode( ResourceBean.ERR_NEW_RESOURCE);
			bean.setMessage( e.getMessage() );
			if (bean.getResId()!=null && !"".equals(bean.getResId())) {
				addDeleteResource.delete(resourceDAO, bean);
			}
			return false;
		} 
	}
}
