/*
 * Runs business-location lookups and changes by creating a BizLocDAO per call, handing it the
 * caller's map, and releasing it in a finally block. Every failure is passed to
 * ExceptionHandler.handleException and then rethrown unchanged. deleteWithChild, updateBizLocGrpCd
 * and deleteBizLocGrpCd wrap their work in begin and commit and call DBHelper.rollback on failure,
 * so their statements take effect together or not at all. The overloads that take a CommonDAO
 * borrow it and neither commit nor release it, leaving the transaction to the caller.
 */
package com.ellenix.cf.rt.biz.loc;

import com.ellenix.cf.rt.script.AllScriptDAO;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;

/**
 * 실제 검색, 등록, 삭제 를 주관하는 클래스 
 */
public class BizLocMgr  {
    
    public final static String RCS_ID = "$Id: $";

    /**
     * Only BIZ_LOC_ID goes into the lookup map, and the result set is returned after the finally
     * block has released the DAO.
     */
    public CacheResultSet findByPrimaryKey(String bizLocId) throws Exception{
    	BizLocDAO bizLocDAO = null;
    	try{
            bizLocDAO = new BizLocDAO();
            HashMap inHashMap = new HashMap();
            inHashMap.put("BIZ_LOC_ID", bizLocId);
    		return bizLocDAO.findObj(inHashMap);
    	} catch(Exception e){
            ExceptionHandler.handleException(e);
    		throw e;
    	} finally{
            DBHelper.release(bizLocDAO);
    	}    	
    }
    
    public int insert(HashMap inHashMap) throws Exception{
    	BizLocDAO bizLocDAO = null;
    	try{
            bizLocDAO = new BizLocDAO();
    		// Overwrites any BIZ_LOC_ID the caller supplied with the value getMaxId yields for the
    		// cf.bizLoc.getMaxId key. The caller's map is changed in place and still holds that id
    		// after the call.
    		inHashMap.put("BIZ_LOC_ID", new Integer(bizLocDAO.getMaxId("cf.bizLoc.getMaxId", "BIZ_LOC_ID")));
    		return bizLocDAO.insert(inHashMap);
    	} catch(Exception e){
            ExceptionHandler.handleException(e);
    		throw e;
    	} finally{
            DBHelper.release(bizLocDAO);
    	}    	
    }
    
    public int update(HashMap inHashMap) throws Exception{
    	BizLocDAO bizLocDAO = null;
    	try{
            bizLocDAO = new BizLocDAO();
    		return bizLocDAO.update(inHashMap);
    	} catch(Exception e){
            ExceptionHandler.handleException(e);
    		throw e;
    	} finally{
            DBHelper.release(bizLocDAO);
    	}    	
    }
    
    public int delete(HashMap inHashMap) throws Exception{
    	BizLocDAO bizLocDAO = null;
    	try{
            bizLocDAO = new BizLocDAO();
    		return bizLocDAO.delete(inHashMap);
    	} catch(Exception e){
            ExceptionHandler.handleException(e);
    		throw e;
    	} finally{
            DBHelper.release(bizLocDAO);
    	}    	
    }

    public int deleteWithChild(HashMap inHashMap) throws Exception{
        BizLocDAO bizLocDAO = null;
        try{
            bizLocDAO = new BizLocDAO();
            // Calling begin here makes the nested deleteWithChild all-or-nothing. It shares this
            // DAO's DBAssistant, so a failure in any of its statements is rolled back along with
            // the ones already run.
            bizLocDAO.begin();
            deleteWithChild(bizLocDAO, inHashMap);
            bizLocDAO.commit();
            // Always 1 once the commit succeeds; row counts from the individual deletes are not
            // returned.
            return 1;
        } catch(Exception e){
            DBHelper.rollback(bizLocDAO);
            ExceptionHandler.handleException(e);
            throw e;
        } finally{
            DBHelper.release(bizLocDAO);
        }       
    }
    
    public int deleteWithChild(CommonDAO dao, HashMap inHashMap) throws Exception{
        try{
            // Wrapping dao.getDBAssistant() instead of creating a plain BizLocDAO keeps every
            // statement below in the caller's transaction; nothing is committed or released here.
            BizLocDAO bizLocDAO = new BizLocDAO(dao.getDBAssistant());
            bizLocDAO.executeUpdate("cf.biz.loc.BizLocMgr.deleteWithChild.deployCopyObjMap",inHashMap);
            bizLocDAO.executeUpdate("cf.biz.loc.BizLocMgr.deleteWithChild.buildObjTargetLoc",inHashMap);
            bizLocDAO.executeUpdate("cf.biz.loc.BizLocMgr.deleteWithChild.buildObjLoc",inHashMap);
            bizLocDAO.executeUpdate("cf.biz.loc.BizLocMgr.deleteWithChild.buildFile",inHashMap);
            bizLocDAO.deleteBizLocFilter(inHashMap);
            bizLocDAO.executeUpdate("cf.biz.loc.BizLocMgr.deleteWithChild.auditObjBizLocMap",inHashMap);
            
            //스크립트 테이블 처리 
            AllScriptDAO allScriptDAO = new AllScriptDAO(dao.getDBAssistant());
            allScriptDAO.deleteBizLocByBizLocId(inHashMap);
            
            // The location row itself is deleted last, only after every statement above has
            // succeeded. An exception from any step skips the rest and propagates.
            bizLocDAO.delete(inHashMap);
            return 1;
        } catch(Exception e){
            ExceptionHandler.handleException(e);
            throw e;
        } 
    }

    public List findByDeployUnitId(HashMap inHash) throws Exception {
        BizLocDAO dao = null;
        try{
            dao = new BizLocDAO();
            return findByDeployUnitId(dao, inHash);
        } catch(Exception e){
            ExceptionHandler.handleException(e);
            throw e;
        } finally{
            DBHelper.release(dao);            
        }
    }

    public List findByDeployUnitId(CommonDAO dao, HashMap inHash) throws Exception {
        CacheResultSet crset = null;
        try{
            // The caller keeps ownership of dao; only the result set is released here, after its
            // rows are copied into the List.
            crset = dao.executeQuery("cf.biz.loc.BizLocMgr.findByDeployUnitId", inHash);
            List data = DBHelper.cacheResultSet2List(crset);
            return data;
        } catch(Exception e){
            ExceptionHandler.handleException(e);
            throw e;
        } finally{
            DBHelper.release(crset);            
        }
    }

    public void updateBizLocGrpCd(List<HashMap> inList) throws Exception {
        BizLocDAO dao = null;
        try{
            dao = new BizLocDAO();
            dao.begin();
            // All maps share one transaction: if the third of five updates fails, the first two
            // are rolled back too. An empty list begins and commits with no statements.
            for(HashMap m : inList){
                dao.updateBizLocGrpCd(m);
            }
            dao.commit();
        } catch(Exception e){
            DBHelper.rollback(dao);
            ExceptionHandler.handleException(e);
            throw e;
        } finally{
            DBHelper.release(dao);            
        }
    }
    public void insertUpdateBizLocGrpCd(HashMap inHash) throws Exception {
        BizLocDAO dao = null;
        try{
            dao = new BizLocDAO();
            // Runs a single statement without begin or commit, unlike the other group-code
            // methods.
            dao.insertUpdateBizLocGrpCd(inHash);
        } catch(Exception e){
            ExceptionHandler.handleException(e);
            throw e;
        } finally{
            DBHelper.release(dao);            
        }
    }

    public void deleteBizLocGrpCd(HashMap inHash) throws Exception {
        BizLocDAO dao = null;
        try{
            dao = new BizLocDAO();
            dao.begin();
            // Group info is deleted before the group code is set null, and both are committed
            // together or rolled back together.
            dao.deleteBizLocGrpCdInfo(inHash);
            dao.updateBizLocGrpCdIsNull(inHash);
            dao.commit();
        } catch(Exception e){
            DBHelper.rollback(dao);
            ExceptionHandler.handleException(e);
            throw e;
        } finally{
            DBHelper.release(dao);            
        }
    }
    
    // 필터 쿼리 
    public List findByBizLocFilter(HashMap inHash) throws Exception{
        BizLocDAO dao = null;
        try {
            dao = new BizLocDAO();
            return DBHelper.cacheResultSet2List(dao.findBizLocFilter(inHash));
        } catch(Exception e){
            ExceptionHandler.handleException(e);
            throw e;
        } finally{
            DBHelper.release(dao);            
        }
    }

}
