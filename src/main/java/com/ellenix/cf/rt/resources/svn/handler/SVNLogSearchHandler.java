/*
 * Entries are appended in the order the log walk delivers them, and getMatchedList returns that
 * same list, empty when none arrived.
 */
package com.ellenix.cf.rt.resources.svn.handler;

import java.util.ArrayList;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * Collects every {@link org.tmatesoft.svn.core.SVNLogEntry} passed to the handler.
 */
public class SVNLogSearchHandler implements ISVNLogEntryHandler {
	
	String targetPath = null;
	
	ArrayList matchedList = new ArrayList();
	
	public void setConditions( String targetPath ) {
		this.targetPath = targetPath;
	}
	
	public ArrayList getMatchedList() throws Exception{
		return matchedList;
	}
	
	public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
		matchedList.add( logEntry );
	}
}
