/*
 * Removes the selected resources from an instance's configuration map, reading USER_ID, INST_ID
 * and the RES_LIST array from the command values. Only when the list is non-null and non-empty
 * does it pass the check-out/in request manager a map holding SELECT_LIST, the current time as
 * UPD_DT, the user and the instance. A missing or empty list still reports success, and exceptions
 * become a logged failure result.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.resources.conf.CheckOutInReqMgr;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.express.util.DateUtil;

import java.util.HashMap;

import jspeed.base.util.StringHelper;

public class DeleteConfResourcesToInstanceCommand extends AbstractBaseCommand {
    public static final String RCS_ID = "$Id: $";
	private static final long serialVersionUID = 1987366273279706663L;
    byte[] source = null;

    public void process() {
        try {
        	getTransferObject();
        	String userId = (String)getValue("USER_ID");
        	String instId = (String)getValue("INST_ID");
        	String[] resourceList = (String[])getValue("RES_LIST");
        	String locale = StringHelper.evl(getValue("LANG_TYPE"), ICFConstants.LOCALE);

        	String resIds = "";
        	if( resourceList != null && resourceList.length >0){
	        	HashMap inputHash = new HashMap();
	        	inputHash.put("SELECT_LIST", resourceList);
	        	inputHash.put("UPD_DT", DateUtil.getCurrentTime());
	        	inputHash.put("USER_ID", userId);
	        	inputHash.put("INST_ID", instId);

	        	CheckOutInReqMgr.getInstance().deleteSelectedResourceToInstanceIntoConfMap(inputHash);
        	}
            this.setResult(true, "Sucess", null);
        } catch (Exception e) {
            this.setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
            ExceptionHandler.handleException(e);
        }

    }
}
