/*
 * Reads and writes build definitions and build logs, and runs extra build scripts. Most lookups
 * open a BuildDAO, run one named query through DBHelper and release the DAO in finally. The
 * overloads that take a CommonDAO let callers share one DAO and its transaction. The ByBizLocId
 * create, modify and delete methods wrap one DAO call in begin and commit, with rollback on
 * failure. makeBuildLogFile writes console output to a dated text file. runExtraBuild gathers
 * script and connection data, logs the run, executes it as a shell or class script, and reports S
 * or F.
 */
package com.ellenix.cf.rt.build;

import com.ellenix.cf.rt.connect.ConnectManager;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.run.shell.AbstractShell;
import com.ellenix.cf.rt.run.shell.ClassShell;
import com.ellenix.cf.rt.script.AllScriptMgr;
import com.ellenix.cf.rt.script.AllScriptParamDAO;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.query.QueryService;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

public class BuildManager {
  public static final String RCS_ID = "$Id: $";

  /**
   * Each call creates a new DeployManager only to obtain its logger.
   */
  public Logger getLogger() {
    return getDeployManager().getLogger();
  }

  public DeployManager getDeployManager() {
    return new DeployManager();
  }

  private static String loggerPreFix = "<BUILD> ";

  public CacheResultSet findBuildListByBizLocId(HashMap inHash) throws Exception {
    BuildDAO buildDAO = null;
    try {
      buildDAO = new BuildDAO();
      return buildDAO.findObjs(inHash);
    } catch (Exception e) {
      throw e;
    } finally {
      DBHelper.release(buildDAO);
    }
  }

  public CacheResultSet findBuildListByResId(HashMap inHash) throws Exception {
    BuildDAO buildDAO = null;
    try {
      buildDAO = new BuildDAO();
      String queryKey = "cf.build.BuildDAO.findBuildListByResId";
      StringBuffer buffer = new StringBuffer(QueryService.getInstance().getSQL(queryKey));
      String[] resIds = (String[])inHash.get("CHECK_RES_ID");
      // A null CHECK_RES_ID throws here; an empty array appends no ids at all.
      int size = resIds.length;
      
      // split the IN list into chunks of 1000 entries
      for (int i = 0; i < size; ++i) {
        // At index 1000, 2000 and so on, the current group is closed and a new one is opened with
        // that id, so no comma is written. For example, 2500 ids give groups of 1000, 1000 and
        // 500.
        if ((i > 0) && (i % 1000 == 0)) {
          buffer.append(") OR D.SRC_ID IN (" + toResIdLiteral(resIds[i]));
        }
        else {
          if (i > 0) buffer.append(",");
          buffer.append(toResIdLiteral(resIds[i]));
        }
      }
      // Closes the last IN group and the outer parenthesis that the stored SQL leaves open, then
      // orders by BEFORE_YN descending, BUILD_ORDER and C.TARGET_IP.
      buffer.append(")) ORDER BY BEFORE_YN DESC, BUILD_ORDER, C.TARGET_IP");

      return DBHelper.findObjs(buildDAO, queryKey, buffer.toString(), inHash);
    } catch (Exception e) {
      throw e;
    } finally {
      DBHelper.release(buildDAO);
    }
  }
  
  /**
   * Parses the id as a long and writes back its decimal form, so only numeric text enters the SQL;
   * " 0042 " becomes 42, and non-numeric input throws NumberFormatException.
   */
  private static String toResIdLiteral(String resId) {
    return String.valueOf(Long.parseLong(resId.trim()));
  }
  
  public CacheResultSet findBuildListByInstId(HashMap inHash) throws Exception {
    BuildDAO buildDAO = null;
    try {
      buildDAO = new BuildDAO();
      String queryKey = "cf.build.BuildDAO.findBuildListByInstId";

      return DBHelper.findObjs(buildDAO, queryKey, inHash);
    } catch (Exception e) {
      throw e;
    } finally {
      DBHelper.release(buildDAO);
    }
  }

  public CacheResultSet findExtraBuildListByInstId(HashMap inHash) throws Exception {
    BuildDAO buildDAO = null;
    try {
      buildDAO = new BuildDAO();
      String queryKey = "cf.build.BuildDAO.findExtraBuildListByInstId";

      return DBHelper.findObjs(buildDAO, queryKey, inHash);
    } catch (Exception e) {
      throw e;
    } finally {
      DBHelper.release(buildDAO);
    }
  }

  public CacheResultSet findBuildListByDeployId(HashMap inHash) throws Exception {
    BuildDAO buildDAO = null;
    try {
      buildDAO = new BuildDAO();
      String queryKey = "cf.build.BuildDAO.findBuildListByDeployId";

      return DBHelper.findObjs(buildDAO, queryKey, inHash);
    } catch (Exception e) {
      throw e;
    } finally {
      DBHelper.release(buildDAO);
    }
  }

  public CacheResultSet findBuildListByDeployIdNResId(HashMap inHash) throws Exception {
    BuildDAO buildDAO = null;
    try {
      buildDAO = new BuildDAO();
      String queryKey = "cf.build.BuildDAO.findBuildListByDeployIdNResId";

      return DBHelper.findObjs(buildDAO, queryKey, inHash);
    } catch (Exception e) {
      throw e;
    } finally {
      DBHelper.release(buildDAO);
    }
  }
  
  public CacheResultSet findBuild(HashMap inHash) throws Exception {
    BuildDAO buildDAO = null;
    try {
      buildDAO = new BuildDAO();
      return findBuild(buildDAO, inHash);
    } catch (Exception e) {
      throw e;
    } finally {
      DBHelper.release(buildDAO);
    }
  }

  /**
   * Casts the DAO, so callers must pass a BuildDAO or a ClassCastException is thrown.
   */
  public CacheResultSet findBuild(CommonDAO commonDAO, HashMap inHash) throws Exception {
    return ((BuildDAO)commonDAO).findObj(inHash);
  }

  public HashMap findBuildLogs(HashMap inHash) throws Exception {
    // Passes the findBuildResults key with an empty positional parameter array.
    String key = "cf.build.BuildManager.findBuildResults";
    Object[] oParam = {};
    return DBHelper.findObjs(key, inHash, oParam);
  }
  
  public HashMap findBuildLog(HashMap inHash) throws Exception {
    BuildDAO buildDAO = null;
    try {
      buildDAO = new BuildDAO();
      return findBuildLog(buildDAO, inHash);
    } catch (Exception e) {
      throw e;
    } finally {
      DBHelper.release(buildDAO);
    }
  }

  /**
   * Reads only the first row and returns null when no row matches. When BUILD_LOG_LOC names an
   * existing file, its contents are added under BUILD_LOG.
   */
  public HashMap findBuildLog(CommonDAO commonDAO, HashMap inHash) throws Exception {
    CacheResultSet crset = null;
    try {
      try {
        HashMap returnHash = null;
        
        crset = commonDAO.executeQuery("cf.build.BuildManager.findBuildLog", inHash);
        
        if(crset.next()) {
          returnHash = (HashMap)crset.getMap();
        }
        
        // A missing row gives an empty location, which the length test below treats as having no
        // log file.
        String buildLogLoc = returnHash == null ? "" : StringHelper.evl(returnHash.get("BUILD_LOG_LOC"), "");
        
        if(returnHash!=null && buildLogLoc.length() > 0 && FileManager.exists(buildLogLoc)) {
          returnHash.put("BUILD_LOG", FileManager.viewFile(returnHash.get("BUILD_LOG_LOC").toString()));
        }
        
        return returnHash;
      } catch (Exception e) {
        throw e;
      }
    } finally {
      DBHelper.release(crset);
    }
  }

  public CacheResultSet findBuildLogCountByInstId(HashMap inHash) throws Exception {
    String queryKey = "cf.build.BuildManager.findBuildLogCountByInstId";
    return DBHelper.findObjs(queryKey, inHash);
  }
  
  /**
   * Fetches a new BUILD_ID from the getBuildId query inside the same transaction as the insert and
   * stores it in inHash, so the caller can read it afterwards. If that query returns no row,
   * BUILD_ID is put as null and the insert still runs.
   */
  public void createBuildByBizLocId(HashMap inHash) throws Exception {
    BuildDAO buildDAO = null;
    CacheResultSet crset = null;
    try {
      buildDAO = new BuildDAO();
      buildDAO.begin();
      crset = buildDAO.executeQuery("cf.build.BuildManager.getBuildId");
      String buildId = null;

      if (crset.next()) {
        buildId = crset.getString("BUILD_ID");
      }

      inHash.put("BUILD_ID", buildId);

      createBuild(buildDAO, inHash);

      buildDAO.commit();
    } catch (Exception e) {
      // Any failure in the fetch or the insert rolls back and rethrows; the result set and DAO are
      // released in finally either way.
      DBHelper.rollback(buildDAO);
      throw e;
    } finally {
      DBHelper.release(crset);
      DBHelper.release(buildDAO);
    }
  }

  public void modifyBuildByBizLocId(HashMap inHash) throws Exception {
    BuildDAO buildDAO = null;
    try {
      buildDAO = new BuildDAO();
      buildDAO.begin();

      modifyBuild(buildDAO, inHash);

      StringHelper.evl(inHash.get("BUILD_ID"), "");
      buildDAO.commit();
    } catch (Exception e) {
      DBHelper.rollback(buildDAO);
      throw e;
    } finally {
      DBHelper.release(buildDAO);
    }
  }

  public void deleteBuildByBizLocId(String buildId) throws Exception {
    BuildDAO buildDAO = null;
    try {
      buildDAO = new BuildDAO();
      buildDAO.begin();
      deleteBuild(buildDAO, buildId);

      buildDAO.commit();
    } catch (Exception e) {
      DBHelper.rollback(buildDAO);

      throw e;
    } finally {
      DBHelper.release(buildDAO);
    }
  }

  public void createBuild(BuildDAO buildDAO, HashMap inHash) throws Exception {
    buildDAO.insert(inHash);
  }

  public void modifyBuild(BuildDAO buildDAO, HashMap inHash) throws Exception {
    buildDAO.update(inHash);
  }

  public void deleteBuild(BuildDAO buildDAO, String buildId) throws Exception {
    HashMap inHash = new HashMap();
    inHash.put("BUILD_ID", buildId);
    buildDAO.delete(inHash);
  }

  /**
   * Gives each map a 1-based BUILD_ORDER from its list position; the third entry gets 3.
   * Statements are only queued with addBatch, so the caller must execute the batch and commit.
   * Each BUILD_ID must be an Integer, or the cast throws.
   */
  public void updateBuildOrder(BuildDAO buildDAO, String buildId, ArrayList buildOrderList) throws Exception {
    HashMap inHash = null;
    int size = buildOrderList.size();

    for (int i = 0; i < size; ++i) {
      inHash = (HashMap)buildOrderList.get(i);
      if (((Integer)inHash.get("BUILD_ID")).intValue() == -1) {
        // Entries with BUILD_ID -1 take buildId, which must parse as an integer or new Integer
        // throws NumberFormatException.
        inHash.put("BUILD_ID", new Integer(buildId));
      }

      inHash.put("BUILD_ORDER", new Integer(i + 1));
      buildDAO.addBatch("cf.build.BuildDAO.updateBuildOrder", inHash, size);
    }
  }
  
  
  /**
   * Writes BUILD_RESULT_CONSOLE to build-result-root/yyyy/yyyyMMdd/USER_ID/, creating that folder,
   * and returns the file path. When the console text is null or empty, nothing is written and null
   * is returned.
   */
  public String makeBuildLogFile(HashMap inHash) throws Exception {
    FileOutputStream fos = null;
    PrintWriter pw = null;
    
    try {
      
      Object allScriptId = inHash.get("ALL_SCRIPT_ID");
      // Without ALL_SCRIPT_ID, the file name uses D plus DEPLOY_ID; deploy 7 gives D7.
      if(allScriptId == null) allScriptId = "D" + inHash.get("DEPLOY_ID");
      
      String resId = "-1";
      if(inHash.get("RES_ID") != null) resId = inHash.get("RES_ID").toString();
      
      // USER_ID is required; a missing one throws NullPointerException before anything is written.
      String userId = inHash.get("USER_ID").toString();
      String startDt = (String)inHash.get("RUN_START_DT");
      String buildResult = (String)inHash.get("BUILD_RESULT_CONSOLE");
      
      if(buildResult != null && buildResult.length() > 0) {
        String buildResultPath = PathHelper.findBuildResultRoot()   + "/" +
        DateHelper.currentTime("yyyy")         + "/" +
        DateHelper.currentTime("yyyyMMdd")     + "/" +
        userId + "/";
        
        FileManager.makeDir(buildResultPath);
        // Script 15 with no RES_ID gives RUN_START_DT_15_-1.txt; a file with the same name is
        // overwritten.
        buildResultPath += startDt + "_" + allScriptId + "_" + resId + ".txt";
        getLogger().println(4, loggerPreFix + "Will be save Build Result At Following File : " + buildResultPath);
        File fileObj = new File(buildResultPath);
        fos = new FileOutputStream(fileObj);
        pw = new PrintWriter(fos);
        pw.println(buildResult);
        pw.flush();
        return buildResultPath;
      } else {
        getLogger().println(2, loggerPreFix + "Build Result Message NULL OR Empty");
      }
      
      return null;
    } finally {
      // Closing the PrintWriter also closes the stream. Close errors are ignored so they cannot
      // replace the return value or an earlier exception.
      if (pw != null) try {
        pw.close();
      } catch (Exception ee) {
      }
      if (fos != null) try {
        fos.close();
      } catch (Exception ee) {
      }
    }
  }

  /**
   * Writes the console file first, so a failure there stops before either update. Both updates and
   * the commit run on the caller's DAO, which commits any other pending work in that transaction.
   */
  public void saveBuildLog(CommonDAO commonDAO, HashMap inHash) throws Exception {
    makeBuildLogFile(inHash);
    commonDAO.executeUpdate("cf.build.log.updateBuildLog", inHash);
    commonDAO.executeUpdate("cf.build.log.updateBuildLog.last", inHash);
    commonDAO.commit();
  }

  public CacheResultSet findBuildByInstIdNSysType(CommonDAO commonDAO, HashMap inHash) throws Exception {
    try {
      String queryKey = "cf.build.BuildDAO.findBuildByInstIdNSysType";
      return DBHelper.findObjs(commonDAO, queryKey, inHash);
    } catch (Exception e) {
      throw e;
    }
  }

  public List findJobGroupByInstIdNSysType(HashMap inHash) throws Exception {
    try {
      String queryKey = "cf.build.BuildManager.findJobGroupByInstIdNSysType";
      return DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, inHash));
    } catch (Exception e) {
      throw e;
    }
  }
  
  public HashMap findBuildLogsByInstIdWithoutBuildId(HashMap inHash) throws Exception{
    String key = "cf.build.BuildManager.findBuildLogsByInstIdWithoutBuildId";
    // INST_ID is the only positional parameter, passed alongside the whole map.
    Object[] oParam = {inHash.get("INST_ID")};
    return DBHelper.findObjs(key, inHash, oParam);
  }
  
  public List findBuildByDeployUnitId(HashMap inHash) throws Exception{
    BuildDAO dao = null;
    try{
      dao = new BuildDAO();
      return findBuildByDeployUnitId(dao, inHash);
    }catch(Exception e){
      ExceptionHandler.handleException(e);
      throw e;
    }finally{
      DBHelper.release(dao);
    }
  }

  /**
   * Errors are passed to ExceptionHandler and then rethrown. The result set is released in finally
   * once its rows have been copied into the list.
   */
  public List findBuildByDeployUnitId(CommonDAO dao, HashMap inHash) throws Exception{
    CacheResultSet crset = null;
    try{
      crset = dao.executeQuery("cf.BuildManager.findBuildByDeployUnitId",inHash);
      return DBHelper.cacheResultSet2List(crset);
    }catch(Exception e){
      ExceptionHandler.handleException(e);
      throw e;
    }finally{
      DBHelper.release(crset);
    }
  }
  
  /**
   * Runs one script, looked up by ALL_SCRIPT_ID and CONNECT_ID, as an extra build. Returns the map
   * the shell leaves, with RESULT S or F and the console output. When StringHelper.isNull reports
   * the id as empty, nothing runs and an empty map is returned; a missing ALL_SCRIPT_ID throws
   * NullPointerException.
   */
  public HashMap runExtraBuild(HashMap paramHash) throws Exception {
    AllScriptParamDAO buildParamDAO = null;
    DeployHistoryDAO historyDAO = null;
    HashMap inHash = new HashMap();
    try {
      Object ALL_SCRIPT_ID = paramHash.get("ALL_SCRIPT_ID");
      Object CONNECT_ID = (String) paramHash.get("CONNECT_ID");
      Object INST_ID = (String) paramHash.get("INST_ID");
      Object DEPLOY_ID = (String) paramHash.get("DEPLOY_ID");
      // Without BUILD_PARAM, only BUILD_LOC is passed to the script.
      Object[] BUILD_PARAM = paramHash.get("BUILD_PARAM") ==null ?new String[0]:(Object[])paramHash.get("BUILD_PARAM");
      String output = "";
      if (!StringHelper.isNull(ALL_SCRIPT_ID.toString())) {
        HashMap paramMap = new HashMap();
        paramMap.put("ALL_SCRIPT_ID", ALL_SCRIPT_ID);
        paramMap.put("CONNECT_ID", CONNECT_ID);
        AllScriptMgr mgr = new AllScriptMgr();
        HashMap scriptMap = mgr.getScriptFileInfoById(paramMap);

        HashMap conMap = ConnectManager.getInstance().getConnectionInfoById(paramMap);

        // Connection entries are added after script entries, so a key present in both takes the
        // connection value.
        inHash.putAll(scriptMap);
        inHash.putAll(conMap);
        // Marks the run with RES_ID -10 and SCRIPT_EXE_KUBUN EXTRA; START_DT and RUN_START_DT get
        // the same timestamp.
        inHash.put("RES_ID", "-10");
        inHash.put("USER_ID", (String) paramHash.get("USER_ID"));
        inHash.put("DEPLOY_ID", DEPLOY_ID);
        inHash.put("INST_ID", INST_ID);
        String startDt = DateHelper.currentTime("yyyyMMddHHmmss");
        inHash.put("START_DT", startDt);
        inHash.put("RUN_START_DT", startDt);
        inHash.put("SCRIPT_EXE_KUBUN", "EXTRA");
        buildParamDAO = new AllScriptParamDAO();
        // The history DAO is built on the param DAO's DBAssistant, so both work through one
        // assistant; both are closed in finally.
        historyDAO = new DeployHistoryDAO(buildParamDAO.getDBAssistant());
        historyDAO.insertScriptLog("EXTRA", inHash, null);
        boolean result = false;
        ArrayList tempList = new ArrayList();
        // Arguments for shell scripts: BUILD_LOC first, then each BUILD_PARAM entry in its given
        // order.
        tempList.add((String) scriptMap.get("BUILD_LOC"));
        for (Object m : BUILD_PARAM) {
          tempList.add(m);
        }
        // BUILD_TYPE S runs through AbstractShell with the argument list; any other type runs
        // ClassShell, which receives no arguments here.
        if(scriptMap.get("BUILD_TYPE").toString().equals("S")){
          AbstractShell shell = new AbstractShell();
          shell.init(getLogger(), historyDAO, buildParamDAO, inHash, inHash, null);
          shell.setSaveHistory(true);
          result = shell.run((String[]) tempList.toArray(new String[tempList.size()]));
          // inHash is replaced by the shell's returned map, so RESULT is set on that map and that
          // map is what gets returned.
          inHash = shell.getNewParam();
        }else{
          ClassShell shell = new ClassShell();
          shell.init(getLogger(), historyDAO, buildParamDAO, inHash, inHash, null);
          shell.setSaveHistory(true);
          result = shell.run();
          inHash = shell.getNewParam();
        }
        if(result){
          inHash.put("RESULT", "S");
        }else{
          inHash.put("RESULT", "F");
        }
        output = (String) inHash.get("BUILD_RESULT_CONSOLE");
      }
    } catch (Exception e) {
      LogService.getInstance().getLogger().println(1, this, e.getMessage(),e);
      throw e;
    } finally {
      // Connectors are closed using whatever map inHash holds at that point, which is still the
      // initial empty map if an early step failed.
      ConnectorFactory.getInstance().allConnectorClose(inHash);
      if (historyDAO != null) historyDAO.close();
      if (buildParamDAO != null) buildParamDAO.close();
    }
    return inHash;
  }
  
}
