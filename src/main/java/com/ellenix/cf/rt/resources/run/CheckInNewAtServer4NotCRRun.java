/*
 * Variant of the new-resource server check-in that accepts every bean without access or check-in
 * validation and leaves instance updates, deploy version updates and post-commit work empty. Its
 * real work is adding a new resource: it computes a checksum from the source, stores the resource
 * and records its id in resIds. On failure, the bean carries an error code and message, and any
 * resource already given an id is deleted.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.util.ExceptionHandler;

import java.math.BigDecimal;
import java.util.HashMap;

public class CheckInNewAtServer4NotCRRun extends CheckInNewAtServerRun {

	public static final String RCS_ID = "$Id: $";

	public CheckInNewAtServer4NotCRRun(BigDecimal instId, BigDecimal taskId,
			BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);
	}

	protected boolean checkAccess(AuthHelper helper) throws Exception {
		return true;
	}

	protected boolean checkCheckIn(HashMap developResMap, ResourceBean bean)
			throws Exception {
		return true;
	}

	protected void updateCheckInResourceToInstance(ResourceBean bean)
			throws Exception {
	}

	protected void updateVersion4Deploy(String[] checkInResIds)
			throws Exception {
	}

	protected void onEndAfterCommit(String[] resIds) {
	}

	protected boolean addNewResource(ResourceBean bean) throws Exception {
		try {
			bean.setCheckSum(FileManager.getChecksumValue(bean.getSource()));
			addDeleteResource.addResource(resourceDAO, bean);
			resIds.add(bean.getResId());
			return true;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);

			bean.setErrCode(ResourceBean.ERR_NEW_RESOURCE);
			bean.setMessage(e.getMessage());
			// Deletion is attempted only when the bean has a non-empty id; a null or empty id
			// leaves nothing to remove.
			if (bean.getResId() != null && !"".equals(bean.getResId())) {
				addDeleteResource.delete(resourceDAO, bean);
			}
			return false;
		}
	}

}
