/*
 * Loads the repository object for the request and copies its workspace project name into the
 * request when one is set. It then runs the development-version synchronization and returns the
 * resulting rows as RESULT. It also returns CF_OPTIONS as a three-element list: the option name,
 * the type "string", and the current PERMIT_SAME_NAME_RES code value.
 */
package com.ellenix.cf.actions.resources;

import com.ellenix.cf.actions.CFAction;
import com.ellenix.cf.rt.resources.ResourceVersionViewManager;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

public class SynchronizeCheckAction extends CFAction {

	public static final String RCS_ID = "$Id: $";
	
	public HashMap execute(HashMap inHash) throws Exception {
		HashMap outputHash = new HashMap();
		try{
			CacheResultSet crs = CFAppInit.getRepositoryManager().findObj(inHash);
			// Only the first row is read; when there is no row or the name is empty, WS_PRJ_NAME
			// stays as the caller sent it.
			if (crs.next()) {
				if(!StringHelper.isNull(crs.getString("WS_PRJ_NAME"))){
					inHash.put("WS_PRJ_NAME", crs.getString("WS_PRJ_NAME"));
				}
			}
		
			List rs = ResourceVersionViewManager.getInstance().synchronizeByDevVersion(inHash);
			genOutputHash(outputHash, (HashMap[])rs.toArray(new HashMap[rs.size()]), "RESULT");

			ArrayList cfOptions = new ArrayList();
			
			cfOptions.add("PERMIT_SAME_NAME_RES");
			cfOptions.add("string");
			cfOptions.add(CodeServiceUtil.findCode("CF_OPTIONS", "PERMIT_SAME_NAME_RES"));   // SAME NAME PERMIT

			outputHash.put("CF_OPTIONS", cfOptions);
			
			
		} catch (Exception e) {
			// Any failure is logged and replaced by an exception that holds only the front-end
			// message.
			ExceptionHandler.handleException(e);
			throw new Exception(ExceptionHandler.getErrorMessage4Front(e));
		}
		return outputHash;
	}

}
