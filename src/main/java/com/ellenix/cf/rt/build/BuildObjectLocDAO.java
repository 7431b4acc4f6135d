/*
 * Data access for build object location records and their build targets: each method runs one
 * named query ID, with the caller's HashMap as parameters. Most lookups return a CacheResultSet,
 * and writes go through executeUpdate. The three deploy-ID lookups share one query template. They
 * fill its WHERE1 placeholder from a dynamic map, then append a SYS_TYPE/JOB_GROUP clause before
 * running it. Helpers that hold a result set release it in finally, and the one-argument
 * findObjsByDeployUnitId also releases the DAO itself.
 */
package com.ellenix.cf.rt.build;

import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.express.server.db.CommonDAO;

import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;

public class BuildObjectLocDAO extends CommonDAO {
    public static final String RCS_ID = "$Id: $";

    public BuildObjectLocDAO() throws Exception
    {
    }

    public BuildObjectLocDAO(DBAssistant dba) throws Exception
    {
        super(dba);
    }

    public CacheResultSet findObj(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLocDAO.findObj";
        return executeQuery(queryId, inHash);
    }



    public CacheResultSet findBuildObjTargetLoc(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLocDAO.findBuildObjTargetLoc";
        return executeQuery(queryId, inHash);
    }

    public CacheResultSet findBuildObjTargets(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLocDAO.findBuildObjTargets";
        return executeQuery(queryId, inHash);
    }


    public CacheResultSet findObjs(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLocDAO.findObjs";
        return executeQuery(queryId, inHash);
    }

    /**
    * 배포 ID로 배포 객체를 조회한다.
    * 배포 조회 모드가 아니면 상태가 UPLOAD, DISCARD 이거나 CHG_TYPE='R' 인 것만 조회되도록 함.
    */
   public CacheResultSet findObjsByDeployId(HashMap inHash) throws Exception
   {
       String queryId = "com.ellenix.site.dao.BuildObjectLocDAO.findObjsByDeployId";

		// WHERE1 is set in both branches, either to an empty string or to a status filter, so
		// getSQL always has a value for the placeholder.
		HashMap dynaMap = new HashMap();

		// Only the exact string "Y" selects view mode; a missing key or any other value falls into
		// the filtered branch, and a non-String value fails the cast.
		if("Y".equals((String)inHash.get("__IS_DEPLOY_VIEW_MODE"))) {
			dynaMap.put("WHERE1", "");
		}
		else {
			// Outside view mode, a row passes only if COMPLETE_TYPE is UPLOAD or DISCARD, or
			// CHG_TYPE is R; the fragment starts with AND, so it must follow an existing condition
			// in the template.
			dynaMap.put("WHERE1"
					  ,"AND (  "
					  + " (COMPLETE_TYPE='UPLOAD' ) "
					  + "OR (COMPLETE_TYPE='DISCARD' ) "
					  + "or (CHG_TYPE='R') "
					  + ") ");
		}

		String sql =QueryService.getInstance().getSQL(queryId, dynaMap);

		// This clause is appended after template expansion, so it ends the query. Rows whose
		// B.SYS_TYPE is not R are kept unless JOB_GROUP is APPLY, and R rows are kept only for
		// IMMEDIATE_APPLY or APPLY. For example, SYS_TYPE 'D' with JOB_GROUP 'APPLY' is dropped,
		// while SYS_TYPE 'R' with 'APPLY' stays.
		sql += " AND ( ( B.SYS_TYPE != 'R' AND A.JOB_GROUP <> 'APPLY') OR (B.SYS_TYPE='R' AND A.JOB_GROUP IN ('IMMEDIATE_APPLY','APPLY')))";
       // This overload receives the assembled SQL together with the query ID, and inHash supplies
       // the parameter values.
       return executeQuery(queryId, sql, inHash);
   }
   
   
   /**
    *  SUB PLAN IS_SELECT=Y 로 조회.
    */
   public CacheResultSet findSelectedObjsByDeployId(HashMap inHash) throws Exception
   {
       // Reuses the findObjsByDeployId template with WHERE1 empty, so no COMPLETE_TYPE or CHG_TYPE
       // filter applies here, whatever the view-mode flag says.
       String queryId = "com.ellenix.site.dao.BuildObjectLocDAO.findObjsByDeployId";

		HashMap dynaMap = new HashMap();
		dynaMap.put("WHERE1", "");

		String sql =QueryService.getInstance().getSQL(queryId, dynaMap);

		// Unlike findObjsByDeployId, SYS_TYPE R rows are kept only for IMMEDIATE_APPLY; R rows
		// with APPLY are left to findSelectedObjsByDeployIdForApply.
		sql += " AND ( ( B.SYS_TYPE != 'R' AND A.JOB_GROUP <> 'APPLY') OR (B.SYS_TYPE='R' AND A.JOB_GROUP IN ('IMMEDIATE_APPLY')))";
		sql +=" AND IS_SELECT='Y'";
		
       return executeQuery(queryId, sql, inHash);
   }
   
   /**
    *  SUB PLAN APPLY 형상 객체 IS_SELECT=Y 로 조회.
    */
   public CacheResultSet findSelectedObjsByDeployIdForApply(HashMap inHash) throws Exception
   {
       String queryId = "com.ellenix.site.dao.BuildObjectLocDAO.findObjsByDeployId";

		// Same template and empty WHERE1 as the other selected-object lookup; only the appended
		// clause differs.
		HashMap dynaMap = new HashMap();
		dynaMap.put("WHERE1", "");

		// inHash must contain SYS_TYPE, because toString() is called on it next and throws
		// NullPointerException when the key is absent. With SYS_TYPE 'R', the clause becomes
		// B.SYS_TYPE='R' AND A.JOB_GROUP IN ('APPLY').
		String sql =QueryService.getInstance().getSQL(queryId, dynaMap);

		// SYS_TYPE 값의 작은따옴표를 이스케이프하여 SQL에 붙인다.
		sql += " AND (B.SYS_TYPE='"+inHash.get("SYS_TYPE").toString().replace("'", "''")+"' AND A.JOB_GROUP IN ('APPLY'))";
		sql +=" AND IS_SELECT='Y'";
		
       return executeQuery(queryId, sql, inHash);
   }

    public void insert(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLocDAO.insert";
        executeUpdate(queryId, inHash);
    }
    
    public void insertBuildObjectTarget(HashMap inHash) throws Exception
    {
    	   String queryKey = "com.ellenix.site.dao.BuildObjectLocDAO.insertBuildObjectTarget";
    	   executeUpdate(queryKey, inHash);    
    }
    
    public void updateBuildObjectTarget(HashMap inHash) throws Exception
    {
    	String queryKey = "com.ellenix.site.dao.BuildObjectLocDAO.updateBuildObjectTarget";
    	executeUpdate(queryKey, inHash);    
    }

    public void update(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLocDAO.update";
        executeUpdate(queryId, inHash);
    }

    public void delete(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLocDAO.delete";
        executeUpdate(queryId, inHash);
    }
    
    public void deleteBuildObjTargets(HashMap inHash) throws Exception
    {
        String queryKey = "com.ellenix.site.dao.BuildObjectLocDAO.deleteBuildObjTargets";
        executeUpdate(queryKey, inHash);    	
    }
    
    public void deleteBuildObjectTarget(HashMap inHash) throws Exception
    {
        // The query ID ends in deleteBuildObjTarget (singular), which differs from the method name
        // and from deleteBuildObjTargets above.
        String queryKey = "com.ellenix.site.dao.BuildObjectLocDAO.deleteBuildObjTarget";
        executeUpdate(queryKey, inHash);    	
    }
    
    public void deleteByBizLocId(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLocDAO.deleteByBizLocId";
        executeUpdate(queryId, inHash);
    }
    
    
    /**
     * 추가 배포 위치 ID(EXTRA_DEPLOY_LOC_ID)를 조회한다.
     * @return 첫 번째 행의 EXTRA_DEPLOY_LOC_ID
     * @throws Exception
     */
    public int getExtraDeployLocId() throws Exception {    	
    		  CacheResultSet crset = null;
     	  try {
   	        // Uses the cf.buildobject query namespace rather than com.ellenix.site.dao, and passes
   	        // no parameters.
   	        crset = executeQuery("cf.buildobject.BuildObjectLocDAO.getExtraDeployLocId");
   	        
	        // Moves to the first row; any further rows are ignored.
	        crset.next();
	        return crset.getInt("EXTRA_DEPLOY_LOC_ID");
   
        } catch (Exception e) {
            // The handler runs first and the same exception is then rethrown, so callers still see
            // the failure.
            ExceptionHandler.handleException(e);
            throw e;
        } finally {
            // Runs on success and on failure; the int has already been read, so the release does
            // not affect the returned value.
            DBHelper.release(crset);
        }
    }
    
    /**
     * 기본키를 포함하여 등록한다.
     * @param inHash
     * @return 반영된 행 수
     * @throws Exception
     */
    public int insertWithPrimaryKey(HashMap inHash) throws Exception {    	
    	// Returns the row count from executeUpdate, unlike the void insert above.
    	return executeUpdate("cf.buildobject.BuildObjectLocDAO.insertWithPrimaryKey", inHash);
    }
    
    /**
     * 배포 단위 ID로 배포 객체 목록을 조회한다.
     * @param inHash
     * @return
     * @throws Exception
     */
    public List findObjsByDeployUnitId(HashMap inHash) throws Exception
    {
        try {
            // Delegates to the two-argument overload, using this DAO to run the query.
            return findObjsByDeployUnitId(this, inHash);
        }
        catch(Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        }
        finally {
            // Releases this DAO after the inner call has already released its result set; being in
            // finally, it runs even when the query throws.
            DBHelper.release(this);
        }
    }
    
    /**
     * Runs the query on whichever jspeed CommonDAO is passed in, so the caller chooses the DAO
     * that executes it.
     */
    public List findObjsByDeployUnitId(jspeed.base.dao.CommonDAO dao, HashMap inHash) throws Exception {
    	CacheResultSet crset = null;
    	try {
            crset = dao.executeQuery("cf.buildobject.BuildObjectLocDAO.findObjsByDeployUnitId", inHash);
            // The rows are converted into a List before finally releases crset, and that List is
            // what the caller receives.
            return DBHelper.cacheResultSet2List(crset);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally {
            DBHelper.release(crset);
        }
    }
}
