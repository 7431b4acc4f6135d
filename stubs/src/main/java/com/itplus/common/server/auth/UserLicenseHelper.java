// Stand-in for the itplus framework's user-licence check: it stays in force and refuses, as no licence can be had here.
package com.itplus.common.server.auth;

import jspeed.base.log.LogService;

/**
 * The user-licence check. No licence exists for this build and none can be made, so every check
 * reports that the licence is missing.
 */
public class UserLicenseHelper {

	/** Always false: no user licence is installed, so no user count is permitted. */
	public static boolean checkMaxUserCount(int userCount) {
		LogService.getInstance().getLogger().println(1, "User licence check failed: no user licence is installed.");
		return false;
	}
}
