/*
 * Queries tags matching a tag name and creator name taken from the request, copies every row into
 * a list of maps, and returns that list as a successful result. Any exception becomes a failed
 * result with a front-end error message. File bytes handed in are kept and returned unchanged.
 */
package com.ellenix.cf.plugin.interfaces.tag;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.tag.TagManager;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

public class TagListCommand extends AbstractBaseCommand {
	
    public static final String RCS_ID = "$Id: $";
    byte[] source = null;

	@Override
	public void process() {
		try {
			// nvl turns a missing value into an empty string, so the condition map never holds
			// null for either key.
			String tagName = StringHelper.nvl((String)getValue("TAG_NAME"), "");
			String tagCretorName = StringHelper.nvl((String)getValue("CRE_NM"), "");
			
			HashMap inHash = new HashMap();
			inHash.put("TAG_NAME", tagName);
			inHash.put("CRE_NM", tagCretorName);
			
			TagManager  tagManager  = new TagManager();			
			
			List list = new ArrayList();
			CacheResultSet rs = tagManager.findTagListByCondition(inHash);
			// Each row is copied out with getMap, so the result list holds plain maps rather than
			// the result set.
			while(rs.next())
				list.add(rs.getMap());
			
			setResult(true, "Success",list);
			
		} catch (Exception e) {
			setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
			ExceptionHandler.handleException(e);
		}
	}

	@Override
	public void setFileSource(byte [] source_file) {		
		// Stores the array reference as given, without copying it.
		this.source = source_file;
		
	}

	@Override
	public byte [] getFileSource() {		
		return this.source;
	}

}
