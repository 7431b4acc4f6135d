/*
 * Stores, reads and deletes audit definitions, object audits, their mappings and their results
 * through named database queries. Each write method opens a ResourceDAO, calls begin, runs its
 * steps in order, commits, rolls back and rethrows on any exception, and releases the DAO in
 * finally. The caller's inHash is the one parameter map shared by every step: create methods write
 * the new AUDIT_ID into it, and the insert helpers overwrite per-row keys such as BIZ_LOC_ID in
 * it, so callers see the last row's values afterwards. Delete methods read the audit first and
 * refuse locked audits through checkLock.
 */
package com.ellenix.cf.rt.audit;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.schedule.ScheduleDAO;
import com.ellenix.cf.schedule.ScheduleHelper;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.express.server.helper.MessageHelper;

import java.util.HashMap;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;

public class AuditManager {
    public static final String RCS_ID = "$Id: $";

    // Logger
    public Logger getLogger() {
        // A fresh lookup of the "cf.audit.log" logger through LogService on every call.
        return LogService.getInstance().getLogger("cf.audit.log");
    }

    private static String loggerPreFix = "<AUDIT> ";

    // Audit
    public CacheResultSet findAudit(HashMap inHash) throws Exception {
        // Opens its own DAO and closes it before returning, so the result set outlives the
        // connection that produced it.
        CFCommonDAO dao = new CFCommonDAO();
        try {
            return findAudit(dao, inHash);
        } finally {
            dao.close();
        }
    }
    
	/**
	 * Runs on the caller's DAO and leaves it open, so deleteAudit and deleteAuditResult can read
	 * the audit on the same ResourceDAO they later use for their updates.
	 */
	public CacheResultSet findAudit(CommonDAO dao, HashMap inHash) throws Exception {
        try {
            String queryKey = "cf.audit.AuditManager.findAudit";
            return dao.executeQuery(queryKey, inHash);
        } catch (Exception e) {
            throw e;
        }
    }
    
	public CacheResultSet findAuditBizMap(HashMap inHash) throws Exception {
        CFCommonDAO dao = new CFCommonDAO();
        try {
            String queryKey = "cf.audit.AuditManager.findAuditBizMap";
            return dao.executeQuery(queryKey, inHash);
        } catch (Exception e) {
            throw e;
        } finally {
            dao.close();
        }
    }

    /**
     * The id must be in inHash before the insert, the mapping rows and the schedule registration,
     * because all three read AUDIT_ID or TRG_ID from the same map. SEL_BIZ_LOC_ID must be a String
     * array; if it is missing, insertAuditBizLocMap fails on its length and everything rolls back.
     */
    public void createAudit(HashMap inHash) throws Exception {
    	ResourceDAO resourceDAO = null;
        CacheResultSet crset = null;
        try {
            resourceDAO = new ResourceDAO();
            resourceDAO.begin();

            // AuditId Setting
            crset = resourceDAO.executeQuery("cf.audit.AuditManager.getAuditId");
            // If getAuditId returns no row, auditId stays null and null is stored under both keys.
            String auditId = null;
            if (crset.next()) {
                auditId = crset.getString("AUDIT_ID");
            }
            inHash.put("AUDIT_ID", auditId);
            // TRG_ID receives the same value as AUDIT_ID.
            inHash.put("TRG_ID", auditId);
            
            // Audit Create
            resourceDAO.executeUpdate("cf.audit.AuditManager.createAudit", inHash);
            
            // Audit Biz Map
            insertAuditBizLocMap(resourceDAO, inHash, (String[])inHash.get("SEL_BIZ_LOC_ID"));

            // Scheduling
            ScheduleHelper helper = new ScheduleHelper();
            // Registration runs before commit, so an exception here reaches the catch and rolls
            // back the audit and mapping inserts.
            helper.register(resourceDAO.getDBAssistant(), inHash);
         
            resourceDAO.commit();
        } catch (Exception e) {
            DBHelper.rollback(resourceDAO);
            throw e;
        } finally {
            DBHelper.release(crset);
            DBHelper.release(resourceDAO);
        }
    }
    
    /**
     * The biz-location mapping is replaced rather than merged: every existing row for the audit is
     * deleted, then one row is inserted per selected id.
     */
    public void modifyAudit(HashMap inHash) throws Exception {
    	ResourceDAO resourceDAO = null;
        try {
            resourceDAO = new ResourceDAO();
            resourceDAO.begin();
            
            // Audit Modify
            resourceDAO.executeUpdate("cf.audit.AuditManager.modifyAudit", inHash);
            
            // Audit Biz Map
            deleteAuditBizLocMap(resourceDAO, inHash);
            insertAuditBizLocMap(resourceDAO, inHash, (String[])inHash.get("SEL_BIZ_LOC_ID"));

            // Scheduling
            ScheduleHelper helper = new ScheduleHelper();
            // The schedule is updated rather than registered, because the audit already has one
            // from createAudit.
            helper.update(resourceDAO.getDBAssistant(), inHash);
            
            resourceDAO.commit();
        } catch (Exception e) {
            DBHelper.rollback(resourceDAO);
            throw e;
        } finally {
            DBHelper.release(resourceDAO);
        }
    }

    /**
     * checkLock reads the first row and then resets the cursor with initRow. As a result,
     * auditMap.next() below sees that same row again. When no audit matches, nothing is deleted,
     * but commit still runs.
     */
    public void deleteAudit(HashMap inHash) throws Exception {
    	ResourceDAO resourceDAO = null;
        try {
            resourceDAO = new ResourceDAO();
            CacheResultSet auditMap = findAudit(resourceDAO, inHash);
            checkLock(auditMap, inHash);
            resourceDAO.begin();
            if (auditMap.next()) {
                // Audit Biz Map Delete
                deleteAuditBizLocMap(resourceDAO, inHash);
                
                // Audit Result Delete
                resourceDAO.executeUpdate("cf.audit.AuditManager.deleteAuditResult", inHash);
                
                // Audit Delete
                resourceDAO.executeUpdate("cf.audit.AuditManager.deleteAudit", inHash);
                
                // Diff Dir Delete
                String dirObj = PathHelper.findDiffRoot() + "/" + inHash.get("AUDIT_ID");
                FileManager.deleteDir(dirObj);

                // Remove scheduling
                ScheduleHelper helper = new ScheduleHelper();
                // Schedule removal is given the stored audit row, not the caller's inHash, so it
                // sees the columns as saved in the database.
                helper.delete(resourceDAO.getDBAssistant(), (HashMap)auditMap.getMap());
            }
            resourceDAO.commit();
        } catch (Exception e) {
            DBHelper.rollback(resourceDAO);
            throw e;
        } finally {
            DBHelper.release(resourceDAO);
        }
    }

    /**
     * Removes one run's results, schedule log and diff folder, leaving the audit definition and
     * its schedule in place. The run is identified by AUDIT_ID and START_DT from inHash.
     */
    public void deleteAuditResult(HashMap inHash) throws Exception {
    	ResourceDAO resourceDAO = null;
        try {
            resourceDAO = new ResourceDAO();
            CacheResultSet auditMap = findAudit(resourceDAO, inHash);
            checkLock(auditMap, inHash);
            resourceDAO.begin();
            if (auditMap.next()) {
                // Audit Result Delete
                resourceDAO.executeUpdate("cf.audit.AuditManager.deleteAuditResult", inHash);
                
                // Log Delete
                ScheduleDAO sdao = new ScheduleDAO(resourceDAO.getDBAssistant());
                sdao.deleteLog(inHash);
                
                // Diff Dir Delete
                String dirObj = getPath(inHash.get("AUDIT_ID"), inHash.get("START_DT"), null);
                FileManager.deleteDir(dirObj);
            }
            resourceDAO.commit();
        } catch (Exception e) {
            DBHelper.rollback(resourceDAO);
            throw e;
        } finally {
            DBHelper.release(resourceDAO);
        }
    }

    /**
     * Throws if the first row has LOCK_YN equal to "Y", then rewinds with initRow so the caller
     * can iterate from the start. An empty result passes without an error.
     */
    private void checkLock(CacheResultSet crs, HashMap inHash) throws Exception {
        if (crs.next()) {
            if ("Y".equals(crs.getString("LOCK_YN"))) {
                // inHash must contain LANG_CD; a missing value fails on toString instead of
                // producing the message. The English text is passed along with message key B237.
                throw new Exception(MessageHelper.getInstance().getMessage("B237", inHash.get("LANG_CD").toString(), "It was locked. please unlock first."));
            }
        }
        crs.initRow();
    }

    /**
     * Relative form of the run path: ("A1", "S1", "C1") gives "/A1/S1/C1" with no trailing slash,
     * and a null collectId gives "/A1/S1/".
     */
    public static String getPathWithoutRootPath(Object auditId, Object startDt, Object collectId) {
        String result = "/" + auditId + "/" + startDt + "/";
        if (collectId != null) {
            result += collectId;
        }
        return result;
    }

    /**
     * Same segments prefixed with findDiffRoot() and a slash, but with a trailing slash after
     * collectId as well: ("A1", "S1", "C1") gives root + "/A1/S1/C1/".
     */
    public static String getPath(Object auditId, Object startDt, Object collectId) {
        String result = PathHelper.findDiffRoot() + "/" + auditId + "/" + startDt + "/";
        if (collectId != null) {
            result += collectId + "/";
        }
        return result;
    }

    /**
     * Unlike getPath, no slash is added between findDiffObjRoot() and auditId, and none after
     * collectId: ("A1", "S1", "C1") gives objRoot + "A1/S1/C1".
     */
    public static String getPathObj(Object auditId, Object startDt, Object collectId) {
        String result = PathHelper.findDiffObjRoot() + auditId + "/" + startDt + "/";
        if (collectId != null) {
            result += collectId;
        }
        return result;
    }

	public void deleteAuditBizLocMap(ResourceDAO dao, HashMap inHash) throws Exception {
		// Deletes every biz-location mapping row matched by inHash; modifyAudit calls it before
		// reinserting.
		dao.executeUpdate("cf.audit.AuditManager.deleteAuditBizLocMap", inHash);
    }

	/**
	 * Inserts one mapping row per id by overwriting BIZ_LOC_ID in inHash before each update. An
	 * empty array inserts nothing; a null array throws.
	 */
	public void insertAuditBizLocMap(ResourceDAO dao, HashMap inHash, String[] bizLocIds) throws Exception {
        for (int i = 0; i < bizLocIds.length ; i++) {
            inHash.put("BIZ_LOC_ID", bizLocIds[i]);
            dao.executeUpdate("cf.audit.AuditManager.insertAuditBizLocMap", inHash);
        }
    }

    public CacheResultSet getAuditSummaryByStartDt(HashMap auditHash) throws Exception {
        CacheResultSet crset = null;
        CFCommonDAO dao = new CFCommonDAO();
        try {
            // The query runs on a DAO that this method closes before the caller reads the result.
            crset = dao.executeQuery("cf.audit.AuditManager.getAuditSummaryByStartDt", auditHash);
            return crset;
        } finally {
            dao.close();
        }
    }
    
    // Audit Obj
    public void createAuditObj(HashMap inHash) throws Exception {
        ResourceDAO resourceDAO = null;
        CacheResultSet crset = null;
        try {
            resourceDAO = new ResourceDAO();
            resourceDAO.begin();

            // AuditId Setting
            crset = resourceDAO.executeQuery("cf.audit.AuditManager.getAuditId");
            String auditId = null;
            if (crset.next()) {
                auditId = crset.getString("AUDIT_ID");
            }
            inHash.put("AUDIT_ID", auditId);
            inHash.put("TRG_ID", auditId);
            
            // Audit Create
            resourceDAO.executeUpdate("cf.audit.AuditManager.createAuditObj", inHash);
            
            // Audit Biz Map
            if("OBJ".equals((String)inHash.get("AUDIT_TYPE")))
            	insertAuditObjBizLocMap(resourceDAO, inHash, (String[])inHash.get("SEL_BIZ_LOC_ID"));
           
            // Audit Target Map
            insertAuditObjTargetMap(resourceDAO, inHash, (String[])inHash.get("SEL_CONNECT_ID"), (String[])inHash.get("SEL_TARGET_PATH"));
            
            // Audit Target Filter
            insertAuditObjTargetFilter(resourceDAO, 
							            inHash, 
							            (String[])inHash.get("AUDIT_FILTER_CODE"), 
							            (String[])inHash.get("AUDIT_FILTER_STRING"), 
							            (String[])inHash.get("AUDIT_FILTER_DESC"));

            // Scheduling
            ScheduleHelper helper = new ScheduleHelper();
            helper.register(resourceDAO.getDBAssistant(), inHash);
         
            resourceDAO.commit();
        } catch (Exception e) {
            DBHelper.rollback(resourceDAO);
            throw e;
        } finally {
            DBHelper.release(crset);
            DBHelper.release(resourceDAO);
        }
    }

    /**
     * deleteAuditObjMap clears the biz-location, target and filter rows, then all three sets are
     * rebuilt from inHash. The result is a full replacement, not a per-row update.
     */
    public void modifyAuditObj(HashMap inHash) throws Exception {
        ResourceDAO resourceDAO = null;
        CacheResultSet crset = null;
        try {
            resourceDAO = new ResourceDAO();
            resourceDAO.begin();
            
            // Audit Modify
            resourceDAO.executeUpdate("cf.audit.AuditManager.modifyAuditObj", inHash);
            
            // Audit Obj Map
            deleteAuditObjMap(resourceDAO, inHash);
			if("OBJ".equals((String)inHash.get("AUDIT_TYPE")))
				insertAuditObjBizLocMap(resourceDAO, inHash, (String[])inHash.get("SEL_BIZ_LOC_ID"));

			// Audit Target Map
            insertAuditObjTargetMap(resourceDAO, inHash, (String[])inHash.get("SEL_CONNECT_ID"), (String[])inHash.get("SEL_TARGET_PATH"));

            // Audit Target Filter
            insertAuditObjTargetFilter(resourceDAO, 
										inHash, 
										(String[])inHash.get("AUDIT_FILTER_CODE"), 
										(String[])inHash.get("AUDIT_FILTER_STRING"), 
										(String[])inHash.get("AUDIT_FILTER_DESC"));
            
            // Scheduling
            ScheduleHelper helper = new ScheduleHelper();
            helper.update(resourceDAO.getDBAssistant(), inHash);
            
            resourceDAO.commit();
        } catch (Exception e) {
            DBHelper.rollback(resourceDAO);
            throw e;
        } finally {
            DBHelper.release(crset);
            DBHelper.release(resourceDAO);
        }
    }
    
    /**
     * Same per-id loop as insertAuditBizLocMap, writing to the object-audit mapping query instead.
     */
    private void insertAuditObjBizLocMap(ResourceDAO dao, HashMap inHash, String[] bizLocIds) throws Exception {
        for (int i = 0; i < bizLocIds.length ; i++) {
            inHash.put("BIZ_LOC_ID", bizLocIds[i]);
            dao.executeUpdate("cf.audit.AuditManager.insertAuditObjBizLocMap", inHash);
        }
    }
    
    /**
     * Runs outside any transaction on its own CFCommonDAO, closed after the single insert.
     */
    public void insertAuditObjTargetLog(HashMap inHash) throws Exception {
		CFCommonDAO dao = new CFCommonDAO();
		try {
			dao.executeUpdate("cf.audit.AuditManager.insertAuditObjTargetLog", inHash);
		} finally {
			dao.close();
		}
    }
    
    /**
     * Connect ids and target paths are paired by index. If targetPath is shorter than connectId,
     * the loop throws ArrayIndexOutOfBoundsException and the caller rolls back.
     */
    private void insertAuditObjTargetMap(ResourceDAO dao, HashMap inHash, String[] connectId, String[] targetPath) throws Exception {
        for (int i = 0; i < connectId.length ; i++) {
        	inHash.put("CONNECT_ID", connectId[i]);
        	inHash.put("TARGET_PATH", targetPath[i]);
            dao.executeUpdate("cf.audit.AuditManager.insertAuditObjTarget", inHash);
        }
    }
    
    private void insertAuditObjTargetFilter(ResourceDAO dao, HashMap inHash, String[] filterCode, String[] filterString, String[] filterDesc) throws Exception {
    	// Filters are optional: a null AUDIT_FILTER_CODE inserts none.
    	if(filterCode == null)
    		return;
    	
        for (int i = 0; i < filterCode.length ; i++) {
        	// PRIORITY is the 1-based array position as a string: three filters get "1", "2" and
        	// "3". FILTER_STRING and FILTER_DESC are read at the same index, so those arrays must
        	// be at least as long as filterCode.
        	inHash.put("PRIORITY", String.valueOf(i+1));
        	inHash.put("FILTER_CODE", filterCode[i]);
        	inHash.put("FILTER_STRING", filterString[i]);
        	inHash.put("FILTER_DESC", filterDesc[i]);
            dao.executeUpdate("cf.audit.AuditManager.insertAuditObjTargetFilter", inHash);
        }
    }

    /**
     * All four queries run on one DAO. Their results are added to the caller's own inHash under
     * INFO (the first row as a map), BIZ_LOC, TARGET and TARGET_FILTER (lists), and that same map
     * is returned.
     */
    public HashMap findAuditObj(HashMap inHash) throws Exception {
    	CFCommonDAO dao = new CFCommonDAO();
    	try {
	    	inHash.put("INFO", DBHelper.cacheResultSet2HashMap(findAuditObj(dao, inHash)));
	    	inHash.put("BIZ_LOC", DBHelper.cacheResultSet2List(findAuditObjBizLocMap(dao, inHash)));
	    	inHash.put("TARGET", DBHelper.cacheResultSet2List(findAuditObjTarget(dao, inHash)));
	    	inHash.put("TARGET_FILTER", DBHelper.cacheResultSet2List(findAuditObjTargetFilter(dao, inHash)));
	    	return inHash;
    	} finally {
    		dao.close();
    	}
    }
    
    public CacheResultSet findAuditObj(CommonDAO dao, HashMap inHash) throws Exception {
        try {
            String queryKey = "cf.audit.AuditManager.findAuditObj";
            return dao.executeQuery(queryKey, inHash);
        } catch (Exception e) {
            throw e;
        }
    }
    
    private CacheResultSet findAuditObjBizLocMap(CFCommonDAO dao, HashMap inHash) throws Exception {
        try {
            String queryKey = "cf.audit.AuditManager.findAuditObjBizMap";
            return dao.executeQuery(queryKey, inHash);
        } catch (Exception e) {
            throw e;
        }
    }
    
    private CacheResultSet findAuditObjTarget(CFCommonDAO dao, HashMap inHash) throws Exception {
        try {
            String queryKey = "cf.audit.AuditManager.findAuditObjTarget";
            return dao.executeQuery(queryKey, inHash);
        } catch (Exception e) {
            throw e;
        }
    }
    
    private CacheResultSet findAuditObjTargetFilter(CFCommonDAO dao, HashMap inHash) throws Exception {
        try {
            String queryKey = "cf.audit.AuditManager.findAuditObjTargetFilter";
            return dao.executeQuery(queryKey, inHash);
        } catch (Exception e) {
            throw e;
        }
    }
    
    public CacheResultSet getAuditObjSummaryByStartDt(HashMap auditHash) throws Exception {
        CacheResultSet crset = null;
        CFCommonDAO dao = new CFCommonDAO();
        try {
            crset = dao.executeQuery("cf.audit.AuditManager.getAuditObjSummaryByStartDt", auditHash);
            return crset;
        } finally {
            dao.close();
        }
    }
    
    public CacheResultSet getAuditObjTargetByStartDt(HashMap auditHash) throws Exception {
        CacheResultSet crset = null;
        CFCommonDAO dao = new CFCommonDAO();
        try {
            crset = dao.executeQuery("cf.audit.AuditManager.getAuditObjTargetByStartDt", auditHash);
            return crset;
        } finally {
            dao.close();
        }
    }
    
    public CacheResultSet getAuditObjResultByStartDt(HashMap auditHash) throws Exception {
        CacheResultSet crset = null;
        CFCommonDAO dao = new CFCommonDAO();
        try {
            crset = dao.executeQuery("cf.audit.AuditManager.getAuditObjResultByStartDt", auditHash);
            return crset;
        } finally {
            dao.close();
        }
    }
    
    /**
     * Runs on the caller's DAO and leaves it open.
     */
    public CacheResultSet getAuditObjGetherId(CommonDAO dao, HashMap auditHash) throws Exception {
        return dao.executeQuery("cf.audit.AuditManager.getAuditObjGetherId", auditHash);
    }

    /**
     * The cursor rewound by checkLock is converted into auditObjMap for schedule removal. Unlike
     * deleteAudit, the mapping and result deletes run even when no row matches.
     */
    public void deleteAuditObj(HashMap inHash) throws Exception {
    	ResourceDAO resourceDAO = null;
        try {
            resourceDAO = new ResourceDAO();
            CacheResultSet crs = findAuditObj(resourceDAO, inHash);
            checkLock(crs, inHash);
            HashMap auditObjMap = DBHelper.cacheResultSet2HashMap(crs);
            
            resourceDAO.begin();
            
            // Audit Obj Map
            deleteAuditObjMap(resourceDAO, inHash);
            
            // Audit Obj Result
            deleteAuditObjResult(resourceDAO, inHash);
                
            // Diff Dir Delete
            String dirObj = PathHelper.findDiffObjRoot() + inHash.get("AUDIT_ID");
            FileManager.deleteDir(dirObj);
            
            // Remove scheduling
            ScheduleHelper helper = new ScheduleHelper();
            helper.delete(resourceDAO.getDBAssistant(), auditObjMap);
            
            resourceDAO.commit();
        } catch (Exception e) {
            DBHelper.rollback(resourceDAO);
            throw e;
        } finally {
            DBHelper.release(resourceDAO);
        }
    }
    
    /**
     * Clears the three kinds of child rows that createAuditObj and modifyAuditObj write from
     * inHash.
     */
    protected void deleteAuditObjMap(ResourceDAO dao, HashMap inHash) throws Exception {
    	dao.executeUpdate("cf.audit.AuditManager.deleteAuditObjBizLocMap", inHash);
    	dao.executeUpdate("cf.audit.AuditManager.deleteAuditObjTarget", inHash);
    	dao.executeUpdate("cf.audit.AuditManager.deleteAuditObjTargetFilter", inHash);
    }
    
    /**
     * Deletes the result set rows, then the result rows, then the object-audit row itself. This
     * makes it the step that removes the definition in deleteAuditObj.
     */
    protected void deleteAuditObjResult(ResourceDAO dao, HashMap inHash) throws Exception {
    	dao.executeUpdate("cf.audit.AuditManager.deleteAuditObjResultSet", inHash);
    	dao.executeUpdate("cf.audit.AuditManager.deleteAuditObjResult", inHash);
    	dao.executeUpdate("cf.audit.AuditManager.deleteAuditObj", inHash);
    }
    
    /**
     * Opens its own DAO and releases it through DBHelper before the caller reads the returned
     * result set.
     */
    public CacheResultSet findAuditResultByDiffType(HashMap inHash) throws Exception {
    	CFCommonDAO resourceDAO = null;
        try {
            resourceDAO = new CFCommonDAO();
            String queryKey = "cf.audit.AuditManager.findAuditResultByDiffType";
            return resourceDAO.executeQuery(queryKey, inHash);
        } catch (Exception e) {
            throw e;
        } finally {
            DBHelper.release(resourceDAO);
        }
    }
    
    protected void deleteAuditResultByPK(CommonDAO dao, HashMap inHash) throws Exception {
        // Uses the caller's DAO and transaction, so the caller decides when the delete is
        // committed.
        dao.executeUpdate("cf.audit.AuditManager.deleteAuditResultByPK", inHash);
    }

    public CacheResultSet findAuditObjResultByDiffType(HashMap inHash) throws Exception {
    	CFCommonDAO resourceDAO = null;
        try {
            resourceDAO = new CFCommonDAO();
            String queryKey = "cf.audit.AuditManager.findAuditObjResultByDiffType";
            return resourceDAO.executeQuery(queryKey, inHash);
        } catch (Exception e) {
            throw e;
        } finally {
            DBHelper.release(resourceDAO);
        }
    }
    
    protected void deleteAuditObjResultByPK(CommonDAO dao, HashMap inHash) throws Exception {
        // AuditObjRetryRun uses this on its own dao when a rechecked file's checksum matches.
        dao.executeUpdate("cf.audit.AuditManager.deleteAuditObjResultByPK", inHash);
    }
    
    /**
     * Runs three range deletes in order: audit results, object results, then object result sets.
     * There is no begin, commit or rollback call here, so exceptions propagate unchanged after the
     * DAO is released.
     */
    public void deleteAuditResultFromTo(HashMap inHash) throws Exception {
        ResourceDAO resourceDAO = null;
        try {
            resourceDAO = new ResourceDAO();
            // Delete Audit Result
            resourceDAO.executeUpdate("cf.audit.AuditManager.deleteAuditResultFromTo", inHash);
            // Delete Audit Obj Result
            resourceDAO.executeUpdate("cf.audit.AuditManager.deleteAuditObjResultFromTo", inHash);
            // Delete Audit Obj Result Set
            resourceDAO.executeUpdate("cf.audit.AuditManager.deleteAuditObjResultSetFromTo", inHash);
            
		} catch (Exception e) {
            throw e;
        } finally {
            DBHelper.release(resourceDAO);
        }
    }

}
