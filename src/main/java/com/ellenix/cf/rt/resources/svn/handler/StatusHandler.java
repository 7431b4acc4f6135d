/*
 * Records the committed revision number of each status reported, keeping only the last, so
 * getCommittedRevision gives -1 if no status arrived.
 */
package com.ellenix.cf.rt.resources.svn.handler;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNStatus;

public class StatusHandler implements ISVNStatusHandler {
	
	private long committedRevision = -1;

    public void handleStatus(SVNStatus status) throws SVNException {
        committedRevision = status.getCommittedRevision().getNumber();
    }
    
    public long getCommittedRevision() {
    	return committedRevision;
    }
    
}
