/*
 * Reads the impact map entries of the instance named by INST_ID through ImpactMapMgr and returns
 * them as the success data; any exception is logged and turned into a failed result with a
 * front-end message.
 */
package com.ellenix.cf.plugin.interfaces.impact;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.interfaces.cm.ImpactMapMgr;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;

public class ImpactListCommand extends AbstractBaseCommand {
	public static final String RCS_ID = "$Id: $";

	private static final long serialVersionUID = -6215364408665127693L;

	public void process() {
		try {
			String instId=(String)getValue("INST_ID");
			
			HashMap inHash = new HashMap();
			inHash.put("INST_ID", instId);

			setResult(true, "Success", ImpactMapMgr.getInstance().getImpactMapForSelect(inHash));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);			
			setResult(false,ExceptionHandler.getErrorMessage4Front(e, ""),null);
			}
		}
}
