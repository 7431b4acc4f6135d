/*
 * Answers a request for the resources attached to a job with a fixed list of seven sample resource
 * rows. process reads JOB_ID and USER_ID, passes them to getJobResourceList, and returns the list
 * of maps it gets back as the success payload. On any exception it logs the error and returns a
 * failure with the front-end message and no payload. Each row is a map holding a resource id, a
 * kind code, a collection name and id, a path, an export flag, a status, a change type with its
 * display name, a completion state and a parent id. All rows but one also carry a VERSION.
 */
package com.ellenix.cf.plugin.interfaces.job;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JobResourceListCommand extends AbstractBaseCommand{
    public final static String RCS_ID="$Id: $";
    private static final long serialVersionUID = -6215364408665127693L;

    public void process() {
        List list = null;
        
        try{
            String jobId = (String) getValue("JOB_ID");
            String userId = (String) getValue("USER_ID");
            
            list = getJobResourceList(userId, jobId);
            
            setResult(true,"Success", list);
            
        }catch(Exception e){
            ExceptionHandler.handleException(e);
            setResult(false,ExceptionHandler.getErrorMessage4Front(e, ""),null);
        }
    }
    
    /**
     * The single variable m is reused for every row. Each row must get a new HashMap before its
     * puts; otherwise the row already added to result would be overwritten in place.
     */
    private List getJobResourceList(String userId, String jobId) throws Exception {
        List result = new ArrayList();
        HashMap m = null; 
        // 체크인됨
        {
            // The three CM rows in this block carry negative PAR_RES_ID values. No RES_ID in the
            // list has these values, so these rows have no parent among the rows returned.
            m = new HashMap();
            m.put("RES_ID", "4026761");
            m.put("DSCD", "CM");
            m.put("COLLECT_NAME", "TOMCAT");
            m.put("RES_PATH_NAME", "/src/compressionFilters/Tomcat1.java");
            m.put("SERVER_EXPORT_YN", "N");
            m.put("STATUS", "체크인됨");
            // CHG_TYPE is the code and CHG_TYPE_NM its display text. This first row uses N, while
            // every other row uses M, so the list covers both change types.
            m.put("CHG_TYPE", "N");
            m.put("CHG_TYPE_NM", "신규");
            m.put("COMPLETE_TYPE", "READY");
            m.put("PAR_RES_ID", "-49");
            m.put("COLLECT_ID", "20120524142815");
            m.put("VERSION", "1.21");
            result.add(m);
            
            m = new HashMap();
            m.put("RES_ID", "402676");
            m.put("DSCD", "CM");
            m.put("COLLECT_NAME", "KMS");
            m.put("RES_PATH_NAME", "/src/compressionFilters/CompressionServletResponseWrapper1.java");
            m.put("SERVER_EXPORT_YN", "N");
            m.put("STATUS", "체크인됨");
            m.put("CHG_TYPE", "M");
            m.put("CHG_TYPE_NM", "수정");
            m.put("COMPLETE_TYPE", "READY");
            m.put("PAR_RES_ID", "-4");
            m.put("COLLECT_ID", "20120524142810");
            m.put("VERSION", "1.2");
            result.add(m);
            
            m = new HashMap();
            m.put("RES_ID", "336335");
            m.put("DSCD", "CM");
            m.put("COLLECT_NAME", "KMS");
            m.put("RES_PATH_NAME", "/src/mkj/Test.java");
            m.put("SERVER_EXPORT_YN", "N");
            m.put("STATUS", "체크인됨");
            m.put("CHG_TYPE", "M");
            m.put("CHG_TYPE_NM", "수정");
            m.put("COMPLETE_TYPE", "READY");
            m.put("PAR_RES_ID", "-1");
            m.put("COLLECT_ID", "20120524142810");
            m.put("VERSION", "1.2");
            result.add(m);
        }
        
        // This MM row is the only one without a VERSION key. Its RES_ID 337257 is the parent of
        // the next three rows, so it must stay in the list for them to hang together.
        m = new HashMap();
        m.put("RES_ID", "337257");
        m.put("DSCD", "MM");
        m.put("COLLECT_NAME", "DevOn_Model");
        m.put("RES_PATH_NAME", "/PROBUILDER/module/BAUT15002A02_dt");
        m.put("SERVER_EXPORT_YN", "Y");
        m.put("STATUS", "체크인됨");
        m.put("CHG_TYPE", "M");
        m.put("CHG_TYPE_NM", "수정");
        m.put("COMPLETE_TYPE", "READY");
        m.put("PAR_RES_ID", "-7");
        m.put("COLLECT_ID", "20130715144206");
        result.add(m);
        
        // 트리구조
        m = new HashMap();
        // This row and the next two name 337257 as PAR_RES_ID. That links them under the MM row
        // above and forms a two-level tree. They also share one COLLECT_ID and set
        // SERVER_EXPORT_YN to Y.
        m.put("RES_ID", "337259");
        m.put("DSCD", "CM");
        m.put("COLLECT_NAME", "DevOn_Source");
        m.put("RES_PATH_NAME", "/release/pmap/inc/pfmMapperBAUT15002A01_dt.h");
        m.put("SERVER_EXPORT_YN", "Y");
        m.put("STATUS", "체크인됨");
        m.put("CHG_TYPE", "M");
        m.put("CHG_TYPE_NM", "수정");
        m.put("COMPLETE_TYPE", "READY");
        m.put("PAR_RES_ID", "337257");
        m.put("COLLECT_ID", "20130712125345");
        m.put("VERSION", "1.2");
        result.add(m);
        
        m = new HashMap();
        m.put("RES_ID", "336587");
        m.put("DSCD", "CM");
        m.put("COLLECT_NAME", "DevOn_Source");
        m.put("RES_PATH_NAME", "/release/pmap/inc/pfmMapperBAUT15002A01_dtMsgDel.h");
        m.put("SERVER_EXPORT_YN", "Y");
        m.put("STATUS", "체크인됨");
        m.put("CHG_TYPE", "M");
        m.put("CHG_TYPE_NM", "수정");
        m.put("COMPLETE_TYPE", "READY");
        m.put("PAR_RES_ID", "337257");
        m.put("COLLECT_ID", "20130712125345");
        m.put("VERSION", "1.2");
        result.add(m);
        
        m = new HashMap();
        m.put("RES_ID", "336589");
        m.put("DSCD", "CM");
        m.put("COLLECT_NAME", "DevOn_Source");
        m.put("RES_PATH_NAME", "/release/pmap/inc/pfmMapperBAUT15002A01_dtMsgFld.h");
        m.put("SERVER_EXPORT_YN", "Y");
        m.put("STATUS", "체크인됨");
        m.put("CHG_TYPE", "M");
        m.put("CHG_TYPE_NM", "수정");
        m.put("COMPLETE_TYPE", "READY");
        m.put("PAR_RES_ID", "337257");
        m.put("COLLECT_ID", "20130712125345");
        m.put("VERSION", "1.2");
        result.add(m);
        // Rows come back in insertion order: the three CM rows, then the MM parent, then its three
        // children.
        return result;
    }
}
