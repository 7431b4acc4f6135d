/*
 * Copies or deletes deployment files on target servers row by row, backing up each target before
 * it is touched and recording per-file results in deploy history. run and runDelete walk a
 * CacheResultSet; for each row, backupOnebyOne may point the connection fields at a separate
 * backup server and calls backup, and the row then goes to copy or delete. Those pick an ICopy
 * class by MACHINE_TYPE and a staging, real or test method by SYS_TYPE. The shared inHash supplies
 * common fields such as DEPLOY_ID and START_DT to every row, and backupSet remembers which targets
 * were backed up so logHistory can set HAS_BACKUP. The first failing row stops the loop and raises
 * RunException.
 */
package com.ellenix.cf.rt.run.item;

import com.ellenix.cf.rt.build.BuildManager;
import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.deploy.backup.BackUpManager;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.run.RunException;
import com.ellenix.cf.rt.run.copy.ICopy;
import com.ellenix.cf.rt.run.copy.SrcCopy;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

public class SrcCopyRun extends AbstractRun {
    public final static String RCS_ID = "$Id: $";

    /**
     * Job-level values shared by all rows: commonFields are copied from it into each row map,
     * SYS_TYPE, IS_ROLLBACK, START_DT and DEPLOY_ID are read from it directly, and it is handed to
     * every ICopy through init.
     */
    HashMap inHash;
    BackUpManager backupManager;
    DeployManager deployManager;
    BuildManager buildMgr;
    DeployHistoryDAO historyDAO;
    IResourceManager resourceMgr;

    Logger logger;
    String loggerPreFix = "<DEPLOY> ";

    /**
     * Holds the last failure message, set from the ICopy error message when copy or delete gets a
     * failure code, or from the exception message in the run loops.
     */
    String errMsg;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public SrcCopyRun(Logger logger, DeployManager deployManager, BackUpManager backupManager,
                      IResourceManager resourceMgr, DeployHistoryDAO historyDAO, HashMap inHash) {
        this.inHash = inHash;
        this.backupManager = backupManager;
        this.resourceMgr = resourceMgr;
        this.deployManager = deployManager;
        this.historyDAO = historyDAO;
        this.logger = logger;
        // backupSet must exist before backup runs; it collects getBackupKey values for each target
        // whose backup succeeded.
        this.backupSet = new HashSet();

        buildMgr = new BuildManager();
    }

    /**
     * Event origin codes; eventFrom is passed to every ICopy through init, and SrcRollbackRun sets
     * FROM_ROLLBACK.
     */
    public static final int FROM_CHECKOUT 		   = 1;
    public static final int FROM_DEPLOY 		   = 2;
    public static final int FROM_CHECKIN 		   = 3;
    public static final int FROM_CHECKOUT_CANCEL   = 4;
    public static final int FROM_ROLLBACK 		   = 5;
    public static final int FROM_COPY 		   = 6;

    int eventFrom;
    public int getEventFrom() {
        return eventFrom;
    }

    public void setEventFrom(int eventFrom) {
        this.eventFrom = eventFrom;
    }

    /**
     * Inserts a start-log row for each copy target in rscRs. Each row is merged into the same
     * newInHash, so a key present in an earlier row but absent from a later one carries over into
     * the later insert.
     */
    public void startLog(HashMap newInHash, CacheResultSet rscRs) throws Exception {
        // start 기록..
        while (rscRs.next()) {
            Map info = rscRs.getMap();
            if (!isCopyTarget(info)) continue;

            newInHash.putAll(info);
            historyDAO.insertSrcCopyLog(newInHash);
        }
    }

    /**
     * Only DEPLOY_TYPE "O" is excluded from copy, delete and backup; any other value, including a
     * missing one, makes the row a target.
     */
    protected boolean isCopyTarget(Map info) throws Exception {
        if ("O".equals((String)info.get("DEPLOY_TYPE"))) return false;
        return true;
    }

    /**
     * A delete needs both a copy target and DISCARD_REMOVE_YN "Y"; SrcRollbackRun overrides this
     * with its own flag.
     */
    protected boolean isDeleteTarget(Map info) throws Exception {
        if (isCopyTarget(info) && "Y".equals((String)info.get("DISCARD_REMOVE_YN"))) return true;
        return false;
    }

    /**
     * prefix selects the connection, empty for the main target and "BACKUP_" for the backup
     * server; only an explicit "N" marks it inactive, so a missing flag counts as active.
     */
    protected boolean isActiveConnect(String prefix, Map info) throws Exception {
        if (info.get(prefix + "CONNECT_ACTIVE_YN") == null) return true;
        if ("N".equals(info.get(prefix + "CONNECT_ACTIVE_YN"))) return false;
        return true;
    }

    /**
     * Connection fields swapped by changeTargetToBackcup and restoreTarget; both methods do
     * nothing unless _OTHER_BACKUP is set on the row.
     */
    String[] backupFields = new String[] {"CONNECT_ID", "CONNECT_TYPE", "FTP_ID", "FTP_PASSWORD", "MACHINE_TYPE", "TARGET_IP", "TARGET_PORT", "TARGET_PATH"};
    protected void changeTargetToBackcup(HashMap inHash) throws Exception {
        if (inHash.get("_OTHER_BACKUP") == null) return;

        // Passes backupFields with the BACKUP_ and _ORIGIN_ prefixes to StringUtil.setCommonValue,
        // so the backup server's connection values can stand in for the target's; restoreTarget
        // must follow to undo the swap.
        StringUtil.setCommonValue(backupFields, inHash, inHash, "BACKUP_", "_ORIGIN_");
    }

    protected void restoreTarget(HashMap inHash) throws Exception {
        if (inHash.get("_OTHER_BACKUP") == null) return;

        StringUtil.setCommonValue(backupFields, inHash, inHash, "_ORIGIN_", null);
        // Removing the flag makes a repeated restoreTarget, or a later changeTargetToBackcup on
        // the same row, a no-op.
        inHash.remove("_OTHER_BACKUP");
    }

    /**
     * Copies each target row in order after initRow is called on the list. Every row goes to
     * backupOnebyOne first, which skips non-targets itself. A false result from copy breaks with
     * the generic message, since copy stores its detailed message in the errMsg field; an
     * exception instead writes F history for that row and its message becomes the RunException
     * text.
     */
    public void run(CacheResultSet copyFileList) throws Exception {
        HashMap deployHashMap = null;
        copyFileList.initRow();
        logger.println(4, loggerPreFix + "* START File Copy To Server At Deploy Id="+inHash.get("DEPLOY_ID"));

        boolean allCopySuccess = true;
        String errMsg = "Source Copy Fail";
        while(copyFileList.next()) {
            deployHashMap = (HashMap)copyFileList.getMap();
            backupOnebyOne(deployHashMap);

            if (!isCopyTarget(deployHashMap)) continue;

            try {
                StringUtil.setCommonValue(commonFields, inHash, deployHashMap);
                boolean copySuccess = copy(deployHashMap);

                if (!copySuccess) {
                    allCopySuccess = false;
                    break;
                }
            } catch(Exception e) {
                ExceptionHandler.handleException(e);
                logger.println(1, loggerPreFix+"* [FILE COPY TO SERVER RESULT]="+"F");
                logger.println(1, loggerPreFix+"* [FILE COPY TO SERVER FAIL CAUSE]="+e.getMessage());

                errMsg = e.getMessage();
                {
                    this.errMsg = e.getMessage();
                    logHistory(deployHashMap, "F", e.getMessage());
                }
                allCopySuccess = false;
                break;
            }
        }                     //while

        if (!allCopySuccess) {
            throw new RunException(errMsg);
        }
    }

    /**
     * Backs up one row before it changes. Non-targets and rows whose main connection is inactive
     * get no backup. When both BACKUP_TARGET_PATH and BACKUP_TARGET_IP are set, the backup goes to
     * that separate server through _OTHER_BACKUP, and it is skipped entirely if
     * BACKUP_CONNECT_ACTIVE_YN is "N".
     */
    private void backupOnebyOne(HashMap deployHashMap) throws Exception {
        if (!isCopyTarget(deployHashMap)) return;

        if (!isActiveConnect("", deployHashMap)) return;

        deployHashMap.put("START_DT", inHash.get("START_DT"));

        if (!StringHelper.isNull((String)deployHashMap.get("BACKUP_TARGET_PATH")) && !StringHelper.isNull((String)deployHashMap.get("BACKUP_TARGET_IP"))) {
            if (!isActiveConnect("BACKUP_", deployHashMap)) return;

            deployHashMap.put("_OTHER_BACKUP", "Y");
        }

        changeTargetToBackcup(deployHashMap);

        backup(deployHashMap);
    }

    /**
     * Same flow as run, but only rows passing isDeleteTarget are deleted; backupOnebyOne still
     * runs for every row, so a file is backed up before it is removed.
     */
    public void runDelete(CacheResultSet discardFileList) throws Exception {
        HashMap deployHashMap = null;
        discardFileList.initRow();
        logger.println(4, loggerPreFix + "* START File Delete To Server At Deploy Id="+inHash.get("DEPLOY_ID"));

        boolean allDeleteSuccess = true;
        String errMsg = "Source Delete Fail";
        while(discardFileList.next()) {
            deployHashMap = (HashMap)discardFileList.getMap();
            backupOnebyOne(deployHashMap);

            if (!isDeleteTarget(deployHashMap)) continue;

            try {
                StringUtil.setCommonValue(commonFields, inHash, deployHashMap);
                boolean deleteSuccess = delete(deployHashMap);
                if (!deleteSuccess) {
                    allDeleteSuccess = false;
                    break;
                }
            } catch(Exception e) {
                logger.println(1, loggerPreFix+"* [FILE DELETE TO SERVER RESULT]="+"F");
                logger.println(1, loggerPreFix+"* [FILE DELETE TO SERVER FAIL CAUSE]="+e.getMessage());

                errMsg = e.getMessage();
                {
                    this.errMsg = e.getMessage();
                    logHistory(deployHashMap, "F", e.getMessage());
                }

                allDeleteSuccess = false;
                break;
            }
        }

        if (!allDeleteSuccess) {
            throw new RunException(errMsg);
        }
    }

    /**
     * Deletes each delete-target row without taking a backup. When both backup path and IP are
     * present, the connection fields are swapped by changeTargetToBackcup before delete and
     * restored after it returns; unlike backupOnebyOne, BACKUP_CONNECT_ACTIVE_YN is not checked
     * here.
     */
    public void runDeleteForNew(CacheResultSet discardFileList) throws Exception {
        HashMap deployHashMap = null;
        discardFileList.initRow();
        logger.println(4, loggerPreFix + "* START New File Delete To Server At Deploy Id="+inHash.get("DEPLOY_ID"));

        boolean allDeleteSuccess = true;
        String errMsg = "Source Delete Fail";
        while(discardFileList.next()) {
            deployHashMap = (HashMap)discardFileList.getMap();

            if (!isDeleteTarget(deployHashMap)) continue;

            deployHashMap.put("START_DT", inHash.get("START_DT"));

            if (!StringHelper.isNull((String)deployHashMap.get("BACKUP_TARGET_PATH")) && !StringHelper.isNull((String)deployHashMap.get("BACKUP_TARGET_IP"))) {
                deployHashMap.put("_OTHER_BACKUP", "Y");
            }

            changeTargetToBackcup(deployHashMap);

            try {
                StringUtil.setCommonValue(commonFields, inHash, deployHashMap);
                boolean deleteSuccess = delete(deployHashMap, true);
                restoreTarget(deployHashMap);
                if (!deleteSuccess) {
                    allDeleteSuccess = false;
                    break;
                }
            } catch(Exception e) {
                logger.println(1, loggerPreFix+"* [FILE DELETE TO SERVER RESULT]="+"F");
                logger.println(1, loggerPreFix+"* [FILE DELETE TO SERVER FAIL CAUSE]="+e.getMessage());

                errMsg = e.getMessage();
                {
                    this.errMsg = e.getMessage();
                }

                allDeleteSuccess = false;
                break;
            }
        }

        if (!allDeleteSuccess) {
            throw new RunException(errMsg);
        }
    }

    /**
     * Copied from inHash into each row before backup, copy and delete, so history rows and ICopy
     * calls carry the job's ids and START_DT.
     */
    String[] commonFields = new String[]{"INST_ID", "DEPLOY_ID", "USER_ID", "SYS_TYPE", "START_DT", "LOGIN_ID"};

    HashSet backupSet;

    /**
     * Completes a row's history record: attaches the build log path when makeBuildLogFile returns
     * one, sets HAS_BACKUP from backupSet, then writes RESULT and RESULT_MESSAGE through
     * updateResult. This class passes S, F, or K for an inactive connection.
     */
    protected void logHistory(HashMap deployHashMap, String resultCode, String errMsg) throws Exception {
        String buildResultPath = buildMgr.makeBuildLogFile(deployHashMap);
        if (buildResultPath != null) deployHashMap.put("LOG_LOC", buildResultPath);

        // backup되었는지 확인해서.. result 기록 시 구분자 셋팅..
        if (hasBackUp(deployHashMap)) {
            deployHashMap.put("HAS_BACKUP", "Y");
        } else {
            deployHashMap.put("HAS_BACKUP", "N");
        }

        deployHashMap.put("RESULT", resultCode);
        deployHashMap.put("RESULT_MESSAGE", errMsg);
        updateResult(deployHashMap);
    }

    protected void updateResult(HashMap deployHashMap) throws Exception {
        historyDAO.finishResCopyLog(deployHashMap);
    }

    // 대상 파일을 백업하고, 성공하면 백업 키를 기록한다.
    protected void backup(HashMap deployHashMap) throws Exception {
        StringUtil.setCommonValue(commonFields, inHash, deployHashMap);

        ICopy srcCopy = getICopy(deployHashMap);
        boolean isOK = false;

        // Outside a rollback, rows with IS_NEW "Y" have nothing to back up, so they count as
        // backed up; when IS_ROLLBACK is "Y", new rows also go through srcCopy.backup.
        if (!"Y".equals(StringHelper.evl(inHash.get("IS_ROLLBACK"), "")) && "Y".equals(StringHelper.evl(deployHashMap.get("IS_NEW"), ""))) {
            // new version은 backup받지 않는다.
            isOK = true;
        } else {
            String originalTargetPath = (String)deployHashMap.get("TARGET_PATH");
            try {
                // TARGET_PATH is resolved against the row only for the backup call; finally puts
                // the raw path back so copy and getBackupKey see the unresolved value.
                String targetPath = PathHelper.getDynaPath(originalTargetPath, deployHashMap);
                deployHashMap.put("TARGET_PATH", targetPath);

                isOK = srcCopy.backup(deployHashMap);
            } catch (Exception e) {
                throw e;
            } finally {
                deployHashMap.put("TARGET_PATH", originalTargetPath);
            }
        }
        // restoreTarget runs whether or not the backup succeeded and before getBackupKey, so the
        // key is built from the restored row fields.
        restoreTarget(deployHashMap);

        if (isOK) {
            backupSet.add(getBackupKey(deployHashMap));
        }
    }

    private boolean hasBackUp(HashMap deployHashMap) throws Exception {
        return backupSet.contains(getBackupKey(deployHashMap));
    }

    /**
     * For TARGET_IP "h1", TARGET_PATH "/web" and RES_NAME "a.jsp" the key is "h1./web/a.jsp"; a
     * missing value appears as "null" through string concatenation.
     */
    protected String getBackupKey(HashMap deployHashMap) {
        return deployHashMap.get("TARGET_IP")+"."+deployHashMap.get("TARGET_PATH")+"/"+deployHashMap.get("RES_NAME");
    }

    protected boolean copy(HashMap deployHashMap) throws Exception {
        return copy(deployHashMap, true);
    }

    protected boolean delete(HashMap deployHashMap) throws Exception {
        return delete(deployHashMap, true);
    }

    /**
     * Runs one copy and records its outcome. An inactive connection skips the transfer and counts
     * as success with history code K. An ICopy result of 1 means success, -1 returns true without
     * logger output or history, and any other value is a failure whose ICopy message goes to
     * history and to the errMsg field. logHistory false lets copyOnly skip history.
     */
    protected boolean copy(HashMap deployHashMap, boolean logHistory) throws Exception {
        deployHashMap.put("RUN_START_DT", DateHelper.currentTime("yyyyMMddHHmmssSSS"));
        deployHashMap.put("RESULT", "");
        int copySuccess;
        ICopy srcCopy = null;
        boolean isActiveConnect = isActiveConnect("", deployHashMap);
        if (isActiveConnect) {
            srcCopy = getICopy(deployHashMap);

            copySuccess = copy(srcCopy, deployHashMap);

            if (copySuccess == -1) return true;
        } else {
            copySuccess = 1;
        }

        if (copySuccess == 1) {
            logger.println(4, loggerPreFix+"* [FILE COPY TO SERVER RESULT]="+"S");

            if (logHistory) {
                if (isActiveConnect) {
                    logHistory(deployHashMap, "S", "");
                } else {
                    logHistory(deployHashMap, "K", "Connection is inactive state by admin.");
                }
            }
        } else {
            logger.println(1, loggerPreFix+"* [File Copy To Server FAIL. CHECK REMOTE SERVER "+deployHashMap.get("TARGET_IP")+" 'S AGENT OR FTP CONNECTION INFORMATION]");

            if (logHistory) {
                logHistory(deployHashMap, "F", srcCopy.getErrMessage());
            }
            errMsg = srcCopy.getErrMessage();
        }
        return (copySuccess == 1)?true:false;
    }

    /**
     * Mirrors copy with the ICopy delete methods and the same result handling: 1 success, -1
     * success without history, anything else failure.
     */
    protected boolean delete(HashMap deployHashMap, boolean logHistory) throws Exception {
        deployHashMap.put("RUN_START_DT", DateHelper.currentTime("yyyyMMddHHmmssSSS"));
        deployHashMap.put("RESULT", "");
        int deleteSuccess;
        ICopy srcCopy = null;

        boolean isActiveConnect = isActiveConnect("", deployHashMap);
        if (isActiveConnect) {
            srcCopy = getICopy(deployHashMap);

            deleteSuccess = delete(srcCopy, deployHashMap);

            if (deleteSuccess == -1) return true;
        } else {
            deleteSuccess = 1;
        }

        if (deleteSuccess == 1) {
            logger.println(4, loggerPreFix+"* [FILE DELETE TO SERVER RESULT]="+"S");
            if (logHistory) {
                if (isActiveConnect) {
                    logHistory(deployHashMap, "S", "");
                } else {
                    logHistory(deployHashMap, "K", "Connection is inactive state by admin.");
                }
            }
        } else {
            logger.println(1, loggerPreFix+"* [File Delete To Server FAIL. CHECK REMOTE SERVER "+deployHashMap.get("TARGET_IP")+" 'S AGENT OR FTP CONNECTION INFORMATION]");
            if (logHistory) {
                logHistory(deployHashMap, "F", srcCopy.getErrMessage());
            }
            errMsg = srcCopy.getErrMessage();
        }
        return (deleteSuccess == 1)?true:false;
    }


    public boolean copyOnly(HashMap deployHashMap) throws Exception {
        // 이력 기록 없이 복사만 수행
        StringUtil.setCommonValue(commonFields, inHash, deployHashMap);
        return copy(deployHashMap, false);
    }

    // SYS_TYPE(S: staging, R: real, 그 외: test)에 따라 복사 수행
    protected int copy(ICopy srcCopy, HashMap deployHashMap) throws Exception {
        int copySuccess;
        if ("S".equals(inHash.get("SYS_TYPE"))) {
            copySuccess = srcCopy.copyAtStaging(deployHashMap);
        } else if ("R".equals(inHash.get("SYS_TYPE"))) {
            copySuccess = srcCopy.copyAtReal(deployHashMap);
        } else {
            copySuccess = srcCopy.copyAtTest(deployHashMap);
        }
        return copySuccess;
    }

    /**
     * Same SYS_TYPE dispatch as the copy variant, calling the delete methods.
     */
    protected int delete(ICopy srcCopy, HashMap deployHashMap) throws Exception {
        int copySuccess;
        if ("S".equals(inHash.get("SYS_TYPE"))) {
            copySuccess = srcCopy.deleteAtStaging(deployHashMap);
        } else if ("R".equals(inHash.get("SYS_TYPE"))) {
            copySuccess = srcCopy.deleteAtReal(deployHashMap);
        } else {
            copySuccess = srcCopy.deleteAtTest(deployHashMap);
        }
        return copySuccess;
    }

    /**
     * Looks up the class name in the CLASS_COPY code group under COPY_SRC_CLASS_ plus
     * MACHINE_TYPE, with SrcCopy's class name as the default; MACHINE_TYPE "U", for example, looks
     * up COPY_SRC_CLASS_U.
     */
    protected String getCopyClass(String machineType) {
        return CodeServiceUtil.findCode("CLASS_COPY", "COPY_SRC_CLASS_"+machineType, SrcCopy.class.getName());
    }

    /**
     * Creates a fresh ICopy on each call through reflection, so the class needs a public
     * no-argument constructor. init hands it the DAO, resource manager, inHash and eventFrom
     * before use, and backup, copy and delete each get their own instance.
     */
    private ICopy getICopy(HashMap deployHashMap) throws Exception {
        String className = getCopyClass((String)deployHashMap.get("MACHINE_TYPE"));

        ICopy obj = (ICopy)Class.forName(className).newInstance();
        obj.init(historyDAO, resourceMgr, inHash, eventFrom);

        return obj;
    }

    /**
     * Reads IS_NEW from the result set's current row; a missing value counts as not new.
     */
    boolean isNewVersion(CacheResultSet copyFileList) throws Exception {
        if ("Y".equals(StringHelper.evl(copyFileList.getString("IS_NEW"), ""))) return true;
        return false;
    }
}
