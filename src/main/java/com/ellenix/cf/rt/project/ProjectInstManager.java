/*
 * Drives project-instance records and their developer assignments through named SQL map statements
 * run by MCommonDAO. Methods that take a DBAssistant or an MCommonDAO run on the caller's
 * connection and never begin, commit or close it, so their updates join whatever transaction that
 * connection is in. Methods that write through their own MCommonDAO begin a transaction, commit on
 * success, roll back and rethrow on failure, and close it in finally. Most methods pass the
 * caller's map straight to the statements, often after writing keys such as STEP, INST_ID or
 * DEV_STATUS into it.
 */
package com.ellenix.cf.rt.project;

import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ValidationHelper;
import com.ellenix.express.server.dao.MCommonDAO;
import com.itplus.wf.inst.ProcessInstService;

import java.util.HashMap;
import java.util.List;

import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.query.DBAssistant;

public class ProjectInstManager {

	 protected final Logger log = LogService.getInstance().getLogger("cf.user.log");
	
	public void enableDevStep(DBAssistant dba,HashMap inHash) throws Exception {
		
		MCommonDAO dao = new MCommonDAO(dba.getQueryHelper().getConnection());
		String key = "";
		
		// STEP is written into the caller's map, so both updates below read DEV and the caller
		// still sees it afterwards.
		inHash.put("STEP", "DEV");
		key = "com.ellenix.cfclient.actions.project.inst.updateProjectInstByDeployId";
		dao.executeUpdate(key, inHash);
		
		key = "com.ellenix.cfclient.actions.project.inst.updateUserDevsForDevelop";
		dao.executeUpdate(key, inHash);
		
	}
	
	public void enableDevStepByInstId(HashMap inHash) throws Exception {
		
		MCommonDAO dao = new MCommonDAO();
		String key = "";
		                
		try {
		            dao.begin();
		            
			inHash.put("STEP", "DEV");
			key = "com.ellenix.cfclient.actions.project.inst.updateProjectInstByInstId";
			dao.executeUpdate(key, inHash);
			
			key = "com.ellenix.cfclient.actions.project.inst.updateUserDevsForDevelopByInstId";
			dao.executeUpdate(key, inHash);
		            
		            dao.commit();
		        }
		        catch(Exception e){
		            dao.rollback();
		            throw e;
		        }
		        finally {
		            dao.close();
		        }
		
	}
	
	public HashMap insertUpdateProject(HashMap inHash) throws Exception {
        
		MCommonDAO dao = null;
        String key = "";

        try {
            dao = new MCommonDAO();

            // INST_ID is generated from the process instance sequence only when absent, before the
            // transaction starts; inHash is returned so the caller learns the new id.
            if( inHash.get("INST_ID") == null ) inHash.put("INST_ID", String.valueOf(ProcessInstService.getInstance().getProcInstSeq()));
            
            dao.begin();
            key = "com.ellenix.cfclient.actions.project.inst.insertUpdateProjectInst";
            dao.executeUpdate(key, inHash);
            
            // Existing developer rows are deleted before re-inserting from DEV_USER_LIST, so the
            // list replaces the earlier assignment instead of adding to it; an empty array leaves
            // no developers.
            key = "com.ellenix.cfclient.actions.project.inst.deleteUserDevs";
            dao.executeUpdate(key, inHash);
            
            key = "com.ellenix.cfclient.actions.project.inst.insertUserDevs";
            String [] devUserList = (String[]) inHash.get("DEV_USER_LIST");
            // One parameter map is reused and only WRITER changes per pass: a list {"a","b"} runs
            // two inserts sharing INST_ID and STEP_TYPE. A missing DEV_USER_LIST fails at length,
            // which rolls back the project update too.
            HashMap map = new HashMap();
            map.put("INST_ID", inHash.get("INST_ID"));
            map.put("STEP_TYPE", inHash.get("STEP"));
            for (int i=0; i<devUserList.length; i++) {
            	String devId = devUserList[i];
            	map.put("WRITER", devId);
            	dao.executeUpdate(key, map);
            }
            
            dao.commit();
            
            return inHash;
        }
        catch(Exception e){
            dao.rollback();
            throw e;
        }
        finally {
            dao.close();
        }		
		
	}
	
	public HashMap insertProject(HashMap inHash) throws Exception {
        
		MCommonDAO dao = null;
        String key = "";

        try {
            dao = new MCommonDAO();

            // Same upsert as insertUpdateProject, but developer rows are left untouched.
            if( inHash.get("INST_ID") == null ) inHash.put("INST_ID", String.valueOf(ProcessInstService.getInstance().getProcInstSeq()));
            
            dao.begin();
            
            key = "com.ellenix.cfclient.actions.project.inst.insertUpdateProjectInst";
            dao.executeUpdate(key, inHash);
            
            dao.commit();

            return inHash;
        }
        catch(Exception e){
            dao.rollback();
            throw e;
        }
        finally {
            dao.close();
        }       
		
	}
	
	
	public HashMap insertDevs(HashMap inHash) throws Exception {
        
		MCommonDAO dao = null;
        String key = "";

        try {
            dao = new MCommonDAO();

            // No id is generated here, so INST_ID is checked with ValidationHelper.validNull
            // before the transaction begins.
            ValidationHelper.validNull(inHash.get("INST_ID"), "INST_ID CAN'T NULL");
            
            dao.begin();
            
            key = "com.ellenix.cfclient.actions.project.inst.deleteUserDevs";
            dao.executeUpdate(key, inHash);
            
            key = "com.ellenix.cfclient.actions.project.inst.insertUserDevs";
            String [] devUserList = (String[]) inHash.get("DEV_USER_LIST");
            HashMap map = new HashMap();
            map.put("INST_ID", inHash.get("INST_ID"));
            map.put("STEP_TYPE", inHash.get("STEP"));
            for (int i=0; i<devUserList.length; i++) {
            	String devId = devUserList[i];
            	map.put("WRITER", devId);
            	dao.executeUpdate(key, map);
            }
                        
            dao.commit();

            return inHash;
        }
        catch(Exception e){
            dao.rollback();
            throw e;
        }
        finally {
            dao.close();
        }       
		
	}	
	
	public HashMap getProjectInfo(HashMap inHash) throws Exception {
        
		MCommonDAO dao = null;
        String key = "";

        try {
            dao = new MCommonDAO();
            
            key = "com.ellenix.cfclient.actions.project.inst.selectProjectInfo";
            // Read only, so no begin or commit; DBHelper turns the cached result set into one
            // HashMap and finally closes the DAO.
            return DBHelper.cacheResultSet2HashMap(dao.executeQuery(key, inHash));
            
        }
        catch(Exception e){
            throw e;
        }
        finally {
            dao.close();
        }       
		
	}	
	
	public void approveChkInReq(DBAssistant dba,HashMap inHash,HashMap reqMap) throws Exception {
		
		
		MCommonDAO dao = new MCommonDAO(dba.getQueryHelper().getConnection());
		String key = "";
		
		// The requesting developer's row is marked CHK_IN first, so the check below already counts
		// it.
		reqMap.put("DEV_STATUS", "CHK_IN");
		key = "com.ellenix.cfclient.actions.project.inst.updateUserDevs";
		dao.executeUpdate(key, reqMap);
		
		key = "com.ellenix.cfclient.actions.project.inst.selectUserDevs";
		List devUserList = DBHelper.cacheResultSet2List(dao.executeQuery(key, reqMap));
		
		// The project advances only when every developer row reads CHK_IN: with three rows, one
		// still in another status, the method returns and STEP stays unchanged. An empty list
		// skips the loop and still sets DEVDONE.
		for(int i =0;i<devUserList.size();i++) {
			HashMap map = (HashMap)devUserList.get(i);
			String status = (String)map.get("STATUS");
			if(!"CHK_IN".equals(status)) return;
		}
		
		reqMap.put("STEP", "DEVDONE");
		key = "com.ellenix.cfclient.actions.project.inst.updateProjectInst";
		dao.executeUpdate(key, reqMap);
		
		
	}
	
	public void requestChkInReq(DBAssistant dba,HashMap inHash) throws Exception {
		
		MCommonDAO dao = new MCommonDAO(dba.getQueryHelper().getConnection());
		String key = "";
		// No status is set here; the update writes whatever the caller put in inHash.
		key = "com.ellenix.cfclient.actions.project.inst.updateUserDevs";
		dao.executeUpdate(key, inHash);
		
	}
	

	public void deleteProjectStatus(MCommonDAO dao, HashMap inHash) throws Exception {
		
		// The statement key lies outside the project namespace and runs on the caller's dao
		// without any commit here.
		String key = "com.ellenix.wfclient.work.deleteRequest";
		dao.executeUpdate(key, inHash);
		
	}	
	
	public void updateProjectStatus(MCommonDAO dao, HashMap inHash) throws Exception {
		
		String key = "com.ellenix.cfclient.actions.project.inst.updateProjectStatus";
		dao.executeUpdate(key, inHash);
		
	}	
	
	
	
	
}
