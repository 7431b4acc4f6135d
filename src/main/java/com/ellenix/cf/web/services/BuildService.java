package com.ellenix.cf.web.services;

import com.ellenix.cf.rt.build.BuildManager;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;
import java.util.List;

import jspeed.base.log.Logger;
import jspeed.base.property.PropertyService;
import jspeed.base.util.StringHelper;

/**
 * Service facade over BuildManager; each query turns the manager's result set into plain lists or
 * maps, and every failure is passed to ExceptionHandler and then rethrown unchanged.
 */
public class BuildService {

  public static final String RCS_ID = "$Id: $";
  
  /**
   * Created eagerly when the class loads; the instance holds no fields, so all callers share it.
   */
  private static BuildService singleton = new BuildService();

  public static BuildService getInstance() {
    return singleton;
  }
  
  public Logger getDeployLogger(){
    return getBuildManager().getLogger();
  }  
  
  public BuildManager getBuildManager(){
    // A new BuildManager is built on every call, so no manager state carries over between
    // requests.
    return new BuildManager();
  }
  
  /**
   * 업무-위치별 형상이력 리스트 조회
   * @param inHash
   * @return
   * @throws Exception
   */
  public List findBuildListByBizLocId(HashMap inHash) throws Exception{
    
    try{
      // The result set is copied into a List here so callers get rows as maps rather than a result
      // set.
      return DBHelper.cacheResultSet2List(getBuildManager().findBuildListByBizLocId(inHash));
    }catch(Exception e){
      // The handler only records the failure; the rethrow below keeps the original exception for
      // the caller.
      ExceptionHandler.handleException(e);
      throw e;
    }
  }
  
  /**
   * RESOURCE의 형상이력 리스트 조회
   * @param inHash
   * @return
   * @throws Exception
   */
  public List findBuildListByResId(HashMap inHash) throws Exception{
    
    try{
      return DBHelper.cacheResultSet2List(getBuildManager().findBuildListByResId(inHash));
    }catch(Exception e){
      ExceptionHandler.handleException(e);
      throw e;
    }
  }
  
  /**
   * 인스턴스의 형상이력 리스트 조회(하드코딩)
   * @param inHash
   * @return
   * @throws Exception
   */
  public List findBuildListByInstId(HashMap inHash) throws Exception{
    
    try{
      return DBHelper.cacheResultSet2List(getBuildManager().findBuildListByInstId(inHash));
    }catch(Exception e){
      ExceptionHandler.handleException(e);
      throw e;
    }
  }
  
  /**
   * 인스턴스의 형상이력 리스트 조회(하드코딩제외)
   * @param inHash
   * @return
   * @throws Exception
   */
  public List findExtraBuildListByInstId(HashMap inHash) throws Exception{
    
    try{
      return DBHelper.cacheResultSet2List(getBuildManager().findExtraBuildListByInstId(inHash));
    }catch(Exception e){
      ExceptionHandler.handleException(e);
      throw e;
    }
  }
  
  /**
   * 배치배포 형상이력 리스트 조회
   * @param inHash
   * @return
   * @throws Exception
   */
  public List findBuildListByDeployId(HashMap inHash) throws Exception{
    
    try{
      return DBHelper.cacheResultSet2List(getBuildManager().findBuildListByDeployId(inHash));
    }catch(Exception e){
      ExceptionHandler.handleException(e);
      throw e;
    }
  }
  
  /**
   * 배치배포 형상이력(위치포함) 리스트 조회
   * @param inHash
   * @return
   * @throws Exception
   */
  public List findBuildListByDeployIdNResId(HashMap inHash) throws Exception{
    
    try{
      return DBHelper.cacheResultSet2List(getBuildManager().findBuildListByDeployIdNResId(inHash));
    }catch(Exception e){
      ExceptionHandler.handleException(e);
      throw e;
    }
  }
  
  /**
   * 형상이력 하나를 조회
   * @param buildId
   * @return
   * @throws Exception
   */
  public HashMap findBuild(String buildId) throws Exception{
    
    HashMap buildMap = null;
    
    try{
      HashMap inHash = new HashMap();
      inHash.put("BUILD_ID", buildId);
      
      // If no row matches, whatever cacheResultSet2HashMap returns is used as is; the puts below
      // assume it is a non-null map.
      buildMap = DBHelper.cacheResultSet2HashMap(getBuildManager().findBuild(inHash));
      // Null text and location are replaced by empty strings so callers and copy2Server can use
      // them without null checks.
      buildMap.put("BUILD_TEXT", StringHelper.evl(buildMap.get("BUILD_TEXT"), ""));
      buildMap.put("BUILD_LOC", StringHelper.evl(buildMap.get("BUILD_LOC"), ""));
      return buildMap;
    }catch(Exception e){
      ExceptionHandler.handleException(e);
      throw e;
    }
  }
  
  /**
   * 복수 형상이력 조회
   * @param inHash
   * @return
   * @throws Exception
   */
  public HashMap findBuildLogs(HashMap inHash) throws Exception{
    
    try{
      // Returned as the manager builds it, with no result set conversion, unlike the list queries
      // above.
      return getBuildManager().findBuildLogs(inHash);
    }catch(Exception e){
      ExceptionHandler.handleException(e);
      throw e;
    }
  }
  
  /**
   * 인스턴스에 해당하는 형상이력 카운트 조회
   * @param inHash
   * @return
   * @throws Exception
   */
  public HashMap findBuildLogCountByInstId(HashMap inHash) throws Exception{
    
    try{
      return DBHelper.cacheResultSet2HashMap(getBuildManager().findBuildLogCountByInstId(inHash));
    }catch(Exception e){
      ExceptionHandler.handleException(e);
      throw e;
    }
  }
  
  /**
   * 수집된 소스 조회
   * @param inHash
   * @return
   *        RETURN_LIST 	
   * 			BIZ_NM
   * 			SYS_TYPE
   * 			BUILD_LOC
   *        
   * @throws Exception
   */
  public HashMap getBuildList(HashMap inHash) throws Exception{
    HashMap returnHash = null;
    
    try{
    	String key = "cf.build.BuildManager.findBuildList";
    	 
    	// This findObjs returns a map holding the rows under RETURN_LIST, bound from inHash by the
    	// query's declared parameters.
    	returnHash = DBHelper.findObjs(key, inHash, jspeed.base.query.DBAssistant.createParam(key, inHash));	
    	
    	List buildList = (List)returnHash.get("RETURN_LIST");
    	
    	for(int i=0; i<buildList.size(); i++){
    		HashMap map = (HashMap)buildList.get(i);
    		map.put("BIZ_NM", StringHelper.evl(map.get("BIZ_NM"), ""));
    		// The stored SYS_TYPE code is replaced by its display value from the cf.system.type
    		// property table, with the code itself as the default. A null SYS_TYPE throws here.
    		map.put("SYS_TYPE", PropertyService.getInstance().getProperty("cf.system.type", map.get("SYS_TYPE").toString()));
    		map.put("BUILD_LOC", StringHelper.evl(map.get("BUILD_LOC"), ""));
    	}
    	
    	// The rows were edited in place, so this puts back the same list object.
    	returnHash.put("RETURN_LIST", buildList);

    }catch(Exception e){
      ExceptionHandler.handleException(e);
      throw e;
    }
    
    return returnHash;
  }
  
  /**
   * 폴더 동기화
   * @param buildId
   * @param buildText
   * @param buildLoc
   * @throws Exception
   */
  public void copy2Server(String buildId, String buildText, String buildLoc) throws Exception{
	  // Declared outside the try so the finally block can close connectors even when findBuild
	  // fails, in which case it is still null.
	  HashMap buildMap = null;
	    
	    try{
	    	buildMap = this.findBuild(buildId);
	    	// Uses the platform default charset, so the bytes written depend on the JVM setting.
	    	buildMap.put("FILE_SOURCE", buildText.getBytes());
	    	// Leading and trailing whitespace is dropped from the target path. A null buildText or
	    	// buildLoc throws before any transfer.
	    	buildMap.put("TARGET_FILE", buildLoc.trim());
	    	
	    	// The same map is passed as both arguments, so it carries both the build record and
	    	// the file fields set just above.
	    	FileTransfer.getInstance().createFile(buildMap, buildMap);
	    }catch(Exception e){
	      ExceptionHandler.handleException(e);
	      throw e;
	    }finally{
	      // Runs on success and on failure, so connections opened for the transfer are released
	      // either way.
	      ConnectorFactory.getInstance().allConnectorClose(buildMap);
	    }
  }
  
  /**
   * 복수 형상이력 조회
   * @param inHash
   * @return
   * @throws Exception
   */
  public HashMap findBuildLogsByInstIdWithoutBuildId(HashMap inHash) throws Exception{
    
    try{
      return getBuildManager().findBuildLogsByInstIdWithoutBuildId(inHash);
    }catch(Exception e){
      ExceptionHandler.handleException(e);
      throw e;
    }
  }
  
  /**
   * 추가형상수집 실행
   * @param paramHash
   * @return
   * @throws Exception
   */
  public HashMap runExtraBuild(HashMap paramHash) throws Exception{
	    
	    try{
	      return getBuildManager().runExtraBuild(paramHash);
	    }catch(Exception e){
	      ExceptionHandler.handleException(e);
	      throw e;
	    }
	  }
}
