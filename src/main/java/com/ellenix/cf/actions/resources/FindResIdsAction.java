/*
 * Looks up, for each file the client lists, the collect it belongs to and its RES_ID if it is
 * already registered, so the client can tell which files can go into the resource tab. Four
 * parallel request lists are read by the same index. Each local full path becomes a repository
 * directory path. When the chosen collect shares a workspace/project name with others, the first
 * sibling whose filters match the file replaces it. preCheckAddResource then runs an existence
 * query on one DAO that is opened for the whole loop and released in finally.
 */
package com.ellenix.cf.actions.resources;

import com.ellenix.cf.actions.CFAction;
import com.ellenix.cf.actions.resources.util.WsPrjCollectIdUtil;
import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.express.server.helper.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;

/**
 * <pre>
 * ResourceTab에 등록 가능 여부 체크를 위해 resId를 같이 돌려준다.
 * </pre>
 */
public class FindResIdsAction extends CFAction {

  public HashMap execute(HashMap inHash) throws Exception {
    HashMap outputHash = new HashMap();
    HashMap[] retHash = null;
    CFCommonDAO dao =  null;
    try {
        dao = new CFCommonDAO();
      // Each request value is a list whose first element holds the per-file list; all four are
      // read with the index i bounded by localPath's size, so the others must be at least that
      // long.
      List localPath = (List)((List)inHash.get("_LOCAL_PATH")).get(0);
      List resNameList = (List)((List)inHash.get("FILE_NAME")).get(0);
      List localFullPathList = (List)((List)inHash.get("FULLPATH")).get(0);
      List collectIdList =  (List)((List)inHash.get("COLLECT_ID")).get(0);
      int size = localPath.size();
      // 같은 workspace/project명을 가진 선택된 collect id 맵핑
      HashMap collectPrjMap = WsPrjCollectIdUtil.getSameWsPrjNameByCollectId(collectIdList);
      
      CacheResultSet crs = new CacheResultSet(new String[] {"FULLPATH", "RES_ID", "COLLECT_ID"}, new ArrayList());
      // The map is reused for every file, but all three keys are overwritten before each query, so
      // no value carries over from the previous file.
      HashMap paramMap = new HashMap();
      for(int i=0; i<size; i++) {
          String resName = (String)resNameList.get(i);
          String fullPath = (String)localFullPathList.get(i);
          // Example: full path "C:\ws\src\a\B.java" with local path "C:\ws" becomes
          // "C:/ws/src/a/B.java", then cutting the prefix by its length leaves "/src/a/B.java";
          // swapping single characters keeps the length valid.
          fullPath = fullPath.replaceAll("\\\\", "/");
          fullPath = fullPath.substring(localPath.get(i).toString().length());
          String collectId = (String)collectIdList.get(i);
          if (!fullPath.startsWith("/")) {
              fullPath = "/" + fullPath;
          }

          // posc is 0 once the leading slash is forced, so resPath runs from the root to the last
          // slash inclusive: "/src/a/B.java" gives "/src/a/", and a file at the root gives "/".
          int posc = fullPath.indexOf("/");
          int posd = fullPath.lastIndexOf("/");
          String resPath = fullPath.substring(posc, posd+1);
          // 같은 project ID를 가진 collect가 있는 경우
          if(collectPrjMap.containsKey(collectId)) {
        	  // Two-step lookup: the collect id maps to a group key, and the group map holds
        	  // COLLECT_IDS plus per-collect "_Y" and "_N" lists; missing lists are created empty
        	  // and stored back, so later files reuse them.
        	  HashMap map = (HashMap)collectPrjMap.get(collectPrjMap.get(collectId).toString());
        	  ArrayList<String> samePrjCollectIdList = (ArrayList<String>)map.get("COLLECT_IDS");
        	  boolean exist = false;
        	  for(String c : samePrjCollectIdList) {
        		  if (map.get(c+"_Y") == null) {
        			  map.put(c+"_Y", new ArrayList());
        		  }
        		  if (map.get(c+"_N") == null) {
        			  map.put(c+"_N", new ArrayList());
        		  }
        		  // 선택된 collectId에서 현재 파일의 경로에 해당하는 find filter를 가진 collect가 있다면 해당 collect id로 교체
        		  if(FileManager.match(resPath+resName, (ArrayList)map.get(c+"_Y"), (ArrayList)map.get(c+"_N"), true)) {
        			  collectId = c;
        			  exist = true;
        			  break;
        		  }
        	  }
        	  if(!exist) {
        		  throw new Exception("[" + resPath+resName + "] " + MessageHelper.getInstance().getMessage("B233", ICFConstants.LOCALE));
        	  }
          }
          paramMap.put("COLLECT_ID", collectId);
          paramMap.put("RES_PATH", resPath);
          paramMap.put("RES_NAME", resName);
          // The row keeps the unnormalised full path as sent, so the client can pair it with its
          // own entry.
          crs.addRow(new Object[] {(String)localFullPathList.get(i), preCheckAddResource(dao, paramMap), collectId});
      }

      // generate result hashmap
      genOutputHash(outputHash, crs, "RESULT");
    } catch (Exception e) {
    	 // Any failure, including a file with no matching collect, is logged and rethrown as a
    	 // front-end message, so no partial result is returned.
    	 ExceptionHandler.handleException(e);
         throw new Exception(ExceptionHandler.getErrorMessage4Front(e));
    } finally {
    	DBHelper.release(dao);
    }
    return outputHash;
  }

  /**
   * 등록되고자 하는 리소스에 대한 사전체크를 수행한다.
   * @param commonDAO CommonDAO
   * @param param HashMap
   * @return 등록된 리소스의 RES_ID, 없으면 빈 문자열
   * @exception Exception  
   */
  private String preCheckAddResource(CommonDAO commonDAO, HashMap param) throws Exception {
	  CacheResultSet crs = commonDAO.executeQuery("cf.resources.ResourceManager.existCheck", param);
	  // Only the first row is read, so when several rows match, the one the query returns first
	  // supplies the RES_ID.
	  if (crs.next()) {	//관리대상자원으로 등록되어 있는 경우 true.
		  return crs.getString("RES_ID");
	  }
	  DBHelper.release(crs);
	  return "";
  }
}
