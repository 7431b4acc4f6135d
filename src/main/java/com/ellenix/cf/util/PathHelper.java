package com.ellenix.cf.util;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jspeed.base.log.LogService;
import jspeed.base.property.PropertyService;
import jspeed.base.util.StringHelper;

/**
 * @desc <pre>overview : 경로 찾는 메소드 Helper Class</pre>
 */
public class PathHelper {

	public static final String RCS_ID = "$Id: PathHelper.java,v 1.22 2019/10/16 01:36:29 cvsuser Exp $";

	/**
	 * @desc 리파짓터리 루트 경로를 찾는다
	 * @return String
	 */
	public static String findRepRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","REP");
	}
	
	/**
	 * @desc 개발 리파짓터리 루트 경로를 찾는다
	 * @return String
	 */
	public static String findDevRepRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","DEV_REP");
	}

	/**
	 * @desc Prod 형상관리 파일모음 경로를 찾는다
	 * @return String
	 */
	public static String findCMSrcRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","CM_SRC");
	}

	/**
	 * @desc Prod 형상관리 파일모음의 백업 경로를 찾는다
	 */
	public static String findCMBackUpSrcRoot() {
		String srcPath = findCMSrcRoot();
		// The result always ends in "../backup" one level above CM_SRC, e.g. "/cm/src" becomes
		// "/cm/src/../backup"; the path is not resolved, so the caller sees the "..".
		return srcPath+ (srcPath.endsWith("/") ? "" : "/") +"../backup";
	}

	/**
	 * @desc Prod 형상관리 파일모음 경로를 찾는다
	 * @return String
	 */
	public static String findCFSrcRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","CF_SRC");
	}

	/**
	 * @desc 빌드 템플릿 경로를 찾는다
	 * @return String
	 */
	public static String findBuildTplRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","BLD_TPL_ROOT");
	}

	/**
	 * @desc 빌드 결과물을 저장 하는 경로를 찾는다
	 * @return String
	 */
	public static String findBuildResultRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","BLD_ROOT");
	}

	/**
	 * @desc 전체 빌드 결과물을 저장 하는 경로를 찾는다
	 * @return String
	 */
	public static String findBuildAllResultRoot(boolean isGroup, String deployId) {
		StringBuffer sbBuilder = new StringBuffer();
		sbBuilder.append(findBuildResultRoot());
		sbBuilder.append("/BUILD_ALL/");
		// A "G" prefix separates group deploys from single ones, e.g. group deploy "123" gives
		// ".../BUILD_ALL/G123/".
		sbBuilder.append((isGroup ? "G" : ""));
		sbBuilder.append(deployId);
		sbBuilder.append("/");
		return sbBuilder.toString();
	}

	/**
	 * @desc 백업 경로를 찾는다
	 * @return String
	 */
	public static String findBackupRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","BACKUP_ROOT");
	}

	/**
	 * @desc 백업 객체 경로를 찾는다
	 * @return String
	 */
	public static String findBackupObjRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","OBJ_BACKUP_ROOT");
	}


	/**
	 * @desc 빌드 객체 경로를 찾는다
	 * @return String
	 */
	public static String findBuildObjRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","BUILD_OBJ");
	}

	/**
	 * @desc 비교 결과 루트 경로를 찾는다
	 * @return String
	 */
	public static String findDiffRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","DIFF");
	}

	/**
	 * @desc 현행화 파일 비교 결과 경로를 찾는다
	 * @return String
	 */
	public static String findCompareFileRoot() {
		return findDiffRoot() +"/COMPARE_LIST/";
	}

	/**
	 * @desc 버전별 객체 비교 결과 경로를 찾는다
	 * @return String
	 */
	public static String findDiffObjRoot() {
		return findDiffRoot() +"/OBJDIFF_LIST/";
	}

	/**
	 * @desc 영향도 리스트 경로를 찾는다
	 * @return String
	 */
	public static String findImpactWebRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","IMPACT_WEB_ROOT");
	}

	/**
	 * @desc 외부객체 배포 경로를 찾는다
	 * @return String
	 */
	public static String findExtraObjectRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","EXTRA_OBJ_ROOT");
	}

	/**
	 * @desc JSS 모듈 루트 경로를 찾는다
	 * @return String
	 */
	public static String findModuleRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","MODULE_ROOT");
	}

	/**
	 * @desc 임시경로를 찾는다.
	 * @return String
	 */
	public static String findTmpRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","TMP_ROOT");
	}

	/**
	 * @desc 결재 첨부 파일 Root를 찾는다.
	 * @return String
	 */
	public static String findAttachRoot() {
		return PropertyService.getInstance().getProperty("cf.path.info","ATTACH_ROOT");
	}

/**
 * @desc 경로에서 파일 명칭을 제외한 경로를 찾는다.
 * @param String fullPath 파일 전체경로
 * @return String
 */
	public static String getFilePath(String fullPath) {
		// Everything before the last "/" is kept, without the trailing slash; a path with no "/"
		// makes lastIndexOf return -1 and substring throws.
		return fullPath.substring(0,fullPath.lastIndexOf("/"));
	}

/**
 * @desc 정규화 경로를 찾는다. (역슬래쉬와 더블 슬래쉬를 단일 슬래쉬로 바꾸고 끝의 슬래쉬를 제거)
 * @return String
 */
	public static String getNormalizePath(String fullPath) {
		// Backslashes are turned into slashes first so that "\\\\" and "/\\" also collapse to one
		// slash. Only one pass of "//" replacement runs, so "///" becomes "//" and the one
		// trailing slash is then removed.
		fullPath = fullPath.replaceAll("\\\\", "/").replaceAll("//", "/").trim();
		if (fullPath.endsWith("/")) {
			return fullPath.substring(0,fullPath.length()-1);
		} else {
			return fullPath;
		}
	}

/**
 * @desc 경로에서 마지막 "/" 이후의 파일명을 찾는다.
 * @param String fullPath
 * @return String
 */
	public static String getFileName(String fullPath) {
		// With no "/" in the path, lastIndexOf gives -1 and the whole string is returned as the
		// name.
		return fullPath.substring(fullPath.lastIndexOf("/")+1,fullPath.length());
	}

/**
 * @desc 경로(disk,root)및 수신경로 목적지의 relative Path 에 따른 full Path를 찾는다.
 * @param String path    (disk 및  root path : 예) C:/project/source
 * @param String filename (target 목적지의 relative Path: 예) /up/DBASECRYPT.EXE
 * @return String
 */
	public static String getFileFullPath(String path, String filename) {
		 // Exactly one slash joins the two parts: "C:/a/" + "/b" gives "C:/a/b" and "C:/a" + "b"
		 // gives "C:/a/b". A double slash inside either part is left as it is.
		 if (path.endsWith("/") && !filename.startsWith("/"))  {
				return path+filename;
		 } else if (path.endsWith("/") && filename.startsWith("/")) {
				return path+filename.substring(1);
		 } else if (!path.endsWith("/") && filename.startsWith("/")) {
				return path+filename;
		 }
		return path+"/"+filename;
	}

	/**
	 * @desc Item_master 테이블의 collect_id,version_id 를 활용하여 리파짓터리의 full path를 구한다. (예: /asdif/sdfadf/d100_233.__3_9.sql)
	 * @param HashMap inHashMap （현행화 리스트, 파일복사 등)
	 * @return String
	 */
	public static String getRepositoryFilePath(HashMap inHashMap) throws Exception {

		StringBuffer preFix = new StringBuffer(findRepRoot());

		preFix.append("/");
		preFix.append(inHashMap.get("COLLECT_ID"));

		// The version suffix comes after RES_NAME, e.g. RES_NAME "x.sql" with VERSION_ID 3 gives
		// "x.sql.3".
		StringBuffer postFix = new StringBuffer(".");
		postFix.append(inHashMap.get("VERSION_ID"));

		return getFilePath(inHashMap , preFix.toString() , postFix.toString(),"ORG_RES_PATH");

	}

	/**
	 * @desc Item_master 테이블의 collect_id,version_id,dev_version_id 를 활용하여 개발 리파짓터리의 full path를 구한다. (예: /asdif/sdfadf/d100_233.__3_9.sql)
	 * @param HashMap inHashMap （현행화 리스트, 파일복사 등)
	 * @return String
	 */
	public static String getDevRepositoryFilePath(HashMap inHashMap) throws Exception {

		StringBuffer preFix = new StringBuffer(findDevRepRoot());

		preFix.append("/");
		preFix.append(inHashMap.get("COLLECT_ID"));

		StringBuffer postFix = new StringBuffer(".");
		// The dev copy carries both versions, e.g. "x.sql.3.9" for VERSION_ID 3 and DEV_VERSION_ID
		// 9.
		postFix.append(inHashMap.get("VERSION_ID"));
		postFix.append(".");
		postFix.append(inHashMap.get("DEV_VERSION_ID"));

		return getFilePath(inHashMap, preFix.toString(), postFix.toString(),"ORG_RES_PATH");

	}

	/**
	 * @desc GIT 의 WORK 저장소 절대경로(vcsRemovePath)를 ORG_RES_PATH, RES_NAME 에 붙여서 absolute path 를 구성한다.
	 * @param HashMap inHashMap （현행화 리스트, 파일복사 등)
	 * @return String
	 */
	public static String getDevRepositoryFilePathForGit(HashMap inHashMap, String vcsRemovePath) throws Exception {

		StringBuffer buffer = new StringBuffer();
		
		if (vcsRemovePath != null) {
			buffer.append(vcsRemovePath);
		}
		
		buffer.append(inHashMap.get("ORG_RES_PATH"));
		buffer.append(inHashMap.get("RES_NAME"));

		String bufferString = buffer.toString();
		bufferString = bufferString.replaceAll("\\\\", "/");
		// replaceAll does only one non-overlapping pass, so "///" would become "//"; the loop runs
		// until no double slash is left.
		while (bufferString.indexOf("//") >= 0) {
			bufferString = bufferString.replaceAll("//", "/");
		}
		
		return bufferString;
	}


	/**
	 * @desc Hashmap object에 PROD 에러 디테일 정보(COLLECT_ID, RES_PATH,RES_NAME)를 합쳐서 형상관리 파일경로를 구한다.
	 * @param HashMap inHashMap
	 * @return String
	 */
	public static String getCMSrcFilePath(HashMap inHashMap) throws Exception {
		//형상관리 백업소스 경로 구성,
		StringBuffer buffer = new StringBuffer(findCMBackUpSrcRoot());

		buffer.append("/");
		buffer.append(inHashMap.get("COLLECT_ID"));
		buffer.append(inHashMap.get("RES_PATH"));
		buffer.append(inHashMap.get("RES_NAME"));
		String cmFilePath = buffer.toString();

		//백업소스 파일 존재여부에 따라 경로 재구성
		File file = new File(cmFilePath);
		// The backup copy is preferred, and the plain CM_SRC copy is used only when no backup file
		// exists on disk; the second path is returned even if it does not exist either.
		if(!file.exists()) {
			buffer = new StringBuffer(findCMSrcRoot());
			buffer.append("/");
			buffer.append(inHashMap.get("COLLECT_ID"));
			buffer.append(inHashMap.get("RES_PATH"));
			buffer.append(inHashMap.get("RES_NAME"));
			cmFilePath = buffer.toString();
		}

		file = null;
		buffer = null;

		return cmFilePath;
	}


	/**
	 * @desc Item_master 테이블의 collect_id 를 활용하여  개발 서버 리파짓터리의 collect_id 까지 합친  full path를 구한다. (예: /asdif/sdfadf/)
	 * @param HashMap inHashMap （현행화 리스트, 파일복사 등)
	 * @return String
	 */
	public static String getDevLastestFilePath(HashMap inHashMap) throws Exception {
		StringBuffer buffer = new StringBuffer(findDevRepRoot());

		buffer.append("/");
		buffer.append(inHashMap.get("COLLECT_ID"));

		// A null postFix leaves the name with no version suffix, so the path points at the latest
		// file.
		return getFilePath(inHashMap, buffer.toString() ,null ,"ORG_RES_PATH");

	}

	/**
	 * @desc  DEPLOY_DETAIL 의 TARGET_IP, DEPLOY_ID, TARGET_PATH 및 RES_PATH 의 Full Path를 구한다. (백업에 해당하는 곳 )
	 * (예: /asdif/sdfadf/d100_233.__3_9.sql)
	 * @param HashMap inHashMap （현행화 리스트, 파일복사 등)
	 * @return String
	 */
	public static String getBackupFilePath(HashMap inHashMap) throws Exception {
		StringBuffer preFix = new StringBuffer(findBackupRoot());
		preFix.append("/");
		preFix.append(inHashMap.get("TARGET_IP"));

		preFix.append("/");
		preFix.append(inHashMap.get("DEPLOY_ID"));

		String targetPath = (String)inHashMap.get("TARGET_PATH");

		// When _OTHER_BACKUP is set, the path comes from _ORIGIN_TARGET_PATH; a missing value
		// throws on the replaceAll below.
		if (inHashMap.get("_OTHER_BACKUP") != null) {
			targetPath = (String)inHashMap.get("_ORIGIN_TARGET_PATH");
		}

		// Drive colons are dropped so a Windows target nests under the backup root, e.g. "C:/app"
		// becomes "/C/app".
		targetPath = "/" + targetPath.replaceAll(":", "");
		targetPath = targetPath.replaceAll("//", "/");

		preFix.append(targetPath);

		String preFixString = preFix.toString();

		preFixString = preFixString.replaceAll("\\\\", "/");

		while (preFixString.indexOf("//") >= 0) {
			preFixString = preFixString.replaceAll("//", "/");
		}

		// preFixString is built but not used; getFilePath does its own slash cleanup on the raw
		// prefix.
		return getFilePath(inHashMap, preFix.toString(), null ,"RES_PATH");

	}


	/**
	 * @desc  DEPLOY_DETAIL 의 TARGET_PATH, RES_PATH 의 Full Path를 구한다.
	 * @param HashMap inHashMap （현행화 리스트, 파일복사 등)
	 * @return String
	 */
	public static String getRemoteFilePath(HashMap inHashMap) throws Exception {
		return getFilePath(inHashMap, inHashMap.get("TARGET_PATH") ,null ,"RES_PATH");
	}

	/**
	 * @desc preFix, resPathKey 의 경로, RES_NAME, postFix 를 합쳐 full path를 구한다. (예: /asdif/sdfadf/d100_233.__3_9.sql)
	 * @param HashMap inHashMap （현행화 리스트, 파일복사 등)
	 * @return String
	 */
	public static String getFilePath(HashMap inHashMap, Object preFix, Object postFix, String resPathKey) throws Exception {

		StringBuffer buffer = new StringBuffer();

		if (preFix != null) {
			buffer.append(preFix);
		}
		buffer.append("/");
		buffer.append(inHashMap.get(resPathKey));
		//폐기 RES_PATH DISCARD 처리.
		if (inHashMap.get("CHANGE_REASON_CODE") != null
						&& "9999".equals(inHashMap.get("CHANGE_REASON_CODE").toString())) {
			buffer.append("__DISCARD_"+ (inHashMap.get("SRC_ID") != null ? inHashMap.get("SRC_ID") : inHashMap.get("RES_ID")) );
			buffer.append("/");
		}

		buffer.append(inHashMap.get("RES_NAME"));

		if (postFix != null) {
			buffer.append(postFix);
		}

		String bufferString = buffer.toString();

		bufferString = bufferString.replaceAll("\\\\", "/");

		// The loop repeats until no "//" remains, because one replaceAll pass leaves "//" behind
		// from "///".
		while (bufferString.indexOf("//") >= 0) {
			bufferString = bufferString.replaceAll("//", "/");
		}

		return bufferString;
	}

	/**
	 * @desc text file 경로구성시 중간에 특정 키워드가 있을때 그 키워드를 적절한 데이터 값으로 채운다.
	 * @param key
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public static String getDynaPath(String key, HashMap param)  throws Exception {

		StringBuffer sb = new StringBuffer();
		int len = key.length();
		int i = 0;
		while (i < len) {
		   char c = key.charAt(i);
		   switch (c) {
				   case '{':
							// "{NAME}" is replaced by param.get("NAME"), and an absent key adds
							// nothing, e.g. "/a/{ID}/b" with ID=7 gives "/a/7/b". An unclosed "{"
							// throws.
							int pos1 = key.indexOf("}", i);
							// pos1 is never 0 here because it is searched from i, where the "{"
							// sits, so "}" can only be found after it.
							if (pos1 > 0) {
								String field = key.substring(i + 1, pos1);
								Object temp = param.get(field);
								if (temp != null) {
   								  sb.append(temp);
								}

							i = pos1 + 1;
							} else if (pos1 == -1) {
								throw new Exception(" Dynamic Path = [" + key + "] is not valid");
							}
						   break;

				   default: sb.append(c);
						   i++;
		   }
		}
		return sb.toString();
	}


	/**
	 * @desc DEPLOY_DETAIL 의 TARGET_IP, DEPLOY_ID 및 TARGET_PATH 의 Full Path를 구한다. (백업에 해당하는 곳 )
	 * @param HashMap inHashMap （현행화 리스트, 파일복사 등)
	 * @return String
	 */
	public static String getBackupObjFilePath(HashMap inHashMap) throws Exception {
		StringBuffer preFix = new StringBuffer(findBackupObjRoot());
		preFix.append("/");
		preFix.append(inHashMap.get("TARGET_IP"));
		preFix.append("/");
		preFix.append(inHashMap.get("DEPLOY_ID"));

		// Only on a Windows host is a drive colon removed from TARGET_PATH. Other hosts append the
		// path as given, and there a null TARGET_PATH appends "null".
		String systemName = System.getProperty("os.name").toUpperCase();
		if( systemName.indexOf("WINDOWS") > -1) {
			String targetPath = (String)inHashMap.get("TARGET_PATH");
			if(targetPath.indexOf(":") > -1) {
				targetPath = "/" + targetPath.replaceAll(":", "");
			}
			preFix.append(targetPath);
		}
		else {
			preFix.append(inHashMap.get("TARGET_PATH"));
		}

		// This is a single pass, so a run of three slashes leaves one "//" behind.
		return preFix.toString().replaceAll("//", "/");
	}

	/**
	 * @desc 빌드 객체 Repository Path를 생성한다.
	 * @param HashMap inHash
	 * @param String relativePath
	 * @param String fileName
	 * @return String
	 */
	public static String getObjectRepPath(HashMap inHash, String relativePath, String fileName) {

		String buildObjPath = findBuildObjRoot();

		//INST_ID
		String instId = StringHelper.evl(inHash.get("INST_ID"), "");

		//EXTRA_DEPLOY_LOC_ID
		String buildObjLocId = StringHelper.evl(inHash.get("EXTRA_DEPLOY_LOC_ID"), "");

		// Empty INST_ID or EXTRA_DEPLOY_LOC_ID give "//" runs, and the single cleanup pass turns a
		// pair into one slash, e.g. "root///rel" becomes "root//rel".
		String savePath = buildObjPath+"/"+instId+"/"+buildObjLocId+"/"+relativePath+"/"+fileName;

		savePath = savePath.replaceAll("\\\\", "/").replaceAll("//", "/");

		return savePath;
	}

	/**
	 * @desc 빌드 객체 Repository Path를 생성한다.
	 * @param Map inHash
	 * @param String relativePath
	 * @return String
	 */
	public static String getObjectRepPath(Map inHash, String relativePath) {

		String buildObjPath = findBuildObjRoot();

		//INST_ID
		String instId = StringHelper.evl(inHash.get("INST_ID"), "");

		//EXTRA_DEPLOY_LOC_ID
		String buildObjLocId = StringHelper.evl(inHash.get("EXTRA_DEPLOY_LOC_ID"), "");

		String savePath = buildObjPath+"/"+instId+"/"+buildObjLocId+"/"+relativePath;

		savePath = savePath.replaceAll("\\\\", "/").replaceAll("//", "/");

		return savePath;
	}

	/**
	* @desc  AP서버 리눅스 환경하에 프로그램소스 동기화 후 파일경로의 역슬래쉬 문자(%92)를 슬래쉬 문자(%47)로 자동변환.
	* 			: 적절한 리눅스 경로 구성을 위해...
	* @params String str :변환대상 문자열
	* 			 예.) '/src1\\ec/jsp1\sdfdf=/view\mail\index.jsp'
	* @return  String returnValue :변환된 문자열
	* 			 예.) '/src1/ec/jsp1/sdfdf=/view/mail/index.jsp'
	* @throws Exception
	*/
	public static String replacePathCharacter(String str) throws Exception {

		String returnValue = "";

		if (StringHelper.isNull(str)) {
			return returnValue;
		}

		returnValue = str;

		//문자열 내부에 단일 역슬래쉬(\) 가 없을때까지 반복해서 슬래쉬(/)로 치환
		while (returnValue.indexOf("\\") >= 0) {
	  	returnValue = returnValue.replaceAll("\\\\", "/");
		}

		//문자열 내부에 더블 슬래쉬(//) 가 없을때까지 반복해서 단일 슬래쉬(/)로 치환
		while (returnValue.indexOf("//") >= 0) {
		  	returnValue = returnValue.replaceAll("//", "/");
		}

		return returnValue;
	}

	/**
	 * @desc URLEncoder.encode시 공백문자열이  "+" 문자로 변환되는 항상성 이슈 조치.
	 *        : 경로에 "+" 기호가 사용된다면  "%2B" 로 encoding 된다.
	 *        URLEncoder.encode -> string으로 return 하면서 안에서 Spacebar 를 "+"으로 바꾸기 때문에,
	 *        String output을 받아서 이걸 다시 char[]로 바꾸어서 무조건 + 로 나오는 것을 %20으로 바꾸어 준다.
	 *
	 * @param  char[] input
	 * @return String "+" 문자를 "%20"으로 replace된 리턴값
	 **/
	private static String urlEncodeForSpaces(char[] input) {

		StringBuffer retu = new StringBuffer(input.length);

		for (int i = 0; i < input.length; i++) {
		    // URLEncoder gives "+" for a space and "%2B" for a literal plus, so every "+" in its
		    // output stands for a space and can become "%20".
		    if (input[i] == '+') {
		    	retu.append("%20");
		    } else {
		    	retu.append(input[i]);
		    }
		}
		return retu.toString();
	}

	/**
   * @desc Get Rep file currnet server location url
   * @param HashMap inHash : ITEM_MAIN 레코드
   * @return String
   */
  public static String getWebURL4RepFile(HashMap inHash) {
      try {
          String isEnable = CodeServiceUtil.findCode("IDE_OPTION", "FILE_SYNC_URL_ENABLE");
          // Only an explicit "N" turns the feature off; a missing code goes on to the URL check.
          if ("N".equals(isEnable)) {
              return null;
          }

      		String preURL = CodeServiceUtil.findCode("IDE_OPTION", "FILE_SYNC_URL");
      		if (StringHelper.isNull(preURL)) {
              return null;
          }

      		String[] spaths = StringHelper.split((String) inHash.get("ORG_RES_PATH"), "/");
      	  String spath = "/";
      		for (String m : spaths) {
      			 // Each segment is encoded by itself so the "/" separators stay literal. Spaces in
      			 // directory names become "%20" here, as in the file name below.
      			 spath += urlEncodeForSpaces(URLEncoder.encode(m, "UTF-8").toCharArray()) + "/";
      		}

      		String sname = urlEncodeForSpaces(URLEncoder.encode(inHash.get("RES_NAME").toString(), "UTF-8").toCharArray());

      		// The code is read again rather than using preURL, and evl keeps a null from turning
      		// into "null". The result ends in ".<VERSION_ID>.<DEV_VERSION_ID>", matching the dev
      		// repository file name.
      		preURL = StringHelper.evl(CodeServiceUtil.findCode("IDE_OPTION", "FILE_SYNC_URL"), "")
      				+ inHash.get("COLLECT_ID") + spath.replaceAll("//", "/") + sname
      				+ "." + inHash.get("VERSION_ID") + "." + inHash.get("DEV_VERSION_ID")
      				;
      		return preURL;

      } catch (Exception e) {
          // Any failure, including a missing RES_NAME, is logged and gives null, the same result
          // as when the feature is off.
          LogService.getInstance().getLogger().println(1, PathHelper.class, e.getMessage(), e);
          return null;
      }
  }


}
