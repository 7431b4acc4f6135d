/*
 * Schedules single and group deploy runs as timer tasks and reverses them. A request passes
 * checkAccess, then chkRunTime fixes a 14-character start time. The record's status is saved under
 * _M_BEFORE_STATUS and set to "C", and the task is registered under a prefixed key. delete,
 * isScheduled and getBatchStatus find the task again by that same key. getInstance must run first,
 * since it also creates the static DeployManager behind getLogger and getDeployManager.
 */
package com.ellenix.cf.rt.deploy;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.batch.AbstractBatchService;
import com.ellenix.cf.rt.batch.deploy.DeployTask;
import com.ellenix.cf.rt.batch.deploy.MultiDeployTask;
import com.ellenix.cf.rt.deploy.adaptors.CFDeployAdaptor;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.StringUtil;
import com.ellenix.cf.util.ValidationHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

public class DeployBatchService extends AbstractBatchService {
	public String preFixDeploy = "DEPLOY_";
	/**
	 * Built once from preFixDeploy at construction, giving "DEPLOY_GROUP.".
	 */
	public String preFixGroupDeploy = preFixDeploy + "GROUP.";
	
	private static DeployBatchService deployBatchManager = null;
	private static DeployManager deployManager = null;

	private static String loggerPreFix = "<DEPLOY> ";
	
	/**
	 * get instance of DeployBatchService 
	 */
	public static DeployBatchService getInstance() {
		// On clustered setups the singleton is a CFDeployAdaptor instead; deployManager is created
		// in this same first call and never replaced.
		if (deployBatchManager == null) {
			/**
			 * clustered WAS uses the deploy adaptor
			 */
			if (CFOptionHelper.isWasClustering()) {
				deployBatchManager = new CFDeployAdaptor();
			} else { 
				if (deployBatchManager == null)
				deployBatchManager = new DeployBatchService();
			}
			deployManager = new DeployManager();
		}
		return deployBatchManager;
	}

	public Logger getLogger() {
		return deployManager.getLogger();
	}

	public DeployManager getDeployManager() {
		return deployManager;
	}
	
	/**
	 * "R" checks rollback rights when IS_AFTER_COMPLETE is "Y", skips the check when IS_DEPLOY_DR
	 * is "Y", and otherwise checks real-deploy rights for DEPLOY_ID; "T" and "X" need TEST_BUILD
	 * and TEST2_BUILD; any other or missing SYS_TYPE needs BUILD. A denial throws before any
	 * status is changed.
	 */
	protected void checkAccess(HashMap inHash) throws Exception {
		BigDecimal userId = StringUtil.toBigDecimal(inHash.get("USER_ID"));
		AuthHelper helper = new AuthHelper(StringUtil.toBigDecimal(inHash.get("INST_ID")), userId);
		boolean isOk = false;

		if ("R".equals(inHash.get("SYS_TYPE"))) {
			if ("Y".equals(inHash.get("IS_AFTER_COMPLETE")))	{
				isOk = helper.canRealRollback(StringUtil.toBigDecimal(inHash.get("DEPLOY_ID")));
			} else if ("Y".equals(inHash.get("IS_DEPLOY_DR")))	{
				isOk = true;
			} else {
				isOk = helper.canRealDeploy(StringUtil.toBigDecimal(inHash.get("DEPLOY_ID")));
			}
		} else if ("T".equals(inHash.get("SYS_TYPE"))) {
			isOk = helper.isAccessable("TEST_BUILD");
		} else if ("X".equals(inHash.get("SYS_TYPE"))) {
			isOk = helper.isAccessable("TEST2_BUILD");
		} else {
			isOk = helper.isAccessable("BUILD");
		}		
		if (!isOk) throw new Exception("Can't access!! ( right )"); 
	}

	/**
	 * This method is for registering new deploy
	 */
	public void insert(HashMap inHash) throws Exception {
		runDeployReq(true, inHash);
	}

	protected String chkRunTime(HashMap inHash) throws Exception {
		// Immediate schedules ("I") use the current time as START_DT, in the same 14-character
		// form checked below.
		if ("I".equals(inHash.get("SCHEDULE_TYPE"))) {
			inHash.put("START_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
		}
		String batchDate = (String) inHash.get("START_DT");
		// Reserved schedules ("R") whose START_DT is missing or, say, 8 characters long fall back
		// to EXPECTED_DEPLOY_DT, or to "" when that is absent, which then fails the 14-length
		// check.
		if ("R".equals(inHash.get("SCHEDULE_TYPE")) 
				&& (StringHelper.isNull(batchDate) 
						|| batchDate.length()!= 14)) {
			batchDate = StringHelper.evl(inHash.get("EXPECTED_DEPLOY_DT"), "");
		}
		ValidationHelper.validLength(batchDate, 14, "deploy day is not valid");
		
		return batchDate;
	}
	
	protected void runDeployReq(boolean isInsert, HashMap inHash) throws Exception {
		
		checkAccess(inHash);
		String batchDate = chkRunTime(inHash);
		
		CacheResultSet crs = getDeployManager().findByPrimaryKey(inHash);
		// Records the status that delete restores: "C" with a RESULT becomes "A", "C" without one
		// becomes "B", and anything else is copied; if no row is found the key stays unset.
		if (crs.next()) {
			if ("C".equals(crs.getString("BEFORE_STATUS")) && crs.getString("RESULT") != null) inHash.put("_M_BEFORE_STATUS", "A");
			else if ("C".equals(crs.getString("BEFORE_STATUS")) && crs.getString("RESULT") == null) inHash.put("_M_BEFORE_STATUS", "B");
			else inHash.put("_M_BEFORE_STATUS", crs.getString("BEFORE_STATUS"));
		}

		// Status "C" is written before scheduling, so a scheduling failure leaves it in place.
		inHash.put("STATUS", "C");
		getDeployManager().updateStatus(inHash);
		
		// create run task
		TimerTask timerTask = new DeployTask( inHash );
		String key = getKey(inHash.get("DEPLOY_ID").toString());

		getLogger().println(128, loggerPreFix + "Deploy  Batch Key=" + key);
		getLogger().println(4, loggerPreFix + "DEPLOY ID=" + inHash.get("DEPLOY_ID") + " is on Scheduling");
		// isInsert only decides whether the scheduler entry is created or replaced; the key, e.g.
		// "DEPLOY_42" for DEPLOY_ID 42, is how delete later finds this task.
		if ( isInsert ) {
			createScheduler(key, timerTask, getScheduleDate(batchDate) );
		} else {
			modifyScheduler(key, timerTask, getScheduleDate(batchDate) );
		}
		getLogger().println(4, loggerPreFix + "DEPLOY ID=" + inHash.get("DEPLOY_ID") + " is on Scheduled");				
	}
	
	public void update(HashMap inHash) throws Exception {
		runDeployReq(false, inHash);
	}
	
	/**
	 * Marks the group "C" first, then schedules only when the MultiDeployTask holds at least one
	 * child deploy; with a null or empty list the group keeps "C" and nothing is scheduled. This
	 * path makes no checkAccess call.
	 */
	public void runMultiDeploy(boolean isInsert, HashMap inHash) throws Exception {
		inHash.put("STATUS", "C");
		getDeployManager().updateGroupStatus(inHash);
		
		MultiDeployTask task = new MultiDeployTask(inHash);
		List list = task.getDeployList();
		if ( list != null && list.size()> 0 ) {
			String batchDate = chkRunTime(inHash);
			// create run task
			String key = getGroupKey(inHash.get("DEPLOY_GROUP_ID").toString());

			task.getRun().startChildDeployStatus();
			getLogger().println(128, loggerPreFix + "Deploy  Batch Key=" + key);
			getLogger().println(4, loggerPreFix + "DEPLOY GROUP ID =" + inHash.get("DEPLOY_GROUP_ID") + " is on Scheduling");				
			if ( isInsert ) {
				createScheduler(key, task, getScheduleDate(batchDate) );
			} else {				
				modifyScheduler(key, task, getScheduleDate(batchDate) );
			}
			getLogger().println(4, loggerPreFix + "DEPLOY GROUP ID =" + inHash.get("DEPLOY_GROUP_ID") + " is on Scheduled");				
		}
	}
	
	/**
	 * Group deletes (GROUP_TYPE "M") clear the group status and reset each child map's STATUS to
	 * its saved _M_BEFORE_STATUS in one batch update; single deletes restore the value saved by
	 * runDeployReq. Both need the task still in the batch list, and the scheduler entry is removed
	 * only after these writes.
	 */
	public void delete(HashMap inHash) throws Exception {	
		String key = null;
		if ("M".equals((String)inHash.get("GROUP_TYPE"))) {
			key = getGroupKey(inHash.get("DEPLOY_GROUP_ID").toString());
			
			inHash.put("STATUS", "");
			getDeployManager().updateGroupStatus(inHash);
			
			MultiDeployTask task = (MultiDeployTask)super.getBatchList().get(key);
			List list = task.getDeployList();
			if ( list != null && list.size() > 0 ) {
				for ( int i = 0 ; i < list.size(); i++ ) {
					HashMap map = ( HashMap ) list.get(i);
					map.put("STATUS",  map.get("_M_BEFORE_STATUS"));
				}
				getDeployManager().updateStatus( list );
			}			
		} else {
			key = getKey(inHash.get("DEPLOY_ID").toString());
			
			DeployTask task = (DeployTask)super.getBatchList().get(key);
			inHash.put("STATUS",  task.getStatus().get("_M_BEFORE_STATUS"));
			
			getDeployManager().updateStatus(inHash);								
		}	
		getLogger().println(128, loggerPreFix + "Deploy Delete Batch Key=" + key);
		removeScheduler(key);
		getLogger().println(4, loggerPreFix + "DEPLOY ID=" + inHash.get("DEPLOY_ID") + " is UnScheduled");
	}
	
	/**
	 * When the task's status map shows "A", the entry is removed through removeSchedulerNormal and
	 * false is returned; if that removal throws, the exception is dropped and true is returned.
	 */
	public boolean isScheduled(String key) throws Exception {
		boolean result = super.isScheduled(key);
		if ( result ) {
			HashMap batchMap = null;
			Object task = super.getBatchList().get(key);
			if ( key.indexOf("GROUP.") > -1 ) { 
				batchMap =  ((MultiDeployTask)task).getStatus();
			} else {
				batchMap = ((DeployTask)task).getStatus();
			}
			String batchStatus  = StringHelper.evl(batchMap.get("STATUS"), "");
			if ( batchStatus.equals("A") ) {
				try {				
					super.removeSchedulerNormal(key);
					//success..
					return false;
				} catch (Exception e) {
					
				}				
			}
		}
		return result;
	}
	
	/**
	 * Returns the scheduled task's status map, choosing the task type by the same "GROUP." test;
	 * the key must be in the batch list.
	 */
	public HashMap getBatchStatus(String key) throws Exception {
		HashMap batchMap = null;
		Object task =   super.getBatchList().get(key);
		if ( key.indexOf("GROUP.") > -1 ) { 
			batchMap =  ((MultiDeployTask) super.getBatchList().get(key)).getStatus();
		} else {
			batchMap = ((DeployTask)super.getBatchList().get(key)).getStatus();
		}
		return batchMap;
	}
	
	public String getKey(String key) {
		return preFixDeploy + key;
	}
	
	/**
	 * Group keys carry the prefix twice: group 7 gives "DEPLOY_DEPLOY_GROUP.7", which the "GROUP."
	 * test in isScheduled recognizes.
	 */
	public String getGroupKey(String key) {
		return preFixDeploy + preFixGroupDeploy + key;
	}

	public void reloadConnectionLicense() {}
}
