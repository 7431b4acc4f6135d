/*
 * Lists the child resources under another repository URL. It copies the inputs, with defaults,
 * into a fresh map, runs a named DAO query with it and converts the cached result set to a list
 * for the result. A query failure yields a failure result.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.express.server.dao.MCommonDAOSingle;

import java.util.HashMap;

import jspeed.base.util.StringHelper;

public class ChildResourceListByOtherRepUrlCommand extends AbstractBaseCommand {
	private static final long serialVersionUID = 1L;

	public void process() {
		HashMap inHash = new HashMap();
		inHash.put("USER_ID", getValue("USER_ID"));
		// SYNC_VERSION is sent as VERSION_TYPE and defaults to "D", OTHER_REP_URL defaults to the
		// empty string, and IS_DIR defaults to "Y".
		inHash.put("VERSION_TYPE", StringHelper.evl(getValue("SYNC_VERSION"), "D"));
		inHash.put("OTHER_REP_URL", StringHelper.evl(getValue("OTHER_REP_URL"), ""));
		inHash.put("IS_DIR", StringHelper.evl(getValue("IS_DIR"), "Y"));
		
		try {
			MCommonDAOSingle dao = new MCommonDAOSingle();
			setResult(true, "Success", DBHelper.cacheResultSet2List(
					dao.executeQuery("com.ellenix.cf.plugin.interfaces.resources.ChildResourceListByOtherRepUrlCommand.findChildResource", inHash)
					));
		} catch (Exception e) {
			setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
		}
	}
}
