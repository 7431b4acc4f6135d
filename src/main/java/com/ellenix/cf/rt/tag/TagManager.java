/*
 * Runs named queries through a CFCommonDAO to look up, save and delete tags and their resource-map
 * rows. Each public method opens its own DAO and releases it in finally. The save methods work
 * inside one begin/commit. When inHash has no TAG_ID, saveNewTag fetches MAX_TAG_ID and creates
 * the tag, putting that id into inHash. inHash is then the shared parameter bag: each resource row
 * is merged into it before a saveResMap statement is batched.
 */
package com.ellenix.cf.rt.tag;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.util.DBHelper;

import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

public class TagManager {

	public static final String RCS_ID= "$Id: $";

	public TagManager(){
	}

	/**
	 * inHash goes to the query unchanged. The DAO is released before the caller reads the returned
	 * CacheResultSet, including when the query throws.
	 */
	public CacheResultSet findTagListByCondition(HashMap inHash) throws Exception {
		CFCommonDAO dao = null;
		try{
			dao = new CFCommonDAO();
			return (CacheResultSet)dao.executeQuery("cf.TagManager.findTagListByCondition", inHash);
		}catch(Exception e){
			throw e;
		}finally{
			DBHelper.release(dao);
		}
	}

	public CacheResultSet findTagResourceByTagId(HashMap inHash) throws Exception {
		CFCommonDAO dao = null;
		try{
			dao = new CFCommonDAO();
			return (CacheResultSet)dao.executeQuery("cf.TagManager.findTagResourceByTagId", inHash);
		}catch(Exception e){
			throw e;
		}finally{
			DBHelper.release(dao);
		}
	}

    public CacheResultSet findTagByTagId(HashMap inHash) throws Exception {
        CFCommonDAO dao = null;
        try{
            dao = new CFCommonDAO();
            return (CacheResultSet)dao.executeQuery("cf.TagManager.findTagByTagId", inHash);
        }catch(Exception e){
            throw e;
        }finally{
            DBHelper.release(dao);
        }
    }

    public CacheResultSet findTagByUserId(HashMap inHash) throws Exception {
    	CFCommonDAO dao = null;
    	try{
    		dao = new CFCommonDAO();
    		return (CacheResultSet)dao.executeQuery("cf.TagManager.findTagByUserId", inHash);
    	}catch(Exception e){
    		throw e;
    	}finally{
    		DBHelper.release(dao);
    	}
    }

    /**
     * Tag creation and directory mapping share one DAO and one begin/commit. commit is reached
     * only if every step before it succeeds.
     */
    public void saveTagWithDir(HashMap inHash, List dirList) throws Exception {
        CFCommonDAO dao = null;
        try{
        	dao = new CFCommonDAO();
        	dao.begin();

        	// An absent or empty TAG_ID means the tag must be created before any resource rows can
        	// point at it.
        	String tagId = StringHelper.evl(inHash.get("TAG_ID"), "");

        	if(StringHelper.isNull(tagId)){
        	    this.saveNewTag(dao, inHash);
                tagId = StringHelper.evl(inHash.get("TAG_ID"), "");
        	}

        	// inHash now carries TAG_ID, so every saveResMap statement batched for the directories
        	// receives it along with the resource row.
        	this.addResMapByDir(dao, inHash, dirList);

        	dao.commit();
        }catch(Exception e){
            throw e;
        }finally{
            DBHelper.release(dao);
        }
    }

    public void saveTagWithResList(HashMap inHash, List resList) throws Exception {
        CFCommonDAO dao = null;
        try{
            dao = new CFCommonDAO();
            dao.begin();

            String tagId = StringHelper.evl(inHash.get("TAG_ID"), "");

            if(StringHelper.isNull(tagId)){
                this.saveNewTag(dao, inHash);
                tagId = StringHelper.evl(inHash.get("TAG_ID"), "");
            }

            // Each resource map is merged into the same inHash, so keys from an earlier row stay
            // unless a later row overwrites them. TAG_ID survives unless a row carries its own.
            int resListSize = resList.size();
            for(int i=0; i < resListSize; i++){
                HashMap m = (HashMap)resList.get(i);
                inHash.putAll(m);
                dao.addBatch("cf.TagManager.saveResMap", inHash, 100);
            }
            dao.commit();
        }catch(Exception e){
            throw e;
        }finally{
            DBHelper.release(dao);
        }
    }

    /**
     * Runs on the caller's DAO, so it joins the caller's transaction. If getNewTagId returns no
     * row, createTag is skipped and TAG_ID stays unset in inHash.
     */
    private void saveNewTag(CommonDAO commonDAO, HashMap inHash) throws Exception {
        CacheResultSet crset = null;
        try{
            crset = (CacheResultSet)commonDAO.executeQuery("cf.TagManager.getNewTagId");
            String tagId = null;
            if(crset.next()){
                inHash.put("TAG_ID", crset.getString("MAX_TAG_ID"));
                commonDAO.executeUpdate("cf.TagManager.createTag", inHash);
            }
        }catch(Exception e){
            throw e;
        }finally{
            DBHelper.release(crset);
        }
    }

    /**
     * For each directory, SPATH is set to its DIR_FULL_NAME and findResourcVersionByCondition runs
     * with inHash. Each row returned is merged into inHash and queued as saveResMap. For example,
     * directories with 3 and 0 matching rows queue 3 statements.
     */
    private void addResMapByDir(CommonDAO dao, HashMap inHash, List dirList) throws Exception {
    	try{
      		int dirSize = dirList.size();

    		for(int i=0; i < dirSize; i++){
    		    HashMap map = (HashMap)dirList.get(i);
    		    inHash.put("SPATH", map.get("DIR_FULL_NAME"));

    		    CacheResultSet crs = (CacheResultSet)dao.executeQuery("cf.TagManager.findResourcVersionByCondition", inHash);
                while(crs.next()){
                    HashMap m = (HashMap)crs.getMap();
                    inHash.putAll(m);
                    dao.addBatch("cf.TagManager.saveResMap", inHash, 100);
                }
                DBHelper.release(crs);
    		}
    	}catch(Exception e){
    		throw e;
    	}
    }

    /**
     * Both deletes take the same inHash and commit together.
     */
    public void deleteTag(HashMap inHash) throws Exception {
        CFCommonDAO dao = null;
        try{
            dao = new CFCommonDAO();
            dao.begin();

            dao.executeUpdate("cf.TagManager.deleteTag", inHash);
            dao.executeUpdate("cf.TagManager.deleteTagMap", inHash);

            dao.commit();
        }catch(Exception e){
            throw e;
        }finally{
            DBHelper.release(dao);
        }
    }
}
