/*
 * Manages build-object loads for an instance, a user and an extra deploy location. The work runs
 * in three steps: a request marks the load row 'B' and queues a batch entry; execution copies the
 * location's files through ObjCopyRun; the result is then saved. executeBuildObjectLoad returns a
 * hash with RESULT, RESULT_MESSAGE and RETURN_LIST, which is the shape saveBuildObjLoadResult
 * reads as its second argument. The other methods list load rows and map rows for display, delete
 * map rows and drop the parent load row once none remain, and attach target lists to a deploy
 * unit's locations. The only per-instance state is the logger.
 */
package com.ellenix.cf.rt.buildobject;

import com.ellenix.cf.rt.build.BuildObjectLocDAO;
import com.ellenix.cf.rt.buildobject.batch.BuildObjectLoadBatchService;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.run.item.ObjCopyRun;
import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.express.server.helper.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/**
 * @desc Build Object 관리자
 */

public class BuildObjectMgr {
  public static final String RCS_ID   = "$Id: $";

  /**
   * Set in the constructor from the "cf.deploy.log" logger, and handed to ObjCopyRun so file-copy
   * logging goes to the same place.
   */
  private Logger buildObjLogger = null;

  /**
   * Prepended to the start and end log lines of a load request.
   */
  private static String loggerPreFix = "<BUILDOBJ> ";

  public BuildObjectMgr() {
    this.buildObjLogger = LogService.getInstance().getLogger("cf.deploy.log");
  }

  public Logger getLogger() {
    return this.buildObjLogger;
  }

  /**
   * @desc Build Object Load 요청
   * @param inHash
   * @throws Exception
   */
  public void requestBuildObjectLoad(HashMap inHash) throws Exception {
    getLogger().println(4, loggerPreFix + "*** REQUEST BUILD OBJECT LOAD START ***");
    BuildObjectLoadDAO buildObjLoadDAO = null;

    try {
      String instId           = StringHelper.evl(inHash.get("INST_ID"), "");     // 인스턴스 ID
      String buildObjLocId    = StringHelper.evl(inHash.get("EXTRA_DEPLOY_LOC_ID"), "");
      String userId           = StringHelper.evl(inHash.get("USER_ID"), "");     // 사용자 ID

      // Each key is read with an empty-string default and checked in the order INST_ID,
      // EXTRA_DEPLOY_LOC_ID, USER_ID, so only the first missing key is reported.
      if ( StringHelper.isNull(instId) ) {
        throw new Exception("INST_ID is null");
      } else if ( StringHelper.isNull(buildObjLocId) ) {
        throw new Exception("EXTRA_DEPLOY_LOC_ID is null");
      } else if ( StringHelper.isNull(userId) ) {
        throw new Exception("USER_ID is null");
      }

      // 해당 Build Object Load 상태 체크 - 정보가 없거나 'A' 인 경우만 배치 등록
      buildObjLoadDAO = new BuildObjectLoadDAO();
      // The status lookup, the insert or update, and the batch registration all run inside one
      // transaction that is committed only at the end.
      buildObjLoadDAO.begin();
      // Writes the defaulted location id back so the DAO calls and the batch entry read the same
      // value.
      inHash.put("EXTRA_DEPLOY_LOC_ID",buildObjLocId);
      HashMap buildObjLoadInfo = DBHelper.cacheResultSet2HashMap(buildObjLoadDAO.findObj(inHash));
      // START_DT is set before the branch so it is written by either the update or the insert.
      inHash.put("START_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
      // There are three cases. With no row, a 'B' row is inserted and queued. With status 'A', the
      // row is updated to 'B' and queued. With any other status, such as 'B', nothing is changed
      // or queued, so a repeated request while a load is in progress does not queue it twice.
      if(buildObjLoadInfo != null && buildObjLoadInfo.size() > 0){
        String status = StringHelper.evl(buildObjLoadInfo.get("STATUS"), "");
        if("A".equals(status)){
          inHash.put("STATUS", "B");
          buildObjLoadDAO.update(inHash);
          // The batch service receives the same inHash, now carrying STATUS 'B' and START_DT.
          BuildObjectLoadBatchService.getInstance().insert(inHash);
        }
      }else{
        inHash.put("STATUS", "B");
        buildObjLoadDAO.insert(inHash);
        BuildObjectLoadBatchService.getInstance().insert(inHash);
      }
      buildObjLoadDAO.commit();
    } catch (Exception e) {
      // Any failure rolls back the transaction and is rethrown; the DAO is released in the finally
      // block either way.
      DBHelper.rollback(buildObjLoadDAO);
      throw e;
    } finally {
      DBHelper.release(buildObjLoadDAO);
    }
    getLogger().println(4, loggerPreFix + "*** REQUEST BUILD OBJECT LOAD END ***");
  }

  /**
   * @desc  Build Object Load 진행
   *        - Instance 의 특정 폴더 내 파일 리스트 return
   * @param inHash
   * @return
   * @throws Exception
   */
  public HashMap executeBuildObjectLoad(HashMap inHash) throws Exception {
    BuildObjectLocDAO buildObjLocDAO = null;
    HashMap retHash = new HashMap();
    List objList = null;
    try {
      String instId           = StringHelper.evl(inHash.get("INST_ID"), "");     // 인스턴스 ID
      String userId           = StringHelper.evl(inHash.get("USER_ID"), "");     // 사용자 ID
      String buildObjLocId    = StringHelper.evl(inHash.get("EXTRA_DEPLOY_LOC_ID"), "");

      if ( StringHelper.isNull(instId) ) {
        throw new Exception("INST_ID is null");
      } else if ( StringHelper.isNull(userId) ) {
        throw new Exception("USER_ID is null");
      } else if ( StringHelper.isNull(buildObjLocId) ) {
        throw new Exception("EXTRA_DEPLOY_LOC_ID is null");
      }

      // ResourceDAO and DeployHistoryDAO are built on this DAO's DB assistant, so all reads share
      // its connection.
      buildObjLocDAO = new BuildObjectLocDAO();
      ResourceDAO dao = new ResourceDAO(buildObjLocDAO.getDBAssistant());
      // The logger and inHash are passed in, along with three null arguments.
      ObjCopyRun objCopy = new ObjCopyRun(buildObjLogger, null, null, null, new DeployHistoryDAO(buildObjLocDAO.getDBAssistant()), inHash);

      // Only the first location row is used. When there is none, retHash stays empty with no
      // RESULT key. saveBuildObjLoadResult then takes the success path with RESULT "", deletes the
      // user's map rows and inserts nothing.
      CacheResultSet rs = buildObjLocDAO.findObj(inHash);

      if (rs.next()) {

        // Build Object Load
        objList = objCopy.getFileCopyToRepo(inHash, rs.getMap(), dao.findObjsByInstIdnUserId(inHash));

        // 조회가 정상적으로 완료 되면 RESULT와 RETURN_LIST 의 값을 셋팅한다.
        retHash.put("RESULT", "S");
        retHash.put("RETURN_LIST", objList);
      }
    } catch (Exception e) {
      retHash.put("RESULT", "F");
      retHash.put("RESULT_MESSAGE", e.getMessage());
      return retHash;
    } finally {
      // Connectors opened for this inHash are closed on both success and failure.
      ConnectorFactory.getInstance().allConnectorClose(inHash);
      DBHelper.release(buildObjLocDAO);
    }

    return retHash;

  }

  /**
   * @desc 객체 로딩 결과 반영
   * @param inHash
   * @param resultHashMap
   * @throws Exception
   */
  public void saveBuildObjLoadResult(HashMap inHash, HashMap resultHashMap) throws Exception {
    BuildObjectLoadDAO buildObjLoadDAO = null;
    BuildObjectLoadMapDAO buildObjLoadMapDAO = null;

    try {
      // Load 결과가 실패인 경우
      if ("F".equals(StringHelper.evl(resultHashMap.get("RESULT"), ""))) {
        BuildObjectLoadDAO failUpdateDao = new BuildObjectLoadDAO();
        try {
          inHash.put("UPD_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
          inHash.put("RESULT", "F");
          inHash.put("RESULT_MESSAGE", StringHelper.evl(resultHashMap.get("RESULT_MESSAGE"), ""));
          failUpdateDao.update(inHash);
        } catch (Exception e) {
        } finally {
          DBHelper.release(failUpdateDao);
        }
        return;
      }

      buildObjLoadDAO = new BuildObjectLoadDAO();
      buildObjLoadDAO.begin();

      // The map DAO uses the load DAO's DB assistant, so the map deletes, inserts and updates
      // commit or roll back together with the load-row update.
      buildObjLoadMapDAO = new BuildObjectLoadMapDAO(buildObjLoadDAO.getDBAssistant());

      // BUILD OBJECT MAP 정보를 삭제
      buildObjLoadMapDAO.deleteByUserId(inHash);

      // BUILD OBJECT MAP 정보 확인
      List buildObjMapList = DBHelper.cacheResultSet2List(buildObjLoadMapDAO.findObjs(inHash));

      // 기존 데이터 키값정보를 셋팅
      ArrayList existObjList = new ArrayList();
      if(buildObjMapList != null) {
        for(int i = 0; i < buildObjMapList.size(); i++) {
          HashMap existObjMap = (HashMap)buildObjMapList.get(i);

          // The key is INST_ID@EXTRA_DEPLOY_LOC_ID@ followed by OBJ_PATH and OBJ_NAME with no
          // separator, for example "I1@L1@/src/main/A.java". It must be built exactly like the key
          // below for the contains check to match.
          String existKey = existObjMap.get("INST_ID")
          + "@" + existObjMap.get("EXTRA_DEPLOY_LOC_ID")
          + "@" + existObjMap.get("OBJ_PATH")
          + existObjMap.get("OBJ_NAME");

          existObjList.add(existKey);
        }
      }

      // Load 한 객체 리스트
      List objList = null;
      // Without RETURN_LIST, only the load row is updated.
      if (resultHashMap.get("RETURN_LIST") != null ) {
        objList = (List)resultHashMap.get("RETURN_LIST");
      }

      // This is "S" after a successful execute, or "" when execute found no location row.
      inHash.put("RESULT", StringHelper.evl(resultHashMap.get("RESULT"), ""));

      // BUILD OBJECT LOAD 정보 업데이트
      buildObjLoadDAO.update(inHash);

      if(objList != null) {
        for(int i = 0; i < objList.size(); i++) {
          HashMap objMap = (HashMap)objList.get(i);
          HashMap objInHash = new HashMap();
          // 경로 구분자를 '/' 로 통일하고 앞뒤를 '/' 로 감싼다.
          String relativePath = StringHelper.evl(objMap.get("RELATIVE_PATH"), "");
          // For example, "src\main" becomes "/src\main/" and then "/src/main/", and an empty path
          // becomes "//" and then "/". The trailing slash keeps the path and name apart inside the
          // key.
          relativePath = "/" + relativePath + "/";
          relativePath = relativePath.replaceAll("\\\\", "/").replaceAll("//", "/");

          objInHash.put("INST_ID"             , inHash.get("INST_ID"));
          objInHash.put("USER_ID"             , inHash.get("USER_ID"));
          objInHash.put("EXTRA_DEPLOY_LOC_ID" , inHash.get("EXTRA_DEPLOY_LOC_ID"));
          objInHash.put("OBJ_PATH"            , relativePath);
          objInHash.put("OBJ_NAME"            , StringHelper.evl(objMap.get("FILE_NAME"), ""));
          // END_DT is not set in this method, so UPD_DT is null unless the caller put END_DT into
          // inHash.
          objInHash.put("UPD_DT"              , inHash.get("END_DT"));

          String existKey = objInHash.get("INST_ID")
          + "@" + objInHash.get("EXTRA_DEPLOY_LOC_ID")
          + "@" + objInHash.get("OBJ_PATH")
          + objInHash.get("OBJ_NAME");

          // BUILD OBJECT MAP 정보가 없는 경우 등록
          if(!existObjList.contains(existKey)) {
            buildObjLoadMapDAO.insert(objInHash);
          } else {
            // BUILD OBJECT MAP 정보가 있는경우 업데이트
            buildObjLoadMapDAO.update(objInHash);
          }
        }
      }
      buildObjLoadDAO.commit();
    } catch (Exception e) {
      // The map changes are rolled back and the error is logged. A separate DAO then marks the
      // load row RESULT "F" with the message, ignoring its own errors, and the original exception
      // is rethrown.
      DBHelper.rollback(buildObjLoadDAO);
      ExceptionHandler.handleException(e);
      BuildObjectLoadDAO failUpdateDao = new BuildObjectLoadDAO();
      try {
        inHash.put("UPD_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
        inHash.put("RESULT", "F");
        inHash.put("RESULT_MESSAGE", e.getMessage());
        failUpdateDao.update(inHash);
      } catch (Exception ee) {
      } finally {
        DBHelper.release(failUpdateDao);
      }
      throw e;
    } finally {
      DBHelper.release(buildObjLoadDAO);
    }
  }

  /**
   * @desc 사용자 ID와 인스턴스 ID로 Build Object Load 목록 조회
   * @param inHash
   * @return
   * @throws Exception
   */
  public HashMap findBuildObjLoadListByInstIdNUserId(HashMap inHash) throws Exception {
    HashMap retHash = null;
    BuildObjectLoadDAO buildObjLoadDAO = null;
    try {

      buildObjLoadDAO = new BuildObjectLoadDAO();

      // Messages are resolved in the session language, defaulting to "ko-KR".
      String locale = StringHelper.evl(inHash.get("SESS_LANG_TYPE"), "ko-KR");

      //1. 일단을 DB 에서 전체 조회 한다.
      String queryKey = "com.ellenix.site.dao.buildobject.BuildObjectMgr.findBuildObjLoadListByInstIdNUserId";
      // Rows pass through CFFieldCipherHelper.getCacheResultSet before conversion to a list of
      // maps.
      List dataList = DBHelper.cacheResultSet2List(CFFieldCipherHelper.getCacheResultSet(buildObjLoadDAO.executeQuery(queryKey, inHash)));
      // A null result becomes an empty list, so TOTAL_COUNT is 0 rather than absent.
      if(dataList == null){ dataList = new ArrayList(); }
      for(int i=0 ; i < dataList.size() ; i++ ){
        HashMap map = (HashMap)dataList.get(i);
        // Both timestamps are reformatted from yyyyMMddHHmmss to yyyy-MM-dd HH:mm:ss for display.
        map.put("FORMATTED_START_DT",DateHelper.format(StringHelper.evl(map.get("START_DT"), ""), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
        map.put("FORMATTED_END_DT",DateHelper.format(StringHelper.evl(map.get("END_DT"), ""), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
        //STATUS, RESULT 필드 값에 따라서 표시할 문자열 값을 넣어준다.
        String statusString = "";
        String status       = StringHelper.evl(map.get("STATUS"), "");
        String result       = StringHelper.evl(map.get("RESULT"), "");
        String loadUserNm   = StringHelper.evl(map.get("LOAD_USER_NM"), "");
        String objCnt   = StringHelper.evl(map.get("OBJ_CNT"), "0");
        // An empty status gives message B129. "B" gives B130 with the load user. "A" with result
        // "S" gives OBJ_CNT (default "0") followed by B131, a <br> and the end time with the user.
        // "A" with any other result gives B132 with the start time and user. Any other status
        // leaves the string empty.
        if(StringHelper.isNull(status)){
          statusString = MessageHelper.getInstance().getMessage("B129",locale);
        }else if("B".equals(status)){
          statusString = MessageHelper.getInstance().getMessage("B130",locale) + " ("+loadUserNm+")";
        }else if("A".equals(status)){
          if("S".equals(result)){
            statusString = objCnt+MessageHelper.getInstance().getMessage("B131",locale)+"<br>("+map.get("FORMATTED_END_DT")+" "+loadUserNm+")";
          }else{
            statusString = MessageHelper.getInstance().getMessage("B132",locale)+" ("+(map.get("FORMATTED_START_DT")+" "+loadUserNm)+")";
          }
        }
        map.put("STATUS_STRING",statusString);
      }
      retHash = new HashMap();
      // TOTAL_COUNT is simply the number of rows returned; no paging is applied here.
      retHash.put("TOTAL_COUNT",new Integer(dataList.size()));
      retHash.put("RETURN_LIST",dataList);
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw e;
    } finally {
      DBHelper.release(buildObjLoadDAO);
    }

    return retHash;
  }

  /**
   * @desc  BUILD OBJECT MAP 정보 삭제
   *        - BUILD OBJECT MAP 정보가 없을 경우 BUILD OBJECT LOAD 정보도 삭제
   * @param inHash
   * @throws Exception
   */
  public void deleteBuildObjLoadMapByUserId(HashMap inHash) throws Exception {

    BuildObjectLoadDAO buildObjLoadDAO = null;
    BuildObjectLoadMapDAO buildObjLoadMapDAO = null;
    try {
      String instId        = StringHelper.evl(inHash.get("INST_ID"), "");     // 인스턴스 ID
      String userId        = StringHelper.evl(inHash.get("USER_ID"), "");     // 사용자 ID
      String buildObjLocId = StringHelper.evl(inHash.get("EXTRA_DEPLOY_LOC_ID"), ""); // Build Object ID
      if(StringHelper.isNull(instId)) {
        throw new Exception("INST_ID is null");
      } else if(StringHelper.isNull(userId)) {
        throw new Exception("USER_ID is null");
      } else if(StringHelper.isNull(buildObjLocId)) {
        throw new Exception("EXTRA_DEPLOY_LOC_ID is null");
      }

      // BUILD OBJECT MAP 정보 삭제
      buildObjLoadMapDAO = new BuildObjectLoadMapDAO();
      // Only the map rows matched by deleteByUserId are removed.
      buildObjLoadMapDAO.deleteByUserId(inHash);

      // BUILD OBJECT LOAD MAP 정보 확인
      List dataList = DBHelper.cacheResultSet2List(buildObjLoadMapDAO.findObjs(inHash));

      // 맵정보가 없다면 부모에 해당하는 BuildObjectLoad 정보도 삭제한다.
      if(dataList == null || dataList.size() == 0 ) {
        buildObjLoadDAO = new BuildObjectLoadDAO();
        buildObjLoadDAO.delete(inHash);
      }

    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw e;
    } finally {
      DBHelper.release(buildObjLoadMapDAO);
      DBHelper.release(buildObjLoadDAO);
    }
  }

  /**
   * @desc  BUILD OBJECT LOAD 정보 및 BUILD OBJECT MAP 정보 삭제
   * @param inHash
   * @throws Exception
   */
  public void deleteBuildObjLoadMapByBuildObjLocId(HashMap inHash) throws Exception {
    // Only INST_ID and EXTRA_DEPLOY_LOC_ID are required here, because USER_ID is not validated.
    BuildObjectLoadDAO buildObjLoadDAO = null;
    BuildObjectLoadMapDAO buildObjLoadMapDAO = null;
    try {
      String instId           = StringHelper.evl(inHash.get("INST_ID"), "");     // 인스턴스 ID
      String buildObjLocId    = StringHelper.evl(inHash.get("EXTRA_DEPLOY_LOC_ID"), ""); // Build Object ID
      if(StringHelper.isNull(instId)) {
        throw new Exception("INST_ID is null");
      } else if(StringHelper.isNull(buildObjLocId)) {
        throw new Exception("EXTRA_DEPLOY_LOC_ID is null");
      }

      // BUILD OBJECT MAP 정보를 삭제
      buildObjLoadMapDAO = new BuildObjectLoadMapDAO();
      // Uses the DAO's delete rather than deleteByUserId; the parent row is then removed under the
      // same empty-list rule.
      buildObjLoadMapDAO.delete(inHash);

      // BUILD OBJECT LOAD MAP 정보 확인
      List dataList = DBHelper.cacheResultSet2List(buildObjLoadMapDAO.findObjs(inHash));

      // BUILD OBJECT LOAD MAP 정보가 없을 경우 BUILD OBJECT LOAD 정보도 삭제
      if(dataList == null || dataList.size() == 0 ) {
        buildObjLoadDAO = new BuildObjectLoadDAO();
        buildObjLoadDAO.delete(inHash);
      }

    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw e;
    } finally {
      DBHelper.release(buildObjLoadMapDAO);
      DBHelper.release(buildObjLoadDAO);
    }
  }

  /**
   * @desc 사용자별 Build Object Load 리스트 조회
   * @param inHash
   * @return
   * @throws Exception
   */
  public HashMap findBuildObjLoadMapList(HashMap inHash) throws Exception {
    HashMap returnHashMap = null;
    try {
      String instId           = StringHelper.evl(inHash.get("INST_ID"), "");     // 인스턴스 ID
      String key = "com.ellenix.site.dao.buildobject.BuildObjectMgr.findBuildObjLoadMapList";

      // Only the order, page and row count go into the parameter map, with defaults of page 1 and
      // 20 rows. INST_ID is passed separately as the single bound value.
      HashMap paramHash = new HashMap();
      paramHash.put("ORDER_BY",
          " ORDER BY A.USER_ID,  TARGET_IP, GET_OBJ_PATH, OBJ_PATH, OBJ_NAME");
      paramHash.put("VIEW_PAGE", StringHelper.evl(inHash.get("VIEW_PAGE"), "1"));
      paramHash.put("ROW_COUNT", StringHelper.evl(inHash.get("ROW_COUNT"), "20"));

      returnHashMap = DBHelper.findObjs(key, paramHash, new String[] { instId });
      // The page's rows pass through CFFieldCipherHelper.getList. Each gets FORMATTED_UPD_DT, and
      // the processed list replaces RETURN_LIST in the result.
      List dataList = CFFieldCipherHelper.getList((List)returnHashMap.get("RETURN_LIST"));

      for(int i = 0 ; i < dataList.size() ; i++) {
        HashMap map = (HashMap)dataList.get(i);
        map.put("FORMATTED_UPD_DT",DateHelper.format(StringHelper.evl(map.get("UPD_DT"), ""), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
      }

      returnHashMap.put("RETURN_LIST", dataList);

    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw e;
    }
    return returnHashMap;
  }
  
  /**
   * @desc Deploy Unit에 대한 Build Object 정보를 Target 정보를 추가하여 반환한다
   * @param inHash
   * @return
   * @throws Exception
   */
  public List findBuildObjLocWithTargetByDeployUnitId(HashMap inHash) throws Exception {
    BuildObjectLocDAO dao = null;
    try {
      dao = new BuildObjectLocDAO();
      // Delegates to the overload with a DAO it owns, then releases that DAO in finally.
      return findBuildObjLocWithTargetByDeployUnitId(dao, inHash);
    } catch (Exception e) {
    	// Logs at level 1 with the exception before rethrowing it.
    	LogService.getInstance().getLogger().println(1, this, e.getMessage(), e);
      throw e;
    } finally {
      DBHelper.release(dao);
    }  
  }
  
  /**
   * @desc Deploy Unit에 대한 Build Object 정보를 Target 정보를 추가하여 반환한다
   * @param dao
   * @param inHash
   * @return
   * @throws Exception
   */
  public List findBuildObjLocWithTargetByDeployUnitId(CommonDAO dao, HashMap inHash) throws Exception {
    CacheResultSet crset = null;

    try {
    	// Built on the caller's DB assistant, so the caller's connection is used and stays owned
    	// by the caller.
    	BuildObjectLocDAO buildObjLocDAO = new BuildObjectLocDAO(dao.getDBAssistant());
      // 배포유니트 상세 조회.
      List buildObjLoc = buildObjLocDAO.findObjsByDeployUnitId(dao, inHash); // EXTRA_DEPLOY_LOC_ID 리스트 조회

      if (buildObjLoc != null ) {
        for(int i = 0; i < buildObjLoc.size(); i++) {
          HashMap map = (HashMap) buildObjLoc.get(i);
          
          // Build Object 별 Target 들 설정
          map.put("CF_EXTRA_DEPLOY_TARGET", DBHelper.cacheResultSet2List(buildObjLocDAO.findBuildObjTargets(map)));
        }
      }

      return buildObjLoc;
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw e;
    } finally {
      DBHelper.release(crset);
    }
  }

}
