/*
 * Maps a list of selected resources into the impact map of one instance. The step type stored with
 * the mapping comes from the workflow engine or, when the external workflow option is on, from
 * project info with DEV as default.
 */
package com.ellenix.cf.plugin.interfaces.impact;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.project.ProjectInstManager;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.cf.web.services.ResourceService;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.express.util.DateUtil;
import com.itplus.wf.work.WorkService;

import java.util.HashMap;
import java.util.List;

import jspeed.base.util.StringHelper;

public class AddImpactToInstanceCommand extends AbstractBaseCommand {
	public static final String RCS_ID = "$Id: $";
	private static final long serialVersionUID = -6215364408665127693L;

	public void process() {
		try {
			getTransferObject();
			String userId= (String)getValue("USER_ID");
			String instId = (String)getValue("INST_ID");
			List resourceList = (List)getValue("RES_LIST");

			// Falls back to ICFConstants.LOCALE when LANG_TYPE has no value.
			String locale  = StringHelper.evl(getValue("LANG_TYPE"),ICFConstants.LOCALE);
			
			// A null or empty RES_LIST skips the mapping, yet the command still reports success.
			if (resourceList!=null && resourceList.size()>0){
				HashMap inputHash = new HashMap();				
				// Every list element must be a String, or the array copy throws and the command
				// fails.
				inputHash.put("SELECT_LIST",(String[])resourceList.toArray(new String[resourceList.size()]));
				inputHash.put("UPD_DT",  DateUtil.getCurrentTime());
				inputHash.put("USER_ID", userId);
				inputHash.put("INST_ID", instId);
				inputHash.put("LANG", locale);
				
				// Any value other than "Y", unset included, reads STEP_TYPE from the activity
				// model of the workflow item, so INST_ID must parse as an int.
				if(!"Y".equals(CodeServiceUtil.findCode("CF_OPTIONS", "EXT_WF_USE_YN"))) {
					inputHash.put("STEP_TYPE", WorkService.getInstance().findWorkItemByInstId(Integer.parseInt(instId)).getActModel().getAttribute("STEP_TYPE"));
				} else { 
					HashMap prjMap = new ProjectInstManager().getProjectInfo(inputHash);
					// Uses DEV when there is no project info or its STEP is empty.
					inputHash.put("STEP_TYPE", prjMap == null ? "DEV" :StringHelper.evl(prjMap.get("STEP"),"DEV"));				
				}
				
				ResourceService.getInstance().mappingSelectedResourceToInstanceIntoImpactMap(inputHash);
			}
			setResult(true, "Sucess", null);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
			}

	}
}
