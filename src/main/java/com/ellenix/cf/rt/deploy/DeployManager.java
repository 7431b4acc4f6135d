/*
 * Stores deploy requests and their child rows (resources, objects, object copies, modules, module
 * deploys, builds and attachments), and answers lookup and status queries about them. Most read
 * methods open a DAO, run a named query, and release the DAO in finally. Write methods come in
 * pairs. A public wrapper begins a transaction, calls an overload that takes a caller's
 * DBAssistant or DAO, commits, and rolls back on failure. Callers that already hold a transaction
 * can call the inner overload directly to take part in it. Create, modify and selection updates
 * use the IS_SELECT flag to decide which child rows are kept. Extra deploys copy a file to a
 * remote host and record each outcome in history. Group creation rebuilds a group's parent map.
 */
package com.ellenix.cf.rt.deploy;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.resources.ResIdHelper;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.resources.ResourceVersionViewManager;
import com.ellenix.cf.rt.resources.adaptor.DefaultAdaptor;
import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.util.StringUtil;
import com.ellenix.cf.util.ValidationHelper;
import com.itplus.common.dao.CuserDAO;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.property.PropertyService;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

public class DeployManager {

	/** The CVS Revision. */
	public static final String RCS_ID = "$Id: DeployManager.java,v 1.56 2019/07/08 07:44:14 devuser Exp $";

	/**
	 * One logger named cf.deploy.log, looked up when each instance is built and shared by all its
	 * methods; getLogger exposes it.
	 */
	private Logger deployLogger = LogService.getInstance().getLogger(
			"cf.deploy.log");

	/**
	 * Prefix placed on the new-deploy-id line that createDeploy writes to the log.
	 */
	private static String loggerPreFix = "<DEPLOY> ";

	public Logger getLogger() {
		return deployLogger;
	}

	/**
	 * Loads one deploy record through DeployDAO.findObj. The catch only rethrows; the finally
	 * releases the DAO on both success and failure.
	 */
	public CacheResultSet findByPrimaryKey(HashMap inHash) throws Exception {
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();

			return deployDAO.findObj(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}

	/**
	 * Loads a deploy's attachment rows through DeployDAO.getAttach. The DAO is released in
	 * finally.
	 */
	public CacheResultSet findAttachByPrimaryKey(HashMap inHash) throws Exception {
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();

			return deployDAO.getAttach(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}

	/**
	 * Runs the findByInstId query and wraps the result with CFFieldCipherHelper.getCacheResultSet
	 * before returning it. checkInterimDeployResultSuccess scans this result for the first
	 * temporary deploy.
	 */
	public CacheResultSet findByInstId(HashMap inHash)
			throws Exception {
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();

			return CFFieldCipherHelper.getCacheResultSet(deployDAO.executeQuery(
					"cf.resources.DeployService.findByInstId", inHash));
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}
	
	/**
	 * Same open, query, wrap and release pattern as findByInstId, using the WithWriter variant of
	 * the deploy query.
	 */
	public CacheResultSet findDeployByInstIdNWriter(HashMap inHash)
			throws Exception {
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();

			return CFFieldCipherHelper.getCacheResultSet(deployDAO.executeQuery("cf.resources.DeployManager.findDeployByInstIdNWriter", inHash));
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}

	/**
	 * Counterpart of findDeployByInstIdNWriter that uses the WithoutWriter query key.
	 */
	public CacheResultSet findDeployByInstIdNWithoutWriter(HashMap inHash)
			throws Exception {
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();
			return CFFieldCipherHelper.getCacheResultSet(deployDAO.executeQuery("cf.resources.DeployManager.findDeployByInstIdNWithoutWriter", inHash));
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}

	
	/**
	 * Soft-deletes the deploys listed in CHECK_DEPLOY_ID within one transaction. It first releases
	 * the DEPLOY locks on their resources, then sets each deploy's STATUS to D. The rows are not
	 * physically removed. The return value is the number of ids, or 0 when the array is null or
	 * empty.
	 */
	public int deleteDeployByInstIdNWriter(HashMap inHash) throws Exception {
		DeployDAO deployDAO = null;
		int size = 0;
		try {
			deployDAO = new DeployDAO();
			deployDAO.begin();

			String[] selectDeployId = (String[]) inHash.get("CHECK_DEPLOY_ID");
			// Unlocking and the status change share one DAO. A failure in either step rolls both
			// back, so locks are never released for deploys that stay active.
			deployUnlock(deployDAO, inHash, selectDeployId);
			
			size = updateStatus(deployDAO, selectDeployId);
			deployDAO.commit();
		} catch (Exception e) {
			DBHelper.rollback(deployDAO);
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
		return size;
	}

	/**
	 * Returns every deploy row matching inHash, through DeployDAO.findObjs.
	 */
	public CacheResultSet findDeploys(HashMap inHash) throws Exception {
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();
			return deployDAO.findObjs(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}

	/**
	 * Runs findDeployList with an empty positional parameter array and returns the HashMap that
	 * DBHelper.findObjs builds for that form.
	 */
	public HashMap findDeployList(HashMap inHash) throws Exception {
		String key = "cf.deploy.DeployManager.findDeployList";
		Object[] oParam = new Object[0];
		return DBHelper.findObjs(key, inHash, oParam);
	}
	
	/**
	 * Runs the rollback-success query for one deploy through DBHelper, without a DAO of its own.
	 */
	public CacheResultSet findRollbackSuccessListByDeployId(HashMap inHash) throws Exception {
		String key = "cf.deploy.DeployManage.findRollbackSuccessListByDeployId";
		return DBHelper.findObjs(key, inHash);
	}

	/**
	 * Runs the query for the whole deploy, then filters the rows in memory, keeping only those
	 * whose RES_ID is in resIds. Row order is preserved. For example, resIds {A, C} with rows A,
	 * B, C returns A and C. A null resIds makes Arrays.asList throw a NullPointerException.
	 */
	public CacheResultSet findDeployedHignVersionByDeployId(HashMap inHash, String[] resIds) throws Exception {
		String key = "cf.deploy.findDeployedHignVersionByDeployId";
		StringBuffer sb = new StringBuffer();
		List temp = Arrays.asList(resIds);

		CacheResultSet crs = DBHelper.findObjs(key, inHash);

		// The copy keeps the column names of crs but no rows; the matching rows are appended to it
		// below.
		CacheResultSet crs1 = DBHelper.copyOnlyFieldName(crs);
		
		while(crs.next()) {
			if(temp.contains(crs.getString("RES_ID"))) {
				crs1.addRow(crs.getObjectArr());
			}
		}
		
		return crs1;
	}
	
	public CacheResultSet findDeployResMapByPrimaryKey(HashMap inHash) throws Exception {
		DeployResMapDAO deployResMapDAO = null;
		try {
			deployResMapDAO = new DeployResMapDAO();
			return deployResMapDAO.findObjs(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResMapDAO);
		}
	}

	/**
	 * Lists the resources that can go into a new deploy for an instance. When
	 * __IS_DEPLOY_VIEW_MODE is Y, WHERE1 is empty and every row is returned. Otherwise, rows with
	 * COMPLETE_TYPE equal to COMPLETE are excluded. The SQL text comes from QueryService with
	 * WHERE1 already substituted, then runs under the same key with inHash binds.
	 */
	public CacheResultSet findDeployableCreateFormByInstId(HashMap inHash) throws Exception {
		DeployResMapDAO deployResMapDAO = null;
		try {
			deployResMapDAO = new DeployResMapDAO();
			HashMap dynaMap = new HashMap();
			if("Y".equals((String)inHash.get("__IS_DEPLOY_VIEW_MODE"))) {
				dynaMap.put("WHERE1", "");
			} else {
				// NVL turns a null COMPLETE_TYPE into a blank, so the != test keeps those rows
				// instead of dropping them as an unknown comparison.
				dynaMap.put("WHERE1", "AND NVL(COMPLETE_TYPE,' ') !='COMPLETE'");
			}
			String sql = QueryService.getInstance().getSQL("cf.resources.DeployService.findDeployableCRMapByInstId", dynaMap);
			return CFFieldCipherHelper.getCacheResultSet(deployResMapDAO.executeQuery("cf.resources.DeployService.findDeployableCRMapByInstId", sql, inHash));
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResMapDAO);
		}
	}

	/**
	 * Runs the findDeployResMapByInstId query and returns the result without the
	 * CFFieldCipherHelper wrapping used by the create form.
	 */
	public CacheResultSet findDeployableModifyFormByInstId(HashMap inHash)
			throws Exception {
		DeployResMapDAO deployResMapDAO = null;
		try {
			deployResMapDAO = new DeployResMapDAO();
			return deployResMapDAO.executeQuery(
					"cf.resources.DeployService.findDeployResMapByInstId", inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResMapDAO);
		}
	}

	/**
	 * Returns the deployable map rows for the operation form of an instance through the
	 * findDeployableDeployMapByInstId query.
	 */
	public CacheResultSet findDeployableOpFormByInstId(HashMap inHash)
			throws Exception {
		DeployResMapDAO deployResMapDAO = null;
		try {
			deployResMapDAO = new DeployResMapDAO();
			return deployResMapDAO.executeQuery(
					"cf.resources.DeployService.findDeployableDeployMapByInstId", inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResMapDAO);
		}
	}
	
	/**
	 * Same as findDeployableOpFormByInstId, but keyed by deploy id.
	 */
	public CacheResultSet findDeployableOpFormByDeployId(HashMap inHash)
			throws Exception {
		DeployResMapDAO deployResMapDAO = null;
		try {
			deployResMapDAO = new DeployResMapDAO();
			return deployResMapDAO.executeQuery(
					"cf.resources.DeployService.findDeployableOpFormByDeployId", inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResMapDAO);
		}
	}
	
	/**
	 * Single-row lookup of a deploy result through DeployResultDAO.findObj.
	 */
	public CacheResultSet findDeployResult(HashMap inHash) throws Exception {
		DeployResultDAO deployResultDAO = null;
		try {
			deployResultDAO = new DeployResultDAO();
			return deployResultDAO.findObj(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResultDAO);
		}
	}
	
	/**
	 * Multi-row lookup of deploy results through DeployResultDAO.findObjs.
	 */
	public CacheResultSet findDeployResults(HashMap inHash) throws Exception {
		DeployResultDAO deployResultDAO = null;
		try {
			deployResultDAO = new DeployResultDAO();
			return deployResultDAO.findObjs(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResultDAO);
		}
	}
	
	/**
	 * Returns a resource's deploy history through DeployHistoryDAO.findDeployResHistory. The DAO
	 * is released afterwards.
	 */
	public CacheResultSet findDeployResHistory(HashMap inHash) throws Exception {
		DeployHistoryDAO deployResHistoryDAO = null;
		try {
			deployResHistoryDAO = new DeployHistoryDAO();
			return deployResHistoryDAO.findDeployResHistory(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResHistoryDAO);
		}
	}
	
	/**
	 * Hook lookup through DBHelper alone. The overload below runs the same query key on a
	 * CommonDAO that the caller supplies.
	 */
	public CacheResultSet findDeployHook(HashMap inHash) throws Exception {
		String queryKey = "cf.deploy.DeployManager.findDeployHook";
		return DBHelper.findObjs(queryKey, inHash);
	}
	
	/**
	 * Runs the query on the caller's DAO, so it sees work done earlier in that DAO's transaction.
	 */
	public CacheResultSet findDeployHook(CommonDAO commonDAO, HashMap inHash) throws Exception {
		String queryKey = "cf.deploy.DeployManager.findDeployHook";
		return DBHelper.findObjs(commonDAO, queryKey, inHash);
	}
	
	/**
	 * Hooks filtered by the is-before flag in inHash. A CommonDAO overload follows for use inside
	 * a caller's transaction.
	 */
	public CacheResultSet findDeployHookByIsBefore(HashMap inHash) throws Exception {
		String queryKey = "cf.deploy.DeployManager.findDeployHookByIsBefore";
		return DBHelper.findObjs(queryKey, inHash);
	}
	
	public CacheResultSet findDeployHookByIsBefore(CommonDAO commonDAO, HashMap inHash) throws Exception {
		String queryKey = "cf.deploy.DeployManager.findDeployHookByIsBefore";
		return DBHelper.findObjs(commonDAO, queryKey, inHash);
	}

	/**
	 * Hooks for an instance, always run on the caller's DAO.
	 */
	public CacheResultSet findDeployHookByInstId(CommonDAO commonDAO, HashMap inHash) throws Exception {
		String queryKey = "cf.deploy.DeployManager.findDeployHookByInstId";
		return DBHelper.findObjs(commonDAO, queryKey, inHash);
	}
	
	/**
	 * Reads hook execution log rows through DBHelper.
	 */
	public CacheResultSet findDeployHookLog(HashMap inHash) throws Exception {
		String queryKey = "cf.deploy.DeployManager.findDeployHookLog";
		return DBHelper.findObjs(queryKey, inHash);
	}
	
	/**
	 * Wraps createDeploy(DBAssistant, HashMap) in its own transaction. A failure anywhere in the
	 * creation rolls back the header, the child rows and the locks together.
	 */
	public int createDeploy(HashMap inHash) throws Exception {
		DeployDAO deployDAO = null;
		int retCnt = 0;
		try {
			deployDAO = new DeployDAO();
			deployDAO.begin();
			retCnt = createDeploy(deployDAO.getDBAssistant(), inHash);
			deployDAO.commit();
		} catch (Exception e) {
			DBHelper.rollback(deployDAO);
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}

		return retCnt;
	}

	/**
	 * Inserts a new deploy with STATUS B and then its child rows. It does not commit; the caller
	 * owns the transaction. The method changes inHash, adding STATUS, DEPLOY_ID and
	 * DEPLOYER_DEP_ID, and puts DEPLOY_ID into every child map. The return value is the DATA size
	 * plus the OBJ_DATA and OBJ_COPY_DATA sizes; module and build rows are not counted. Example: 3
	 * resources and 2 objects return 5. When DATA is null, the header insert count is the starting
	 * value, so 2 objects return 1 + 2 = 3.
	 */
	public int createDeploy(DBAssistant db, HashMap inHash) throws Exception {
		DeployDAO deployDAO = null;
		DeployResMapDAO deployResMapDAO = null;
		int retCnt = 0;

		try {
			DefaultAdaptor adaptor = new DefaultAdaptor();
			deployDAO = new DeployDAO(db);
			
			String sysType = (String)inHash.get("SYS_TYPE");
			// When LOCK_TYPE is null, DEPLOY is passed to the adaptor's lock calls.
			String lockType = StringHelper.nvl((String)inHash.get("LOCK_TYPE"), "DEPLOY");
			deployResMapDAO = new DeployResMapDAO(db);
			// The new DEPLOY_ID comes from the cf.deploy.getMaxId query and is logged at level
			// 128.
			int deployId = deployDAO.getMaxId("cf.deploy.getMaxId", "DEPLOY_ID");
			getLogger().println(128, loggerPreFix + "NEW Deploy Id=" + deployId);
			// Runs before the insert so that DEPLOYER_DEP_ID is already in inHash when the header
			// row is written.
			setDeployerDepId(deployDAO, inHash);

			inHash.put("STATUS", "B");
			inHash.put("DEPLOY_ID", String.valueOf(deployId));
			
			// This count is kept only when DATA is null. Otherwise it is replaced by the size of
			// the resource list.
			retCnt = deployDAO.insert(inHash);
			
			// update attach
			String[] attachIds = (String[])inHash.get("ATTACH_IDS");
			// Attachment rows are inserted only when ATTACH_IDS has at least one entry.
			if(attachIds != null && attachIds.length > 0) {
				deployDAO.insertAttach(inHash);
			}

			// RESOURCE LIST
			ArrayList data = (ArrayList) inHash.get("DATA");
			if (data != null) {
				ArrayList deployLockResIdList = new ArrayList();
				
				retCnt = data.size();
				HashMap deployResMapHash = null;
				for (int i = 0; i < retCnt; i++) {
					deployResMapHash = (HashMap) data.get(i);
					deployResMapHash.put("DEPLOY_ID", String.valueOf(deployId));
					// Each resource map is queued with the list size, and each carries the new
					// DEPLOY_ID as a string.
					deployResMapDAO.insertBatch(deployResMapHash, retCnt);
					
					// Locks are collected only for SYS_TYPE R. The indexOf check removes
					// duplicates and keeps first-seen order. For example, resources X, Y, X give
					// the lock list [X, Y].
					if("R".equals(sysType) && deployLockResIdList.indexOf((String)deployResMapHash.get("RES_ID")) < 0) {
						deployLockResIdList.add((String)deployResMapHash.get("RES_ID"));
					}
				}

				// CHECK UPPER VERSION
				if("Y".equals(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "USE_DEPLOY_LOCK"), "Y")) && deployLockResIdList.size() > 0) {
					// When the USE_DEPLOY_LOCK option is absent, evl supplies Y, so the check runs
					// by default. If an upper version is already deployed, the returned message
					// aborts the creation with an exception. The wrapper then rolls everything
					// back.
					String msg = ResourceVersionViewManager.getInstance().existDeployedUpperVersion(deployResMapDAO.getDBAssistant(), inHash, true);
					if(msg != null) throw new Exception("Exist deployed upper version.<br>" + msg);
					
					//USE_DEPLOY_LOCK
					adaptor.checkDeployLock(deployResMapDAO, deployLockResIdList, inHash, lockType);
					// The lock is taken only after checkDeployLock returns normally, and it uses
					// the same DAO and LOCK_TYPE as the check.
					adaptor.deployLock(deployResMapDAO, deployLockResIdList, inHash, lockType);
				}
			}

			// OBJ LIST
			ArrayList objData = (ArrayList) inHash.get("OBJ_DATA");
			if (objData != null) {
				// Object rows are added to the returned count before they are inserted.
				retCnt += objData.size();
				int objCnt = objData.size();
				HashMap deployObjMapHash = null;
				for (int i = 0; i < objCnt; i++) {
					deployObjMapHash = (HashMap) objData.get(i);
					deployObjMapHash.put("DEPLOY_ID", String.valueOf(deployId));
					deployResMapDAO.insertObjBatch(deployObjMapHash, objCnt);
				}
			}

			// Object-copy rows follow the same pattern as object rows, through insertObjCopyBatch.
			ArrayList objCopyData = (ArrayList) inHash.get("OBJ_COPY_DATA");
			if(objCopyData != null) {
				retCnt +=  objCopyData.size();
				int objCnt = objCopyData.size();
				HashMap deployObjMapHash = null;
				for(int i=0; i<objCnt ;i++) {
					deployObjMapHash = (HashMap)objCopyData.get(i);
					deployObjMapHash.put("DEPLOY_ID", String.valueOf(deployId));
					deployResMapDAO.insertObjCopyBatch(deployObjMapHash, objCnt);
				}
			}
			
			// MODULE LIST
			int i = 0;
			// Module rows get the new DEPLOY_ID and are queued. A null list is treated as empty,
			// and module rows are not counted in the result.
			ArrayList moduleList = (ArrayList) inHash.get("MODULE_LIST");
			int moduleCnt = moduleList != null?moduleList.size():0;
			HashMap moduleMapHash = null;
			for (i = 0; i < moduleCnt; i++) {
				moduleMapHash = (HashMap) moduleList.get(i);
				moduleMapHash.put("DEPLOY_ID", String.valueOf(deployId));
				deployResMapDAO.insertModuleBatch(moduleMapHash, moduleCnt);
			}
			
			// MODULE DEPLOY
			i = 0;
			// The count variable is reused for the module-deploy list. These rows are not counted
			// in the result either.
			ArrayList moduleDeployList = (ArrayList) inHash.get("MODULE_DEPLOY_LIST");
			moduleCnt = moduleDeployList != null?moduleDeployList.size():0;
			for (i = 0; i < moduleCnt; i++) {
				moduleMapHash = (HashMap) moduleDeployList.get(i);
				moduleMapHash.put("DEPLOY_ID", String.valueOf(deployId));
				deployResMapDAO.insertModuleDeployBatch(moduleMapHash, moduleCnt);
			}

			// BUILD LIST (call sequence in list order)
			ArrayList buildList =  (ArrayList) inHash.get("BUILD_LIST");
			if (buildList != null) {
				int size = buildList.size();
				
				HashMap deployBuildMapHash = null;
				for (i = 0; i < size; i++) {
					deployBuildMapHash = (HashMap) buildList.get(i);
					deployBuildMapHash.put("DEPLOY_ID", String.valueOf(deployId));
					// BUILD_CALL_SEQ is the 1-based position in BUILD_LIST, so the third build
					// gets "3". The list order therefore defines the build call order.
					deployBuildMapHash.put("BUILD_CALL_SEQ", String.valueOf(i+1));
					deployResMapDAO.insertBuildBatch(deployBuildMapHash, size);
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
		}
		return retCnt;
	}
	
	/**
	 * Does nothing when UPD_ID is null. Otherwise it reads the user through CuserDAO on the deploy
	 * DAO's connection and stores that user's DEP_ID, as a BigDecimal, under DEPLOYER_DEP_ID. It
	 * throws DEPLOYER NOT FOUND when no user row exists.
	 */
	private void setDeployerDepId(DeployDAO deployDAO, HashMap inHash) throws Exception {
		if(StringHelper.isNull((String)inHash.get("UPD_ID"))) return;
		CuserDAO uDAO = new CuserDAO(deployDAO.getDBAssistant());
		HashMap pk = new HashMap();
		pk.put("USER_ID", inHash.get("UPD_ID"));
		
		CacheResultSet rs = uDAO.findByPrimaryKey(pk);
		if(!rs.next()) throw new Exception("DEPLOYER NOT FOUND");
		
		inHash.put("DEPLOYER_DEP_ID", rs.getBigDecimal("DEP_ID"));
	}
	
	/**
	 * Transaction wrapper for modifyDeploy(DBAssistant, HashMap), with the same commit and
	 * rollback pattern as createDeploy.
	 */
	public int modifyDeploy(HashMap inHash) throws Exception {
		DeployDAO deployDAO = null;
		int retCnt = 0;

		try {
			deployDAO = new DeployDAO();
			deployDAO.begin();
			retCnt = modifyDeploy(deployDAO.getDBAssistant(), inHash);
			deployDAO.commit();
		} catch (Exception e) {
			DBHelper.rollback(deployDAO);
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}

		return retCnt;
	}

	/**
	 * Updates an existing deploy, whose DEPLOY_ID must be in inHash, using mark and sweep. It
	 * clears IS_SELECT on all six child tables, then updates or inserts each incoming row. Rows
	 * left unmarked are deleted, and queued batches are flushed at the end. The return value is
	 * the DATA, OBJ_DATA and OBJ_COPY_DATA sizes added together; the header update count is
	 * discarded. Example: 2 resources and 1 object copy return 3.
	 */
	public int modifyDeploy(DBAssistant db, HashMap inHash) throws Exception {
		DeployDAO deployDAO = null;
		DeployResMapDAO deployResMapDAO = null;
		int retCnt = 0;

		try {
			DefaultAdaptor adaptor = new DefaultAdaptor();
			deployDAO = new DeployDAO(db);
			String sysType = (String)inHash.get("SYS_TYPE");
			String lockType = StringHelper.nvl((String)inHash.get("LOCK_TYPE"), "DEPLOY");
			
			deployResMapDAO = new DeployResMapDAO(db);
			setDeployerDepId(deployDAO, inHash);
			// setDeployerDepId runs first so that the header update carries the deployer's
			// department.
			retCnt = deployDAO.update(inHash);
			
			// update attach
			deployDAO.deleteAttach(inHash);
			String[] attachIds = (String[])inHash.get("ATTACH_IDS");
			if(attachIds != null && attachIds.length > 0) {
				deployDAO.insertAttach(inHash);
			}

			// RES LIST
			inHash.put("IS_SELECT", "");
			deployResMapDAO.executeUpdate(
					"cf.deploy.DeployManager.notIsSelect", inHash);
			deployResMapDAO.executeUpdate("cf.deploy.DeployManager.objNotIsSelect", inHash);
			deployResMapDAO.executeUpdate("cf.deploy.DeployManager.objCopyNotIsSelect", inHash);
			deployResMapDAO.executeUpdate("cf.deploy.DeployManager.module.notIsSelect", inHash);
			deployResMapDAO.executeUpdate("cf.deploy.DeployManager.module.deploy.notIsSelect", inHash);
			deployResMapDAO.executeUpdate("cf.deploy.DeployManager.build.notIsSelect", inHash);
			
			// RESOURCE LIST
			ArrayList data = (ArrayList) inHash.get("DATA");
			retCnt = data != null?data.size():0;

			int i = 0;
			String deployId = (String)inHash.get("DEPLOY_ID");
			HashMap deployResMapHash = null;
			ArrayList deployLockResIdList = new ArrayList();

			for (i = 0; i < retCnt; i++) {
				deployResMapHash = (HashMap) data.get(i);
				deployResMapHash.put("IS_SELECT", "");
				deployResMapHash.put("DEPLOY_ID", deployId);
				// An update that touches no row means the resource is new, so the same map is
				// queued for insertion. Resource maps carry an empty IS_SELECT, while objects,
				// modules and builds below carry Y.
				if (deployResMapDAO.update(deployResMapHash) == 0) {
					deployResMapDAO.insertBatch((HashMap) data.get(i), retCnt);
				}
				
				// The lock list is built the same way as in createDeploy: only for SYS_TYPE R,
				// de-duplicated by RES_ID.
				if("R".equals(sysType) && deployLockResIdList.indexOf((String)deployResMapHash.get("RES_ID")) < 0) {
					deployLockResIdList.add((String)deployResMapHash.get("RES_ID"));
				}
			}
			
			// CHECK UPPER VERSION
			if("Y".equals(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "USE_DEPLOY_LOCK"), "Y")) && deployLockResIdList.size() > 0) {
				// Same upper-version check and lock sequence as in createDeploy, applied after
				// every resource row has been written.
				String msg = ResourceVersionViewManager.getInstance().existDeployedUpperVersion(deployResMapDAO.getDBAssistant(), inHash, true);
				if(msg != null) throw new Exception("Exist deployed upper version.<br>" + msg);
				
				//USE_DEPLOY_LOCK
				adaptor.checkDeployLock(deployResMapDAO, deployLockResIdList, inHash, lockType);
				adaptor.deployLock(deployResMapDAO, deployLockResIdList, inHash, lockType);
			}

			// OBJ LIST
			ArrayList objData = (ArrayList) inHash.get("OBJ_DATA");
			int objCnt = objData != null?objData.size():0;
			retCnt += objCnt;
			
			// inHash now carries IS_SELECT Y for the rest of this method, and objects, modules and
			// builds are marked with it.
			inHash.put("IS_SELECT", "Y");

			// DEPLOY_ID and IS_SELECT are the keys passed with inHash to StringUtil.setCommonValue
			// for every child map below.
			String[] fields = new String[2];
			fields[0] = "DEPLOY_ID";
			fields[1] = "IS_SELECT";
			HashMap deployObjMapHash = null;

			for (i = 0; i < objCnt; i++) {
				deployObjMapHash = (HashMap) objData.get(i);
				StringUtil.setCommonValue(fields, inHash, deployObjMapHash);
				// When objInSelect returns 0, no existing row was marked, so the object is queued
				// as a new row.
				if(deployResMapDAO.objInSelect(deployObjMapHash) == 0) {
					deployResMapDAO.insertObjBatch(deployObjMapHash, objCnt);
				}
			}

			//OBJ COPY LIST
			ArrayList objCopyData = (ArrayList) inHash.get("OBJ_COPY_DATA");
			int objCopyCnt = objCopyData != null?objCopyData.size():0;
			retCnt += objCopyCnt;
			
			inHash.put("IS_SELECT", "Y");
			for(i=0;i<objCopyCnt; i++) {
				deployObjMapHash = (HashMap) objCopyData.get(i);
				StringUtil.setCommonValue(fields, inHash, deployObjMapHash);
				// New copy objects are detected the same way, with objCopyInSelect returning 0.
				if(deployResMapDAO.objCopyInSelect(deployObjMapHash) == 0) {
					deployResMapDAO.insertObjCopyBatch(deployObjMapHash, objCopyCnt);
				}
			}
			
			// MODULE LIST
			ArrayList moduleList = (ArrayList) inHash.get("MODULE_LIST");
			int moduleCnt = moduleList != null?moduleList.size():0;

			HashMap moduleMapHash = null;

			for (i = 0; i < moduleCnt; i++) {
				moduleMapHash = (HashMap) moduleList.get(i);
				StringUtil.setCommonValue(fields, inHash, moduleMapHash);
				// Modules use moduleInSelect in the same update-or-insert way.
				if(deployResMapDAO.moduleInSelect(moduleMapHash) == 0) {
					deployResMapDAO.insertModuleBatch(moduleMapHash, moduleCnt);
				}
			}
			
			// MODULE DEPLOY
			ArrayList moduleDeployList = (ArrayList) inHash.get("MODULE_DEPLOY_LIST");
			moduleCnt = moduleDeployList != null?moduleDeployList.size():0;
			
			for (i = 0; i < moduleCnt; i++) {
				moduleMapHash = (HashMap) moduleDeployList.get(i);
				StringUtil.setCommonValue(fields, inHash, moduleMapHash);
				// Module-deploy rows use moduleDeployInSelect in the same way.
				if(deployResMapDAO.moduleDeployInSelect(moduleMapHash) == 0) {
					deployResMapDAO.insertModuleDeployBatch(moduleMapHash, moduleCnt);
				}
			}

			// BUILD LIST (call sequence in list order)
			ArrayList buildList =  (ArrayList) inHash.get("BUILD_LIST");
			if (buildList != null) {
				int size = buildList.size();
				
				HashMap deployBuildMapHash = null;
				for (i = 0; i < size; i++) {
					deployBuildMapHash = (HashMap) buildList.get(i);
					StringUtil.setCommonValue(fields, inHash, deployBuildMapHash);

					// Build sequences are renumbered from the list order on every modify, so
					// reordering BUILD_LIST changes the stored call order.
					deployBuildMapHash.put("BUILD_CALL_SEQ", String.valueOf(i+1));
					if(deployResMapDAO.buildjInSelect(deployBuildMapHash) == 0) {
						deployResMapDAO.insertBuildBatch(deployBuildMapHash, size);
					}
				}
			}

			// The sweep must follow all the marking loops; run earlier, it would delete rows about
			// to be re-marked. The deletes run before executeBatchAll, so rows still waiting in a
			// batch are written after the sweep.
			deployResMapDAO.deleteNotSelect(inHash);
			deployResMapDAO.deleteObjNotSelect(inHash);
			deployResMapDAO.deleteCopyObjNotSelect(inHash);
			deployResMapDAO.deleteModuleNotSelect(inHash);
			deployResMapDAO.deleteModuleDeployNotSelect(inHash);
			deployResMapDAO.deleteBuildNotSelect(inHash);
			deployResMapDAO.executeBatchAll();
		} catch (Exception e) {
			throw e;
		} finally {
		}
		return retCnt;
	}

	/**
	 * Deletes a single deploy in its own transaction by passing a one-element array to the DAO
	 * overload.
	 */
	public int deleteDeploy(String deployId) throws Exception {
		DeployDAO deployDAO = null;
		int retCnt = 0;
		try {
			deployDAO = new DeployDAO();
			deployDAO.begin();
			retCnt = deleteDeploy(deployDAO, new String[] {deployId});
			deployDAO.commit();
		} catch (Exception e) {
			DBHelper.rollback(deployDAO);
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}

		return retCnt;
	}

	/**
	 * Physically deletes each listed deploy on the caller's DAO. For each id it removes the
	 * resource, object, copy-object, module and module-deploy rows, the attachments, and finally
	 * the header row. It returns the number of ids, or 0 for a null or empty array, in which case
	 * nothing is touched. No commit happens here.
	 */
	public int deleteDeploy(DeployDAO deployDAO, String[] deployId)
			throws Exception {
		int retCnt = 0;
		try {
			DeployResMapDAO deployResMapDAO = new DeployResMapDAO(deployDAO
					.getDBAssistant());

			if (deployId != null && deployId.length > 0) {
				retCnt = deployId.length;
				HashMap inHash = null;
				for (int i = 0; i < retCnt; i++) {
					inHash = new HashMap();
					inHash.put("DEPLOY_ID", deployId[i]);
					deployResMapDAO.deleteRes(inHash);
					deployResMapDAO.deleteObj(inHash);
					deployResMapDAO.deleteCopyObj(inHash);
					deployResMapDAO.deleteModule(inHash);
					deployResMapDAO.deleteModuleDeploy(inHash);
					deployDAO.deleteAttach(inHash);
					deployDAO.delete(inHash);
				}
			}

			return retCnt;
		} catch (Exception e) {
			throw e;
		} finally {
		}

	}

	/**
	 * Updates the selection flags of the deploy's resources, objects, modules and builds.
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int updateIsSeleteDeploy(HashMap inHash) throws Exception {
		// Runs in its own transaction. For each child type it clears IS_SELECT and then re-marks
		// the checked rows through batched named updates. The header is updated unless IS_ROLLBACK
		// is Y. The return value is the header count replaced by the CHECKED_RES_ID length when
		// that key is present, plus the object count. Example: 4 resources and 2 objects return 6;
		// no resources, a header update of 1, and 2 objects return 3.
		DeployDAO deployDAO = null;
		DeployResMapDAO deployResMapDAO = null;
		int retCnt = 0;

		try {
			deployDAO = new DeployDAO();
			deployDAO.begin();
			deployResMapDAO = new DeployResMapDAO(deployDAO.getDBAssistant());
			
			if(!"Y".equals(inHash.get("IS_ROLLBACK"))) retCnt = deployDAO.update(inHash);
			
			// RES LIST
			String deployId = inHash.get("DEPLOY_ID").toString();
			String isDeploy = StringHelper.evl(inHash.get("IS_DEPLOY"), "Y");
			HashMap deployResMapHash = new HashMap();
			deployResMapHash.put("DEPLOY_ID", deployId);
			deployResMapHash.put("IS_SELECT", "");
			deployResMapDAO.executeUpdate(
					"cf.deploy.DeployManager.notIsSelect", deployResMapHash);

			// The CHECKED_* arrays are parallel and indexed by position in CHECKED_RES_ID. Each
			// must be present and at least as long, except CHECKED_SQLCOMP, which may be absent.
			if (inHash.get("CHECKED_RES_ID") != null) {
				String[] resIds = (String[]) inHash.get("CHECKED_RES_ID");
				String[] targetIps = (String[]) inHash
						.get("CHECKED_TARGET_IP");
				String[] targetPaths = (String[]) inHash
						.get("CHECKED_TARGET_PATH");
				String[] versionIds = (String[]) inHash
						.get("CHECKED_VERSION_ID");
				String[] devVersionIds = (String[]) inHash
						.get("CHECKED_DEV_VERSION_ID");
				String[] checkedIsRelative = (String[]) inHash
						.get("CHECKED_IS_RELATIVE");
				String[] checkedSqlComp = (String[]) inHash
						.get("CHECKED_SQLCOMP");
				
				retCnt = resIds != null ? resIds.length : 0;
				
				// A missing CHECKED_SQLCOMP becomes an array of nulls, so every row's IS_SQLCOMP
				// is bound as null.
				if(checkedSqlComp == null) checkedSqlComp = new String[retCnt];
				
				for (int i = 0; i < retCnt; i++) {
					deployResMapHash = new HashMap();
					deployResMapHash.put("DEPLOY_ID", deployId);
					deployResMapHash.put("IS_SELECT", "Y");
					deployResMapHash.put("TARGET_IP", targetIps[i]);
					deployResMapHash.put("TARGET_PATH", targetPaths[i]);
					deployResMapHash.put("RES_ID", resIds[i]);
					deployResMapHash.put("VERSION_ID", versionIds[i]);
					deployResMapHash.put("DEV_VERSION_ID", devVersionIds[i]);
					deployResMapHash.put("IS_RELATIVE", checkedIsRelative[i]);
					deployResMapHash.put("IS_SQLCOMP", checkedSqlComp[i]);
					deployResMapDAO.addBatch("cf.deploy.DeployManager.isSelect",
							deployResMapHash, retCnt);
				}
				
			}

			// OBJ LIST
			HashMap deployObjMapHash = new HashMap();
			deployObjMapHash.put("DEPLOY_ID", deployId);
			deployObjMapHash.put("IS_SELECT", "");
			deployResMapDAO.executeUpdate("cf.deploy.DeployManager.objNotIsSelect",
					deployObjMapHash);

			if (inHash.get("CHECKED_OBJ_EXTRA_DEPLOY_LOC_ID") != null) {
				String[] objBuildObjLocId = (String[]) inHash
						.get("CHECKED_OBJ_EXTRA_DEPLOY_LOC_ID");
				String[] objTargetIps = (String[]) inHash
						.get("CHECKED_OBJ_CONNECT_ID");
				String[] objTargetPaths = (String[]) inHash
						.get("CHECKED_OBJ_TARGET_PATH");
				String[] objFromPaths = (String[]) inHash.get("CHECKED_OBJ_FROM_PATH");

				// The object count comes from CHECKED_OBJ_EXTRA_DEPLOY_LOC_ID.
				// CHECKED_OBJ_CONNECT_ID and CHECKED_OBJ_TARGET_PATH are indexed by the same
				// position.
				int objCnt = objBuildObjLocId != null ? objBuildObjLocId.length : 0;
				retCnt += objCnt;

				for (int i = 0; i < objCnt; i++) {
					deployObjMapHash = new HashMap();
					deployObjMapHash.put("DEPLOY_ID", deployId);
					deployObjMapHash.put("IS_SELECT", "Y");
					deployObjMapHash.put("EXTRA_DEPLOY_LOC_ID", objBuildObjLocId[i]);
					deployObjMapHash.put("CONNECT_ID", objTargetIps[i]);
					deployObjMapHash.put("TARGET_PATH", objTargetPaths[i]);
					// When CHECKED_OBJ_FROM_PATH is absent, each object's FROM_PATH takes the
					// value of its target path.
					deployObjMapHash.put("FROM_PATH", objFromPaths != null ? objFromPaths[i] : objTargetPaths[i]);
					
					deployResMapDAO.addBatch(
							"cf.deploy.DeployManager.objIsSelect", deployObjMapHash,
							objCnt);
				}
				
			}
			
			// MODULE LIST
			HashMap deployModuleMapHash = new HashMap();
			deployModuleMapHash.put("DEPLOY_ID", deployId);
			deployModuleMapHash.put("IS_SELECT", "");
			deployResMapDAO.executeUpdate("cf.deploy.DeployManager.module.notIsSelect",
					deployModuleMapHash);
			if (inHash.get("MODULE_LIST") != null) {
				List moduleList = (List)inHash.get("MODULE_LIST");
				int moduleSize = moduleList.size();
				
				for (int i = 0; i < moduleSize; i++) {
					HashMap moduleMap = (HashMap)moduleList.get(i);
					deployModuleMapHash = new HashMap();
					deployModuleMapHash.put("DEPLOY_ID", deployId);
					deployModuleMapHash.put("IS_SELECT", "Y");
					// A module map without MODULE_ID is marked with an empty id.
					deployModuleMapHash.put("MODULE_ID", StringHelper.evl(moduleMap.get("MODULE_ID"), ""));
					deployResMapDAO.addBatch(
							"cf.deploy.DeployManager.module.isSelect", deployModuleMapHash,
							moduleSize);
				}
			}
			
			// MODULE DEPLOY
			deployModuleMapHash.put("DEPLOY_ID", deployId);
			deployModuleMapHash.put("IS_SELECT", "");
			deployResMapDAO.executeUpdate("cf.deploy.DeployManager.module.deploy.notIsSelect",
					deployModuleMapHash);
			if (inHash.get("MODULE_DEPLOY_LIST") != null) {
				List moduleList = (List)inHash.get("MODULE_DEPLOY_LIST");
				int moduleSize = moduleList.size();
				
				for (int i = 0; i < moduleSize; i++) {
					HashMap moduleMap = (HashMap)moduleList.get(i);
					// Module-deploy maps from the caller are changed in place and passed to the
					// batch as they are, with all their other keys.
					moduleMap.put("DEPLOY_ID", deployId);
					moduleMap.put("IS_SELECT", "Y");
					deployResMapDAO.addBatch(
							"cf.deploy.DeployManager.module.deploy.isSelect", moduleMap,
							moduleSize);
				}
			}

			// BUILD LIST
			HashMap deployBuildMapHash = new HashMap();
			deployBuildMapHash.put("DEPLOY_ID", deployId);
			deployBuildMapHash.put("IS_SELECT", "");
			deployResMapDAO.executeUpdate("cf.deploy.DeployManager.build.notIsSelect",
					deployBuildMapHash);
			if (inHash.get("BUILD_LIST") != null) {
				List buildList = (List)inHash.get("BUILD_LIST");
				int buildSize = buildList.size();
				
				for (int i = 0; i < buildSize; i++) {
					HashMap buildMap = (HashMap)buildList.get(i);
					deployBuildMapHash = new HashMap();
					deployBuildMapHash.put("DEPLOY_ID", deployId);
					deployBuildMapHash.put("IS_SELECT", "Y");
					// A build map without BUILD_ID is marked with an empty id.
					deployBuildMapHash.put("BUILD_ID", StringHelper.evl(buildMap.get("BUILD_ID"), ""));
					deployResMapDAO.addBatch(
							"cf.deploy.DeployManager.build.isSelect", deployBuildMapHash,
							buildSize);
				}
			}
			
			// COPY OBJ LIST
			deployResMapDAO.executeUpdate("cf.deploy.DeployManager.objCopyNotIsSelect", inHash);

			// Copy objects are cleared with inHash itself, so the query sees whatever IS_SELECT
			// the caller supplied. Each OBJ_COPY_DATA map is then marked Y immediately through
			// objCopyInSelect, not in a batch, and is not counted in the result.
			ArrayList objCopyData = (ArrayList) inHash.get("OBJ_COPY_DATA");
			for(int i=0; objCopyData != null && i<objCopyData.size(); i++) {
				deployObjMapHash = (HashMap) objCopyData.get(i);
				deployObjMapHash.put("DEPLOY_ID", deployId);
				deployObjMapHash.put("IS_SELECT", "Y");
				deployResMapDAO.objCopyInSelect(deployObjMapHash);
			}
			
			
			// A single commit covers every clear and mark above. A failure at any step restores
			// all the flags through the rollback.
			deployDAO.commit();
		} catch (Exception e) {
			DBHelper.rollback(deployDAO);
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
		return retCnt;
	}
	
	/**
	 * Deploys for an instance and system type, wrapped by CFFieldCipherHelper.
	 * updateDeployPermitYNByInstIdNSysType iterates this result.
	 */
	public CacheResultSet findByInstIdNSysType(HashMap inHash)
			throws Exception {
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();

			return CFFieldCipherHelper.getCacheResultSet(deployDAO.executeQuery(
					"cf.resources.DeployService.findByInstIdNSysType", inHash));
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}

	/**
	 * Same as findByInstIdNSysType, but keyed by the parent instance.
	 */
	public CacheResultSet findByParInstIdNSysType(HashMap inHash)
			throws Exception {
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();

			return CFFieldCipherHelper.getCacheResultSet(deployDAO.executeQuery(
					"cf.resources.DeployService.findByParInstIdNSysType", inHash));
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}

	/**
	 * Writer-filtered form of the instance and system-type lookup.
	 */
	public CacheResultSet findDeployByInstIdNSysTypeNWriter(HashMap inHash)
			throws Exception {
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();

			return CFFieldCipherHelper.getCacheResultSet(deployDAO.executeQuery("cf.resources.DeployManager.findDeployByInstIdNSysTypeNWriter", inHash));
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}

	/**
	 * Counterpart of findDeployByInstIdNSysTypeNWriter that uses the WithoutWriter query key.
	 */
	public CacheResultSet findDeployByInstIdNSysTypeNWithoutWriter(HashMap inHash)
			throws Exception {
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();
			return CFFieldCipherHelper.getCacheResultSet(deployDAO.executeQuery("cf.resources.DeployManager.findDeployByInstIdNSysTypeNWithoutWriter", inHash));
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}
	
	
	/**
	 * Returns the object rows offered when creating a deploy for an instance, without cipher
	 * wrapping.
	 */
	public CacheResultSet findDeployableObjCreateFormByInstId(HashMap inHash) throws Exception {
		DeployResMapDAO deployResMapDAO = null;
		try {
			deployResMapDAO = new DeployResMapDAO();

			return deployResMapDAO.executeQuery(
					"cf.resources.DeployService.findDeployableObjCreateFormByInstId", inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResMapDAO);
		}
	}

	/**
	 * Returns the object map rows already stored for a deploy.
	 */
	public CacheResultSet findDeployableObjModifyFormByDeployId(HashMap inHash)
			throws Exception {
		DeployResMapDAO deployResMapDAO = null;
		try {
			deployResMapDAO = new DeployResMapDAO();
			return deployResMapDAO.executeQuery(
					"cf.resources.DeployService.findDeployObjMapByDeployId", inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResMapDAO);
		}
	}

	/**
	 * Returns object rows for the deploy operation form of a deploy.
	 */
	public CacheResultSet findDeployableObjOpFormByDeployId(HashMap inHash)
			throws Exception {
		DeployResMapDAO deployResMapDAO = null;
		try {
			deployResMapDAO = new DeployResMapDAO();

			return deployResMapDAO.executeQuery(
					"cf.resources.DeployService.findDeployableObjDeployMapByDeployId", inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResMapDAO);
		}
	}
	
	/**
	 * Object deploy history through DeployHistoryDAO, released afterwards.
	 */
	public CacheResultSet findDeployObjHistory(HashMap inHash) throws Exception {
		DeployHistoryDAO deployResHistoryDAO = null;
		try {
			deployResHistoryDAO = new DeployHistoryDAO();
			return deployResHistoryDAO.findDeployObjHistory(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResHistoryDAO);
		}
	}

	/**
	 * Lists collected names that have no target server, for the instance in inHash.
	 */
	public CacheResultSet findCollectNamesNotHaveTargetServer(HashMap inHash)
			throws Exception {
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();

			return deployDAO.executeQuery(
					"cf.resources.DeployService.findCollectNamesNotHaveTargetServer",
					inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}
	
	/**
	 * Runs without a bind map, so the result does not depend on any caller input.
	 */
	public CacheResultSet findNotCompletReserverDeployInfo()throws Exception{
		DeployResMapDAO deployResMapDAO = null;
		try {
			deployResMapDAO = new DeployResMapDAO();

			return deployResMapDAO.executeQuery(
					"cf.resources.DeployManager.findNotCompletReserverDeployInfo");
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResMapDAO);
		}
	}
	
	/**
	 * Create-form resource list that also takes in resources not checked in, wrapped by
	 * CFFieldCipherHelper.
	 */
	public CacheResultSet findDeployableCreateFormByInstIdWithNotCheckInRes(HashMap inHash)
			throws Exception {
		DeployResMapDAO deployResMapDAO = null;
		try {
			deployResMapDAO = new DeployResMapDAO();

			return CFFieldCipherHelper.getCacheResultSet(deployResMapDAO.executeQuery(
					"cf.resources.DeployManager.findDeployableCreateFormByInstIdWithNotCheckInRes", inHash));
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResMapDAO);
		}
	}
	
	// 물리파일배포건 조회
	public CacheResultSet findLastFileDeployResult(HashMap inHash) throws Exception {
		// Runs the named query that returns the last file-deploy result rows for inHash.
		DeployResMapDAO deployResMapDAO = null;
		try {
			deployResMapDAO = new DeployResMapDAO();
			return deployResMapDAO.executeQuery(
					"cf.deploy.DeployManager.findLastFileDeployResult", inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResMapDAO);
		}
	}
	
	/**
	 * 배포 배치 입력값을 검증한다.
	 * @param inHash
	 * - SYS_TYPE
	 * - COLLECT_ID(Array)
	 * - BATCH_START_DT
	 * 
	 * @return true
	 * @throws Exception
	 */
	public boolean executeDeployBatch(HashMap inHash) throws Exception {
		// Returns true once SYS_TYPE, COLLECT_ID and BATCH_START_DT pass
		// ValidationHelper.validNull. Any failure goes through ExceptionHandler and is rethrown.
		// COLLECT_ID must be a String array, or the cast throws.
		try {
			ValidationHelper.validNull(inHash.get("SYS_TYPE"), "Can't find System Type");
			ValidationHelper.validNull(inHash.get("COLLECT_ID"), "Can't find Collect ID");
			ValidationHelper.validNull(inHash.get("BATCH_START_DT"), "Can't find Batch Start Date");
			
			String sysType = StringHelper.evl(inHash.get("SYS_TYPE"), "");
			
			String[] collectId = (String[])inHash.get("COLLECT_ID");
			
			// Builds a quoted list: ids A and B give ,'A','B', and dropping the first character
			// leaves 'A','B'.
			String commaCollectId = "";
			for (int i = 0; i < collectId.length; i ++ ) {
				commaCollectId += ",'" + collectId[i] + "'";
			}
			
			if (commaCollectId.length() > 0) {
				commaCollectId =  commaCollectId.substring(1);
			}
			
			return true;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
		
	}
	
	/**
	 * Deploy ID로 Module Deploy List를 조회한다.
	 */
	public List getDeployModuleListByDeployId(HashMap inHash) throws Exception {
		// Converts the module-deploy rows of a deploy into a List of row maps through
		// DBHelper.cacheResultSet2List.
		List returnList = null;
		
		try {
			String queryKey = "cf.deploy.DeployManager.getDeployModuleListByDeployId";
			
			returnList = DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, inHash));
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
		
		return returnList;
	}
	
	/**
	 * Finds extra deploy location list.
	 */
	public CacheResultSet findExtraDeployLocList(CommonDAO commonDAO, HashMap inHash) throws Exception {
		// Runs the extra-location query on the caller's DAO. Each returned row is the map that
		// runExtraDeploy expects.
		try {
			String queryKey = "cf.deploy.DeployManager.findExtraDeployLocList";
			return DBHelper.findObjs(commonDAO, queryKey, inHash);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Run extra deploy
	 * IN : extraDeployLocMap에 위의 findExtraDeployLocList 쿼리 한 건의 데이터가 Map에 담겨서 들어옴.
	 */
	public void runExtraDeploy(CommonDAO commonDAO, String deployId, HashMap inHash, Map extraDeployLocMap) throws Exception {
		

		try {
			// LANG_TYPE is defaulted to an empty string. FROM_PATH is both the resource name used
			// for typing and the source passed to PathHelper.
			String langType = StringHelper.evl(extraDeployLocMap.get("LANG_TYPE"),"");
			String resName = (String)extraDeployLocMap.get("FROM_PATH");
			
			// DEPLOY_TYPE is set only for machine type T with USE_RES_NAME Y. Other locations keep
			// whatever DEPLOY_TYPE they already carry.
			if("T".equals(extraDeployLocMap.get("MACHINE_TYPE"))&&"Y".equals(extraDeployLocMap.get("USE_RES_NAME")) ){
				// names ending in O (except TNSDDL) or TNSOBJ are sent as objects, the rest as ascii
				if(!"TNSDDL".equals(langType)
					&&"O".equals(resName.toUpperCase().substring(resName.length()-1,resName.length()))
					||"TNSOBJ".equals(langType)){
					// Because && binds tighter than ||, TNSOBJ is always O. Otherwise the type is
					// O when the last character is O or o and LANG_TYPE is not TNSDDL. For
					// example, PAYO with COBOL gives O, PAYO with TNSDDL gives A, and PAY gives A.
					// An empty FROM_PATH makes substring throw in this branch.
					getLogger().println(4, "[TANDEM OBJECT]=" + resName);
					extraDeployLocMap.put("DEPLOY_TYPE", "O");
				}else{
					getLogger().println(4, "[TANDEM ASC]=" + resName);
					extraDeployLocMap.put("DEPLOY_TYPE", "A");
				}
			} 

			
			String toTargetFile = (String)extraDeployLocMap.get("TARGET_PATH");
			// The source path comes from PathHelper.getObjectRepPath and the destination is
			// TARGET_PATH. A null command and an unsuccessful one both become exceptions naming
			// TARGET_IP and the target file, and the command's error message is added when one
			// exists.
			BaseCommand resultCmd = FileTransfer.getInstance().copyFileToRemote(inHash, (HashMap)extraDeployLocMap, PathHelper.getObjectRepPath(extraDeployLocMap, resName), toTargetFile);
			if(resultCmd == null || !resultCmd.isSuccess()) {
				if(resultCmd == null)
					throw new Exception("Can't write remote file : [" + StringHelper.evl(extraDeployLocMap.get("TARGET_IP"), "") + "] " + toTargetFile);
				else
					throw new Exception("Can't write remote file : [" + StringHelper.evl(extraDeployLocMap.get("TARGET_IP"), "") + "] " + toTargetFile + " : " + StringHelper.evl(resultCmd.getErrorMessage(), ""));
			}
			
			// insert success result
			HashMap historyInHash = new HashMap();
			// The history row copies every field of the location map and adds RESULT S.
			// insertUpdateExtraDeployHistory commits it right away.
			historyInHash.putAll(extraDeployLocMap);
			historyInHash.put("RESULT", "S");
			historyInHash.put("RESULT_MESSAGE", "");
			this.insertUpdateExtraDeployHistory(commonDAO, historyInHash);
					
		} catch (Exception e) {
			// The failure row records RESULT F with the exception message. A failure while writing
			// the success row also lands here and writes an F row. If this insert itself throws,
			// that exception propagates in place of the original one.
			HashMap historyInHash = new HashMap();
			historyInHash.putAll(extraDeployLocMap);
			historyInHash.put("RESULT", "F");
			historyInHash.put("RESULT_MESSAGE", e.getMessage());
			this.insertUpdateExtraDeployHistory(commonDAO, historyInHash);
			
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
	 * Extra Deploy 대상 서버 정보를 반환한다.
	 */
	public List getExtraDeployTargetList(CommonDAO commonDAO, HashMap inHash) throws Exception {
		try {
			String queryKey = "cf.deploy.DeployManager.getExtraDeployTargetList";
			return DBHelper.cacheResultSet2List(DBHelper.findObjs(commonDAO, queryKey, inHash));
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Builds an IN condition on AA.RES_ID from resIds through ResIdHelper. The single-string
	 * deleteDeployResMapByInstIdNResIds overload consumes it.
	 */
	private String getCodition(String[] resIds) throws Exception {
		return ResIdHelper.getInConditionCommaResIds(Arrays.asList(resIds), "AA.RES_ID", true);
	}
	
	// Build result per job group
	public List findLastResBuildResult(HashMap inHash) throws Exception {
		// Returns the last build result per resource, pivoted by job group. Each non-empty
		// JOB_GROUP in COLUMN_LIST adds three MAX(DECODE) columns in place of the CONDITION1
		// marker and three B. columns in place of CONDITION2. For example, group BLD adds
		// BLD_RESULT, BLD_BUILD_LOG_LOC and BLD_END_DT. With no list, both markers are replaced by
		// empty text.
		List returnList = null;
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();

			String queryKey = "cf.deploy.DeployManager.findLastResBuildResult";
			
			String sql = QueryService.getInstance().getSQL(queryKey);
			// Column List
			List colList = (List)inHash.get("COLUMN_LIST");
			StringBuffer sbCol1 = new StringBuffer();
			StringBuffer sbCol2 = new StringBuffer();
			if(colList != null && colList.size() > 0) {
				for(int i = 0; i < colList.size(); i++) {
					HashMap colMap = (HashMap)colList.get(i);
					String colName = StringHelper.evl(colMap.get("JOB_GROUP"), "");
					if(!StringHelper.isNull(colName)) {
						// The group name is used both as a literal and as part of a column alias,
						// so it must form a valid identifier when _RESULT and the other suffixes
						// are appended.
						sbCol1.append(",\n             MAX(DECODE(C.JOB_GROUP, \'" + colName + "\', C.RESULT, \'\')) AS " + colName + "_RESULT");
						sbCol1.append(",\n             MAX(DECODE(C.JOB_GROUP, \'" + colName + "\', C.BUILD_LOG_LOC, \'\')) AS " + colName + "_BUILD_LOG_LOC");
						sbCol1.append(",\n             MAX(DECODE(C.JOB_GROUP, \'" + colName + "\', C.END_DT, \'\')) AS " + colName + "_END_DT");

						sbCol2.append(",\n       B." + colName + "_RESULT");
						sbCol2.append(",\n       B." + colName + "_BUILD_LOG_LOC");
						sbCol2.append(",\n       B." + colName + "_END_DT");
					}
				}
			}
			// The markers are block comments in the stored SQL. Replacing them with empty strings
			// leaves a query that still runs without pivot columns.
			sql = sql.replaceAll("\\/\\*\\*CONDITION1\\*\\*\\/", sbCol1.toString());
			sql = sql.replaceAll("\\/\\*\\*CONDITION2\\*\\*\\/", sbCol2.toString());
			
			returnList = DBHelper.cacheResultSet2List(deployDAO.executeQuery(queryKey, sql, inHash));
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
		return returnList;
	}
	
	/**
	 * Returns the last module build results as row maps, read through DeployHistoryDAO.
	 */
	public List findLastModuleBuildResult(HashMap inHash) throws Exception {
		List returnList = null;
		DeployHistoryDAO deployDAO = null;
		try {
			deployDAO = new DeployHistoryDAO();

			returnList = DBHelper.cacheResultSet2List(deployDAO.findLastModuleBuildResult(inHash));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
		return returnList;
	}
	
	/**
	 * Runs the project-info query and returns the result set unchanged. Errors pass through
	 * ExceptionHandler before being rethrown.
	 */
	public CacheResultSet getProjectInfoNCurrentDate(HashMap inHash) throws Exception {
		try {
			String queryKey = "cf.deploy.DeployManager.getProjectInfoNCurrentDate";
			return DBHelper.findObjs(queryKey, inHash);
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
	 * 긴급배포 직전, 빌드가 성공한 임시 배포건이 존재하는지 여부를 리턴한다.
	 */
	public boolean checkInterimDeployResultSuccess(HashMap inHash) throws Exception {
		// Changes inHash: the first row with DEPLOY_GB T sets DEPLOY_ID. It returns true when no
		// DEPLOY_ID is set after that scan. Otherwise it returns false only if the check query
		// returns a row. A DEPLOY_ID the caller supplied is kept when no T row exists. The
		// instance lookup runs on a fresh DeployManager and its own DAO.
		DeployDAO deployDAO = null;
		CacheResultSet crset = null;
		try {
			deployDAO = new DeployDAO();
			 
			// 임시 배포가 존재하는지 검사한다.
			List existInterimDeployList = DBHelper.cacheResultSet2List(new DeployManager().findByInstId(inHash));
			if(existInterimDeployList != null && existInterimDeployList.size() > 0) {
				for(int i = 0; i < existInterimDeployList.size(); i++) {
					HashMap map = (HashMap)existInterimDeployList.get(i);
					if("T".equals(StringHelper.evl(map.get("DEPLOY_GB"), ""))) {
						String deployId = StringHelper.evl(map.get("DEPLOY_ID"), "");
						inHash.put("DEPLOY_ID" , deployId);
						break;	// 임시 배포존재시 먼저 걸린 임시 배포ID 사용
					}
				}
			}
			
			if("".equals(StringHelper.evl(inHash.get("DEPLOY_ID"),""))) return true;	// 임시배포가 없으므로 정상
			
			// 이 지점에 도달하면 임시 배포가 존재하므로 임시배포 빌드 결과를 검사한다.
			crset = deployDAO.executeQuery("cf.deploy.DeployManager.checkInterimDeployResultSuccess", inHash);
			if(!crset.next()) return true;	// 조회 결과 Record가 없으면 정상
			
			return false;
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(crset);
			DBHelper.release(deployDAO);
		}
	}

	/**
	 * buildList의 BUILD_ID들에 대한 Build 전 deploy hook을 조회한다.
	 * buildList가 없으면 null을 반환한다.
	 */
	public CacheResultSet findDeployHookByBuildIdNIsBefore(CommonDAO commonDAO, HashMap inHash) throws Exception {
		// Builds an unquoted IN list from BUILD_LIST: BUILD_IDs 3 and 7 give AND A.BUILD_ID IN
		// (3,7). The list is spliced into the SQL text under WHERE and then run on the caller's
		// DAO. A null or empty list returns null without running a query.
		try {
			List buildList = (List)inHash.get("BUILD_LIST");
			if(buildList == null || buildList.size() == 0) {
				return null;
			}
			
			StringBuffer sbBuildIds = new StringBuffer();
			for(int i = 0; i < buildList.size(); i++) {
				HashMap map = (HashMap)buildList.get(i);
				String buildId = StringHelper.evl(map.get("BUILD_ID"), "");
				if(i > 0) sbBuildIds.append(",");
				sbBuildIds.append(buildId);
			}
			
			String queryKey = "cf.deploy.DeployManager.findDeployHookByBuildIdNIsBefore";

			HashMap where = new HashMap();
			where.put("WHERE", "AND A.BUILD_ID IN (" + sbBuildIds.toString() + ")\n");
			String sql = QueryService.getInstance().getSQL(queryKey, where);

			return DBHelper.findObjs(commonDAO, queryKey, sql, inHash);
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
	 * Writes the history row with the insertObj key of the resource-history DAO and commits the
	 * caller's DAO at once. The row therefore persists even if the caller later rolls back, and
	 * any earlier pending work on that DAO is committed with it.
	 */
	public void insertUpdateExtraDeployHistory(CommonDAO commonDAO, HashMap inHash) throws Exception {
		try {
			String queryKey = "cf.deploy.DeployResHistoryDAO.insertObj";
			
			commonDAO.executeUpdate(queryKey, inHash);
			commonDAO.commit();
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
	 * Returns extra-deploy history rows as a list of maps, read through a DeployDAO that is
	 * released in finally.
	 */
	public List findExtraDeployHistory(HashMap inHash) throws Exception {
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();

			String queryKey = "cf.deploy.DeployManager.findExtraDeployHistory";
			
			return DBHelper.cacheResultSet2List(deployDAO.executeQuery(queryKey, inHash));
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}
	
	/**
	 * DEPLOY_ID, or an empty string when it is missing, is passed as the only positional parameter
	 * to the rollback-history query.
	 */
	public HashMap findExtraDeployHistoryForRollback(HashMap inHash) throws Exception {
		DeployDAO deployDAO = null;
		try {
	
			String deployId = StringHelper.evl(inHash.get("DEPLOY_ID"),"");
			deployDAO = new DeployDAO();
			String queryKey = "cf.deploy.DeployManager.findExtraDeployHistoryForRollback";
			
			return DBHelper.findObjs(queryKey, inHash, new Object[]{deployId});
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}
	
	/**
	 * 선택된 배포 대상의 배포된 현재버전 정보를 최신 버전 정보로 업데이트한다.
	 */
	public void updateDeployResVersionToLast(CommonDAO commonDAO, HashMap inHash) throws Exception {
		// Does nothing when RES_IDS is null or empty. Otherwise it substitutes an IN condition on
		// RES_ID built by ResIdHelper into the SQL and runs the update on the caller's DAO without
		// committing.
		try {
			String instId = StringHelper.evl(inHash.get("INST_ID"),"");
			String sysType = StringHelper.evl(inHash.get("SYS_TYPE"),"");
			String[] resIds = (String[])inHash.get("RES_IDS");
	
			// Target RES_ID가 없으면 아무 일도 하지 않는다.
			if(resIds == null || resIds.length == 0) return;
			
			HashMap where = new HashMap();
			where.put("CONDITION", ResIdHelper.getInConditionCommaResIds(Arrays.asList(resIds), "RES_ID", true));
			String key = "cf.deploy.DeployManager.updateDeployResVersionToLast";
			String sql = QueryService.getInstance().getSQL(key, where);
			commonDAO.executeUpdate(key, sql, inHash);
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
	 * 선택된 배포 대상의 배포대상 정보를 삭제한다. 
	 */
	public void deleteDeployResMapByInstIdNResIds(CommonDAO commonDAO, HashMap inHash, String[] resIds) throws Exception {
		// Converts the ids into an AA.RES_ID condition through getCodition and delegates to the
		// string overload.
		deleteDeployResMapByInstIdNResIds(commonDAO, inHash, this.getCodition(resIds));
	}

	/**
	 * 선택된 배포 대상의 배포대상 정보를 삭제한다. 
	 */
	public void deleteDeployResMapByInstIdNResIds(CommonDAO commonDAO, HashMap inHash, String condition) throws Exception {
		// The condition text is substituted as CONDITION into the stored SQL. The delete runs on
		// the caller's DAO and commits nothing.
		try {
			HashMap where = new HashMap();
			where.put("CONDITION", condition.toString());
			String key = "cf.deploy.DeployManager.deleteDeployResMapByInstIdNResIds";
			String sql = QueryService.getInstance().getSQL(key, where);
			commonDAO.executeUpdate(key, sql, inHash);
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}	
	
	/**
	 * 빈 배포건을 삭제한다.
	 */
	public void deleteEmptyDeploy(CommonDAO commonDAO, HashMap inHash) throws Exception {
		// Runs the deleteEmptyDeploy statement on the caller's DAO. No commit is issued here.
		try {
			String key = "cf.deploy.DeployManager.deleteEmptyDeploy";
			commonDAO.executeUpdate(key, inHash);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
	 * Returns null when DEPLOY_ID is missing. The result and status come from the batch queue when
	 * the deploy is scheduled, and from the deploy record otherwise. If neither source holds the
	 * deploy, the DEPLOY_* keys are absent. Resource, module and copy counts default to the string
	 * "0". Build counts become keys of the form RES_<group>_<result>.
	 */
	public HashMap getDeployStatus(HashMap inHash) throws Exception {
		DeployDAO deployDAO = null;
		ResultSet rs = null;
		CacheResultSet crset = null;
		HashMap returnHash = null;
		try {
			String deployId = StringHelper.evl(inHash.get("DEPLOY_ID"), "");
			if(StringHelper.isNull(deployId)) return null;
			
			deployDAO = new DeployDAO();
			returnHash = new HashMap();
			
			// Find latest deploy Result/Status as deploy ID
			// 1. Schedule deploy 중, Queue 안에 있는 배포건이면 QUEUE에서 배포 상태를 가져온다.
			DeployBatchService batchService = DeployBatchService.getInstance();
			HashMap batchMap = null;
			// Queue membership is tested first, so a scheduled deploy reports the live batch
			// status rather than the stored row.
			if(batchService.isScheduled(batchService.getKey(deployId)) ) {
				batchMap = batchService.getBatchStatus(batchService.getKey(deployId));
				
				String deployResult = StringHelper.evl(batchMap.get("RESULT"), "");
				String batchStatus = StringHelper.evl(batchMap.get("STATUS"), "");
				
				returnHash.put("DEPLOY_RESULT", deployResult);
				returnHash.put("DEPLOY_RESULT_NAME", StringHelper.evl(PropertyService.getInstance().getProperty("cf.success.type", deployResult), ""));
				returnHash.put("DEPLOY_STATUS", batchStatus);
				returnHash.put("DEPLOY_STATUS_NAME", StringHelper.evl(PropertyService.getInstance().getProperty("cf.status", batchStatus), ""));
			}
			// 2. Schedule deploy 중, Queue 안에 있는 배포건이 아니면 DB record에서 배포 상태를 가져온다.
			else {
				HashMap deployMap = DBHelper.cacheResultSet2HashMap(CFFieldCipherHelper.getCacheResultSet(deployDAO.executeQuery("cf.deploy.DeployDAO.findObj", inHash)));
				if(deployMap != null) {
					String deployResult = StringHelper.evl(deployMap.get("RESULT"), "");
					String status = StringHelper.evl(deployMap.get("STATUS"), "");
					
					returnHash.put("DEPLOY_RESULT", deployResult);
					returnHash.put("DEPLOY_RESULT_NAME", StringHelper.evl(PropertyService.getInstance().getProperty("cf.success.type", deployResult), ""));
					returnHash.put("DEPLOY_STATUS", status);
					returnHash.put("DEPLOY_STATUS_NAME", StringHelper.evl(PropertyService.getInstance().getProperty("cf.status", status), ""));
				}
			}
			
			// Getting total resource/module count in deploy.
			HashMap totalCntMap = DBHelper.cacheResultSet2HashMap(deployDAO.executeQuery("cf.deploy.DeployManager.getDeployStatus.findTotalResModCount", inHash));
			if(totalCntMap != null && totalCntMap.size() > 0) {
				returnHash.put("TOTAL_RES_COUNT", StringHelper.evl(totalCntMap.get("RES_COUNT"), "0"));
				returnHash.put("TOTAL_MOD_COUNT", StringHelper.evl(totalCntMap.get("MOD_COUNT"), "0"));
			} else {
				returnHash.put("TOTAL_RES_COUNT", "0");
				returnHash.put("TOTAL_MOD_COUNT", "0");
			}
			
			// Getting copy result count in deploy.
			HashMap copyResultCntMap = DBHelper.cacheResultSet2HashMap(deployDAO.executeQuery("cf.deploy.DeployManager.getDeployStatus.findCopyResultCount", inHash));
			if(copyResultCntMap != null && copyResultCntMap.size() > 0) {
				returnHash.put("COPY_RESULT_S", StringHelper.evl(copyResultCntMap.get("COPY_RESULT_S"), "0"));
				returnHash.put("COPY_RESULT_F", StringHelper.evl(copyResultCntMap.get("COPY_RESULT_F"), "0"));
				returnHash.put("COPY_TOTAL", StringHelper.evl(copyResultCntMap.get("COPY_TOTAL"), "0"));
			} else {
				returnHash.put("COPY_RESULT_S", "0");
				returnHash.put("COPY_RESULT_F", "0");
				returnHash.put("COPY_TOTAL", "0");
			}

			// Getting build result count by job group in deploy
			crset = deployDAO.executeQuery("cf.deploy.DeployManager.getDeployStatus.findBuildResultCount", inHash);
			// The LinkedHashSet removes duplicate groups and keeps first-seen order, so JOB_GROUPS
			// and JOB_GROUP_NAMES line up position by position.
			LinkedHashSet jobGroups = new LinkedHashSet();
			while(crset.next()) {
				String jobGroup = crset.getString("JOB_GROUP");
				// A null RESULT is stored as N. Rows (BLD,S,3), (BLD,F,1) and (PKG,null,2) give
				// RES_BLD_S=3, RES_BLD_F=1 and RES_PKG_N=2, with JOB_GROUPS BLD;PKG; and
				// JOB_GROUP_COUNT 2.
				String result = StringHelper.nvl(crset.getString("RESULT"), "N");
				jobGroups.add(jobGroup);
				returnHash.put("RES_" + jobGroup + "_" + result, StringHelper.nvl(crset.getString("CNT"), "0"));
			}

			Iterator it = jobGroups.iterator(); //linked Set
			StringBuffer jobGroupSb = new StringBuffer();
			StringBuffer jobGroupNameSb = new StringBuffer();
			while(it.hasNext()) {
				String key = (String)it.next();
				jobGroupSb.append(key + ";");
				jobGroupNameSb.append(CodeServiceUtil.findCode("ALL_JOB_GROUP", key) + ";");
			}
			returnHash.put("JOB_GROUPS", jobGroupSb.toString());
			returnHash.put("JOB_GROUP_NAMES", jobGroupNameSb.toString());
			returnHash.put("JOB_GROUP_COUNT", "" + jobGroups.size());
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(crset);
			DBHelper.release(rs);
			DBHelper.release(deployDAO);
		}
		return returnHash;
	}
	
	/**
	 * Changes inHash by setting __IS_DEPLOY_VIEW_MODE to N, so completed resources are left out,
	 * and by setting SYS_LOC_TYPE. It compares the deployable resources with every resource
	 * already in a deploy. RESOURCE is Y when at least one deployable resource is in no deploy,
	 * and empty otherwise.
	 */
	public HashMap checkNotSelectedResNModNBuild(HashMap inHash) throws Exception {
		HashMap returnHash = new HashMap();
		
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();
			
			String[] checkResId = null;

			inHash.put("__IS_DEPLOY_VIEW_MODE", "N");
			String m = null;
			// Any failure while reading the option leaves m null, so SYS_LOC_TYPE falls back to M.
			try {m = CFOptionHelper.getSysLocType();} catch(Exception e) {}
			inHash.put("SYS_LOC_TYPE", StringHelper.evl(m, "M"));
			
			List deployableResList = DBHelper.cacheResultSet2List(this.findDeployableCreateFormByInstId(inHash));
			
			String resourceYN = "";
			List allDeployResList = DBHelper.cacheResultSet2List(deployDAO.executeQuery("cf.resources.DeployService.findAllDeployResListByInstIdNSysType", inHash));
			HashMap deployResKeyMap = new HashMap();
			if(allDeployResList != null && allDeployResList.size() > 0) {
				for(int i = 0; i < allDeployResList.size(); i++) {
					HashMap map = (HashMap)allDeployResList.get(i);
					// Resources match on RES_ID, TARGET_IP and TARGET_PATH joined by @, for
					// example R1@hostA@/app. The map is used only as a set of these keys.
					String key = StringHelper.evl(map.get("RES_ID"), "") + "@" + StringHelper.evl(map.get("TARGET_IP"), "") + "@" + StringHelper.evl(map.get("TARGET_PATH"), "");
					if(!deployResKeyMap.containsKey(key)) {
						deployResKeyMap.put(key, key);
					}
				}
			}
			 
			checkResId = new String[deployableResList.size()];
			
			if(deployableResList != null) {
				for(int i=0;i<deployableResList.size();i++) {
					HashMap map = (HashMap)deployableResList.get(i);
					
					String key = StringHelper.evl(map.get("RES_ID"), "") + "@" + StringHelper.evl(map.get("TARGET_IP"), "") + "@" + StringHelper.evl(map.get("TARGET_PATH"), "");
					// With ONLY_MY Y, rows whose USER_ID differs from the caller's are skipped. A
					// row with a null USER_ID makes toString throw.
					if("Y".equals(inHash.get("ONLY_MY")) && !map.get("USER_ID").toString().equals(inHash.get("USER_ID"))) continue;
					
					if (!deployResKeyMap.containsKey(key)) {
						resourceYN = "Y";
					}
					
					checkResId[i] = StringHelper.evl(map.get("RES_ID"), "");
				}
			}
			
			returnHash.put("RESOURCE", resourceYN);
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}

		return returnHash;
	}
	
	/**
	 * True when the named working-time query returns at least one row for inHash.
	 */
	public boolean checkWorkingTimeDeployRestricted(HashMap inHash) throws Exception {
		boolean returnValue = false;
		
		DeployDAO deployDAO = null;
		CacheResultSet crset = null;
		try {
			deployDAO = new DeployDAO();
			String key = "cf.deploy.DeployManager.checkWorkingTimeDeployRestricted";
			crset = deployDAO.executeQuery(key, inHash);

			if(crset.next()) returnValue = true;
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(crset);
			DBHelper.release(deployDAO);
		}

		return returnValue;
	}
	
	public CacheResultSet findDeployableCreateViewByInstIdWithNotCheckInRes(HashMap inHash)
			throws Exception {
		DeployResMapDAO deployResMapDAO = null;
		try {
			deployResMapDAO = new DeployResMapDAO();

			return CFFieldCipherHelper.getCacheResultSet(deployResMapDAO.executeQuery(
					"cf.resources.DeployManager.findDeployableCreateViewByInstIdWithNotCheckInRes", inHash));
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployResMapDAO);
		}
	}
	
	// install 배포 동기배포 조회
	public boolean checkSyncDeployBuild(CommonDAO commonDAO, HashMap inHash) throws Exception {
		// Returns false without a query when BIZ_IDS is empty. Otherwise BIZ_IDS is substituted as
		// CONDITION into the SQL, and the method returns true if any row comes back on the
		// caller's DAO.
		boolean returnValue = false;
		CacheResultSet crset = null;
		try {
			String bizIds = StringHelper.evl(inHash.get("BIZ_IDS"),"");
			
			if(StringHelper.isNull(bizIds))	return returnValue;
			
			HashMap where = new HashMap();
			where.put("CONDITION", bizIds);
			String key = "cf.deploy.DeployManager.checkSyncDeployBuild";
			String sql = QueryService.getInstance().getSQL(key, where);
			crset = commonDAO.executeQuery(key, sql, inHash);
			
			if(crset.next()) returnValue = true;
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(crset);
		}

		return returnValue;
	}
	
	
	// install 자원 배포 가능 유무 변경
	public int updateDeployPermitYN(CommonDAO commonDAO, HashMap inHash) throws Exception {
		// Runs the permit update on the caller's DAO and returns its update count, without
		// committing.
		int returnValue = 0;
		try {
			String key = "cf.deploy.DeployDAO.updatePermitYN";
			returnValue = commonDAO.executeUpdate(key, inHash);
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}

		return returnValue;
	}
	
	//동기배포자원 조회해서 자원별 배포 가능유무 변경함.
	public void updateDeployPermitYNByInstIdNSysType(CommonDAO commonDAO, HashMap inHash) throws Exception {
		// Sets DEPLOY_ID in inHash for each deploy of the instance and system type, and updates
		// its permit flag on commonDAO. inHash is left holding the last DEPLOY_ID. The lookup uses
		// its own DAO, outside commonDAO's transaction.
		try {
			CacheResultSet crs = findByInstIdNSysType(inHash);
			while(crs.next()){
				inHash.put("DEPLOY_ID", crs.getString("DEPLOY_ID"));
				this.updateDeployPermitYN(commonDAO, inHash);
			}
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	
	/**
	 * Deploy group create
	 */
	public void createDeployGroup(HashMap inHash) throws Exception {
		// Transaction wrapper that logs the error message at level 1 before rolling back and
		// rethrowing.
		DeployGroupDAO daoGroup = null;
		try {
			daoGroup = new DeployGroupDAO();
			daoGroup.begin();
			this.createDeployGroup(daoGroup, inHash);
			daoGroup.commit();
		} catch (Exception e) {
			DBHelper.rollback(daoGroup);
			deployLogger.println(1, e.getMessage());
			throw e;
		} finally {
			DBHelper.release(daoGroup);
		}		
	}
	
	/**
	 * commonDao must be a DeployGroupDAO, or the cast throws. A group with no DEPLOY_GROUP_ID
	 * receives a new id, stored back into inHash. The group's parent map is cleared, its deploys
	 * are detached, and the group row is inserted or updated. Every listed deploy is then
	 * reattached with its dates and parents. Entries with IDU D only have their parent rows
	 * deleted.
	 */
	public void createDeployGroup(CommonDAO commonDao, HashMap inHash) throws Exception {
		DeployDAO dao = null;
		try {
			DeployGroupDAO daoGroup = (DeployGroupDAO)commonDao;
			dao = new DeployDAO(daoGroup.getDBAssistant());
			String deployGroupId = (String)inHash.get("DEPLOY_GROUP_ID");
			String deployNm = (String)inHash.get("DEPLOY_GROUP_NAME");
			String groupType = (String)inHash.get("GROUP_TYPE");
			
			if(StringHelper.isNull(deployGroupId)) {
				deployGroupId = String.valueOf(daoGroup.getMaxId("cf.deploy.group.getMaxId", "DEPLOY_GROUP_ID"));
				inHash.put("DEPLOY_GROUP_ID", deployGroupId);
			}

			daoGroup.deleteDeployInfoParMap(inHash);
			dao.updateDeployGroupIdToNull(inHash);
			daoGroup.insertUpdateDeployGroup(inHash);
			
			List groupDeployList = (List)inHash.get("GROUP_DEPLOY_LIST");
			int cnt = 0;
			if(groupDeployList != null) {
				cnt = groupDeployList.size();
				String currentDt = DateHelper.currentTime("yyyyMMddHHmmss");
				
				String startDt = "";
				String scheduleType = "";
				HashMap map = null;
				boolean noDelete = true;
				for (int i = 0; i < cnt; i++) {
					map = (HashMap)groupDeployList.get(i);
					noDelete = true;
					
					if("D".equals((String)map.get("IDU"))) noDelete = false;
					
					scheduleType = (String)map.get("SCHEDULE_TYPE");
					startDt = currentDt;
					// 1. deploy update to deploy_group_id
					map.put("DEPLOY_GROUP_ID", deployGroupId);
					
					// 2. expected_deploy_dt
					startDt = (String)inHash.get("EXPECTED_DEPLOY_DT");
					if("I".equals(scheduleType)) startDt = currentDt;
						
					// common
					map.put("START_DT", startDt);
					map.put("UPD_ID", inHash.get("UPD_ID"));
					map.put("UPD_DT", currentDt);
					map.put("EXPECTED_DEPLOY_DT", startDt);
					// 1.
					if(noDelete) dao.updateDeployForGroupDeploy(map);

					/**
					 * deploy parent merge delete / insert
					 */
					String[] parDeployId = null;
					// Group type G takes its parents from the comma-separated PAR_DEPLOY_IDS, so
					// 12,15 yields two parent rows. Type M uses the single parent 0. Any other
					// type skips the parent-map work.
					if("G".equals(groupType)) {
						parDeployId = StringHelper.split(StringHelper.evl((String)map.get("PAR_DEPLOY_IDS"), "").trim(), ',', true);
					} else if("M".equals(groupType)) {
						parDeployId = new String[]{"0"};
					}
					
					if(parDeployId != null) {
						// Old parent rows for this deploy are always removed, so a deploy marked D
						// ends with none.
						daoGroup.deleteDeployInfoParMapByDeploId(map);
						
						if(noDelete) {
							for(int parIndex = 0 ; parIndex <parDeployId.length;parIndex++) {
								if("G".equals(groupType)) {
									// Each parent row for type G is inserted with DEPLOY_ORDER 0.
									// Type M keeps the DEPLOY_ORDER from the entry's map.
									map.put("DEPLOY_ORDER", "0");
								}
								map.put("PAR_DEPLOY_ID", parDeployId[parIndex]);
								
								// Every key and value of the entry is logged at level 128 before
								// the insert.
								Iterator itor = map.keySet().iterator();
								while(itor.hasNext()) {
									String key = (String)itor.next();
									deployLogger.println(128, "GROUP MERGE DEPLOY INSERT : key : " + key + ", value=" + map.get(key));
								}
								
								deployLogger.println(128, "Start GROUP MERGE DEPLOY INSERT====");
								daoGroup.insertDeployInfoParMap(map);
								deployLogger.println(128, "End GROUP MERGE DEPLOY INSERT====");
							}
						}
					}
				}
			}
		} catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Returns the deploys of a group as row maps, after CFFieldCipherHelper wrapping.
	 */
	public List findDeployListByDeployGroupId(HashMap inHash) throws Exception{
		
		return DBHelper.cacheResultSet2List(CFFieldCipherHelper.getCacheResultSet(DBHelper.findObjs("cf.resources.DeployService.findDeployListByDeployGroupId", inHash)));
	}
	
	/**
	 * Converts the group row into a HashMap through DBHelper.cacheResultSet2HashMap.
	 */
	public HashMap findDeployGroupByDeployGroupId(HashMap inHash) throws Exception{
		return DBHelper.cacheResultSet2HashMap(DBHelper.findObjs("cf.resources.DeployService.findDeployGroupByDeployGroupId", inHash));
	}
	
	/**
	 * 배포 상태를 업데이트한다.
	 * @param deployList 배포정보 리스트
	 */
	public void updateStatus(List deployList) throws Exception {
		// Updates each map's status and commits once after the last one. On failure, the exception
		// propagates and the DAO is released in finally.
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();
			deployDAO.begin();
			int size = deployList.size();
			for(int i=0 ; i < size; i++)
				deployDAO.updateStatus((HashMap)deployList.get(i));
			deployDAO.commit();
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}
	/**
	 * Updates one deploy's status, with no begin or commit issued here.
	 */
	public void updateStatus(HashMap inHash) throws Exception {
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();
			deployDAO.updateStatus(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}

	/**
	 * Sets STATUS D for each id on the caller's DAO. It returns the number of ids, or 0 for a null
	 * or empty array.
	 */
	public int updateStatus(DeployDAO deployDAO, String[] deployIds)
			throws Exception {
		int retCnt = 0;
		if (deployIds != null && deployIds.length > 0) {
			retCnt = deployIds.length;
			HashMap inHash = null;
			for (int i = 0; i < retCnt; i++) {
				inHash = new HashMap();
				inHash.put("DEPLOY_ID", deployIds[i]);
				inHash.put("STATUS", "D");
				
				deployDAO.updateStatus(inHash);
			}
		}
		return retCnt;		
	}
	
	/**
	 * Status update on a deploy group through DeployGroupDAO. The DAO is released afterwards.
	 */
	public void updateGroupStatus(HashMap inHash) throws Exception {
		DeployGroupDAO deployDAO = null;
		try {
			deployDAO = new DeployGroupDAO();
			deployDAO.updateStatus(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}

	
	/**
	 * Selects the RES_IDs tied to the given deploys and releases their DEPLOY-type locks through
	 * ResourceDAO on the same connection. With no rows, unLockByInstIdNLockType is never called.
	 * The returned count stays 0.
	 */
	public int deployUnlock(DeployDAO deployDAO, HashMap inHash, String[] deployId)
	throws Exception {
		int retCnt = 0;
		try {
			ResourceDAO resourceDao = new ResourceDAO(deployDAO.getDBAssistant());
			CacheResultSet rs = deployDAO.selectDeployUnlockTargetResIdsByDeployIds(inHash, deployId);
			// The array is sized from the row count, so the loop fills every slot exactly once.
			String[] unlockTargetResids = new String[rs.getRowCount()];
			if(rs.getRowCount()>0){
				int i = 0;
				while(rs.next()){
					unlockTargetResids[i] = rs.getString("RES_ID");
					i++;
				}
				resourceDao.unLockByInstIdNLockType(inHash, unlockTargetResids, "DEPLOY");
			}
			return retCnt;
		} catch (Exception e) {
			throw e;
		} finally {
		}	
	}
	
	/**
	 * 버전정보 복구, + DB record is_select 초기화
	 */
	public void updateIsSelectForRollback(HashMap inHash) throws Exception {
		// Resets the selection flags and then switches to the selected rollback versions, in one
		// transaction. If either step fails, both are undone.
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();
			deployDAO.begin();
			deployDAO.updateIsSelect(inHash);
			
			// selected rollback version changing
			deployDAO.updateIsSelectForRollback(inHash);
			
			deployDAO.commit();
		} catch (Exception e) {
			DBHelper.rollback(deployDAO);
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}
	
	/**
	 * is_select = Y update all.
	 */
	public void updateIsSelectAll(HashMap inHash) throws Exception {
		// Changes inHash by setting IS_SELECT to Y. Both updates bind that same map and commit
		// together.
		DeployDAO deployDAO = null;
		try {
			deployDAO = new DeployDAO();
			deployDAO.begin();
			
			inHash.put("IS_SELECT", "Y");
			
			// update all.
			deployDAO.updateIsSelect(inHash);
			
			// copy only objects
			deployDAO.executeUpdate("cf.deploy.DeployManager.objCopyNotIsSelect", inHash);
			
			deployDAO.commit();
		} catch (Exception e) {
			DBHelper.rollback(deployDAO);
			throw e;
		} finally {
			DBHelper.release(deployDAO);
		}
	}
	
	
}
