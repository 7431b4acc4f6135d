/*
 * Reads a build log through BuildManager, using the command's transfer values as the lookup input,
 * and returns the log as text; any exception is logged and becomes a failed result with a
 * front-end message.
 */
package com.ellenix.cf.plugin.interfaces.build;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.build.BuildManager;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;

public class BuildLogViewCommand extends AbstractBaseCommand {

	public static final String RCS_ID = "$Id: $";

	public void process() {
		try {
			String strLog = "";
			HashMap returnMap = new BuildManager().findBuildLog(getTransferObject());
			// A missing BUILD_LOG leaves an empty string, not null, as the result data; the bytes
			// are decoded with the platform default charset.
			if (returnMap.get("BUILD_LOG") != null)
				strLog = new String((byte[]) returnMap.get("BUILD_LOG"));
			setResult(true, "Success", strLog);

		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
		}
	}

	public void setFileSource(byte[] source_file) {
		
	}

	public byte[] getFileSource() {
		return null;
	}

}
