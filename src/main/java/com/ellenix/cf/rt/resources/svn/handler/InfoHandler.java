/*
 * Appends one HashMap per item reported by an info call, skipping items whose kind is NONE.
 */
package com.ellenix.cf.rt.resources.svn.handler;

import java.util.ArrayList;
import java.util.HashMap;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.wc.ISVNInfoHandler;
import org.tmatesoft.svn.core.wc.SVNInfo;

public class InfoHandler implements ISVNInfoHandler {
	
	private ArrayList infoList = null;
	
	public void handleInfo (SVNInfo info) throws SVNException {
        // Created before the NONE check, so a call that adds nothing still leaves a non-null,
        // empty list.
        if (infoList == null) {
        	infoList = new ArrayList();
        }
        
        HashMap hsInfo = new HashMap();
        hsInfo.clear();
        
        if (info.getKind() == SVNNodeKind.NONE) {
        	return;
        }
        
        if (info.getKind() == SVNNodeKind.DIR) {
        } else if (info.getKind() == SVNNodeKind.FILE) {
        }
        if (info.getLock() != null) {
        	SVNLock lockInfo = info.getLock();
        	if (lockInfo.getExpirationDate() != null) {
        	}
        }
        infoList.add(hsInfo);
    }

    /**
     * Null if handleInfo has never been called.
     */
    public ArrayList getInfoList() {
    	return infoList;
    }
    
    /**
     * Empties the same list object, so a reference taken earlier from getInfoList sees it cleared.
     */
    public void clearInfoList() {
    	if (infoList != null) {
    		infoList.clear();
    	}
    }
}
