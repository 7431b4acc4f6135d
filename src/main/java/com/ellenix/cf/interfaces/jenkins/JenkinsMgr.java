/*
 * Manages Jenkins job registrations and calls a Jenkins server over its REST API. A single shared
 * instance serves all callers, and each database method opens its own JenkinsMgrDAO. The write
 * methods group their statements in one transaction, committed on success and rolled back on
 * failure. Job rows are linked to collect ids through collect-map rows that insert, update and
 * delete keep in step with the job row. Remote calls take URL, credentials and job name from the
 * request map or the stored job row from findById, send them through RestAPIUtil.scrape, and log
 * the raw response.
 */
package com.ellenix.cf.interfaces.jenkins;

import com.ellenix.cf.rt.connect.ConnectManager;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.RestAPIUtil;
import com.ellenix.express.server.dao.MCommonDAOSingle;

import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.util.StringHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class JenkinsMgr {
    public static final String RCS_ID = "$Id: $";
	private Logger logger = LogService.getInstance().getLogger();

	/**
	 * Created eagerly when the class loads; getInstance returns this one object to every caller.
	 */
	private static JenkinsMgr singleton = new JenkinsMgr();
	
	public static JenkinsMgr getInstance()
	{
		return singleton;
	}
	
	public CacheResultSet findJenkinsJobList(HashMap inHash) throws Exception {
		JenkinsMgrDAO dao = null;
		try {
			dao = new JenkinsMgrDAO();
			return dao.findJenkinsList(inHash);
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}

	public List findJenkinsConnectList() throws Exception {
		try {
			HashMap inHash = new HashMap();
			// The connect type value carries its own single quotes.
			inHash.put("CONNECT_TYPES", "'J'");
			return ConnectManager.getInstance().getConnectListByConnectType(inHash);
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} 
	}
	
	/**
	 * Inserts the job row, then one collect-map row per id in COLLECT_ID, all in one transaction.
	 * COLLECT_ID is overwritten with each single id, so the caller's map holds the last id
	 * afterwards; a missing COLLECT_ID throws before commit and rolls back the job insert.
	 */
	public void insertJenkinInfo(HashMap inHash) throws Exception {
		JenkinsMgrDAO dao = null;
		try {
			
			dao = new JenkinsMgrDAO();
			dao.begin();
			dao.insert(inHash);
			
			String[] collectIds = StringHelper.split(inHash.get("COLLECT_ID").toString(), true);
			
			for(String m : collectIds){
				inHash.put("COLLECT_ID", m);
				dao.insertCollectMap(inHash);	
			}
			
			dao.commit();
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			DBHelper.rollback(dao);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}

	public void insertJenkinConnectInfo(HashMap inHash) throws Exception {
		JenkinsMgrDAO dao = null;
		try {
			
			dao = new JenkinsMgrDAO();
			dao.begin();
			dao.insertConnect(inHash);
			dao.commit();
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			DBHelper.rollback(dao);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}

	/**
	 * The job row is updated first, then collect maps are deleted under OLD_JOBNAME and reinserted
	 * under the new JOBNAME. Example: renaming job A to B deletes the maps filed under A and
	 * inserts the COLLECT_ID list under B.
	 */
	public void updateJenkinInfo(HashMap inHash) throws Exception {
		JenkinsMgrDAO dao = null;
		try {
			
			dao = new JenkinsMgrDAO();
			
			dao.begin();
			dao.update(inHash);
			
			String newJobName = (String)inHash.get("JOBNAME");
			// JOBNAME is swapped to the old name only for the delete and restored right after,
			// since one map feeds every statement.
			inHash.put("JOBNAME", (String)inHash.get("OLD_JOBNAME"));
			
			dao.deleteCollectMap(inHash);

			
			inHash.put("JOBNAME", newJobName);
			String[] collectIds = StringHelper.split(inHash.get("COLLECT_ID").toString(), true);
			
			for(String m : collectIds){
				inHash.put("COLLECT_ID", m);
				dao.insertCollectMap(inHash);	
			}
			
			dao.commit();
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			DBHelper.rollback(dao);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	
	public void deleteJenkinInfo(HashMap inHash) throws Exception {
		JenkinsMgrDAO dao = null;
		try {
			dao = new JenkinsMgrDAO();
			
			dao.begin();
			// Collect maps are removed before the job row, inside the same transaction.
			dao.deleteCollectMap(inHash);
			dao.delete(inHash);
			dao.commit();
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			DBHelper.rollback(dao);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	

    public CacheResultSet findMyJenkinsJobList(HashMap inHash) throws Exception {
        try {
            
            // Runs through MCommonDAOSingle rather than JenkinsMgrDAO, so there is no DAO to
            // release.
            return new MCommonDAOSingle().executeQuery("com.ellenix.cf.interfaces.jenkins.findMyJenkinsJobList", inHash);
            
        } catch ( Exception e ) {
            ExceptionHandler.handleException(e);
            throw e;
        }
    }
	
	
	
	/**
	 * Asks the server for only the listed fields through the tree parameter and returns the job
	 * objects keyed by name; a later job with the same name replaces an earlier one.
	 */
	public HashMap retriveJenkinsJobList(HashMap inHash) throws Exception {
		HashMap outMap = new HashMap();
		
		try {
			
			String url = (String)inHash.get("URL") + "/api/json?tree=jobs[name,url,build,concurrentBuild,buildable,build,color,weather,inQueue,lastBuild[number,result,timestamp,estimatedDuration],nextBuildNumber,property[parameterDefinitions[name]]]";
	        String username = (String)inHash.get("USER_ID");
	        String password = (String)inHash.get("PASSWORD");

			String result = RestAPIUtil.scrape(url, username, password);
	        
			logger.println(128, result);
	        
			JSONObject resultObj = JSONObject.fromObject(result);
			JSONArray jobArray = (JSONArray)resultObj.get("jobs");
	         
			for(int i=0;i<jobArray.size();i++){
				JSONObject obj = (JSONObject)jobArray.get(i);
				outMap.put(obj.get("name"), obj);
			}
				
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		}
		
		return outMap;
	}
	

	
	public String build(HashMap inHash) throws Exception {
		JenkinsMgrDAO dao = null;
		try {
			dao = new JenkinsMgrDAO();

			//connectInfo 가져와야 함. 
	        HashMap infoMap =  DBHelper.cacheResultSet2HashMap(dao.findById(inHash));
			
			// HAS_PARAM of Y selects buildWithParameters, while any other or missing value selects
			// build. Only the parameterised form appends CF_INST_ID_LIST, and only when INST_ID is
			// present.
			String buildName = inHash.get("HAS_PARAM") != null && "Y".equals(inHash.get("HAS_PARAM").toString()) ? "buildWithParameters" : "build";
			String instIdParam = "";
			if(buildName.equals("buildWithParameters")) {
				instIdParam = inHash.get("INST_ID") != null ? "&CF_INST_ID_LIST=" + inHash.get("INST_ID") : "";
			}
			
			// Example: stored URL base, JOBNAME deploy, TOKEN t1 and LOGIN_ID u1 without
			// parameters give base/job/deploy/build?token=t1&delay=0sec&cause=ChangeFlowCallbyu1.
			String url = (String)infoMap.get("URL") + "/job/" + infoMap.get("JOBNAME") + "/" + buildName + "?token="+infoMap.get("TOKEN")+"&delay=0sec&cause=ChangeFlowCallby" + inHash.get("LOGIN_ID") + instIdParam;
	        String username = (String)infoMap.get("USER_ID");
	        String password = (String)infoMap.get("PASSWORD");
	        

			String result = RestAPIUtil.scrape(url, username, password);
	        
			logger.println(128, result);
			// A non-empty response body is treated as a failed trigger; only an empty response is
			// returned.
			if(!StringHelper.isNull(result)) throw new Exception("can't build from jenkins. please contact to admin."); 
			
			return result;
			
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	
	public String getLastConsoleLog(HashMap inHash) throws Exception {
		JenkinsMgrDAO dao = null;
		try {
			dao = new JenkinsMgrDAO();

			//connectInfo 가져와야 함. 
	        HashMap infoMap =  DBHelper.cacheResultSet2HashMap(dao.findById(inHash));
			
			// Reads the plain console text of the job's last build, using the credentials stored
			// with the job.
			String url = (String)infoMap.get("URL") + "/job/" + infoMap.get("JOBNAME") + "/lastBuild/consoleText";
	        String username = (String)infoMap.get("USER_ID");
	        String password = (String)infoMap.get("PASSWORD");
	        

			String result = RestAPIUtil.scrape(url, username, password);
	        
			logger.println(128, result);
			
			return result;
			
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
}
