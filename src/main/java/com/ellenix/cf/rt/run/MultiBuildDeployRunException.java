/*
 * Holds either one failed deploy id or a list of them, by constructor, and getMessage returns the
 * message prefixed with that id or list.
 */
package com.ellenix.cf.rt.run;

import java.math.BigDecimal;
import java.util.ArrayList;

public class MultiBuildDeployRunException extends Exception {
	
    String detailMessage = null;
    BigDecimal deployId = null;
    ArrayList deployIdList = null;
    
    public MultiBuildDeployRunException(BigDecimal instId, BigDecimal deployId, Exception e) {
    	super(e.getMessage());
    	this.deployId = deployId;
    	// For example deploy id 7 and cause message "timeout" give "[ DEPLOY_ID : 7 ] : timeout".
    	detailMessage = "[ DEPLOY_ID : " + deployId + " ] : " + e.getMessage();
    }
    
    public MultiBuildDeployRunException(ArrayList deployId, String msg ) {
    	super(msg);    	
    	this.deployIdList = deployId;
    	detailMessage = "[ DEPLOY_ID_LIST : " + deployId.toString() + " ] : " + msg;
    }	       	
    
    @Override
    public String getMessage() {
    	return detailMessage;
    }

	/**
	 * Null when built from a list, just as getDeployList is null when built from a single id.
	 */
	public BigDecimal getDeployId() {
		return deployId;
	}
	
	public ArrayList getDeployList() {
		return deployIdList;
	}
}
