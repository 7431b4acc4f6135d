/*
 * Runs one deploy group: it loads the group's child deploy rows, builds one RealBuildDeployRun per
 * row, and drives them together. execute fixes the order: group init and result row, then the
 * child job steps in JOB_ORDER sequence for each business-location group, then merged apply
 * scripts run once per deploy unit, then child and group success. A failure before the group row
 * is written restores child statuses; any later failure goes to errorHandle, and close runs on
 * every path. inHash carries the group's parameters and result columns to the DAOs, and runs is
 * empty until initChild fills it.
 */
package com.ellenix.cf.rt.run;

import com.ellenix.cf.rt.deploy.DeployGroupDAO;
import com.ellenix.cf.rt.deploy.DeployGroupResultDAO;
import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.run.item.UniqueScriptRun;
import com.ellenix.cf.rt.run.monitor.DefaultFileLogger;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.services.DeployService;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.DateHelper;

import org.apache.logging.log4j.ThreadContext;

public class MultiBuildDeployRun
{

  public static final String RCS_ID = "$Id: MultiBuildDeployRun.java,v 1.21 2018/11/07 04:39:38 builduser Exp $";

  // 각각 하위 작업또한 자기 디렉터리를 따로 가지고있어야하고 로그테이블에 쌓일때 구분이 되어야함
  RealBuildDeployRun runs[];

  // 아래것들은 Application(Single) 레벨 로그테이블을 위한것들임.
  protected List deployList;
  /**
   * Group-level parameter map, passed as-is to the group DAOs and the script runner: the
   * constructor sets DEPLOY_GROUP_ID, USER_ID and SYS_TYPE, init adds STATUS and START_DT, and
   * onEndMultiBuildDeploy adds END_DT, RESULT and RESULT_MESSAGE.
   */
  protected HashMap inHash;
  /**
   * yyyyMMddHHmmss stamp set once in init; reused as START_DT and in the log directory and log
   * file names.
   */
  protected String startDate;
  protected BigDecimal deployGroupId;
  protected BigDecimal userId;
  protected String sysType;

  protected DeployGroupDAO deployGroupDAO;
  protected DeployHistoryDAO historyDAO;
  protected DeployManager deployManager;
  protected UniqueScriptRun scriptRun;

  /**
   * Keys are TARGET_IP^BUILD_LOC, prefixed with DEPLOY_ID^ when DISTINCT_YN is Z;
   * addDistinctScriptHist stores each key at most once.
   */
  List<String> distinctScriptHist = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Records that a distinct script ran, skipping keys already present. Example: TARGET_IP "hostA",
   * BUILD_LOC "locA", DEPLOY_ID 7 gives "7^hostA^locA" when DISTINCT_YN is Z, so each deploy
   * tracks its own run; any other DISTINCT_YN gives "hostA^locA", one entry for the whole group.
   */
  protected void addDistinctScriptHist(HashMap inHash, CacheResultSet scriptCrs) throws Exception
  {
    String key = scriptCrs.getString("TARGET_IP") + "^" + scriptCrs.getString("BUILD_LOC");
    String distinctKind = scriptCrs.getString("DISTINCT_YN");
    if ("Z".equals(distinctKind))
    { // 'Z' 일때 구분자를 Deploy Id로 둔다.
      key = inHash.get("DEPLOY_ID") + "^" + key;
    }
    if ((this.checkAlreadyRunDistinctScript(inHash, scriptCrs) == false))
      distinctScriptHist.add(key);
  }

  /**
   * Must build the key exactly as addDistinctScriptHist does; if the two differ, a recorded script
   * is not found and runs again.
   */
  protected boolean checkAlreadyRunDistinctScript(HashMap inHash, CacheResultSet scriptCrs) throws Exception
  {
    String key = scriptCrs.getString("TARGET_IP") + "^" + scriptCrs.getString("BUILD_LOC");
    String distinctKind = scriptCrs.getString("DISTINCT_YN");
    if ("Z".equals(distinctKind))
    { // 'Z' 일때 구분자를 Deploy Id로 둔다.
      key = inHash.get("DEPLOY_ID") + "^" + key;
    }
    if (distinctScriptHist.contains(key))
    {
      return true;
    }
    return false;
  }

  /**
   * Only sets the group parameters and loads the child deploy rows by group id; DAOs, log file and
   * children are created later by execute, so getLogger and close need init to have run first.
   */
  public MultiBuildDeployRun(BigDecimal groupId, BigDecimal userId, String sysType) throws Exception
  {
    this.userId = userId;
    this.deployGroupId = groupId;
    this.sysType = sysType;

    inHash = new HashMap();
    inHash.put("DEPLOY_GROUP_ID", groupId);
    inHash.put("USER_ID", userId);
    inHash.put("SYS_TYPE", sysType);

    deployList = DeployService.getInstance().getDeployManager().findDeployListByDeployGroupId(inHash);

  }

  public List getDeployList()
  {
    return deployList;
  }

  /**
   * Saves each child's prior status in _M_BEFORE_STATUS, then marks every child STATUS C and
   * writes the whole list in one updateStatus call. resetChildDeployStatus reads _M_BEFORE_STATUS,
   * so this must run first or the reset writes a null STATUS.
   */
  public void startChildDeployStatus() throws Exception
  {
    int size = this.getDeployList().size();
    for (int i = 0; i < size; i++)
    {
      HashMap map = (HashMap)deployList.get(i);
      // 수동빌드시 delete flag check
      // 기존 대기 -> 작업
      // 기존 예약 deleteFlag -> 작업
      // 기존 예약 deployFlag -> 대기
      if ("C".equals((String)map.get("BEFORE_STATUS")) && map.get("RESULT") != null)
        map.put("_M_BEFORE_STATUS", "A");
      else if ("C".equals((String)map.get("BEFORE_STATUS")) && map.get("RESULT") == null)
        map.put("_M_BEFORE_STATUS", "B");
      else
        map.put("_M_BEFORE_STATUS", map.get("BEFORE_STATUS"));

      map.put("STATUS", "C");
    }

    DeployService.getInstance().getDeployManager().updateStatus(this.getDeployList());
  }

  /**
   * Undoes startChildDeployStatus by copying _M_BEFORE_STATUS back into STATUS for every child and
   * writing the list again.
   */
  void resetChildDeployStatus() throws Exception
  {
    int size = this.getDeployList().size();
    for (int i = 0; i < size; i++)
    {
      HashMap map = (HashMap)deployList.get(i);
      map.put("STATUS", map.get("_M_BEFORE_STATUS"));
    }
    DeployService.getInstance().getDeployManager().updateStatus(this.getDeployList());
  }

  /**
   * Label of the step in progress, used in executeApplyScript's log lines and returned by
   * getCurrentStepName; set in executeChild's switch and in execute.
   */
  String currentStepName = "";

  /**
   * Build-source rows merged from all children and split by DEPLOY_UNIT_ID; filled by initApply
   * and read through getBuildSources.
   */
  HashMap buildSrcMap;
  /**
   * Apply-script sets keyed as in each child's map, with rows from every child that has the key
   * appended into one set; the after map below works the same way.
   */
  HashMap beforeApplyScriptList;
  HashMap afterApplyScriptList;
  CacheResultSet buildSourceRs;

  /**
   * Key ALL_SCRIPT_ID_TARGET_IP to a list of row maps, each tagged with its child's DEPLOY_ID and
   * START_DT; handed whole to every UniqueScriptRun call.
   */
  HashMap allScriptMapList;

  /**
   * The inner try covers only init through startGroup, so only failures there restore child
   * statuses; later steps assume the group row exists and report failure through errorHandle
   * instead.
   */
  public void execute()
  {
    try
    {
      try
      {
        // INITIALIZE
        init();
        DefaultFileLogger.appendLog(String.format("Task [%s] was done. [DEPLOY_GROUP_ID=%s]",
            "INITIALIZE GROUP", deployGroupId));

        // CHECK
        checkRunnable();
        // Writes the group status and inserts the result row that onEndMultiBuildDeploy later
        // updates.
        startGroup();
        DefaultFileLogger.appendLog(String.format("Task [%s] was done. [DEPLOY_GROUP_ID=%s]",
            "START GROUP", deployGroupId));

      }
      catch (Exception e)
      {
        // ////////////////////////////////////////////////////////////////////////////
        // 위에 부분에서 예외발생하면 자식들의 상태를 이전 상태로 되돌려야함(그래야 다른 작업에 지장을 안줌)
        // ////////////////////////////////////////////////////////////////////////////
        this.resetChildDeployStatus();
        throw e;
      }
      // Creates the children, so runs stays null until here; errorHandle and close check for null
      // for that reason.
      executeChild();

      // Must follow executeChild because it reads each child's apply-script lists and build
      // sources.
      initApply();
      startApplyChild();

      currentStepName = "EXECUTE BEFORE SCRIPTS FOR COPYING OBJECTS IN GROUP DEPLOY";
      executeBeforeApplyScript();

      currentStepName = "COPY OBJECTS IN GROUP DEPLOY";
      copyObjectForApplyChild();

      currentStepName = "EXECUTE AFTER SCRIPTS FOR COPYING OBJECTS IN GROUP DEPLOY";
      executeAfterApplyScript();

      // STEP - success
      executeChildAfterApply();
      success();

      // AFTER-SERVICE
      onEndAfterCommit();
    }
    catch (OutOfMemoryError e)
    {
      this.errorHandle(new Exception(e.getMessage()));
    }
    catch (IOException e)
    {
      this.errorHandle(e);
    }
    catch (Exception e)
    {
      this.errorHandle(e);
    }
    finally
    {
      // Runs on success and failure alike, and uses deployGroupDAO, which init assigns.
      close();
    }
  }

  /**
   * Empty hook run after group success; subclasses may override it.
   */
  protected void onEndAfterCommit()
  {

  }

  /**
   * Rewinds the stored set with initRow so each caller reads from the first row; returns null when
   * the deploy unit has no build sources.
   */
  protected CacheResultSet getBuildSources(Object deployUnitId) throws Exception
  {
    CacheResultSet rs = (CacheResultSet)buildSrcMap.get(deployUnitId);
    if (rs != null) rs.initRow();
    return rs;
  }

  /**
   * Merges every child's before-apply and after-apply script sets per key, indexes every script
   * row into allScriptMapList, and appends all children's build sources into buildSourceRs before
   * splitting them by deploy unit. Children are taken in array order, so rows appear in deployList
   * order.
   */
  protected void initApply() throws Exception
  {
    buildSrcMap = new LinkedHashMap();
    beforeApplyScriptList = new LinkedHashMap();
    afterApplyScriptList = new LinkedHashMap();
    allScriptMapList = new LinkedHashMap();

    CacheResultSet beforeApplyScript;
    CacheResultSet afterApplyScript;
    CacheResultSet beforeMapList, afterMapList, rs;
    List allScriptList;
    Iterator itor;
    String uniqueKey;

    for (int i = 0; i < runs.length; i++)
    {
      HashMap beforeMap = runs[i].getBeforeApplyScriptList();
      if (beforeMap.isEmpty() == false)
      {
        itor = beforeMap.keySet().iterator();

        // 1. 해당 배포그룹에 포함된 beforeApplyScript.xml map 제조
        while (itor.hasNext())
        {
          Object key = itor.next();

          beforeMapList = (CacheResultSet)beforeMap.get(key);
          beforeApplyScript = (CacheResultSet)beforeApplyScriptList.get(key);
          // The first child with a key seeds a new CacheResultSet from its set; later children
          // with the same key append rows to it.
          if (beforeApplyScript == null)
            beforeApplyScriptList.put(key, new CacheResultSet(beforeMapList));
          else beforeApplyScript.addAll(beforeMapList);

          // 2. 해당 배포그룹에 포함된 allScript.xml map 제조
          beforeMapList.initRow();
          while (beforeMapList.next())
          {
            // Example: ALL_SCRIPT_ID "12" on TARGET_IP "hostA" gives "12_hostA"; the same script
            // on the same target from several children lands in one list.
            uniqueKey = beforeMapList.getString("ALL_SCRIPT_ID") + "_"
                + beforeMapList.getString("TARGET_IP");
            allScriptList = (List)allScriptMapList.get(uniqueKey);
            if (allScriptList == null)
            {
              allScriptList = new ArrayList();
              allScriptMapList.put(uniqueKey, allScriptList);
            }
            // Tags the row with the owning child's DEPLOY_ID and START_DT so entries in a shared
            // list stay tied to their deploy.
            Map map = beforeMapList.getMap();
            map.put("DEPLOY_ID", runs[i].deployId);
            map.put("START_DT", runs[i].inHash.get("START_DT"));
            allScriptList.add(map);
          }
        }
      }
      HashMap afterMap = runs[i].getAfterApplyScriptList();
      if (afterMap.isEmpty() == false)
      {
        itor = afterMap.keySet().iterator();

        while (itor.hasNext())
        {
          Object key = itor.next();

          afterMapList = (CacheResultSet)afterMap.get(key);
          afterApplyScript = (CacheResultSet)afterApplyScriptList.get(key);
          if (afterApplyScript == null)
            afterApplyScriptList.put(key, new CacheResultSet(afterMapList));
          else afterApplyScript.addAll((CacheResultSet)afterMap.get(key));

          // Same indexing as for before-apply rows, so before and after rows with one
          // ALL_SCRIPT_ID and TARGET_IP share a list.
          afterMapList.initRow();
          while (afterMapList.next())
          {
            uniqueKey = afterMapList.getString("ALL_SCRIPT_ID") + "_"
                + afterMapList.getString("TARGET_IP");
            allScriptList = (List)allScriptMapList.get(uniqueKey);
            if (allScriptList == null)
            {
              allScriptList = new ArrayList();
              allScriptMapList.put(uniqueKey, allScriptList);
            }
            Map map = afterMapList.getMap();
            map.put("DEPLOY_ID", runs[i].deployId);
            map.put("START_DT", runs[i].inHash.get("START_DT"));
            allScriptList.add(map);
          }
        }
      }
      rs = runs[i].getBuildSources();
      if (rs != null)
      {
        // Column names come from the first child that has build sources; every child's rows, the
        // first included, are then appended.
        if (buildSourceRs == null)
        {
          buildSourceRs = DBHelper.copyOnlyFieldName(rs);
        }
        buildSourceRs.addAll(rs);
      }
    }

    // 빌드 소스를 DEPLOY_UNIT_ID 별로 나눈다.
    DBHelper.split(buildSrcMap, buildSourceRs, "DEPLOY_UNIT_ID");
  }

  /**
   * Runs the merged before-apply scripts under the BEFORE_APPLY label; exceptions pass through
   * unchanged.
   */
  void executeBeforeApplyScript() throws Exception
  {
    try
    {
      executeApplyScript(beforeApplyScriptList, "BEFORE_APPLY");
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * Runs the merged after-apply scripts under the AFTER_APPLY label; exceptions pass through
   * unchanged.
   */
  void executeAfterApplyScript() throws Exception
  {
    try
    {
      executeApplyScript(afterApplyScriptList, "AFTER_APPLY");
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * For each deploy unit, in the script map's insertion order, runs its merged script set once
   * through the shared UniqueScriptRun, passing all children, the unit's build sources and
   * allScriptMapList. A unit with no build sources is skipped without a log line.
   */
  private void executeApplyScript(HashMap scriptMap, String kubun) throws Exception
  {
    Iterator it = scriptMap.keySet().iterator();
    CacheResultSet scriptRs;
    CacheResultSet resRs;

    while (it.hasNext())
    {
      Object deployUnitId = it.next();

      scriptRs = (CacheResultSet)scriptMap.get(deployUnitId);
      scriptRs.initRow();

      resRs = this.getBuildSources(deployUnitId);
      if (resRs != null)
      {
        DefaultFileLogger.appendLog(String.format(
            "Task [%s] is started. DEPLOY_UNIT_ID=[%s] [DEPLOY_GROUP_ID=%s]",
            this.getCurrentStepName(), deployUnitId, deployGroupId));

        getScriptRun().run(runs, kubun, null, scriptRs, resRs, allScriptMapList);

        DefaultFileLogger.appendLog(String.format(
            "Task [%s] was done. DEPLOY_UNIT_ID=[%s] [DEPLOY_GROUP_ID=%s]",
            this.getCurrentStepName(), deployUnitId, deployGroupId));
      }
    }
  }

  /**
   * Creates the group and manager DAOs, with the history DAO sharing the group DAO's DBAssistant,
   * and stamps STATUS C and START_DT into inHash. It then sets the log4j ThreadContext ID to
   * thread name_id and opens the file log in the group's build-all result root plus startDate,
   * named groupId_startDate.
   */
  protected void init() throws Exception
  {
    deployGroupDAO = new DeployGroupDAO();
    deployManager = new DeployManager();
    historyDAO = new DeployHistoryDAO(deployGroupDAO.getDBAssistant());

    inHash.put("STATUS", "C");
    startDate = DateHelper.currentTime("yyyyMMddHHmmss");
    inHash.put("START_DT", startDate);
    ThreadContext.put("ID", Thread.currentThread().getName() + "_" + Thread.currentThread().getId()); // logging
                                                                                                      // key
    DefaultFileLogger.createLogger(
        PathHelper.findBuildAllResultRoot(true, String.valueOf(deployGroupId)) + startDate,
        deployGroupId + "_" + startDate);
  }

  /**
   * Empty hook; an exception from an override reaches the inner catch in execute, which restores
   * the child statuses.
   */
  protected void checkRunnable() throws Exception
  {
  }

  /**
   * Returns null until init has created deployManager.
   */
  protected Logger getLogger()
  {
    return deployManager.getLogger();
  }

  /**
   * Business-location group code mapped to the list of location ids merged across children,
   * without duplicates and in first-seen order.
   */
  HashMap bizLocGrpCdMap;

  /**
   * Option entries copied from children; executeChild reads key <group>_DEPLOY_PASS_ERR.
   */
  HashMap getBizLocGrpCdOptionMap;

  /**
   * Example: child 1 {G1:[a,b]} and child 2 {G1:[b,c], G2:[d]} give {G1:[a,b,c], G2:[d]}. A
   * child's whole option map is copied only when it brings a group not seen before, here child 1
   * for G1 and child 2 for G2.
   */
  protected void addAllBizLocGrpCd() throws Exception
  {
    bizLocGrpCdMap = new LinkedHashMap();

    getBizLocGrpCdOptionMap = new HashMap();

    for (int i = 0; i < runs.length; i++)
    {
      HashMap map = runs[i].getBizLocGrpCdMap();

      Iterator keys = map.keySet().iterator();
      while (keys.hasNext())
      {
        Object key = keys.next();
        if (bizLocGrpCdMap.containsKey(key) == false)
        {
          bizLocGrpCdMap.put(key, new ArrayList());
          getBizLocGrpCdOptionMap.putAll(runs[i].getBizLocGrpCdOptionMap());
        }

        List list = (List)bizLocGrpCdMap.get(key);
        List sublist = (List)map.get(key);
        for (Object obj : sublist)
        {
          if (list.contains(obj) == false) list.add(obj);
        }
      }
    }
  }

  /**
   * Gives the same list instance to every child, so all children work on the same locations in a
   * pass.
   */
  protected void setChildBizLocIdList(List inList) throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].setBizLocIdList(inList);
    }
  }

  /**
   * Creates, checks and starts the children, then for each business-location group sets its
   * location ids on all children and runs every JOB_ORDER step across all children. The first
   * exception is kept; when that group's DEPLOY_PASS_ERR option is Y the loop goes on to the next
   * group, otherwise it rethrows at once. After the loop the kept exception is thrown, so the
   * group still fails even when errors were passed over.
   */
  protected void executeChild() throws Exception
  {
    try
    {
      initChild(); // 자식객체 및 dao등 초기화
      checkRunnableChild(); // 자식객체 체크
      startChild(); // 로그테이블 생성

      addAllBizLocGrpCd();

      // Array order is execution order; each entry's CODE picks a case in the switch below, and
      // codes with no case are ignored.
      HashMap[] taskOrderList = CodeServiceUtil.findCodeList("JOB_ORDER"); // 중요

      // BIZ_LOC_GRP 루프
      Iterator iterBizLocGrp = bizLocGrpCdMap.keySet().iterator();

      Exception exception = null;
      while (iterBizLocGrp.hasNext())
      {
        Object key = null;
        List bizLocIdList = null;
        try
        {
          key = iterBizLocGrp.next();
          bizLocIdList = (List)bizLocGrpCdMap.get(key);
          setChildBizLocIdList(bizLocIdList);

          DefaultFileLogger.appendLog(String.format(
              "Staring with BIZ_LOC_GROUP [%s] and BIZ_LOC_ID [%s] is included. [DEPLOY_GROUP_ID=%s]", key,
              bizLocIdList, deployGroupId));

          // TASK 루프
          for (HashMap currentTask : taskOrderList)
          {
            // 이제 문제점 로직을 감안하고 dao작업이 있을수 있으므로 dao도 새로 생성 및 dao를 사용할 메소드를 통으로 추가,수정 필요함.
            String currentShellJobLogDirPath = ((String)currentTask.get("CODE_VALUE")).trim(); // 작업순서에
                                                                                               // 대한
                                                                                               // 디렉터리는
                                                                                               // 동일작업의
                                                                                               // 순서때문에
                                                                                               // 다른
                                                                                               // BIZ_GRP_CD라고
                                                                                               // 하늘이
                                                                                               // 무너지진
                                                                                               // 않는다.
            String jobName = ((String)currentTask.get("CODE")).trim();

            // When inHash IS_ROLLBACK is Y, the three discard steps and the after-discard
            // copy-objects scripts are skipped; every other step runs regardless.
            switch (jobName)
            {

              case "BEFORE_DISCARD":
                if ("Y".equals(this.inHash.get("IS_ROLLBACK"))) break;
                currentStepName = "EXECUTE BEFORE SCRIPTS FOR DISCARD";
                executeDiscardBeforeScriptChild();
                break;
              case "DISCARD":
                if ("Y".equals(this.inHash.get("IS_ROLLBACK"))) break;
                currentStepName = "DISCARD SOURCES";
                deleteSourceChild();
                break;
              case "AFTER_DISCARD":
                if ("Y".equals(this.inHash.get("IS_ROLLBACK"))) break;
                currentStepName = "EXECUTE AFTER SCRIPTS FOR DISCARD";
                executeDisacardAfterScriptChild();
                break;
              case "BEFORE_COPY_SOURCE":
                currentStepName = "EXECUTE BEFORE SCRIPTS FOR COPYING SOURCES";
                executeBeforeScriptChild();
                break;
              case "COPY_SOURCE":
                currentStepName = "COPY SOURCES";
                copySourceChild();
                break;
              case "AFTER_COPY_SOURCE":
                currentStepName = "EXECUE AFTER SCRIPTS FOR COPYING SOURCES";
                executeAfterScriptChild();
                break;
              case "BEFORE_MAKE_MODULES":
                currentStepName = "EXECUTE BEFORE SCRIPTS FOR MAKING MOUDLES";
                executeModuleMakeScriptChild();
                break;
              case "BEFORE_DEPLOY_MODULES":
                currentStepName = "EXECUTE BEFORE SCRIPTS FOR DEPLOYING MOUDLES";
                executeModuleDeployBeforeScriptChild();
                break;
              case "COPY_MODULES":
                currentStepName = "COPY MODULES";
                copyModuleChild();
                break;
              case "AFTER_DEPLOY_MODULES":
                currentStepName = "EXECUTE AFTER SCRIPTS FOR DEPLOYING MOUDLES";
                executeModuleDeployScriptChild();
                break;
              case "BEFORE_COPY_OBJECTS":
                currentStepName = "EXECUTE BEFORE SCRIPTS FOR COPYING OBJECTS";
                executeBeforeCompleteScriptChild();
                break;
              case "COPY_OBJECTS":
                currentStepName = "COPY OBJECTS";
                copyObjectChild();
                break;
              case "AFTER_COPY_OBJECTS":
                currentStepName = "EXECUTE AFTER SCRIPTS COPYING OBJECTS";
                executeAfterCompleteScriptChild();
                break;
              case "AFTER_DISCARD_COPY_OBJECTS":
                // Unlike the discard cases above, the step name is set even when rollback skips
                // the call.
                currentStepName = "EXECUTE AFTER DISCARD SCRIPTS FOR COPYING OBJECTS";
                if ("Y".equals(this.inHash.get("IS_ROLLBACK")) == false)
                {
                  executeAfterDiscardCompleteScriptChild();
                }
                break;
              default:
                break; // CASE 'JOB_ORDER'
            }
          }

          DefaultFileLogger.appendLog(String.format(
              "All Task was finished with BIZ_LOC_GROUP [%s] and BIZ_LOC_ID [%s]. [DEPLOY_GROUP_ID=%s]", key,
              bizLocIdList, deployGroupId));
        }
        catch (Exception ignore)
        {
          // Keeps the first failure so later groups' errors do not replace it.
          if (exception == null) exception = ignore;
          // Example: group G1 checks "G1_DEPLOY_PASS_ERR"; anything other than Y stops the whole
          // group loop.
          if ("Y".equals(
              getBizLocGrpCdOptionMap.get(key + "_" + "DEPLOY_PASS_ERR")) == false) throw ignore;
        }
      }

      if (exception != null) throw exception;
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * Calls success on every child first, then the after-commit hook on every child; an exception
   * from one child's success stops both loops.
   */
  protected void executeChildAfterApply() throws Exception
  {
    try
    {
      successChild();

      onEndAfterCommitChild();
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * Updates the group row and inserts its result row through a DAO sharing the group DAO's
   * DBAssistant; the result DAO is closed in finally, even on failure.
   */
  void startGroup() throws Exception
  {
    DeployGroupResultDAO deployGroupResultDAO = null;
    try
    {
      HashMap newHashMap = new HashMap();
      newHashMap.putAll(inHash);

      deployGroupResultDAO = new DeployGroupResultDAO(deployGroupDAO.getDBAssistant());

      deployGroupDAO.updateResult(inHash); // execute했는지에 대한 플레그(롤백 실패포함)
      deployGroupResultDAO.insert(inHash);

    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if (deployGroupResultDAO != null) deployGroupResultDAO.close();
    }
  }

  /**
   * Created once on first use with inHash and historyDAO, then shared by both apply phases; needs
   * init first for historyDAO to be set.
   */
  UniqueScriptRun getScriptRun() throws Exception
  {
    if (scriptRun == null)
    {
      scriptRun = new UniqueScriptRun(inHash, historyDAO);
    }
    return scriptRun;
  }

  /**
   * Records result S with an empty message before the log line, so the log follows the DB update.
   */
  protected void success() throws Exception
  {
    onEndMultiBuildDeploy("S", "");

    DefaultFileLogger
        .appendLog(String.format("Deploy was finished with success and updated DB. [DEPLOY_GROUP_ID=%s]", deployGroupId));
  }

  protected void fail(String errMsg) throws Exception
  {
    onEndMultiBuildDeploy("F", errMsg);
  }

  /**
   * Sets END_DT, the result code (S, F, or T from cancel), the message and STATUS A, then updates
   * the group row and the result row inserted by startGroup.
   */
  protected void onEndMultiBuildDeploy(String F_S, String errMsg) throws Exception
  {
    DeployGroupResultDAO deployGroupResultDAO = null;
    try
    {
      String endDate = DateHelper.currentTime("yyyyMMddHHmmss");
      inHash.put("END_DT", endDate);
      inHash.put("RESULT", F_S);
      inHash.put("RESULT_MESSAGE", errMsg);

      inHash.put("STATUS", "A");

      deployGroupResultDAO = new DeployGroupResultDAO(deployGroupDAO.getDBAssistant());

      deployGroupDAO.updateResult(inHash); // 성공,실패여부 표시( 이걸 업데이트해야지 다음작업에 이어서 작업이 가능. )
      deployGroupResultDAO.update(inHash);

    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if (deployGroupResultDAO != null) deployGroupResultDAO.close();
    }
  }

  /**
   * Closes each child if children were created, then the group DAO, then releases the file logger.
   */
  void close()
  {
    if (runs != null)
    {
      for (int i = 0; i < runs.length; i++)
      {
        runs[i].close();
      }
    }

    deployGroupDAO.close();
    DefaultFileLogger.release();
  }

  /**
   * With a MultiBuildDeployRunException, the children whose deploy id is in the carried list or
   * equals its single id get errorHandle(e), and every other child is cancelled. With any other
   * exception deployIdList stays null, so all children are cancelled. The group then records F and
   * onError runs.
   */
  void errorHandle(Exception e)
  {
    BigDecimal deployId = null;
    ArrayList deployIdList = null;

    if (e instanceof MultiBuildDeployRunException)
    {
      deployIdList = ((MultiBuildDeployRunException)e).getDeployList();
      deployId = ((MultiBuildDeployRunException)e).getDeployId();
      // A list is created when the exception carries none, so a single deploy id can still be
      // added.
      if (deployIdList == null) deployIdList = new ArrayList();
      if (deployId != null) deployIdList.add(deployId);
    }

    if (runs != null)
    {
      for (int i = 0; i < runs.length; i++)
      {
        if ((deployIdList != null) && deployIdList.contains(runs[i].deployId))
        {
          runs[i].errorHandle(e);
        }
        else
        {
          runs[i].cancel();
        }
      }
    }

    try
    {
      fail(e.getMessage());
      DefaultFileLogger.appendLog(String.format("Deploy [DEPLOY_GROUP_ID=%s] was failed because of this error. [%s]",
          deployGroupId, e.getMessage()));
    }
    catch (Exception ignore)
    {
      // When recording the failure throws, the original exception is handed to the handler here
      // and again below.
      ExceptionHandler.handleException(e);
    }

    ExceptionHandler.handleException(e);

    this.onError();
  }

  /**
   * Empty hook run last in errorHandle; subclasses may override it.
   */
  protected void onError()
  {

  }

  // //////////////////////////////////////////////////////
  // CHILD
  // //////////////////////////////////////////////////////

  void onEndAfterCommitChild()
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].onEndAfterCommit();
    }
  }

  /**
   * This and the child-step methods below run the matching child method on each child in
   * deployList order; an exception from one child stops the step for the children after it.
   */
  void successChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].success();
    }
  }

  void executeBeforeCompleteScriptChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].executeBeforeCompleteScript();
    }
  }

  void executeAfterCompleteScriptChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].executeAfterCompleteScript();
    }
  }

  void executeAfterDiscardCompleteScriptChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].executeAfterDiscardCompleteScript();
    }
  }

  void copyObjectChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].copyObject();
    }
  }

  void executeModuleDeployBeforeScriptChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].executeModuleDeployBeforeScript();
    }
  }

  void executeModuleDeployScriptChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].executeModuleDeployScript();
    }
  }

  void copyModuleChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].copyModule();
    }
  }

  void executeModuleMakeScriptChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].executeModuleMakeScript();
    }
  }

  void executeAfterScriptChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].executeAfterScript();
    }
  }

  void copySourceChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].copySource();
    }
  }

  void deleteSourceChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].deleteSource();
    }
  }

  void executeBeforeScriptChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].executeBeforeScript();
    }
  }

  void executeDiscardBeforeScriptChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].executeDiscardBeforeScript();
    }
  }

  void executeDisacardAfterScriptChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].executeDisacardAfterScript();
    }
  }

  void startChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].start();
    }
  }

  void copyObjectForApplyChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].copyObjectForApply();
    }
  }

  void startApplyChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].startApply();
    }
  }

  void checkRunnableChild() throws Exception
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].checkRunnable();
    }
  }

  /**
   * Builds one child per deploy row, choosing its class through RunClassFactory by the row's
   * SYS_TYPE, so runs[i] matches deployList[i]. Each child gets this parent, the group DAO's
   * DBAssistant, its group, instance and deploy ids, the group's userId and SYS_TYPE.
   */
  protected void initChild() throws Exception
  {
    try
    {
      DBAssistant db = deployGroupDAO.getDBAssistant();
      runs = new RealBuildDeployRun[deployList.size()];

      for (int i = 0; i < deployList.size(); i++)
      {
        HashMap inHash = (HashMap)deployList.get(i);
        runs[i] = (RealBuildDeployRun)RunClassFactory.getInstance()
            .getBuildDeployRunBySysType(inHash.get("SYS_TYPE"));

        runs[i].initMerge(this, db, (BigDecimal)inHash.get("DEPLOY_GROUP_ID"),
            (BigDecimal)inHash.get("INST_ID"), (BigDecimal)inHash.get("DEPLOY_ID"), userId,
            (String)inHash.get("SYS_TYPE"));

      }

    }
    catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * Cancels every child, then records result T and closes; errors from recording or closing go to
   * ExceptionHandler. runs must already be filled by initChild.
   */
  public void cancel()
  {
    for (int i = 0; i < runs.length; i++)
    {
      runs[i].cancel();
    }
    try
    {
      onEndMultiBuildDeploy("T", "");
      close();
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
    }
  }

  /**
   * Empty until executeChild or the apply phase sets a step name.
   */
  public String getCurrentStepName()
  {
    return currentStepName;
  }
}
