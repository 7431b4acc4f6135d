/*
 * Serves business ("biz") records and their business locations to the web layer. Methods follow
 * one of three patterns: delegate to a fresh BizManager; run a named query through DBHelper with
 * PKG_ID fixed to "3"; or open a BizLocDAO or BuildObjectLocDAO, execute a named query and release
 * it in finally. Result sets are converted to a HashMap or a List of row maps before returning.
 * The two location-list methods also post-process each row, optionally probing its target through
 * FileTransfer, defaulting null columns and replacing code values with labels from
 * PropertyService. Most failures are logged through ExceptionHandler and rethrown.
 */
package com.ellenix.cf.web.services;

import com.ellenix.cf.rt.biz.BizManager;
import com.ellenix.cf.rt.biz.loc.BizLocDAO;
import com.ellenix.cf.rt.build.BuildObjectLocDAO;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.resources.ResIdHelper;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.property.PropertyService;
import jspeed.base.query.QueryService;
import jspeed.base.util.StringHelper;

  /**
 * 
 * Business information service.
 * 
 */
public class BizService {
    public static final String RCS_ID = "$Id: $";
    /**
     * Eagerly created shared instance; the class has no instance fields, so calls share no state
     * through it.
     */
    private static BizService singleton = new BizService();

    /**
     * 
     * @return BizService
     */
    public static BizService getInstance() {
        return singleton;
    }

    /**
     * 
     * @return Logger
     */
    public Logger getLogger() {
        // A new BizManager is constructed on every call just to obtain its logger.
        return getBizManager().getLogger();
    }

    public BizManager getBizManager() {
        return new BizManager();
    }
    
     public String findBizName(String bizId) throws Exception {
        try {
            HashMap inHash = new HashMap();
            inHash.put("BIZ_ID", bizId);

            // A missing or null BIZ_NAME yields an empty string rather than null.
            HashMap returnHash = DBHelper.cacheResultSet2HashMap(getBizManager().findBizName(inHash));
            return (returnHash.get("BIZ_NAME") == null ? "" : returnHash.get("BIZ_NAME").toString());
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
    }
   
    /**
     * 
     * Find a business information list(biz id, biz name) by parent node(biz id)
     * 
     * @param inHash
     * @return List
     * @throws Exception
     */
    public List findBizListByParentNode(HashMap inHash) throws Exception {
        try {
            return DBHelper.cacheResultSet2List(getBizManager().findBizListByParentNode(inHash));
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
    }
    
    /**
     * 
     * @param bizId
     * @return List
     * @throws Exception
     */
    public List findSubBizList(String bizId) throws Exception {
        getLogger().println(4, "** BizService.getInstance().findSubBizList()");
        
        final String queryKey = "cf.biz.BizService.findSubBizList";

        HashMap inHash = new HashMap();
        
        // PKG_ID "3" is passed to every named query in this class as a fixed parameter.
        inHash.put("PKG_ID", "3");
        inHash.put("BIZ_ID", bizId);

        return DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, inHash));
    }

    /**
     * 
     * @return List
     * @throws Exception
     */
   public List findAllWritableBizList(String userId) throws Exception {
        // Delegates to the two-argument form with AUTH_TP_CD set to "3102".
        return findAllBizList(userId, "3102");
    }

    /**
     * 
     * @return List
     * @throws Exception
     */
    public List findAllBizList(String userId) throws Exception {
        // Leaves AUTH_TP_CD null in the query parameters.
        return findAllBizList(userId, null);
    }
    
    /**
     * 
     * @return List
     * @throws Exception
     */
    public List findAllBizList(String userId, String authType) throws Exception {
        getLogger().println(4, "** BizService.getInstance().findAllBizList()");
        
        final String queryKey = "cf.biz.BizService.findAllBizList";

        HashMap inHash = new HashMap();
        
        inHash.put("PKG_ID", "3");
        inHash.put("AUTH_TP_CD", authType);
        inHash.put("USER_ID", userId);

        return DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, inHash));
    }

    /**
     * 
     * @return List
     * @throws Exception
     */
    public List findAllBizListAdmin() throws Exception {
        getLogger().println(4, "** BizService.getInstance().findAllBizListForAdmin()");
        
        final String queryKey = "cf.biz.BizService.findAllBizListForAdmin";

        HashMap inHash = new HashMap();
        
        inHash.put("PKG_ID", "3");

        return DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, inHash));
    }

    /**
     * 
     * @return HashMap
     * @throws Exception         
     */
    public HashMap findFirstBiz(String userId) throws Exception {
        final String queryKey = "cf.biz.BizService.findFirstBiz";

        HashMap inHash = new HashMap();

        inHash.put("PKG_ID", "3");
        inHash.put("USER_ID", userId);

        return DBHelper.cacheResultSet2HashMap(DBHelper.findObjs(queryKey, inHash));
    }

    /**
     * Logs its three inputs at level 4 before running the query, without catching or handling
     * errors itself.
     */
    public List findAuthSubBizList(String groupId, String roleId, String bizId) throws Exception {
        getLogger().println(4, "** BizService.getInstance().findAuthSubBizList()");
        getLogger().println(4, "GROUP ID=" + groupId); 
        getLogger().println(4, "ROLE ID=" + roleId); 
        getLogger().println(4, "BIZ ID=" + bizId); 
        
        final String queryKey = "cf.biz.BizService.findAuthBizList";
        
        HashMap inHash = new HashMap();

        inHash.put("PKG_ID", "3");
        inHash.put("GROUP_ID", groupId);
        // The role id is stored under the key ROLD_ID, so the named query must read that same key.
        inHash.put("ROLD_ID", roleId);
        inHash.put("BIZ_ID", bizId);

        return DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, inHash));
    }

     public List findAuthSubBizListBySumSet(BigDecimal[] groupIds, BigDecimal[] roleIds, String bizId) throws Exception {
        getLogger().println(128, "** BizService.getInstance().findAuthSubBizListBySumSet()");

        // These id strings are spliced directly into SQL IN lists below, so they must be in
        // comma-separated form.
        String groupId = ResIdHelper.getCommaResIds(groupIds);
        String roleId = ResIdHelper.getCommaResIds(roleIds);
        getLogger().println(128, "GROUP ID=" + groupId); 
        getLogger().println(128, "ROLE ID=" + roleId); 
        getLogger().println(128, "BIZ ID=" + bizId); 
        
        final String queryKey = "cf.biz.BizService.findAuthSubBizListBySumSet";
        // The stored SQL must end inside an open "IN (" for the group ids, because the group list
        // and its closing parenthesis are appended straight after it. Role ids are spliced in the
        // same way; only the parent BIZ_ID is bound, through the single ?. If the helper yields
        // 1,2 and 5, the tail reads 1,2)  AND GRBA.ROLE_ID IN ( 5)  AND GRBA.PAR_BIZ_ID = ?.
        StringBuffer buffer = new StringBuffer(QueryService.getInstance().getSQL(queryKey));
        buffer.append(groupId + ") ");
        buffer.append(" AND GRBA.ROLE_ID IN ( ");
        buffer.append(roleId + ") ");
        buffer.append(" AND GRBA.PAR_BIZ_ID = ? ");
        buffer.append(" AND BIZ.BIZ_ID = GRBA.BIZ_ID ");

        HashMap inHash = new HashMap();
        inHash.put("PKG_ID", "3");
        inHash.put("BIZ_ID", bizId);

        return DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, buffer.toString(), inHash));
     }
    /**
     * 
     * @param inHash
     * @return List
     * @throws Exception
     */
    public List findBizLocList(HashMap inHash) throws Exception {
        List list = null;
        
        try {
            list = DBHelper.cacheResultSet2List(getBizManager().findBizLocList(inHash));

            for (int i = 0; i < list.size(); i++){
            	HashMap map = (HashMap) list.get(i);
            	// HEALTH_CHECK is required here: a missing key makes toString throw
            	// NullPointerException, which is logged and rethrown.
            	if(inHash.get("HEALTH_CHECK").toString().equals("Y")){
                	HashMap returnHash = new HashMap();
	            	try{
	                	// A failing probe is not fatal: the row's RESULT becomes "NOT ALIVE". On
	                	// success, RESULT is whatever cmd.result the returned map holds.
	                	returnHash = FileTransfer.getInstance().healthCheck(map);
	            	}catch(Exception e){
	            		returnHash.put("cmd.result", "NOT ALIVE");
	            	}
	            	map.put("RESULT", returnHash.get("cmd.result"));
            	}
            	
            	// Null text columns become empty strings so the view never receives null for them.
            	map.put("BIZ_NM", StringHelper.evl(map.get("BIZ_NM"), ""));
            	map.put("COLLECT_NAME", StringHelper.evl(map.get("COLLECT_NAME"), ""));
            	// SYS_TYPE is replaced by its label from the cf.system.type property; the column
            	// must be non-null or toString throws.
            	map.put("SYS_TYPE", PropertyService.getInstance().getProperty("cf.system.type", map.get("SYS_TYPE").toString()));
            	map.put("TARGET_IP", StringHelper.evl(map.get("TARGET_IP"), ""));
            	map.put("TARGET_PORT", StringHelper.evl(map.get("TARGET_PORT"), ""));
            	// A null CONNECT_TYPE shows as "N/A"; otherwise its code is translated through the
            	// cf.connect.type property.
            	map.put("CONNECT_TYPE", (map.get("CONNECT_TYPE") == null ? "N/A" : PropertyService.getInstance().getProperty("cf.connect.type", map.get("CONNECT_TYPE").toString())));
            	
            }  
            
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
        return list;
    }
    
    public List findCollectListByBizId(HashMap inHash) throws Exception {
        try {
            return DBHelper.cacheResultSet2List(getBizManager().findCollectListByBizId(inHash));
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
    }
    
    /**
     * 
     * @param inHash
     * @return List
     * @throws Exception
     */
    public List findBizLocListByBizId(HashMap inHash) throws Exception {
        List list = null;
        
        try {
            list = DBHelper.cacheResultSet2List(getBizManager().findBizLocListByBizId(inHash));

            for (int i = 0; i < list.size(); i++){
            	HashMap map = (HashMap) list.get(i);
            	// Unlike findBizLocList, a missing HEALTH_CHECK simply skips the probe instead of
            	// failing.
            	if("Y".equals( (String)inHash.get("HEALTH_CHECK"))){
	            	HashMap returnHash = new HashMap();
	            	try{
	                	returnHash = FileTransfer.getInstance().healthCheck(map);
	            	}catch(Exception e){
	            		returnHash.put("cmd.result", "NOT ALIVE");
	            	}
	            	map.put("RESULT", returnHash.get("cmd.result"));
            	}
            	
            	map.put("BIZ_NM", StringHelper.evl(map.get("BIZ_NM"), ""));
            	map.put("COLLECT_NAME", StringHelper.evl(map.get("COLLECT_NAME"), ""));
            	map.put("SYS_TYPE", PropertyService.getInstance().getProperty("cf.system.type", map.get("SYS_TYPE").toString()));
            	map.put("TARGET_IP", StringHelper.evl(map.get("TARGET_IP"), ""));
            	map.put("TARGET_PORT", StringHelper.evl(map.get("TARGET_PORT"), ""));
            	map.put("CONNECT_TYPE", (map.get("CONNECT_TYPE") == null ? "N/A" : PropertyService.getInstance().getProperty("cf.connect.type", map.get("CONNECT_TYPE").toString())));
            	
            }  
            
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
        return list;
    }
    
    /**
     * 
     * @param inHash
     * @return List
     * @throws Exception
     */
    public List findBizLocListByResId(HashMap inHash) throws Exception {
        try {
            return DBHelper.cacheResultSet2List(getBizManager().findBizLocListByResId(inHash));
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
    }    
    
    /**
     * 
     * @param inHash
     * @return HashMap
     * @throws Exception
     */
    public HashMap findBizLocListByBizLocId(HashMap inHash) throws Exception {
        try {
            return DBHelper.cacheResultSet2HashMap(getBizManager().findBizLocListByBizLocId(inHash));
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
    }
    
    /**
     * find BizNm from CollectId
     * @param inHash
     * @return
     * @throws Exception
     */
    public String findBizNmByCollectId(HashMap inHash) throws Exception {
        try {
        	String bizNm = ""; 
        	final String queryKey = "cf.biz.BizService.findBizNmByCollectId";
        	HashMap returnHash = DBHelper.cacheResultSet2HashMap(DBHelper.findObjs(queryKey, inHash));
            if(returnHash != null){
            	// String.valueOf turns a missing BIZ_NM into the text "null", not an empty string;
            	// the empty default applies only when no map comes back.
            	bizNm = String.valueOf(returnHash.get("BIZ_NM"));
            }
            return bizNm;
    	} catch (Exception e) {
            ExceptionHandler.handleException(e, getLogger());
            throw e;
        }
    }

    /**
     * 
     * @param inHash
     * @return CacheResultSet
     * @throws Exception
     */
    public CacheResultSet findExtraObjectTargetsByBizLocId(HashMap inHash) throws Exception {
    	
    	BuildObjectLocDAO dao = null;
		
		try {
			dao = new BuildObjectLocDAO();
			// Here the handler is called without a logger, and the DAO is released in finally
			// whether the query succeeds or throws.
			return dao.executeQuery("cf.biz.BizService.findExtraObjectTargetsByBizLocId", inHash);
			
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
    }

    /**
     * 
     * @param inHash
     * @return HashMap
     * @throws Exception
     */
    public HashMap findBizLocGrpByBizLocId(HashMap inHash) throws Exception {
    	
        BizLocDAO dao = null;
        CacheResultSet crset = null;
        
        try {
		    dao = new BizLocDAO();
		    crset = dao.executeQuery("cf.biz.loc.BizService.findBizLocGrpByBizLocId", inHash);
		    
		    // The result set is converted to a map before finally releases both it and the DAO, so
		    // the caller never holds a released resource.
		    return DBHelper.cacheResultSet2HashMap(crset);
		    
        } catch(Exception e) {
		    ExceptionHandler.handleException(e);
		    throw e;
        } finally {
            DBHelper.release(crset);
            DBHelper.release(dao);
        }
    }
    
    /**
     * 
     * @param inHash
     * @return HashMap
     * @throws Exception
     */
    public HashMap findBizLocGrpByBizLocGrpCd(HashMap inHash) throws Exception {
    	
        BizLocDAO dao = null;
        CacheResultSet crset = null;
        
        try {
		    dao = new BizLocDAO();
		    crset = dao.executeQuery("cf.biz.loc.BizService.findBizLocGrpByBizLocGrpCd", inHash);
		    
		    return DBHelper.cacheResultSet2HashMap(crset);
		    
        } catch(Exception e) {
		    ExceptionHandler.handleException(e);
		    throw e;
        } finally {
            DBHelper.release(crset);
            DBHelper.release(dao);
        }
    }
    
    /**
     * 
     * @param inHash
     * @return List
     * @throws Exception
     */
    public List findBizLocListByGrpCd(HashMap inHash) throws Exception {
        
    	BizLocDAO dao = null;
        CacheResultSet crset = null;
        
        try {
		    dao = new BizLocDAO();
		    crset = dao.executeQuery("cf.biz.loc.BizService.findBizLocListByGrpCd", inHash);
		    
		    // As above, the rows are copied into a List before the finally block releases the
		    // result set and the DAO.
		    return DBHelper.cacheResultSet2List(crset);
		    
        } catch(Exception e) {
		    ExceptionHandler.handleException(e);
		    throw e;
        } finally {
            DBHelper.release(crset);
            DBHelper.release(dao);
        }
    }
    
    /**
     * 
     * @param inHash
     * @return List
     * @throws Exception
     */
    public List findBizLocListAll(HashMap inHash) throws Exception {
    	
        BizLocDAO dao = null;
        CacheResultSet crset = null;
        
        try {
		    dao = new BizLocDAO();
		    crset = dao.executeQuery("cf.biz.loc.BizService.findBizLocListAll", inHash);
		    
		    return DBHelper.cacheResultSet2List(crset);
		    
        } catch(Exception e) {
		    ExceptionHandler.handleException(e);
		    throw e;
        } finally {
            DBHelper.release(crset);
            DBHelper.release(dao);
        }
    }
}
