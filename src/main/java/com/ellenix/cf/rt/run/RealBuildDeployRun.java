/*
 * Runs one deployment of built resources from start to finish. init puts the identifiers into a
 * shared parameter map (inHash) and creates the DAOs. start marks the run as in progress, runs the
 * duplicate-deploy and upper-version checks, loads sources and hook scripts into cached maps, and
 * writes start logs. execute then takes each business-location group through the steps named by
 * the JOB_ORDER code list. Copy steps go to lazily created SrcCopyRun, ModuleCopyRun, ObjCopyRun
 * and ScriptRun helpers, all of which share inHash. Cached result sets are rewound with initRow
 * before reuse. A non-null groupId makes this run one member of a MultiBuildDeployRun parent,
 * which changes how errors, logging and step names are handled.
 */
package com.ellenix.cf.rt.run;

import com.ellenix.cf.rt.build.BuildManager;
import com.ellenix.cf.rt.build.BuildObjectLocDAO;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.deploy.DeployDAO;
import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.deploy.DeployResMapDAO;
import com.ellenix.cf.rt.deploy.DeployResultDAO;
import com.ellenix.cf.rt.deploy.backup.BackUpManager;
import com.ellenix.cf.rt.module.IModuleMgr;
import com.ellenix.cf.rt.resources.ResourceManager;
import com.ellenix.cf.rt.resources.ResourceVersionViewManager;
import com.ellenix.cf.rt.run.check.DuplicationDeployChecker;
import com.ellenix.cf.rt.run.item.ModuleCopyRun;
import com.ellenix.cf.rt.run.item.ObjCopyRun;
import com.ellenix.cf.rt.run.item.ScriptRun;
import com.ellenix.cf.rt.run.item.SrcCopyRun;
import com.ellenix.cf.rt.run.monitor.DefaultFileLogger;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.CFAppInit;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

import org.apache.logging.log4j.ThreadContext;

/*
 * 빌드된 대상을 배포한다. 1. 이중배포 체크(리소스배포이중,상위버전배포 여부) 2. 배포할 모듈 빌드 3. 배포 전 스크립트 실행 4. 모듈 형상 배포 5.
 * 모듈 배포 전 스크립트 실행 5. 모듈 배포 6. 모듈 배포 후 스크립트 실행 7. 어플리케이션 배포 전 스크립트 실행 8. 어플리케이션 배포 9.
 * 어플리케이션 배포 후 스크립트 실행 10. 배포 성공처리
 */
public class RealBuildDeployRun implements IBuildDeployRun {
    public static final String RCS_ID = "$Id: RealBuildDeployRun.java,v 1.61 2019/07/15 07:50:27 devuser Exp $";

    protected BuildManager buildManager;
    protected DeployManager deployManager;
    protected DeployResMapDAO deployResMapDAO;
    protected DeployHistoryDAO historyDAO;
    /**
     * Parameter map passed to every query and helper run. init creates it fresh. Later steps add
     * or overwrite keys such as STATUS, RESULT, IS_BEFORE and OBJ_SYS_LOC_TYPE, so the values a
     * query sees depend on which steps have already run.
     */
    protected HashMap inHash;
    protected DeployResultDAO deployResultDAO;
    /**
     * Timestamp in yyyyMMddHHmmss format taken once in init. It is reused as START_DT, as part of
     * the log file path and name, and as APPLY_DT when the deploy succeeds.
     */
    protected String startDate;

    /**
     * Null for a standalone run and set only by init when a group id is given. When set, failures
     * are wrapped in MultiBuildDeployRunException, the file logger is neither created nor released
     * here, and getCurrentStep reads the parent's step name.
     */
    protected BigDecimal groupId;
    protected BigDecimal deployId;
    protected BigDecimal instId;
    protected BigDecimal userId;

    protected BackUpManager backupManager;
    protected ResourceManager resourceMgr;
    // 빌드 배포마다 다르게 보일 수 잇도록 Prefix 를 달아 준다.
    private static String loggerPreFix = "<DEPLOY> ";
    protected ScriptRun scriptRun;
    /**
     * Set by cancel and checked by execute before every step. A cancel therefore lets the running
     * step finish and skips the steps after it, and it also stops success from being recorded.
     */
    protected boolean isCanceled = false;

    @Override
    public void cancel() {
        // The flag is raised before the end record is written, so an execute loop that is still
        // running stops starting new steps.
        isCanceled = true;
        try {
            // Skips the end record when no DAO or query helper exists, for example when cancel
            // arrives before init has run.
            if (deployResMapDAO != null && deployResMapDAO.getQueryHelper() != null) {
                // Records result "T" with an empty message. onEndRealBuildDeploy also sets STATUS
                // to A.
                onEndRealBuildDeploy("T", "");
            }
        } catch (Exception inE) {
            ExceptionHandler.handleException(inE);
        } finally {
            // close also runs in execute's finally, so a canceled run may go through the release
            // steps twice.
            close();
        }
    }

    /**
     * Business-location ids of the group being processed. Every per-location step loops over this
     * list only, so each step touches just the current group's sources. It can also be replaced
     * through setBizLocIdList.
     */
    List BIZ_LOC_ID_LIST = null;
    /**
     * Label of the running step, used in log lines through getCurrentStep when the run is
     * standalone.
     */
    String currentStepName = "";

    @Override
    public void execute(final BigDecimal instId, final BigDecimal deployId, final BigDecimal userId,
            final String sysType) throws Exception {
        try {
            // The order matters: start needs the DAOs and inHash made by init, and the loop below
            // needs bizLocGrpCdMap, which start fills through getBuildSourceScript.
            init(instId, deployId, userId, sysType);
            checkRunnable();
            start();
            final int bizLocGroupSize = bizLocGrpCdMap.size();
            int finishBizLocGroupCount = 0;
            // bizLocGrpCd 별로 처리하기 BIZ_LOC_GRP_PASS_ERR 옵션 값도 bizLocGrpCd 별로 처리 되야 함
            Iterator iterBizLocGrp = bizLocGrpCdMap.keySet().iterator();
            // Keeps only the first error raised by any group, so the remaining groups can still
            // run when their pass-error option allows it.
            Exception exception = null;
            // The step order comes from the JOB_ORDER code list, and every group runs the full
            // list. Each entry's CODE picks a case below; a CODE that matches no case does nothing
            // because the switch has no default.
            final HashMap[] taskOrderList = CodeServiceUtil.findCodeList("JOB_ORDER");
            while (iterBizLocGrp.hasNext()) {
                Object key = null;
                try {
                    key = iterBizLocGrp.next();
                    // The shared list is set before the steps run, because every per-location step
                    // reads BIZ_LOC_ID_LIST rather than taking a parameter.
                    BIZ_LOC_ID_LIST = (List) bizLocGrpCdMap.get(key);
                    DefaultFileLogger.appendLog(String.format(
                            "Staring with BIZ_LOC_GROUP [%s] and BIZ_LOC_ID [%s] is included. [DEPLOY_ID=%s]", key,
                            BIZ_LOC_ID_LIST, this.deployId));

                    for (final HashMap currentTask : taskOrderList) {
                        final String jobId = ((String) currentTask.get("CODE_VALUE")).trim();
                        final String jobName = ((String) currentTask.get("CODE")).trim();
                        switch (jobName) {
                        case "BEFORE_DISCARD":
                            // The three discard steps are skipped for a rollback or when no source
                            // has CHG_TYPE D.
                            if ("Y".equals(inHash.get("IS_ROLLBACK")) || discardSrcMap.isEmpty()) {
                                break;
                            }
                            currentStepName = "EXECUTE BEFORE SCRIPTS FOR DISCARD";
                            if (!isCanceled) {
                                executeDiscardBeforeScript();
                            }
                            break;
                        case "DISCARD":
                            if ("Y".equals(inHash.get("IS_ROLLBACK")) || discardSrcMap.isEmpty()) {
                                break;
                            }
                            currentStepName = "DISCARD SOURCES";
                            if (!isCanceled) {
                                deleteSource();
                            }
                            break;
                        case "AFTER_DISCARD":
                            if ("Y".equals(inHash.get("IS_ROLLBACK")) || discardSrcMap.isEmpty()) {
                                break;
                            }
                            currentStepName = "EXECUTE AFTER SCRIPTS FOR DISCARD";
                            if (!isCanceled) {
                                executeDisacardAfterScript();
                            }
                            break;
                        case "BEFORE_COPY_SOURCE":
                            currentStepName = "EXECUTE BEFORE SCRIPTS FOR COPYING SOURCES";
                            if (!isCanceled) {
                                executeBeforeScript();
                            }
                            break;
                        case "COPY_SOURCE":
                            currentStepName = "COPY SOURCES";
                            if (!isCanceled) {
                                copySource();
                            }
                            break;
                        case "AFTER_COPY_SOURCE":
                            currentStepName = "EXECUE AFTER SCRIPTS FOR COPYING SOURCES";
                            if (!isCanceled) {
                                executeAfterScript();
                            }
                            break;
                        case "BEFORE_MAKE_MODULES":
                            currentStepName = "EXECUTE BEFORE SCRIPTS FOR MAKING MOUDLES";
                            if (!isCanceled) {
                                executeModuleMakeScript();
                            }
                            break;
                        case "BEFORE_DEPLOY_MODULES": // SCRIPTS FOR Modules Before
                            currentStepName = "EXECUTE BEFORE SCRIPTS FOR DEPLOYING MOUDLES";
                            if (!isCanceled) {
                                executeModuleDeployBeforeScript();
                            }
                            break;
                        case "COPY_MODULES":// DEPLOY MODULES
                            currentStepName = "COPY MODULES";
                            if (!isCanceled) {
                                copyModule();
                            }
                            break;
                        case "AFTER_DEPLOY_MODULES":
                            currentStepName = "EXECUTE AFTER SCRIPTS FOR DEPLOYING MOUDLES";
                            if (!isCanceled) {
                                executeModuleDeployScript();
                            }
                            break;
                        case "BEFORE_COPY_OBJECTS":
                            currentStepName = "EXECUTE BEFORE SCRIPTS FOR COPYING OBJECTS";
                            if (!isCanceled) {
                                executeBeforeCompleteScript();
                            }
                            break;
                        case "COPY_OBJECTS":
                            currentStepName = "COPY OBJECTS";
                            if (!isCanceled) {
                                copyObject();
                            }
                            break;
                        case "AFTER_COPY_OBJECTS":
                            currentStepName = "EXECUTE AFTER SCRIPTS COPYING OBJECTS";
                            if (!isCanceled) {
                                executeAfterCompleteScript();
                            }
                            break;
                        // Unlike the other discard steps, this one updates the step name before
                        // checking whether it should be skipped.
                        case "AFTER_DISCARD_COPY_OBJECTS":
                            currentStepName = "EXECUTE AFTER DISCARD SCRIPTS FOR COPYING OBJECTS";
                            if ("Y".equals(inHash.get("IS_ROLLBACK")) || discardSrcMap.isEmpty()) {
                                break;
                            }
                            if (!isCanceled) {
                                executeAfterDiscardCompleteScript();
                            }
                            break;
                        }
                    }
                    DefaultFileLogger.appendLog(String.format(
                            "All Task was finished with BIZ_LOC_GROUP [%s] and BIZ_LOC_ID [%s]. [DEPLOY_ID=%s]", key,
                            BIZ_LOC_ID_LIST, this.deployId));
                    finishBizLocGroupCount++;
                } catch (OutOfMemoryError ignore) {
                    if (exception == null)
                        exception = new Exception(ignore.getMessage());
                    if (!"Y".equals(bizLocGrpCdOptionMap.get(key + "_" + "DEPLOY_PASS_ERR"))) {
                        throw ignore;
                    }
                } catch (IOException ignore) {
                    // For an IOException the first error is kept, and the group's pass-error
                    // option decides whether the loop goes on to the next group.
                    if (exception == null) {
                        exception = ignore;
                    }

                    if (!"Y".equals(bizLocGrpCdOptionMap.get(key + "_" + "DEPLOY_PASS_ERR"))) {
                        throw ignore;
                    }
                } catch (Exception ignore) {
                    // Any other exception follows the same rule: it is recorded, then rethrown
                    // unless the group's pass-error option is "Y".
                    if (exception == null) {
                        exception = ignore;
                    }

                    if (!"Y".equals(bizLocGrpCdOptionMap.get(key + "_" + "DEPLOY_PASS_ERR"))) {
                        throw ignore;
                    }
                }
            }

            // Even when every failing group was allowed to pass, the first error is rethrown here,
            // so the deploy still ends as failed and success is never called.
            if (exception != null) {
                throw exception;
            }

            // A canceled run writes neither success nor the after-commit hook; cancel has already
            // recorded result "T".
            if (!isCanceled) {
                success();
            }
            if (!isCanceled) {
                onEndAfterCommit();
            }
        } catch (OutOfMemoryError inE) {
            // Each outer handler records the failure, or the cancellation, through errorHandle and
            // then rethrows the original error to the caller.
            errorHandle(new Exception(inE.getMessage()));
            throw inE;
        } catch (IOException inE) {
            errorHandle(inE);
            throw inE;
        } catch (Exception inE) {
            errorHandle(inE);
            throw inE;
        } finally {
            // Runs on every exit path, so connectors and the duplicate-deploy entry are released
            // whether the deploy succeeded, failed or was canceled.
            close();
        }
    }

    protected void close() {
        // Connectors are looked up through inHash. DBHelper.release gets the result-map DAO, whose
        // DBAssistant is also used by the history and result DAOs.
        ConnectorFactory.getInstance().allConnectorClose(inHash);
        DBHelper.release(deployResMapDAO);
        // Removes this run's registration so that a later deploy of the same resources is not
        // reported as a duplicate.
        DuplicationDeployChecker.remove(inHash);

        DefaultFileLogger.appendLog(String.format("All resources was released. [DEPLOY_ID=%s]", this.deployId));
        // Only a standalone run created the file logger in init, so only a standalone run releases
        // it; a grouped run leaves the logger to the parent.
        if (this.groupId == null) {
            DefaultFileLogger.release();
        }
    }

    /**
     * 취소 또는 배포중 오류의 처리
     * 
     * @param inE
     */
    protected void errorHandle(final Exception inE) {
        // A cancellation is only logged here, because cancel itself writes the "T" result.
        if (isCanceled) {
            getLogger().println(4, loggerPreFix + "Interrupted");
            DefaultFileLogger.appendLog(String.format("Deploy was canceled... [DEPLOY_ID=%s]", this.deployId));
        } else {
            try {
                // Writes result "F" with the error message first, then calls the onError hook.
                fail(inE.getMessage());
                DefaultFileLogger.appendLog(String.format("Deploy [DEPLOY_ID=%s] was failed because of this error. [%s]",
                        this.deployId, inE.getMessage()));
                onError(inE);
            } catch (Exception ignore) {
                ExceptionHandler.handleException(inE);
            }
            ExceptionHandler.handleException(inE);
        }
    }

    /**
     * 배포 중 오류가 발생하면 화일 정보를 원복 하도록 구현
     */
    protected void onError(Exception e) {

    }

    /**
     * 배포 성공 처리후 작업 커밋이후의 후처리
     */
    protected void onEndAfterCommit() {
    }

    /**
     * 모듈 배포 전 스크립트 수행
     * 
     * @throws Exception
     */
    protected void executeModuleDeployBeforeScript() throws Exception {
        try {
            // true selects the before-deploy module script list that getDeployModules builds from
            // its second query.
            final CacheResultSet makeLocList = getDeployScriptModules(true);
            // The list is not filtered by BIZ_LOC_ID_LIST, so every group iteration of execute
            // passes the same full list.
            if (makeLocList.getRowCount() > 0) {
                DefaultFileLogger
                        .appendLog(String.format("Task [%s] is started. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
                getScriptRun().run("MODULE_BEFORE", makeLocList);
                DefaultFileLogger
                        .appendLog(String.format("Task [%s] was done. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
            }
        } catch (Exception inE) {
            // In a grouped run the error is wrapped with this run's instance and deploy ids so the
            // parent can tell which member failed. A standalone run rethrows the error unchanged.
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    /**
     * 모듈 배포 후 스크립트 수행
     * 
     * @throws Exception
     */
    protected void executeModuleDeployScript() throws Exception {
        try {
            // false selects the module rows with a non-null ALL_SCRIPT_ID from the main module
            // deploy query.
            final CacheResultSet makeLocList = getDeployScriptModules(false);
            if (makeLocList.getRowCount() > 0) {
                DefaultFileLogger
                        .appendLog(String.format("Task [%s] is started. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
                getScriptRun().run("MODULE_DEPLOY", makeLocList);
                DefaultFileLogger
                        .appendLog(String.format("Task [%s] was done. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
            }
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    /**
     * 어플리케이션 배포 전 스크립트 수행
     * 
     * @throws Exception
     */
    protected void executeBeforeCompleteScript() throws Exception {
        try {
            // Runs the before-hook rows whose JOB_GROUP is listed in AFTER_IM_JOB_GROUP;
            // getBuildSourceScript moved these rows out of the plain before list.
            executeBuildScript(beforeCompleteScriptList);
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    /**
     * 어플리케이션 배포 후 스크립트 수행
     * 
     * @throws Exception
     */
    protected void executeAfterCompleteScript() throws Exception {
        try {
            // Runs the after-hook rows moved into the complete list. A row whose JOB_GROUP is
            // DISCARD_APPLY goes to the discard-complete list instead.
            executeBuildScript(afterCompleteScriptList);
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    /**
     * 어플리케이션 삭제 후 스크립트 수행
     * 
     * @throws Exception
     */
    protected void executeAfterDiscardCompleteScript() throws Exception {
        try {
            // The discard-complete list is left empty for a rollback, so this step then finds no
            // scripts.
            executeDiscardScript(afterDiscardCompleteScriptList);
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    /**
     * Selected extra objects for the main system, grouped by BIZ_LOC_ID. Once built it is never
     * rebuilt.
     */
    HashMap copyExtraObjMap = null;
    /**
     * Same data for the DR system, built separately because inHash carries OBJ_SYS_LOC_TYPE D when
     * its query runs.
     */
    HashMap copyExtraDRObjMap = null;

    protected HashMap getSelecedCopyObjects(final String sysLocType) throws Exception {
        // For type M the query runs only on the first call. For a type other than M or D the
        // method returns the main cache as it stands, which stays null until an M call has filled
        // it.
        if ("M".equals(sysLocType) && copyExtraObjMap == null) {
            copyExtraObjMap = new HashMap();
            final BuildObjectLocDAO buildObjLocDAO = new BuildObjectLocDAO(historyDAO.getDBAssistant());
            final CacheResultSet rs = buildObjLocDAO.findSelectedObjsByDeployId(inHash);
            // DBHelper.split turns the result into a map from each BIZ_LOC_ID to its rows.
            DBHelper.split(copyExtraObjMap, rs, "BIZ_LOC_ID");
        } else if ("D".equals(sysLocType)) {
            if (copyExtraDRObjMap != null) {
                return copyExtraDRObjMap;
            }
            copyExtraDRObjMap = new HashMap();
            final BuildObjectLocDAO buildObjLocDAO = new BuildObjectLocDAO(historyDAO.getDBAssistant());
            final CacheResultSet rs = buildObjLocDAO.findSelectedObjsByDeployId(inHash);
            DBHelper.split(copyExtraDRObjMap, rs, "BIZ_LOC_ID");
            return copyExtraDRObjMap;
        }
        return copyExtraObjMap;
    }

    protected CacheResultSet getRunTimeCopyObjects() throws Exception {
        final ObjCopyRun objCopyRun = getObjCopyRun();
        CacheResultSet copyObjList = null;
        // Starts from empty sets that have the build-source columns. copyCrs collects build rows
        // and discardCrs collects discard rows for the current group.
        CacheResultSet copyCrs = DBHelper.copyOnlyFieldName(getBuildSources());
        final CacheResultSet discardCrs = DBHelper.copyOnlyFieldName(copyCrs);
        copyCrs.initRow();
        final HashMap copyExtraObjMap = getSelecedCopyObjects((String) inHash.get("OBJ_SYS_LOC_TYPE"));
        CacheResultSet tempCrs = null;
        CacheResultSet rs = null;
        // Walks the current group in list order. Only locations that have selected objects
        // contribute, and their build and discard rows are added only under that condition.
        for (final Object bizLocId : BIZ_LOC_ID_LIST) {
            if (copyExtraObjMap.containsKey(bizLocId)) {
                tempCrs = (CacheResultSet) copyExtraObjMap.get(bizLocId);
                tempCrs.initRow();
                if (rs == null) {
                    // The first location's cached set is used as the accumulator itself, so later
                    // addAll calls grow that map entry.
                    rs = (CacheResultSet) copyExtraObjMap.get(bizLocId);
                } else {
                    rs.addAll(tempCrs);
                }
                if (buildSrcMap.containsKey(bizLocId)) {
                    tempCrs = (CacheResultSet) buildSrcMap.get(bizLocId);
                    tempCrs.initRow();
                    if (copyCrs == null) {
                        copyCrs = new CacheResultSet(tempCrs);
                    } else {
                        copyCrs.addAll(tempCrs);
                    }
                }
                if (discardSrcMap.containsKey(bizLocId)) {
                    CacheResultSet dtempCrs = (CacheResultSet) discardSrcMap.get(bizLocId);
                    dtempCrs.initRow();
                    // Only the first row of a location is read for DISCARD_REMOVE_YN. If it is
                    // "Y", all of that location's discard rows are added; otherwise none are.
                    if (dtempCrs.next() && "Y".equals(dtempCrs.getString("DISCARD_REMOVE_YN"))) {
                        dtempCrs.initRow();
                        discardCrs.addAll(dtempCrs);
                    }
                }
            }
        }
        // The repository fetch runs only when objects were selected and there is at least one
        // build or discard row; in every other case the method returns null.
        if (rs != null && (copyCrs.getRowCount() > 0 || discardCrs.getRowCount() > 0)) {
            DefaultFileLogger.appendLog(String.format("Task [%s] is started. [DEPLOY_ID=%s]", "GET OBJECTS", deployId));
            copyObjList = objCopyRun.getFileCopyToRepoForDeploy(this.deployId, rs, copyCrs, discardCrs);
            DefaultFileLogger.appendLog(String.format("Task [%s] was done. [DEPLOY_ID=%s]", "GET OBJECTS", deployId));
        }
        return copyObjList;
    }

    protected CacheResultSet getRunTimeCopyObjectsForApply() throws Exception {
        // Unlike getRunTimeCopyObjects, this uses the apply query, a new ObjCopyRun with no parent
        // set, and the full build and discard source lists rather than the current group's rows.
        final BuildObjectLocDAO buildObjLocDAO = new BuildObjectLocDAO(historyDAO.getDBAssistant());
        final ObjCopyRun objCopyRun = new ObjCopyRun(getLogger(), deployManager, backupManager, resourceMgr,
                historyDAO, inHash);
        final CacheResultSet rs = buildObjLocDAO.findSelectedObjsByDeployIdForApply(inHash);
        final CacheResultSet copyObjList = objCopyRun.getFileCopyToRepoForDeploy(this.deployId, rs,
                getBuildSources(), getDiscardSources());
        return copyObjList;
    }

    /**
     * BIZ_LOC_ID to discard rows. It stays null when start skips the discard branch, and
     * deleteSource then returns at once.
     */
    HashMap discardSourcesMapList = null;
    /**
     * BIZ_LOC_ID to copy rows, built in start and read per group by copySource.
     */
    HashMap copySourcesMapList = null;
    ModuleCopyRun moduleCopyRun;

    protected void start() throws Exception {
        try {
            // STATUS C is set before the snapshot is taken, so the snapshot given to every
            // startLog call and to the result insert carries C. Later changes to inHash do not
            // reach it.
            inHash.put("STATUS", "C");
            final HashMap newHashMap = new HashMap();
            newHashMap.putAll(inHash);

            final DeployDAO deployDAO = new DeployDAO(deployResultDAO.getDBAssistant());
            // The deploy row is updated and a result row inserted before the duplicate check. A
            // failed check therefore still leaves records, which fail then updates to F.
            deployDAO.updateResult(inHash);
            deployResultDAO.insert(newHashMap);

            // The check runs before getBuildSourceScript, so a conflicting deploy fails before any
            // source or script is loaded.
            checkDupAndDeployUpperVersion();

            // 1. 초기화
            getBuildSourceScript();

            // Copy-source logs are written only when there are build sources.
            if (!buildSrcMap.isEmpty()
                    || ("Y".equals(inHash.get("IS_ROLLBACK")) && !discardSrcMap.isEmpty() == true)) {
                // DECIDE BEFORE_BUILD_COMPLETED_SCRIPT
                startBuildLog("BUILD", this.beforeScriptList, newHashMap);

                // DECIDE COMPLETED_SCRIPT
                copySourcesMapList = new LinkedHashMap();
                DBHelper.split(copySourcesMapList, getCopySources(), "BIZ_LOC_ID");
                getSrcCopyRun().startLog(newHashMap, getCopySources());

                // DECIDE AFTER_BUILD_COMPLETED_SCRIPT
                startBuildLog("BUILD", this.afterScriptList, newHashMap);
            }
            // Discard logs are written only for a non-rollback run that has sources with CHG_TYPE
            // D.
            if (!"Y".equals(inHash.get("IS_ROLLBACK")) && !discardSrcMap.isEmpty()) {
                // 삭제된 애들을 처리 할 스크립트
                startDiscardBuildLog("DISCARD", this.beforeDiscardScriptList, newHashMap);
                discardSourcesMapList = new LinkedHashMap();
                DBHelper.split(discardSourcesMapList, getDiscardSources(), "BIZ_LOC_ID");
                getSrcCopyRun().startLog(newHashMap, getDiscardSources());

                // 삭제된 애들을 처리 할 스크립트
                startDiscardBuildLog("DISCARD", this.afterDiscardScriptList, newHashMap);
            }

            // DECIDE BEFORE_MODULE_MAKE_COMPLETED_SCRIPT
            getScriptRun().startLog("MODULE_MAKE", newHashMap, getMakeModules());

            // DECIDE COMPLETED_SCRIPT
            getModuleCopyRun().startLog(newHashMap, getCopyModules());

            // DECIDE BEFORE_BUILD_COMPLETED_SCRIPT
            getScriptRun().startLog("MODULE_BEFORE", newHashMap, getDeployScriptModules(true));

            // DECIDE COMPLETED_SCRIPT
            getScriptRun().startLog("MODULE_DEPLOY", newHashMap, getDeployScriptModules(false));

            // DECIDE BEFORE_BUILD_COMPLETED_SCRIPT
            if (!buildSrcMap.isEmpty()) {
                // Complete-script logs need build sources, because each script is paired with its
                // location's build rows.
                startBuildLog("BEFORE_COMPLETE", this.beforeCompleteScriptList, newHashMap);
                // DECIDE AFTER_BUILD_COMPLETED_SCRIPT
                startBuildLog("AFTER_COMPLETE", this.afterCompleteScriptList, newHashMap);
            }
            if (!"Y".equals(inHash.get("IS_ROLLBACK")) && !discardSrcMap.isEmpty()) {
                // DECIDE AFTER_BUILD_COMPLETED_SCRIPT
                startDiscardBuildLog("AFT_DISCARD_COMPLETE", this.afterDiscardCompleteScriptList, newHashMap);
            }

            DefaultFileLogger.appendLog(String.format("Task [%s] was done. [DEPLOY_ID=%s]", "START", deployId));
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    protected void startApply() throws Exception {
        try {
            final HashMap newHashMap = new HashMap();
            newHashMap.putAll(inHash);

            // Keys are DEPLOY_UNIT_ID, so this relies on buildSrcMapDeployUnit, which
            // getBuildSourceScript builds only for grouped runs.
            startBuildLogByDeployUnit("BEFORE_APPLY", this.beforeApplyScriptList, newHashMap);

            // DECIDE AFTER_BUILD_COMPLETED_SCRIPT
            startBuildLogByDeployUnit("AFTER_APPLY", this.afterApplyScriptList, newHashMap);
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    protected void startBuildLog(String scriptKununBuild, HashMap scriptMap, HashMap newHashMap) throws Exception {
        CacheResultSet resRs = null;
        CacheResultSet scriptRs = null;
        // Goes through every location that has scripts, in the map's insertion order. A location
        // with scripts but no build sources writes no log.
        for (final Iterator it = scriptMap.keySet().iterator(); it.hasNext();) {
            final Object bizLocId = it.next();
            scriptRs = (CacheResultSet) scriptMap.get(bizLocId);
            scriptRs.initRow();
            resRs = getBuildSources(bizLocId);
            if (resRs != null) {
                getScriptRun().startBuildLog(scriptKununBuild, newHashMap, scriptRs, resRs);
            }
        }
    }

    /**
     * Same pairing as startBuildLog, but scripts and sources are matched by DEPLOY_UNIT_ID instead
     * of BIZ_LOC_ID.
     */
    protected void startBuildLogByDeployUnit(String scriptKununBuild, HashMap scriptMap, HashMap newHashMap)
            throws Exception {
        CacheResultSet resRs = null;
        CacheResultSet scriptRs = null;
        for (final Iterator it = scriptMap.keySet().iterator(); it.hasNext();) {
            final Object deployUnitId = it.next();
            scriptRs = (CacheResultSet) scriptMap.get(deployUnitId);
            scriptRs.initRow();
            resRs = getBuildSourcesByDeployUnitId(deployUnitId);
            if (resRs != null) {
                getScriptRun().startBuildLog(scriptKununBuild, newHashMap, scriptRs, resRs);
            }
        }
    }

    /**
     * Pairs each location's scripts with its discard sources instead of its build sources.
     */
    protected void startDiscardBuildLog(String scriptKununBuild, HashMap scriptMap, HashMap newHashMap)
            throws Exception {
        CacheResultSet resRs = null;
        CacheResultSet scriptRs = null;
        for (final Iterator it = scriptMap.keySet().iterator(); it.hasNext();) {
            final Object bizLocId = it.next();
            scriptRs = (CacheResultSet) scriptMap.get(bizLocId);
            scriptRs.initRow();
            resRs = getDiscardSources(bizLocId);
            if (resRs != null) {
                getScriptRun().startBuildLog(scriptKununBuild, newHashMap, scriptRs, resRs);
            }
        }
    }

    private void executeBuildScript(HashMap scriptMap) throws Exception {
        CacheResultSet resRs = null;
        CacheResultSet scriptRs = null;

        // Only the current group's locations are visited, in BIZ_LOC_ID_LIST order rather than in
        // the script map's order.
        for (final Object bizLocId : BIZ_LOC_ID_LIST) {
            if (scriptMap.containsKey(bizLocId)) {
                scriptRs = (CacheResultSet) scriptMap.get(bizLocId);

                // 빌드배포시 미리 서버에 복사된 화일을 배포 할 경우 기존 배포전후 스크립트 구동된것에 대한
                // 처리 여부를 고려함.
                setSkippedForDistinctScript(scriptRs);

                scriptRs.initRow();
                resRs = getBuildSources(bizLocId);
                // Scripts for a location that has no build rows are neither run nor recorded.
                if (resRs != null && resRs.getRowCount() > 0) {
                    DefaultFileLogger.appendLog(String.format("Task [%s] is started. BIZ_LOC_ID=[%s] [DEPLOY_ID=%s]",
                            getCurrentStep(), bizLocId, deployId));
                    // The script rows are passed with their SKIPPED values, which
                    // setSkippedForDistinctScript may have changed just before.
                    getScriptRun().run("BUILD", null, scriptRs, resRs);
                    DefaultFileLogger.appendLog(String.format("Task [%s] was done. BIZ_LOC_ID=[%s] [DEPLOY_ID=%s]",
                            getCurrentStep(), bizLocId, deployId));

                    // 실행된 distinct 스크립트를 히스토리에 기록한다.
                    addSkippedForDistinctScript(scriptRs);
                }
            }
        }
    }

    /**
     * 빌드배포시 미리 서버에 복사된 화일을 배포 할 경우 기존 배포전후 스크립트 구동된것에 대한
     * 처리 여부를 고려함.
     * 
     * @param scriptRs 배포 전후 스크립트 쓰기 가능한 CacheResultSet
     */
    private void setSkippedForDistinctScript(final CacheResultSet scriptRs) throws Exception {
        // Applies only to grouped runs. Standalone runs have no parent, so their script rows are
        // left unchanged.
        if (this.parent != null) {
            scriptRs.initRow();

            while (scriptRs.next()) {
                // A script marked DISTINCT_YN = Y that the parent reports as already run gets
                // SKIPPED = Y. Other rows keep the SKIPPED value they were loaded with.
                if ("Y".equals(scriptRs.getString("DISTINCT_YN"))
                        && parent.checkAlreadyRunDistinctScript(inHash, scriptRs)) {
                    scriptRs.setObject("SKIPPED", "Y");
                }
            }
        }
    }

    /**
     * 빌드배포시 미리 서버에 복사된 화일을 배포 할 경우 기존 배포전후 스크립트 구동된것에 대한
     * 처리 여부를 고려함.
     * 
     * @param scriptRs 배포 전후 스크립트 쓰기 가능한 CacheResultSet
     */
    private void addSkippedForDistinctScript(final CacheResultSet scriptRs) throws Exception {
        if (this.parent != null) {
            scriptRs.initRow();

            while (scriptRs.next()) {
                // Records only distinct scripts whose SKIPPED is "N". A row marked "Y" before the
                // run is not recorded a second time. For example, if two group members share a
                // distinct script and the parent reports it as run when the second member checks,
                // the second member marks it Y and adds no history for it.
                if ("Y".equals(scriptRs.getString("DISTINCT_YN")) && "N".equals(scriptRs.getString("SKIPPED"))) {
                    parent.addDistinctScriptHist(inHash, scriptRs);
                }
            }
        }
    }

    private void executeDiscardScript(HashMap discardScriptMap) throws Exception {
        CacheResultSet resRs = null;
        CacheResultSet scriptRs = null;
        // Same steps as executeBuildScript, but paired with discard sources and run with type
        // DISCARD.
        for (final Object bizLocId : BIZ_LOC_ID_LIST) {
            if (discardScriptMap.containsKey(bizLocId)) {
                scriptRs = (CacheResultSet) discardScriptMap.get(bizLocId);

                // 빌드배포시 미리 서버에 복사된 화일을 배포 할 경우 기존 배포전후 스크립트 구동된것에 대한
                // 처리 여부를 고려함.
                setSkippedForDistinctScript(scriptRs);

                scriptRs.initRow();
                resRs = getDiscardSources(bizLocId);
                if (resRs != null && resRs.getRowCount() > 0) {
                    DefaultFileLogger
                            .appendLog(String.format("Task [%s] is started. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
                    getScriptRun().run("DISCARD", null, scriptRs, resRs);
                    DefaultFileLogger
                            .appendLog(String.format("Task [%s] was done. [DEPLOY_ID=%s]", getCurrentStep(), deployId));

                    // 실행된 distinct 스크립트를 히스토리에 기록한다.
                    addSkippedForDistinctScript(scriptRs);
                }
            }
        }
    }

    protected ModuleCopyRun getModuleCopyRun() {
        // Created on first use with the shared inHash and this run set as parent. Later steps
        // reuse the same instance.
        if (moduleCopyRun == null) {
            moduleCopyRun = new ModuleCopyRun(getLogger(), deployManager, backupManager, resourceMgr, historyDAO,
                    inHash);
            moduleCopyRun.setParent(this);
        }
        return moduleCopyRun;
    }

    protected void copyModule() throws Exception {
        try {
            final ModuleCopyRun moduleCopyRun = getModuleCopyRun();
            // The cached list holds every module row with a MODULE_PATH for the whole deploy, so
            // each group iteration passes the same full list.
            final CacheResultSet copyObjList = getCopyModules();
            getLogger().println(4,
                    loggerPreFix + "--------------------------------------------------------------------");
            if (copyObjList != null && copyObjList.getRowCount() > 0) {
                getLogger().println(4, loggerPreFix + "* MODULE COPY");
                DefaultFileLogger
                        .appendLog(String.format("Task [%s] is started. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
                moduleCopyRun.run(copyObjList);
                DefaultFileLogger
                        .appendLog(String.format("Task [%s] was done. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
            } else {
                getLogger().println(4, loggerPreFix + "* THERE IS A NO MODULE TO COPY AT REMOTE SERVER");
            }
            getLogger().println(4,
                    loggerPreFix + "--------------------------------------------------------------------");
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    /**
     * Object list for the system type currently set in OBJ_SYS_LOC_TYPE. copyObject clears it
     * between the main and DR passes so the next call rebuilds it.
     */
    CacheResultSet copyObjList = null;

    ObjCopyRun objCopyRun;

    CacheResultSet makeModuleList;
    CacheResultSet deployModuleLocList;
    CacheResultSet copyModuleRs;

    CacheResultSet deployScriptModuleRs;
    CacheResultSet deployBeforeScriptModuleRs;

    CacheResultSet copyFileList;
    CacheResultSet discardFileList;

    /**
     * BIZ_LOC_ID to build-source rows, with IS_NEW already computed.
     */
    HashMap buildSrcMap;
    /**
     * DEPLOY_UNIT_ID to build-source rows, built only when groupId is set.
     */
    HashMap buildSrcMapDeployUnit;
    /**
     * BIZ_LOC_ID to build-source rows with CHG_TYPE D. It stays empty for a rollback, and every
     * discard step tests it for emptiness.
     */
    HashMap discardSrcMap;

    SrcCopyRun srcCopyRun;
    /**
     * JOB_GROUP codes from the AFTER_IM_JOB_GROUP code list. Hook rows in these groups are moved
     * from the plain before/after lists into the complete lists.
     */
    HashSet afterCompleteJobList;

    /**
     * 오브젝트 복사 리스트를 생성, DR 복사와 공동으로 사용을 위해 프로퍼티 등록
     * 
     * @return
     * @throws Exception
     */
    protected CacheResultSet getCopyObjects() throws Exception {
        if (copyObjList == null) {
            // The extra deploy location list is read for every type except D, so the DR list
            // consists of run-time objects only.
            if (!"D".equals((String) inHash.get("OBJ_SYS_LOC_TYPE"))) {
                copyObjList = deployManager.findExtraDeployLocList(deployResMapDAO, inHash);
            }
            final CacheResultSet runTimeObjList = getRunTimeCopyObjects();
            // With no extra locations the run-time list is used alone, and it may be null.
            // Otherwise the run-time rows are appended to the extra list.
            if (copyObjList == null || copyObjList.getRowCount() == 0) {
                copyObjList = runTimeObjList;
            } else if (runTimeObjList != null) {
                copyObjList.addAll(runTimeObjList);
            }
        } else {
            copyObjList.initRow();
        }
        return copyObjList;
    }

    protected CacheResultSet getCopyObjectsForApply() throws Exception {
        // Uses a local variable that starts as null, so every call queries again and the field
        // cache is not used.
        CacheResultSet copyObjList = null;
        if (copyObjList == null) {
            final CacheResultSet runTimeObjList = getRunTimeCopyObjectsForApply();
            copyObjList = runTimeObjList;
        } else {
            copyObjList.initRow();
        }
        return copyObjList;
    }

    protected ObjCopyRun getObjCopyRun() {
        if (objCopyRun == null) {
            // Created on first use and reused for both the main and DR passes, sharing inHash with
            // the other helpers.
            objCopyRun = new ObjCopyRun(getLogger(), deployManager, backupManager, resourceMgr, historyDAO, inHash);
            objCopyRun.setParent(this);
        }
        return objCopyRun;
    }

    protected void copyObject() throws Exception {
        try {
            final HashMap newHashMap = new HashMap();
            newHashMap.putAll(inHash);

            // 1. 복사 오브젝트 리스트 생성
            this.inHash.put("OBJ_SYS_LOC_TYPE", "M"); // main system 에 배포
            CacheResultSet copyObjList = getCopyObjects();

            // 2.복사 오브젝트 Run 생성
            final ObjCopyRun objCopyRun = getObjCopyRun();
            CacheResultSet removeObjList = null;

            getLogger().println(4,
                    loggerPreFix + "--------------------------------------------------------------------");
            if (copyObjList != null && copyObjList.getRowCount() > 0) {
                // Called before any copy so that automatic execution paths are known for the
                // listed objects.
                objCopyRun.initAuthPath(copyObjList); // auto exec 처리를 위해
                // 삭제 리스트
                if (!"Y".equals(inHash.get("IS_ROLLBACK"))) {
                    // A rollback deletes nothing. Otherwise the rows with CHG_TYPE D become the
                    // delete list, which the DR pass below reuses.
                    removeObjList = DBHelper.filter(copyObjList, "CHG_TYPE", "D");
                }

                // 3.로그 시작 쓰기
                copyObjList.initRow(); // 초기화
                getObjCopyRun().startLog(newHashMap, copyObjList);
                if (removeObjList != null) {
                    removeObjList.initRow(); // 초기화
                    getObjCopyRun().startLog(newHashMap, removeObjList);
                }

                getLogger().println(4, loggerPreFix + "* OBJECT COPY to SYS_LOC_TYPE=M");
                if (copyObjList != null && copyObjList.getRowCount() > 0) {
                    DefaultFileLogger.appendLog(
                            String.format("Task [%s] is started. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
                    // Copies run before deletes on the main system.
                    objCopyRun.run(copyObjList);
                    DefaultFileLogger.appendLog(
                            String.format("Task [%s] was done. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
                }

                if (removeObjList != null && removeObjList.getRowCount() > 0) {
                    getLogger().println(4, loggerPreFix + "* OBJECT DELETE to SYS_LOC_TYPE=M");
                    DefaultFileLogger.appendLog(
                            String.format("Task [%s] is started. [DEPLOY_ID=%s]", "DELETE OBJECTS", deployId));
                    objCopyRun.runDelete(removeObjList);
                    DefaultFileLogger
                            .appendLog(String.format("Task [%s] was done. [DEPLOY_ID=%s]", "DELETE OBJECTS", deployId));
                }

            } else {
                getLogger().println(4,
                        loggerPreFix + "* THERE IS A NO FILE TO COPY AT REMOTE SERVER SYS_LOC_TYPE=MAIN");
            }
            getLogger().println(4,
                    loggerPreFix + "--------------------------------------------------------------------");

            // 나. DR SITE가 존재할경우 생성 한다...
            try {
                // 4.복사 오브젝트 리스트 변경
                this.copyObjList = null;
                // Clearing the cache and switching the type makes getCopyObjects rebuild the list
                // for DR. When the main list was empty, removeObjList is still null, so DR deletes
                // nothing.
                this.inHash.put("OBJ_SYS_LOC_TYPE", "D"); // DR system 에 배포
                copyObjList = getCopyObjects();

                getLogger().println(4,
                        loggerPreFix + "--------------------------------------------------------------------");
                if (copyObjList != null && copyObjList.getRowCount() > 0) {
                    // 6.로그 시작 쓰기
                    copyObjList.initRow(); // 초기화
                    getObjCopyRun().startLog(newHashMap, copyObjList);
                    if (removeObjList != null) {
                        removeObjList.initRow(); // 초기화
                        getObjCopyRun().startLog(newHashMap, removeObjList);
                    }

                    if (copyObjList != null && copyObjList.getRowCount() > 0) {
                        getLogger().println(4, loggerPreFix + "* OBJECT COPY to SYS_LOC_TYPE=DR");
                        DefaultFileLogger.appendLog(
                                String.format("Task [%s] is started. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
                        objCopyRun.run(copyObjList);
                        DefaultFileLogger.appendLog(
                                String.format("Task [%s] was done. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
                    }

                    if (removeObjList != null && removeObjList.getRowCount() > 0) {
                        getLogger().println(4, loggerPreFix + "* OBJECT DELETE to SYS_LOC_TYPE=DR");
                        DefaultFileLogger.appendLog(
                                String.format("Task [%s] is started. [DEPLOY_ID=%s]", "DELETE OBJECTS", deployId));
                        objCopyRun.runDelete(removeObjList);
                        DefaultFileLogger.appendLog(
                                String.format("Task [%s] was done. [DEPLOY_ID=%s]", "DELETE OBJECTS", deployId));
                    }
                } else {
                    getLogger().println(4,
                            loggerPreFix + "* THERE IS A NO FILE TO COPY AT REMOTE SERVER SYS_LOC_TYPE=DR");
                }
                getLogger().println(4,
                        loggerPreFix + "--------------------------------------------------------------------");
                // 복사 오브젝트 리스트 초기화

                this.copyObjList = null;
            } catch (Exception inE) {
                ExceptionHandler.handleException(inE);
                getLogger().println(4, loggerPreFix + "* Error occur but I Will skip to DR Deploy...");
            }
        } catch (OutOfMemoryError inE) {
            // OutOfMemoryError is wrapped as a message-only Exception for a grouped run, like the
            // other failures, and rethrown unchanged for a standalone one.
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, new Exception(inE.getMessage()));
            } else {
                throw inE;
            }
        } catch (IOException inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        } finally {
            // The type key is removed on every exit so that later queries do not see a stale
            // OBJ_SYS_LOC_TYPE.
            inHash.remove("OBJ_SYS_LOC_TYPE");
        }
    }

    /**
     * Apply를 위해 Build판정에 따른 빌드 복사
     * 
     * @throws Exception
     */
    protected void copyObjectForApply() throws Exception {
        try {
            // 1. 로그 시작
            final HashMap newHashMap = new HashMap();
            newHashMap.putAll(inHash);

            // 2. 복사 오브젝트 리스트 생성
            final CacheResultSet copyObjList = getCopyObjectsForApply();

            // The start log is written before the list is checked for rows, so it runs even when
            // the list is empty.
            getObjCopyRun().startLog(newHashMap, copyObjList);

            // 3. 복사 오브젝트 Run 생성
            final ObjCopyRun objCopyRun = getObjCopyRun();
            getLogger().println(4,
                    loggerPreFix + "--------------------------------------------------------------------");
            if (copyObjList != null && copyObjList.getRowCount() > 0) {
                getLogger().println(4, loggerPreFix + "* OBJECT COPY");
                objCopyRun.initAuthPath(copyObjList); // auto exec 처리를 위해
                DefaultFileLogger
                        .appendLog(String.format("Task [%s] is started. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
                objCopyRun.run(copyObjList);
                DefaultFileLogger
                        .appendLog(String.format("Task [%s] was done. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
            } else {
                getLogger().println(4, loggerPreFix + "* THERE IS A NO FILE TO COPY AT REMOTE SERVER");
            }
            getLogger().println(4,
                    loggerPreFix + "--------------------------------------------------------------------");
        } catch (OutOfMemoryError inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, new Exception(inE.getMessage()));
            } else {
                throw inE;
            }
        } catch (IOException inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    protected CacheResultSet getMakeModules() throws Exception {
        // Queried once; later calls rewind the cached list and return it.
        if (makeModuleList == null) {
            final IModuleMgr moduleMgr = CFAppInit.getModuleMgr();
            makeModuleList = moduleMgr.findSelectedMakeLocByDeployId(deployResMapDAO, inHash);
        } else {
            makeModuleList.initRow();
        }
        return makeModuleList;
    }

    protected void getDeployModules() throws Exception {
        final IModuleMgr moduleMgr = CFAppInit.getModuleMgr();
        // One query provides both the module-script list and the module-copy list.
        deployModuleLocList = moduleMgr.findModuleDeployListByDeployId(deployResMapDAO, inHash);

        // ALL_SCRIPT_ID, MODULE_PATH 필드 기준으로 스크립트 실행 대상 리스트와 실제 모듈 복사 대상 리스트로 분리함.
        CacheResultSet rs = deployModuleLocList;
        deployScriptModuleRs = DBHelper.copyOnlyFieldName(rs);
        copyModuleRs = DBHelper.copyOnlyFieldName(rs);
        // A row with a non-null ALL_SCRIPT_ID and a non-null MODULE_PATH goes into both lists. A
        // row with neither goes into neither.
        while (rs.next()) {
            if (rs.getObject("ALL_SCRIPT_ID") != null) {
                deployScriptModuleRs.addRow(rs.getObjectArr());
            }
            if (rs.getObject("MODULE_PATH") != null) {
                copyModuleRs.addRow(rs.getObjectArr());
            }
        }
        // 모듈 배포 전 스크립트 대상 조회
        rs = moduleMgr.findModuleDeployBeforeListByDeployId(deployResMapDAO, inHash);

        deployBeforeScriptModuleRs = DBHelper.copyOnlyFieldName(rs);

        while (rs.next()) {
            if (rs.getObject("ALL_SCRIPT_ID") != null) {
                deployBeforeScriptModuleRs.addRow(rs.getObjectArr());
            }
        }
    }

    protected CacheResultSet getCopyModules() throws Exception {
        // getDeployModules reruns both queries and replaces all three lists, not only the copy
        // list.
        if (copyModuleRs == null) {
            getDeployModules();
        }
        copyModuleRs.initRow();
        return copyModuleRs;
    }

    protected CacheResultSet getDeployScriptModules(final boolean isBefore) throws Exception {
        // If either script list is missing, all three lists are reloaded together.
        if (deployScriptModuleRs == null || deployBeforeScriptModuleRs == null) {
            getDeployModules();
        }
        if (isBefore) {
            deployBeforeScriptModuleRs.initRow();
            return deployBeforeScriptModuleRs;
        } else {
            deployScriptModuleRs.initRow();
            return deployScriptModuleRs;
        }
    }

    /**
     * 모듈 컴파일 실행 스크립트 처리
     * 
     * @throws Exception
     */
    protected void executeModuleMakeScript() throws Exception {
        try {
            final CacheResultSet makeLocList = getMakeModules();
            if (makeLocList.getRowCount() > 0) {
                DefaultFileLogger
                        .appendLog(String.format("Task [%s] is started. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
                getScriptRun().run("MODULE_MAKE", makeLocList);
                DefaultFileLogger
                        .appendLog(String.format("Task [%s] was done. [DEPLOY_ID=%s]", getCurrentStep(), deployId));
            }
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    protected void calcNewResourceYN(final CacheResultSet crs) throws Exception {
        boolean init = true;
        // Resources listed by ResourceVersionViewManager as never deployed. Every row is tested
        // against this list.
        final List deployVirginResList = ResourceVersionViewManager.getInstance()
                .findVirginDeployResList(deployResultDAO.getDBAssistant(), inHash);
        // With MAJOR_VERSION_UP_YN not set to Y, a row is new only when its RES_ID is in that
        // list.
        if (!"Y".equals(CodeServiceUtil.findCode("CF_OPTIONS", "MAJOR_VERSION_UP_YN"))) {
            while (crs.next()) {
                if (init) {
                    init = false;
                    // PROJECT_NO is copied into inHash from the first row only. An empty result
                    // leaves inHash without it.
                    inHash.put("PROJECT_NO", crs.getObject("PROJECT_NO"));
                }
                if (deployVirginResList.contains(crs.getObject("RES_ID"))) {
                    crs.setObject("IS_NEW", "Y");
                }
            }
        } else {

            while (crs.next()) {
                if (init) {
                    init = false;
                    inHash.put("PROJECT_NO", crs.getObject("PROJECT_NO"));
                }

                // With major version-up on, a VERSION_ID of "0" marks the row new. A null
                // VERSION_ID falls back to the never-deployed list. Any other version, such as 3,
                // leaves IS_NEW unchanged even if the resource is in that list.
                if (crs.getObject("VERSION_ID") != null && "0".equals(crs.getObject("VERSION_ID").toString())) {
                    crs.setObject("IS_NEW", "Y");
                } else if (crs.getObject("VERSION_ID") == null && deployVirginResList.contains(crs.getObject("RES_ID"))) {
                    crs.setObject("IS_NEW", "Y");
                }
            }
        }

        // Rewinds the set so that callers can iterate it from the first row.
        crs.initRow();
    }

    /**
     * 복사 대상 소스 리스트를 조회하고 신규 리소스 여부(IS_NEW)를 계산하여 리턴
     * 
     * @return
     * @throws Exception
     */
    protected CacheResultSet getCopySources() throws Exception {
        if (copyFileList == null) {

            final HashMap params = new HashMap();
            // The CON1 fragment in the shared join query leaves out rows whose CHG_TYPE is D or R.
            params.put("CON1", " AND F1.CHG_TYPE NOT IN ('D','R') ");
            final String queryKey = "cf.deploy.DeployResMapDAO.deployResources.join";
            this.copyFileList = deployResMapDAO.executeQuery(queryKey,
                    QueryService.getInstance().getSQL(queryKey, params), this.inHash);
            // IS_NEW is computed only on the first load; cached reloads keep the marks set then.
            calcNewResourceYN(copyFileList);
        } else {
            copyFileList.initRow();
        }
        return copyFileList;
    }

    protected CacheResultSet getDiscardSources() throws Exception {
        if (discardFileList == null) {
            final HashMap params = new HashMap();
            // Same join query limited to CHG_TYPE D. Unlike copy sources, these rows get no IS_NEW
            // calculation.
            params.put("CON1", " AND F1.CHG_TYPE='D' ");
            final String queryKey = "cf.deploy.DeployResMapDAO.deployResources.join";
            this.discardFileList = deployResMapDAO.executeQuery(queryKey,
                    QueryService.getInstance().getSQL(queryKey, params), this.inHash);

        } else {
            discardFileList.initRow();
        }
        return discardFileList;
    }

    protected CacheResultSet getBuildSources(final Object bizLocId) throws Exception {
        // Returns null when the location has no build sources; callers test for null before using
        // the result.
        final CacheResultSet result = (CacheResultSet) buildSrcMap.get(bizLocId);
        if (result != null) {
            result.initRow();
        }
        return result;
    }

    protected CacheResultSet getBuildSourcesByDeployUnitId(final Object deployUnitId) throws Exception {
        final CacheResultSet result = (CacheResultSet) buildSrcMapDeployUnit.get(deployUnitId);
        if (result != null) {
            result.initRow();
        }
        return result;
    }

    protected CacheResultSet getDiscardSources(final Object bizLocId) throws Exception {
        final CacheResultSet result = (CacheResultSet) discardSrcMap.get(bizLocId);
        if (result != null) {
            result.initRow();
        }
        return result;
    }

    protected CacheResultSet getBuildSources() throws Exception {
        // Every caller shares this one cursor, and each call rewinds it. Code that is iterating
        // the set must not call this method in the middle of its loop.
        if (buildSourceRs != null) {
            buildSourceRs.initRow();
        } else {
            buildSourceRs = deployResMapDAO.executeQuery("cf.deploy.DeployResMapDAO.buildResources", inHash);
            calcNewResourceYN(buildSourceRs);
        }
        return buildSourceRs;
    }

    protected SrcCopyRun getSrcCopyRun() {
        if (srcCopyRun == null) {
            srcCopyRun = new SrcCopyRun(getLogger(), deployManager, backupManager, resourceMgr, historyDAO, inHash);
            // Marks the helper's events as coming from a deploy rather than from another source.
            srcCopyRun.setEventFrom(SrcCopyRun.FROM_DEPLOY);
            srcCopyRun.setParent(this);
        }
        return srcCopyRun;
    }

    protected void copySource() throws Exception {
        try {
            final SrcCopyRun srcCopyRun = getSrcCopyRun();
            getLogger().println(4,
                    loggerPreFix + "--------------------------------------------------------------------");

            for (final Object bizLocId : BIZ_LOC_ID_LIST) {
                // Only the current group's locations are copied. A null map, left when start
                // skipped the copy branch, copies nothing.
                if (copySourcesMapList != null && copySourcesMapList.containsKey(bizLocId)) {
                    final CacheResultSet copyFileList = (CacheResultSet) copySourcesMapList.get(bizLocId);
                    if (copyFileList != null && copyFileList.getRowCount() > 0) {
                        // srcCopyRun receives a new CacheResultSet built from the cached rows, not
                        // the cached set itself.
                        final CacheResultSet copyFileList1 = new CacheResultSet(copyFileList);
                        DefaultFileLogger.appendLog(
                                String.format("Task [%s] is started. BIZ_LOC_ID=[%s] [DEPLOY_ID=%s]", getCurrentStep(),
                                        bizLocId, deployId));
                        srcCopyRun.run(copyFileList1);
                        DefaultFileLogger.appendLog(
                                String.format("Task [%s] was done. BIZ_LOC_ID=[%s] [DEPLOY_ID=%s]", getCurrentStep(),
                                        bizLocId, deployId));
                    } else {
                        getLogger().println(4, loggerPreFix + "* THERE IS A NO FILE TO COPY AT REMOTE SERVER");
                    }
                }
            }
            getLogger().println(4,
                    loggerPreFix + "--------------------------------------------------------------------");
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    protected void deleteSource() throws Exception {
        try {
            // A null map means start found nothing to discard, or the run is a rollback.
            if (discardSourcesMapList == null) {
                return;
            }
            final SrcCopyRun srcCopyRun = getSrcCopyRun();
            getLogger().println(4,
                    loggerPreFix + "--------------------------------------------------------------------");

            for (final Object bizLocId : BIZ_LOC_ID_LIST) {
                if (discardSourcesMapList.containsKey(bizLocId)) {
                    final CacheResultSet discardFileList = (CacheResultSet) discardSourcesMapList.get(bizLocId);
                    if (discardFileList != null && discardFileList.getRowCount() > 0) {
                        final CacheResultSet discardFileList1 = new CacheResultSet(discardFileList);
                        DefaultFileLogger.appendLog(String.format("Task [%s] is started. [DEPLOY_ID=%s]",
                                getCurrentStep(), deployId));
                        srcCopyRun.runDelete(discardFileList1);
                        DefaultFileLogger.appendLog(String.format("Task [%s] was done. [DEPLOY_ID=%s]",
                                getCurrentStep(), deployId));
                    } else {
                        getLogger().println(4, loggerPreFix + "* THERE IS A NO FILE TO DELETE AT REMOTE SERVER");
                    }
                }
            }
            getLogger().println(4,
                    loggerPreFix + "--------------------------------------------------------------------");
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    protected void executeAfterScript() throws Exception {
        try {
            executeBuildScript(afterScriptList);
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    protected void executeDisacardAfterScript() throws Exception {
        try {
            executeDiscardScript(this.afterDiscardScriptList);
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    protected void success() throws Exception {
        try {
            // The result record is written before the apply date, so a failure in updateApplyDt
            // arrives after result "S" has been written.
            onEndRealBuildDeploy("S", "");
            updateApplyDt();
            DefaultFileLogger.appendLog(
                    String.format("Deploy was finished with success and updated DB. [DEPLOY_ID=%s]", deployId));
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    protected void updateApplyDt() throws Exception {
        final HashMap newHash = new HashMap();
        // APPLY_DT is the deploy's start time, not its end time. IS_ROLLBACK is always sent as "N"
        // here.
        newHash.put("APPLY_DT", this.startDate);
        newHash.put("DEPLOY_ID", this.deployId);
        newHash.put("IS_ROLLBACK", "N");
        newHash.put("SYS_TYPE", inHash.get("SYS_TYPE"));
        newHash.put("INST_ID", instId);
        deployResultDAO.updateApplyByDeployId(newHash);
        // CHANGE_REASON_CODE is added after the apply update, so only the discard update and the
        // history save receive it.
        newHash.put("CHANGE_REASON_CODE", "9000");
        deployResultDAO.updateDiscardByDeployId(newHash);
        // Version-view history is saved from the full copy list (CHG_TYPE not D or R) and the full
        // discard list (CHG_TYPE D).
        ResourceVersionViewManager.getInstance().saveResourceVersionViewDeployedHist(deployResultDAO.getDBAssistant(),
                newHash, getCopySources(), getDiscardSources());
    }

    protected void onEndRealBuildDeploy(final String F_S, final String errMsg) throws Exception {
        // The result codes written in this class are S, F and T. Each of them sets STATUS A, and
        // both the deploy row and the result row are updated from inHash.
        final String endDate = DateHelper.currentTime("yyyyMMddHHmmss");
        inHash.put("END_DT", endDate);
        inHash.put("RESULT", F_S);
        inHash.put("RESULT_MESSAGE", errMsg);
        inHash.put("STATUS", "A");

        final DeployDAO deployDAO = new DeployDAO(deployResultDAO.getDBAssistant());
        deployDAO.updateResult(inHash);
        deployResultDAO.update(inHash);

        getLogger().println(4, loggerPreFix + "DEPLOY BATCH END");
    }

    private void fail(final String errMsg) throws Exception {
        onEndRealBuildDeploy("F", errMsg);
    }

    /**
     * Hook called after init and before start, and empty here. An exception thrown from it reaches
     * errorHandle and is recorded as a failure before start ever writes STATUS C.
     */
    protected void checkRunnable() throws Exception {
    }

    protected void checkDupAndDeployUpperVersion() throws Exception {
        try {
            // When the USE_DEPLOY_LOCK code is missing, evl supplies "Y", so the checks run. Any
            // other explicit value turns both checks off.
            if (!"Y".equals(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "USE_DEPLOY_LOCK"), "Y"))) {
                return;
            }

            // A non-null message means another deploy holds the same resources, and the text of
            // that message is attached to the exception.
            String msg = DuplicationDeployChecker.check(deployResultDAO.getDBAssistant(), inHash);

            if (msg != null) {
                throw new Exception("Same resource deploying by other." + msg);
            }

            // A rollback skips the upper-version check.
            if (!"Y".equals(inHash.get("IS_ROLLBACK"))) {
                msg = ResourceVersionViewManager.getInstance().existDeployedUpperVersion(deployResultDAO.getDBAssistant(),
                        inHash, false);
                if (msg != null) {
                    throw new Exception("Exist deployed upper version." + msg);
                }
            }
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    protected Logger getLogger() {
        // Depends on deployManager, so it can be used only after init.
        return deployManager.getLogger();
    }

    protected ScriptRun getScriptRun() throws Exception {
        if (scriptRun == null) {
            // Created on first use with the shared inHash and history DAO, and reused by every
            // script step.
            scriptRun = new ScriptRun(inHash, historyDAO);
            scriptRun.setParent(this);
        }
        return scriptRun;
    }

    protected void init(final BigDecimal instId, final BigDecimal deployId, final BigDecimal userId,
            final String sysType) throws Exception {
        // A standalone run has no DBAssistant from a parent and no group id.
        init(null, null, instId, deployId, userId, sysType);
    }

    /**
     * Set only by initMerge; it stays null for a standalone run.
     */
    MultiBuildDeployRun parent = null;

    HashMap beforeScriptList;
    HashMap afterScriptList;
    HashMap beforeDiscardScriptList;
    HashMap afterDiscardScriptList;
    HashMap afterCompleteScriptList;
    HashMap afterDiscardCompleteScriptList;

    HashMap beforeCompleteScriptList;
    HashMap beforeApplyScriptList;
    HashMap afterApplyScriptList;

    CacheResultSet buildSourceRs;
    CacheResultSet afterCompleteScriptRs;
    CacheResultSet afterDiscardCompleteScriptRs;
    CacheResultSet beforeCompleteScriptRs;
    CacheResultSet beforeApplyScriptRs;
    CacheResultSet afterApplyScriptRs;

    /**
     * BIZ_LOC_GRP_CD to the list of its BIZ_LOC_IDs, in order of first appearance in the build
     * sources.
     */
    HashMap bizLocGrpCdMap;
    /**
     * Holds one "<group>_DEPLOY_PASS_ERR" entry per group, defaulting to "N".
     */
    HashMap bizLocGrpCdOptionMap;

    /**
     * Stores the parent group run, then initializes with the given DBAssistant and group id so
     * that this member's DAOs use that DBAssistant.
     */
    protected void initMerge(MultiBuildDeployRun parent, DBAssistant inDBA, final BigDecimal groupId, final BigDecimal instId,
            final BigDecimal deployId, final BigDecimal userId, final String sysType) throws Exception {
        try {
            this.parent = parent;
            init(inDBA, groupId, instId, deployId, userId, sysType);
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    /**
     * Creates a new inHash on every call, so no keys from an earlier run remain.
     */
    protected void init(DBAssistant inDBA, final BigDecimal groupId, final BigDecimal instId, final BigDecimal deployId,
            final BigDecimal userId, final String sysType) throws Exception {
        inHash = new HashMap();
        this.startDate = DateHelper.currentTime("yyyyMMddHHmmss");

        inHash.put("START_DT", this.startDate);
        inHash.put("DEPLOY_ID", deployId);
        inHash.put("USER_ID", userId);
        inHash.put("SYS_TYPE", sysType);
        inHash.put("INST_ID", instId);
        if (groupId == null) {
            // A standalone run opens its own log file under the build result root for this deploy
            // id, with startDate appended to the path and a name of the form
            // "<deployId>_<startDate>".
            ThreadContext.put("ID", Thread.currentThread().getName() + "_" + Thread.currentThread().getId());
            DefaultFileLogger.createLogger(
                    PathHelper.findBuildAllResultRoot(false, String.valueOf(deployId)) + this.startDate,
                    deployId + "_" + this.startDate);
        } else {
            // A grouped run only records GROUP_ID and does not create a logger, leaving logging to
            // the parent.
            inHash.put("GROUP_ID", groupId);
            this.groupId = groupId;
        }
        this.deployId = deployId;
        this.instId = instId;
        this.userId = userId;

        this.buildManager = new BuildManager();
        this.deployManager = new DeployManager();

        // Without a DBAssistant the result-map DAO is created by its no-argument constructor. The
        // history and result DAOs always share the result-map DAO's DBAssistant.
        if(inDBA == null) {
            this.deployResMapDAO = new DeployResMapDAO();
        }else {
            this.deployResMapDAO = new DeployResMapDAO(inDBA);
        }
        this.historyDAO = new DeployHistoryDAO(deployResMapDAO.getDBAssistant());
        this.deployResultDAO = new DeployResultDAO(deployResMapDAO.getDBAssistant());
        this.backupManager = new BackUpManager();
        this.resourceMgr = new ResourceManager();

        final HashMap[] jobGroupBuild = CodeServiceUtil.findCodeList("AFTER_IM_JOB_GROUP");
        this.afterCompleteJobList = new HashSet();
        // Blank codes are skipped, so an empty or missing code list leaves every hook row in the
        // plain lists.
        if (jobGroupBuild != null && jobGroupBuild.length > 0) {
            for (int i = 0; i < jobGroupBuild.length; i++) {
                final String jobGroupCd = (String) jobGroupBuild[i].get("CODE");
                if (!StringHelper.isNull(jobGroupCd)) {
                    this.afterCompleteJobList.add(jobGroupCd);
                }
            }
        }

        DefaultFileLogger.appendLog(String.format("Task [%s] was done. [DEPLOY_ID=%s]",
                "INITIALIZE", this.deployId));
    }

    protected void executeBeforeScript() throws Exception {
        try {
            // Runs the before hooks left after APPLY and complete rows were removed.
            executeBuildScript(beforeScriptList);
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    protected void executeDiscardBeforeScript() throws Exception {
        try {
            // Runs the before-hook rows whose JOB_GROUP is DISCARD.
            executeDiscardScript(beforeDiscardScriptList);
        } catch (Exception inE) {
            if (groupId != null) {
                throw new MultiBuildDeployRunException(instId, deployId, inE);
            } else {
                throw inE;
            }
        }
    }

    /**
     * 어플리케이션 반영 전 스크립트 리스트를 리턴
     * 
     * @return
     */
    public HashMap getBeforeApplyScriptList() {
        // Filled by getBuildSourceScript; it is null until start has run.
        return beforeApplyScriptList;
    }

    /**
     * 어플리케이션 반영 후 스크립트 리스트를 리턴
     * 
     * @return
     */
    public HashMap getAfterApplyScriptList() {
        return afterApplyScriptList;
    }

    /**
     * 배포 스크립트를 초기화 한다...
     * 
     * @throws Exception
     */
    protected void getBuildSourceScript() throws Exception {
        // The maps built here are read by start, execute and every script step, so start must call
        // this before any of them is used.
        final boolean isRollback = "Y".equals(inHash.get("IS_ROLLBACK"));
        CacheResultSet drs = null;

        beforeScriptList = new LinkedHashMap();
        // The IS_BEFORE and IS_SELECT query parameters stay in inHash afterwards; after this
        // method IS_BEFORE is left at "N".
        inHash.put("IS_BEFORE", "Y");
        inHash.put("IS_SELECT", "Y");

        CacheResultSet rs = deployManager.findDeployHookByIsBefore(deployResMapDAO, inHash);

        // These empty sets have the hook columns and collect the rows that are moved out of rs
        // below.
        beforeCompleteScriptRs = DBHelper.copyOnlyFieldName(rs);
        beforeCompleteScriptList = new LinkedHashMap();

        beforeApplyScriptRs = DBHelper.copyOnlyFieldName(rs);
        beforeApplyScriptList = new LinkedHashMap();

        // APPLY rows move to the apply set, rows whose JOB_GROUP is in afterCompleteJobList move
        // to the before-complete set, and every other row stays in rs. For example, rows APPLY, X
        // and a listed group leave only X in rs. The loop ends when next() returns false or an
        // exception leaves it; the catch swallows any exception, and rows already moved stay
        // moved.
        if (rs.next()) {
            try {
                // removeRow 이후에는 다음 행으로 이동하지 않고 현재 위치에서 다시 검사한다
                while (true) {
                    if ("APPLY".equals(rs.getString("JOB_GROUP"))) {
                        beforeApplyScriptRs.addRow(rs.getObjectArr());
                        rs.removeRow();
                        continue;
                    }
                    if (!afterCompleteJobList.contains(rs.getString("JOB_GROUP"))) {
                        if (!rs.next()) {
                            break;
                        }
                    } else {
                        // rs에서 제거하면서 beforeCompleteScriptRs로 이동
                        beforeCompleteScriptRs.addRow(rs.getObjectArr());
                        rs.removeRow();
                    }
                }
            } catch (Exception inE) {
                // 순회 중 발생한 예외는 무시한다
            }

            DBHelper.split(beforeCompleteScriptList, beforeCompleteScriptRs, "BIZ_LOC_ID");
            // Apply scripts are keyed by DEPLOY_UNIT_ID, while complete scripts are keyed by
            // BIZ_LOC_ID.
            DBHelper.split(beforeApplyScriptList, beforeApplyScriptRs, "DEPLOY_UNIT_ID");
        }

        rs.initRow();
        beforeDiscardScriptList = new LinkedHashMap();
        // The plain before list is split afterwards from every row left in rs, so the discard list
        // is not subtracted from it.
        drs = DBHelper.filter(rs, "JOB_GROUP", "DISCARD");
        DBHelper.split(beforeDiscardScriptList, drs, "BIZ_LOC_ID");

        rs.initRow();
        DBHelper.split(beforeScriptList, rs, "BIZ_LOC_ID");

        afterScriptList = new LinkedHashMap();
        // 2) FOR COMPLETE SCRIPT
        inHash.put("IS_BEFORE", "N");
        inHash.put("IS_SELECT", "Y");
        rs = deployManager.findDeployHookByIsBefore(deployResMapDAO, inHash);

        afterCompleteScriptRs = DBHelper.copyOnlyFieldName(rs);
        afterCompleteScriptList = new LinkedHashMap();

        afterDiscardCompleteScriptRs = DBHelper.copyOnlyFieldName(rs);
        afterDiscardCompleteScriptList = new LinkedHashMap();

        afterApplyScriptRs = DBHelper.copyOnlyFieldName(rs);
        afterApplyScriptList = new LinkedHashMap();

        // Same moving rules for the after hooks. Among moved rows, a DISCARD_APPLY group goes to
        // the discard-complete set and every other moved group to the complete set.
        if (rs.next()) {
            try {
                // removeRow 이후에는 다음 행으로 이동하지 않고 현재 위치에서 다시 검사한다
                while (true) {
                    if ("APPLY".equals(rs.getString("JOB_GROUP"))) {
                        afterApplyScriptRs.addRow(rs.getObjectArr());
                        rs.removeRow();
                        continue;
                    }
                    if (!afterCompleteJobList.contains(rs.getString("JOB_GROUP"))) {
                        if (!rs.next()) {
                            break;
                        }
                    } else {
                        if ("DISCARD_APPLY".equals(rs.getString("JOB_GROUP"))) {
                            afterDiscardCompleteScriptRs.addRow(rs.getObjectArr());
                        } else {
                            afterCompleteScriptRs.addRow(rs.getObjectArr());
                        }
                        rs.removeRow();
                    }
                }
            } catch (Exception inE) {
                // 순회 중 발생한 예외는 무시한다
            }
            DBHelper.split(afterCompleteScriptList, afterCompleteScriptRs, "BIZ_LOC_ID");
            // For a rollback the discard-complete map stays empty, so AFTER_DISCARD_COPY_OBJECTS
            // finds no scripts.
            if (!isRollback) {
                DBHelper.split(afterDiscardCompleteScriptList, afterDiscardCompleteScriptRs, "BIZ_LOC_ID");
            }
            DBHelper.split(afterApplyScriptList, afterApplyScriptRs, "DEPLOY_UNIT_ID");
        }
        afterDiscardScriptList = new LinkedHashMap();
        drs = DBHelper.filter(rs, "JOB_GROUP", "DISCARD");
        drs.initRow();
        DBHelper.split(afterDiscardScriptList, drs, "BIZ_LOC_ID");

        rs.initRow();
        DBHelper.split(afterScriptList, rs, "BIZ_LOC_ID");
        buildSrcMap = new LinkedHashMap();
        // Loads the build sources and their IS_NEW marks before setBizLocGrpCdMap reads them.
        getBuildSources();
        setBizLocGrpCdMap();
        discardSrcMap = new LinkedHashMap();

        // Only a non-rollback run fills discardSrcMap, with the build rows whose CHG_TYPE is D.
        if (!isRollback) {
            getBuildSources();
            drs = DBHelper.filter(buildSourceRs, "CHG_TYPE", "D");
            DBHelper.split(discardSrcMap, drs, "BIZ_LOC_ID");
        }
        // Rewinds the shared cursor so that the split reads every row.
        getBuildSources();

        DBHelper.split(buildSrcMap, buildSourceRs, "BIZ_LOC_ID");

        // The DEPLOY_UNIT_ID map is built only for grouped runs; startApply depends on it.
        if (groupId != null) {
            buildSrcMapDeployUnit = new LinkedHashMap();
            getBuildSources();
            DBHelper.split(buildSrcMapDeployUnit, buildSourceRs, "DEPLOY_UNIT_ID");
        }
    }

    public HashMap getBizLocGrpCdMap() throws Exception {
        // Filled in getBuildSourceScript; it is null until start has run.
        return bizLocGrpCdMap;
    }

    public HashMap getBizLocGrpCdOptionMap() throws Exception {
        return bizLocGrpCdOptionMap;
    }

    protected void setBizLocGrpCdMap() throws Exception {
        bizLocGrpCdMap = new LinkedHashMap();
        bizLocGrpCdOptionMap = new HashMap();
        // Reads every build row. For example, rows (G1,L1,Y), (G1,L2,null), (G2,L3,null) and
        // (G1,L1,…) give G1:[L1,L2] with option Y and G2:[L3] with option N.
        getBuildSources();
        for (; buildSourceRs.next();) {
            String key = buildSourceRs.getString("BIZ_LOC_GRP_CD");
            // The option value is taken from the first row of each group only. A null value
            // becomes "N".
            if (bizLocGrpCdMap.get(key) == null) {
                bizLocGrpCdMap.put(key, new ArrayList());
                bizLocGrpCdOptionMap.put(key + "_" + "DEPLOY_PASS_ERR",
                        StringHelper.evl(buildSourceRs.getString("BIZ_LOC_GRP_PASS_ERR"), "N"));
            }
            List bizLocGrpList = (List) bizLocGrpCdMap.get(key);
            // Duplicate BIZ_LOC_IDs within a group are kept once, so each location runs once per
            // step.
            if (!bizLocGrpList.contains(buildSourceRs.getObject("BIZ_LOC_ID"))) {
                bizLocGrpList.add(buildSourceRs.getObject("BIZ_LOC_ID"));
            }
        }
    }

    public void setBizLocIdList(List inList) throws Exception {
        // Replaces the current group's location list used by every per-location step.
        BIZ_LOC_ID_LIST = inList;
    }

    public String getCurrentStep() {
        // A grouped run reports the parent's step name, so its log lines follow the parent's step
        // progress.
        if (groupId == null) {
            return currentStepName;
        } else {
            return parent.getCurrentStepName();
        }
    }

}
