/*
 * Removes the impact mappings between an instance and the given resources by building one RES_ID
 * and INST_ID row per resource and passing them to ResourceRunner. Errors become a failed result.
 */
package com.ellenix.cf.plugin.interfaces.impact;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;

import java.util.ArrayList;
import java.util.HashMap;

import jspeed.base.util.StringHelper;

public class DeleteImpactToInstanceCommand extends AbstractBaseCommand {
	public static final String RCS_ID = "$Id: $";
	private static final long serialVersionUID = -6215364408665127693L;

	public void process() {
		try {
			HashMap paramHash = getTransferObject();
			String userId= (String)getValue("USER_ID");
			String instId = (String)getValue("INST_ID");			
			String[] resourceList = (String[])getValue("RES_LIST");
			
			// Always passed as null to the cancel call.
			String taskId=null;
			
			ArrayList gridList = new ArrayList();

			// RES_LIST must be a String array here; a null array throws and is reported as a
			// failure.
			for(String resId:resourceList){
				HashMap inputHash = new HashMap();
				inputHash.put("RES_ID", resId);
				inputHash.put("INST_ID", instId);
				gridList.add(inputHash);	
			}

			// An empty array skips the cancel but still reports success.
			if (gridList.size()>0){
			String locale  = StringHelper.evl(getValue("LANG_TYPE"),ICFConstants.LOCALE);
			// Replaces the original RES_LIST in the transfer map with the row list before it is
			// passed on.
			paramHash.put("RES_LIST", gridList);
			ResourceRunner.getInstance().cancelMappingImpactCR(instId, taskId,userId, locale, paramHash);
			}

			setResult(true, "Sucess", null);
			
			} catch (Exception e) {
				setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
				ExceptionHandler.handleException(e);
			}

	}
}
