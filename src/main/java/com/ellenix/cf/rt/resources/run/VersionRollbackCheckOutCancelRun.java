package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.util.DBHelper;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * The check-out cancel that VersionRollbackRun runs for a resource whose last check-out is still
 * open, before it removes the version:
 * - it works inside the rollback's transaction (no commit or rollback of its own), so a failed
 *   bean is rolled back whole by VersionRollbackRun;
 * - it keeps the resource in the instance's deploys, as CheckOutCancelStopRun does: VersionRollbackRun.updateVersion4Deploy
 *   points them at the restored version, or removes them when no earlier check-in exists;
 * - access is the rollback's right (CHECK_IN).
 */
public class VersionRollbackCheckOutCancelRun extends CheckOutCancelStopRun {

	public VersionRollbackCheckOutCancelRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);
	}

	@Override
	public HashMap[] run(ResourceDAO resourceDAO, String[] resIds) throws Exception {
		try {
			// Runs with the rollback's own DAO. Per the class rule nothing commits here, so a
			// failure goes back with VersionRollbackRun's transaction.
			return run(true, resourceDAO, resIds);
		} finally {
			// Released even when the run throws, so the history DAO is not held past this call.
			DBHelper.release(historyDAONoTransaction);
		}
	}

	@Override
	protected boolean checkAccess(AuthHelper helper) throws Exception {
		// The right asked is CHECK_IN, the rollback's, not the check-out cancel's.
		return helper.isAccessable("CHECK_IN");
	}
}
