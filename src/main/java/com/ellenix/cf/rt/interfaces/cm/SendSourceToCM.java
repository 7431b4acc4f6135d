/*
 * Sends repository source files to CM send locations and records the results. run() reads
 * unfinished transfer rows, groups consecutive rows that share a RES_ID, and passes each group to
 * sendByResId. sendByResId applies each location's include/exclude filters, copies or deletes
 * files, logs a result per location, and writes the group outcome on the group's first row.
 * sendByRepSendLocId instead pushes every matching resource of one send location and tallies
 * successes and failures in instance counters that getCountStatus reports. interrupt() sets a flag
 * that both loops check before each row, and connectors opened into globalMap are closed in
 * finally.
 */
package com.ellenix.cf.rt.interfaces.cm;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.resources.ResourceVersionViewManager;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.express.util.DateUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

public class SendSourceToCM {
    /**
     * Read by both transfer loops before each row. Once set, it is never cleared, so later calls
     * on the same instance stop at once.
     */
    boolean interrupted = false;
    
    /**
     * Only sendByRepSendLocId updates these counters, and they are never reset, so repeated calls
     * on one instance keep adding to them.
     */
    long successCnt = 0;
    long failCnt = 0;
    
    public void interrupt(){
        interrupted = true;
    }
    
    public void run(){
        CMTransferDAO dao = null;
        HashMap globalMap = null;
        try {
            dao = new CMTransferDAO();
            
            CacheResultSet rs = dao.getNotFinished();
            
            globalMap = new HashMap();
            FileTransfer trans = FileTransfer.getInstance();
            
            HashMap filterMap = new HashMap();
            
            ArrayList sameResList = new ArrayList();
            Object currentResId = "";
            // Grouping only works on adjacent rows. RES_ID sequence 5,5,7 sends group [5,5] when
            // the 7 is read, and [7] after the loop. Rows for 5 that are not adjacent would form
            // separate groups.
            while(rs.next() && !interrupted){
                HashMap map = (HashMap)rs.getMap();
                
                // The first row always starts a group, whatever the "" placeholder in
                // currentResId.
                if(sameResList.size() == 0 || currentResId.equals(rs.getObject("RES_ID"))){
                    sameResList.add(map);
                    currentResId = rs.getObject("RES_ID");
                } else {
                    try{
                        sendByResId(sameResList, filterMap, dao, globalMap, trans);
                    } catch (Exception ex){
                        ExceptionHandler.handleException(ex);
                    } finally {
                        // Cleared in finally, so a group that threw is not carried into the next
                        // one.
                        sameResList.clear();
                    }
                    
                    sameResList.add(map);
                    currentResId = rs.getObject("RES_ID");
                }
            }
            // Flushes the last group. This also runs after an interrupt, sending the partial group
            // collected so far.
            if(sameResList.size() > 0) {
                try{
                    sendByResId(sameResList, filterMap, dao, globalMap, trans);
                } catch (Exception ex){
                    ExceptionHandler.handleException(ex);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        } finally {
            DBHelper.release(dao);
            // globalMap is still null if the DAO or the query failed before it was created.
            ConnectorFactory.getInstance().allConnectorClose(globalMap);
        }
    }
    
    protected void sendByResId(ArrayList<HashMap> sameResList, HashMap filterMap, CMTransferDAO dao, HashMap globalMap, FileTransfer trans) throws Exception {
        boolean finalResIdSendResult = true;
        String finalErrorMessage = "";
        
        HashSet resIds = new HashSet();
        for(HashMap m : sameResList){
            // filterMap caches the filters per REP_SEND_LOC_ID for the whole run() call. The
            // lookup repeats whenever the cached INCLUDE list is null.
            ArrayList includeFilter = (ArrayList)filterMap.get(m.get("REP_SEND_LOC_ID") + "_INCLUDE");
            ArrayList excludeFilter = (ArrayList)filterMap.get(m.get("REP_SEND_LOC_ID") + "_EXCLUDE");
            
            if(includeFilter == null) {
                HashMap lFilterMap = CFAppInit.getRepositoryManager().findSendLocFilter(m);
                includeFilter = (ArrayList) lFilterMap.get("INCLUDE");
                excludeFilter = (ArrayList) lFilterMap.get("EXCLUDE");
                
                filterMap.put(m.get("REP_SEND_LOC_ID")    + "_INCLUDE", includeFilter);
                filterMap.put(m.get("REP_SEND_LOC_ID")    + "_EXCLUDE", excludeFilter);
            }
            
            // Keys are RES_ID_REP_SEND_LOC_ID. After a row for a pair succeeds or is filtered out,
            // later rows for that pair in the group are marked "K". A failed row adds no key, so
            // the next row for the same pair is tried.
            if(resIds.contains(m.get("RES_ID") + "_" + m.get("REP_SEND_LOC_ID"))) {
                skip(dao, m);
                continue;
            }
            
            
            BaseCommand command = null;
            try {
                if(FileManager.match((String)m.get("SPATH_SNAME"), includeFilter, excludeFilter, true)) {
                    boolean result = false;
                    String errMsg = "";
                    // An empty SOURCE_FILE means the remote file is deleted instead of copied.
                    if(StringHelper.isNull((String)m.get("SOURCE_FILE"))){
                        result = trans.deleteFile(globalMap, m);
                    } else {
                        command = trans.copyRepositorySrcToRemote(globalMap, m, (String)m.get("TARGET_FILE"));
                        if(command.isSuccess()){
                            result = true;
                        } else {
                            result = false;
                            errMsg = command.getErrorMessage();
                        }
                    }
                    
                    if(result){
                        inertLogByRepSendLocId(dao, "", "S", m);
                        resIds.add(m.get("RES_ID") + "_" + m.get("REP_SEND_LOC_ID"));
                    } else {
                        inertLogByRepSendLocId(dao, errMsg, "F", m);
                        finalResIdSendResult = false;
                        finalErrorMessage = errMsg;
                    }
                } else {
                    // A filtered-out row logs nothing, but it still blocks later rows for the same
                    // pair.
                    resIds.add(m.get("RES_ID") + "_" + m.get("REP_SEND_LOC_ID"));
                } 
            } catch (Exception ex) {
                // An exception counts as a failure for this row only; the loop goes on with the
                // next row.
                inertLogByRepSendLocId(dao, ex.getMessage(), "F", m);
                finalResIdSendResult = false;
                finalErrorMessage = ex.getMessage();
            }
        }
        
        // The group outcome is written only on its first row. If row two of three fails with "x",
        // the first row gets RESULT "F" and MESSAGE "x". With several failures, the last message
        // wins.
        if(finalResIdSendResult) {
            HashMap m = sameResList.get(0);
            success(dao, m);
        } else {
            HashMap m = sameResList.get(0);
            fail(dao, finalErrorMessage, m);
        }
    }
    
    /**
     * fail, success and skip differ only in RESULT ("F", "S", "K") and MESSAGE. Each stamps END_DT
     * and updates the row.
     */
    protected void fail(CMTransferDAO dao, String msg, HashMap param) throws Exception {
        param.put("RESULT", "F");
        param.put("MESSAGE", msg);
        param.put("END_DT", DateUtil.getCurrentTime());
        dao.updateResult(param);
    }
    
    protected void success(CMTransferDAO dao, HashMap param) throws Exception {
        param.put("RESULT", "S");
        param.put("MESSAGE", "");
        param.put("END_DT", DateUtil.getCurrentTime());
        dao.updateResult(param);
    }
    
    protected void skip(CMTransferDAO dao, HashMap param) throws Exception {
        param.put("RESULT", "K");
        param.put("MESSAGE", "");
        param.put("END_DT", DateUtil.getCurrentTime());
        dao.updateResult(param);
    }
    
    /**
     * Inserts a per-location log row, without END_DT.
     */
    protected void inertLogByRepSendLocId(CMTransferDAO dao, String msg, String result, HashMap param) throws Exception {
        param.put("RESULT", result);
        param.put("MESSAGE", msg);
        dao.insertResultByRepSendLocId(param);
    }
    
    /**
     * Stores the error with the batch's START_DT, not the row's own time.
     */
    protected void failBatch(CMTransferDAO dao, String msg, HashMap param, String startDt) throws Exception {
        param.put("START_DT", startDt);
        param.put("MESSAGE", msg);
        dao.insertBatchErr(param);
    }
    
    public void sendByRepSendLocId(HashMap inHash) throws Exception{
        CMTransferDAO dao = null;
        String startDt = (String) inHash.get("START_DT");
        HashMap globalMap = null;
        try {
            dao = new CMTransferDAO();
            // Filters are fetched once per call and used for every row.
            HashMap filterMap = CFAppInit.getRepositoryManager().findSendLocFilter(inHash);
            ArrayList includeFilter = (ArrayList) filterMap.get("INCLUDE");
            ArrayList excludeFilter = (ArrayList) filterMap.get("EXCLUDE");

            CacheResultSet rs = null;
            boolean useMajorVersionUp = "Y".equals(CodeServiceUtil.findCode("CF_OPTIONS", "MAJOR_VERSION_UP_YN"));
            String sendVersionType = StringHelper.evl(CodeServiceUtil.findCode("CM_INTERFACE", "SEND_VERSION_TYPE"), "MINOR");
            //Major Version 발행 기능을 사용하지 않으면서 전송 타입이 MAJOR인 경우 리소스 버젼 목록에서 전송 대상을 추출한다.
            if(!useMajorVersionUp && "MAJOR".equals(sendVersionType)){
                inHash.put("SYS_TYPE", "R");
                rs = ResourceVersionViewManager.getInstance().getResListByRepSendLocId(inHash);
            } else {
                rs = dao.getResListByRepSendLocId(inHash);
            }
            
            globalMap = new HashMap();
            FileTransfer trans = FileTransfer.getInstance();
            
            BaseCommand command = null;
            HashMap map = null;
            
            while(rs.next() && !interrupted){
                map = (HashMap)rs.getMap();
                
                try {
                    // Matching uses ORG_RES_PATH followed by RES_NAME.
                    if(FileManager.match((String)map.get("ORG_RES_PATH") + (String)map.get("RES_NAME"), includeFilter, excludeFilter, true)) {
                        command = null;
                        
                        //Major Version 발행 기능 사용중이면서 전송 타입이 MAJOR인 경우 DEV_VERSION_ID를 0으로 하여 전송한다.
                        if(useMajorVersionUp && "MAJOR".equals(sendVersionType)) {
                            //VERSION_ID가 0인 리소스는 전송하지 않는다.
                            if("0".equals(map.get("VERSION_ID").toString())) {
                                // Skipped rows with VERSION_ID 0 are counted neither as success
                                // nor as failure.
                                continue;
                            }
                            // DEV_VERSION_ID is forced to 0 before the copy.
                            map.put("DEV_VERSION_ID", new BigDecimal(0));
                        }
                        
                        command = trans.copyRepositorySrcToRemote(globalMap, map, rs.getString("TARGET_FILE"));
                        if(command.isSuccess())
                            successCnt++;
                        else {
                            // A failed command logs a batch error and adds to failCnt, and the
                            // loop keeps going.
                            failBatch(dao, command.getErrorMessage(), map, startDt);
                            failCnt++;
                        }
                    }
                } catch (Exception ex) {
                    failBatch(dao, ex.getMessage(), map, startDt);
                    failCnt++;
                }
            }
            
            // Counts are written into inHash on both the normal path and the exception path before
            // the exception is rethrown.
            inHash.put("SUCCESS_COUNT", new BigDecimal(successCnt));
            inHash.put("FAIL_COUNT", new BigDecimal(failCnt));
                        
        } catch (Exception ex) {
            inHash.put("SUCCESS_COUNT", new BigDecimal(successCnt));
            inHash.put("FAIL_COUNT", new BigDecimal(failCnt));
            throw ex;
        } finally {
            DBHelper.release(dao);
            ConnectorFactory.getInstance().allConnectorClose(globalMap);
        }
        
    }
    
    /**
     * Counts 3 successes and 1 failure give "S:3/F:1".
     */
    public String getCountStatus(){
        return "S:" + successCnt + "/F:" + failCnt;
    }
}
