/*
 * The throw ends the walk, so it reaches the caller, which then reads getMatchedVersion or
 * getSvnOtherInfo. The text delta callbacks do nothing and textDeltaChunk returns null, so no file
 * content is taken in.
 */
package com.ellenix.cf.rt.resources.svn.handler;

import com.ellenix.cf.util.CFSvnHelper;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNFileRevisionHandler;
import org.tmatesoft.svn.core.io.SVNFileRevision;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Keeps the first file revision committed by the given author (or the first
 * revision when no author is set) and stops the walk by throwing an
 * {@link SVNException}.
 */
public class FileRevisionHandler implements ISVNFileRevisionHandler {
	
	String _author = null;
	SVNFileRevision _matchedSvnRevision = null;
	/**
	 * A null author means the first revision opened is taken; the no-argument constructor leaves
	 * the author null and behaves the same way.
	 */
	public FileRevisionHandler(String author) {
		_author = author;
	}
	
	public FileRevisionHandler() {
		
	}
	
    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        return null;
    }

    public void textDeltaEnd(String path) throws SVNException {
    }

    public void openRevision(SVNFileRevision fileRevision) throws SVNException {
        // A revision with no author property never matches a non-null _author, since equals on
        // null returns false.
        String author = fileRevision.getRevisionProperties().getStringValue( "svn:author" );
        // The _matchedSvnRevision == null guard means only the first match is kept; the
        // author-null branch comes first so _author.equals is never called on null.
        if( _matchedSvnRevision == null && _author == null ) {
        	_matchedSvnRevision = fileRevision;
    		throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN,"FOUND_MATCHED_VERSION"));
        }else if( _matchedSvnRevision == null && _author.equals( author ) ) {
        	_matchedSvnRevision = fileRevision;
        	throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN,"FOUND_MATCHED_VERSION"));
        }
    }

    public void closeRevision(String path) throws SVNException {
    }
    
    public long getMatchedVersion () {
    	// Gives -1 when nothing matched, for example when no revision's author equals the given
    	// author.
    	return _matchedSvnRevision == null ? -1 : _matchedSvnRevision.getRevision();	
    }

	public String getSvnOtherInfo() {
		return CFSvnHelper.getSvnToCFComment(_matchedSvnRevision);
	}
}
