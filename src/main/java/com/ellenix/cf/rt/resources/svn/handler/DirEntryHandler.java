/*
 * Adds one empty HashMap to a list for each directory entry reported, so the list's size counts
 * the entries seen.
 */
package com.ellenix.cf.rt.resources.svn.handler;

import java.util.ArrayList;
import java.util.HashMap;

import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;

public class DirEntryHandler implements ISVNDirEntryHandler {
	
	private ArrayList entryList = null;
	
    public void handleDirEntry(SVNDirEntry dirEntry) throws SVNException {
        HashMap dirEntryHashMap = new HashMap();
        
        if (entryList == null) {
        	entryList = new ArrayList();
        }
        
        entryList.add(dirEntryHashMap);
    }

    /**
     * Null until the first entry arrives, because the list is created on that call.
     */
    public ArrayList getDirEntryList() {
    	return entryList;
    }

}
