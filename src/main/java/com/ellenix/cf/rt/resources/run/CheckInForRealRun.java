/*
 * Specializes the check-in run so that each resource is written through the adaptor's
 * checkInForReal call and marked COMPLETE with the run's upload time. Validation does no
 * comparison: it stamps the bean with a fresh checksum of its source and accepts it, and access
 * checks always pass. Post-commit work, script execution, copying to test, instance deletion and
 * version-view insertion are left empty.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.resources.IResourceAdaptor;

import java.math.BigDecimal;
import java.util.HashMap;

public class CheckInForRealRun extends CheckInRun {

	public static final String RCS_ID = "$Id: $";

	public CheckInForRealRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId,
			String locale) throws Exception {
		super(instId, taskId, userId, locale);
	}

	protected void onEndCheckIn(String[] resIds) throws Exception {
	}

	protected HashMap checkInRepo(IResourceAdaptor adaptor, HashMap inHash)
			throws Exception {
		// The repository write goes to the adaptor's real check-in, using the DAO held by the
		// superclass; its result map is returned unchanged.
		return adaptor.checkInForReal(resourceDAO, inHash);
	}

	protected HashMap getCanCheckInList(String[] checkInResIds)
			throws Exception {
		// An empty map is returned, so no candidate resources come from this step.
		HashMap checkInList = new HashMap();
		return checkInList;
	}

	protected void updateCheckInResourceToInstance(ResourceBean bean)
			throws Exception {
		HashMap temp = bean.toHashMap();
		temp.put("COMPLETE_TYPE", "COMPLETE");
		// uploadDt is read from the inherited field when this hook is called.
		temp.put("UPLOAD_DT", uploadDt);
		resourceMgr.updateCompleteType(resourceDAO, temp);
	}

	protected void copySrcToTest(ResourceBean bean) throws Exception {
	}

	protected boolean checkCheckIn(HashMap developResMap, ResourceBean bean)
			throws Exception {
		checkCheckSum(bean);
		return true;
	}
	
	protected void checkCheckSum(ResourceBean bean) throws Exception {
		// The checksum is recomputed from the bean's current source bytes and stored on the bean
		// before it is accepted.
		String currentVersionValue = FileManager.getChecksumValue(bean
				.getSource());
		bean.setCheckSum(currentVersionValue);
	}

	protected void updateNotifyToCM(ResourceBean bean) throws Exception {
		addDeleteResource.notifyToCM(resourceDAO.getDBAssistant(), bean);
	}

	protected void deleteSelectedGtoResourceAtInstance(String resId)
			throws Exception {
	}

	protected boolean checkAccess(com.ellenix.cf.auth.AuthHelper helper)
			throws Exception {
		return true;
	}

	protected void onEndAfterCommit(String[] resIds) {
	}

	protected void executeScript(String beforeYn, ResourceBean bean)
			throws Exception {
	}
	
	protected void insertVersionView(ResourceBean bean) throws Exception{
		
	}

}
