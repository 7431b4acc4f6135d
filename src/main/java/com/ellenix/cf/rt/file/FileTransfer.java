/*
 * Sends file and agent commands to remote deploy agents and turns their replies into Java results.
 * Each remote operation ends in process, which wraps the request map in a FileDeployCommand and
 * runs it through ConnectorFactory. The public method then either throws on a failed command,
 * returns its result data, or hands back the command itself for the caller to check. Request maps
 * are changed in place (TARGET_FILE, FILE_SOURCE, checksum keys), so a caller that reuses a map
 * sees those keys afterwards. getFilesFromRemote is the main collector: it expands a path, a
 * resource result set or a pluggable object-list class into remote lookups, lets certain missing
 * files pass, and flattens each FileModel into a map row.
 */
package com.ellenix.cf.rt.file;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.connect.IConnector;
import com.ellenix.cf.rt.deploy.AbstractGetObjectList;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.deploy.IGetObjectList;
import com.ellenix.cf.rt.deploy.StaticDynaParam;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.CheckSumUtil;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.util.ValidationHelper;
import com.ellenix.cf.util.CodeServiceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/****************************************************************
 * @Class : FileTransfer
 * @Description : 파일 전송 관리 클래스 
 ****************************************************************/
public class FileTransfer {
    public static final String RCS_ID = "$Id: FileTransfer.java,v 1.39 2019/07/18 06:19:05 devuser Exp $";

    /**
     * Lazily created shared instance, set once by getInstance and returned on every later call.
     */
    private static FileTransfer m_singleton = null;

    /**
     * 싱글톤 객체를 리턴하는 메소드이다.
     * 
     * @return 이 클래수의 싱글톤 객체
     * @throws Exception
     */
    public static FileTransfer getInstance() throws Exception {
	// Double-checked creation: the second null test inside the lock keeps two threads that both
	// saw null from each building an instance.
	if (m_singleton == null) {
	    synchronized (FileTransfer.class) {
		if (m_singleton == null) {
		    m_singleton = new FileTransfer();
		}
	    }
	}
	return m_singleton;
    }

    /**
     * 생성자
     * 
     * @throws Exception
     */
    private FileTransfer() throws Exception {
    }

    /**
     * @return Logger 객체
     *         로거 셋을 리턴한다.
     */
    public Logger getLogger() {
	// Each call builds a new DeployManager only to reach its logger, so no logger reference is
	// held by this object.
	return getDeployManager().getLogger();
    }

    /**
     * Returns a new DeployManager on every call; nothing is cached.
     */
    public DeployManager getDeployManager() {
	return new DeployManager();
    }

    /**
     * Prepended to every log line of this class, giving text such as
     * "<com.ellenix.cf.rt.file.FileTransfer> | ".
     */
    private static String loggerPreFix = "<" + FileTransfer.class.getName()
	    + "> | ";

    /**
     * 헬스체커 수행
     * @param inHash
     * @return
     * @throws Exception
     */
    public HashMap healthCheck(HashMap inHash) throws Exception {
	try {

	    // The same map serves as both the global map and the request map, and the ping is sent as
	    // a non-multiple command; a failed reply becomes an Exception carrying the agent's error
	    // message.
	    BaseCommand resultCmd = this.process(inHash, inHash,
		    BaseCommand.CMD_AGENT_PING, false);

	    if (!resultCmd.isSuccess()) {
		throw new Exception(resultCmd.getErrorMessage());
	    }

	    return (HashMap) resultCmd.getResultData();
	} catch (Exception e) {
	    throw e;
	}
    }

    /**
     * 에이전트 재시작 수행
     * @param inHash
     * @return
     * @throws Exception
     */
    public HashMap agentRestart(HashMap inHash) throws Exception {
	try {

	    // Same request shape as healthCheck but with the restart command; the result data is cast
	    // to HashMap, so the agent reply must be a HashMap or the cast fails.
	    BaseCommand resultCmd = this.process(inHash, inHash,
		    BaseCommand.CMD_AGENT_RESTART, false);

	    if (!resultCmd.isSuccess()) {
		throw new Exception(resultCmd.getErrorMessage());
	    }

	    return (HashMap) resultCmd.getResultData();
	} catch (Exception e) {
	    throw e;
	}
    }

    /**************************************************
     * viewDir : 서버에서 바로 아래 디렉토리/파일 정보를 가져와 List를 리턴한다.
     **************************************************/
    public List viewDir(HashMap inHash) throws Exception {

	try {

	    getLogger()
		    .println(
			    4,
			    loggerPreFix
				    + "Get File/Directory At Remote Server's Following Directory : "
				    + inHash.get("TARGET_PATH"));

	    // Lists the entries directly under TARGET_PATH; unlike most methods here, a failure is
	    // also passed to ExceptionHandler before it is rethrown.
	    BaseCommand resultCmd = this.process(inHash, inHash,
		    BaseCommand.CMD_VIEWDIR, false);

	    if (!resultCmd.isSuccess()) {
		throw new Exception(resultCmd.getErrorMessage());
	    }

	    return (List) resultCmd.getResultData();
	} catch (Exception e) {
	    // Reports the error and then rethrows it, so callers still see the original exception.
	    ExceptionHandler.handleException(e);
	    throw e;
	}
    }

    /**************************************************
     * getDirectorys : 서버에서 하위디렉터리 리스트를 가져온다.
     **************************************************/
    public List getDirectorys(HashMap inHash) throws Exception {
	try {

	    getLogger()
		    .println(
			    4,
			    loggerPreFix
				    + "Get Directory At Remote Server's Following SubDirectory : "
				    + inHash.get("TARGET_PATH"));

	    // Lists only subdirectories under TARGET_PATH; this command is sent with the multiple flag
	    // set to true, while viewDir sends false.
	    BaseCommand resultCmd = this.process(inHash, inHash,
		    BaseCommand.CMD_DOSEARCH_ONLY_DIR, true);

	    if (!resultCmd.isSuccess()) {
		throw new Exception(resultCmd.getErrorMessage());
	    }

	    return (List) resultCmd.getResultData();
	} catch (Exception e) {
	    throw e;
	}
    }

    /**************************************************
     * getFiles : 서버에서 바로 아래 파일 정보를 가져와 List를 리턴한다.
     **************************************************/
    private List getFiles(HashMap globalMap, HashMap newHashMap,
	    String targetPath, String fileName, String targetRegExp)
		    throws Exception {
	// Chooses between a directory listing and a single-file fetch. With targetPath "/app/web/",
	// fileName "a.jsp" and an empty pattern, one file is fetched; an empty fileName or any pattern
	// lists the directory instead, filtered by TARGET_REGEXP.
	if (fileName.equals("") || !targetRegExp.equals("")) {
	    newHashMap.put("TARGET_PATH", targetPath);
	    newHashMap.put("TARGET_REGEXP", targetRegExp);
	    return getFiles(globalMap, newHashMap);
	} else {
	    // The map is reused across calls, so a pattern left by an earlier listing call is removed
	    // before a single-file request.
	    newHashMap.remove("TARGET_REGEXP");
	    newHashMap.put("TARGET_FILE",
		    PathHelper.getFileFullPath(targetPath, fileName));
	    // Always returns a one-element list; errors from getFile, including FileNotFoundException,
	    // pass straight up to the caller.
	    List result = new ArrayList();
	    result.add(getFile(globalMap, newHashMap));
	    return result;
	}
    }

    /***********************************************************************************************
     * 제목   : 입력변수중에 변경이 필요한 값 치환
     ************************************************************************************************/
    private String replace(String key, Map data, String[] fields) {
	// Replaces each {FIELD} token with that field's value from data, using "" when absent. With
	// fields USER_ID and INST_ID, "/home/{USER_ID}/{INST_ID}/src" and USER_ID "u01", INST_ID "i1"
	// gives "/home/u01/i1/src".
	for (int i = 0; i < fields.length; i++) {
	    key = StringHelper.replaceStr(key, "{" + fields[i] + "}",
		    data.get(fields[i]) == null ? "" : data.get(fields[i])
		    .toString());
	}
	return key;
    }

    /**************************************************
     * getFilesFromRemote : 서버에서 원격서버에서 파일리스트를 가져온다.
     **************************************************/
    public List getFilesFromRemote(HashMap inHash, CacheResultSet resourceRs)
	    throws Exception {
	List getFileList = new ArrayList();
	try {

	    // Option read per system type; it is used only in the resource-name branch, where it
	    // decides whether delete-type resources may be missing during rollback.
	    boolean useNewCompileObj = "Y".equals(CodeServiceUtil.findCode(
		    "CF_OPTIONS", "OBJ_COMPILE_RESULT_ROLLBACK_"
			    + inHash.get("SYS_TYPE")));

	    String targetIp = StringHelper.evl(inHash.get("TARGET_IP"), "");
	    String targetPort = StringHelper.evl(inHash.get("TARGET_PORT"), "");
	    String targetPath = StringHelper
		    .evl(inHash.get("TARGET_PATH"), "");
	    String isRollBack = StringHelper.evl(inHash.get("IS_ROLLBACK"), "");
	    String fileName = StringHelper.evl(inHash.get("FILE_NAME"), "");
	    String fileNameClass = StringHelper.evl(
		    inHash.get("FILE_CLASS_NAME"), "");
	    String targetRegExp = StringHelper.evl(
		    inHash.get("TARGET_REGEXP"), "");
	    // Only these two tokens are expanded in the path, file name and pattern before any lookup.
	    String[] dynaVar = new String[] { "USER_ID",
		    "INST_ID" };

	    // 파일 Object Count = 0 일 경우 무조건 성공시키는 처리
	    boolean ignoreZeroCountObject = "Y".equals(StringHelper.evl(
		    inHash.get("IGNORE_ZERO_OBJ_CNT"), "N"));

	    // 파라미터 치환
	    targetPath = replace(targetPath, inHash, dynaVar);
	    fileName = replace(fileName, inHash, dynaVar);
	    targetRegExp = replace(targetRegExp, inHash, dynaVar);

	    // Lookups write TARGET_PATH, TARGET_REGEXP and TARGET_FILE into this copy, so the caller's
	    // inHash keeps its own values while it is still passed along as the global map.
	    HashMap newHashMap = new HashMap();
	    newHashMap.putAll(inHash);

	    List fileList = null;
	    // 추가처리(resourceRs 값이 들어오면)
	    if (!StringHelper.isNull(fileNameClass) && resourceRs != null) {
		// Branch one, taken when a class name is given and a result set is present: the class
		// turns the resource rows into object names, which are then fetched one by one.
		ArrayList resourceList = new ArrayList();
		while (resourceRs.next()) {
		    Map info = resourceRs.getMap();

		    // Only rows whose BIZ_LOC_ID equals the request's are kept; the request must carry
		    // BIZ_LOC_ID, since equals is called on its value.
		    if (!inHash.get("BIZ_LOC_ID").equals(info.get("BIZ_LOC_ID"))) {
			continue;
		    }
		    resourceList.add(info);
		}

		// The class is loaded by name and built through its no-argument constructor; it must
		// implement IGetObjectList or the cast fails.
		Class class1 = Class.forName(fileNameClass);
		IGetObjectList objListClass = (IGetObjectList) class1.newInstance();

		AbstractGetObjectList absObjListClass = null;
		// Only AbstractGetObjectList subclasses receive the rollback flag and can supply a target
		// list and per-object resource maps; plain implementations give names only, so _resMap
		// stays null and only IGNORE_ZERO_OBJ_CNT can excuse a missing file.
		if (objListClass instanceof AbstractGetObjectList) {
		    absObjListClass = (AbstractGetObjectList) objListClass;
		    absObjListClass.setIsRollback("Y".equals(isRollBack));
		}

		List userDefinedGetFileList = objListClass.getObjectList(
			resourceList, inHash);
		List userDefinedGetFileTargetList = null;
		if (absObjListClass != null) {
		    userDefinedGetFileTargetList = absObjListClass
			    .getObjectTargetList();
		}

		// 중복 제거하기위해 리스트 얻어오기
		ArrayList uniqueObjNames = new ArrayList();
		HashMap uniqueObjNamesResMap = new HashMap();
		// One timestamp for the whole call, so every row returned carries the same UPD_DT.
		String curDt = DateHelper.currentTime("yyyyMMddHHmmss");
		int listSize = userDefinedGetFileList.size();
		String filename = "";
		String key = "";
		for (int i = 0; i < listSize; i++) {
		    // Names are deduplicated by their normalized full path under targetPath, so two names
		    // that resolve to the same path are fetched once; the first occurrence wins.
		    key = PathHelper.getNormalizePath(targetPath
			    + "/"
			    + (String) userDefinedGetFileList.get(i));
		    if (uniqueObjNames.contains(key)) {
			continue;
		    }
		    uniqueObjNames.add(key);
		    if (absObjListClass != null) {
			// The resource map is looked up by the raw name but stored under the normalized key,
			// because the second pass iterates over keys.
			Map _map = absObjListClass
				.getResMap((String) userDefinedGetFileList
					.get(i));
			if (_map != null) {
			    uniqueObjNamesResMap.put(key, _map);
			}
		    }
		}

		int uniqueObjNamesSize = uniqueObjNames.size();
		int index = 0;

		for (int a = 0; a < uniqueObjNamesSize; a++) {
		    filename = (String) uniqueObjNames.get(a);

		    String fileName1 = PathHelper.getFileName(filename);
		    // Splits the key after its last slash; "/app/web/a.jsp" gives directory "/app/web/"
		    // and file "a.jsp".
		    String targetPathEach = filename.substring(0, filename
			    .lastIndexOf("/") + 1);
		    Object _resMap = uniqueObjNamesResMap.get(filename);

		    List objList = null;
		    // 롤백 시 신규 오브젝트이거나 삭제(D) 대상이면 파일이 없어도 빈 목록으로 처리
		    try {
			// An empty pattern with a non-empty name means a single getFile, so a missing file
			// arrives as FileNotFoundException and a missing directory from a listing as
			// NotFoundDirException.
			objList = getFiles(inHash, newHashMap, targetPathEach,
				fileName1, "");
		    } catch (NotFoundDirException e) {
			// A missing directory becomes an empty list when IGNORE_ZERO_OBJ_CNT is Y, when
			// rolling back an object marked IS_NEW Y, or when not rolling back an object whose
			// CHG_TYPE is D; otherwise it is rethrown.
			if (ignoreZeroCountObject
				|| (_resMap != null
					&& isRollBack != null
					&& "Y".equals(isRollBack)
					&& "Y".equals(((Map) _resMap)
						.get("IS_NEW")))
					|| (_resMap != null
						&& (isRollBack == null || !"Y"
						.equals(isRollBack)) && isDiscard((Map) _resMap))
						) {
			    objList = new ArrayList();
			} else {
			    throw e;
			}
		    } catch (FileNotFoundException e) {
			// Same three excuses as above, applied to a single file that the agent reports as not
			// found.
			if (ignoreZeroCountObject
				|| (_resMap != null
					&& isRollBack != null
					&& "Y".equals(isRollBack)
					&& "Y".equals(((Map) _resMap)
						.get("IS_NEW")))
					|| (_resMap != null
						&& (isRollBack == null || !"Y"
						.equals(isRollBack)) && isDiscard((Map) _resMap))
						) {
			    objList = new ArrayList();
			} else {
			    throw e;
			}
		    } catch (Exception e) {
			throw e;
		    }
		    // Any other empty result is an error unless one of the same three excuses holds, so a
		    // genuinely missing object stops the whole collection.
		    if ((objList == null || objList.size() == 0)
			    && !(_resMap != null && isRollBack != null
				    && "Y".equals(isRollBack) && "Y"
				    .equals(((Map) _resMap).get("IS_NEW")))
				    && !(_resMap != null
					    && (isRollBack == null || !"Y".equals(isRollBack)) && isDiscard(
						    (Map) _resMap)) && !ignoreZeroCountObject) {
			throw new Exception("Object List is null, FILE_NAME["
				+ fileName1 + "], EXTRA_DEPLOY_LOC_ID = "
				+ inHash.get("EXTRA_DEPLOY_LOC_ID"));
		    }

		    // The target list is consumed in step with the unique names: the nth unique name takes
		    // the nth target entry.
		    if (userDefinedGetFileTargetList != null) {
			String userDefinedGetFileTarget = (String) userDefinedGetFileTargetList
				.get(index++);
			// Overrides each model's path with targetPath plus the target entry, so the row's
			// TARGET_PATH and RELATIVE_PATH reflect the target location rather than where the file
			// was read.
			for (int i = 0; i < objList.size(); i++) {
			    ((FileModel) objList.get(i)).setPath(PathHelper
				    .getNormalizePath(targetPath + "/"
					    + userDefinedGetFileTarget));
			}

		    }

		    // Rows use the request-level targetPath as the root for RELATIVE_PATH, and the
		    // object's resource map when it has one.
		    int objSize = objList.size();
		    for (int i = 0; i < objSize; i++) {
			// 같은 호출에서 가져온 파일은 모두 동일한 curDt 를 사용한다.
			setFileModleToList(getFileList,
				(FileModel) objList.get(i), targetPath, curDt,
				_resMap != null ? (Map) _resMap : null);
		    }

		}

	    }
	    // 추가처리(resourceRs 값이 들어오면)
	    else if ("Y".equals(inHash.get("USE_RES_NAME"))
		    && resourceRs != null) {
		// Branch two, used when USE_RES_NAME is Y: each matching resource row supplies its own
		// path, name and pattern through parameter substitution.
		StaticDynaParam staticParam = new StaticDynaParam();
		fileList = new ArrayList();

		// 중복 제거하기위해 리스트 얻어오기
		HashSet uniqueObjNames = new HashSet();
		String curDt = DateHelper.currentTime("yyyyMMddHHmmss");

		while (resourceRs.next()) {
		    Map info = resourceRs.getMap();

		    if (!inHash.get("BIZ_LOC_ID").equals(info.get("BIZ_LOC_ID"))) {
			continue;
		    }

		    // Row values are merged into the shared copy, so keys set by an earlier row stay
		    // present for later rows that lack them.
		    newHashMap.putAll(info);
		    String fileName1 = staticParam.getParam(newHashMap, fileName);
		    String targetRegExp1 = staticParam.getParam(newHashMap,
			    targetRegExp);
		    // The path is resolved from the row alone, while the name and pattern also see the
		    // request values merged into newHashMap.
		    String targetPathEach = staticParam.getParam((HashMap) info,
			    targetPath);

		    // Dedup key is the path plus either the file name or, when a pattern exists, the
		    // pattern; "/app/web/" with "a.jsp" gives "/app/web/a.jsp".
		    String key = targetPathEach;
		    if (StringHelper.isNull(targetRegExp1)) {
			key += fileName1;
		    } else if (!StringHelper.isNull(targetRegExp1)) {
			key += targetRegExp1;
		    }

		    if (uniqueObjNames.contains(key)) {
			continue;
		    }
		    uniqueObjNames.add(key);

		    List objList = null;
		    // 롤백 시 신규 오브젝트이거나 삭제(D) 대상이면 파일이 없어도 빈 목록으로 처리
		    try {
			objList = getFiles(inHash, newHashMap, targetPathEach,
				fileName1, targetRegExp1);
		    } catch (NotFoundDirException e) {
			// Compared with branch one, there is one more excuse: a CHG_TYPE D resource may also
			// be missing during rollback, but only when the compile-rollback option for this
			// system type is not Y.
			if (ignoreZeroCountObject
				|| (isRollBack != null && "Y"
				.equals(isRollBack) && "Y".equals((String) info
					.get("IS_NEW")))
					|| ((isRollBack == null || !"Y".equals(isRollBack)) && isDiscard(info))
					|| ((isRollBack == null || "Y"
					.equals(isRollBack))
					&& isDiscard(info) && !useNewCompileObj)) {
			    objList = new ArrayList();
			} else {
			    throw e;
			}
		    } catch (FileNotFoundException e) {
			if (ignoreZeroCountObject
				|| (isRollBack != null && "Y"
				.equals(isRollBack) && "Y".equals((String) info
					.get("IS_NEW")))
					|| ((isRollBack == null || !"Y".equals(isRollBack)) && isDiscard(info))
					|| ((isRollBack == null || "Y"
					.equals(isRollBack))
					&& isDiscard(info) && !useNewCompileObj)) {
			    objList = new ArrayList();
			} else {
			    throw e;
			}
		    } catch (Exception e) {
			throw e;
		    }
		    // An empty result fails here unless an excuse holds; the message names the current
		    // row's ORG_RES_PATH and RES_NAME.
		    if ((objList == null || objList.size() == 0)
			    && !(isRollBack != null && "Y".equals(isRollBack) && "Y"
				    .equals((String) info.get("IS_NEW")))
				    && !((isRollBack == null || !"Y".equals(isRollBack)) && isDiscard(info))
				    && !((isRollBack == null
					    || "Y".equals(isRollBack)) && isDiscard(info) && !useNewCompileObj)
					    && !ignoreZeroCountObject) {
			throw new Exception(
				"Object List is null, FILE_NAME["
					+ resourceRs
					.getString("ORG_RES_PATH")
					+ resourceRs.getString("RES_NAME")
					+ "],  EXTRA_DEPLOY_LOC_ID = "
					+ inHash.get("EXTRA_DEPLOY_LOC_ID"));
		    }

		    // fileList holds only this row's models, because it is cleared at the end of each
		    // iteration.
		    fileList.addAll(objList);

		    // Each model is converted with this row's path as root and the row itself as the
		    // resource map.
		    for (int i = 0; i < fileList.size(); i++) {
			// 같은 호출에서 가져온 파일은 모두 동일한 curDt 를 사용한다.
			setFileModleToList(getFileList,
				(FileModel) fileList.get(i), targetPathEach,
				curDt, info);
		    }

		    fileList.clear();
		}

	    } else {
		// 디렉토리가 없을 때는 IGNORE_ZERO_OBJ_CNT 설정 시에만 빈 목록으로 처리
		try {
		    // Branch three: a plain single path lookup with no resource rows, so no row gets
		    // resource keys.
		    fileList = getFiles(inHash, newHashMap, targetPath, fileName,
			    targetRegExp);
		} catch (NotFoundDirException e) {
		    // Only a missing directory can be excused here; a FileNotFoundException from a
		    // single-file lookup always propagates, whatever IGNORE_ZERO_OBJ_CNT says.
		    if (ignoreZeroCountObject) {
			fileList = new ArrayList();
		    } else {
			throw e;
		    }
		} catch (Exception e) {
		    throw e;
		}
		// With IGNORE_ZERO_OBJ_CNT set to Y, an empty listing returns an empty list instead of
		// failing.
		if ((fileList == null || fileList.size() == 0)
			&& !ignoreZeroCountObject) {
		    throw new Exception("Object List is null, FILE_NAME["
			    + fileName + "], EXTRA_DEPLOY_LOC_ID = "
			    + inHash.get("EXTRA_DEPLOY_LOC_ID"));
		}
		String curDt = DateHelper.currentTime("yyyyMMddHHmmss");
		for (int i = 0; i < fileList.size(); i++) {
		    // 같은 호출에서 가져온 파일은 모두 동일한 curDt 를 사용한다.
		    setFileModleToList(getFileList, (FileModel) fileList.get(i),
			    targetPath, curDt, null);
		}
	    }

	    return getFileList;
	} catch (Exception e) {
	    // Every failure from all three branches is reported once here and then rethrown unchanged.
	    ExceptionHandler.handleException(e);
	    throw e;
	}
    }

    /***********************************************************************************************
     * 제목   : FileModel을 N by M 용 Map 형식으로 변환하여 List Add
     ************************************************************************************************/
    private void setFileModleToList(List getFileList, FileModel model,
	    String targetPath, String curDt, Map resMap) throws Exception {
	// Flattens one FileModel into the map row consumed by callers; the file name is trimmed, and
	// the path and source are copied as the model holds them.
	HashMap fileHash = null;
	String fileExt = null;
	String fileName = model.getFilename();

	fileHash = new HashMap();
	// RELATIVE_PATH is the model's directory with the root prefix cut off; see getRelativePath.
	fileHash
	.put("RELATIVE_PATH", getRelativePath(targetPath, model.getPath()));
	fileHash.put("UPD_DT", curDt);
	fileHash.put("TARGET_PATH", model.getPath());
	fileHash.put("FILE_NAME", fileName.trim());
	fileHash.put("FILE_SOURCE", model
		.getFileSource());
	fileHash.put("LAST_MODIFIED", 
		model.getLastModifiedDate());

	// Resource keys are added only when a resource map exists: IS_NEW only when Y, COLLECT_NAME
	// only when non-empty, and the remaining keys are copied even when their value is null.
	if (resMap != null) {

	    if ("Y".equals((String) resMap.get("IS_NEW"))) {
		fileHash.put("IS_NEW", "Y");
	    }

	    if (!StringHelper.isNull((String) resMap.get("COLLECT_NAME"))) { 
		fileHash.put("COLLECT_NAME",
			resMap.get("COLLECT_NAME"));
	    }
	    fileHash.put("RELATED_RES_ID",
		    resMap.get("RES_ID"));

	    fileHash.put("REMOVE_FILE_ROLLBACK", resMap.get("REMOVE_FILE_ROLLBACK"));

	    fileHash.put("CHG_TYPE", resMap.get("CHG_TYPE"));

	    fileHash.put("DISCARD_REMOVE_YN", resMap.get("DISCARD_REMOVE_YN"));
	}

	getFileList.add(fileHash);

    }

    private boolean isDiscard(Map resMap) {
	boolean result = false;
	// True only for CHG_TYPE D, compared through toString so non-String values also match.
	if (resMap.get("CHG_TYPE") != null && "D".equals(resMap.get("CHG_TYPE").toString())) {
	    result = true;
	}
	return result;
    }

    /**
     * make relative path of specified path
     * @param rootDir - root directory path
     * @param path -  full path 
     * @return relative path 
     */
    private String getRelativePath(String rootDir, String path) {
	// The prefix is cut by length, not matched. With rootDir "/app" (length 4) and path
	// "/app/web/a.jsp", the last slash is at 8, so substring(4, 8) is "/web" and "web" is
	// returned. With path "/app/a.jsp", the last slash is at 4 and the result is "". If rootDir is
	// longer than that position, the result is "".
	int pos = path.lastIndexOf("/");
	String temp = null;
	if (rootDir.length() > pos) {
	    temp = "";
	} else {
	    temp = path.substring(rootDir.length(), pos);
	}
	if (temp.startsWith("/")) {
	    return temp.substring(1);
	} else {
	    return temp;
	}
    }

    /**************************************************
     * getFile : 서버에서 파일 정보를 가져와 FileModel 리턴한다.
     **************************************************/
    public FileModel getFile(HashMap globalMap, HashMap inHash)
	    throws Exception {

	try {

	    getLogger()
	    .println(
		    4,
		    loggerPreFix
		    + "Get File At Remote Server's Following File Name : "
		    + inHash.get("TARGET_FILE"));

	    // Fetches one file named by TARGET_FILE, including its content, as a FileModel.
	    BaseCommand resultCmd = this.process(globalMap, inHash,
		    BaseCommand.CMD_VIEWFILE, true);

	    if (!resultCmd.isSuccess()) {
		// Error text mentioning java.io.FileNotFoundException or, ignoring case, "no such file or
		// directory" is rethrown as FileNotFoundException so getFilesFromRemote can tell a missing
		// file from other failures.
		if (resultCmd.getErrorMessage() != null
			&& (resultCmd.getErrorMessage().indexOf("java.io.FileNotFoundException") > -1 ||
				resultCmd.getErrorMessage().toLowerCase().indexOf("no such file or directory") > -1)) {
		    throw new java.io.FileNotFoundException(resultCmd.getErrorMessage());
		}
		throw new Exception(resultCmd.getErrorMessage());
	    }

	    return (FileModel) resultCmd.getResultData();
	} catch (Exception e) {
	    throw e;
	}
    }

    /**************************************************
     * getFileResultCommand : 서버에서 파일 정보를 가져와 BaseCommand 리턴한다.
     **************************************************/
    public BaseCommand getFileResultCommand(HashMap globalMap, HashMap inHash)
	    throws Exception {

	try {

	    getLogger()
	    .println(
		    4,
		    loggerPreFix
		    + "Get File At Remote Server's Following File Name : "
		    + inHash.get("TARGET_FILE"));

	    // Same request as getFile, but the successful command is returned whole, leaving the
	    // caller to read the result data.
	    BaseCommand resultCmd = this.process(globalMap, inHash,
		    BaseCommand.CMD_VIEWFILE, true);

	    if (!resultCmd.isSuccess()) {
		throw new Exception(resultCmd.getErrorMessage());
	    }

	    return resultCmd;
	} catch (Exception e) {
	    throw e;
	}
    }

    /**************************************************
     * getFiles : 서버에 있는 파일 정보를 가져와 FileModel List를 리턴한다.
     **************************************************/
    public List getFiles(HashMap globalMap, HashMap inHash) throws Exception {

	try {

	    getLogger()
	    .println(
		    4,
		    loggerPreFix + "Get Files At Remote Server's Following Directory : "
			    + inHash.get("TARGET_PATH"));

	    // Lists files under TARGET_PATH; an error text containing "can't read dir" is turned into
	    // NotFoundDirException, the signal getFilesFromRemote uses for a missing directory.
	    BaseCommand resultCmd = process(globalMap, inHash,
		    BaseCommand.CMD_DOSEARCH_ONLY_FILE, false);

	    if (!resultCmd.isSuccess()) {
		if (resultCmd.getErrorMessage() != null
			&& resultCmd.getErrorMessage().indexOf("can't read dir") > -1) {
		    throw new NotFoundDirException(
			    resultCmd.getErrorMessage());
		}
		throw new Exception(resultCmd.getErrorMessage());
	    }

	    return (List) resultCmd.getResultData();
	} catch (Exception e) {
	    throw e;
	}
    }

    public Object getFilesInfo(HashMap globalMap, HashMap inHash)
	    throws Exception {

	try {

	    getLogger()
	    .println(
		    4,
		    loggerPreFix + "Get Files At Remote Server's Following Directory : "
			    + inHash.get("TARGET_PATH"));

	    // Result data is returned uncast, so the caller must know the shape the agent sends for
	    // this command.
	    BaseCommand resultCmd = process(globalMap, inHash,
		    BaseCommand.CMD_DOSEARCH_ONLY_FILE_INFO, false);

	    if (!resultCmd.isSuccess()) {
		throw new Exception(resultCmd.getErrorMessage());
	    }

	    return resultCmd.getResultData();
	} catch (Exception e) {
	    throw e;
	}
    }

    /**************************************************
     * getFileWithFilesInfo : 서버에 있는 파일 정보를 가져와 FileModel 을 리턴한다.
     **************************************************/
    public FileModel getFileWithFilesInfo(HashMap globalMap, HashMap inHash)
	    throws Exception {

	try {

	    getLogger()
	    .println(
		    4,
		    loggerPreFix + "Get Files At Remote Server's Following Directory : "
			    + inHash.get("TARGET_PATH"));

	    // The agent's scan result is expected to be a single FileModel; any other type fails the
	    // cast.
	    BaseCommand resultCmd = process(globalMap, inHash,
		    BaseCommand.CMD_SCANDIR_TO_FILE, false);

	    if (!resultCmd.isSuccess()) {
		throw new Exception(resultCmd.getErrorMessage());
	    }

	    return (FileModel)resultCmd.getResultData();
	} catch (Exception e) {
	    throw e;
	}
    }

    /**************************************************
     * getFilesByList : 서버에 있는 파일 정보를 가져와 FileModel List를 리턴한다.
     **************************************************/
    public List getFilesByList(HashMap globalMap, HashMap inHash)
	    throws Exception {

	try {

	    getLogger()
	    .println(
		    4,
		    loggerPreFix + "Get Files At Remote Server's by FileList param");

	    // The list of files to read is expected in the request map; only the log line differs from
	    // the other listing methods.
	    BaseCommand resultCmd = process(globalMap, inHash,
		    BaseCommand.CMD_GET_FILES_BY_LIST, false);

	    if (!resultCmd.isSuccess()) {
		throw new Exception(resultCmd.getErrorMessage());
	    }

	    return (List) resultCmd.getResultData();
	} catch (Exception e) {
	    throw e;
	}
    }

    /**************************************************
     * makeDir : 서버에 디렉토리 생성한다.
     **************************************************/
    public boolean makeDir(HashMap globalMap, HashMap inHash) throws Exception {

	try {
	    getLogger().println(4,
		    loggerPreFix
		    + "Create Directory At Remote Server : "
		    + inHash.get("TARGET_PATH"));
	    // A failed command gives false instead of an exception; only transport or process errors
	    // are thrown.
	    BaseCommand resultCmd = process(globalMap, inHash,
		    BaseCommand.CMD_MAKEDIR, true);

	    if (resultCmd.isSuccess()) {
		return true;
	    } else {
		return false;
	    }

	} catch (Exception e) {
	    throw e;
	}

    }

    /**************************************************
     * createFile : 서버에 파일 생성한다.
     **************************************************/
    public boolean createFile(HashMap globalMap, HashMap inHash,
	    IConnector icon) throws Exception {
	try {

	    getLogger().println(4,
		    loggerPreFix
		    + "Create File At Remote Server : "
		    + inHash.get("TARGET_FILE"));

	    // The connector argument plays no part in the request; the file is sent through process
	    // like every other call.
	    BaseCommand resultCmd = process(globalMap, inHash,
		    BaseCommand.CMD_CREATEFILE, true);

	    if (resultCmd.isSuccess()) {
		return true;
	    } else {
		return false;
	    }

	} catch (Exception e) {
	    throw e;
	}
    }

    public BaseCommand createFile(HashMap globalMap, HashMap inHash)
	    throws Exception {
	try {

	    // 체크섬값을 추가한다
	    try{
		// A checksum failure is only reported, and the file is still sent without FILE_CHECKSUM or
		// CHECKSUM_TYPE.
		String checkSum = FileManager.getChecksumValue((byte[])inHash.get("FILE_SOURCE"));
		inHash.put("FILE_CHECKSUM", checkSum);
		inHash.put("CHECKSUM_TYPE", CheckSumUtil.getCheckSumType());
	    }catch(Exception e){
		ExceptionHandler.handleException(e);
	    }

	    getLogger().println(4,
		    loggerPreFix
		    + "Create File At Remote Server : "
		    + inHash.get("TARGET_FILE"));

	    // The command comes back unchecked; callers must test isSuccess themselves.
	    BaseCommand resultCmd = process(globalMap, inHash,
		    BaseCommand.CMD_CREATEFILE, true);

	    return resultCmd;
	} catch (Exception e) {
	    throw e;
	}
    }

    /**************************************************
     * copyFileToRemote : 로컬 파일을 서버에 파일로 생성한다.
     **************************************************/
    public BaseCommand copyFileToRemote(HashMap globalMap, HashMap inHash,
	    String path, String targetPath) throws Exception {
	// Never keeps the local modification time.
	return copyFileToRemote1(globalMap, inHash, path, targetPath, false);
    }

    /**************************************************
     * patchAgent : 로컬 파일을 서버 에이전트에 패치한다.
     **************************************************/
    public BaseCommand patchAgent(HashMap globalMap, HashMap inHash,
	    String path, String targetPath) throws Exception {

	// Read and checksum failures are logged and rethrown, so no patch command is sent.
	try{
	    // Unlike createFile, a read or checksum failure stops the update before anything is sent.
	    byte[] source = FileManager.viewFile(path);
	    inHash.put("FILE_SOURCE", source);
	    inHash.put("TARGET_FILE", targetPath);

	    // 체크섬값을 추가한다
	    String checkSum = FileManager.getChecksumValue((byte[])inHash.get("FILE_SOURCE"));
	    inHash.put("FILE_CHECKSUM", checkSum);
	    inHash.put("CHECKSUM_TYPE", CheckSumUtil.getCheckSumType());

	}catch(Exception e){
	    getLogger().println(1, this,
		    e.getMessage(), e);
	    throw e;
	}

	getLogger().println(4,
		loggerPreFix
		+ "Create File At Remote Server : "
		+ inHash.get("TARGET_FILE"));

	// Sent as an agent update command rather than a plain file create, so the agent handles the
	// payload as a patch.
	BaseCommand resultCmd = process(globalMap, inHash,
		BaseCommand.CMD_AGENT_UPDATE, true);

	return resultCmd;
    }


    /**************************************************
     * copyFileToRemote : 로컬 파일을 서버에 파일로 생성한다.
     **************************************************/
    public BaseCommand copyFileToRemote(HashMap globalMap, HashMap inHash,
	    String path, String targetPath, boolean isLastModifiedKeep) throws Exception {
	// The local modification time is kept only when the caller asks for it and the CF_OPTIONS code
	// NEW_DATE_RMT_COPY_YN is not Y; when it is Y, the remote file always gets a new date.
	boolean isLastModifiedKeep1 = false;
	if(!"Y".equals(CodeServiceUtil.findCode("CF_OPTIONS", "NEW_DATE_RMT_COPY_YN"))) {
	    if(isLastModifiedKeep){
		isLastModifiedKeep1 = true;
	    }
	}
	return copyFileToRemote1(globalMap, inHash, path, targetPath, isLastModifiedKeep1);
    }

    /**************************************************
     * copyFileToRemote1 : 로컬 파일을 서버에 파일로 생성한다.
     **************************************************/
    public BaseCommand copyFileToRemote1(HashMap globalMap, HashMap inHash,
	    String path, String targetPath, boolean isLastModifiedKeep) throws Exception {
	// The whole local file is read into memory before sending.
	byte[] source = FileManager.viewFile(path);
	if(isLastModifiedKeep){
	    File file = new File(path);
	    // File.lastModified gives milliseconds since the epoch, or 0 if the file cannot be read.
	    inHash.put("FILE_LAST_MODIFIED",
		    new Long(file.lastModified()));
	}
	inHash.put("FILE_SOURCE", source);
	inHash.put("TARGET_FILE", targetPath);
	// Goes through createFile, so the checksum keys are added there.
	return createFile(globalMap, inHash);
    }

    /**************************************************
     * deleteSrcToRemote : 서버에 파일을 제거한다.
     **************************************************/
    public BaseCommand deleteSrcToRemote(HashMap globalMap, HashMap connHash,
	    String targetPath) throws Exception {

	try {
	    // IP, port and path are checked before the request map is changed or anything is sent.
	    ValidationHelper
		    .validNull(connHash.get("TARGET_IP"), "Remote Ip is not valid");
	    ValidationHelper.validNull(connHash.get("TARGET_PORT"),
		    "Remote Port is not valid");
	    ValidationHelper.validNull(targetPath,
		    "remote file path or name is not valid");

	    connHash.put("TARGET_FILE", targetPath);

	    getLogger().println(4,
		    loggerPreFix + "* [REMOTE PATH]=" + targetPath);
	    getLogger()
	    .println(4,
		    loggerPreFix + "* [TARGET IP]="
			    + connHash.get("TARGET_IP"));
	    getLogger().println(4,
		    loggerPreFix + "* [TARGET PORT]="
			    + connHash.get("TARGET_PORT"));

	    // Returns the delete command unchecked, unlike deleteFile, which throws on failure.
	    BaseCommand resultCmd = process(globalMap, connHash,
		    BaseCommand.CMD_DELETEFILE, true);

	    return resultCmd;
	} catch (Exception e) {
	    throw e;
	}
    }

    /**************************************************
     * deleteFile : 서버에 파일을 제거한다.
     **************************************************/
    public boolean deleteFile(HashMap globalMap, HashMap inHash)
	    throws Exception {

	try {
	    BaseCommand resultCmd = process(globalMap, inHash,
		    BaseCommand.CMD_DELETEFILE, true);

	    // A failed delete becomes an exception whose message includes the agent's error text.
	    if (!resultCmd.isSuccess()) {
		throw new Exception("Fail to delete remote file : "
			+ resultCmd.getErrorMessage());
	    }

	    return true;
	} catch (Exception e) {
	    throw e;
	}
    }

    private BaseCommand process(HashMap globalMap, HashMap inHash, int fileCmd,
	    boolean isMultiplue) throws Exception {
	// Central request builder: every remote call is a DEPLOY command carrying the request map
	// under HASHMAP, and the multiple flag is passed through as given.
	BaseCommand cmd = new FileDeployCommand(fileCmd);
	cmd.setCommandType("DEPLOY");
	cmd.setValue("HASHMAP", inHash);
	cmd.setMultiple(isMultiplue);

	// Both maps reach the connector factory, which picks and runs the connection; the returned
	// command holds the success flag, error message and result data.
	return ConnectorFactory.getInstance().remoteCmdRun(globalMap, inHash,
		cmd);
    }

    /**************************************************
     * copyFileToRepository : 서버의 파일을 가져와 로컬 경로에 파일로 생성한다.
     **************************************************/
    public void copyFileToRepository(HashMap globalMap, HashMap connHash,
	    String remoteFile, String newFileName) throws Exception {

	FileModel remoteModel = null;
	try {
	    ValidationHelper
		    .validNull(connHash.get("TARGET_IP"), "Remote Ip is not valid");
	    ValidationHelper.validNull(connHash.get("TARGET_PORT"),
		    "Remote Port is not valid");
	    ValidationHelper.validNull(remoteFile,
		    "remote file path or name is not valid");

	    // newFileName must contain a slash, since the parent directory is taken up to its last one
	    // and created when missing.
	    String dir = newFileName.substring(0, newFileName.lastIndexOf("/"));
	    if (!FileManager.exists(dir)) {
		FileManager.makeDir(dir);
	    }

	    connHash.put("TARGET_FILE", remoteFile);
	    // The remote file is read through getFile, so a missing file surfaces as
	    // FileNotFoundException.
	    remoteModel = getFile(globalMap, connHash);
	    getLogger().println(128,"\n\n\n\n last modified date : "+remoteModel.getLastModifiedDate()+"\n\n\n");
	    FileManager.createFile(remoteModel.getFileSource(), newFileName);

	} catch (OutOfMemoryError e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw e;
	}

    }

    /**************************************************
     * copyRepositorySrcToRemote : 저장소의 소스를 서버에 파일로 생성한다.
     **************************************************/
    public BaseCommand copyRepositorySrcToRemote(HashMap globalMap,
	    HashMap connHash, String targetPath) throws Exception {

	try {
	    ValidationHelper
		    .validNull(connHash.get("TARGET_IP"), "Remote Ip is not valid");
	    ValidationHelper.validNull(connHash.get("TARGET_PORT"),
		    "Remote Port is not valid");
	    ValidationHelper.validNull(targetPath,
		    "remote file path or name is not valid");

	    // The source is read from the development repository path built from the connection map,
	    // not from a local file argument.
	    String sourcePath = PathHelper.getDevRepositoryFilePath(connHash);
	    byte[] source = ResourceRunner
		    .getInstance().getViewSourceRun().getSource(sourcePath,
			    null, connHash);

	    connHash.put("FILE_SOURCE", source);
	    connHash.put("TARGET_FILE", targetPath);

	    getLogger().println(4, loggerPreFix + "* [REMPOSITORY PATH]=" + sourcePath);
	    getLogger().println(4, loggerPreFix + "* [REMOTE PATH]=" + targetPath);
	    getLogger().println(4, loggerPreFix + "* [TARGET IP]=" + connHash.get("TARGET_IP"));
	    getLogger().println(4, loggerPreFix + "* [TARGET PORT]=" + connHash.get("TARGET_PORT"));

	    // Sent through createFile, which adds the checksum and returns the command unchecked.
	    return createFile(globalMap, connHash);
	} catch (Exception e) {
	    throw e;
	}
    }

    /***********************************************************************************************
     * 제목   : 원격에서 원격으로 파일 전송
     ************************************************************************************************/
    public void copyFileRemoteToRemote(List fileList) throws Exception {
	try {
	    int listSize = fileList.size();
	    // An empty global map is used for every transfer in the list.
	    HashMap globalMap = new HashMap();
	    for (int i = 0; i < listSize; i++) {
		HashMap map = (HashMap) fileList.get(i);
		// Each entry's TARGET_IP, TARGET_PORT and TARGET_FILE first point at the source server for
		// the read, then are overwritten with the destination values for the write.
		map.put("TARGET_IP", map.get("SOURCE_SERVER_IP"));
		map.put("TARGET_PORT", map.get("SOURCE_SERVER_PORT"));
		map.put("TARGET_FILE", (String) map.get("RES_PATH")
			+ (String) map.get("RES_NAME"));
		FileModel fileModel = getFile(globalMap, map);
		if (fileModel == null) {
		    throw new Exception("Fail Get File From Remote : IP : "
			    + map.get("TARGET_IP") + ":"
			    + map.get("TARGET_FILE"));
		}

		// The source server values stay in the entry's own keys, so only the TARGET_* keys change.
		map.put("TARGET_IP", map.get("TARGET_SERVER_IP"));
		map.put("TARGET_PORT", map.get("TARGET_SERVER_PORT"));
		map.put("TARGET_FILE", (String) map.get("TARGET_PATH")
			+ (String) map.get("RES_NAME"));
		map.put("FILE_SOURCE", fileModel.getFileSource());

		BaseCommand resultCmd = createFile(globalMap, map);
		// The first failure stops the loop; files already pushed earlier in the list stay on their
		// destination servers.
		if (resultCmd == null || !resultCmd.isSuccess()) {
		    throw new Exception("Fail Push File To Remote : IP : "
			    + map.get("TARGET_IP") + ":"
			    + map.get("TARGET_FILE"));
		}
	    }
	} catch (Exception e) {
	    throw e;
	}
    }

    /***********************************************************************************************
     * 제목   : 원격에서 원격으로 파일 한개 전송
     ************************************************************************************************/
    public BaseCommand copyFileRemoteToRemote(HashMap globalMap, HashMap fromMap,
	    HashMap toMap) throws Exception {
	// fromMap must already name the source server and TARGET_FILE, and toMap the destination; only
	// FILE_SOURCE is added to toMap here.
	FileModel fileModel = getFile(globalMap, fromMap);
	if (fileModel == null) {
	    throw new Exception("Fail Get File From Remote : IP : "
		    + fromMap.get("TARGET_IP") + ":"
		    + fromMap.get("TARGET_FILE"));
	}

	toMap.put("FILE_SOURCE", fileModel.getFileSource());

	return createFile(globalMap, toMap);
    }

    /**************************************************
     * copyFileAtRemote : 서버 내에서 파일을 복사한다.
     **************************************************/
    public BaseCommand copyFileAtRemote(HashMap globalMap, HashMap inHash)
	    throws Exception {

	try {
	    getLogger()
	    .println(
		    4,
		    loggerPreFix + "Copy File At Remote Server : "
			    + inHash.get("TARGET_IP") + ":"
			    + inHash.get("TARGET_PORT"));

	    // Copies within one server; what to copy is read by the agent from the request map, and
	    // the command is returned unchecked.
	    BaseCommand resultCmd = process(globalMap, inHash,
		    BaseCommand.CMD_COPY_REMOTE_FILE, true);

	    return resultCmd;
	} catch (Exception e) {
	    throw e;
	}
    }

    /**************************************************
     * getFileInfo : 서버에 원격서버에서 파일정보를 가져온다.
     **************************************************/
    public List getFileInfo(HashMap globalMap, HashMap inHash) throws Exception {

	try {
	    getLogger()
	    .println(
		    4,
		    loggerPreFix
		    + "Get File with Meta Info At Remote Server's Following File Name : "
		    + inHash.get("TARGET_FILE"));
	    // Unlike getFile, the reply is a List of file information for TARGET_FILE.
	    BaseCommand resultCmd = process(globalMap, inHash,
		    BaseCommand.CMD_VIEWFILE_INFO, true);

	    if (!resultCmd.isSuccess()) {
		throw new Exception(resultCmd.getErrorMessage());
	    }

	    return (List) resultCmd.getResultData();
	} catch (Exception e) {
	    throw e;
	}
    }

    /**************************************************
     * scanDir : 원격서버에서 하위 디렉토리를 포함한 파일리스트를 가져온다.
     **************************************************/
    public List scanDir(HashMap globalMap, HashMap inHash) throws Exception {

	try {
	    getLogger()
	    .println(
		    4,
		    loggerPreFix
		    + "Scan Files (Include Sub Directory) At Remote Server's Following Path Name : "
		    + inHash.get("TARGET_PATH"));
	    // Scans TARGET_PATH including subdirectories, as a multiple command, and returns the
	    // agent's list.
	    BaseCommand resultCmd = process(globalMap, inHash,
		    BaseCommand.CMD_SCANDIR, true);

	    if (!resultCmd.isSuccess()) {
		throw new Exception(resultCmd.getErrorMessage());
	    }

	    return (List) resultCmd.getResultData();
	} catch (Exception e) {
	    throw e;
	}

    }

}
