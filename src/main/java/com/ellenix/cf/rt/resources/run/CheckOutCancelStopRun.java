package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.rt.resources.type.UserActionType;

import java.math.BigDecimal;

/**
 * Stop variant of the check-out cancel, used by MapCRResStopRun. Like that run, it leaves the
 * instance's side in place: the resources are not taken out of the instance's deploys (and no
 * deploy left empty is removed). The cancel itself (state, pending logs, unlock, history) and the
 * after-scripts run as in CheckOutCancelRun.
 */
public class CheckOutCancelStopRun extends CheckOutCancelRun {

	public CheckOutCancelStopRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);
	}

	public CheckOutCancelStopRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale, Boolean authCheck) throws Exception {
		super(instId, taskId, userId, locale, authCheck);
	}

	/**
	 * Replaces the parent's end step. It runs the "N" scripts, frees related auto-locks and
	 * records the cancel as the last action, without touching deploys.
	 */
	@Override
	protected void onEndCheckOutCancel() throws Exception {
		executeScript("N");
		unLockRelateResAutoLock();
		// A null or empty modelResIds skips the last-action update.
		if (modelResIds != null && modelResIds.length > 0) {
			updateLastActionModelRes(resourceDAO, resourceMgr, modelResIds, UserActionType.CANCEL_CHKOUT.getValue());
		}
	}
}
