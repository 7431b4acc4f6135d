/*
 * Declares the contract for a resource manager. Every method except getLogger declares throws
 * Exception, so callers must catch or pass on a checked Exception. Most methods take their inputs
 * as a raw HashMap of parameters and return a CacheResultSet, a raw List, a HashMap, an array, a
 * boolean or an int. Many operations come in overload pairs where one form also accepts a
 * CommonDAO, a QueryHelper or a ResourceDAO from the caller, so the work can run through the
 * caller's own data access object. The maps and lists are raw types, so the compiler checks
 * neither their keys nor their element types.
 */
package com.ellenix.cf.rt.resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.jdbc.QueryHelper;
import jspeed.base.log.Logger;

public interface IResourceManager {
	/**
	 * The only member with no checked exception; it returns the jspeed Logger that an
	 * implementation provides.
	 */
	public Logger getLogger();
	
	public  CacheResultSet findResource(HashMap param) throws Exception;
	
    public  CacheResultSet findResources(HashMap param) throws Exception;
    
    public  CacheResultSet findResourcesByInstId(HashMap param) throws Exception;
    
    /**
     * Takes the String array instSrcIds as an argument separate from the parameter map.
     */
    public  CacheResultSet findResourcesByInstIdNWriter(HashMap param, String instSrcIds[]) throws Exception;

    public  CacheResultSet findResourcesByInstIdNWithoutWriter(HashMap param) throws Exception;
    
	public  CacheResultSet findResourcesByBizIdNCollectId(HashMap param) throws Exception;
    
    public  CacheResultSet findResourcesByCollectId(HashMap param) throws Exception;
    
    /**
     * Unlike the finders above, the folder lookups return a raw List instead of a CacheResultSet,
     * so only the implementation decides the element type.
     */
    public  List findFoldersExplorerByCollectId(HashMap param) throws Exception;
    
    public  List findFoldersExplorerByTagId(HashMap param) throws Exception;
    
    /**
     * findLastVersion has four overloads, all returning a raw HashMap: map only; map plus one int
     * order number; map plus a major order, an endWith string and a minor order; and a CommonDAO
     * plus the map.
     */
    public  HashMap findLastVersion(HashMap param) throws Exception;
    
    public  HashMap findLastVersion(HashMap param, int lastOrderNo) throws Exception;
    public  HashMap findLastVersion(HashMap param, int lastMajorOrder, String endWith, int lastMinorOrder) throws Exception;
    
    public  HashMap findLastVersionByPolicy(HashMap param, int lastOrderNo) throws Exception;
    
    public  HashMap findConflictBaseVersion(HashMap param, int lastOrderNo) throws Exception;
    
    /**
     * findVersion returns one HashMap and has an overload that adds an int orderNo, while
     * findVersions returns an array of HashMap.
     */
    public  HashMap findVersion(HashMap param) throws Exception; 
    
    public  HashMap findVersion(HashMap param, int orderNo) throws Exception; 
    
    public  HashMap[] findVersions(HashMap param) throws Exception;
    
    public HashMap findCheckOutVersion(HashMap param) throws Exception;  
    
    public  boolean isSynchronized(HashMap param) throws Exception;
    
    /**
     * Each repository lookup has a single-id form that returns a String and an array form that
     * takes and returns String[].
     */
    public  String findRepositoryTypeByResId(String resId) throws Exception;
    
    public  String[] findRepositoryTypeByResIds(String[] resId) throws Exception;
    
    public  String findRepositoryServerCopyByResId(String resId) throws Exception;
    
    public  String[] findRepositoryServerCopyByResIds(String[] resId) throws Exception;
    
    /**
     * isOpMode and isServerCopy each accept either one id or an array; the array overload reduces
     * all the ids to a single boolean.
     */
    public  boolean isOpMode(String insId) throws Exception;
    
    public  boolean isOpMode(String[] resId) throws Exception;
    
    public  boolean isServerCopy(String insId) throws Exception;
    
    public  boolean isServerCopy(String[] insId) throws Exception;
    
    public int mappingSelectedResourceToInstanceIntoImpactMap(HashMap param) throws Exception;
    
    /**
     * These impact-instance methods take the caller's CommonDAO, the map and an array of source
     * ids, and return an int.
     */
    public int deleteSelectedResourceAtImpactInstance(CommonDAO dao, HashMap param, String srcIds[]) throws Exception;
    
    public int mappingSelectedResourceToImpactInstance(CommonDAO dao, HashMap param, String srcIds[]) throws Exception;
    
    /**
     * Here srcIds is a single String, not an array, and resIds is a raw ArrayList; the second
     * overload also takes a caller-supplied CommonDAO.
     */
    public int deleteCheckInResourceAtInstance(String srcIds, ArrayList resIds, String resType) throws Exception;
    
    public int deleteCheckInResourceAtInstance(CommonDAO dao, String srcIds, ArrayList resIds, String resType) throws Exception;
    
    public int insert(HashMap param) throws Exception;
    
    public int update(HashMap param) throws Exception;
    
    /**
     * delete takes the instance id array before the map, unlike the map-first order used by most
     * members.
     */
    public int delete(String instId[], HashMap param) throws Exception;
    
    public  CacheResultSet getCheckOutList(HashMap param) throws Exception;
    
    public void updateChgType(CommonDAO dao, HashMap param) throws Exception;
    
    public  CacheResultSet findResourcesByInstIdForGrid(HashMap param) throws Exception;
    
    public	List findResourceListByInstIdForGrid(HashMap param) throws Exception;
    
    public int mappingSelectedResourceToInstanceWithChgType(HashMap param) throws Exception;
    
    /**
     * The overloads that take a CommonDAO also take change types as a raw ArrayList apart from the
     * map.
     */
    public int mappingSelectedResourceToInstanceWithChgType(CommonDAO dao, HashMap param, ArrayList chgTypes) throws Exception;
    
    public int mappingSelectedResourceNotCRToInstanceWithChgType(CommonDAO dao, HashMap param, ArrayList chgTypes) throws Exception;
    
    public int updateCompleteType(CommonDAO dao, HashMap param) throws Exception;
    
    public int updateLastAction(CommonDAO dao, HashMap param) throws Exception;
    
    /**
     * This updateCompleteType overload passes change types as a String[] instead of the ArrayList
     * used by the mapping methods.
     */
    public int updateCompleteType(CommonDAO dao, HashMap param, String[] chgType) throws Exception;
    
    /**
     * The ByInstIdNResId variants take a jspeed QueryHelper in place of a CommonDAO.
     */
    public int updateCompleteTypeByInstIdNResId(QueryHelper h, HashMap param) throws Exception;
    
    public void updateCompleteTypeForDeleteCancel(CommonDAO dao, HashMap param) throws Exception;
    
    public int updateDevVersionId(CommonDAO dao, HashMap param) throws Exception;
    
    public int updateDevVersionIdByInstIdNResId(QueryHelper h, HashMap param) throws Exception;
    
    public int updateVersionIdNDevVersionId(CommonDAO dao, HashMap param) throws Exception;
    
    public int updateVersionIdNDevVersionIdByInstIdNResId(QueryHelper h, HashMap param) throws Exception;
   
    public  CacheResultSet findLastMajorNMinorVersionByCollectId(HashMap param) throws Exception;
    
    public  CacheResultSet findResourcesByInstIdNWriterForGrid(HashMap param) throws Exception;
    
    /**
     * Adds a raw List argument beside the map.
     */
    public  CacheResultSet findResourcesByInstIdNWriterForGrid(HashMap param, List list) throws Exception;
    
	public	List findResourceListByInstIdNWriterForGrid(HashMap param) throws Exception;
	
	/**
	 * Each pair below differs only in whether it takes a CommonDAO or a QueryHelper.
	 */
	public int deleteDevVersionInfoFromDevelopList(CommonDAO dao, HashMap param) throws Exception;
	
	public int deleteDevVersionInfoFromDevelopList(QueryHelper h, HashMap param) throws Exception;
	
	public int updateIsLastDevVersion(CommonDAO dao, HashMap param) throws Exception;
	
	public int updateIsLastDevVersion(QueryHelper h, HashMap param) throws Exception;
	
	public HashMap findLastVersion(CommonDAO dao, HashMap param) throws Exception;
	
	/**
	 * Takes a ResourceDAO from this package, where the neighbouring finders take a CommonDAO.
	 */
	public List findResourcesCanNotCheckOutByResId(ResourceDAO dao, HashMap param) throws Exception;
	
	public List findResourcesCanCheckInByResId(CommonDAO dao, HashMap param) throws Exception;
	
	public List findResourcesCanVersionRollbackByResId(CommonDAO dao, HashMap param) throws Exception;

	public List getServerListDependSrcId(HashMap param) throws Exception;
	
	public List findResIdCanNotCheckOutToDB(QueryHelper h, HashMap param) throws Exception;
	
	public List findCheckOutInResourcenListByInstIdNWriterForGrid(HashMap param) throws Exception;
	
    public  CacheResultSet findCheckOutInResourcesByInstIdNWriterForGrid(HashMap param) throws Exception;
    
    public CacheResultSet findScriptParam(CommonDAO dao, HashMap param) throws Exception;
    
    public CacheResultSet findScript(CommonDAO dao, HashMap param) throws Exception;
	
	public List findScriptByCollectId(CommonDAO dao, HashMap param) throws Exception;
	
	public CacheResultSet findScriptByCollectIdRs(CommonDAO dao, HashMap param) throws Exception;
	
	/**
	 * Starts with an upper-case letter, unlike the other methods, and implementers must match that
	 * name exactly.
	 */
	public CacheResultSet OtherDeveloperWorkList(HashMap param) throws  Exception;
	
	public CacheResultSet deleteDevVersionFileList(HashMap param) throws  Exception;
	
	/**
	 * This overload puts the CommonDAO after the map, the reverse of every other DAO overload
	 * here.
	 */
	public CacheResultSet deleteDevVersionFileList(HashMap param, CommonDAO dao) throws  Exception;
	
	/**
	 * Returns void, so a failure can reach the caller only through the declared Exception.
	 */
	public void copyFileRepositoryToServer(String gfile, String serverId, String import_path, String gfileArr[], HashMap param) throws Exception;
	
	public CacheResultSet overWriteLastVersionInfo(CommonDAO dao, HashMap param) throws  Exception;
	
	public HashMap findLastVersionInfo(HashMap param) throws  Exception;
	
	public HashMap findVersionInfo(HashMap param) throws  Exception;
	
	public CacheResultSet findServerExportYn(HashMap param) throws  Exception;
	
	public List getServerListByCollectId(HashMap param) throws  Exception;
	
	/**
	 * Takes a raw List and returns nothing; only the implementation fixes the element type.
	 */
	public void updateResCompileOrder(List list) throws Exception;
	
	/**
	 * These take plain String ids instead of a parameter map, and one overload adds a resType.
	 */
	public CacheResultSet getCollectBizListByUserAuth(String bizId, String userId) throws Exception;
    
    public CacheResultSet getCollectListByUserAuth(String bizId, String userId) throws Exception;
    
    public CacheResultSet getCollectListByUserAuth(String bizId, String resType, String userId) throws Exception;
    
    public CacheResultSet getChkOutInScriptFilter(HashMap param) throws Exception;
    
    public boolean isCheckedOutNotLock(HashMap param) throws Exception;
    
    public int updateSelectedResourceAtImpactInstance(CommonDAO dao, HashMap param, String srcIds[]) throws Exception;
    
    /**
     * Both take a ResourceDAO and an id array and return a String array.
     */
    public String[] findChildResource 	(ResourceDAO dao, String[] resId)	throws Exception;
    
    public String[] findParentResource 	(ResourceDAO dao, String[] resId)	throws Exception;
    
    public CacheResultSet getAuthSrcListByUserId(HashMap param) throws Exception;	
    
    /**
     * The save methods take one gfile string and an array of user ids; the delete methods take a
     * raw List.
     */
    public int saveResourceAuthMap(String gfile, String[] userIdArr) throws Exception;    
    
    public int deleteResourceAuthMap(List gfileDelList) throws Exception;    
    
    public void authMoveCopy (HashMap param)  throws Exception;     
    
    public int deleteResourceAuthReqMap(List gfileDelList) throws Exception;    
    
    public int saveResourceAuthReqMap(String gfile, String[] userIdArr) throws Exception;    
    
    public CacheResultSet findCollectIdListBySrcIds (HashMap param, String[] srcIdsArr) throws Exception;
	
	public List findCompareList(HashMap param)  throws Exception;  
	/**
	 * Both take an Object rather than a typed value, so a value read from a raw map can be passed
	 * straight in.
	 */
	public boolean isChgTypeR(Object object) throws Exception;
	public boolean isChgTypeD(Object object) throws Exception;
    
}
