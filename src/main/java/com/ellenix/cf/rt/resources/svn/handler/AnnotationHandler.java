/*
 * Collects each annotated line reported to it as a four-element String array of revision, author,
 * date formatted as yyyy-MM-dd HH:mm:ss, and line text, keeping them in the order the calls
 * arrive.
 */
package com.ellenix.cf.rt.resources.svn.handler;

import com.ellenix.cf.util.ExceptionHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.ISVNAnnotateHandler;

public class AnnotationHandler implements ISVNAnnotateHandler {
	
    public static final String RCS_ID = "$Id: $";
    
    private ArrayList srcLines = new ArrayList ();
    
    public void handleLine(Date date, long revision, String author, String line) throws SVNException {
    	String[] annline = new String[4];
		try {
			// Revision, author, date, line
	        annline[0] = (new Long(revision)).toString();
	        annline[1] = StringHelper.evl(author, "");
	        annline[2] = DateHelper.format(date, "yyyy-MM-dd HH:mm:ss");
	        annline[3] = StringHelper.evl(line, "");
	        // Added only after all four fields are built, so a line whose formatting throws goes
	        // to ExceptionHandler and is left out rather than stored half-filled.
	        srcLines.add(annline);
		} catch (Exception e) {
	    	ExceptionHandler.handleException(e);
		}
    }
    
    /**
     * Returns the live list, not a copy, so later lines show up in it.
     */
    public ArrayList getLines() {
    	return srcLines;
    }
    
    public void handleEOF() {
    }
    
    public void handleLine(Date date, long revision, String author, String path, Date date1, long revision1, String s2, String s3, int i) throws SVNException {
    }
    
    public boolean handleRevision(Date date, long revision, String author, File file) throws SVNException {
    	return false;
    }
    
}
