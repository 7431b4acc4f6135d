/*
 * Thin facade over one static TagManager. Lookups turn the manager's cached result sets into lists
 * or a single map, saves and deletes are forwarded directly, and export fetches the tag, names the
 * archive after it and hands the grid rows to the archive helper. No exceptions are caught here.
 */
package com.ellenix.cf.web.services;

import com.ellenix.cf.rt.resources.ResourceArchiveHelper;
import com.ellenix.cf.rt.tag.TagManager;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.PathHelper;

import java.util.HashMap;
import java.util.List;

import jspeed.base.util.DateHelper;

public class TagService {
	
	private static TagService singleton = new TagService();
	/**
	 * A single manager shared by every caller of the singleton.
	 */
	private static TagManager manager = new TagManager();
	
	public static TagService getInstance(){
		return singleton;
	}
	
	
	public List findTagByCondition(HashMap inHash) throws Exception{
		return DBHelper.cacheResultSet2List( manager.findTagListByCondition(inHash) ); 
	}
	
	public HashMap findTagByTagId(HashMap inHash) throws Exception{
		return DBHelper.cacheResultSet2HashMap( manager.findTagByTagId(inHash) );
	}
	
	public List findTagResourceByTagId(HashMap inHash) throws Exception{
		return DBHelper.cacheResultSet2List( manager.findTagResourceByTagId(inHash) );
	}
	
	/**
	 * The archive is named tag_ plus TAG_NAME, so a missing name gives tag_null. It goes under the
	 * temporary root's ZIP folder in a directory named for the current yyyyMMdd, so exports made
	 * on the same day share that directory.
	 */
	public String exprortTag(HashMap input , List gridData) throws Exception {
		HashMap tagInfoMap = findTagByTagId(input);
		String exportName = "tag_"+tagInfoMap.get("TAG_NAME");
		String archiveRoot = PathHelper.findTmpRoot() + "/" + "ZIP" + "/" + DateHelper.currentTime("yyyyMMdd");
		
		return ResourceArchiveHelper.archiveResource(archiveRoot, exportName, gridData);		
	}
	
	public List findTagByUserId(HashMap inHash) throws Exception{
		return DBHelper.cacheResultSet2List( manager.findTagByUserId(inHash) );
	}
	
	public void saveTagWithDir(HashMap inHash ,List dirList ) throws Exception{		
		manager.saveTagWithDir( inHash , dirList);
	}
	
	public void saveTagWithResList(HashMap inHash ,List dirList ) throws Exception{		
		manager.saveTagWithResList( inHash , dirList);
	}
	
	
	public void deletTag(HashMap inHash ) throws Exception{		
		manager.deleteTag( inHash);
	}
}
