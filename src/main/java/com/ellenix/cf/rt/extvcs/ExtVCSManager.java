/*
 * Singleton service that manages external VCS settings and lists. Each write method opens its own
 * ExtVCSDAO and begins a transaction. It then runs the statements for the main record, its map
 * record and its schedule, and commits. On any exception it reports the error, rolls back and
 * rethrows, and it releases the DAO in every case. The schedule DAO is created from the same
 * DBAssistant as the ExtVCSDAO, so its statement falls inside the same begin and commit. The
 * commit and resource list queries take an MCommonDAO from the caller, who keeps ownership of it.
 */
package com.ellenix.cf.rt.extvcs;

import com.ellenix.cf.rt.connect.ConnectManager;
import com.ellenix.cf.schedule.IScheduleDAO;
import com.ellenix.cf.schedule.MMScheduleUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.express.server.dao.MCommonDAO;
import com.ellenix.express.server.dao.MCommonDAOSingle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;

public class ExtVCSManager {

	public static final String RCS_ID = "$Id: ExtVCSManager.java,v 1.5 2019/12/24 00:10:18 devuser Exp $";
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and all callers
	 * share one instance.
	 */
	private static ExtVCSManager singleton = new ExtVCSManager();
	
	public static ExtVCSManager getInstance() { 	return singleton; 	}
	
	public Logger getLogger() { 
		return LogService.getInstance().getLogger() ;
	}
	
	public List findExtVCSConnectList() throws Exception {
		try {
			List returnList = new ArrayList();
			
			HashMap inHash = new HashMap();
			// Passed as a quoted list fragment in one string, not as a list object, so the connect
			// query receives both types together.
			inHash.put("CONNECT_TYPES", "'G','S'");
			
			returnList = ConnectManager.getInstance().getConnectListByConnectType(inHash);
			
			// Sorts by CONNECT_NAME in natural String order, which is case-sensitive; a null
			// CONNECT_NAME on the left side of a comparison throws NullPointerException.
			Collections.sort(returnList, new Comparator<HashMap<String, String>>() {
				@Override
				public int compare(HashMap<String, String> first, HashMap<String, String> second) {
					return first.get("CONNECT_NAME").compareTo(second.get("CONNECT_NAME"));
				};
			});
			
			return returnList;
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	public CacheResultSet getExtVCSList(HashMap inHash) throws Exception {
		ExtVCSDAO extVCSDao = null;
		try {
			
			extVCSDao = new ExtVCSDAO();
			return extVCSDao.getExtVCSList(inHash);
		} catch(Exception e) {
			ExceptionHandler.handleException(e,getLogger());
			throw e;
		} finally {
			DBHelper.release(extVCSDao);
		}
	}
	
	public void insertExtVCS(HashMap inHash) throws Exception {
		ExtVCSDAO extVCSDao = null;
		try {
			extVCSDao = new ExtVCSDAO();
			
			extVCSDao.begin();
			
			extVCSDao.insert(inHash);
			
			extVCSDao.insertExtVCSMap(inHash);
			
			
		    IScheduleDAO scheduleDao = MMScheduleUtil.getDAO(extVCSDao.getDBAssistant());
			scheduleDao.insert(inHash);
			extVCSDao.commit();
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			DBHelper.rollback(extVCSDao);
			throw e;
		} finally {
			DBHelper.release(extVCSDao);
		}
	}
	
	public void updateExtVCS(HashMap inHash) throws Exception {
 		ExtVCSDAO extVCSDao = null;
		try {
			extVCSDao = new ExtVCSDAO();
			
			extVCSDao.begin();
			
			extVCSDao.update(inHash);
			
			extVCSDao.updateExtVCSMap(inHash);

		    IScheduleDAO scheduleDao = MMScheduleUtil.getDAO(extVCSDao.getDBAssistant());
			scheduleDao.update(inHash);
			extVCSDao.commit();
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			DBHelper.rollback(extVCSDao);
			throw e;
		} finally {
			DBHelper.release(extVCSDao);
		}
	}
	
	public void deleteExtVCS(HashMap inHash) throws Exception {
		ExtVCSDAO extVCSDao = null;
		try {
			extVCSDao = new ExtVCSDAO();
			
			extVCSDao.begin();
			
			// Deletes dependent rows first and the main record last: version maps, versions, maps,
			// then the record itself, then its schedule.
			extVCSDao.deleteExtVCSVersionMap(inHash);
			extVCSDao.deleteExtVCSVersion(inHash);
			extVCSDao.deleteExtVCSMap(inHash);
			extVCSDao.delete(inHash);
			
		    IScheduleDAO scheduleDao = MMScheduleUtil.getDAO(extVCSDao.getDBAssistant());
			scheduleDao.delete(inHash);
			extVCSDao.commit();
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			DBHelper.rollback(extVCSDao);
			throw e;
		} finally {
			DBHelper.release(extVCSDao);
		}
	}
	
	public CacheResultSet getCollectList() throws Exception {
		ExtVCSDAO extVCSDao = null;
		try {
			extVCSDao = new ExtVCSDAO();
			// Runs the query with no parameter map.
			return extVCSDao.executeQuery("com.ellenix.cf.ExtVCSManager.getCollectList");
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(extVCSDao);
		}
	}
	
	public CacheResultSet getCommitListFromExtVCS(MCommonDAO dao, HashMap inHash) throws Exception {
		return dao.executeQuery("com.ellenix.cf.ExtVCSManager.findCommitListFromExtVCS", inHash);
	}
	
	/**
	 * Runs the companion _totalCount query with the same parameters, so a caller can pair it with
	 * getCommitListFromExtVCS.
	 */
	public CacheResultSet getCommitListFromExtVCSTotalCount(MCommonDAO dao, HashMap inHash) throws Exception {
		return dao.executeQuery("com.ellenix.cf.ExtVCSManager.findCommitListFromExtVCS_totalCount", inHash);
	}
	
	public CacheResultSet getResourceListInExtVCSCommit(MCommonDAO dao, HashMap inHash) throws Exception {
		return dao.executeQuery("com.ellenix.cf.ExtVCSManager.findResourceListInExtVCSCommit", inHash);
	}
	
	public CacheResultSet getResourceListInExtVCSCommitTotalCount(MCommonDAO dao, HashMap inHash) throws Exception {
		return dao.executeQuery("com.ellenix.cf.ExtVCSManager.findResourceListInExtVCSCommit_totalCount", inHash);
	}
	
	public CacheResultSet getResFromCommitListForAddRes(HashMap inHash) throws Exception {
		// Uses a new MCommonDAOSingle of its own rather than a DAO from the caller.
		MCommonDAOSingle dao = new MCommonDAOSingle();
		return dao.executeQuery("com.ellenix.cf.ExtVCSManager.findResFromCommitListForAddRes",inHash);
	}
	
	public CacheResultSet getResourceListFromExtVCS(MCommonDAO dao, HashMap inHash) throws Exception {
		// The query id is written with underscores, not in the dotted form the other ids use.
		return dao.executeQuery("com_ellenix_cf_ExtVCSManager_findResourceListFromExtVCS", inHash);
	}
	
}
