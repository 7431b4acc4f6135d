/*
 * Writes history log rows for build and deploy scripts and runs each script through a
 * ScriptExecutor, narrowing the resource result set each script sees. Both startBuildLog and run
 * reset filterMap and rebuild it from the script result set, unless the kind is MODULE_MAKE,
 * MODULE_DEPLOY or MODULE_BEFORE, so the map only holds filters for the current call.
 * getFilteredRs reads that map per script row to pick either a plugin filter or include/exclude
 * path patterns. run groups consecutive scripts by JOB_GROUP and turns failures into RunException,
 * allowing a failure to pass only when PASS_DEPLOY_ERR is "Y".
 */
package com.ellenix.cf.rt.run.item;

import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.IBuildScriptFilter;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.resources.ResIdHelper;
import com.ellenix.cf.rt.run.RunException;
import com.ellenix.cf.rt.script.AllScriptParamDAO;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.StringUtil;
import com.ellenix.cf.web.CFAppInit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

public class ScriptRun extends AbstractRun {
	public static final String RCS_ID = "$Id: ScriptRun.java,v 1.16 2018/01/23 08:16:19 devuser Exp $";

	/**
	 * Keys passed with globalMap and each script row to StringUtil.setCommonValue in run.
	 */
	String[] commonFields = {
	"DEPLOY_ID", "INST_ID", "USER_ID", "START_DT", "IS_BEFORE", "IS_ROLLBACK", "GROUP_ID" };

	HashMap globalMap;

	ScriptExecutor executor;
	DeployHistoryDAO historyDAO;
	AllScriptParamDAO paramDAO;

	HashMap filterMap;

	public ScriptRun(HashMap globalMap, DeployHistoryDAO historyDAO) throws Exception {
		this.globalMap = globalMap;
		this.historyDAO = historyDAO;
		this.paramDAO = new AllScriptParamDAO(historyDAO.getDBAssistant());
		this.executor = new ScriptExecutor(historyDAO, paramDAO, globalMap);
	}

	/**
	 * Collects the key column of every script row, SCRIPT_ID for check-in/out and BUILD_ID
	 * otherwise, and hands that id list to the repository or deploy unit manager to build
	 * filterMap. A null result set leaves filterMap unchanged.
	 */
	public void initScriptFilter(CacheResultSet scriptRs, boolean isCheckInout) throws Exception {
		try {
			if (scriptRs == null)
				return;

			String keyString = isCheckInout ? "SCRIPT_ID" : "BUILD_ID";

			ArrayList buildIdList = new ArrayList();
			while (scriptRs.next()) {
				buildIdList.add(scriptRs.getString(keyString));
			}
			// Rewinds the script result set so the caller's loop can read it again from the first
			// row.
			scriptRs.initRow();
			globalMap.put("BUILD_IDS", ResIdHelper.getInConditionCommaResIds(buildIdList, keyString, false));
			if (isCheckInout) {
				filterMap = CFAppInit.getRepositoryManager().getRepositoryScriptFilter(globalMap);
			} else {
				filterMap = CFAppInit.getDeployUnitManager().getBuildScriptFilterByBuildIds(historyDAO.getDBAssistant(), globalMap);
			}
			// BUILD_IDS is only a lookup parameter, so it is removed again after the filter map is
			// built.
			globalMap.remove("BUILD_IDS");
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns null when rscRs is null or no filter is registered under the script's key, which
	 * callers treat as using the unfiltered resources. filterMap must be non-null and scriptHash
	 * must hold keyString.
	 */
	public CacheResultSet getFilteredRs(HashMap scriptHash, CacheResultSet rscRs, String keyString) throws Exception {

		if (rscRs != null && filterMap.get(scriptHash.get(keyString).toString()) != null) {

			HashMap filter = (HashMap) filterMap.get(scriptHash.get(keyString).toString());
			ArrayList includeFilter = (ArrayList) filter.get("INCLUDE_FILTER");
			ArrayList excludeFilter = (ArrayList) filter.get("EXCLUDE_FILTER");
			IBuildScriptFilter scriptFilter = filter.get("CLASS_FILTER") != null ? (IBuildScriptFilter) filter.get("CLASS_FILTER") : null;

			CacheResultSet filteredRscRs = null;
			// A plugin CLASS_FILTER takes precedence over the INCLUDE_FILTER and EXCLUDE_FILTER
			// patterns.
			if (scriptFilter != null) {
				filteredRscRs = scriptFilter.getFilteredSources(historyDAO, rscRs);
			} else {
				filteredRscRs = DBHelper.copyOnlyFieldName(rscRs);
				rscRs.initRow();

				while (rscRs.next()) {
					HashMap map = (HashMap) rscRs.getMap();
					// The matched path joins ORG_RES_PATH and RES_NAME directly, so "src/" and
					// "A.java" are tested as "src/A.java".
					if (FileManager.match(map.get("ORG_RES_PATH").toString() + map.get("RES_NAME").toString(), includeFilter, excludeFilter, true)) {
						filteredRscRs.addRow(rscRs.getObjectArr());
					}
				}
			}
			// Both sets are rewound so the next script and the caller read from the first row.
			rscRs.initRow();
			filteredRscRs.initRow();
			return filteredRscRs;
		}

		return null;
	}

	/**
	 * Inserts one log row per target resource for each script, or one row per script when
	 * BUILD_EACH_RES is "N" or there are no resources. inHash accumulates every script row's
	 * fields, so values from earlier scripts remain unless a later row overwrites them.
	 */
	public void startBuildLog(String kubun, HashMap inHash, CacheResultSet scriptList, CacheResultSet rscRs) throws Exception {
		int row = 0;
		boolean isCheckInout = "CHECK_OUT".equals(kubun) || "CHECK_IN".equals(kubun) || "CHECKOUT_CC".equals(kubun);
		boolean isScriptFilter = !("MODULE_MAKE".equals(kubun) || "MODULE_DEPLOY".equals(kubun) || "MODULE_BEFORE".equals(kubun));

		filterMap = new HashMap();

		if (isScriptFilter) {
			initScriptFilter(scriptList, isCheckInout);
		}

		while (scriptList.next()) {
			HashMap info = (HashMap) scriptList.getMap();
			inHash.putAll(info);

			try {
				// SCRIPT_ID takes the BUILD_ID value when that column exists.
				inHash.put("SCRIPT_ID", scriptList.getString("BUILD_ID"));
			} catch (Exception e) {
				// BUILD_ID 컬럼이 없으면 무시
			}
			if (!"N".equals(info.get("BUILD_EACH_RES")) && rscRs != null) {
				rscRs.initRow();

				// checkout/in인 경우에는 별도로 필터링을 해야함.
				// plugin 이 없으면, 기존과 동일, 있으면 plugin 의 getFilteredSources 호출
				CacheResultSet filteredRscRs = getFilteredRs(info, rscRs, isCheckInout ? "SCRIPT_ID" : "BUILD_ID");
				if (filteredRscRs == null) {
					filteredRscRs = rscRs;
				}
				while (filteredRscRs.next()) {
					HashMap rscInfo = (HashMap) filteredRscRs.getMap();
					if (isTarget(kubun, info, rscInfo)) {
						row += historyDAO.insertScriptLog(kubun, inHash, rscInfo);
					}
				}
			} else {
				row += historyDAO.insertScriptLog(kubun, inHash, null);
			}
		}

		// The last build start date is updated only if at least one log row was inserted.
		if (row > 0) {
			historyDAO.updateLastBuildStartDt(inHash);
		}
	}

	public void startLog(String kubun, HashMap newHashMap, CacheResultSet scriptRs) throws Exception {
		historyDAO.startScriptLog(kubun, newHashMap, scriptRs);
	}

	public void run(String scriptType, CacheResultSet scriptRs) throws Exception {
		run(scriptType, null, scriptRs, null);
	}

	protected boolean isTarget(String scriptType, HashMap scriptInfo, HashMap rscInfo) throws Exception {
		return executor.isTarget(scriptInfo, rscInfo);
	}

	public void run(String scriptType, HashSet buildJobList, CacheResultSet scriptRs, CacheResultSet rscRs) throws Exception {

		boolean isJobSuccess = true;
		boolean isScriptFilter = !("MODULE_MAKE".equals(scriptType) || "MODULE_DEPLOY".equals(scriptType) || "MODULE_BEFORE".equals(scriptType));
		boolean isCheckInout = "CHECK_OUT".equals(scriptType) || "CHECK_IN".equals(scriptType) || "CHECKOUT_CC".equals(scriptType);

		String prevJobGroup = null;

		String lastErrMsg = "BUILD Fail";

		filterMap = new HashMap();
		if (isScriptFilter) {
			initScriptFilter(scriptRs, isCheckInout);
		}

		HashMap hookHashMap;
		while (scriptRs.next()) {
			hookHashMap = (HashMap) scriptRs.getMap();
			StringUtil.setCommonValue(commonFields, globalMap, hookHashMap);

			// Rows whose JOB_GROUP is not listed are skipped and do not change prevJobGroup.
			if (buildJobList != null) {
				if (!buildJobList.contains(hookHashMap.get("JOB_GROUP"))) {
					continue;
				}
			}

			// A failure ends the run only when the next group starts. For groups A, A, B where the
			// first A fails with PASS_DEPLOY_ERR "Y", the second A still runs, and the B row then
			// throws using B's BUILD_LOC.
			if (prevJobGroup != null && !prevJobGroup.equals(StringHelper.evl(hookHashMap.get("JOB_GROUP"), ""))) {
				if (!isJobSuccess) {
					throw new RunException(scriptRs.getString("BUILD_LOC") + " Fail");
				} else {
					isJobSuccess = true;
				}
			}

			prevJobGroup = StringHelper.evl(hookHashMap.get("JOB_GROUP"), "");

			try {
				if (rscRs != null) {
					rscRs.initRow();
				}
				// checkout/in인 경우에는 별도로 필터링을 해야함.
				CacheResultSet filteredRscRs = getFilteredRs(hookHashMap, rscRs, isCheckInout ? "SCRIPT_ID" : "BUILD_ID");
				if (filteredRscRs == null) {
					filteredRscRs = rscRs;
				}
				boolean isOK = executor.run(scriptType, hookHashMap, filteredRscRs);
				if (!isOK) {
					isJobSuccess = false;
					if (!"Y".equals(StringHelper.evl(hookHashMap.get("PASS_DEPLOY_ERR"), ""))) {
						throw new RunException(scriptRs.getString("BUILD_LOC") + " Fail");
					}
				}
			} catch (Exception e) {

				// This catch also receives the RunException thrown just above, so a failure that
				// is not passed is logged and rethrown with its own message.
				isJobSuccess = false;
				ExceptionHandler.handleException(e);

				lastErrMsg = e.getMessage();

				if (!"Y".equals(StringHelper.evl(hookHashMap.get("PASS_DEPLOY_ERR"), ""))) {
					throw new RunException(lastErrMsg);
				}
			}

		}

		// Reports a failure in the final group. The message stays "BUILD Fail" when the executor
		// only returned false and no exception was thrown.
		if (!isJobSuccess) {
			throw new RunException(lastErrMsg);
		}

	}
}
