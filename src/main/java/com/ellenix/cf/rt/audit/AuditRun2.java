package com.ellenix.cf.rt.audit;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.connect.CFConnectException;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.deploy.DeployUnitDAO;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.resources.ResourceVersionViewManager;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.rt.resources.run.ViewSourceRun;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.PathHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.util.StringHelper;

import net.sf.json.JSONObject;

import sinodetect.Encoding;
import sinodetect.SinoDetect;

public class AuditRun2 {

	// logger
	private Logger deployLogger = LogService.getInstance().getLogger("cf.audit.log");

	protected static String loggerPreFix = "<AUDIT> ";
	
	public static String AGENT_VERSION = "1.0.0.003";	// release agent jar version
	
	public static String AUDIT_SCAN_RESULT = "AuditScanResult";  //대상서버로부터 받는 zip 파일 이름.
	
	/**
	 * Remote Diff 조사 시 발생 에러 타입
	 */
	public enum DiffErrMsgType {
		CANT_READ_DIR("can't read dir") 
		, CANT_READ_FILE("can't read file") 
		;
		
		String value;
		
		DiffErrMsgType(String value) {
			this.value = value;
		}
		
		public String getValue() {
			// Looks the constant up by its own name, which returns the same constant.
			return  valueOf(name()).value;
		}
		
		public String getName() {
			return  valueOf(name()).toString();
		}
	}

	// options
	boolean bothApplyFilter = false;	// 소스-운영 filter 둘다 적용할 것인가? 
	boolean ignoreDiscard = false;		// 삭제 예정 소스 예외처리 할 것인가?
	boolean bothDiff = false;			// 양쪽 다 DIFF
	boolean saveChangeFile = false;		// DIFF 대상 소스 소스 저장
	public boolean isBothApplyFilter() {
		return bothApplyFilter;
	}
	public boolean isIgnoreDiscard() {
		return ignoreDiscard;
	}
	public boolean isBothDiff() {
		return bothDiff;
	}
	public boolean isSaveChangeFile() {
		return saveChangeFile;
	}
	
	public Logger getLogger() {
		return deployLogger;
	}
	
	boolean isCanceled = false;
	/**
	 * Long-running loops check this flag and throw "Interrupted".
	 */
	public void cancelAudit() {
		isCanceled = true;
	}

	/**
	 * 에이전트 생존 체크<br/>
	 * 
	 * - map 에 에이전트 버전 관련 정보도 조회해서 다시 map에 추가함.<br/>
	 * - connection 실패 시 false 리턴
	 * 
	 * @param map
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static boolean healthCheck(HashMap map) throws Exception {
		HashMap returnHash = null;
		boolean agentAlive = false;
		
		try {
			returnHash = FileTransfer.getInstance().healthCheck(map);
			agentAlive = true;
		} catch(Exception e) {
			agentAlive = false;
		}

		// Returns true whenever the call does not throw, even if no version info comes back. When
		// both v1 and v2 keys are present, the v2 values override.
		if(returnHash != null && returnHash.get("AGENT_META_INFO") != null) {
			HashMap agentInfoMap = (HashMap)returnHash.get("AGENT_META_INFO");
			// for agent version 1.x (AgentV1)
			if(agentInfoMap.get("Implementation-Version") != null) {
				map.put("AGENT_VERSION", agentInfoMap.get("Implementation-Version"));
				map.put("AGENT_VERSION_TYPE", "v1");
			}

			// for agent version 2.x (AgentV2)
			if(agentInfoMap.get("AGENT_BUNDLE_VERSION") != null) {
				map.put("AGENT_VERSION", agentInfoMap.get("AGENT_BUNDLE_VERSION"));
				map.put("AGENT_VERSION_TYPE", "v2");
			}
		}
		
		return agentAlive;
	}


	/**
	 * 넘겨진 감사 정보로 옵션 셋팅 
	 * 
	 * @param auditInfo
	 */
	public AuditRun2(HashMap auditInfo) {
		init(auditInfo);
	}
	
	public AuditRun2() {
	}

	/**
	 * 감사 옵션 설정.
	 * 
	 * @param auditInfo
	 */
	public void init(HashMap auditInfo) {
		// Each option is enabled only by the exact value "Y". Because init never resets an option,
		// calling it again cannot turn one off.
		if(auditInfo.get("BOTH_APPLY_FILTER_YN") != null && "Y".equals(auditInfo.get("BOTH_APPLY_FILTER_YN").toString()))  // 소스-운영 필터 둘 다 적용 옵션
			bothApplyFilter = true;
		if(auditInfo.get("IGNORE_DISCARD_YN") != null && "Y".equals(auditInfo.get("IGNORE_DISCARD_YN").toString()) )  // 삭제 예정 소스 무시 옵션
			ignoreDiscard = true;
		if(auditInfo.get("BOTH_DIFF_YN") != null && "Y".equals(auditInfo.get("BOTH_DIFF_YN").toString()) )  // 양쪽 다 비교 옵션
			bothDiff = true;
		if(auditInfo.get("SAVE_FILE") != null && "Y".equals(auditInfo.get("SAVE_FILE").toString()) )  // diff 대상 소스 서버에 저장 옵션
			saveChangeFile = true;
	}

	/**
	 * SRC to DEPLOY_UNIT 과 연결해서 걸린 소스들과 매칭. 
	 */
	public int executeAuditByBizLocId(HashMap auditHash) throws Exception {
		CacheResultSet crset = null;
		CFCommonDAO dao= null;
		
		try {
			dao = new CFCommonDAO();
			Object startDt = auditHash.get("START_DT");

			auditHash.put("USER_ID", auditHash.get("USER_ID"));
			getLogger().println(4, loggerPreFix + "* Call User Id : " + auditHash.get("USER_ID"));
			// IS_LAST "Y" selects the latest version of each source in the version queries.
			auditHash.put("IS_LAST", "Y");

			// DIFF_VER_TP "O" compares against the last real version and "D" against the last
			// version. Any other value uses the view manager.
			if("O".equals(auditHash.get("DIFF_VER_TP"))) {
				crset = dao.executeQuery("cf.audit.AuditManager.findLastRealVersionsByDeployUnitId", auditHash);
			} else if("D".equals(auditHash.get("DIFF_VER_TP"))) {
				crset = dao.executeQuery("cf.audit.AuditManager.findLastVersionsByDeployUnitId", auditHash);
			} else {
				crset = ResourceVersionViewManager.getInstance().findLastVersionsByDeployUnitId(auditHash);
			}
			
			// audit filter 조회
			DeployUnitDAO deployDao = new DeployUnitDAO(dao.getDBAssistant());
			CacheResultSet filterSet = deployDao.findAuditFilter(auditHash);
	        ArrayList includeFilter = new ArrayList();
	        ArrayList ignoreFilter = new ArrayList();
            while(filterSet.next()) {
                if("Y".equals(filterSet.getString("FILTER_CODE")))
                    includeFilter.add(filterSet.getString("FILTER_STRING"));
                else
                    ignoreFilter.add(filterSet.getString("FILTER_STRING"));
            }
            filterSet.close();
            
            // CacheResultSet 에 저장된 개발소스 리스트를 필터 적용해서 리스트업.
    		HashMap keyList = new HashMap();
    		
    		// 개발소스 리스트업
    		getFilteredSrcList(crset, includeFilter, ignoreFilter, keyList);
    		
    		// The cursor is reset so the stored row numbers can later be used with absolute().
    		crset.initRow();
    		
    		// close connection
    		DBHelper.release(dao);

    		// keyList 에 저장된 개발소스 행 정보들을 대상 서버로부터 받은 정보와 비교.
    		auditHash.put("START_DT", startDt);
    		ArrayList diffList = executeDiff(auditHash, keyList, crset, includeFilter, ignoreFilter);
            // diffList -> table insert
    		return saveAuditResult(auditHash, diffList);
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			DBHelper.release(crset);
			DBHelper.release(dao);
		}
	}
	
	/**
	 * CacheResultSet 에 저장된 개발소스 리스트를 필터 적용해서 리스트업.
	 * 
	 * @param crset
	 * @param includeFilter
	 * @param ignoreFilter
	 * @param keyList
	 * @throws Exception
	 */
	protected void getFilteredSrcList(CacheResultSet crset, ArrayList includeFilter, ArrayList ignoreFilter, HashMap keyList) throws Exception {
		if(!isBothApplyFilter()) {
			String key = null;
			while(crset.next()) {
				if(isCanceled)
					throw new Exception("Interrupted");
				
				key = crset.getString("RES_PATH") + crset.getString("RES_NAME").toString();
				// Only the first row for a given path+name is kept. Later duplicates are ignored.
				if(!keyList.containsKey(key))
					keyList.put(key, new Integer(crset.getRow()));
			}
		} else {
			// In this branch, rows that fail the filters are removed from crset. The indexes kept
			// in keyList are taken after those removals. Any exception, including cancel, silently
			// ends the scan.
			if(crset.next()) {
				String tempKey = null;
				// 행 이동/제거 중 발생하는 예외로 루프를 끝냄.
				try {
					while(true) {
						if(isCanceled)
							throw new Exception("Interrupted");
						
						tempKey = crset.getString("RES_PATH") + crset.getString("RES_NAME").toString();
						// include, ignore 필터 적용해서 걸리면 keyList 에 add. 안 걸리는 친구들은 cacheResultSet 에서 찾기 쉽도록 제거함.
						if(FileManager.match(tempKey, includeFilter, ignoreFilter, true) && !keyList.containsKey(tempKey))
						{
							keyList.put(tempKey, new Integer(crset.getRow()));
							
							// A row is added only when the cursor moves forward. After removeRow
							// the loop reads the same position again, so it does not advance.
							if(!crset.next())
								return;
						} else {
							crset.removeRow();
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	
	/**
	 * diffList 정보 table에 저장.
	 * - pstmt 에 AUDIT_SQ 값 셋팅하고 table에 저장.
	 * 
	 * @param auditInfo
	 * @param diffList
	 * @throws Exception
	 */
	protected int saveAuditResult(HashMap auditInfo, ArrayList diffList) throws Exception {
		ResourceDAO resourceDAO = null;
		int batchResultCount = 0;
		
		try {
			resourceDAO = new ResourceDAO();
			
			int size = diffList.size();
			getLogger().println(4, loggerPreFix + "* DIFF SIZE=" + size);
			HashMap diffHash = null;
			int index = 0;
			for(int i = 0; i < size; i++) {
				diffHash = (HashMap)diffList.get(i);
				// AUDIT_SQ numbers rows from 1 in diffList order.
				diffHash.put("AUDIT_SQ", new Integer(i + 1) );
				diffHash.put("BIZ_LOC_ID", auditInfo.get("BIZ_LOC_ID"));
				diffHash.put("START_DT", auditInfo.get("START_DT"));
				if(diffHash.get("ERR_MSG") == null)
					diffHash.put("ERR_MSG", "");
				
				// The DAO is given a batch size of 100. The counter below tracks the tail, and a
				// final executeBatch flushes any remainder. For example, 250 rows give a last
				// flush for 50.
				resourceDAO.addBatch("cf.audit.AuditManager.saveAuditResult", diffHash, 100);
				
				index++;
				if(index % 100 == 0)
					index = 0;
				
				batchResultCount++;
			}
			
			if(index > 0)
				resourceDAO.executeBatch("cf.audit.AuditManager.saveAuditResult");
			
		} catch(Exception e) {
			throw e;
		} finally {
			DBHelper.release(resourceDAO);
		}

		// The returned count equals diffList.size().
		return batchResultCount;
	}

	/**
	 * scan 받은 파일을 파일명 변경 후 저장함.
	 * 
	 * @param auditHash
	 * @param startDt
	 * @return
	 * @throws Exception
	 */
	protected File scanFile(HashMap auditHash, String startDt) throws Exception {
		File tempUnzipFile = null;
		
		try {
			// 파일 다운로드
			String saveFileName = getScanFile(auditHash, startDt);

			tempUnzipFile = File.createTempFile(AUDIT_SCAN_RESULT + "_" + auditHash.get("AUDIT_ID"), ".info");
			
			// zip -> info 
			unzip(saveFileName, tempUnzipFile);
			
			return tempUnzipFile;
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * 대상서버로부터 받은 파일을 지정한 경로에 저장한다. 
	 * 
	 * @param auditHash
	 * @param startDt
	 * @return
	 * @throws Exception
	 */
	protected String getScanFile(HashMap auditHash, String startDt) throws Exception {
		// Slashes and the first ':' are removed from the path so it fits into one file name. For
		// example, "C:/a/b" becomes "C_a_b".
		String targetPath = ((String)auditHash.get("TARGET_PATH")).replaceAll("/", "_");
		if(targetPath.indexOf(":") > -1)
			targetPath = targetPath.replaceFirst(":", "");
		
		String targetIp = (String)auditHash.get("TARGET_IP"); 
		FileModel scanFileModel = FileTransfer.getInstance().getFileWithFilesInfo(auditHash, auditHash);
		byte[] scanFileSource = scanFileModel.getFileSource();
		String saveFileName = AuditManager.getPath(auditHash.get("AUDIT_ID"), startDt, null) + AUDIT_SCAN_RESULT + "_" + targetIp + targetPath + ".zip";
		FileManager.createFile(scanFileSource, saveFileName);
		
		return saveFileName;
	}
	
	/**
	 * JSON 형태의 파일 정보를 FileModel 로 변환.
	 * 
	 * @param fileInfo
	 * @return
	 * @throws Exception
	 */
	protected FileModel convertFileModel(String fileInfo) throws Exception {
        JSONObject fileObj = JSONObject.fromObject(fileInfo);

        FileModel model = new FileModel();
		model.setFilename(fileObj.getString("NAME"));
		model.setIsDirectory(fileObj.getBoolean("ISDIR"));
		model.setLastModifiedDate(fileObj.getString("MDATE"));
		
		model.setPath(fileObj.getString("PATH"));
		model.setRelPath(fileObj.getString("RELPATH"));
		model.setRootPath(fileObj.getString("ROOTPATH"));

		model.setCanRead(fileObj.getBoolean("READ"));
		model.setCanWrite(fileObj.getBoolean("WRITE"));

		model.setLength(fileObj.getLong("SIZE"));
		
		model.setChecksum(fileObj.getString("CHECKSUM"));

		// 에러 메시지
		if(fileObj.get("ERRMSG") != null )
			model.setErrorMsg(fileObj.getString("ERRMSG"));
		
		return model;
	}
	
	/**
	 * 압축 해제
	 * 
	 * zip 안의 엔트리 내용을 unzipFileName 에 기록함.
	 * 
	 * @param zipFile
	 * @param unzipFileName
	 */
	protected void unzip(String zipFile, File unzipFileName) {
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		ZipInputStream zipInputStream = null;
		
		try {
			fileInputStream = new FileInputStream(zipFile);
			zipInputStream = new ZipInputStream(fileInputStream);
			
			ZipEntry zipEntry = null;
			
			byte buf[] = new byte[1024];
            int length = 0; 
            
			// Each entry overwrites the same output file, so only the last entry remains.
			// IOExceptions are swallowed, which can leave the file partial or empty.
			while((zipEntry = zipInputStream.getNextEntry()) != null) {
				fileOutputStream = new FileOutputStream(unzipFileName);
				while ((length = zipInputStream.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, length);
				}
				
				zipInputStream.closeEntry();
				fileOutputStream.flush();
				fileOutputStream.close();
			}
			zipInputStream.close();
		} catch (IOException e) {
		} finally {
			if(zipInputStream != null)
				try { zipInputStream.closeEntry();	} catch (Exception e) {}
			if(fileOutputStream != null)
				try { fileOutputStream.flush();	} catch (Exception e) {}
			if(fileOutputStream != null)
				try { fileOutputStream.close();	} catch (Exception e) {}
			if(zipInputStream != null)
				try { zipInputStream.close();	} catch (Exception e) {}
		}
	}  
	
	public String getFileEncoding(File file) throws Exception {
		SinoDetect sd = new SinoDetect();
		String encoding = "OTHER"; // if all else fails
		try {
			// The detector's index selects a name from Encoding.nicename. On failure, or when the
			// result is "OTHER", it falls back to utf-8.
			encoding = Encoding.nicename[sd.detectEncoding(file)];
		}
		catch (Exception e) {
			encoding = "utf-8";
		}
		if (encoding.equals("OTHER")) {
			encoding = "utf-8";
		}
		return encoding;
	}	
	
	/**
	 * 리스트업한 개발소스 정보를 대상 서버로부터 받은 정보와 비교.
	 * 
	 * @param auditHash
	 * @param keyList
	 * @param repositoryList
	 * @param includeFilter
	 * @param ignoreFilter
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList executeDiff(HashMap auditHash, HashMap keyList, CacheResultSet repositoryList, ArrayList<String> includeFilter, ArrayList<String> ignoreFilter) throws Exception {
		try {
			String remoteDir = null;
	    	Map repositoryHash = null;
			Map diffHash = null;
			int diffIndex = 0;

			String diffSaveRoot = PathHelper.findDiffRoot();

			ArrayList diffList = new ArrayList();
			String collectId = auditHash.get("DEPLOY_UNIT_ID").toString();
			String targetPath = auditHash.get("TARGET_PATH").toString();
			String startDt = auditHash.get("START_DT").toString();
			
			// view source 구현체
			ViewSourceRun viewSource = ResourceRunner.getInstance().getViewSourceRun();

			// 대상 서버에서 찾지 못한 개발소스를 추적하기 위한 keyList 사본
			HashMap keyList1 = new HashMap();
			// This is a copy, so entries removed during comparison do not change keyList. keyList
			// is still needed to look up row indexes.
			keyList1.putAll(keyList);
			
			// 커넥터 넘겨줄 인자 필터 변경
			if(includeFilter.size() > 0 || ignoreFilter.size() > 0) {
				ArrayList includeFilterCpy = new ArrayList();
				for(String m : includeFilter) 
					includeFilterCpy.add(PathHelper.getNormalizePath(PathHelper.getNormalizePath(targetPath + "/" + m)));
				ArrayList ignoreFilterCpy = new ArrayList();
				for(String m : ignoreFilter)
					ignoreFilterCpy.add(PathHelper.getNormalizePath(PathHelper.getNormalizePath(targetPath + "/" + m)));
 
				auditHash.put("INCLUDE_FILTER", includeFilterCpy);
				auditHash.put("IGNORE_FILTER", ignoreFilterCpy);
			}
			
				try {
					remoteDir = targetPath;

					remoteDir = StringHelper.replaceStr(remoteDir, "\\", "/");
					getLogger().println(4, loggerPreFix + "* FIND REMOTE DIRECTORY : " + remoteDir);
					
					int defaultFetchSize = 0;
					int startRow = 0;

					auditHash.put("TARGET_PATH", remoteDir);

					auditHash.put("INCLUDE_CHECKSUM", "Y");
					auditHash.put("INCLUDE_CHECKSUM_TYPE", "CRC");

					auditHash.put("CHECK_READ", "Y");

					// fetch size 설정.
					if(!StringHelper.isNull(CodeServiceUtil.findCode("CF_OPTIONS", "AUDIT_FETCH_SIZE"))) {
						defaultFetchSize = Integer.parseInt(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "AUDIT_FETCH_SIZE"), "0"));
						auditHash.put("DEFAULT_GET_ROWS", String.valueOf(defaultFetchSize));
					}
					/*
					 * 여기서 첫 번째 루프 시작...
					 */
					int k = 0;
					while (true) {
						if(isCanceled)
							throw new Exception("Interrupted");
						
						// Pages are requested by START_ROW. If AUDIT_FETCH_SIZE is not set,
						// defaultFetchSize stays 0 and the loop continues until a page returns 0
						// or -1. For example, with a fetch size of 500, a page of 320 rows stops
						// the loop.
						auditHash.put("START_ROW", "" + startRow);
						int row = executeRemoteDiff(repositoryList, diffList, auditHash, remoteDir, targetPath, diffSaveRoot, collectId, startDt, keyList, keyList1, viewSource, includeFilter, ignoreFilter);
						startRow += row;
						
						// 가져온 수가 지정한 fetchSize보다 작으면 마지막 페이지이므로 break
						if (row <= 0 || defaultFetchSize > row)
							break;
						k++;
					}
				} catch (CFConnectException e) {
					throw e; // 통신 문제는 상위로 전달
				} catch (Exception e) {
					getLogger().println(4, loggerPreFix + "* ERROR OCCUR : " + e.toString());
					throw e;
				}
		
			/*
			 * 대상 서버에 없는 개발소스 처리.
			 */
			Iterator it = keyList1.keySet().iterator();
			while(it.hasNext()) {
				String path = (String) it.next();
				diffIndex = (Integer) keyList1.get(path);
				repositoryList.absolute(diffIndex);
				repositoryHash = repositoryList.getMap();

				// 삭제 예정 소스면 diff 저장 안함.
				if(repositoryHash.get("CHG_TYPE") != null && "D".equals(repositoryHash.get("CHG_TYPE").toString()) )
					continue;
					
				diffHash = repositoryHash;
				diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
				diffHash.put("START_DT", startDt);
				// Missing sources get an empty TARGET_PATH and DIFF_TYPE "D".
				diffHash.put("TARGET_PATH", "");
				diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));
				diffHash.put("DIFF_TYPE", "D");
				diffList.add(diffHash);
			}
	
			return diffList;
		} catch (Exception e) {
			throw e;
		} finally {
			// 커넥션 센터 종료
			ConnectorFactory.getInstance().allConnectorClose(auditHash);
		}
	}
	
	/**
	 * 대상 서버로부터 파일 정보를 받아서 개발 서버에 저장된 정보와 비교한다.
	 * 
	 * @param repositoryList
	 * @param diffList
	 * @param auditHash
	 * @param remoteDir  대상 서버내 실제 루트 경로. File에서 사용.
	 * @param targetPath 대상 서버내 Rt에서 사용하는 경로. 실제 루트 경로와 매핑됨. (ex. /D/a :: /, C:/a:: /C, /a/b :: /a, /repository :: /)
	 * @param diffSaveRoot diff 저장 루트 경로.
	 * @param collectId
	 * @param startDt
	 * @param keyList
	 * @param keyList1
	 * @param viewSource
	 * @param includeFilter
	 * @param ignoreFilter
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected int executeRemoteDiff(CacheResultSet repositoryList, ArrayList diffList, HashMap auditHash, String remoteDir, String targetPath, String diffSaveRoot, String collectId, String startDt, HashMap keyList, HashMap keyList1, ViewSourceRun viewSource, ArrayList includeFilter, ArrayList ignoreFilter) throws Exception { 

		List remoteFileList = null;
		List cantReadFileList = null;
		
		// 1. get remote files from targetDir
		try {
			// The agent returns either a plain list or a map that keeps readable and unreadable
			// entries apart. Both forms must be handled.
			Object fileInfoList = FileTransfer.getInstance().getFilesInfo(auditHash, auditHash);
			
			if(fileInfoList instanceof HashMap) {	// HashMap 형태면 파일 목록과 읽기 불가 목록이 나뉘어 있음.
				remoteFileList = (ArrayList) ((HashMap)fileInfoList).get("FILE_LIST");
				cantReadFileList = (ArrayList) ((HashMap)fileInfoList).get("CANT_READ_FILE_LIST");
			} else {
				remoteFileList = (ArrayList)fileInfoList;
			}
		} catch (Exception e) {
			// A refused connection is raised as CFConnectException so that executeDiff passes it
			// up. Any other failure is logged and passed up to the caller as well.
			if(e.getMessage() != null && e.getMessage().toLowerCase().indexOf("connection refused") > -1)
				throw new CFConnectException(e.getMessage());
			
			getLogger().println(4, loggerPreFix + "* FAIL GET_FILES_INFO FROM REMOTE DIRECTORY : " + remoteDir);
			throw e;
		}
		
		// 2. 개발서버 리스트에 존재하면, Checksum 이나 size 비교를 하고, 차이가 있으면 diffList로 add 한다.
		int total = remoteFileList.size();
		FileModel model = null;
		String key = null;
		String filePath = null;
		String diffSavePath = null;
		List getRemoteFileList = new ArrayList();
		List localSaveFileList = new ArrayList();
		
		int ctotal = cantReadFileList == null ? 0 : cantReadFileList.size();
		for(int ii = 0; ii < ctotal; ii++) {
			if(isCanceled)
				throw new Exception("Interrupted");
			
			model = (FileModel)cantReadFileList.get(ii);
			
			// The entry for the root directory itself is skipped.
			if(remoteDir.equals(model.getPath()))
				continue;
			
			key = remoteDir + "/" + model.getRelPath();
				
			// Unreadable entries produce a row only for directories with an error message, and
			// only when bothDiff is set. Unreadable plain files are ignored here.
			if(model.isDirectory() && isBothDiff()) {
				if(model.getErrorMsg() != null) {
					HashMap diffHash = new HashMap();
					diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
					diffHash.put("START_DT", startDt);
					diffHash.put("TARGET_PATH", key);
					diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));
					diffHash.put("RES_ID", new BigDecimal(0));
					diffHash.put("VERSION_ID", new BigDecimal(0));
					diffHash.put("DEV_VERSION_ID", new BigDecimal(0));
					diffHash.put("DIFF_TYPE", "X");
					if(model.getErrorMsg() != null)
						diffHash.put("ERR_MSG", model.getErrorMsg());
					else if(!model.getCanRead())
						diffHash.put("ERR_MSG", DiffErrMsgType.CANT_READ_DIR.getValue());
					
					diffHash.put("REMOTE_CHECKSUM", "");
					diffList.add(diffHash);
				}
			}
		}
		
		for(int ii = 0; ii < total; ii++) {
			if(isCanceled)
				throw new Exception("Interrupted");
			
			model = (FileModel)remoteFileList.get(ii);
			
			if(remoteDir.equals(model.getPath()))
				continue;
			
			key = remoteDir + "/" + model.getRelPath();
			
			if(model.isDirectory() && isBothDiff()) {
				if(model.getErrorMsg() != null) {
					HashMap diffHash = new HashMap();
					diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
					diffHash.put("START_DT", startDt);
					diffHash.put("TARGET_PATH", key);
					diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));
					diffHash.put("RES_ID", new BigDecimal(0));
					diffHash.put("VERSION_ID", new BigDecimal(0));
					diffHash.put("DEV_VERSION_ID", new BigDecimal(0));
					diffHash.put("DIFF_TYPE", "X");
					if(model.getErrorMsg() != null)
						diffHash.put("ERR_MSG", model.getErrorMsg());
					else if(!model.getCanRead())
						diffHash.put("ERR_MSG", DiffErrMsgType.CANT_READ_DIR.getValue());
					
					diffHash.put("REMOTE_CHECKSUM", "");
					diffList.add(diffHash);
				}
			}
			else {
				getLogger().println(4, loggerPreFix + "* GET REMOTE FILE INFO : " + key);
				
				// 하드디스크 명을 수집할 리포지토리 routing 경로에서 삭제.
				// ex) d:/a/b/c  :: /Users/d:/a/b/c/, c:/a/b/c
				int pos = key.indexOf(":");
				
				// The drive prefix is removed only when ':' is at index 1. For example, "d:/a/b/c"
				// becomes "/a/b/c", while "/Users/d:/a" is left unchanged.
				if(pos == 1)
					key = key.substring(pos+1);

				// targetPath 의 드라이브 명 제거
				pos = targetPath.indexOf(":");
				// targetPath is a parameter, so this stripping does not reach the caller. On each
				// call it starts again from the original value.
				if(pos == 1)
					targetPath = targetPath.substring(pos+1);

				// This assumes key starts with targetPath once both have their drive letter
				// removed. For example, with targetPath "C:/app" and key "C:/app/web/a.jsp",
				// filePath becomes "/web/a.jsp". That value must match the RES_PATH+RES_NAME keys
				// in keyList.
				filePath = key.substring(targetPath.length(), key.length());  // rt 경로 - 리포지토리 상대경로와 일치해야함.
				
				// include및ignore 경로 지정 됐다면 filter check
				if( FileManager.match(filePath, includeFilter, ignoreFilter, true) )
				{
					String diffSaveBase = AuditManager.getPath(auditHash.get("AUDIT_ID"), startDt, collectId);
					diffSavePath = diffSaveBase + key; // rt 실제 파일경로
					// If the canonical form of base + key lands outside the audit save directory,
					// diffSavePath is set to null. The diff row is still recorded, but
					// saveFileFromRemote skips writing that file.
					if(!isInsideDir(diffSaveBase, diffSavePath))
						diffSavePath = null;
						
						// repository -> keyList 비교. keyList 에 존재하면 diff 비교.
						if(keyList.get(filePath) != null) {
							// A path removed here counts as found on the target. Whatever remains
							// in keyList1 after every page is reported by executeDiff as a
							// DIFF_TYPE "D" row.
							keyList1.remove(filePath);  // 비교대상 재추출을 위해 remove
							int diffIndex = (Integer) keyList.get(filePath);
							repositoryList.absolute(diffIndex);
							Map repositoryHash = repositoryList.getMap();
							
							// 삭제 예정 소스를 고려한 예외 처리.
							boolean isDiscard = false;
							if(repositoryHash.get("CHG_TYPE") != null && "D".equals(repositoryHash.get("CHG_TYPE").toString()) ) {
								// This continue skips the diff row and any file save. keyList1 has
								// already been updated, so the source also will not be reported as
								// missing.
								if(ignoreDiscard)  // 삭제 무시 옵션이면
									continue;
								else
									isDiscard = true;
							}
							
							String repositoryDir = PathHelper.getDevRepositoryFilePath((HashMap)repositoryHash);  // 개발 소스 실제 파일 경로 위치 - 리포지토리 경로
							
							// local (repository) source -> bytes
							byte[] repositorySourceBytes = viewSource.getSource(repositoryDir, (String)auditHash.get("MACHINE_TYPE"), (HashMap) repositoryHash);
							
							// 사이즈가 같고 삭제 예정(Discard) 상태가 아니면 CRC 비교
							if(model.getLength() == repositorySourceBytes.length && !isDiscard) {
								String currentValue = FileManager.getChecksumCRC32(repositorySourceBytes);
									
								String remoteValue = model.getChecksum();
								
								// CRC 값이 다르면 diff
								if( !currentValue.equals(remoteValue) ){
									// diffHash is the same map returned by
									// repositoryList.getMap(). Fields are written into that row
									// map, not into a copy.
									Map diffHash = repositoryHash;
									diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
									diffHash.put("START_DT", startDt);
									diffHash.put("TARGET_PATH", key);
									diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));
									diffHash.put("DIFF_TYPE", "C");
									if(model.getErrorMsg() != null)
										diffHash.put("ERR_MSG", model.getErrorMsg());  // 읽기 에러인 경우 메시지
									else if(!model.getCanRead()) {
										diffHash.put("ERR_MSG", DiffErrMsgType.CANT_READ_FILE.getValue());  // 읽기 에러인 경우 메시지
										diffHash.put("DIFF_TYPE", "X");
									} else
										diffHash.put("ERR_MSG", "Remote:" + remoteValue  + ", Repo:" + currentValue);
			
									diffHash.put("REMOTE_CHECKSUM", remoteValue); // 리모트 파일의 Checksum 값
									diffList.add(diffHash);
									
									if(isSaveChangeFile()) {  // diff 차이 소스 서버에 존재함.
										getRemoteFileList.add(model.getPath());
										localSaveFileList.add(diffSavePath);
									}
								}
							} else {  // 크기가 다르거나 삭제 예정 소스인 경우 diff
									
								// 파일 체크섬
								String currentValue = "";								
								if(model.getErrorMsg() == null && model.getCanRead())
									currentValue = FileManager.getChecksumCRC32(repositorySourceBytes);
								
								Map diffHash = repositoryHash;
								diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
								diffHash.put("START_DT", startDt);
								diffHash.put("TARGET_PATH", key);
								diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));
								// A source marked for deletion that still exists on the target is
								// recorded as "A". Any other size mismatch is recorded as "C".
								if(isDiscard)   // 삭제 예정 소스인 경우 추가시켜야함.
									diffHash.put("DIFF_TYPE", "A");
								else
									diffHash.put("DIFF_TYPE", "C");
								if(model.getErrorMsg() != null)
									diffHash.put("ERR_MSG", model.getErrorMsg());  // 읽기 에러인 경우 메시지
								else if(!model.getCanRead())
									diffHash.put("ERR_MSG", DiffErrMsgType.CANT_READ_FILE.getValue());  // 읽기 에러인 경우 메시지
								else
									diffHash.put("ERR_MSG",  (isDiscard ? "[Discard] " : "") + "Remote:" + model.getChecksum()  + ", Repo:" + currentValue);
	
								diffHash.put("REMOTE_CHECKSUM", model.getChecksum());
								diffList.add(diffHash);

								if(isSaveChangeFile()) {
									getRemoteFileList.add(model.getPath());
									localSaveFileList.add(diffSavePath);
								}
							}
						} else {   // 리포지토리 소스 리스트에 없는 경우 - 양쪽 다 비교 옵션인 경우에만 추가함.
							// A remote file with no repository row is reported only when bothDiff
							// is set. Zero RES_ID and version ids are used because no repository
							// row exists.
							if(isBothDiff()) {
								HashMap diffHash = new HashMap();
								diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
								diffHash.put("START_DT", startDt);
								diffHash.put("TARGET_PATH", key);
								diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));
								diffHash.put("RES_ID", new BigDecimal(0));
								diffHash.put("VERSION_ID", new BigDecimal(0));
								diffHash.put("DEV_VERSION_ID", new BigDecimal(0));
								diffHash.put("DIFF_TYPE", "A");
								if(model.getErrorMsg() != null)
									diffHash.put("ERR_MSG", model.getErrorMsg());
								else if(!model.getCanRead())
									diffHash.put("ERR_MSG", DiffErrMsgType.CANT_READ_FILE.getValue());
								
								diffHash.put("REMOTE_CHECKSUM", model.getChecksum());
								diffList.add(diffHash);

								if(isSaveChangeFile()) {  // diff 차이 소스 서버에 존재함.
									getRemoteFileList.add(model.getPath());
									localSaveFileList.add(diffSavePath);
								}
							}
						}
				}
			}
		} // end of for
		
		// 저장 대상으로 모은 변경 파일을 서버에 저장
		saveFileFromRemote(auditHash, getRemoteFileList, localSaveFileList);

		// The return value is the number of remote entries, not the number of diffs. executeDiff
		// uses it to move START_ROW forward.
		return remoteFileList.size();
	}

	/**
	 * 타겟으로 부터 받은 파일 리스트를 로컬에 저장. 최대 20개 씩 단위 묶음.
	 * 
	 * @param auditHash
	 * @param getRemoteFileList 대상서버에서 가져올 리스트
	 * @param localSaveFileList 로컬에 저장할 파일 경로 리스트. 인덱스 별로 remote & local 이름이 매칭 돠야함.
	 * 
	 */
	private static boolean isInsideDir(String baseDir, String path) throws IOException {
		// Canonical paths resolve ".." and links. The separator suffix stops "/base2" from
		// matching "/base".
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	public void saveFileFromRemote(HashMap auditHash, List getRemoteFileList, List localSaveFileList) {
		int size = getRemoteFileList.size();
			
		while(size > 0) {
			try {
				// Each request takes at most 20 paths. The progress rule is that one reply line
				// maps to one request path by index, so exactly lth entries are dropped from the
				// front of both lists. An empty reply ends the loop with the remaining files
				// unsaved. Any exception also ends the loop, after logging.
				ArrayList subList = new ArrayList(getRemoteFileList.subList(0, ( size > 20 ? 20 : size)));
				auditHash.put("TARGET_FILE_LIST", subList);

				List fileList = FileTransfer.getInstance().getFilesByList(auditHash, auditHash);

				int lth = fileList.size();

				if(lth != 0) {
					FileModel model;
					for(int i = 0; i < lth; i++) {
						model = (FileModel) fileList.get(i);
						// A null local path means isInsideDir rejected the target in
						// executeRemoteDiff. That file is fetched but never written to disk.
						if (model.getErrorMsg() == null && localSaveFileList.get(i) != null) {  // 읽기 실패시 파일 저장 안함.
							FileManager.createFile(model.getFileSource(), (String) localSaveFileList.get(i));  	
						}
					}
					
					// 가져온 친구만큼 제거해준다.
					for(int i = 0; i < lth; i++) {
						getRemoteFileList.remove(0);
						localSaveFileList.remove(0);
					}

					size = getRemoteFileList.size();
				} else
					break;
			} catch (Exception e) {
				getLogger().println(4, loggerPreFix + "* FAIL GET_FILES FOR SAVING FILE ");
				break;
			}
		}
	}
	
}//end of class
