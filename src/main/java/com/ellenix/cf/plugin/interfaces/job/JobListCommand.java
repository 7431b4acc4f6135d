/*
 * Answers a job-list request with a fixed set of five sample jobs built in memory. process reads
 * USER_ID from the request and passes it to getJobList, and the list of maps it gets back becomes
 * the success payload. Any exception is logged and reported as a failed result with no payload.
 */
package com.ellenix.cf.plugin.interfaces.job;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.util.DateHelper;

public class JobListCommand extends AbstractBaseCommand{
    public final static String RCS_ID="$Id: $";
    private static final long serialVersionUID = -6215364408665127693L;

    /**
     * The command takes no file: bytes passed in are discarded, and getFileSource always returns
     * null.
     */
    @Override
    public void setFileSource(byte[] source_file) {
    }

    @Override
    public byte[] getFileSource() {
        return null;
    }
    
    /**
     * 
     * <pre>
     * 작업업무 정보 를 불러온다 
     * </pre>
     *
     */
    public void process() {
        List list = null;
        
        try{
            String userId = (String) getValue("USER_ID");
            list = getJobList(userId, null);
            setResult(true,"Success", list);
            
        }catch(Exception e){
            ExceptionHandler.handleException(e);
            setResult(false,ExceptionHandler.getErrorMessage4Front(e, ""),null);
        }
    }
    
    /**
     * Builds five rows numbered 1 to 5. For example, i=0 gives JOB_ID "1", JOB_NAME "JOB_NAME_1"
     * and JOB_DESC "JOB_DESC_1". Every row is OPEN with an empty INST_ID.
     */
    private List getJobList(String userId, String instId) throws Exception {
        List result = new ArrayList();
        HashMap m = null; 
        for(int i = 0; i < 5; i++) {
            m = new HashMap();
            m.put("JOB_ID", String.valueOf(i+1));
            m.put("JOB_NAME", "JOB_NAME_"+String.valueOf(i+1));
            m.put("JOB_STATUS_CD", "OPEN");
            m.put("JOB_STATUS_NM", "OPEN");
            m.put("JOB_DESC", "JOB_DESC_"+String.valueOf(i+1));
            // Each row reads the clock separately as yyyyMMddHHmmss, so rows in one call can
            // differ if a second passes during the loop.
            m.put("CRE_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
            m.put("INST_ID", "");
            result.add(m);
        }
        return result;
    }
}
