/*
 * Checks out a batch of resources inside one database transaction and runs the side work around
 * it. run(String, String[]) opens the transaction and passes it to run(CommonDAO, ...). That
 * method finds one adaptor per resource id, checks lock state and change reason, then calls each
 * adaptor's checkOut with a per-resource copy of the shared inHash. The hooks run in a fixed
 * order: onBeforeCheckOut loads location rows into rs and model script rows into modelRs and runs
 * the before-scripts; the loop checks out; onAfterCheckOut copies sources to the test system, runs
 * after-scripts and records locks; then onEndBeforeCommit runs, and onEndAfterCommit runs after
 * commit.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.biz.BizManager;
import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.rt.resources.type.UserActionType;
import com.ellenix.cf.rt.run.item.ScriptRun;
import com.ellenix.cf.rt.run.item.SrcCopyRun;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.UserHelper;
import com.ellenix.cf.util.ValidationHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.helper.MessageHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/**
 * 목적 : 체크아웃
 */
public class CheckOutRun extends AbstractAccessCheckRun {
  public static final String RCS_ID = "$Id: CheckOutRun.java,v 1.31 2019/05/31 06:04:25 devuser Exp $";

  //로그를 남기기 위한 변수 
  private Logger resourceLogger = new Logger("cf.resource.log");
  /**
   * Prefix added to the front of every message this class writes to the resource logger.
   */
  String loggerPreFix = "<RESOURCE> ";

  //DataBase 컨넥션 관련 객체
  CommonDAO commonDAO;

  //리소스 아이디 배열
  String[] resIds;

  //모델 리소스 아이디 배열
  String[] modelResIds;

  //잠그는 여부
  String isLock;

  //버전 관련 설정
  String chkVersionType;
  /**
   * Sequence passed to the version-aware checkOut overload together with chkVersionType; it stays
   * 0 unless setVersionDescSeq is called.
   */
  int    versionDescSeq = 0;

  //리소스 위치 정보
  CacheResultSet rs;

  /**
   * BizManager used by copySrcToTest to look up location rows per resource; onBeforeCheckOut
   * builds its own local instance instead.
   */
  BizManager bizManager;

  //모델 리소스 스크립트 정보
  CacheResultSet modelRs;

  /**
   * Any non-empty value switches the checkout loop to the adaptor's checkOut overload that takes
   * the version type and versionDescSeq.
   */
  public void setChkVersionType(String versionType) {
    chkVersionType = versionType;
  }

  public void setVersionDescSeq(int seq) {
    versionDescSeq = seq;
  }

  public Logger getLogger() {
    return resourceLogger;
  }

  public CheckOutRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale) throws Exception {
    super(instId, taskId, userId, locale);
    bizManager = new BizManager();
    // START_DT is a 14-digit yyyyMMddHHmmss string taken once per instance, so every resource
    // checked out in one run shares it.
    inHash.put("START_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
    //userId 체크
    ValidationHelper.validNull(userId, "CHECKOUT USER ID IS NULL");
  }

  //체크아웃할 수 없는 리소스 아이디 목록을 찾는다
  protected HashSet findResListCanNotCheckOutToDB() throws Exception {

    // Puts the whole id array under RES_ID for the query; the checkout loop later overwrites
    // RES_ID with a single id, so this must be called before that loop. Each row's RES_ID is
    // turned into a String, so the set matches resIds entries by string equality.
    inHash.put("RES_ID", resIds);

    IResourceManager resourceMgr = CFAppInit.getResourceManager();
    List CanNotCheckOutToDBList = resourceMgr.findResIdCanNotCheckOutToDB(commonDAO.getQueryHelper(), inHash);
    HashSet result = new HashSet();
    if (CanNotCheckOutToDBList.size() > 0) {
      HashMap tmpMap;
      for (int j = 0; j < CanNotCheckOutToDBList.size(); j++) {
        tmpMap = (HashMap) CanNotCheckOutToDBList.get(j);
        result.add(tmpMap.get("RES_ID").toString());
      }
    }
    return result;
  }

  /**
   * Runs the CHECK_OUT scripts for regular and model resources together, grouped by COLLECT_ID;
   * beforeYn is 'Y' when called from onBeforeCheckOut and 'N' when called from onAfterCheckOut. It
   * relies on rs, modelRs and historyDAONoTransaction having been set by onBeforeCheckOut and on
   * modelResIds being non-null.
   */
  protected void executeScript(String beforeYn) throws Exception {
    //리소스와 모델 리소스의 스크립트를 찾아 COLLECT_ID 별로 실행한다
    ScriptRun scriptRun = new ScriptRun(inHash, historyDAONoTransaction);
    HashMap scriptHash = new HashMap();
    scriptHash.putAll(inHash);
    // Concatenates both id lists: with resIds [A,B] and modelResIds [M] the script query gets
    // [A,B,M].
    String[] phisicalResIds = new String[resIds.length + modelResIds.length];
    System.arraycopy(resIds, 0, phisicalResIds, 0, (resIds.length));
    System.arraycopy(modelResIds, 0, phisicalResIds, resIds.length, (modelResIds.length));
    scriptHash.put("RES_ID", phisicalResIds);
    scriptHash.put("CALL_YN", "Y");
    scriptHash.put("BEFORE_YN", beforeYn);
    scriptHash.put("JOB_GROUP", "E");
    scriptHash.put("BUILD_EACH_RES", "Y");
    scriptHash.put("DEPLOY_ID", "-1");
    CacheResultSet scriptList = resourceMgr.findScriptByCollectIdRs(commonDAO, scriptHash);

    // With no matching scripts nothing runs and the location result sets are not touched.
    if(scriptList.getRowCount() == 0)
      return;

    HashMap scriptMap = new HashMap();
    HashMap rsMap = new HashMap();
    DBHelper.split(scriptMap, scriptList, "COLLECT_ID");
    // The result sets are rewound so the split reads from the first row, since executeScript runs
    // twice per checkout over the same rs and modelRs; both are split into one map keyed by
    // COLLECT_ID.
    rs.initRow();
    DBHelper.split(rsMap, rs, "COLLECT_ID");
    modelRs.initRow();
    DBHelper.split(rsMap, modelRs, "COLLECT_ID");
    for(Iterator it = scriptMap.keySet().iterator(); it.hasNext();) {
      Object collectId = it.next();
      CacheResultSet resRs = (CacheResultSet) rsMap.get(collectId);
      if(resRs == null) {
        return;
      }
      CacheResultSet scriptRs = (CacheResultSet) scriptMap.get(collectId);
      scriptRun.startBuildLog("CHECK_OUT", scriptHash, scriptRs, resRs);
      // Rewound again after startBuildLog so run starts from the first row of each result set.
      resRs.initRow();
      scriptRs.initRow();
      scriptRun.run("CHECK_OUT", null, scriptRs, resRs);
    }

  }
  
  /**
   * Owns the transaction: it commits only after the whole checkout, including onAfterCheckOut and
   * onEndBeforeCommit, has succeeded, and on any exception it rolls back, logs the cause and
   * rethrows. onEndAfterCommit therefore sees only committed results, and both DAOs are released
   * in every case.
   */
  public HashMap[] run(String isLock, String[] resIdArray) throws Exception {
    try {
      commonDAO = new CFCommonDAO();
      commonDAO.begin();
      HashMap[] returnHashMap = this.run(commonDAO, isLock, resIdArray);
      commonDAO.commit();
      onEndAfterCommit(returnHashMap);

      return returnHashMap;
    } catch (Exception e) {
      commonDAO.rollback();
      ExceptionHandler.handleException(e);
      getLogger().println(2, loggerPreFix + "* CHECKOUT IS TERMINATED BY FOLLOWING CAUSE=" + e.getMessage());
      getLogger().println(4, loggerPreFix + "********************************");
      throw e;
    } finally {
      DBHelper.release(commonDAO);
      DBHelper.release(historyDAONoTransaction);
    }
  }

  /**
   * Runs the checkout on a caller-supplied DAO without beginning or committing, so the caller
   * decides on commit or rollback. adaptor[i] is paired with resIds[i], and tempResMap is read
   * with per-id keys resId + "_CHANGE_REASON_CODE" and resId + "_RES_PATH_NAME" after getAdaptors
   * has been given it.
   */
  public HashMap[] run(CommonDAO dao, String isLock, String[] resIdArray) throws Exception {
    CacheResultSet crset = null;
    try {
      commonDAO = dao;

      resIds = removeDuplication(resIdArray);
      modelResIds = getModelResources(commonDAO, resIds);

      this.isLock = isLock;
      HashMap tempResMap = new HashMap();

      ArrayList checkOutList = new ArrayList();

      getLogger().println(4, loggerPreFix + "********************************");
      getLogger().println(4, loggerPreFix + "* CHECKOUT START");
      //리소스 아이디 배열에 맞는 아답터를 찾는다
      IResourceAdaptor[] adaptor = AdaptorFactory.getInstance().getAdaptors(commonDAO, resIds, tempResMap);

      // The loop runs over the adaptor count, not resIds.length, and indexes resIds with the same
      // i.
      int checkOutSize = adaptor.length;

      getLogger().println(4, loggerPreFix + "* CHECKOUT SIZE = " + checkOutSize);

      String msg;
      // Computed before the loop while RES_ID in inHash still holds the full array; these ids are
      // still passed to checkOut, flagged through canNotCheckOut.
      HashSet alreadyCheckOuted = findResListCanNotCheckOutToDB();
      UserHelper.getCommonInfoByUserId(inHash);
      // Must run after resIds and modelResIds are set: it creates historyDAONoTransaction and
      // loads rs and modelRs, which the later hooks use.
      onBeforeCheckOut();

      for (int i = 0; i < checkOutSize; i++) {
        //널값 체크
        ValidationHelper.validNull(resIds[i], "CHECKOUT RESOURCE ID IS NULL");
        inHash.put("RES_ID", resIds[i]);

        //잠겨 있는지 확인
        HashMap lockCheck = adaptor[i].isLock(commonDAO, inHash);
        // A non-null map means the resource is locked by another checkout; the exception stops the
        // batch at this resource.
        if (lockCheck != null) {
          msg =  MessageHelper.getInstance().getMessage("B153", locale) + " [" + lockCheck.get("DOC_NO") + "]"
                  + "[" + lockCheck.get("RES_NAME") + "]" 
                  + "[" + lockCheck.get("CHECKOUT_USER_NM") + "-" + lockCheck.get("CHECKOUT_USER_LOGIN_ID") + "]";

          getLogger().println(2, loggerPreFix + "* " + msg);
          getLogger().println(4, loggerPreFix + "* CHECKOUT IS TERMINATED");
          getLogger().println(4, loggerPreFix + "********************************");
          throw new Exception(msg);
        }
        
        
        // A change reason code starting with '9' blocks checkout of this resource, e.g. '91' fails
        // while '10' passes; the message names the resource path.
        if (((String) tempResMap.get(resIds[i] + "_CHANGE_REASON_CODE")).startsWith("9")) {
          msg = "[" + (String) tempResMap.get(resIds[i] + "_RES_PATH_NAME") + "]" + MessageHelper.getInstance().getMessage("B229", locale);

          getLogger().println(2, loggerPreFix + "* " + msg);
          getLogger().println(4, loggerPreFix + "* CHECKOUT IS TERMINATED");
          getLogger().println(4, loggerPreFix + "********************************");

          throw new Exception(msg);
        }
        
        inHash.put("SRC_ID", resIds[i]);

        // A null or empty isLock is treated as a lock request, so IS_LOCK is either 'Y' or the
        // caller's value.
        if (isLock != null && !isLock.equals("")) {
          inHash.put("IS_LOCK", isLock);
        } else {
          inHash.put("IS_LOCK", "Y");// 잠금 여부가 넘어오지 않으면 잠금으로 처리
        }
        getLogger().println(4, loggerPreFix + "* CHECKOUT RESOURCE ID=" + resIds[i]);
        getLogger().println(4, loggerPreFix + "* CHECKOUT USER=" + userId);

        // Number of resources actually checked out: with 5 adaptors and 2 ids in alreadyCheckOuted
        // the value is '3', the same on every iteration.
        inHash.put("CHECKOUT_SIZE", String.valueOf(checkOutSize - alreadyCheckOuted.size()));// 체크아웃 처리 대상
        // 리소스 갯수
        boolean canNotCheckOut = alreadyCheckOuted.contains(resIds[i]);
        //입력값을 복사해서 사용한다
        HashMap newHash = new HashMap();
        // Per-resource copy, so the IS_LOCK downgrade below and any entries the adaptor adds stay
        // out of the shared inHash used by the next iteration.
        newHash.putAll(inHash);
        // 체크아웃 하려는 리소스가 이미 잠금 없이 체크아웃된 상태면 잠그지 않는다. 
        if ("Y".equals(inHash.get("IS_LOCK")) && resourceMgr.isCheckedOutNotLock(newHash)) {
          newHash.put("IS_LOCK", "N");
        }

        if (!StringHelper.isNull(chkVersionType)) {
          checkOutList.add(adaptor[i].checkOut(commonDAO, newHash, canNotCheckOut, chkVersionType, versionDescSeq));
        } else {
          checkOutList.add(adaptor[i].checkOut(commonDAO, newHash, canNotCheckOut));
        }
      }

      // Keyed by the RES_ID string so onAfterCheckOut and its overrides can find each resource's
      // VERSION_ID and DEV_VERSION_ID; if two results share a RES_ID the later one wins.
      HashMap resIdSet = new HashMap();
      for (HashMap map : (ArrayList<HashMap>) checkOutList) {
        resIdSet.put(map.get("RES_ID").toString(), map);
      }
      onAfterCheckOut(resIdSet);
      HashMap[] returnHashMap = new HashMap[checkOutList.size()];
      checkOutList.toArray(returnHashMap);

      getLogger().println(4, loggerPreFix + "* CHECKOUT END");
      getLogger().println(4, loggerPreFix + "********************************");

      // Runs while the transaction is still open; an exception here goes through the catch below
      // like any other failure.
      onEndBeforeCommit(commonDAO.getDBAssistant(), returnHashMap);
      return returnHashMap;
    } catch (Exception e) {
      // onError receives every failure of the loop and hooks before it is rethrown.
      onError(e);
      throw e;
    } finally {
      if (crset != null) {
        try {
          crset.close();
        } catch (Exception e) {
        }
      }
      // The history DAO lives for one call: it is released and cleared here, and onBeforeCheckOut
      // creates a new one on the next run.
      DBHelper.release(historyDAONoTransaction);
      historyDAONoTransaction = null;
    }
  }
  /**
   * Hook for subclasses, given the DB assistant of the open transaction; it does nothing here.
   */
  protected void onEndBeforeCommit(DBAssistant dbAssistant, HashMap[] returnHashMap) throws Exception {}

  /**
   * Hook called only by run(String, String[]) after a successful commit; it does nothing here.
   */
  protected void onEndAfterCommit(HashMap[] returnHashMap) {}

  protected void relateResAutoLock(HashMap[] returnHashMap) {
    int size = returnHashMap.length;
    HashMap map;
    for (int i = 0; i < size; i++) {
      map = returnHashMap[i];
      if ("Y".equals((String) map.get("RELATE_RES_AUTO_LOCK"))) {
      }
    }
  }

  /**
   * The order matters: sources go to the test system using the version ids in checkoutList, then
   * after-scripts run, then related-resource locks are inserted, then model resources get their
   * last-action update.
   */
  protected void onAfterCheckOut(HashMap checkoutList) throws Exception {
    copySrcToTest(checkoutList);
    executeScript("N");
    lockRelateResAutoLock();
    if (modelResIds != null || modelResIds.length > 0) {
      updateLastActionModelRes(commonDAO, resourceMgr, modelResIds, UserActionType.CHECKOUT.getValue());
    }
  }

  // HISTORY_NO_TRANSACTION
  DeployHistoryDAO historyDAONoTransaction = null;

  /**
   * Resource manager taken from CFAppInit when the instance is created and passed to the script
   * lookup and the copy runs.
   */
  IResourceManager resourceMgr = CFAppInit.getResourceManager();

  /**
   * Creates the per-run history DAO first, because executeScript and the copy steps hand it to
   * ScriptRun and SrcCopyRun. Location rows are queried with SYS_TYPE 'T' and USE_TYPE 'C' over
   * all resIds. A null modelResIds becomes an empty array with an empty result set, so later code
   * can index and concatenate it. Before-scripts run last, once rs and modelRs are in place.
   */
  protected void onBeforeCheckOut() throws Exception {
    historyDAONoTransaction = new DeployHistoryDAO();
    HashMap checkInMap = new HashMap();
    checkInMap.putAll(inHash);
    checkInMap.put("SYS_TYPE", "T");
    checkInMap.put("USE_TYPE", "C");
    checkInMap.put("CHECK_RES_ID", resIds); 

    BizManager bizManager = new BizManager();
    //리소스와 연관이 되는 위치와 기타 정보를 가져옵니다. 
    rs = bizManager.changeChkoutInInfo(bizManager.findBizLocListByResId(checkInMap), checkInMap);
    if (modelResIds != null) {
      checkInMap.put("CHECK_RES_ID", modelResIds);
      modelRs = bizManager.findModelScriptListByResId(commonDAO, checkInMap);
    } else {
      modelResIds = new String[0];
      modelRs = new CacheResultSet(modelResIds, new ArrayList());
    }
    executeScript("Y");
  }

  @Override
  protected boolean checkAccess(AuthHelper helper) throws Exception {
    // Access is granted only when the helper allows the CHECK_OUT action.
    return helper.isAccessable("CHECK_OUT");
  }

  protected void lockRelateResAutoLock() throws Exception {
    // Uses the shared inHash, which at this point still holds the RES_ID and SRC_ID of the last
    // loop iteration.
    commonDAO.executeUpdate("cf.resources.adaptor.default.insertRelateResLock", inHash);
  }

  /**
   * Copies checked-out sources to test-system locations whose SERVER_COPY_ON_CHKOUT is 'Y', one
   * resource at a time. Each location row gets VERSION_ID and DEV_VERSION_ID from checkOutList,
   * looked up by the row's RES_ID, so checkOutList must hold an entry for every resource whose
   * rows are returned.
   */
  protected void copySrcToTest(HashMap checkOutList) throws Exception {
    if (resIds != null && resIds.length > 0) {
      HashMap copyInHash = new HashMap();
      copyInHash.put("INST_ID", inHash.get("INST_ID"));
      copyInHash.put("SYS_TYPE", "T");
      CacheResultSet rs;
      for (int i = 0; i < resIds.length; i++) {
        copyInHash.put("CHECK_RES_ID", new String[]{resIds[i]});
        rs = bizManager.findBizLocListByResId(copyInHash);
        // SOURCE 에 해당한는 대상 COPY 하기
        SrcCopyRun copyRun = new SrcCopyRun(getLogger(), null, null, resourceMgr, historyDAONoTransaction, inHash);
        copyRun.setEventFrom(SrcCopyRun.FROM_CHECKOUT);

        while (rs.next()) {
          if (!"Y".equals(rs.getString("SERVER_COPY_ON_CHKOUT"))) {
            return;
          }
          HashMap deployHashMap = (HashMap) rs.getMap();
          HashMap tempMap = (HashMap) checkOutList.get(deployHashMap.get("RES_ID").toString());
          deployHashMap.put("VERSION_ID", tempMap.get("VERSION_ID"));
          deployHashMap.put("DEV_VERSION_ID", tempMap.get("DEV_VERSION_ID"));

          boolean isSuccess = copyRun.copyOnly(deployHashMap);
          getLogger().println(4, "[PUT FILE TO SERVER RESULT]=" + ((isSuccess) ? "S" : "F"));
          // A failed copy throws the B135 message, which ends the checkout; under run(String,
          // String[]) this rolls back the transaction.
          if (!isSuccess) {
            throw new Exception(MessageHelper.getInstance().getMessage("B135", locale));
          }
        }
      }
    }
  }
}
