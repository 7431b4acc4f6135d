/*
 * Cancels a check-out for a set of resource ids within one DAO transaction. run first fails unless
 * every requested id is cancellable, then loads related model resources plus business-location and
 * model-script rows and runs before-scripts. For each cancellable row it resets the complete type
 * to READY, optionally copies the last version back to the server, deletes the uncommitted version
 * log, unlocks and writes a C history row. Deploy mappings are then removed, after-scripts run and
 * related auto-locks are cleared before commit. connectorMap is the same map object as inHash, and
 * executeScript needs rs, modelRs and modelResIds loaded first.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.biz.BizManager;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.resources.type.UserActionType;
import com.ellenix.cf.rt.run.RunClassFactory;
import com.ellenix.cf.rt.run.item.ScriptRun;
import com.ellenix.cf.rt.run.item.SrcCopyRun;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ValidationHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.cf.util.CodeServiceUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

public class CheckOutCancelRun extends AbstractAccessCheckRun {
	public static final String RCS_ID = "$Id: CheckOutCancelRun.java,v 1.33 2019/06/05 07:44:48 devuser Exp $";

	String loggerPreFix = "<RESOURCE> ";

	private Logger resourceLogger = new Logger("cf.resource.log");

	public Logger getLogger() {
		return resourceLogger;
	}

	IResourceManager resourceMgr;

	HashMap connectorMap;

	ResourceDAO resourceDAO;

	DeployHistoryDAO historyDAONoTransaction;

	/**
	 * Created once per run call and reused by every copy-back through copyToServer.
	 */
	SrcCopyRun copyRun = null;

	String[] resIds;
	String[] canChkoutResIds;
	String[] modelResIds;
	
	/**
	 * rs and modelRs are filled in onBeforeCheckOutCancel and rewound in each of the two
	 * executeScript calls.
	 */
	CacheResultSet rs;
	BizManager bizManager;
	CacheResultSet modelRs;
	
	protected void copyToServer(SrcCopyRun copyRun, HashMap deployHashMap)
			throws Exception {
		copyRun.copyOnly(deployHashMap);
	}

	public CheckOutCancelRun(BigDecimal instId, BigDecimal taskId,
			BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);
		// connectorMap aliases inHash, so RES_ID and START_DT put into either one are visible
		// through both.
		connectorMap = inHash;
		inHash.put("START_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
		resourceMgr = CFAppInit.getResourceManager();
	}

	public CheckOutCancelRun(BigDecimal instId, BigDecimal taskId,
			BigDecimal userId, String locale, Boolean authCheck)
			throws Exception {
		super(instId, taskId, userId, locale, authCheck);
		connectorMap = inHash;
		inHash.put("START_DT", DateHelper.currentTime("yyyyMMddHHmmss"));

		resourceMgr = CFAppInit.getResourceManager();
	}

	/**
	 * Collects the ids the manager reports as cancellable and fails with a single message naming
	 * every requested id outside that set; e.g. requested 1, 2, 3 with only 2 returned gives
	 * "Resource ID [1], [3]" followed by the localized B171 text.
	 */
	protected List checkCanCheckOutCancel() throws Exception {
		List checkOutCancelList = resourceMgr.findResourcesCanCheckInByResId(resourceDAO,
				connectorMap);
		HashSet canList = new HashSet();
		for (int i = 0; i < checkOutCancelList.size(); i++) {
			HashMap tmpMap = (HashMap) checkOutCancelList.get(i);
			canList.add(tmpMap.get("RES_ID").toString());
		}

		String msg = "";
		for (int j = 0; j < resIds.length; j++) {
			if (!canList.contains(resIds[j])) {
				if ("".equals(msg)) {
					msg += "Resource ID [" + resIds[j] + "]";
				} else {
					msg += ", [" + resIds[j] + "]";
				}
			}

		}

		if (msg != null && !"".equals(msg)) {
			msg = msg + MessageHelper.getInstance().getMessage("B171", locale);
			throw new Exception(msg);
		}

		// Built from a set, so the order need not follow resIds.
		canChkoutResIds = (String[]) canList.toArray(new String[canList
				.size()]);

		return checkOutCancelList;
	}

	/**
	 * Owns its DAO: it begins a transaction, passes hasTrx false so the inner run commits or rolls
	 * back, and releases both DAOs in every case.
	 */
	public HashMap[] run(String[] resIds) throws Exception {
		ResourceDAO resourceDAO = new ResourceDAO();
		try {
			resourceDAO.begin();
			return run(resourceDAO, resIds);
		} finally {
			DBHelper.release(resourceDAO);
			DBHelper.release(historyDAONoTransaction);
		}
	}

	HashMap lastVersionMap;

	protected HashMap[] getResult() throws Exception {
		// Returns one map per requested id, in request order: ids in deleteIds get a map with only
		// RES_ID, cached last versions are reused, and any other id is looked up.
		HashMap[] result = new HashMap[resIds.length];

		for (int i = 0; i < resIds.length; i++) {
			HashMap temp = (HashMap) lastVersionMap.get(resIds[i]);
			if (deleteIds.contains(resIds[i])) {
				temp = new HashMap();
				temp.put("RES_ID", resIds[i]);
				result[i] = temp;
			} else if (temp != null) {
				result[i] = temp;
			} else {
				temp = new HashMap();
				temp.put("RES_ID", resIds[i]);
				result[i] = resourceMgr.findLastVersion(resourceDAO, temp);
			}
		}
		return result;
	}

	public HashMap[] run(ResourceDAO resourceDAO, String[] resIds)
			throws Exception {
		return run(false, resourceDAO, resIds);
	}
	
	AddDeleteResource addDeleteRes;
	HashSet deleteIds;
	AddDeleteResource addDeleteResource;

	/**
	 * When hasTrx is true the caller owns the transaction, so nothing here commits or rolls back.
	 */
	public HashMap[] run(boolean hasTrx, ResourceDAO resourceDAO,
			String[] resIds) throws Exception {
		this.resourceDAO = resourceDAO;
		lastVersionMap = new HashMap();
		addDeleteRes = RunClassFactory.getInstance().getAddDeleteResource();

		// The whole id array is stored under RES_ID; per-row values go into a separate local map
		// later.
		connectorMap.put("RES_ID", resIds);
		this.resIds = resIds;		
		deleteIds = new HashSet();
		try {
			
			List checkOutCancelList = checkCanCheckOutCancel();
			// Model resources are looked up only for ids that passed the check.
			modelResIds = getModelResources(this.resourceDAO, canChkoutResIds);
			
			ValidationHelper.validNull(instId, "CHECKOUT CANCEL INST ID IS NULL");
			ValidationHelper.validNull(connectorMap.get("USER_ID"),
					"CHECKOUT CANCEL USER ID IS NULL");

			getLogger().println(4, loggerPreFix + "********************************");
			getLogger().println(4, loggerPreFix + "* CHECKOUT CANCEL START");
			getLogger().println(4, loggerPreFix + "* CHECKOUT CANCEL SIZE=" + checkOutCancelList.size());

			// This local map shadows the inherited inHash field; the hooks and executeScript still
			// read the field.
			HashMap inHash = new HashMap();

			historyDAONoTransaction = new DeployHistoryDAO();

			// copyRun and the script runs use a separate history DAO that is released in finally.
			copyRun = new SrcCopyRun(getLogger(), null, null, resourceMgr,
					historyDAONoTransaction, inHash);
			copyRun.setEventFrom(SrcCopyRun.FROM_CHECKOUT_CANCEL);
			inHash.putAll(connectorMap);
			onBeforeCheckOutCancel();
			for (int i = 0; i < checkOutCancelList.size(); i++) {
				// putAll overwrites the previous row's keys but keeps any key this row lacks, so
				// such values carry over between rows.
				inHash.putAll((HashMap) checkOutCancelList.get(i));
				ValidationHelper.validNull(inHash.get("RES_ID"),
						"CHECKOUT CANCEL RESOURCE ID IS NULL");
				getLogger().println(4, loggerPreFix + "* CHECKOUT CANCEL RESOURCE ID=" +
						inHash.get("RES_ID"));
				getLogger().println(4, loggerPreFix + "* CHECKOUT CANCEL USER ID=" +
						inHash.get("USER_ID"));
				getLogger().println(4, loggerPreFix + "* CHECKOUT CANCEL INST ID=" +
						instId);
				getLogger().println(4, loggerPreFix + "* CHECKOUT CANCEL VERSION_ID=" +
						inHash.get("VERSION_ID"));
				getLogger().println(4, loggerPreFix + "* CHECKOUT CANCEL DEV_VERSION_ID=" +
						inHash.get("DEV_VERSION_ID"));
				
				updateCompleteType(inHash);
				
				// The last version is copied back only for rows flagged Y, using system type T.
				if ("Y".equals((String) inHash.get("SERVER_COPY_ON_CHKOUT_CANCEL"))) {
					overWriteLastVersionToServer("T", inHash);
				}

				deleteResourceLogNotCheckIn(inHash);
				
				unlock(inHash);
				insertHistory(inHash);
			}			
			onEndCheckOutCancel();
			
			// The before-commit hook runs first, and the after-commit hook runs only once the
			// commit has not thrown.
			onEndBeforeCommit(resourceDAO.getDBAssistant(), resIds);
			if (!hasTrx) {
				resourceDAO.commit();
			}

			onEndAfterCommit(resIds);
			getLogger().println(4, loggerPreFix + "* CHECKOUT CANCEL END");
			getLogger().println(4, loggerPreFix + "********************************");
			return getResult();
		} catch (Exception e) {
			if (!hasTrx) {
				resourceDAO.rollback();
			}
			ExceptionHandler.handleException(e);
			onError(e);
			throw e;
		} finally {
			// Connectors are closed on success and on failure, and the field is cleared once the
			// history DAO is released.
			ConnectorFactory.getInstance().allConnectorClose(connectorMap);
			DBHelper.release(historyDAONoTransaction);
			historyDAONoTransaction = null;
		}
	}

	protected void onBeforeCheckOutCancel() throws Exception {
		// The query map starts from the inherited inHash with types T and C, filtered first by the
		// cancellable ids and then by the model ids.
		HashMap checkOutMap = new HashMap();
		checkOutMap.putAll(inHash);
		checkOutMap.put("SYS_TYPE", "T");
		checkOutMap.put("USE_TYPE", "C");
		checkOutMap.put("CHECK_RES_ID", canChkoutResIds);
		BizManager bizManager = new BizManager();
		rs = bizManager.changeChkoutInInfo(bizManager
				.findBizLocListByResId(checkOutMap), checkOutMap);
		
		checkOutMap.put("CHECK_RES_ID", modelResIds);
		modelRs = bizManager.findModelScriptListByResId(this.resourceDAO, checkOutMap);
		
		executeScript("Y");
	}
	
	protected void executeScript(String beforeYn) throws Exception {
		
		ScriptRun scriptRun = new ScriptRun(inHash, historyDAONoTransaction);
		HashMap scriptHash = new HashMap();
		scriptHash.putAll(inHash);
		// Scripts are looked up for the requested ids followed by the model ids; e.g. 2 resource
		// ids and 1 model id give a 3-element array.
		String[] phisicalResIds = new String[resIds.length + modelResIds.length];
		
		System.arraycopy(resIds, 0, phisicalResIds, 0, resIds.length);
		System.arraycopy(modelResIds, 0, phisicalResIds, resIds.length, modelResIds.length);
		
		scriptHash.put("RES_ID", phisicalResIds);
		scriptHash.put("CALL_YN", "Y");
		scriptHash.put("BEFORE_YN", beforeYn);
		scriptHash.put("JOB_GROUP", "C");
		scriptHash.put("BUILD_EACH_RES", "Y");
		scriptHash.put("DEPLOY_ID", "-1");

		CacheResultSet scriptList = resourceMgr.findScriptByCollectIdRs(
				resourceDAO, scriptHash);

		// With no scripts, neither a build log nor a run happens.
		if (scriptList.getRowCount() == 0)
			return;

		HashMap scriptMap = new HashMap();
		HashMap rsMap = new HashMap();

		DBHelper.split(scriptMap, scriptList, "COLLECT_ID");
		
		// Both result sets are rewound because this method runs twice, before and after the row
		// loop.
		rs.initRow();
		
		DBHelper.split(rsMap, rs, "COLLECT_ID");
		
		HashMap modelMap = new HashMap();
		
		modelRs.initRow();
		
		DBHelper.split(rsMap, modelRs, "COLLECT_ID");
		
		Iterator it = scriptMap.keySet().iterator();

		// Only collections that have scripts are visited, and each one needs matching rows in
		// rsMap because resRs is used without a null check.
		while (it.hasNext()) {
			Object collectId = it.next();
			CacheResultSet resRs = (CacheResultSet) rsMap
					.get(collectId);
			CacheResultSet scriptRs = (CacheResultSet) scriptMap
					.get(collectId);
			scriptRun.startBuildLog("CHECKOUT_CC",
					scriptHash, scriptRs, resRs);
			
			// Rewinding after startBuildLog lets run read both sets from the first row again.
			resRs.initRow();
			scriptRs.initRow();
			//검색된 모델소스가 있는경우 모델리스트도 howTo안에서 참조할수 있도록 넘겨준다.
			scriptRun.run("CHECKOUT_CC", null, scriptRs, resRs);
		}
	}
	
	protected void onEndBeforeCommit(DBAssistant dbAssistant, String[] resIds)
		throws Exception {}

	protected void onEndAfterCommit(String[] resIds) {}

	protected void updateCompleteType(HashMap inHash) throws Exception {
		// LAST_ACTION is set only for this update and removed afterwards so later steps on the
		// same map do not send it.
		String completeType = "READY";
		inHash.put("COMPLETE_TYPE", completeType);
		inHash.put("LAST_ACTION", UserActionType.CANCEL_CHKOUT.getValue());
		resourceMgr.updateCompleteType(resourceDAO, inHash);
		
		inHash.remove("LAST_ACTION");
	}

	protected void deleteResourceLogNotCheckIn(HashMap inHash)
		throws Exception {
		resourceDAO.executeUpdate("cf.resources.VersionService.checkOutCancelWithInstId", inHash);
	}

	protected void notifyToCM(HashMap lastDevVersion) throws Exception {
		// Runs only when the CM_INTERFACE SEND_VERSION_TYPE code evaluates to MINOR, with evl
		// supplying MINOR as the fallback; the stored source is passed through the view-source run
		// before it is sent.
		if ("MINOR".equals(StringHelper.evl(CodeServiceUtil.findCode(
				"CM_INTERFACE", "SEND_VERSION_TYPE"), "MINOR"))) {
			if (addDeleteResource == null) {
				addDeleteResource = RunClassFactory.getInstance()
						.getAddDeleteResource();
			}

			ResourceRunner runner = ResourceRunner.getInstance();
			byte[] source = runner.getViewSourceRun().getSource(
					(byte[]) lastDevVersion.get("FILE_SOURCE"), null);
			lastDevVersion.put("FILE_SOURCE", source);
			addDeleteResource
					.notifyToCM(resourceDAO.getDBAssistant(), lastDevVersion);
		}
	}

	protected List overWriteLastVersionToServer(String sysType,
			HashMap inHash) throws Exception {
		inHash.put("SYS_TYPE", sysType);
		inHash.put("SRC_ID", inHash.get("RES_ID"));
		inHash.put("USER_ID", userId);
		CacheResultSet rs = new BizManager().changeChkoutInInfo(resourceMgr
				.overWriteLastVersionInfo(resourceDAO, inHash), inHash);

		// Copies only rows marked for server export whose export type is B; the set is then
		// rewound so the returned list holds every row.
		while (rs.next()) {
			if ("Y".equals(rs.getString("SERVER_EXPORT_YN"))
					&& "B".equals(rs.getString("EXPORT_TYPE"))) {
				HashMap map = (HashMap) rs.getMap();
				map.put("RES_PATH", map.get("DEPLOY_SPATH"));
				copyToServer(copyRun, map);
			}
		}

		rs.initRow();

		return DBHelper.cacheResultSet2List(rs);
	}

	protected void insertHistory(HashMap inHash) throws Exception {
		inHash.put("CHECKOUTIN_TYPE", "C");
		inHash.put("CHECKOUTIN_DT", DateHelper
				.currentTime("yyyyMMddHHmmss"));
		resourceDAO.executeUpdate(
				"cf.resources.adaptor.default.insertCheckOutHistory", inHash);
	}

	protected void onEndCheckOutCancel() throws Exception {
		DeployManager deployManager = new DeployManager();
		HashMap deleteResHash = new HashMap();
		deleteResHash.put("INST_ID", instId);
		deleteResHash.put("RES_IDS", resIds);
		// Deploy mappings for the requested ids in this instance are removed first, so the
		// following call can drop deploys left empty.
		deployManager.deleteDeployResMapByInstIdNResIds(resourceDAO,
				deleteResHash, resIds);
		deployManager.deleteEmptyDeploy(resourceDAO, deleteResHash);
		executeScript("N");
		unLockRelateResAutoLock();
		
		if(modelResIds != null && modelResIds.length > 0){
			updateLastActionModelRes(resourceDAO, resourceMgr, modelResIds, UserActionType.CANCEL_CHKOUT
				.getValue());
		}
	}

	protected boolean checkAccess(com.ellenix.cf.auth.AuthHelper helper)
			throws Exception {
		// Requires the CHECK_OUT right.
		return helper.isAccessable("CHECK_OUT");
	}
	
	public int unlock(HashMap inputHashMap ) throws Exception{
		
		// Returns the number of rows the unlock query updated.
		return resourceDAO.executeUpdate("cf.resources.adaptor.default.unlock", inputHashMap );
		
	}
	
	protected void unLockRelateResAutoLock() throws Exception {
		resourceDAO
			.executeUpdate(
					"cf.resources.adaptor.default.deleteRelateResLock", inHash);
	}

}
