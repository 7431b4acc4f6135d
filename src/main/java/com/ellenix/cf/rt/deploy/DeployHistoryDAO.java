package com.ellenix.cf.rt.deploy;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.cf.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

public class DeployHistoryDAO extends CFCommonDAO {
	public static final String RCS_ID = "$Id: DeployHistoryDAO.java,v 1.22 2017/11/16 02:19:00 devuser Exp $";

	public DeployHistoryDAO() throws Exception {
	}

	public DeployHistoryDAO(DBAssistant dba) throws Exception {
		super(dba);
	}

	public CacheResultSet findLastModuleBuildResult(HashMap param)
			throws Exception {
		String queryKey = "cf.deploy.DeployManager.findLastModuleBuildResult";
		return executeQuery(queryKey, param);
	}

	public CacheResultSet findLastModuleDeployResult(HashMap param)
			throws Exception {
		String queryKey = "cf.deploy.DeployManager.findLastModuleDeployResult";
		return executeQuery(queryKey, param);
	}

	public CacheResultSet findLastFileDeployResult(HashMap param)
			throws Exception {
		String queryKey = "cf.deploy.DeployManager.findLastFileDeployResult";
		return executeQuery(queryKey, param);
	}

	/**
	 * 운영배포 그리드 빌드스크립트 조회 쿼리 실행
	 * 
	 * @param param
	 *            조회조건키
	 * @return CacheResultSet 빌드스크립트 그리드 조회결과
	 */
	public CacheResultSet findLastResBuildResult(HashMap param)
			throws Exception {
		String queryKey = "cf.deploy.DeployManager.findLastResBuildResult";
		return executeQuery(queryKey, param);
	}

	/**
	 * 
	 * (배포결과) / (운영형상목록) 집계
	 * 
	 * @param param
	 *            DEPLOY_ID,USER_ID,USER_GRP_ID,RES_NM
	 * @return
	 * @throws Exception
	 */
	public CacheResultSet findObjsWithSuccessCount(HashMap param)
			throws Exception {
		String queryKey = "cf.deploy.DeployResultDAO.findObjsWithSuccessCount";
		return CFFieldCipherHelper.getCacheResultSet(executeQuery(queryKey,
				param));
	}

	/**
	 * 운영 소스복사로그 입력
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int insertSrcCopyLog(HashMap inHash) throws Exception {
		// The insert's row count is overwritten; the returned value is only the count from the
		// last-deploy-date update.
		int row = executeUpdate("cf.deploy.DeployHistoryDAO.res.insert", inHash);
		row = executeUpdate(
				"cf.deploy.DeployHistoryDAO.res.updateLastDeployDt", inHash);
		return row;
	}

	/**
	 * END_DT set
	 * 
	 * @param inHash
	 */
	private void setEndDt(HashMap inHash) {
		inHash.put("END_DT", DateHelper.currentTime("yyyyMMddHHmmssSSS"));
	}

	/**
	 * 운영 소스복사로그 수정
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int finishResCopyLog(HashMap inHash) throws Exception {
		setEndDt(inHash);
		return executeUpdate("cf.deploy.DeployHistoryDAO.res.update", inHash);
	}

	/**
	 * 결과 로그보기 여부 수정
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int logView(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployHistoryDAO.build.logView", inHash);
	}

	/**
	 * 운영 모듈복사로그 입력
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int startModuleCopyLog(HashMap inHash, CacheResultSet moduleList)
			throws Exception {
		int row = 0;
		Map info;
		// Each row's columns are merged into the shared inHash, so a key set by an earlier row
		// stays in the map when a later row lacks that key.
		while (moduleList.next()) {
			info = moduleList.getMap();
			inHash.putAll(info);
			// Only inserts are counted; the last-deploy-date update runs once per module but adds
			// nothing to the total, so an empty list returns 0.
			row += executeUpdate("cf.deploy.DeployHistoryDAO.module.insert",
					inHash);
			executeUpdate(
					"cf.deploy.DeployHistoryDAO.module.updateLastDeployDt",
					inHash);
		}
		return row;
	}

	/**
	 * 운영 모듈복사로그 수정
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int finishModuleCopyLog(HashMap inHash) throws Exception {
		setEndDt(inHash);
		return executeUpdate("cf.deploy.DeployHistoryDAO.module.update", inHash);
	}

	/**
	 * 스크립트 실행로그 입력
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int startScriptLog(String kubun, HashMap inHash,
			CacheResultSet scriptList) throws Exception {
		int row = 0;
		Map info;
		// Rows are merged into the same inHash before each insert, so keys from a previous script
		// row carry over if the next row omits them.
		while (scriptList.next()) {
			info = scriptList.getMap();
			inHash.putAll(info);
			row += insertScriptLog(kubun, inHash, null);
		}
		return row;
	}

	/**
	 * 운영배포 빌드스크립트 시작부분 업데이트
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int updateLastBuildStartDt(HashMap inHash) throws Exception {
		int row = executeUpdate(
				"cf.deploy.DeployHistoryDAO.updateLastBuildStartDt", inHash);
		return row;
	}

	/**
	 * 스크립트 실행로그 입력
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int insertScriptLog(String kubun, HashMap inHash, HashMap rscRs)
			throws Exception {
		// RES_ID is settled in order: an explicit rscRs wins, otherwise "-1", except for EXTRA,
		// which keeps whatever RES_ID inHash already holds.
		inHash.put("SCRIPT_EXE_KUBUN", kubun);
		if (rscRs != null) {
			inHash.put("RES_ID", rscRs.get("RES_ID"));
		} else if (!kubun.equals("EXTRA")) {
			inHash.put("RES_ID", "-1");
		}
		// Any MODULE* kind overrides the choice above with MODULE_ID and drops SCRIPT_ID, even
		// when rscRs was given.
		if (kubun.startsWith("MODULE")) {
			inHash.put("RES_ID", inHash.get("MODULE_ID"));
			inHash.remove("SCRIPT_ID");
		}
		// A MODULE_ID or EXTRA value that is still null falls back to "-1", so the insert never
		// sees a null RES_ID or DEPLOY_ID.
		if (inHash.get("RES_ID") == null)
			inHash.put("RES_ID", "-1");
		if (inHash.get("DEPLOY_ID") == null)
			inHash.put("DEPLOY_ID", "-1");
		inHash.put("RESULT", "N");
		// EXEC_CMD is cut to at most 3900 bytes, and null becomes "", before the insert, so a long
		// command line fits the column.
		inHash.put("EXEC_CMD", StringUtil.getStringByLimitByte(StringHelper
				.evl(inHash.get("EXEC_CMD"), ""), 3900));
		int row = insert(inHash); // LOAD_DATA_STRING : 실제데이타의 컬럼길이가 넘을 경우 에러날수 있음

		// Only MODULE_MAKE and BUILD also stamp a last date; other kinds just insert the log row.
		if ("MODULE_MAKE".equals(kubun)) {
			executeUpdate(
					"cf.deploy.DeployHistoryDAO.module.updateLastMakeDt",
					inHash);
		} else if ("BUILD".equals(kubun)) {
			executeUpdate(
					"cf.deploy.DeployHistoryDAO.build.updateLastDeployDt",
					inHash);
		}
		return row;
	}

	/**
	 * insert
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int insert(HashMap inHash) throws Exception {
		// LOAD_DATA_STRING : 실제데이타의 컬럼길이가 넘을 경우 에러날수 있음
		int row = executeUpdate("cf.deploy.DeployHistoryDAO.script.insert",
				inHash);
		return row;
	}

	private void setExecCmd(HashMap inHash) throws Exception {
		Object obj = inHash.get("EXEC_CMD");
		// A command held as an argument array is stored as one space-joined string, e.g.
		// {"ant","-f","b.xml"} becomes "ant -f b.xml".
		if (obj instanceof String[]) {
			inHash.put("EXEC_CMD", StringHelper.join((String[]) obj, ' '));
		}
	}

	/**
	 * 빌드스크립트 수정
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int finishBuildLog(HashMap inHash, List sameBuildLogList)
			throws Exception {
		setEndDt(inHash);
		setExecCmd(inHash);
		int row = 0;
		// Every entry gets the same result fields and is saved in turn, but row holds only the
		// last save's count.
		if (sameBuildLogList != null) {
			int size = sameBuildLogList.size();
			HashMap map;
			for (int i = 0; i < size; i++) {
				map = (HashMap) sameBuildLogList.get(i);
				map.put("RES_ID", inHash.get("RES_ID"));
				map.put("RESULT", inHash.get("RESULT"));
				map.put("RESULT_MESSAGE", inHash.get("RESULT_MESSAGE"));
				map.put("END_DT", inHash.get("END_DT"));
				map.put("RUN_START_DT", inHash.get("RUN_START_DT"));
				map.put("BUILD_LOG_LOC", inHash.get("BUILD_LOG_LOC"));
				map.put("EXEC_CMD", inHash.get("EXEC_CMD"));
				row = saveBuildLog(map);
			}
		}
		// An empty or null list leaves row at 0, so this throws too; success means the last update
		// touched exactly one row.
		if (row != 1) {
			throw new Exception("SCRIPT RESULT LOG FAIL");
		}
		return row;
	}

	private final Object lockObject = new Object();

	/**
	 * 빌드스크립트 수정
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int finishBuildLog(HashMap inHash) throws Exception {
		setEndDt(inHash);
		setExecCmd(inHash);

		int row = 0;
		// 빌드로그 동시 업데이트 방지를 위한 동기화
		synchronized (lockObject) {
			row = saveBuildLog(inHash);
		}
		return row;
	}

	/**
	 * 운영 빌드로그
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	private int saveBuildLog(HashMap inHash) throws Exception {
		// A build log row is keyed by SCRIPT_ID, so a BUILD_ID, when present, replaces it.
		if (inHash.get("BUILD_ID") != null) {
			inHash.put("SCRIPT_ID", inHash.get("BUILD_ID"));
		}
		if (inHash.get("DEPLOY_ID") == null) {
			inHash.put("DEPLOY_ID", "-1");
		}

		// The same 3900-byte cut as on insert keeps the update within the column.
		inHash.put("EXEC_CMD", StringUtil.getStringByLimitByte(StringHelper
				.evl(inHash.get("EXEC_CMD"), ""), 3900));
		try {

			int row = executeUpdate(
					"cf.deploy.DeployHistoryDAO.script.build.update", inHash);
			return row;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 스크립트 수정
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int finishScriptLog(HashMap inHash) throws Exception {
		setEndDt(inHash);
		setExecCmd(inHash);
		int row;
		// SCRIPT_EXE_KUBUN must be present; a null kind fails with NullPointerException on
		// startsWith.
		String kubun = (String) inHash.get("SCRIPT_EXE_KUBUN");
		if (kubun.startsWith("MODULE")) {
			inHash.put("RES_ID", inHash.get("MODULE_ID"));
			row = executeUpdate(
					"cf.deploy.DeployHistoryDAO.script.module.update", inHash);
		} else {
			inHash.put("EXEC_CMD", StringUtil.getStringByLimitByte(StringHelper
					.evl(inHash.get("EXEC_CMD"), ""), 3900));
			row = executeUpdate(
					"cf.deploy.DeployHistoryDAO.script.checkInOut.update",
					inHash);
		}
		// Any count other than exactly one updated row is treated as a failed result log.
		if (row != 1) {
			throw new Exception("SCRIPT RESULT LOG FAIL");
		}
		return row;
	}

	/**
	 * object copy log insert
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int startObjCopyLog(HashMap inHash, CacheResultSet objList)
			throws Exception {
		int row = 0;
		String key, fromPath;
		HashSet uniqueSet = new HashSet<String>();
		Map info;
		while (objList.next()) {
			info = objList.getMap();
			inHash.putAll(info);
			// FROM_PATH 앞에 '/' 보정
			fromPath = (String) inHash.get("FROM_PATH");
			if (fromPath != null && !fromPath.startsWith("/")) {
				inHash.put("FROM_PATH", "/" + fromPath);
			}
			// For regular-expression entries the previous log-view flag is updated once per
			// DEPLOY_ID.EXTRA_DEPLOY_LOC_ID.CONNECT_ID key within this call, and its row count is
			// added to the total.
			if (!StringHelper.isNull((String) info.get("USE_REG_EXP_OPTION"))) {
				key = info.get("DEPLOY_ID") + "."
						+ info.get("EXTRA_DEPLOY_LOC_ID") + "."
						+ info.get("CONNECT_ID");
				if (!uniqueSet.contains(key)) {
					row += executeUpdate(
							"cf.deploy.DeployHistoryDAO.obj.updateLastLogViewYN",
							inHash);
					uniqueSet.add(key);
				}
			}
			row += executeUpdate("cf.deploy.DeployHistoryDAO.obj.insert",
					inHash);
			executeUpdate(
					"cf.deploy.DeployHistoryDAO.obj.updateLastDeployDt",
					inHash);
		}
		return row;
	}

	/**
	 * object copy log update
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int finishObjCopyLog(HashMap inHash) throws Exception {
		setEndDt(inHash);
		return executeUpdate("cf.deploy.DeployHistoryDAO.obj.update", inHash);
	}

	/**
	 * 운영배포 목적물 조회
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public CacheResultSet findDeployObjHistory(HashMap inHash) throws Exception {
		return executeQuery(
				"cf.deploy.DeployResHistoryDAO.findDeployObjs", inHash);
	}

	/**
	 * 운영배포 소스복사 조회
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public CacheResultSet findDeployResHistory(HashMap inHash) throws Exception {
		return executeQuery("cf.deploy.DeployResHistoryDAO.findObjs", inHash);
	}

	/**
	 * 운영배포 모듈복사 조회
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public CacheResultSet findDeployModuleHistory(HashMap inHash)
			throws Exception {
		return executeQuery(
				"cf.deploy.DeployHistoryDAO.findDeployModuleHistory", inHash);
	}

	public CacheResultSet findLastObjectCopyResult(HashMap inHash)
			throws Exception {
		return executeQuery(
				"cf.deploy.DeployResHistoryDAO.findLastObjectCopyResult",
				inHash);
	}

	/**
	 * 운영배포 스크립트 조회
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public CacheResultSet findDeployScriptHistory(HashMap inHash)
			throws Exception {
		String key = "cf.deploy.DeployManager.findDeployHookLog";
		return executeQuery(key, inHash);
	}

	/**
	 * 운영배포 item copy 실패건 조회
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public CacheResultSet findOmissionObjCopyHistory(HashMap inHash)
			throws Exception {
		String key = "cf.deploy.DeployHistoryDAO.findOmissionObjCopyHistory";
		// The SQL text is resolved here from the key and parameters and passed with the key to
		// executeQuery.
		String sql = QueryService.getInstance().getSQL(key, inHash);
		return executeQuery(key, sql, inHash);
	}
}
