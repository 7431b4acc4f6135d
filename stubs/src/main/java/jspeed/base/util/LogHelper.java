// Stand-in for the jspeed framework's LogHelper: writes to the default log (no published source used).
package jspeed.base.util;

import jspeed.base.log.LogService;

public class LogHelper {

	/** Writes msg and the stack trace of e to the default log at level 1 (error). */
	public static void printlnDefaultOut(String msg, Exception e) {
		LogService.getInstance().getLogger().println(1, null, msg, e);
	}
}
