/*
 * Handles a check-out request by reading the user, instance, lock flag, version type, resource IDs
 * and language from the command values. It asks the plugin manager to check the resources out and
 * stores its return as the result. It then queries the check-out list for the same resource IDs
 * and sets CONCURRENT_CHECKOUT to "Y" when any entry belongs to a different user. Any exception
 * turns the result into a failure carrying a front-end error message.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.plugin.PluginManager;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jspeed.base.util.StringHelper;

/**
 * Check-out
 */
public class CheckOutCommand extends AbstractBaseCommand {
    public static final String RCS_ID = "$Id: CheckOutCommand.java,v 1.14 2018/08/01 00:02:29 devuser Exp $";
	private static final long serialVersionUID = -6379996790838294091L;

	public void process() {
        try {
        	String userId = (String)getValue("USER_ID");
        	String isLock = (String)getValue("IS_LOCK");
        	String instId = (String)getValue("INST_ID");
        	String versionType = (String)getValue("VERSION_TYPE");
        	String[] resIDs = (String[])getValue("RES_IDS");
        	String locale = StringHelper.evl(getValue("LANG_TYPE"), ICFConstants.LOCALE);
        	// A requested version type "O" is changed to "R" unless the CF_OPTIONS code
        	// MAJOR_VERSION_UP_YN is "Y". For example, with that option set to "N", "O" is checked
        	// out as "R".
        	if("O".equals(versionType) && !"Y".equals(CodeServiceUtil.findCode("CF_OPTIONS","MAJOR_VERSION_UP_YN"))) {
        		versionType = "R";
        	}
        	
        	// The success result is set before the concurrency check, so an exception from the
        	// later list query replaces it with a failure result.
        	setResult(true, "Success", PluginManager.getInstance().checkout(resIDs, instId, userId, versionType, isLock, locale));
        	
        	// 동일한 버전에 대해 여러명이 checkout 하는 경우는 다름 Y로 설정한다.
        	HashMap inHash = new HashMap();
        	inHash.put("RES_IDS", resIDs);
        	List<HashMap> checkOutList = PluginManager.getInstance().checkoutList(inHash);
        	for(HashMap m:checkOutList) {
        		// Each entry's USER_ID is compared with the caller's. The loop stops at the first
        		// other user, and the flag stays unset when every entry is the caller's.
        		if(!userId.equals(m.get("USER_ID").toString())) {
        			setValue("CONCURRENT_CHECKOUT", "Y");
        			break;
        		}
        	}
        	
        } catch (Exception e) {
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
        }
    }
}
