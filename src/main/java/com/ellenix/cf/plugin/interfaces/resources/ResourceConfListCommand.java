/*
 * Returns the configuration resources of one instance for one user. USER_ID and INST_ID are put
 * into a map and sent to the check-out/in request manager's lookup, whose list becomes the success
 * result. Any exception is logged first and then reported as a failure with a front-end message.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.resources.conf.CheckOutInReqMgr;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResourceConfListCommand extends AbstractBaseCommand {
    public static final String RCS_ID = "$Id: $";

	private static final long serialVersionUID = -6215364408665127693L;

	public void process() {
        try {
        	String userId = (String)getValue("USER_ID");
        	String instId = (String)getValue("INST_ID");
        	
        	this.setResult(true, "Success", getResourceConfList(userId, instId));
        	
        } catch (Exception e) {
        	ExceptionHandler.handleException(e);
            this.setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);		    
        }
    }
    
    /**
     * Builds the INST_ID/USER_ID map and replaces the initial empty list with the lookup's result.
     * Exceptions are rethrown unchanged to process.
     */
    private List getResourceConfList(String userId, String instId) throws Exception {
    	List result = new ArrayList();
    	
    	try {
        	HashMap input = new HashMap();
	        input.put("INST_ID", instId);
	        input.put("USER_ID", userId);
	        result = CheckOutInReqMgr.getInstance().findConfResourceListByInstIdNWriter(input);
        }catch(Exception e) {
        	throw e;
        }
        
        return result;
    }
}
