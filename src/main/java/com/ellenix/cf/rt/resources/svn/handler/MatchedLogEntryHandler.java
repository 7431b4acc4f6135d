package com.ellenix.cf.rt.resources.svn.handler;

import com.ellenix.cf.util.CFSvnHelper;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * Keeps the first {@link org.tmatesoft.svn.core.SVNLogEntry} committed by the
 * given author (or the first entry when no author is set) and stops the log
 * walk by throwing an {@link SVNException}.
 */
public class MatchedLogEntryHandler implements ISVNLogEntryHandler {

	SVNLogEntry _logEntry = null;
	String _author = null;
	public MatchedLogEntryHandler(String author) {
		_author = author;
	}

	/**
	 * Stores the first matching entry and throws to end the log walk; the caller must treat this
	 * exception as success.
	 */
	public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
		if( _logEntry == null && _author == null ) {
			_logEntry = logEntry;
    		throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN,"FOUND_MATCHED_VERSION"));
    	}else if( _logEntry == null && _author.equals( logEntry.getAuthor() ) ) {
        	_logEntry = logEntry;
        	throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN,"FOUND_MATCHED_VERSION"));
        }
	}

	/**
	 * Passes null to the helper when nothing matched.
	 */
	public String getSvnOtherInfo() {
		return CFSvnHelper.getSvnToCFComment(_logEntry);
	}
	
	public SVNLogEntry getMatchedEntry() {
		return _logEntry;
	}
}
