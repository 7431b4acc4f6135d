/*
 * Turns Subversion history objects into change-flow data. Each method accepts either an
 * SVNLogEntry or an SVNFileRevision. A log entry supplies author, message and date through its
 * getters, while a file revision reads them from its revision properties. Any other object gives
 * an empty comment or an empty ResourceGroupBean.
 */
package com.ellenix.cf.util;

import com.ellenix.cf.rt.resources.run.ResourceGroupBean;

import java.text.MessageFormat;

import jspeed.base.util.DateHelper;

import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.io.SVNFileRevision;

/**
 * <pre>
 * change flow svn helper
 * </pre>
 */
public class CFSvnHelper {
	
	/**
	 * <pre>
	 * svn log entry 객체의 author, revision 을 svn to changeflow comment 로 변환.
	 * </pre>
	 */
	public static String getSvnToCFComment(Object obj){
		if(obj instanceof SVNLogEntry){
			SVNLogEntry _obj = (SVNLogEntry) obj; 
			// The revision is turned into a String before formatting, so MessageFormat adds no
			// digit grouping. Author "dev" and revision 1234 give "svn:author=dev
			// svn:revision=1234".
			return MessageFormat.format("svn:author={0} svn:revision={1}", new String[]{
					_obj.getAuthor(),String.valueOf(_obj.getRevision())});
		}else if(obj instanceof SVNFileRevision){
			SVNFileRevision _obj = (SVNFileRevision) obj; 
			return MessageFormat.format("svn:author={0} svn:revision={1}", new String[]{
					_obj.getRevisionProperties().getStringValue(SVNRevisionProperty.AUTHOR),
					String.valueOf(_obj.getRevision())});
		}
		// An input of any other type, or null, gives an empty string.
		return "";
	}
	
	/**
	 * <pre>
	 * get resourcegroup for svn plus.
	 * </pre>
	 */
	public static ResourceGroupBean getResourceGroupBean(Object obj){
		// For any other input type the bean comes back with none of its fields set.
		ResourceGroupBean rgb = new ResourceGroupBean();
		if(obj instanceof SVNLogEntry){
			SVNLogEntry _obj = (SVNLogEntry) obj; 
			rgb.setAuthor(_obj.getAuthor());
			rgb.setRevision(""+ _obj.getRevision());
			rgb.setCheckinComment(_obj.getMessage());
			rgb.setCheckinDt(DateHelper.format(_obj.getDate(), "yyyyMMddHHmmssSSS"));
			// The key starts with the current time in milliseconds, so two calls for the same
			// revision usually produce different keys.
			rgb.setVerGroupKey(System.currentTimeMillis() + "_" + _obj.getAuthor() + "_" + _obj.getRevision());
		}else if(obj instanceof SVNFileRevision){
			SVNFileRevision _obj = (SVNFileRevision) obj; 
			rgb.setAuthor(_obj.getRevisionProperties().getStringValue(SVNRevisionProperty.AUTHOR));
			rgb.setRevision(""+ _obj.getRevision());
			rgb.setCheckinComment(_obj.getRevisionProperties().getStringValue(SVNRevisionProperty.LOG));
			// The date is stored as a string revision property, so it is parsed with SVNDate
			// before being formatted down to milliseconds.
			rgb.setCheckinDt(DateHelper.format(SVNDate.parseDate(_obj.getRevisionProperties().getStringValue(SVNRevisionProperty.DATE)), "yyyyMMddHHmmssSSS"));
			rgb.setVerGroupKey(System.currentTimeMillis() + "_" + _obj.getRevisionProperties().getStringValue(SVNRevisionProperty.AUTHOR) + "_" + _obj.getRevision());
		}	
		return rgb;
	}
}
