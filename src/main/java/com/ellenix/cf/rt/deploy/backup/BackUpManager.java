/*
 * Reads deployment backup records for a deploy id through named queries and returns them as a
 * CacheResultSet. Each of the first three lookups has two forms. One opens its own ResourceDAO and
 * releases it in finally. The other runs on a CommonDAO the caller passes in and leaves that DAO
 * open for the caller. findCopyObjBackupByDeployId has only the self-contained form and uses a
 * CFCommonDAO. Logging goes through a DeployManager that getDeployManager builds afresh on every
 * call.
 */
package com.ellenix.cf.rt.deploy.backup;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.util.DBHelper;

import java.util.HashMap;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;

public class BackUpManager {

	public static final String RCS_ID = "$Id: $";
	
	private static String loggerPreFix = "\u003C" + BackUpManager.class.getName() + "\u003E";
	
	public Logger getLogger() { 
		return getDeployManager().getLogger() ;
	}
	
	public DeployManager getDeployManager() {
		return new DeployManager();
	}
	
	public CacheResultSet findBackupByDeployId(HashMap inHash) throws Exception {
		
		ResourceDAO resourceDAO = null;
		try {
			resourceDAO = new ResourceDAO();
			return findBackupByDeployId(resourceDAO, inHash);
		} catch (Exception e) {
			throw e;
		} finally { 
			DBHelper.release( resourceDAO );
		}
	}
	
	/**
	 * inHash supplies the query parameters as is; the DAO is not released here, so it can be one
	 * the caller is already using.
	 */
	public CacheResultSet findBackupByDeployId(CommonDAO commonDAO, HashMap inHash) throws Exception {
		return commonDAO.executeQuery("cf.deploy.BackUpManager.findByDeployId",inHash);
	}

	public CacheResultSet findObjBackupByDeployId(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		try {
			resourceDAO = new ResourceDAO();
			return findObjBackupByDeployId(resourceDAO, inHash);
		} catch (Exception e) {
			throw e;
		} finally { 
			DBHelper.release( resourceDAO );
		}
	}

	public CacheResultSet findObjBackupByDeployId(CommonDAO commonDAO, HashMap inHash) throws Exception {
		return commonDAO.executeQuery("cf.deploy.BackUpManager.findObjByDeployId",inHash);
	}
	
	public CacheResultSet findModuleBackupByDeployId(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		try {
			resourceDAO = new ResourceDAO();
			return findModuleBackupByDeployId(resourceDAO, inHash);
		} catch (Exception e) {
			throw e;
		} finally { 
			DBHelper.release( resourceDAO );
		}
	}

	public CacheResultSet findModuleBackupByDeployId(CommonDAO commonDAO, HashMap inHash) throws Exception {
		return commonDAO.executeQuery("cf.deploy.BackUpManager.findModuleByDeployId",inHash);
	}
	
	
	/**
	 * No catch block: an exception goes straight to the caller after the DAO is released.
	 */
	public CacheResultSet findCopyObjBackupByDeployId(HashMap inHash) throws Exception {
		
		CFCommonDAO commonDAO = null;
		try {
			
			commonDAO = new CFCommonDAO();
			
			return commonDAO.executeQuery("cf.deploy.BackUpManager.findCopyObjBackupByDeployId",inHash);
		} finally { 
			DBHelper.release( commonDAO );
		}
		
	}
	
}
