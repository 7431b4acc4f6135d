/*
 * Lists check-outs either for explicit resource IDs or for projects, folders and files. RES_IDS
 * takes precedence; otherwise each of PJT_LIST, FOLDER_LIST and FILE_LIST is added only when it is
 * non-empty. When no criterion was added, the query is skipped and an empty list is returned as
 * success. Otherwise EXCLUDE_USER_ID is attached and the plugin manager's check-out list becomes
 * the result.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.plugin.PluginManager;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResourceCheckoutListCommand extends AbstractBaseCommand {
    public static final String RCS_ID = "$Id: $";
	private static final long serialVersionUID = -6379996790838294091L;

	public void process() {
		
		List<HashMap> checkOutList = new ArrayList<HashMap>();
        
        try {
        	HashMap inHash = new HashMap();

        	// When RES_IDS is absent, the three other lists are read and sized directly, so each
        	// must be present; a missing one throws and ends in the failure branch.
        	if(getValue("RES_IDS") != null){
            	inHash.put("RES_IDS", (java.util.List)getValue("RES_IDS"));
        	}else{
            	if(((java.util.List)getValue("PJT_LIST")).size() > 0){
            		inHash.put("PJT_LIST", (java.util.List)getValue("PJT_LIST"));            		
            	}
            	if(((java.util.List)getValue("FOLDER_LIST")).size() > 0){
            		inHash.put("FOLDER_LIST", (java.util.List)getValue("FOLDER_LIST"));            		
            	}
            	if(((java.util.List)getValue("FILE_LIST")).size() > 0){
            		inHash.put("FILE_LIST", (java.util.List)getValue("FILE_LIST"));            		
            	}
        	}
        	
        	// get checkoutList List
        	if (!inHash.isEmpty()) {
        		// put "EXCLUDE_USER_ID" for exclude Checkout data.
                inHash.put("EXCLUDE_USER_ID", getValue("EXCLUDE_USER_ID"));
        		checkOutList = PluginManager.getInstance().checkoutList(inHash);
        	}
        	
        	setResult(true, "Success", checkOutList);
        	
        } catch (Exception e) {
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
		    ExceptionHandler.handleException(e);
        }
    }
}
