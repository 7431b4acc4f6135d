package com.ellenix.cf.rt.resources.svn.handler;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * Keeps the revision of the last {@link org.tmatesoft.svn.core.SVNLogEntry}
 * passed to the handler.
 */
public class SVNMaxVeronFoundHandler implements ISVNLogEntryHandler {
	
	long version = -1;
	
	public long getVersion() {
		return version;
	}

	public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
		// Overwrites on each entry, so the result is the last revision reported; -1 if none came.
		version = logEntry.getRevision();
	}
}
