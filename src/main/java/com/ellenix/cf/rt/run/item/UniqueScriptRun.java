/*
 * Runs each deploy script once per ALL_SCRIPT_ID and TARGET_IP pair, even when several deploys
 * share it. For each pair, the executor receives the grouped script list from allScriptList under
 * __SAME_LOG_SCRIPT_LIST. A failure not excused by PASS_DEPLOY_ERR "Y" stops the loop and reports
 * every DEPLOY_ID in that group as failed.
 */
package com.ellenix.cf.rt.run.item;

import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.run.MultiBuildDeployRunException;
import com.ellenix.cf.rt.run.RealBuildDeployRun;
import com.ellenix.cf.rt.run.RunException;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

public class UniqueScriptRun extends ScriptRun {
	public final static String RCS_ID = "$Id: $";

	public UniqueScriptRun(HashMap globalMap, DeployHistoryDAO historyDAO) throws Exception {
		super(globalMap, historyDAO);
	}

	public void run(RealBuildDeployRun[] runs, String scriptType, HashSet buildJobList, CacheResultSet scriptRs, CacheResultSet rscRs, HashMap allScriptList) throws Exception {
		// ALL_SCRIPT_ID와 TARGET_IP 기준으로 이미 수행한 스크립트는 건너뛴다.
		String lastErrMsg = "BUILD Fail";
		HashSet keySet = new HashSet();
		List originalScriptList; ArrayList deployIdList;
		while(scriptRs.next()) {
			HashMap hookHashMap = (HashMap)scriptRs.getMap();
			StringUtil.setCommonValue(commonFields, globalMap, hookHashMap);

			try {
				// 중복 제거.
				// 같은 ALL_SCRIPT_ID라도 TARGET_IP가 다르면 따로 실행한다.
				String key = hookHashMap.get("ALL_SCRIPT_ID") + "_" + hookHashMap.get("TARGET_IP");
				// Rows keyed 7_h1, 7_h2, 7_h1 run the script twice; the third row is skipped.
				if (keySet.contains(key)) continue;

				keySet.add(key);

				// initRow is called before each script so every executor call reads rscRs from its
				// start.
				if (rscRs != null) rscRs.initRow();		// rscRs는 없는 경우도 있다.
				hookHashMap.put("__SAME_LOG_SCRIPT_LIST", (List)allScriptList.get(key));
				boolean isOK = executor.run(scriptType, hookHashMap, rscRs);

				if (!isOK && !"Y".equals(StringHelper.evl(hookHashMap.get("PASS_DEPLOY_ERR"), ""))) {
					// 같은 키로 묶인 스크립트들의 DEPLOY_ID를 모아 실패로 처리한다.
					originalScriptList  = (List)allScriptList.get(key);
					deployIdList = new ArrayList();
					for (int i = 0; i < originalScriptList.size(); i++) {
						deployIdList.add(((HashMap) originalScriptList.get(i)).get("DEPLOY_ID"));
					}
					// The failure message uses BUILD_LOC from the current script row.
					throw new MultiBuildDeployRunException(deployIdList, scriptRs.getString("BUILD_LOC") + " Fail");
				}
			} catch(MultiBuildDeployRunException e) {
				ExceptionHandler.handleException(e);

				lastErrMsg = e.getMessage();
				// Rethrown as is so the caller receives the list of failed DEPLOY_IDs.
				throw e;
			} catch(Exception e) {
				ExceptionHandler.handleException(e);

				lastErrMsg = e.getMessage();
				// With PASS_DEPLOY_ERR "Y" the exception is swallowed and the loop moves on to the
				// next script.
				if (!"Y".equals(StringHelper.evl(hookHashMap.get("PASS_DEPLOY_ERR"), ""))) {
					throw new RunException(lastErrMsg);
				}
			}
		}
	}
}
