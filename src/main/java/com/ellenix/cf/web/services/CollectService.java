package com.ellenix.cf.web.services;

import com.ellenix.cf.rt.collect.CollectBatchService;
import com.ellenix.cf.rt.collect.CollectManager;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;

/**
 * 배치형상수집 관리 기능 서비스 클래스.
 *
 */
public class CollectService {

  /**
   * Every failure in this class is logged to the cf.collect.log logger, not the default one.
   */
  private Logger collectLogger = LogService.getInstance().getLogger("cf.collect.log");
  
  /**
   * Eager singleton. Its only state is the logger reference, so sharing it is harmless.
   */
  private static CollectService singleton = new CollectService();

  public static CollectService getInstance() {
    return singleton;
  }

  public Logger getCollectLogger(){
    return this.collectLogger;
  }
  
  /**
   * These three batch methods call CollectBatchService directly, with no handler or collect log
   * entry on failure.
   */
  public void createCollectBatch(HashMap inHash) throws Exception{
    CollectBatchService.getInstance().insert(inHash);
  }
  
  public void modifyCollectBatch(HashMap inHash) throws Exception{
    CollectBatchService.getInstance().update(inHash);
  }
  
  public void removeCollectBatch(HashMap inHash) throws Exception{
    CollectBatchService.getInstance().delete(inHash);
  }
  
  public CollectManager getCollectManager(){
    // A new manager is created for each call, matching the build service.
    return new CollectManager();
  }
  
  /**
   * 수집설정 기본키 조회
   * @param collectId
   * @return 수집설정정보
   * @throws Exception
   */
  public CacheResultSet findByPrimaryKey(String collectId) throws Exception{
   try{
      HashMap inHash = new HashMap();
      // The id is wrapped under COLLECT_ID because the manager takes a parameter map.
      inHash.put("COLLECT_ID", collectId);
      
      return getCollectManager().findByPrimaryKey(inHash);
    }catch(Exception e){
      // The exception is logged to the collect log first and then rethrown to the caller.
      ExceptionHandler.handleException(e, getCollectLogger());
      throw e;
    }
  }
  
  /**
   * 수집설정 등록
   * @param inHash
   * @return
   * @throws Exception
   */
  public int insert(HashMap inHash) throws Exception{
    try{
      return getCollectManager().insert(inHash);
    }catch(Exception e){
      ExceptionHandler.handleException(e, getCollectLogger());
      throw e;
    }
  }
  
  /**
   * 수집설정 수정
   * @param inHash
   * @return
   * @throws Exception
   */
  public int update(HashMap inHash) throws Exception{
    try{
      return getCollectManager().update(inHash);
    }catch(Exception e){
      ExceptionHandler.handleException(e, getCollectLogger());
      throw e;
    }
  }
  
  /**
   * 수집설정 삭제
   * @param inHash
   * @return
   * @throws Exception
   */
  public int delete(HashMap inHash) throws Exception{
    try{
      return getCollectManager().delete(inHash);
    }catch(Exception e){
      ExceptionHandler.handleException(e, getCollectLogger());
      throw e;
    }
  }
  
  /**
   * 수집설정에 따른 수집 후 SCM등록과정 실행
   * @param inHash
   * @return
   * @throws Exception
   */
  public int collectObj(HashMap inHash) throws Exception{
    try{
      // The int result is whatever the manager returns, passed through unchanged.
      return getCollectManager().collectObj(inHash);
    }catch(Exception e){
      ExceptionHandler.handleException(e, getCollectLogger());
      throw e;
    }
  }
  

  /**
   * 수집설정에 따른 변경된 소스에 대한 수집 후 SCM등록과정 실행
   * @param inHash
   * @return
   * @throws Exception
   */
  public int collectChangedObj(HashMap inHash) throws Exception{
    try{
      return getCollectManager().collectChangedObj(inHash);
    }catch(Exception e){
      ExceptionHandler.handleException(e, getCollectLogger());
      throw e;
    }
  }
  
  public int createBizCollectMap(String bizId, List collectIdList) throws Exception{
  try{
      // The bizId and id list are passed through without checks; a null or empty list is left to
      // the manager.
      return getCollectManager().createBizCollectMap(bizId, collectIdList);
  }catch(Exception e){
      ExceptionHandler.handleException(e, getCollectLogger());
      throw e;
    }
  }
  
  /**
   * 수집결과 업데이트.
   * @param inHash 수집결과
   * @throws Exception
   */
  public void saveCollectResult(HashMap inHash) throws Exception{
    try{
      getCollectManager().saveCollectResult(inHash);
    }catch(Exception e){
      ExceptionHandler.handleException(e, getCollectLogger());
      throw e;
    }
  }
  
  /**
   * 수집결과 히스토리 가져오기.
   * @param collectId
   * @return 수집 결과 리스트
   * @throws Exception
   */
  public CacheResultSet getCollectResultHistorys(String collectId) throws Exception{
    try{
      return getCollectManager().getCollectResultHistorys(collectId);
    }catch(Exception e){
      ExceptionHandler.handleException(e, getCollectLogger());
      throw e;
    }
  }
  
}
