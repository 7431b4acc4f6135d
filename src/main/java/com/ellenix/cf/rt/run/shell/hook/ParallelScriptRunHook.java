/*
 * Runs a parent script's child scripts during a deploy, one group at a time, and reports the
 * combined result. init loads the child rows into scriptMap; runScript then walks the groups in
 * the map's order. Within each group it starts a ScriptRunTask for every row before joining any of
 * them. It records each child's result through AllScriptDAO.updateChildResult and writes the
 * joined console output and an overall S or F into the caller's map, which executeHook returns. A
 * failure in one group still lets the rest of that group be recorded, but no later group runs.
 */
package com.ellenix.cf.rt.run.shell.hook;

import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.IDeployHook;
import com.ellenix.cf.rt.run.shell.ScriptRunTask;
import com.ellenix.cf.rt.script.AllScriptDAO;
import com.ellenix.cf.rt.script.AllScriptParamDAO;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.express.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;

public class ParallelScriptRunHook implements IDeployHook {
    public static final String RCS_ID = "$Id: $";
    
    /**
     * Caller's map from executeHook. runScript reads USER_ID, DEPLOY_ID, INST_ID, ALL_SCRIPT_ID
     * and START_DT from it and writes BUILD_RESULT_CONSOLE and RESULT back into it.
     */
    HashMap inHash = null;
    DeployHistoryDAO historyDAO;
    private AllScriptParamDAO paramDAO;
    AllScriptDAO scriptDao;
    
    /**
     * Returns the parameter DAO built in init, which is null until executeHook has run; the hook
     * passes itself to every ScriptRunTask.
     */
    public AllScriptParamDAO getParamDAO() {
        return paramDAO;
    }
    
    /**
     * init must run before runScript, because runScript depends on scriptMap, scriptDao and inHash
     * being set.
     */
    @Override
    public HashMap executeHook(CommonDAO dao, HashMap inHash) throws Exception {
        this.init(dao, inHash);
        runScript();
        return inHash;
    }

    /**
     * DBHelper.split fills this map, and runScript reads every value back as a CacheResultSet. As
     * a LinkedHashMap it keeps insertion order, and that order is the order in which the groups
     * run.
     */
    LinkedHashMap scriptMap = new LinkedHashMap();
    private void init(CommonDAO dao, HashMap inHash) throws Exception {
        this.inHash = inHash;
        this.historyDAO = new DeployHistoryDAO(dao.getDBAssistant());
        // The parameter DAO is built on the history DAO's DBAssistant, while scriptDao below uses
        // the assistant of the CommonDAO passed in.
        this.paramDAO = new AllScriptParamDAO(this.historyDAO.getDBAssistant());
        this.scriptDao = new AllScriptDAO(dao.getDBAssistant());
        // The child-script rows for the parent in inHash are handed to split together with the
        // RUN_ORDER column name.
        DBHelper.split(this.scriptMap, scriptDao.getChildScriptListByParScriptId(inHash), "RUN_ORDER");
    }

    /**
     * Desc : 스크립트를 실행한다.
     * @return : void
     * @throws Exception
     */
    private void runScript() throws Exception {
        try{
            // The keys are copied into a list so the groups can be visited by index, in insertion
            // order.
            Iterator keys = scriptMap.keySet().iterator();
            ArrayList keyList = new ArrayList();
            while(keys.hasNext()){
                keyList.add(keys.next());
            }
            int keySize = keyList.size();
            // USER_ID and ALL_SCRIPT_ID must be present in inHash, since calling toString on a
            // missing value throws NullPointerException.
            String userId = inHash.get("USER_ID").toString();
            boolean isGo = true;
            // Starts as S and flips to F at the first failed task. If scriptMap is empty, no loop
            // runs, so RESULT stays S and the console text is empty.
            String finalResult = "S";
            StringBuffer sbf = new StringBuffer();
            String parAllScriptId = inHash.get("ALL_SCRIPT_ID").toString();
            String startDt = (String)inHash.get("START_DT");
            for(int i=0;i<keySize;i++){
                // Checked only at the start of each group, so a failure stops later groups but
                // never one that is already running.
                if(!isGo) break;
                CacheResultSet crs = (CacheResultSet)scriptMap.get(keyList.get(i));
                int size = crs.getRowCount();
                ScriptRunTask[] tasks = new ScriptRunTask[size];
                int index = 0;
                while(crs.next()){
                    HashMap m = (HashMap)crs.getMap();
                    m.put("USER_ID", userId);
                    m.put("DEPLOY_ID", inHash.get("DEPLOY_ID"));
                    m.put("INST_ID", inHash.get("INST_ID"));
                    // Each row gets its own start time, taken while the row's task is being built,
                    // in the pattern yyyyMMddHHmmssSSS.
                    m.put("RUN_START_DT", DateUtil.getCurrentTime("yyyyMMddHHmmssSSS"));
                    tasks[index] = new ScriptRunTask(this, m);
                    // The shell's parameter definitions are read for each task here, before any
                    // task of the group is started.
                    tasks[index++].getShell().getParamDef();
                }
                crs.close();
                // Every task of the group is started first and all are joined afterwards, so the
                // group's tasks overlap and the next group waits until the last one has finished.
                for(index = 0;index<size;index++){
                    tasks[index].start();
                }
                for(index = 0;index<size;index++){
                    tasks[index].join();
                }
                for(index = 0;index<size;index++){
                    HashMap m = tasks[index].getParam();
                    m.put("PAR_ALL_SCRIPT_ID", parAllScriptId);
                    m.put("START_DT", startDt);
                    // For example, with groups of two and three tasks where one of the first two
                    // fails, both results of the first group are still written, the second group
                    // never starts, and RESULT becomes F.
                    if(!tasks[index].isSuccess()){
                        finalResult = "F";
                        isGo = false;
                    }
                    // Output is appended in array order, which is the row order, not the order in
                    // which the tasks finished.
                    sbf.append(tasks[index].getOutput());
                    this.scriptDao.updateChildResult(m);
                }
                tasks = null;
            }
            inHash.put("BUILD_RESULT_CONSOLE", sbf.toString());
            inHash.put("RESULT", finalResult);
        } catch (Exception e) {
            // The exception is passed to ExceptionHandler and then rethrown, so the caller still
            // sees the failure and inHash keeps no RESULT.
            ExceptionHandler.handleException(e);
            throw e;
        }
    }

    /**
     * Always returns false, whatever the resource information is.
     */
    @Override
    public boolean isTarget(CommonDAO dao, HashMap rscInfo) throws Exception {
        return false;
    }
}
