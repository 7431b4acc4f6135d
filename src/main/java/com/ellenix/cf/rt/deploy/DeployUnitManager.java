/*
 * Manages deploy units in the database. A unit maps collect sources to base paths and filters, and
 * owns biz locs with their filters, scripts (builds), and object locations with their targets. It
 * also keeps a JSON version history that rollback replays. Public entry points open a
 * DeployUnitDAO, begin, run helper methods that wrap the same DBAssistant in other DAOs, then
 * commit, or roll back and rethrow on any exception. One HashMap, inHash, flows through every
 * step: helpers read parallel String arrays from it and write back generated ids,
 * insert/update/delete id sets, comma-joined id lists and JSON snapshots that later steps read.
 */
package com.ellenix.cf.rt.deploy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ellenix.cf.rt.biz.BizManager;
import com.ellenix.cf.rt.biz.loc.BizLocDAO;
import com.ellenix.cf.rt.biz.loc.BizLocMgr;
import com.ellenix.cf.rt.build.BuildDAO;
import com.ellenix.cf.rt.build.BuildManager;
import com.ellenix.cf.rt.build.BuildObjectLocDAO;
import com.ellenix.cf.rt.buildobject.BuildObjectMgr;
import com.ellenix.cf.rt.connect.ConnectDAO;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.JSONUtil;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.express.server.dao.MCommonDAO;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.express.server.util.MessageBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.StringHelper;

/**
 * Class for managing configuration deploy unit
 */
public class DeployUnitManager implements IDeployUnitManager
{
	final public static String RCS_ID = "$Id: DeployUnitManager.java,v 1.38 2019/03/26 07:56:10 devuser Exp $";
	//=============================================================================================
	// Property
	//=============================================================================================
    private static Logger logger = new Logger("cf.deploy.log");
    private static String loggerPreFix = "<DEPLOY UNIT> ";
	
	//=============================================================================================
	// Logic : DeployUnit
	//=============================================================================================
    
    /**
     * Retrieve deploy unit list by search condition
     * @param inHash : {INSTANCE_ID, ROOT_SEARCH, SEARCH_BIZ_LOC_NAME, CHILD_SEARCH, SEARCH_CONNECT_ID, SEARCH_SYS_TYPE}
     * @return found list
     * @throws Exception Exception
     */
    @Override
    public List findDeployUnitListV2(HashMap inHash) throws Exception {

    	MCommonDAO dao = null;
    	
        try {
        	dao = new MCommonDAO();
        	
        	// Results are appended in a fixed order: root deploy units first, then the units found
        	// through the child biz loc search. With both flags "Y" the list is the two results
        	// concatenated.
        	List list = new ArrayList();
        	
			// ROOT_SEARCH and CHILD_SEARCH must both be present, since toString is called on each.
			// Any value other than "Y" skips that query, so two "N" flags return an empty list.
			if( "Y".equals(inHash.get("ROOT_SEARCH").toString()) ) {
				// get all Deploy Unit list
        		list.addAll(DBHelper.cacheResultSet2List(dao.executeQuery("DeployUnitManager_findDeployUnitListV2", inHash)));
			}
			
			if( "Y".equals(inHash.get("CHILD_SEARCH").toString()) ) {
				// get DeployUnit list with Child BizLoc Search
				list.addAll(DBHelper.cacheResultSet2List(dao.executeQuery("DeployUnitManager_findDeployUnitListV2_findBizLocList", inHash)));
			}
			
			return list;

        } catch (Exception e) {
        	throw e;
        } finally {
        	DBHelper.release(dao);
        }
    }
    
    /**
     * find deploy unit information
     * @param inHash : {DEPLOY_UNIT_ID}
     * @return deploy unit information map
     * @throws Exception Exception
     */
    @Override
    public HashMap findDeployUnit(HashMap inHash) throws Exception 
    {
        DeployUnitDAO dao = null;
        // The result has three keys read with the same inHash: INFO holds the single deploy unit
        // row as a map, COLLECT its collect mappings and FILTER its collect filters, each as a
        // list of row maps.
        HashMap map = new HashMap();
        
        try {
        	dao = new DeployUnitDAO();
        	// Main DeployUnit info 
        	map.put("INFO", DBHelper.cacheResultSet2HashMap(dao.findObj(inHash)));
        	// Collect Map info by deploy unit
        	map.put("COLLECT", DBHelper.cacheResultSet2List(dao.findCollectMap(inHash)));
        	// Collect Filter info by deploy unit
        	map.put("FILTER", DBHelper.cacheResultSet2List(dao.findCollectFilter(inHash)));
        }
    	catch (Exception e) {
        	throw e;
        } 
        finally {
        	DBHelper.release(dao);
        }
        
        return map;
    }
    
	/**
	 * Audit filter by biz loc id - find audit filter
	 * @param inHash {BIZ_LOC_ID}
	 * @throws Exception
	 */
	@Override
	public List findAuditFilterByBizLocId(HashMap inHash) throws Exception {
		
		DeployUnitDAO dao = null;
		
		try {
			dao = new DeployUnitDAO();
			// The rows are copied into a list before finally releases the DAO, so the caller gets
			// plain maps rather than an open result set.
			return DBHelper.cacheResultSet2List(dao.findAuditFilterByBizLocId(inHash));
		} catch(Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
    
    /**
	 * Get New DeployUnit Id
	 * @return New DeployUnit Id
	 * */
	public synchronized static String getNewDeployUnitId() throws Exception
	{	
		DeployUnitDAO dao = null;
		try {
			dao = new DeployUnitDAO();
			// Delegates to the DAO variant on a DAO it opens and releases itself. Both variants
			// are static synchronized, so id lookups through this class are serialized on the
			// class lock within one JVM.
			return getNewDeployUnitId(dao);
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	
	/**
	 * Get New DeployUnit Id
	 * @return New DeployUnit Id
	 * */
	public synchronized static String getNewDeployUnitId(CommonDAO dao) throws Exception
	{
    	String deployUnitId = null;
		try {
	    	// The DEPLOY_UNIT_ID column returned by query cf.deploy.DeployUnitDAO.getMaxId is used
	    	// as the new id. When the query gives no row or an empty value, null is returned
	    	// instead of an exception, and callers store that null in inHash.
	    	HashMap result = DBHelper.cacheResultSet2HashMap(
											dao.executeQuery("cf.deploy.DeployUnitDAO.getMaxId")
													);

	    	if( (result != null) && !StringHelper.isNull((String) result.get("DEPLOY_UNIT_ID")) ){
	    		deployUnitId = (String) result.get("DEPLOY_UNIT_ID");
				logger.println(4, loggerPreFix + "New Deploy Unit ID = "+deployUnitId  );
	    	}
	    	
	    	return deployUnitId;
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
     * Create Deploy Unit Information
     * @param inHash : {INSTANCE_ID, DEPLOY_UNIT_NAME, DEPLOY_UNIT_DESC, DEPLOY_UNIT_CD, COLLECT_ID[], BASE_PATH[],
     * 					FILTER_CODE[], FILTER_STRING[], FILTER_COLLECT_ID[], BIZ_LOC_ID[], SYS_TYPE[], SYS_LOC_TYPE[], 
     * 					CONNECT_ID[], TARGET_PATH[], DEPLOY_TYPE[], ENCODING[], BIZ_LOC_CD[], BIZ_LOC_NM[], BIZ_LOC_DESC[], 
     * 					BIZ_LOC_FILTER_ALL[], SCRIPT_ALL_SCRIPT_ID, SCRIPT_CONNECT_ID, SCRIPT_BIZ_LOC, OBJLOC_JOB_GROUP[], 
     * 					OBJLOC_CONNECT_ID[], OBJLOC_OBJECT_PATH[], OBJLOC_FILE_NAME[], OBJLOC_FILE_NAME_TYPE[], 
     * 					OBJLOC_INCLUDE_DISCARD[], OBJLOC_USE_RES_NAME[], OBJLOC_USE_REG_EXP[], OBJLOC_USE_REG_EXP_OPTION[], 
     * 					OBJLOC_EXTRA_DEPLOY_LOC_CD[], OBJLOC_EXTRA_DEPLOY_LOC_UNQ_CD[], OBJLOC_EXTRA_DEPLOY_DESC[], OBJLOC_BIZ_LOC[],
     * 					OBJLOC_OBJECT_TARGET[], OBJLOC_IGNORE_ZERO_OBJ_CNT[]
     * 					}
     * @return deploy unit key
     * @throws Exception Exception
     */
	@Override
	public String createDeployUnit(HashMap inHash) throws Exception {
        
        logger.println(128, loggerPreFix + "Create Deploy Unit");
        
    	DeployUnitDAO dao = null;
    	// Filled by getNewDeployUnitId(), which runs on its own DeployUnitDAO outside the
    	// transaction begun below. The same id is returned to the caller after commit.
    	String deployUnitId = null;
    	
        try {
        	dao = new DeployUnitDAO();
        	// Every write from the unit insert to the CREATE history row runs in this one
        	// transaction. Any exception from a helper rolls back all rows written before it.
        	dao.begin();
        	
        	// Get New DeployUnitID
        	deployUnitId = getNewDeployUnitId();
        	// Helpers run in a fixed order. Collect maps are inserted before
        	// updateSrcDeployUnitIdNPath so the new maps decide which sources join the unit.
        	// saveBizLoc runs setBizLocId, which fills blank BIZ_LOC_ID entries and rewrites the
        	// SCRIPT_BIZ_LOC and OBJLOC_BIZ_LOC references that saveScript and saveObjLocTarget
        	// read afterwards. Biz loc filters are saved only when BIZ_LOC_FILTER_ALL is present.
        	inHash.put("DEPLOY_UNIT_ID", deployUnitId);
        	
            // Insert Deploy Unit Info
        	dao.insert(inHash);
        	
        	// Insert Collect Mapping Info
        	saveCollectMap(dao, inHash);
        	
        	// Deploy-BizLoc-Script-ObjectLoc
        	// Update SRC Deploy Unit Info
        	updateSrcDeployUnitIdNPath(dao, inHash);
        	
        	// BizLoc
        	saveBizLoc(dao, inHash);
        	// Save BizLoc Filter, when the input has them
        	if (inHash.get("BIZ_LOC_FILTER_ALL") != null) saveBizLocFilter(dao, inHash);
        	
        	// Script
        	saveScript(dao, inHash);
        	
        	// Object Loc and Target
        	saveObjLocTarget(dao, inHash);
        	
        	// Save To VerHistory
        	saveDeployUnitVerHistory("CREATE", dao, inHash);
        	
            dao.commit();
        }
    	catch (Exception e) {
    		ExceptionHandler.handleException(e);
    		// Rolls back every row inserted so far, including collect maps, biz locs and scripts,
    		// before the exception is passed on to the caller.
    		DBHelper.rollback(dao);
    		throw e;
        } 
        finally {
        	DBHelper.release(dao);
        }
        
        return deployUnitId;
    }
	
	/**
     * Modify Deploy Unit Information
     * @param inHash : {SAVE_TYPE - ALL, INFO, FILTER_MAP -> Always set INSTANCE_ID, DEPLOY_UNIT_NAME, DEPLOY_UNIT_DESC, DEPLOY_UNIT_CD
     * 				   ALL -> Always set COLLECT_ID[], BASE_PATH[], FILTER_CODE[], FILTER_STRING[], FILTER_COLLECT_ID[], BIZ_LOC_ID[],
     * 					  	  SYS_TYPE[], SYS_LOC_TYPE[], CONNECT_ID[], TARGET_PATH[], DEPLOY_TYPE[], ENCODING[], BIZ_LOC_CD[],
     * 					  	  BIZ_LOC_NM[], BIZ_LOC_DESC, BIZ_LOC_FILTER_ALL[], SCRIPT_ALL_SCRIPT_ID, SCRIPT_CONNECT_ID, SCRIPT_BIZ_LOC,
     * 					  	  OBJLOC_JOB_GROUP[], OBJLOC_CONNECT_ID[], OBJLOC_OBJECT_PATH[], OBJLOC_FILE_NAME[], 
     * 					  	  OBJLOC_FILE_NAME_TYPE[], OBJLOC_INCLUDE_DISCARD[], OBJLOC_USE_RES_NAME[], OBJLOC_USE_REG_EXP[], 
     * 					  	  OBJLOC_USE_REG_EXP_OPTION[], OBJLOC_EXTRA_DEPLOY_LOC_CD[], OBJLOC_EXTRA_DEPLOY_LOC_UNQ_CD[], 
     * 					  	  OBJLOC_EXTRA_DEPLOY_DESC[], OBJLOC_BIZ_LOC[], OBJLOC_OBJECT_TARGET[], OBJLOC_IGNORE_ZERO_OBJ_CNT[]
     * 				   INFO -> Always set INSTANCE_ID, DEPLOY_UNIT_NAME, DEPLOY_UNIT_DESC, DEPLOY_UNIT_CD
     * 				   FILTER_MAP -> Always set COLLECT_ID[], BASE_PATH[], FILTER_CODE[], FILTER_STRING[], FILTER_COLLECT_ID[]
     * 				}
     * @throws Exception Exception
     */
    @Override
    public void modifyDeployUnit(HashMap inHash) throws Exception 
    {
        
        logger.println(128, loggerPreFix + "Modify Deploy Unit");
    	
    	// Check key value
        String deployUnitId = inHash.get("DEPLOY_UNIT_ID").toString();
    	// DEPLOY_UNIT_ID must be present, because toString is called on it, and non-empty. The
    	// check runs before any DAO is opened, so a bad key costs no database work.
    	if( StringHelper.isNull(deployUnitId) )
    		throw new Exception("DEPLOY_UNIT_ID is null"); 
        
    	DeployUnitDAO dao = null;
    	// SAVE_TYPE chooses the steps. ALL runs everything. INFO only updates the header row.
    	// FILTER_MAP only replaces collect maps and filters and reassigns sources. Any other
    	// value, including null, skips all three blocks but still updates the modified date and
    	// writes a MODIFY history row.
    	String saveType = (String) inHash.get("SAVE_TYPE");
    	
        try {
        	dao = new DeployUnitDAO();
        	
        	// The before-snapshot is taken right after begin and before any change, so the MODIFY
        	// history row written at the end records the unit as it was prior to this call.
        	dao.begin();
        	
        	// Save To VerHistory ==> set backup data
        	setBackupDataDeployUnitVerHistory(dao, inHash);

        	// 1. Update Deploy Unit Info
        	if( "ALL".equals(saveType) || "INFO".equals(saveType) ) {
                dao.update(inHash);
        	}
        	
        	// Old collect maps and filters are deleted before the new ones are inserted. Sources
        	// are then reassigned from the new mapping only.
        	if( "ALL".equals(saveType) || "FILTER_MAP".equals(saveType) ) {
        		// 2. Delete Old CollectMap And Filter 
            	deleteCollectMap(dao, inHash);
            	// 3. Save New Collect Mapping Info
            	saveCollectMap(dao, inHash);
            	// Update SRC Deploy Unit Info
            	updateSrcDeployUnitIdNPath(dao, inHash);
        	}
        	
        	// Unlike create, saveBizLocFilter runs unconditionally here, so BIZ_LOC_FILTER_ALL
        	// must hold one entry per BIZ_LOC_ID. Biz locs are still saved before scripts and
        	// object locations, because those steps read the references setBizLocId rewrites.
        	if( "ALL".equals(saveType) ) {
        		// 4. BizLoc
        		// Save New BizLoc
        		saveBizLoc(dao, inHash);
        		// Save BizLoc Filter
        		saveBizLocFilter(dao, inHash);
        		// 5. Script
        		// Save New Script
            	saveScript(dao, inHash);
            	// 6. Object Loc and Target
            	// Save New Object Loc and Target
            	saveObjLocTarget(dao, inHash);
        	}
        	
        	// 7. Update DeployUnit 
        	dao.updateDeployUnitUpdDt(inHash);
        	
        	// Save To VerHistory ==> Save Data
        	saveDeployUnitVerHistory("MODIFY", dao, inHash);
        	
            // Commits all changes together with the MODIFY history row, so a failure in any step
            // leaves neither the changes nor the history entry.
            dao.commit();
        }
    	catch (Exception e) {
    		ExceptionHandler.handleException(e);
    		DBHelper.rollback(dao);
    		throw e;
        } 
        finally {
        	DBHelper.release(dao);
        }
    }
    
    /**
     * delete deploy unit
     * @param inHash : {DEPLOY_UNIT_ID}
     * @throws Exception Exception
     */
    @Override
    public void deleteDeployUnit(HashMap inHash) throws Exception 
    {
    	// Check Key Values
    	String deployUnitId = inHash.get("DEPLOY_UNIT_ID").toString();
    	if( StringHelper.isNull(deployUnitId) )
    		throw new Exception("DEPLOY_UNIT_ID is null"); 
    	
    	DeployUnitDAO dao = null;
    	
        try {
        	dao = new DeployUnitDAO();
        	// The lock check runs on the fresh DAO before begin. A unit whose LOCK_YN is "Y" makes
        	// checkLock throw, which goes through the catch before anything has been changed.
        	checkLock(dao, inHash);
        	
        	dao.begin();
        	deleteDeployUnit(dao, inHash);
            dao.commit();
            
        }
    	catch (Exception e) {
    		ExceptionHandler.handleException(e);
    		DBHelper.rollback(dao);
    		throw e;
        } 
        finally {
        	DBHelper.release(dao);
        }
    }
    
    /**
     * delete deploy unit, 
     * 	delete related biz locs, collect map/filter, audit filter
     * @param dao 			- CommonDAO
     * @param inHash 		- {DEPLOY_UNIT_ID}
     * @throws Exception 	- Exception
     */
	public void deleteDeployUnit(CommonDAO dao, HashMap inHash) throws Exception 
	{
        logger.println (128, loggerPreFix + "Delete Deploy Unit");
        // Check Key Values
    	String deployUnitId = inHash.get("DEPLOY_UNIT_ID").toString();
    	// The key is checked again because this variant is also reached without the public
    	// wrapper, for example from deleteDeployUnitsByCollectId.
    	if( StringHelper.isNull(deployUnitId) )
    		throw new Exception("DEPLOY_UNIT_ID is null");
        
        try {
        	// Wraps the caller's DBAssistant, so every delete is part of the caller's work. This
        	// variant neither begins nor commits and does no lock check. The before-snapshot taken
        	// first is what the DELETE history row records.
        	DeployUnitDAO duDAO = new DeployUnitDAO(dao.getDBAssistant());
        	
        	// set Key ==> set backup data ==>U/D
        	setBackupDataDeployUnitVerHistory(duDAO, inHash);
        	
        	// Delete Related BizLocs
        	// Biz Loc Management - get list
        	List dataList = DBHelper.cacheResultSet2List(new BizManager().findBizLocListByDeployUnitId(duDAO, inHash));
        	BizLocMgr bizLocMgr = new BizLocMgr();
        	// Children go first: each biz loc with its child rows, then the collect map and
        	// filter, then the audit filter, then the unit row. updateSrcDeployUnitIdNPath runs
        	// after the collect maps are gone, so it finds no mapping and only leaves the reset
        	// done by its DAO. The DELETE history row comes last.
        	for(int i=0; i<dataList.size(); i++) {
        		HashMap bizLocMap = (HashMap)dataList.get(i);
        		// Delete BizLocs
        		bizLocMgr.deleteWithChild(duDAO, bizLocMap);
        	}
            
            // Delete Collect Map And Filter
            this.deleteCollectMap(duDAO, inHash);
            
            // audit filter delete
            duDAO.deleteAuditFilter(inHash);
            
            // Delete Deploy Unit
        	duDAO.delete(inHash);
        	
        	// Deploy-BizLoc-Script-ObjectLoc
        	// Update SRC Deploy Unit Info
        	this.updateSrcDeployUnitIdNPath(duDAO, inHash);
        	
        	// Save To VerHistory
        	saveDeployUnitVerHistory("DELETE", duDAO, inHash);
        } 
    	catch (Exception e) {
    		ExceptionHandler.handleException(e);
    		throw e;
        } 
    }
    
    /**
     * save collect mapping information
     * @param dao 		- CommonDAO
     * @param inHash 	- {INSTANCE_ID, DEPLOY_UNIT_ID, COLLECT_ID[], BASE_PATH[], FILTER_CODE[], FILTER_STRING[], FILTER_COLLECT_ID[]}
     * @throws Exception Exception
     */
	public void saveCollectMap(CommonDAO dao, HashMap inHash) throws Exception 
	{
        logger.println(128, loggerPreFix + "saveCollectMap\ninHash="+inHash );
        
        // Check Key Values
    	String deployUnitId = inHash.get("DEPLOY_UNIT_ID").toString();
    	if( StringHelper.isNull(deployUnitId) )
    		throw new Exception("DEPLOY_UNIT_ID is null");
        
        DeployUnitDAO duDAO = new DeployUnitDAO(dao.getDBAssistant());
        
        try {
        	// Base Path Info
            String[] collectId = (String[])inHash.get("COLLECT_ID");
            String[] basePath = (String[])inHash.get("BASE_PATH");
            
            // Both arrays must be non-empty and of equal length. Otherwise the method returns
            // here, and the filter arrays further down are not saved either.
            if( (collectId == null) || (collectId.length == 0)
            		|| (basePath == null) || (basePath.length == 0)
            		|| (collectId.length != basePath.length) ) {
            	return;
            }            
            
            for(int i=0; i<collectId.length; i++) {
            	// Normalizes each base path in place in the inHash array. After PathHelper's
            	// replacement and trim, a leading "/" is added and one trailing "/" removed.
            	// Example: "app/web/" becomes "/app/web", and a lone "/" becomes an empty string.
            	// Null or empty values skip normalization and are stored as they are.
            	basePath[i] = PathHelper.replacePathCharacter(basePath[i]).trim();
                if( !StringHelper.isNull(basePath[i]) ) {
                	if( !basePath[i].startsWith("/") ) {
                		basePath[i] = "/" + basePath[i];
                	}
	                if( basePath[i].endsWith("/") ) // base path : remove '/' 
	                	basePath[i] = basePath[i].substring(0, basePath[i].length()-1);
                }
                
                HashMap map = new HashMap();
                map.put("DEPLOY_UNIT_ID", deployUnitId);
                map.put("COLLECT_ID", collectId[i]);
                map.put("BASE_PATH", basePath[i]);
                
                // One collect map row per index, pairing COLLECT_ID[i] with BASE_PATH[i] under the
                // unit's id.
                duDAO.insertCollectMap(map);
            }
            
            // Filter
            String[] filterCode = (String[])inHash.get("FILTER_CODE");
            String[] filterString = (String[])inHash.get("FILTER_STRING");
            String[] filterCollectId = (String[])inHash.get("FILTER_COLLECT_ID");
            // The three filter arrays must all be non-empty and of the same length. A mismatch
            // skips every filter while the collect maps inserted above stay in place.
            if( (filterCode == null) || (filterCode.length == 0)
            		|| (filterString == null) || (filterString.length == 0)
            		|| (filterCollectId == null) || (filterCollectId.length == 0)
            		|| (filterCode.length != filterString.length)
            		|| (filterCode.length != filterCollectId.length) ) {
            	return;
            }
            
            for(int i=0; i<filterCode.length; i++) {
            	HashMap map = new HashMap();
                map.put("DEPLOY_UNIT_ID", deployUnitId);
                // PRIORITY is the 1-based array position as a string, so the order of filters in
                // the request is stored with each row. For example, the third filter gets "3".
                map.put("PRIORITY", String.valueOf(i+1));
                map.put("FILTER_CODE", filterCode[i]);
                map.put("FILTER_STRING", filterString[i]);
                map.put("COLLECT_ID", filterCollectId[i]);

                duDAO.insertCollectFilter(map);
            }
        }
    	catch (Exception e) {
    		ExceptionHandler.handleException(e);
    		throw e;
    	}
	}
	
	/**
	 * Replaces the audit filters of one deploy unit. It looks up the biz loc from inHash, deletes
	 * the unit's audit filters, and inserts AUDIT_FILTER_CODE and AUDIT_FILTER_STRING as new rows.
	 * All of this runs between begin and commit on a DeployUnitDAO built from the BizLocDAO's
	 * DBAssistant.
	 */
	@Override
	public void saveAuditFilterByBizLocId(HashMap inHash) throws Exception {
		
		BizLocDAO dao = null;
		
		try{
			dao = new BizLocDAO();
			
			CacheResultSet crs = dao.findObj(inHash);
			
			if(crs.next()) {
				// When the biz loc row is found, its COLLECT_ID column value is written into
				// inHash as DEPLOY_UNIT_ID, the key that deleteAuditFilter and saveAuditFilter
				// read. With no row, inHash keeps whatever DEPLOY_UNIT_ID the caller passed.
				inHash.put("DEPLOY_UNIT_ID", crs.getString("COLLECT_ID"));
			}
			
			// The lookup result set is released before the write phase begins.
			DBHelper.release(crs);
			
			DeployUnitDAO uDao = new DeployUnitDAO(dao.getDBAssistant());
			
			uDao.begin();
			
			uDao.deleteAuditFilter(inHash);
			
			saveAuditFilter(uDao, inHash);
			
			uDao.commit();
		} catch(Exception e) {
			// Rollback and release go through the BizLocDAO, whose DBAssistant the DeployUnitDAO
			// was built from.
			DBHelper.rollback(dao);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	/**
     * save collect audit filter information
     * @param duDAO 		- DeployUnitDAO
     * @param inHash 	- {DEPLOY_UNIT_ID, AUDIT_FILTER_CODE[], AUDIT_FILTER_STRING[]}
     * @throws Exception Exception
     */
	protected void saveAuditFilter(DeployUnitDAO duDAO, HashMap inHash) throws Exception
	{
		
		try{
            
            // DEPLOY_UNIT_ID must be present in inHash, since toString is called on it without a
            // null check.
            String deployUnitId = inHash.get("DEPLOY_UNIT_ID").toString();
            
            String[] auditFilterCode = (String[])inHash.get("AUDIT_FILTER_CODE");
            
            String[] auditFilterString = (String[])inHash.get("AUDIT_FILTER_STRING");
            
            // Nothing is inserted when either array is null or empty. The loop runs over
            // AUDIT_FILTER_CODE, so AUDIT_FILTER_STRING needs at least as many entries.
            if( (auditFilterCode == null) || (auditFilterCode.length == 0)
            	|| (auditFilterString == null) || (auditFilterString.length == 0) ) {
            	
            	return;
            } 
            
            for(int i=0; i<auditFilterCode.length; i++) {
            	
            	HashMap map = new HashMap();
            	
            	map.put("DEPLOY_UNIT_ID", deployUnitId);
            	
            	// Priority is the 1-based position as a string; two codes get "1" and "2" in
            	// request order.
            	map.put("PRIORITY", String.valueOf(i+1));
            	
            	map.put("FILTER_CODE", auditFilterCode[i]);
            	
            	map.put("FILTER_STRING", auditFilterString[i]);

            	duDAO.insertAuditFilter(map);
            }
            
           
         } catch(Exception e) {
        	 
        	throw e;
         }
	}
	/**
	 * delete collect mapping information
	 * @param dao 		- CommonDAO
     * @param inHash 	- {INSTANCE_ID, DEPLOY_UNIT_ID}
	 * @throws Exception Exception
	 */
	public void deleteCollectMap(CommonDAO dao, HashMap inHash) throws Exception 
	{       
        logger.println (128, loggerPreFix + "deleteCollectMap\ninHash="+inHash );
        
        // Check Key Values
    	String deployUnitId = inHash.get("DEPLOY_UNIT_ID").toString();
    	if( StringHelper.isNull(deployUnitId) )
    		throw new Exception("DEPLOY_UNIT_ID is null");
        
        // Filters are deleted before the maps they belong to. modifyDeployUnit calls this before
        // saveCollectMap, so the replacement rows never sit next to old ones.
        DeployUnitDAO duDAO = new DeployUnitDAO(dao.getDBAssistant());
        
        try {
           // Delete Old Collect Map Filter
           duDAO.deleteCollectFilter(inHash);
           // Delete Old Collect Map 
           duDAO.deleteCollectMap(inHash);
        }
    	catch (Exception e) {
    		ExceptionHandler.handleException(e);
    		throw e;
    	}
	}
	
	/**
	 * update DEPLOY_UNIT_ID, DEPLOY_SPATH of source resources
	 * @param dao 		- CommonDAO
     * @param inHash 	- {INSTANCE_ID, DEPLOY_UNIT_ID}
	 * @throws Exception - Exception 
	 */
	@Override
	public void updateSrcDeployUnitIdNPath(CommonDAO dao, HashMap inHash) throws Exception 
	{       
        logger.println(128, loggerPreFix + "updateSrcDeployUnitIdNPath\ninHash="+inHash );
        
        // Check Key Values
        String deployUnitId = inHash.get("DEPLOY_UNIT_ID").toString();
    	if( StringHelper.isNull(deployUnitId) )
    		throw new Exception("DEPLOY_UNIT_ID is null");
        
        DeployUnitDAO duDAO = new DeployUnitDAO(dao.getDBAssistant());
        ResourceDAO resDAO = new ResourceDAO(dao.getDBAssistant());
        CacheResultSet crset = null;
        
        // The DAO reset runs first, then only the sources matched by the current collect maps get
        // DEPLOY_UNIT_ID and DEPLOY_SPATH again. Calling this after the maps were deleted
        // therefore leaves no source assigned by this method.
        try {
        	// reset DeployUnitId, DEPLOY_SPATH of sources
        	duDAO.resetSrcDeployUnitIdNPath(inHash);
        	
        	List updateList = new ArrayList();
        	// Map list
        	List collectMapList = findCollectMapNFilter(duDAO, inHash);
        	// Set DeployUnitId, Source Path in Src
        	if( (collectMapList != null) && (collectMapList.size() > 0) ) {
        		for(int i=0; i<collectMapList.size(); i++) {
            		HashMap collectMap = (HashMap) collectMapList.get(i);
            		
            		// A missing base path defaults to "/", which turns off the prefix stripping
            		// further down.
            		String basePath = StringHelper.evl(collectMap.get("BASE_PATH"), "/");
            		ArrayList includeFilter = (ArrayList) collectMap.get("INCLUDE_FILTER");
            		ArrayList excludeFilter = (ArrayList) collectMap.get("EXCLUDE_FILTER");
            		
            		// Select Source Info by Collect Info
            		crset = resDAO.findObjsByCollectId(collectMap);
            		List srcList = DBHelper.cacheResultSet2List(crset);
            		// Each collect's source rows are copied to a list and the result set is
            		// released before matching starts.
            		DBHelper.release(crset);
            		
                	for(int j=0; j<srcList.size(); j++) {
                		// A source qualifies when FileManager.match accepts ORG_RES_PATH +
                		// RES_NAME against the collect's include and exclude lists, or when the
                		// collect has no filters at all. Its DEPLOY_SPATH is ORG_RES_PATH with the
                		// base path prefix removed. Example: with BASE_PATH "/app" and
                		// ORG_RES_PATH "/app/web/", DEPLOY_SPATH is "/web/".
                		HashMap srcMap = (HashMap) srcList.get(j);
                		// Match File   
                		String resPathName = "" + srcMap.get("ORG_RES_PATH") + srcMap.get("RES_NAME");
                		// matching filter, or no filter at all : include = null, exclude = null
                		if( (FileManager.match(resPathName, includeFilter, excludeFilter, true) ) // Match Filter
                			|| (((includeFilter == null) || (includeFilter.size() == 0)) && ((excludeFilter == null) || (excludeFilter.size() == 0)))  // Null Filter
                			) { 
                			// Generate Path
                    		String deploySpath = "" + srcMap.get("ORG_RES_PATH");
                    		// Replace basePath
                    		if( !"/".equals(basePath) && deploySpath.startsWith(basePath) )
                    			deploySpath = deploySpath.substring(basePath.length());
                    		// Set DeployUnitId, DeploySpath in Map
                    		srcMap.put("DEPLOY_UNIT_ID", deployUnitId);
                    		// The source row map itself becomes the batch parameter, carrying its
                    		// own columns plus the two new values.
                    		srcMap.put("DEPLOY_SPATH", deploySpath);
                    		// Add To UpdateList
                    		updateList.add(srcMap);
                    	}
                	}
            	}
        	}
        	
        	// DB Update
            if( updateList.size() > 0 ){
            	
            	String key = "cf.deploy.DeployUnitDAO.updateSrcDeployUnitIdNPath";
            	
            	int size = updateList.size();
            	
            	// Pending batches on this DAO are cleared first so nothing queued earlier is sent.
            	// Each qualifying source is then added under the same statement key, and
            	// executeBatch sends them.
            	duDAO.clearBatchAll();
            	
            	for(int i=0; i<size; i++){
            		duDAO.addBatch(key, (HashMap)updateList.get(i), 100);
            	}
            	
            	duDAO.executeBatch(key); // batch query execute
            }
        }
    	catch (Exception e) {
    		ExceptionHandler.handleException(e);
    		throw e;
    	}
        finally {
        	DBHelper.release(crset);
        }
	}
	/**
	 * find collect mapping information include collect filter
	 * @param dao 			- CommonDAO
	 * @param inHash 		- Map { KEYS == DEPLOY_UNIT_ID, COLLECT_ID }
	 * @return List - Map{ KEYS == DEPLOY_UNIT_ID, COLLECT_ID, BASE_PATH, INCLUDE_FILTER, EXCLUDE_FILTER }
	 * @throws Exception
	 */
	public List findCollectMapNFilter(CommonDAO dao, HashMap inHash) throws Exception 
	{
		List returnList = new ArrayList(); // return 
		CacheResultSet crset = null;
    	try {
    		DeployUnitDAO duDAO = new DeployUnitDAO(dao.getDBAssistant());
    		// get collect map with filter
    		crset = duDAO.findCollectMapWithFilter(inHash);
    		
    		// Rows that share a DEPLOY_UNIT_ID and COLLECT_ID are folded into one map. The maps
    		// are kept in the order in which each pair first appears in the query result.
    		List mapList = DBHelper.cacheResultSet2List(crset);
    		
    		int listIdx = 0;
    		// keyIdx maps "deployUnitId_collectId" to that pair's index in returnList, so later
    		// rows for the pair find their map without a scan.
    		HashMap keyIdx = new HashMap();
    		
    		for(int i=0; i<mapList.size(); i++) {
    			HashMap map = (HashMap) mapList.get(i);
    			String priority = StringHelper.evl(map.get("PRIORITY"), "");
    			String filterCode = (String)map.get("FILTER_CODE");
    			String filterString = (String)map.get("FILTER_STRING");
    			
    			String key = map.get("DEPLOY_UNIT_ID") + "_" + map.get("COLLECT_ID");
    			
    			if( keyIdx.containsKey( key ) ) {
    				// A later row for a known pair only adds a filter. That happens when both
    				// PRIORITY and FILTER_STRING are non-empty; codes other than "Y" and "N" are
    				// ignored.
    				HashMap oldMap = (HashMap) returnList.get(((Integer)keyIdx.get(key)).intValue());
    				ArrayList includeFilter = (ArrayList) oldMap.get("INCLUDE_FILTER");
    				ArrayList excludeFilter = (ArrayList) oldMap.get("EXCLUDE_FILTER"); 
    				// Add filter value
    				if( !StringHelper.isNull(priority) && !StringHelper.isNull(filterString) ) {
    					if( "Y".equals(filterCode) ) {
    						includeFilter.add(filterString);
    					}
    					else if( "N".equals(filterCode) ) {
    						excludeFilter.add(filterString);
    					}
    				}
    			}
    			else {
    				ArrayList includeFilter = new ArrayList();
    				ArrayList excludeFilter = new ArrayList();
    				// Add filter value
    				if( !StringHelper.isNull(priority) && !StringHelper.isNull(filterString) ) {
	    					if( "Y".equals(filterCode) ) {
	    						includeFilter.add(filterString);
	    					}
	    					else if( "N".equals(filterCode) ) {
	    						excludeFilter.add(filterString);
	    					}
    				}
    				
    				// The first row map itself becomes the result entry and gains the two filter
    				// list keys.
    				map.put("INCLUDE_FILTER", includeFilter);
    				map.put("EXCLUDE_FILTER", excludeFilter);
    				// Add new filter
    				returnList.add(map);
    				keyIdx.put(map.get("DEPLOY_UNIT_ID") + "_" + map.get("COLLECT_ID"), new Integer(listIdx));
    				listIdx++;
    			}
    		}
    	}
    	catch (Exception e) {
    		ExceptionHandler.handleException(e);
    		throw e;
	    } 
    	finally {
	    	DBHelper.release(crset);
	    	crset = null;
	    }
		
		return returnList;
	}
	
	/**
	 * find collect mapping information include collect filter
	 * @param dao 			- CommonDAO
	 * @param inHash 		- Map { KEYS == DEPLOY_UNIT_ID, COLLECT_ID }
	 * @return List - Map{ KEYS == DEPLOY_UNIT_ID, COLLECT_ID, BASE_PATH, INCLUDE_FILTER, EXCLUDE_FILTER }
	 * @throws Exception
	 */
	public List findCollectMapNFilterByCollectId(CommonDAO dao, HashMap inHash) throws Exception 
	{
		List returnList = new ArrayList(); // return 
		CacheResultSet crset = null;
    	try {
    		DeployUnitDAO duDAO = new DeployUnitDAO(dao.getDBAssistant());
    		// get collect map with filter
    		crset = duDAO.findCollectMapWithFilterByCollectId(inHash);
    		
    		// Same folding as findCollectMapNFilter, but the rows come from the by-collect query.
    		// The result can therefore hold maps of several deploy units that share one
    		// COLLECT_ID, kept apart by the DEPLOY_UNIT_ID part of the key.
    		List mapList = DBHelper.cacheResultSet2List(crset);
    		
    		int listIdx = 0;
    		HashMap keyIdx = new HashMap();
    		
    		for(int i=0; i<mapList.size(); i++) {
    			HashMap map = (HashMap) mapList.get(i);
    			String priority = StringHelper.evl(map.get("PRIORITY"), "");
    			String filterCode = (String)map.get("FILTER_CODE");
    			String filterString = (String)map.get("FILTER_STRING");
    			
    			String key = map.get("DEPLOY_UNIT_ID") + "_" + map.get("COLLECT_ID");
    			
    			if( keyIdx.containsKey( key ) ) {
    				HashMap oldMap = (HashMap) returnList.get(((Integer)keyIdx.get(key)).intValue());
    				ArrayList includeFilter = (ArrayList) oldMap.get("INCLUDE_FILTER");
    				ArrayList excludeFilter = (ArrayList) oldMap.get("EXCLUDE_FILTER"); 
    				// Add filter value
    				if( !StringHelper.isNull(priority) && !StringHelper.isNull(filterString) ) {
    					if( "Y".equals(filterCode) ) {
    						includeFilter.add(filterString);
    					}
    					else if( "N".equals(filterCode) ) {
    						excludeFilter.add(filterString);
    					}
    				}
    			}
    			else {
    				ArrayList includeFilter = new ArrayList();
    				ArrayList excludeFilter = new ArrayList();
    				// Add filter value
    				if( !StringHelper.isNull(priority) && !StringHelper.isNull(filterString) ) {
	    					if( "Y".equals(filterCode) ) {
	    						includeFilter.add(filterString);
	    					}
	    					else if( "N".equals(filterCode) ) {
	    						excludeFilter.add(filterString);
	    					}
    				}
    				
    				map.put("INCLUDE_FILTER", includeFilter);
    				map.put("EXCLUDE_FILTER", excludeFilter);
    				// Add new filter
    				returnList.add(map);
    				keyIdx.put(map.get("DEPLOY_UNIT_ID") + "_" + map.get("COLLECT_ID"), new Integer(listIdx));
    				listIdx++;
    			}
    		}
    	}
    	catch (Exception e) {
    		ExceptionHandler.handleException(e);
    		throw e;
	    } 
    	finally {
	    	DBHelper.release(crset);
	    	crset = null;
	    }
		
		return returnList;
	}
	
	/**
	 * find deployUnitId and deploySpath of a source file
	 * @param inHash Map{INSTANCE_ID, COLLECT_ID, SPATH, SNAME, DEPLOY_UNIT_ID, DEPLOY_SPATH}
	 * @throws Exception
	 */
	@Override
	public void getSrcDeployUnitIdNSpath(HashMap inHash) throws Exception 
	{
		DeployUnitDAO dao = null;

        try {
        	// When the caller already supplies both DEPLOY_UNIT_ID and DEPLOY_SPATH, nothing is
        	// looked up. Otherwise the method fills or removes these keys in inHash; it returns
        	// nothing.
        	if( !StringHelper.isNull( (String)inHash.get("DEPLOY_UNIT_ID") )
	        		&& !StringHelper.isNull( (String)inHash.get("DEPLOY_SPATH") ) ) {
	        		// ignore
	        }
        	else {
        		// Check Key Values
        		String collectId = inHash.get("COLLECT_ID").toString();
        		String spath = (String)inHash.get("SPATH");
        		String sname = (String)inHash.get("SNAME");
        		// An empty COLLECT_ID, SPATH or SNAME returns quietly without touching inHash.
        		// COLLECT_ID must still be present, since toString is called on it first.
        		if( StringHelper.isNull(collectId) || StringHelper.isNull(spath) || StringHelper.isNull(sname) )
        			return; // just ignore
        		
        		String resPathName = spath + sname;
        		
        		dao = new DeployUnitDAO();
        		
        		// Collects without any filter are set aside here and used only when no filtered
        		// collect matches the file.
        		List noneFilter = new ArrayList();
        		
        		// Map list
        		List collectMapList = findCollectMapNFilterByCollectId(dao, inHash);
        		// getDeployUnitId
	        	for(int i=0; i<collectMapList.size(); i++) {
					HashMap collectMap = (HashMap) collectMapList.get(i);
					
					ArrayList includeFilter = (ArrayList) collectMap.get("INCLUDE_FILTER");
					ArrayList excludeFilter = (ArrayList) collectMap.get("EXCLUDE_FILTER");
					
					if( ((includeFilter == null) || (includeFilter.size() == 0)) 
							&& ((excludeFilter == null) || (excludeFilter.size() == 0)) ) {
						noneFilter.add(collectMap);
					}
					else {	
						// The first filtered collect whose filters accept SPATH + SNAME decides
						// the result, and the method returns at once, even when unfiltered
						// collects also exist.
						if( FileManager.match(resPathName, includeFilter, excludeFilter, true) ) { // Match Filter
							String basePath = StringHelper.evl(collectMap.get("BASE_PATH"), "/");
							// Generate Path
    	                    String deploySpath = spath;
    	                    // The same base path stripping as updateSrcDeployUnitIdNPath, applied
    	                    // to SPATH alone. Example: BASE_PATH "/src" and SPATH "/src/a/" give
    	                    // DEPLOY_SPATH "/a/".
    	                    if( !"/".equals(basePath) && deploySpath.startsWith(basePath) )
    	                    	deploySpath = deploySpath.substring(basePath.length());
    	                    
    	                    // set properties and break;
    	                    inHash.put("DEPLOY_UNIT_ID", collectMap.get("DEPLOY_UNIT_ID"));
    	                    inHash.put("DEPLOY_SPATH", deploySpath);
    	                    // BASE_PATH is returned as well, so the caller can see which prefix
    	                    // was removed.
    	                    inHash.put("BASE_PATH", basePath);
    	                    
    	                    return;
						}
					}
				}
	        	
	        	// Fallback: exactly one unfiltered collect assigns the file to that unit. With
	        	// zero or several unfiltered collects the file is unresolved, and any
	        	// DEPLOY_UNIT_ID and DEPLOY_SPATH already in inHash are removed. For example, two
	        	// unfiltered units on the same collect with no filtered match leave both keys
	        	// removed.
	        	if( noneFilter.size() == 1 ) {
	        		HashMap collectMap = (HashMap) noneFilter.get(0);
	        		
					String basePath = StringHelper.evl(collectMap.get("BASE_PATH"), "/");
					// Generate Path
                    String deploySpath = spath;
                    if( !"/".equals(basePath) && deploySpath.startsWith(basePath) )
                    	deploySpath = deploySpath.substring(basePath.length());
                    
                    // set properties
                    inHash.put("DEPLOY_UNIT_ID", collectMap.get("DEPLOY_UNIT_ID"));
                    inHash.put("DEPLOY_SPATH", deploySpath);
                    inHash.put("BASE_PATH", basePath);
	        	}
	        	else {
	        		// invalid
	        		inHash.remove("DEPLOY_UNIT_ID");
	        		inHash.remove("DEPLOY_SPATH");
	        	}
        	}
        }
        catch (Exception e) {
        	ExceptionHandler.handleException(e);
    		throw e;
        }
		finally {
    		DBHelper.release(dao);
    		dao = null;
    	}
	}
	
	/**
	 * delete DeployUnits by COLLECT_ID
	 * @param dao 			- CommonDAO
	 * @param inHash 		- Map { KEYS == COLLECT_ID }
	 * @return int -  delete count
	 * @throws Exception
	 */
	public int deleteDeployUnitsByCollectId(CommonDAO dao, HashMap inHash) throws Exception
	{
		
		CacheResultSet crset = null;
		int result = 0;
    	try {
    		DeployUnitDAO duDAO = new DeployUnitDAO(dao.getDBAssistant());
    		
    		// set key
    		HashMap duInHash = new HashMap();
    		
    		duInHash.put("COLLECT_ID", inHash.get("COLLECT_ID"));
    		
    		// get all same collect ids in deploy units by key
    		crset = duDAO.findObjsByCollectId(duInHash);
    		
    		List duList = DBHelper.cacheResultSet2List(crset);
    		
    		for(int i=0; i<duList.size(); i++) {
    			
    			HashMap map = (HashMap) duList.get(i);
    			
    			// A unit is deleted only when its TOT_COLLECT_CNT is exactly 1. Units with a
    			// higher count, or no count, are left alone. Each deletion goes through
    			// deleteDeployUnit on the caller's DBAssistant, with no lock check and no commit
    			// of its own.
    			if( (map.get("TOT_COLLECT_CNT") != null) && (Integer.parseInt(map.get("TOT_COLLECT_CNT").toString()) == 1) ) {
    				map.put("DEPLOY_UNIT_ID", StringHelper.evl(map.get("DEPLOY_UNIT_ID"), null));
    				
    				// delete deploy unit
    				deleteDeployUnit(duDAO, map);
    				
    				result++;
    			}
    		}
    	}
    	catch (Exception e) {
    		ExceptionHandler.handleException(e);
    		throw e;
	    } 
    	finally {
	    	DBHelper.release(crset);
	    	crset = null;
	    }
		// The count includes only units whose deletion finished; an exception stops the loop and
		// is rethrown instead.
		return result;
	}
	
	//=============================================================================================
	// Logic : Biz Loc
	//=============================================================================================
	/**
	 * set biz loc id in BizLoc Info
	 * @param inHash		- {BIZ_LOC_ID[], SYS_TYPE[], CONNECT_ID[], TARGET_PATH[]}
	 * @throws Exception	- database or logic exception
	 */
	private void setBizLocId(CommonDAO dao, HashMap inHash) throws Exception
	{
		try {
			String[] bizLocId = (String[])inHash.get("BIZ_LOC_ID");
			if( bizLocId == null )
				bizLocId = new String[0];
				
			String[] sysType = (String[])inHash.get("SYS_TYPE");
			String[] connectId = (String[])inHash.get("CONNECT_ID");
			String[] targetPath = (String[])inHash.get("TARGET_PATH");
			
			BizLocDAO bizLocDAO = new BizLocDAO(dao.getDBAssistant());
			BizLocMgr bizLocMgr = new BizLocMgr();
			
			HashSet bizLocIdSet = new HashSet();
			
			for(int i=0; i<bizLocId.length; i++) {
				// Blank entries get a new id from bizLocDAO.getMaxId, written back into the same
				// array. Non-blank ids are kept as given.
				if( StringHelper.isNull(bizLocId[i]) )
					bizLocId[i] = String.valueOf(bizLocDAO.getMaxId("cf.bizLoc.getMaxId","BIZ_LOC_ID"));
					
				bizLocIdSet.add(bizLocId[i]);
			}
			// The array now holds an id for every row. saveBizLoc and saveBizLocFilter index it in
			// parallel with the other biz loc arrays.
			inHash.put("BIZ_LOC_ID", bizLocId);
			
			HashSet __insertBizLocId = new HashSet();
	    	HashSet __updateBizLocId = new HashSet();
	    	HashSet __deleteBizLocId = new HashSet();
			
	    	// Get Old Ids
	    	List oldBizLocInfo = bizLocMgr.findByDeployUnitId(dao, inHash);
	    	HashSet oldBizLocIdSet = new HashSet();
	    	
	    	for(int i=0; i<oldBizLocInfo.size(); i++) {
	    		HashMap map = (HashMap) oldBizLocInfo.get(i);
	    		String id = map.get("BIZ_LOC_ID").toString();
	    		oldBizLocIdSet.add(id);
	    		
	    		// Biz locs stored for this unit but absent from the request are marked for
	    		// deletion.
	    		if( !bizLocIdSet.contains(id) ) {
	    			__deleteBizLocId.add(id);
	    		}
	    	}
	    	
	    	HashMap bizLocIdHash = new HashMap();
	    	for(int i=0; i<bizLocId.length; i++) {
	    		// A requested id already stored for this unit is an update. Any other id,
	    		// including one supplied by the caller that is not stored yet, is an insert.
	    		if( oldBizLocIdSet.contains(bizLocId[i]) ) {
	    			__updateBizLocId.add(bizLocId[i]);
	    		}
	    		else {
	    			__insertBizLocId.add(bizLocId[i]);
	    			// Only inserted rows are indexed, by "SYS_TYPE|CONNECT_ID|TARGET_PATH". Script
	    			// and object location references use that key to find an id created during
	    			// this same save.
	    			bizLocIdHash.put( sysType[i] + "|" + connectId[i] + "|" + targetPath[i], bizLocId[i] );
	    		}
	    	}
			
	    	// These three sets are how saveBizLoc learns which rows to insert, update or delete;
	    	// it reads them back from inHash.
	    	inHash.put("__INSERT_BIZ_LOC_ID", __insertBizLocId);
	    	inHash.put("__UPDATE_BIZ_LOC_ID", __updateBizLocId);
	    	inHash.put("__DELETE_BIZ_LOC_ID", __deleteBizLocId);
	    	
	    	// SCRIPT_BIZ_LOC Setting
	    	String[] scriptBizLoc = (String[])inHash.get("SCRIPT_BIZ_LOC");
	    	if( (scriptBizLoc != null) && (scriptBizLoc.length > 0) ) {
		    	for(int i=0; i<scriptBizLoc.length; i++) {
		    		// Entries have the form "bizLocId|sysType|connectId|targetPath". An entry with
		    		// an empty id is filled in: "|UNIX|5|/app", where the new biz loc for
		    		// "UNIX|5|/app" received id 42, becomes "42|UNIX|5|/app". With no matching new
		    		// biz loc the prefix is an empty string, and the entry stays unchanged.
		    		String[] token = scriptBizLoc[i].split("\\|");
		    		if( StringHelper.isNull(token[0]) ) { // empty - set Id
		    			scriptBizLoc[i] = StringHelper.evl(bizLocIdHash.get(token[1] + "|" + token[2] + "|" + token[3]), "") + scriptBizLoc[i];
		    		}
		    	}
		    	inHash.put("SCRIPT_BIZ_LOC", scriptBizLoc);
	    	}
	    	
	    	// OBJLOC_BIZ_LOC Setting
	    	String[] objLocBizLoc = (String[])inHash.get("OBJLOC_BIZ_LOC");
	    	if( (objLocBizLoc != null) && (objLocBizLoc.length > 0) ) {
		    	for(int i=0; i<objLocBizLoc.length; i++) {
		    		// OBJLOC_BIZ_LOC entries follow the same format and rule and are resolved here
		    		// for saveObjLocTarget.
		    		String[] token = objLocBizLoc[i].split("\\|");
		    		if( StringHelper.isNull(token[0]) ) { // empty - set Id
		    			objLocBizLoc[i] = StringHelper.evl(bizLocIdHash.get(token[1] + "|" + token[2] + "|" + token[3]), "") + objLocBizLoc[i];
		    		}
		    	}
		    	inHash.put("OBJLOC_BIZ_LOC", objLocBizLoc);
	    	}
		}
		catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
	 * Rejects a biz loc list in which two rows with the same SYS_TYPE and TARGET_PATH resolve to
	 * connections with the same TARGET_IP. SYS_TYPE, CONNECT_ID and TARGET_PATH must be non-null,
	 * and SYS_TYPE's length bounds the loop.
	 */
	private void validBizLocInfo(CommonDAO dao, HashMap inHash) throws Exception
	{
		ConnectDAO conDao = new ConnectDAO(dao.getDBAssistant());
		
		try {
			String[] sysType = (String[]) inHash.get("SYS_TYPE");
			String[] connectId = (String[]) inHash.get("CONNECT_ID");
			String[] targetPath = (String[]) inHash.get("TARGET_PATH");
			
			HashMap sysTypeMap = new HashMap();
			
			// group by sysType + targetPath
			for( int i = 0 ; i < sysType.length ; i++ ) {
				// Example: rows (WAS, /app, 3) and (WAS, /app, 7) group under the key "WAS_/app"
				// with connect ids [3, 7].
				String sysTypeKey = sysType[i] + "_" + targetPath[i];
				if( !sysTypeMap.containsKey(sysTypeKey) ) {
					sysTypeMap.put(sysTypeKey, new ArrayList());
				}
				ArrayList connectIdList = (ArrayList)sysTypeMap.get(sysTypeKey);
				connectIdList.add(connectId[i]); 
			}
			
			// if count > 1, check is same targetIp
			for( Iterator itor = sysTypeMap.keySet().iterator(); itor.hasNext(); ) {
				String key = (String) itor.next();
				ArrayList connectIds = (ArrayList)sysTypeMap.get(key);
				ArrayList targetIps = new ArrayList();
				
				// Only groups of two or more rows are checked. Each connection is looked up, and
				// its TARGET_IP is compared with the IPs already seen in that group. If
				// connections 3 and 7 share an IP, the second lookup throws a message in LANG_CD
				// that names the group key and the IP. Listing the same connect id twice in a
				// group fails the same way.
				if( connectIds.size() > 1 ) {
					for( Object id : connectIds ) { 
						// get Connect info
						HashMap conMap = new HashMap();
						conMap.put("CONNECT_ID", id);
						conMap = DBHelper.cacheResultSet2HashMap(conDao.findObj(conMap));
						
						// if targetIp is exists, throw Exception
						if( targetIps.contains(conMap.get("TARGET_IP")) ) {

							// the same server IP cannot be used twice for one system type and target path
							throw new Exception(MessageBundle.getInstance().getMessageByParam(
									"config.deploy.unit.save.validation1", new Object[]{key, (String)conMap.get("TARGET_IP")}
                                ,(String)inHash.get("LANG_CD")
                                , "" ));
							
						}
						
						targetIps.add((String)conMap.get("TARGET_IP"));
					}
				}
			}
			
			
		} catch(Exception e) {
			throw e;
		}
		
		
	}
	
	/**
     * save BizLoc Info
     * @param dao 			- CommonDAO
     * @param inHash 	- {BIZ_LOC_ID[], SYS_TYPE[], CONNECT_ID[], TARGET_PATH[], DEPLOY_TYPE[], ENCODING[], 
     * 					   BIZ_LOC_CD[], BIZ_LOC_NM[], BIZ_LOC_DESC[]}
     * @throws Exception Exception
     */
	public void saveBizLoc(CommonDAO dao, HashMap inHash) throws Exception
	{
    	try {
    		// only one server IP per system type and target path
    		validBizLocInfo(dao, inHash);
    		
    		// Validation runs before any id is generated, so a rejected list writes nothing.
    		// setBizLocId then fills ids, the insert/update/delete sets, and the script and object
    		// location references.
    		setBizLocId(dao, inHash);
    		
    		String[] bizLocId = (String[])inHash.get("BIZ_LOC_ID");
			if( bizLocId == null )
				bizLocId = new String[0];
			String[] sysType = (String[])inHash.get("SYS_TYPE");
			String[] sysLocType = (String[])inHash.get("SYS_LOC_TYPE");
			String[] connectId = (String[])inHash.get("CONNECT_ID");
			String[] targetPath = (String[])inHash.get("TARGET_PATH");
			String[] deployType = (String[])inHash.get("DEPLOY_TYPE");
			String[] encoding = (String[])inHash.get("ENCODING");
			String[] bizLocNm = (String[])inHash.get("BIZ_LOC_NM");
			String[] bizLocCd = (String[])inHash.get("BIZ_LOC_CD");
			String[] bizLocDesc = (String[])inHash.get("BIZ_LOC_DESC");
			// Every array here is indexed by BIZ_LOC_ID position. Each must have at least that
			// many entries, including the backup, check-out/in, use type and discard arrays.
			String[] backupConnectId = (String[])inHash.get("BACKUP_CONNECT_ID");
			String[] backupTargetPath = (String[])inHash.get("BACKUP_TARGET_PATH");
			String[] chkoutinConnectId = (String[])inHash.get("CHKOUTIN_CONNECT_ID");
			String[] chkoutinTargetPath = (String[])inHash.get("CHKOUTIN_TARGET_PATH");
			String[] useType = (String[])inHash.get("USE_TYPE");
			String[] discardRemoveYn = (String[])inHash.get("BIZ_LOC_DISCARD_REMOVE_YN");
			
			HashSet __insertBizLocId = (HashSet)inHash.get("__INSERT_BIZ_LOC_ID");
	    	HashSet __updateBizLocId = (HashSet)inHash.get("__UPDATE_BIZ_LOC_ID");
	    	HashSet __deleteBizLocId = (HashSet)inHash.get("__DELETE_BIZ_LOC_ID");
	    	
	    	BizLocDAO bizLocDAO = new BizLocDAO(dao.getDBAssistant());
	    	BizLocMgr bizLocMgr = new BizLocMgr();
	    	
	    	// Insert & Update BizLocId
			for(int i=0; i<bizLocId.length; i++) {
				HashMap param = new HashMap();
				param.put("DEPLOY_UNIT_ID", inHash.get("DEPLOY_UNIT_ID"));
				param.put("BIZ_LOC_ID", bizLocId[i]);
				param.put("SYS_TYPE", sysType[i]);
				param.put("SYS_LOC_TYPE", StringHelper.evl(sysLocType[i],"M")); // default is M
				param.put("CONNECT_ID", connectId[i]);
				param.put("TARGET_PATH", targetPath[i]);
				param.put("DEPLOY_TYPE", deployType[i]);
				param.put("ENCODING", encoding[i]);
				param.put("BIZ_LOC_NM", bizLocNm[i]);
				param.put("BIZ_LOC_CD", bizLocCd[i]);
				param.put("BIZ_LOC_DESC", bizLocDesc[i]);
				param.put("BACKUP_CONNECT_ID", backupConnectId[i]);
				param.put("BACKUP_TARGET_PATH", backupTargetPath[i]);
				param.put("CHKOUTIN_CONNECT_ID", chkoutinConnectId[i]);
				param.put("CHKOUTIN_TARGET_PATH", chkoutinTargetPath[i]);
				param.put("USE_TYPE", useType[i]);
				param.put("DISCARD_REMOVE_YN", discardRemoveYn[i]);
				
				// Every requested id is in exactly one of the insert and update sets, so each row
				// is either inserted with its primary key or updated.
				if( __insertBizLocId.contains(bizLocId[i]) ) {
					bizLocDAO.insertWithPrimaryKey(param);
				}
				else if( __updateBizLocId.contains(bizLocId[i]) ) {
					bizLocDAO.update(param);
				}
        	}
    		// Delete BizLocId
			Iterator itDeleteId = __deleteBizLocId.iterator();
			// Biz locs no longer requested are removed together with their child rows, after all
			// inserts and updates.
			while( itDeleteId.hasNext() ) {
				HashMap param = new HashMap();
				param.put("BIZ_LOC_ID", itDeleteId.next());
				bizLocMgr.deleteWithChild(dao, param);
			}
    	}
		catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
     * save BizLoc Filter
     * @param dao 			- CommonDAO
     * @param inHash 	- {BIZ_LOC_ID[], BIZ_LOC_FILTER_ALL[]}
     * @throws Exception Exception
     */
	public void saveBizLocFilter(CommonDAO dao, HashMap inHash) throws Exception
	{
		try {
			String[] bizLocId = (String[])inHash.get("BIZ_LOC_ID");
			String[] bizLocFilterAll = (String[])inHash.get("BIZ_LOC_FILTER_ALL");
			
			/* bizLocFilterAll value
				FILTER_CODE^FILTER_STRING;FILTER_CODE^FILTER_STRING;...
			 */
			
			BizLocDAO bizLocDAO = new BizLocDAO(dao.getDBAssistant());
			
			// Each biz loc's filters are deleted and rebuilt from BIZ_LOC_FILTER_ALL[i]. An empty
			// entry leaves that biz loc with no filters.
			for(int i=0; i<bizLocId.length; i++) {
				HashMap param = new HashMap();
				param.put("BIZ_LOC_ID", bizLocId[i]);

				// 1. Delete Old Biz Loc Filter
				bizLocDAO.deleteBizLocFilter(param);
				
				// 2. Insert New Biz Loc Filter
				if( !StringHelper.isNull(bizLocFilterAll[i]) ) {
					String[] rows = StringHelper.split(bizLocFilterAll[i], ';', true);
					int priority = 1;
					for(String m : rows) {
						String[] filter = StringHelper.split(m, '^', true);
						param.put("PRIORITY", priority++);
						param.put("FILTER_CODE", filter[0]);
						param.put("FILTER_STRING", filter[1]);
						bizLocDAO.insertBizLocFilter(param);
					}
				}
			}
			
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	//=============================================================================================
	// Logic : Script
	//=============================================================================================
	/**
	 * 스크립트 식별자를 설정한다. (신규 : 번호생성/수정 : 번호그대로/저장시 삭제 : 삭제목록 정의)
	 * @param dao 			- CommonDAO
	 * @param inHash		- {BUILD_ID[]}
	 * @throws Exception	- database or logic exception
	 */
	private void setScriptId(CommonDAO dao, HashMap inHash) throws Exception
	{
		try {
			String[] buildId = (String[])inHash.get("BUILD_ID");
			if( buildId == null )
				buildId = new String[0];
				
			BuildDAO buildDAO = new BuildDAO(dao.getDBAssistant());
			BuildManager buildMgr = new BuildManager();
			
			HashSet buildIdSet = new HashSet();
			
			for(int i=0; i<buildId.length; i++) {
				if( StringHelper.isNull(buildId[i]) ) {
					// Blank BUILD_ID entries get a new id from buildDAO.getMaxId, written back
					// into the array held in inHash.
					buildId[i] = String.valueOf(buildDAO.getMaxId("cf.build.BuildManager.getBuildId","BUILD_ID"));
				}

				buildIdSet.add(buildId[i]);
			}
			inHash.put("BUILD_ID", buildId);
			
			// 신규/수정/삭제 구분
			HashSet __insertBuildId = new HashSet();
			HashSet __updateBuildId = new HashSet();
			HashSet __deleteBuildId = new HashSet();
			
	    	// Get Old Ids
	    	List oldBuildInfo = buildMgr.findBuildByDeployUnitId(dao, inHash);
	    	// The classification matches setBizLocId. Stored builds of the unit that are missing
	    	// from the request go to the delete set, requested ids already stored go to the update
	    	// set, and every other requested id goes to the insert set.
	    	HashSet oldBuildIdSet = new HashSet();
	    	
	    	// 수정/삭제 대상 구분하기 위한 기존 ID 목록
	    	for(int i=0; i<oldBuildInfo.size(); i++) {
	    		HashMap map = (HashMap) oldBuildInfo.get(i);
	    		String id = map.get("BUILD_ID").toString();
	    		oldBuildIdSet.add(id);
	    		
	    		// 수정목록에 없는 항목은 삭제로 판정
	    		if( !buildIdSet.contains(id) ) {
	    			__deleteBuildId.add(id);
	    		}
	    	}
	    	
	    	// 수정목록 - 기존에 있었음 == 수정
	    	for(int i=0; i<buildId.length; i++) {
	    		if( oldBuildIdSet.contains(buildId[i]) ) { 
	    			__updateBuildId.add(buildId[i]);
	    		}
	    		else { // 기존에 없었음 == 신규
	    			__insertBuildId.add(buildId[i]);
	    		}
	    	}
			
	    	// 신규/수정/삭제 구분정보 설정
	    	inHash.put("__INSERT_BUILD_ID", __insertBuildId);
	    	inHash.put("__UPDATE_BUILD_ID", __updateBuildId);
	    	inHash.put("__DELETE_BUILD_ID", __deleteBuildId);
		}
		catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
     * save Script Info
     * @param dao 			- CommonDAO
     * @param inHash 	- {DEPLOY_UNIT_ID, BUILD_ID[], SCRIPT_ALL_SCRIPT_ID[], SCRIPT_CONNECT_ID[], SCRIPT_BIZ_LOC[]}
     * @throws Exception Exception
     */
	public void saveScript(CommonDAO dao, HashMap inHash) throws Exception
	{
    	try {
    		// 스크립트 식별자 설정 (신규/수정/삭제 구분)
    		setScriptId(dao, inHash);
    		
    		// At this point setScriptId has already replaced blank BUILD_ID entries with new ids
    		// and stored the three classification sets.
    		String[] buildId = (String[])inHash.get("BUILD_ID");
			if( buildId == null )
				buildId = new String[0];

			String[] allScriptId = (String[])inHash.get("SCRIPT_ALL_SCRIPT_ID");
			String[] connectId = (String[])inHash.get("SCRIPT_CONNECT_ID");
			String[] scriptBizLoc = (String[])inHash.get("SCRIPT_BIZ_LOC");
			
			// SCRIPT_BIZ_LOC, SCRIPT_CONNECT_ID and SCRIPT_ALL_SCRIPT_ID each need an entry for
			// every BUILD_ID position.
			String[] bizLocId = new String[buildId.length];
			for(int i=0; i<bizLocId.length; i++) { // 실제 값 요청은 setBizLocId 메서드에서 최종 확정된 값으로 설정하므로 '|' 좌측의 BizLocId 사용한다.  
				// Example: "42|UNIX|5|/app" gives "42". An entry whose id was left empty by
				// setBizLocId gives an empty string.
				bizLocId[i] = scriptBizLoc[i].split("\\|")[0];
			}
			
			HashSet __insertBuildId = (HashSet)inHash.get("__INSERT_BUILD_ID");
	    	HashSet __updateBuildId = (HashSet)inHash.get("__UPDATE_BUILD_ID"); 
	    	HashSet __deleteBuildId = (HashSet)inHash.get("__DELETE_BUILD_ID");
	    	
	    	BuildDAO buildDAO = new BuildDAO(dao.getDBAssistant());
	    	
	    	// 스크립트 입력/수정
			for(int i=0; i<buildId.length; i++) {
				if( !StringHelper.isNull(bizLocId[i]) ) { // 기준 비지니스 IN/OUT Location 이 없으면 그 이후 설정값들이 의미가 없다. - null인 경우 존재하지 않음.
					HashMap param = new HashMap();
					param.put("BUILD_ID", buildId[i]);
					param.put("BIZ_LOC_ID", bizLocId[i]);
					param.put("CONNECT_ID", connectId[i]);
					param.put("ALL_SCRIPT_ID", allScriptId[i]);
					// Insert and update parameters carry the same fields. USER_ID fills both the
					// creator and updater columns, and the dates come from CRE_DT and UPD_DT in
					// inHash.
					param.put("CRE_ID", inHash.get("USER_ID"));
					param.put("CRE_DT", inHash.get("CRE_DT"));
					param.put("UPD_ID", inHash.get("USER_ID"));
					param.put("UPD_DT", inHash.get("UPD_DT"));
					
					if( __insertBuildId.contains(buildId[i]) ) { // 신규
						buildDAO.insert(param);
					}
					else if( __updateBuildId.contains(buildId[i]) ) { // 수정
						buildDAO.update(param);
					}
				}
        	}
			
			// 스크립트 삭제
			Iterator itDeleteId = __deleteBuildId.iterator();
			// Builds dropped from the request are deleted by BUILD_ID after the inserts and
			// updates.
			while( itDeleteId.hasNext() ) {
				HashMap param = new HashMap();
				param.put("BUILD_ID", itDeleteId.next());
				buildDAO.delete(param);
			}
    	}
		catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	//=============================================================================================
	// Logic : Object Loc And Target
	//=============================================================================================
	/**
	 * 오브젝트 위치 식별자를 설정한다. (신규 : 번호생성/수정 : 번호그대로/저장시 삭제 : 삭제목록 정의)
	 * @param dao 			- CommonDAO
	 * @param inHash		- {EXTRA_DEPLOY_LOC_ID[]}
	 * @throws Exception	- database or logic exception
	 */
	private void setObjLocTargetId(CommonDAO dao, HashMap inHash) throws Exception
	{
		try {
			String[] extraDeployLocId = (String[])inHash.get("EXTRA_DEPLOY_LOC_ID");
			if( extraDeployLocId == null )
				extraDeployLocId = new String[0];
				
			BuildObjectLocDAO buildObjLocDAO = new BuildObjectLocDAO(dao.getDBAssistant());
			
			HashSet extraDeployLocIdSet = new HashSet();
			
			for(int i=0; i<extraDeployLocId.length; i++) {
				if( StringHelper.isNull(extraDeployLocId[i]) ) {
					// Blank EXTRA_DEPLOY_LOC_ID entries get a new id from getExtraDeployLocId,
					// written back into the array held in inHash.
					extraDeployLocId[i] = String.valueOf(buildObjLocDAO.getExtraDeployLocId());
				}

				extraDeployLocIdSet.add(extraDeployLocId[i]);
			}
			inHash.put("EXTRA_DEPLOY_LOC_ID", extraDeployLocId);
			
			// 신규/수정/삭제 구분
			HashSet __insertExtraDeployLocId = new HashSet();
			HashSet __updateExtraDeployLocId = new HashSet();
			HashSet __deleteExtraDeployLocId = new HashSet();
			
	    	// Get Old Ids
	    	List oldObjLocInfo = buildObjLocDAO.findObjsByDeployUnitId(inHash);
	    	// Same insert/update/delete classification as setScriptId, checked against the object
	    	// locations the DAO finds for this deploy unit.
	    	HashSet oldExtraDeployLocIdSet = new HashSet();
	    	
	    	// 수정/삭제 대상 구분하기 위한 기존 ID 목록
	    	for(int i=0; i<oldObjLocInfo.size(); i++) {
	    		HashMap map = (HashMap) oldObjLocInfo.get(i);
	    		String id = map.get("EXTRA_DEPLOY_LOC_ID").toString();
	    		oldExtraDeployLocIdSet.add(id);
	    		
	    		// 수정목록에 없는 항목은 삭제로 판정
	    		if( !extraDeployLocIdSet.contains(id) ) {
	    			__deleteExtraDeployLocId.add(id);
	    		}
	    	}
	    	
	    	// 수정목록 - 기존에 있었음 == 수정
	    	for(int i=0; i<extraDeployLocId.length; i++) {
	    		if( oldExtraDeployLocIdSet.contains(extraDeployLocId[i]) ) { 
	    			__updateExtraDeployLocId.add(extraDeployLocId[i]);
	    		}
	    		else { // 기존에 없었음 == 신규
	    			__insertExtraDeployLocId.add(extraDeployLocId[i]);
	    		}
	    	}
			
	    	// 신규/수정/삭제 구분정보 설정
	    	inHash.put("__INSERT_EXTRA_DEPLOY_LOC_ID", __insertExtraDeployLocId); 
	    	inHash.put("__UPDATE_EXTRA_DEPLOY_LOC_ID", __updateExtraDeployLocId);
	    	inHash.put("__DELETE_EXTRA_DEPLOY_LOC_ID", __deleteExtraDeployLocId);
		}
		catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
     * save ObjectLocation And ObjectTarget Info
     * @param dao 		- CommonDAO
     * @param inHash - {EXTRA_DEPLOY_LOC_ID[], OBJLOC_JOB_GROUP[], OBJLOC_CONNECT_ID[], OBJLOC_OBJECT_PATH[], OBJLOC_FILE_NAME[],
     * 					 OBJLOC_FILE_NAME_TYPE[], OBJLOC_INCLUDE_DISCARD[], OBJLOC_USE_RES_NAME[], OBJLOC_USE_REG_EXP[], 
     * 					 OBJLOC_USE_REG_EXP_OPTION[], OBJLOC_EXTRA_DEPLOY_LOC_CD[], OBJLOC_EXTRA_DEPLOY_LOC_UNQ_CD[], 
     * 					 OBJLOC_EXTRA_DEPLOY_DESC[], OBJLOC_BIZ_LOC[], OBJLOC_OBJECT_TARGET[], OBJLOC_IGNORE_ZERO_OBJ_CNT[]}
     * @throws Exception Exception
     */
	public void saveObjLocTarget(CommonDAO dao, HashMap inHash) throws Exception
	{
    	try {
    		setObjLocTargetId(dao, inHash);
    		
    		String[] extraDeployLocId = (String[])inHash.get("EXTRA_DEPLOY_LOC_ID");
			if( extraDeployLocId == null )
				extraDeployLocId = new String[0];
			String[] jobGroup = (String[])inHash.get("OBJLOC_JOB_GROUP");
			String[] connectId = (String[])inHash.get("OBJLOC_CONNECT_ID");
			String[] objectPath = (String[])inHash.get("OBJLOC_OBJECT_PATH");
			String[] fileName = (String[])inHash.get("OBJLOC_FILE_NAME");
			String[] fileNameType = (String[])inHash.get("OBJLOC_FILE_NAME_TYPE");
			String[] includeDiscard = (String[])inHash.get("OBJLOC_INCLUDE_DISCARD");
			String[] useResName = (String[])inHash.get("OBJLOC_USE_RES_NAME");
			String[] useRegExp = (String[])inHash.get("OBJLOC_USE_REG_EXP");
			String[] useRegExpOption = (String[])inHash.get("OBJLOC_USE_REG_EXP_OPTION");
			String[] extraDeployLocCd = (String[])inHash.get("OBJLOC_EXTRA_DEPLOY_LOC_CD");
			String[] extraDeployLocUnqCd = (String[])inHash.get("OBJLOC_EXTRA_DEPLOY_LOC_UNQ_CD");
			String[] extraDeployDesc = (String[])inHash.get("OBJLOC_EXTRA_DEPLOY_DESC");
			String[] objLocBizLoc = (String[])inHash.get("OBJLOC_BIZ_LOC");
			String[] ignoreZeroObjCnt = (String[])inHash.get("OBJLOC_IGNORE_ZERO_OBJ_CNT");
			// OBJLOC_OBJECT_TARGET is a List, not an array. Element i is the list of target maps
			// (CONNECT_ID, TARGET_PATH and other columns) for location i, or null.
			List objectTarget = (List)inHash.get("OBJLOC_OBJECT_TARGET");
			
			String[] bizLocId = new String[extraDeployLocId.length];
			for(int i=0; i<bizLocId.length; i++) { // 실제 값 요청은 setBizLocId 메서드에서 최종 확정된 값으로 설정하므로 '|' 좌측의 BizLocId 사용한다.  
				// Example: "42|UNIX|5|/app" gives "42". Rows whose id stays empty are neither
				// saved nor have their targets touched below.
				bizLocId[i] = objLocBizLoc[i].split("\\|")[0];
			}
			
			HashSet __insertExtraDeployLocId = (HashSet)inHash.get("__INSERT_EXTRA_DEPLOY_LOC_ID");
	    	HashSet __updateExtraDeployLocId = (HashSet)inHash.get("__UPDATE_EXTRA_DEPLOY_LOC_ID"); 
	    	HashSet __deleteExtraDeployLocId = (HashSet)inHash.get("__DELETE_EXTRA_DEPLOY_LOC_ID");
	    	
	    	BuildObjectLocDAO buildObjLocDAO = new BuildObjectLocDAO(dao.getDBAssistant());
	    	
	    	// Insert & Update ObjectLocId
			for(int i=0; i<extraDeployLocId.length; i++) {
				if( !StringHelper.isNull(bizLocId[i]) ) { // 기준 비지니스 IN/OUT Location 이 없으면 그 이후 설정값들이 의미가 없다. - null인 경우 존재하지 않음.
					HashMap param = new HashMap();
					param.put("EXTRA_DEPLOY_LOC_ID", extraDeployLocId[i]);
					param.put("BIZ_LOC_ID", bizLocId[i]);
					param.put("JOB_GROUP", jobGroup[i]);
					param.put("CONNECT_ID", connectId[i]);
					param.put("OBJECT_PATH", objectPath[i]);
					param.put("FILE_NAME", fileName[i]);
					param.put("FILE_NAME_TYPE", fileNameType[i]);
					param.put("INCLUDE_DISCARD", includeDiscard[i]);
					param.put("USE_RES_NAME", useResName[i]);
					param.put("USE_REG_EXP", useRegExp[i]);
					param.put("USE_REG_EXP_OPTION", useRegExpOption[i]);
					param.put("EXTRA_DEPLOY_LOC_CD", extraDeployLocCd[i]);
					param.put("EXTRA_DEPLOY_LOC_UNQ_CD", extraDeployLocUnqCd[i]);
					param.put("EXTRA_DEPLOY_DESC", extraDeployDesc[i]);
					param.put("IGNORE_ZERO_OBJ_CNT", ignoreZeroObjCnt[i]);
					param.put("CRE_ID", inHash.get("USER_ID"));
					param.put("CRE_DT", inHash.get("CRE_DT"));
					param.put("UPD_ID", inHash.get("USER_ID"));
					param.put("UPD_DT", inHash.get("UPD_DT"));
					
					if( __insertExtraDeployLocId.contains(extraDeployLocId[i]) ) { // 신규
						buildObjLocDAO.insertWithPrimaryKey(param);
					}
					else if( __updateExtraDeployLocId.contains(extraDeployLocId[i]) ) { // 수정
						buildObjLocDAO.update(param);
					}
					
					// Targets are compared per location. The stored targets become keys of the
					// form "connectId,targetPath", built from their TARGET_CONNECT_ID and
					// TARGET_PATH columns.
					List<HashMap> dbBuildObjTargets = DBHelper.cacheResultSet2List(buildObjLocDAO.findBuildObjTargets(param));
					
					HashSet keySet = new HashSet();
					for(HashMap map : dbBuildObjTargets) {
						keySet.add(map.get("TARGET_CONNECT_ID") + "," + map.get("TARGET_PATH"));
					}
					
					if( objectTarget != null ) {
						List target = (List)objectTarget.get(i);
						if( target != null ) {
							// insert new targets, update existing ones
							for(int j=0; j<target.size(); j++) {
								HashMap map = (HashMap) target.get(j);
								
								// Each requested target map is tagged with its location id before
								// it is inserted or updated.
								map.put("EXTRA_DEPLOY_LOC_ID", extraDeployLocId[i]);
								
								// Example: stored keys "3,/a" and "4,/b" with requested targets
								// (4, /b) and (5, /c). (4, /b) is updated, (5, /c) is inserted,
								// and "3,/a" stays in keySet and is deleted below.
								if( !keySet.contains(map.get("CONNECT_ID") + "," + map.get("TARGET_PATH")) ) {
									buildObjLocDAO.insertBuildObjectTarget(map);
								}
								else {
									buildObjLocDAO.updateBuildObjectTarget(map);
								}
								
								keySet.remove(map.get("CONNECT_ID") + "," + map.get("TARGET_PATH"));
							}
						}
					}
					
					// delete targets no longer requested
					Iterator itor = keySet.iterator();
					while( itor.hasNext() ) {
						HashMap map = new HashMap();
						// keySplit[0] and keySplit[1] become CONNECT_ID and TARGET_PATH of the
						// target row to delete.
						String[] keySplit = StringHelper.split( (String)itor.next() );
						
						map.put("CONNECT_ID", keySplit[0]);
						map.put("TARGET_PATH", keySplit[1]);
						map.put("EXTRA_DEPLOY_LOC_ID", extraDeployLocId[i]);
						
						buildObjLocDAO.deleteBuildObjectTarget(map);
					}
				}
			}
			
    		// Delete ObjectLocId
			Iterator itDeleteId = __deleteExtraDeployLocId.iterator();
			while( itDeleteId.hasNext() ) {
				HashMap param = new HashMap();
				param.put("EXTRA_DEPLOY_LOC_ID", itDeleteId.next());
				// A removed location's targets are deleted before the location row itself.
				buildObjLocDAO.deleteBuildObjTargets(param);
				buildObjLocDAO.delete(param);
			}
    	}
		catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	//=============================================================================================
	// Logic : Copy
	//=============================================================================================
	/**
     * copy Deploy Unit Info
     * @param inHash 	- {INSTANCE_ID, DEPLOY_UNIT_ID}
     * @throws Exception Exception
     */
    @Override
    public void copyDeployUnit(HashMap inHash) throws Exception 
    {
        // Check Key Values
        String deployUnitId = inHash.get("DEPLOY_UNIT_ID").toString();
    	if( StringHelper.isNull(deployUnitId) )
    		throw new Exception("DEPLOY_UNIT_ID is null");
        
    	DeployUnitDAO dao = null;
    	
        try {
        	dao = new DeployUnitDAO();
        	// Begins and commits around the DAO variant, which leaves transaction control to its
        	// caller.
        	dao.begin();
        	copyDeployUnit(dao, inHash);
        	dao.commit();
        }
    	catch(Exception e) {
    		ExceptionHandler.handleException(e);
    		DBHelper.rollback(dao);
    		throw e;
        } 
        finally{
            DBHelper.release(dao);
        }
    }
    
    /**
     * copy Deploy Unit Info
     * 	1. deploy_unit - header, cd null/name+(Copy)
     *  2. biz loc - cd null 
     *  3. build - each biz loc
     *  4. object loc/target - each biz loc
     * @param dao 		- CommonDAO
     * @param inHash 	- {INSTANCE_ID, DEPLOY_UNIT_ID}
     * @throws Exception Exception
     */
    public void copyDeployUnit(CommonDAO dao, HashMap inHash) throws Exception {

        logger.println(128, loggerPreFix + "Copy Deploy Unit");
        
        // Check Key Values
        if( StringHelper.isNull(inHash.get("DEPLOY_UNIT_ID").toString()) )
    		throw new Exception("DEPLOY_UNIT_ID is null");
        
        
        try {
        	// All four DAOs are built from the caller's DBAssistant.
        	DBAssistant dba = dao.getDBAssistant();
        	
        	DeployUnitDAO duDAO = new DeployUnitDAO(dba);
        	BizLocDAO bizLocDAO = new BizLocDAO(dba);
        	BuildDAO buildDAO = new BuildDAO(dba);
        	BuildObjectLocDAO buildObjLocDAO = new BuildObjectLocDAO(dba);
        	
            // deploy unit name + (Copy)
        	HashMap deployUnit = DBHelper.cacheResultSet2HashMap(duDAO.findObj(inHash)); 
        	
        	// The copy gets a fresh id from getNewDeployUnitId(). Its code is cleared and "(Copy)"
        	// is appended to the name: "Nightly" becomes "Nightly(Copy)", and a missing name
        	// becomes "(Copy)".
        	String deployUnitId = getNewDeployUnitId();
        	deployUnit.put("DEPLOY_UNIT_ID", deployUnitId);
        	deployUnit.put("DEPLOY_UNIT_NAME", StringHelper.evl(deployUnit.get("DEPLOY_UNIT_NAME"), "") + "(Copy)");
        	deployUnit.put("DEPLOY_UNIT_CD", null);
        	duDAO.insert(deployUnit);
        	
        	// biz loc - new id, cd null
        	List bizLoc = new BizLocMgr().findByDeployUnitId(inHash);
        	
        	// bizLocIdMap maps each source biz loc id to its newly generated id. Builds and object
        	// locations below are re-pointed through it, so biz locs must be copied first.
        	HashMap bizLocIdMap = new HashMap();
        	
        	for(int i=0; i<bizLoc.size(); i++) {
        		HashMap map = (HashMap) bizLoc.get(i);
        		
        		bizLocIdMap.put(map.get("BIZ_LOC_ID"), String.valueOf(bizLocDAO.getMaxId("cf.bizLoc.getMaxId", "BIZ_LOC_ID")));
        		
        		map.put("DEPLOY_UNIT_ID", deployUnitId);
        		map.put("BIZ_LOC_ID", bizLocIdMap.get(map.get("BIZ_LOC_ID")));
        		
        		// Biz loc codes are cleared on the copied rows, while the other columns are
        		// inserted as read.
        		map.put("BIZ_LOC_CD", null);

        		bizLocDAO.insertWithPrimaryKey(map);
        	}
        	
        	// build - new id, biz loc id
        	List script = new BuildManager().findBuildByDeployUnitId(inHash);
        	for(int i=0; i<script.size(); i++) {
        		HashMap map = (HashMap) script.get(i);
        		
        		map.put("BUILD_ID", String.valueOf(buildDAO.getMaxId("cf.build.BuildManager.getBuildId","BUILD_ID")));
        		map.put("BIZ_LOC_ID", bizLocIdMap.get(map.get("BIZ_LOC_ID")));
        		// Each build gets a new BUILD_ID and takes CONNECT_ID from the ORIGIN_CONNECT_ID
        		// column of the source row.
        		map.put("CONNECT_ID", map.get("ORIGIN_CONNECT_ID"));
        		
        		buildDAO.insert(map);
        	}
        	
        	// objloc - biz loc id, connect id, target - extra_deploy_loc_id, connect_id
        	List objLoc = new BuildObjectMgr().findBuildObjLocWithTargetByDeployUnitId(inHash);
        	for(int i=0; i<objLoc.size(); i++) {
        		HashMap map = (HashMap) objLoc.get(i);
        		
        		// Each object location gets a new id from getExtraDeployLocId, its unique code is
        		// cleared, and CONNECT_ID is taken from OBJ_CONNECT_ID. Its CF_EXTRA_DEPLOY_TARGET
        		// rows are then inserted under the new location id, with CONNECT_ID from
        		// TARGET_CONNECT_ID and the target code cleared.
        		map.put("EXTRA_DEPLOY_LOC_ID", String.valueOf(buildObjLocDAO.getExtraDeployLocId()));
        		map.put("BIZ_LOC_ID", bizLocIdMap.get(map.get("BIZ_LOC_ID")));
        		map.put("CONNECT_ID", map.get("OBJ_CONNECT_ID"));
        		map.put("EXTRA_DEPLOY_LOC_UNQ_CD", null);
        		
        		buildObjLocDAO.insertWithPrimaryKey(map);
        		
        		// deploy target
        		List objTarget = (List)map.get("CF_EXTRA_DEPLOY_TARGET");
        		if( (objTarget != null) && (objTarget.size() > 0) ) {
        			if( (objTarget != null) ) {
        				for(int j=0; j<objTarget.size(); j++) {
        					HashMap targetMap = (HashMap) objTarget.get(j);
        					
        					targetMap.put("EXTRA_DEPLOY_LOC_ID", map.get("EXTRA_DEPLOY_LOC_ID"));
        					targetMap.put("CONNECT_ID", targetMap.get("TARGET_CONNECT_ID"));
        					targetMap.put("EXTRA_DEPLOY_TARGET_CD", null);
        					
        					buildObjLocDAO.insertBuildObjectTarget(targetMap);
        				}
        			}
        		}
        	}
        }
		catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
        } 
    }
	
	//=============================================================================================
	// Logic : Build Filter
	//=============================================================================================
	
    /**
     * 스크립트 필터 상세정보를 반환
     * @param dba DBAssistant
     * @param inHash search condition
     * @return Map { BUILD_ID : Map { INCLUDE_FILTER, EXCLUDE_FILTER, CLASS_FILTER } }
     * @throws Exception
     */
    @Override
    public HashMap getBuildScriptFilterByBuildIds(DBAssistant dba, HashMap inHash) throws Exception {
    	
    	// The result is keyed by BUILD_ID as a string. A build appears only if the query returns
    	// at least one row for it.
    	HashMap returnMap = new HashMap();
    	CacheResultSet crset = null;
    	
    	try {
    		DeployUnitDAO duDAO = new DeployUnitDAO(dba);
    		
    		crset = duDAO.findBuildScriptFilterByBuildIds(inHash);
    		
    		List mapList = DBHelper.cacheResultSet2List(crset);
    		
    		for(int i=0; i<mapList.size(); i++) {
    			
    			HashMap map = (HashMap) mapList.get(i);
    			
    			String filterCode = (String)map.get("FILTER_CODE");
    			String filterString = (String)map.get("FILTER_STRING");
    			String buildId = map.get("BUILD_ID").toString();
    			
    			HashMap filterMap = null;
    			if( returnMap.get(buildId) == null ) {
    				filterMap = new HashMap();
    				filterMap.put("INCLUDE_FILTER", new ArrayList());
    				filterMap.put("EXCLUDE_FILTER", new ArrayList());
    				returnMap.put(buildId, filterMap);
    			}
    			else {
    				filterMap = (HashMap)returnMap.get(buildId);
    			}
    			
    			ArrayList includeFilter = (ArrayList) filterMap.get("INCLUDE_FILTER");
				ArrayList excludeFilter = (ArrayList) filterMap.get("EXCLUDE_FILTER"); 
				
				IBuildScriptFilter scriptFilter = (filterMap.get("CLASS_FILTER") == null) ? null : (IBuildScriptFilter)filterMap.get("CLASS_FILTER"); 
				if( filterMap.get("CLASS_FILTER") != null ) {
					scriptFilter = (IBuildScriptFilter)filterMap.get("CLASS_FILTER");
				}
    			
				// Add filter value
				if( !StringHelper.isNull(filterString) ) {
					if( "Y".equals(filterCode) ) {
						includeFilter.add(filterString);
					}
					else if( "N".equals(filterCode) ) {
						excludeFilter.add(filterString);
					}
					
					if( "C".equals(filterCode) ) {
						// Code "C" names a class, loaded through this class's loader without
						// initialization. asSubclass throws ClassCastException unless it
						// implements IBuildScriptFilter, and the instance comes from its
						// no-argument constructor. A later "C" row for the same build replaces the
						// earlier instance.
						Class<? extends IBuildScriptFilter> filterClass = Class.forName(filterString, false, DeployUnitManager.class.getClassLoader()).asSubclass(IBuildScriptFilter.class);
						scriptFilter = filterClass.newInstance();
						filterMap.put("CLASS_FILTER", scriptFilter);
					}
				}
    		}
    	} catch(Exception e) {
    		ExceptionHandler.handleException(e);
			throw e;
    	} finally {
    		DBHelper.release(crset);
    	}
    	
    	return returnMap;
    		
    }
    
    /**
     * find script filter by build id
     * @param inHash search condition
     * @return CacheResultSet
     * @throws Exception
     */
    @Override
    public CacheResultSet getBuildScriptFilterByBuildId(HashMap inHash) throws Exception {
    	DeployUnitDAO duDAO = null;
    	try {
    		duDAO = new DeployUnitDAO();
    		// The result set is returned to the caller, and finally releases the DAO that produced
    		// it.
    		return duDAO.findBuildScriptFilterByBuildId(inHash);
    	} catch(Exception e) {
    		ExceptionHandler.handleException(e);
			throw e;
    	} finally {
    		DBHelper.release(duDAO);
    	}
    }
    
    /**
     * save build script filter by build id
     * @param inHash Map { BUILD_ID }
     * @param filterList List of filter Map
     * @throws Exception
     */
    @Override
    public void saveBuildScriptFilter(HashMap inHash, List<HashMap> filterList) throws Exception {
    	DeployUnitDAO duDAO = null; 

    	try {
    		duDAO = new DeployUnitDAO();
    		duDAO.begin();
    			
    		String buildId = inHash.get("BUILD_ID").toString();
    		
    		// All filters of the build are deleted, then filterList is inserted in order with
    		// PRIORITY 1, 2 and so on. Each map in the list gains BUILD_ID and PRIORITY, and an
    		// empty list leaves the build with no filters.
    		duDAO.deleteBuildScriptFilter(inHash);
    		
    		// insert
    		int index = 1;
    		for(HashMap m : filterList) {
    			m.put("BUILD_ID", buildId);
    			m.put("PRIORITY", index++);
    			duDAO.insertBuildScriptFilter(m);
    		}
    		
    		duDAO.commit();
    	} catch(Exception e) {
    		
    		duDAO.rollback();
    		
    		ExceptionHandler.handleException(e);
    		
    		throw e;
    	} finally {
    		DBHelper.release(duDAO);
    	}
    }

	/**
	 * deploy unit Version history - get before backup data
	 * @param duDAO
	 * @param inHash
	 * @throws Exception
	 */
	private void setBackupDataDeployUnitVerHistory(DeployUnitDAO duDAO, HashMap inHash) throws Exception 
	{
		try {
			// Takes the before-snapshot by storing VER_CONTENT_BEFORE and the ALL_*_IDS lists in
			// inHash, which later steps of the same call read.
			getDeployUnitVerHistDataTables(duDAO, inHash, true);
		} catch (Exception e) {
    		ExceptionHandler.handleException(e);
			throw e;
        }
	}
	
	/**
	 * deploy unit Version history - Save data
	 * @param chgType
	 * @param duDAO
	 * @param inHash
	 * @throws Exception
	 */
	private void saveDeployUnitVerHistory(String chgType, DeployUnitDAO duDAO, HashMap inHash) throws Exception
	{
		try {
			setDeployUnitVerHistDataTables(chgType, duDAO, inHash);
		} catch (Exception e) {
    		ExceptionHandler.handleException(e);
			throw e;
        }	
	}
	
	/**
	 * Serializes the unit's current rows into one JSON object keyed by table name. The text goes
	 * into inHash under VER_CONTENT_BEFORE when isBefore is true, and under VER_CONTENT otherwise.
	 * Every caller in this class passes true.
	 */
	private void getDeployUnitVerHistDataTables(DeployUnitDAO duDAO, HashMap inHash, boolean isBefore) throws Exception 
	{
		try {
			HashMap verContObj = new HashMap();
			String verContKey = "VER_CONTENT";
			if(isBefore) verContKey += "_BEFORE"; // set before/after
			// CF_DEPLOY_UNIT
			CacheResultSet crsDepUnit = duDAO.selectTableContent_CF_DEPLOY_UNIT(inHash);
			verContObj.put("CF_DEPLOY_UNIT", JSONUtil.listToJsonArray(crsDepUnit));
			// CF_DEPLOY_UNIT_COLLECT_MAP
			verContObj.put("CF_DEPLOY_UNIT_COLLECT_MAP", JSONUtil.listToJsonArray(duDAO.selectTableContent_CF_DEPLOY_UNIT_COLLECT_MAP(inHash)));
			// CF_DEPLOY_UNIT_FILTER
			verContObj.put("CF_DEPLOY_UNIT_FILTER", JSONUtil.listToJsonArray(duDAO.selectTableContent_CF_DEPLOY_UNIT_FILTER(inHash)));
			// CF_AUDIT_FILTER
			verContObj.put("CF_AUDIT_FILTER", JSONUtil.listToJsonArray(duDAO.selectTableContent_CF_AUDIT_FILTER(inHash)));
			// CF_BIZ_LOC_GRP
			verContObj.put("CF_BIZ_LOC_GRP", JSONUtil.listToJsonArray(duDAO.selectTableContent_CF_BIZ_LOC_GRP(inHash)));
			// CF_BIZ_LOC and next...
			CacheResultSet crsBizLoc = duDAO.selectTableContent_CF_BIZ_LOC(inHash);
			verContObj.put("CF_BIZ_LOC", JSONUtil.listToJsonArray(crsBizLoc));
			// The cursor is rewound before the id loop so every biz loc row is read. For example,
			// rows 5 and 8 give ALL_BIZ_LOC_IDS "5,8".
			crsBizLoc.initRow();
			String allBizLocIds = "";
			int i=0;
			while(crsBizLoc.next()){
				if( i != 0 ) allBizLocIds += ",";
				allBizLocIds += crsBizLoc.getMap().get("BIZ_LOC_ID");
				i++;
			}
			// ALL_BIZ_LOC_IDS stays in inHash. The filter, script map and object location queries
			// below read it, and clearDeployUnitRefTables later tests it.
			inHash.put("ALL_BIZ_LOC_IDS", allBizLocIds);
			// Tables under biz locs are read only when the unit has at least one biz loc; with
			// none, the JSON has no keys for them.
			if( !StringHelper.isNull(allBizLocIds) ){ 
				verContObj.put("CF_BIZ_LOC_FILTER", JSONUtil.listToJsonArray(duDAO.selectTableContent_CF_BIZ_LOC_FILTER(inHash)));
				verContObj.put("CF_ALL_SCRIPT_BIZ_LOC_MAP", JSONUtil.listToJsonArray(duDAO.selectTableContent_CF_ALL_SCRIPT_BIZ_LOC_MAP(inHash)));
				// CF_EXTRA_DEPLOY_LOC and next...
				CacheResultSet crsExtDepLoc = duDAO.selectTableContent_CF_EXTRA_DEPLOY_LOC(inHash);
				verContObj.put("CF_EXTRA_DEPLOY_LOC", JSONUtil.listToJsonArray(crsExtDepLoc));
				crsExtDepLoc.initRow();
				String allExtDipLocIds = "";
				int extDepLocIdx=0;
				while(crsExtDepLoc.next()){
					if( extDepLocIdx != 0 ) allExtDipLocIds += ",";
					allExtDipLocIds += crsExtDepLoc.getMap().get("EXTRA_DEPLOY_LOC_ID");
					extDepLocIdx++;
				}
				inHash.put("ALL_EXTRA_DEPLOY_LOC_IDS", allExtDipLocIds);
				// Targets are read only when at least one object location id was collected; build
				// filters likewise need at least one build id.
				if( !StringHelper.isNull(allExtDipLocIds) ){  
					verContObj.put("CF_EXTRA_DEPLOY_TARGET", JSONUtil.listToJsonArray(duDAO.selectTableContent_CF_EXTRA_DEPLOY_TARGET(inHash)));
				}
				// CF_BUILD and next...
				CacheResultSet crsBuild = duDAO.selectTableContent_CF_BUILD(inHash);
				verContObj.put("CF_BUILD", JSONUtil.listToJsonArray(crsBuild));
				crsBuild.initRow();
				String allBuildIds = "";
				int buildIdx=0;
				while(crsBuild.next()){
					if( buildIdx != 0 ) allBuildIds += ",";
					allBuildIds += crsBuild.getMap().get("BUILD_ID");
					buildIdx++;
				}
				inHash.put("ALL_BUILD_IDS", allBuildIds);
				if( !StringHelper.isNull(allBuildIds) ){
					verContObj.put("CF_BUILD_FILTER", JSONUtil.listToJsonArray(duDAO.selectTableContent_CF_BUILD_FILTER(inHash)));
				}
			}
			inHash.put(verContKey, JSONUtil.listToJsonObject(verContObj) .toString() );
		} catch (Exception e) {
    		ExceptionHandler.handleException(e);
			throw e;
        }	
		
	}
	
	/**
	 * Writes one history row. The version is the NEXT_VER of the last row returned by
	 * getNextDeployUnitVer, or an empty string when there is none. CHG_TYPE is set to chgType, and
	 * the snapshot content travels in inHash.
	 */
	private void setDeployUnitVerHistDataTables(String chgType, DeployUnitDAO duDAO, HashMap inHash) throws Exception 
	{
		try {
			String nextDepUnitVer = "";
			CacheResultSet crsNextDepUnitVer = duDAO.getNextDeployUnitVer(inHash);
			while(crsNextDepUnitVer.next()){
				nextDepUnitVer = crsNextDepUnitVer.getMap().get("NEXT_VER")+"";
			}
			inHash.put("DEPLOY_UNIT_VER", nextDepUnitVer);
			inHash.put("CHG_TYPE", chgType);
			inHash.put("ROLLBACK_DEPLOY_UNIT_VER", inHash.get("ROLLBACK_DEPLOY_UNIT_VER"));
			
			duDAO.insertDeployUnitVerHist(inHash);
		} catch (Exception e) {
    		ExceptionHandler.handleException(e);
			throw e;
        }
	}
	
    /**
     * Restores a deploy unit to the VER_CONTENT_BEFORE snapshot of one stored history row, in a
     * single transaction. It snapshots the current state, deletes the unit's rows, reinserts the
     * stored rows, records a ROLLBACK history row, and recomputes source assignments.
     */
    @Override
    public void rollbackDeployUnit(HashMap inHash) throws Exception {
    	// SESS_USER_ID is copied to USER_ID, the key the later steps read for the acting user.
    	inHash.put("USER_ID", inHash.get("SESS_USER_ID"));
    	String verContent = "";
    	DeployUnitDAO duDao = null;
    	
    	try{
    		duDao = new DeployUnitDAO();
    		
    		// The snapshot step runs first. It sets ALL_BIZ_LOC_IDS, ALL_EXTRA_DEPLOY_LOC_IDS and
    		// ALL_BUILD_IDS, which clearDeployUnitRefTables tests, and puts the pre-rollback state
    		// into VER_CONTENT_BEFORE. The content to restore is read later from the stored
    		// history row, not from inHash.
    		duDao.begin();
    		
    		// 0. set keys : DEPLOY_UNIT_ID, DEPLOY_UNIT_VER
        	setBackupDataDeployUnitVerHistory(duDao, inHash);
			
			// 1. delete deploy unit info related with DEPLOY_UNIT_ID : from child tables to parent tables
        	clearDeployUnitRefTables(duDao, inHash);
        	
			// 2. insert from (CF_DEPLOY_UNIT ~ CF_BUILD_FILTER) with VER_CONTENT_BEFORE value of CF_DEPLOY_UNIT_VER_HIST table
        	insertDeployUnitRefTables(duDao, inHash);
        	
			// 3. update CF_DEPLOY_UNIT_VER_HIST table : add history insert ROLLBACK
        	saveDeployUnitVerHistory("ROLLBACK", duDao, inHash);
			
			// update srcInfo
        	updateSrcDeployUnitIdNPath(duDao, inHash);
			
			duDao.commit();
    		
    	} catch(Exception e) {
    		ExceptionHandler.handleException(e);
    		DBHelper.rollback(duDao);
			throw e;
    	} finally {
    		DBHelper.release(duDao);
    	}
    	
    }
    
    /**
     * Deletes the unit's rows from child tables first and ends with CF_DEPLOY_UNIT. Tables keyed
     * by biz loc, object location or build ids are touched only when the matching ALL_*_IDS list
     * from the snapshot is non-empty.
     */
    private void clearDeployUnitRefTables(DeployUnitDAO duDao, HashMap inHash) throws Exception {
    	
    	boolean existAllBizLocIds = !StringHelper.isNull((String)inHash.get("ALL_BIZ_LOC_IDS"));
    	boolean allExtDipLocIds = !StringHelper.isNull((String)inHash.get("ALL_EXTRA_DEPLOY_LOC_IDS"));
    	boolean existAllBuildIds = !StringHelper.isNull((String)inHash.get("ALL_BUILD_IDS"));
    	
    	if( existAllBizLocIds ){
    		if( existAllBuildIds ){
    			duDao.deleteTableContentByKey_CF_BUILD_FILTER(inHash);
    		}
    		duDao.deleteTableContentByKey_CF_BUILD(inHash);
    		if( allExtDipLocIds ){
    			duDao.deleteTableContentByKey_CF_EXTRA_DEPLOY_TARGET(inHash);
    		}
    		duDao.deleteTableContentByKey_CF_EXTRA_DEPLOY_LOC(inHash);
    		duDao.deleteTableContentByKey_CF_BIZ_LOC_FILTER(inHash);
    		duDao.deleteTableContentByKey_CF_ALL_SCRIPT_BIZ_LOC_MAP(inHash);
    	}
    	duDao.deleteTableContentByKey_CF_BIZ_LOC(inHash);
    	duDao.deleteTableContentByKey_CF_AUDIT_FILTER(inHash);
    	duDao.deleteTableContentByKey_CF_DEPLOY_UNIT_FILTER(inHash);
    	duDao.deleteTableContentByKey_CF_DEPLOY_UNIT_COLLECT_MAP(inHash);
    	duDao.deleteTableContentByKey_CF_DEPLOY_UNIT(inHash);
    }
    
    /**
     * Reinserts the stored rows in parent-to-child order, the reverse of clearDeployUnitRefTables.
     */
    private void insertDeployUnitRefTables(DeployUnitDAO duDao, HashMap inHash) throws Exception {
    	String verContent = "";
    	String deployUnitName = "";
    	HashMap verContentMap = null;
    	// Reads the history row for the key in inHash. If several rows come back, the content of
    	// the last one is used.
    	CacheResultSet crs = duDao.getDeployUnitHistByKey(inHash);
    	while(crs.next()){
    		verContent = (String)crs.getMap().get("VER_CONTENT_BEFORE");
    		deployUnitName = (String)crs.getMap().get("DEPLOY_UNIT_NAME");
    		// Jackson parses the stored JSON into a HashMap in which each table's rows form a list
    		// of maps. Those maps are passed to the DAO inserts as stored.
    		verContentMap = new ObjectMapper().readValue(verContent, HashMap.class);
    	}
    	// The stored DEPLOY_UNIT_NAME is copied into inHash, which the ROLLBACK history insert
    	// later receives.
    	inHash.put("DEPLOY_UNIT_NAME", deployUnitName);
    	insertTableContentByKey(duDao, verContentMap, "CF_DEPLOY_UNIT");
    	insertTableContentByKey(duDao, verContentMap, "CF_DEPLOY_UNIT_COLLECT_MAP");
    	insertTableContentByKey(duDao, verContentMap, "CF_DEPLOY_UNIT_FILTER");
    	insertTableContentByKey(duDao, verContentMap, "CF_AUDIT_FILTER");
    	insertTableContentByKey(duDao, verContentMap, "CF_BIZ_LOC");
    	insertTableContentByKey(duDao, verContentMap, "CF_BIZ_LOC_FILTER");
    	insertTableContentByKey(duDao, verContentMap, "CF_ALL_SCRIPT_BIZ_LOC_MAP");
    	insertTableContentByKey(duDao, verContentMap, "CF_EXTRA_DEPLOY_LOC");
    	insertTableContentByKey(duDao, verContentMap, "CF_EXTRA_DEPLOY_TARGET");
    	insertTableContentByKey(duDao, verContentMap, "CF_BUILD");
    	insertTableContentByKey(duDao, verContentMap, "CF_BUILD_FILTER");
    }
    
    /**
     * Inserts each stored row of one table. A table missing from the snapshot map is skipped.
     */
    private void insertTableContentByKey(DeployUnitDAO duDao, HashMap verContentMap, String tableNm) throws Exception {
    	// The casts rely on Jackson mapping JSON arrays to ArrayList and JSON objects to
    	// LinkedHashMap, a HashMap subclass.
    	ArrayList tableRowArr = (ArrayList)verContentMap.get(tableNm);
    	if( tableRowArr != null ){ 
    		int tableRowArrSize = tableRowArr.size();
    		HashMap aMap = null;
    		for(int i=0; i<tableRowArrSize; i++){
    			aMap = (HashMap)tableRowArr.get(i);
    			// The table name selects the DAO insert, and continue ends the chain after the
    			// first match.
    			if( "CF_DEPLOY_UNIT".equals(tableNm) ){ duDao.insertTableContent_CF_DEPLOY_UNIT(aMap); continue; }
    			if( "CF_DEPLOY_UNIT_COLLECT_MAP".equals(tableNm) ){ duDao.insertTableContent_CF_DEPLOY_UNIT_COLLECT_MAP(aMap); continue; }
    			if( "CF_DEPLOY_UNIT_FILTER".equals(tableNm) ){ duDao.insertTableContent_CF_DEPLOY_UNIT_FILTER(aMap); continue; }
    			if( "CF_AUDIT_FILTER".equals(tableNm) ){ duDao.insertTableContent_CF_AUDIT_FILTER(aMap); continue; }
    			if( "CF_BIZ_LOC".equals(tableNm) ){ duDao.insertTableContent_CF_BIZ_LOC(aMap); continue; }
    			if( "CF_BIZ_LOC_FILTER".equals(tableNm) ){ duDao.insertTableContent_CF_BIZ_LOC_FILTER(aMap); continue; }
    			if( "CF_ALL_SCRIPT_BIZ_LOC_MAP".equals(tableNm) ){ duDao.insertTableContent_CF_ALL_SCRIPT_BIZ_LOC_MAP(aMap); continue; }
    			if( "CF_EXTRA_DEPLOY_LOC".equals(tableNm) ){ duDao.insertTableContent_CF_EXTRA_DEPLOY_LOC(aMap); continue; }
    			if( "CF_EXTRA_DEPLOY_TARGET".equals(tableNm) ){ duDao.insertTableContent_CF_EXTRA_DEPLOY_TARGET(aMap); continue; }
    			if( "CF_BUILD".equals(tableNm) ){ duDao.insertTableContent_CF_BUILD(aMap); continue; }
    			if( "CF_BUILD_FILTER".equals(tableNm) ){ duDao.insertTableContent_CF_BUILD_FILTER(aMap); continue; }
    		}
    	}
    	
    }

    /**
     * Throws when the unit row has LOCK_YN "Y"; no row or any other value passes. The message is
     * looked up in LANG_CD, which must be present, with the English text as the default.
     */
    private void checkLock(DeployUnitDAO dao, HashMap inHash) throws Exception {
		CacheResultSet crs = dao.findObj(inHash);
		if( crs.next() && ("Y".equals(crs.getString("LOCK_YN"))) ) {
			throw new Exception( MessageHelper.getInstance().getMessage( "B237", inHash.get("LANG_CD").toString(), "It was locked. please unlock first." ) );
		}
    }
}
