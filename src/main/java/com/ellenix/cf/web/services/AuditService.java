/*
 * Serves audit definitions and audit objects to the web layer by handing each request map to a
 * newly created AuditManager. Any exception is logged through ExceptionHandler and rethrown
 * unchanged. getAuditList does more: it builds two SQL filter strings from the request and writes
 * them into the caller's map as CONDITION (for source audits) and CONDITION_OBJ (for object
 * audits). It then runs a named query that reads them. reExecuteAudit picks a retry runner from
 * AUDIT_TYPE. The shared singleton has no instance fields, so calls share no state through it.
 */
package com.ellenix.cf.web.services;

import com.ellenix.cf.rt.audit.AuditManager;
import com.ellenix.cf.rt.audit.AuditObjRetryRun;
import com.ellenix.cf.rt.audit.AuditRetryRun;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.math.BigDecimal;
import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.query.QueryService;
import jspeed.base.util.StringHelper;

public class AuditService {
    
    public static final String RCS_ID = "$Id: AuditService.java,v 1.6 2017/12/13 06:34:15 devuser Exp $";
    
    /**
     * Created eagerly when the class loads; since the class declares no instance fields, one
     * shared instance is enough for every caller.
     */
    private static AuditService singleton = new AuditService();

    /**
     * 
     * @return AuditService
     */
    public static AuditService getInstance() {
        return singleton;
    }

    /**
     * 
     * @return Logger
     */
    public Logger getLogger() {
        // Builds a whole new AuditManager just to reach its logger, so each call costs one manager
        // construction.
        return getAuditManager().getLogger();
    }

    public AuditManager getAuditManager() {
        // No manager is cached: every service call works on its own fresh instance.
        return new AuditManager();
    }   
    public HashMap findAudit(HashMap inHash) throws Exception {
        HashMap auditMap      = null;
        try {
            
            // The audit record and its business-location mappings come from two separate manager
            // calls using the same inHash. The mappings are attached to the audit map as a list
            // under BIZ_LOC_MAP.
            auditMap = DBHelper.cacheResultSet2HashMap(getAuditManager().findAudit(inHash));
            //get AUDIT Description
            if (auditMap.get("AUDIT_DESC") == null)
                auditMap.put("AUDIT_DESC", "");
            
            auditMap.put("BIZ_LOC_MAP", DBHelper.cacheResultSet2List(getAuditManager().findAuditBizMap(inHash)));
            
        } catch (Exception e) {
            // Logging happens here, and the same exception object is rethrown, so the caller still
            // sees the original type and message.
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
        return auditMap;
    }
    

    public void createAudit(HashMap inHash) throws Exception {
        try {
            getAuditManager().createAudit(inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
    }
    
    public void deleteAudit(HashMap inHash) throws Exception {
        try {
            getAuditManager().deleteAudit(inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
    }
     
    public void modifyAudit(HashMap inHash) throws Exception {
        try {
            getAuditManager().modifyAudit(inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
    }
    
    /**
     * getAuditList
     * @param inHash
     * @return CacheResultSet
     * @throws Exception
     */
    public CacheResultSet getAuditList(HashMap inHash) throws Exception {
        
    	HashMap returnHash = null;
    	
        try {
        	// condition filters source audits and condition1 filters object audits. Every filter
        	// below is appended to both so the two halves of the list query stay consistent.
        	StringBuffer condition = new StringBuffer();
        	StringBuffer condition1 = new StringBuffer();
        	String AUDIT_NAME = (String)inHash.get("AUDIT_NAME");
        	String BIZ_LOC_ID = (String)inHash.get("BIZ_LOC_ID");
        	String BIZ_ID = null;
        	// BIZ_ID goes through toString, so a numeric value in the map is accepted; AUDIT_NAME
        	// and BIZ_LOC_ID are cast and must already be Strings.
        	if(inHash.get("BIZ_ID")!=null) BIZ_ID = inHash.get("BIZ_ID").toString();
 
        	if (!StringHelper.isNull(AUDIT_NAME )){ 
        		// quotes are doubled so the name stays inside the SQL literal
        		String auditNameLiteral = AUDIT_NAME.toUpperCase().replace("'", "''");
        		// Case-insensitive substring match; for example, input o'brien becomes
        		// UPPER(A.AUDIT_NAME) like '%O''BRIEN%'.
        		condition.append(" AND UPPER(A.AUDIT_NAME) like '%" +  auditNameLiteral + "%'");
        		condition1.append(" AND UPPER(A.AUDIT_NAME) like '%" +  auditNameLiteral + "%'");
        	}
        	if (!StringHelper.isNull(BIZ_LOC_ID )){
        		// Normalises the comma list before it is spliced into the IN clause. A non-numeric
        		// entry throws NumberFormatException, which the catch below logs and rethrows.
        		BIZ_LOC_ID = toIdList(BIZ_LOC_ID);
        		condition.append(" AND AUDIT_ID in (SELECT AUDIT_ID FROM CF_AUDIT_BIZ_LOC_MAP WHERE BIZ_LOC_ID in ("+BIZ_LOC_ID+"))");
        		condition1.append(" AND AUDIT_ID in (SELECT AUDIT_ID FROM CF_AUDIT_OBJ_BIZ_LOC_MAP WHERE BIZ_LOC_ID in ("+BIZ_LOC_ID+"))");
        	}
        	if(!StringHelper.isNull(BIZ_ID)){
        		BIZ_ID = toIdList(BIZ_ID);
        		// Keeps audits mapped to a business location whose COLLECT_ID is a deploy unit
        		// linked through CF_DEPLOY_UNIT_COLLECT_MAP to a collect id that
        		// CF_COLLECT_INFO_BIZ_MAP ties to one of the given BIZ_IDs.
        		condition.append("AND AUDIT_ID in ( "
        						+ "SELECT AUDIT_ID "
        						+ "FROM CF_AUDIT_BIZ_LOC_MAP "
        						+ "WHERE  BIZ_LOC_ID IN ( "
        						+ "SELECT BIZ_LOC_ID FROM CF_BIZ_LOC WHERE COLLECT_ID IN ("
        						+ "SELECT DEPLOY_UNIT_ID FROM CF_DEPLOY_UNIT WHERE DEPLOY_UNIT_ID IN ( "
        						+ "\tSELECT DEPLOY_UNIT_ID "
        						+ "FROM CF_DEPLOY_UNIT_COLLECT_MAP WHERE COLLECT_ID IN ("
        							+ "SELECT COLLECT_ID FROM CF_COLLECT_INFO_BIZ_MAP WHERE BIZ_ID IN ("+BIZ_ID+") "
        								+ ") "
        							+ ") "
        						+ "))"
        						+ ")");
        		// Same chain as the source filter but through CF_AUDIT_OBJ_BIZ_LOC_MAP. It also
        		// takes the union with audits whose CF_AUDIT_OBJ_INFO row carries the business id
        		// directly.
        		condition1.append("AND AUDIT_ID in ( "
                		+ "SELECT AUDIT_ID "
                		+ "FROM CF_AUDIT_OBJ_BIZ_LOC_MAP "
                		+ "WHERE  BIZ_LOC_ID IN ( "
                		+ "SELECT BIZ_LOC_ID FROM CF_BIZ_LOC WHERE COLLECT_ID IN ("
                		+ "SELECT DEPLOY_UNIT_ID FROM CF_DEPLOY_UNIT WHERE DEPLOY_UNIT_ID IN ( "
                		+ "\tSELECT DEPLOY_UNIT_ID "
                		+ "FROM CF_DEPLOY_UNIT_COLLECT_MAP WHERE COLLECT_ID IN ("
	                		+ "SELECT COLLECT_ID FROM CF_COLLECT_INFO_BIZ_MAP WHERE BIZ_ID IN ("+BIZ_ID+") "
	                		+ ") "
	                		+ ") "
                		+ "))"
                		+ " UNION SELECT AUDIT_ID FROM CF_AUDIT_OBJ_INFO WHERE  BIZ_ID IN ("+BIZ_ID+") "
                		+ ")" );
        	}
        	
        	// Both keys are written into the caller's map, so inHash is changed by this call. With
        	// no filters given, both are empty strings.
        	inHash.put("CONDITION", condition.toString());
        	inHash.put("CONDITION_OBJ", condition1.toString());
        	 
        	final String queryKey = "cf.audit.AuditManager.findAuditList";
        	// The SQL text is resolved from the named query using inHash, then run with the same
        	// map supplying its parameters.
        	String sql = QueryService.getInstance().getSQL(queryKey, inHash);
        	return DBHelper.findObjs(queryKey, sql, inHash);

        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
        
    }
    
    /**
     * Splits on commas, trims each part, parses it as BigDecimal and writes back its plain form.
     * For example, "1, 2.50 ,3e2" becomes "1,2.50,300". A trailing comma is dropped by split, but
     * an inner empty entry such as "1,,2" throws NumberFormatException.
     */
    private static String toIdList(String ids) {
        String[] parts = ids.split(",");
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) buf.append(",");
            buf.append(new BigDecimal(parts[i].trim()).toPlainString());
        }
        return buf.toString();
    }
    
    /**
     * Object audits use their own manager methods, separate from the
     * createAudit/deleteAudit/modifyAudit family.
     */
    public void createAuditObj(HashMap inHash) throws Exception {
        try {
        	getAuditManager().createAuditObj(inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
    }
    
    public void deleteAuditObj(HashMap inHash) throws Exception {
        try {
        	getAuditManager().deleteAuditObj(inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
    }
     
    public void modifyAuditObj(HashMap inHash) throws Exception {
        try {
        	getAuditManager().modifyAuditObj(inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
    }
    
    
    /**
     * Unlike findAudit, the manager's map is returned as is, with no defaulting and no mapping
     * list added.
     */
    public HashMap findAuditObj(HashMap inHash) throws Exception {
        
    	HashMap auditMap      = null;
        AuditManager auditManager = null;
        
        try {
        	 
        	auditManager = getAuditManager();
    	 
             auditMap = auditManager.findAuditObj(inHash);
          
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
        return auditMap;
    }
    
    public void reExecuteAudit(HashMap inHash) throws Exception {
        
        try {
        	// Exact, case-sensitive match on "SRC"; null or any other value goes to the
        	// object-audit retry. run() is called directly rather than started on a new thread.
        	if("SRC".equals( (String)inHash.get("AUDIT_TYPE"))){
	        	new AuditRetryRun(
		        		inHash).run();
        	} else {
        		new AuditObjRetryRun(
		        		inHash).run();
        	}
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
    }    
    
    public void deleteAuditResultFromTo(HashMap inHash) throws Exception {
        try {
            getAuditManager().deleteAuditResultFromTo(inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
    } 
    
}
