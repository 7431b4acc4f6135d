/*
 * Checks in a batch of uploaded files in one call to ResourceRunner.checkIn. Attachment i pairs
 * with entry i of each parallel request list to become one ResourceBean. First, the collects the
 * user is authorised for are loaded, noting those with REP_TYPE_CD "O" and those with a logical
 * collect. A new resource whose collect shares a workspace/project name with others is moved to
 * the first sibling whose filters match its path. An optional class named by the CF_OPTIONS code
 * RESOURCE_INF_CLASS may replace the beans before check-in. Each bean's message afterwards becomes
 * one "RESULT" row.
 */
package com.ellenix.cf.actions.resources;

import com.ellenix.cf.actions.CFAction;
import com.ellenix.cf.actions.resources.util.WsPrjCollectIdUtil;
import com.ellenix.cf.interfaces.resource.IResourceInterface;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.resources.run.ResourceBean;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.cf.util.ValidationHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.cf.web.websocket.DevelopListWebSocket;
import com.ellenix.express.server.helper.MessageHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.soap.AttachmentPart;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.util.StringHelper;

/**
 * <pre>
 * <b>Summary: ResourceRunner.checkIn</b><br>
 *  -- Advanced Checkin.
 * </pre>
 *  
 */
public class MultiResourceUploadV2Action extends CFAction {
  public static final String RCS_ID = "$Id: $";
  /**
   * Receives the request map and each result row at level 128; getLogger hands it out, and the
   * interface-class fallback logs through it at level 4.
   */
  private Logger resourceLogger = new Logger("cf.resource.log");
  
  public MultiResourceUploadV2Action() {
    super();
  }

  public Logger getLogger() {
    return resourceLogger;
  }  

  public HashMap execute(HashMap inHash) throws Exception {
    HashMap outputHash = new HashMap();
    HashMap[] retHash = null;

    try {
      AttachmentPart[] attachments = getAttachment();
      // A request with no attachment fails before any request value is read.
      if(attachments == null || attachments.length == 0) {
        throw new Exception("UPLOAD FILE IS NULL");
      }

      resourceLogger.println(128, "### MultiResourceUploadAction inHash ###\n" + inHash);
      
      String locale             = StringHelper.evl(inHash.get("SESS_LANG_TYPE"), "ko-KR");
      String userId             = inHash.get("SESS_USER_ID").toString();
      String checkInComment     = StringHelper.evl(inHash.get("CHECKIN_COMMENT"), "");
      // _INST_ID and _TASK_ID are doubly wrapped, and only the first element of the inner list is
      // used, with an empty string in place of null.
      String instId             = StringHelper.evl(((List)((List)inHash.get("_INST_ID")).get(0)).get(0), "");
      String taskId             = StringHelper.evl(((List)((List)inHash.get("_TASK_ID")).get(0)).get(0), "");      
      String tagName            = StringHelper.evl(inHash.get("TAG_NAME"), "");
      String tagId              = StringHelper.evl(inHash.get("TAG_ID"), "");
      
      // Every list below is indexed by attachment position, so each needs at least as many entries
      // as there are attachments.
      List localPath            = (List)((List)inHash.get("_LOCAL_PATH")).get(0);
      List resIdsList           = (List)((List)inHash.get("_RES_ID")).get(0);
      List resPathList          = (List)((List)inHash.get("FILE_PATH")).get(0);
      List resNameList          = (List)((List)inHash.get("FILE_NAME")).get(0);
      List localFullPathList    = (List)((List)inHash.get("FULLPATH")).get(0);
      List isLockList           = (List)((List)inHash.get("_IS_LOCK")).get(0);
      //Advanced Allocate handling
      List isMergedList          = (List)((List)inHash.get("IS_MERGED")).get(0);
      List mergedVersionIdList   = (List)((List)inHash.get("MERGED_VERSION_ID")).get(0);
      List mergedDevVersionIdList = (List)((List)inHash.get("MERGED_DEV_VERSION_ID")).get(0);              
      List collectIdList = (List)((List)inHash.get("COLLECT_ID")).get(0);
      
      ValidationHelper.validNull(instId, "INST_ID IS NULL");             
      ValidationHelper.validNull(userId, "USER_ID IS NULL");
      
      ArrayList myArtifactList = new ArrayList();
      ArrayList myResourceList = new ArrayList();
      
      // 사용자 권한이 있는 collect 목록에서 artifact collect와 logical collect 매핑을 수집
      CacheResultSet crs = CFAppInit.getResourceManager().getCollectListByUserAuth(userId, null);
      HashMap parCollectMap = new HashMap();
      while(crs.next()) {
    	  if("O".equals(crs.getString("REP_TYPE_CD"))) {
    		  myArtifactList.add(crs.getString("COLLECT_ID"));
    	  }
    	  myResourceList.add(crs.getString("COLLECT_ID"));    	  
    	  if(!StringHelper.isNull(crs.getString("LOGICAL_COLLECT_ID"))) {
    		  parCollectMap.put(crs.getString("COLLECT_ID"), crs.getString("LOGICAL_COLLECT_ID"));
    	  }
      }
      crs.close();
      
      // 같은 workspace/project명을 가진 선택된 collect id 맵핑
      HashMap collectPrjMap = WsPrjCollectIdUtil.getSameWsPrjNameByCollectId(collectIdList);
      
      // The bean array has one slot per attachment, at the same index.
      ResourceBean[] beans = new ResourceBean[attachments.length];
      for(int i=0; i<attachments.length; i++) {
        ResourceBean bean = new ResourceBean();
        bean.setResId((String)resIdsList.get(i));
        bean.setInstId(instId);
        bean.setUserId(userId);

        bean.setResName((String)resNameList.get(i));
        String fullPath = (String)localFullPathList.get(i);
        bean.setLocalFullPath(fullPath);
        // Example: "C:\ws\src\a\B.java" with _LOCAL_PATH "C:\ws" becomes "/src/a/B.java", and the
        // directory part "/src/a/" is stored as both the current and the original path.
        fullPath = fullPath.replaceAll("\\\\", "/");
        fullPath = fullPath.substring(localPath.get(i).toString().length());
        String collectId = (String)collectIdList.get(i);
        if (!fullPath.startsWith("/")) {
            fullPath = "/" + fullPath;
        }
        int posc = fullPath.indexOf("/");
        int posd = fullPath.lastIndexOf("/");
        String resPath = fullPath.substring(posc, posd+1);        
        bean.setResPath(resPath);
        bean.setOrgResPath(resPath);
        
        // 신규등록 create인 경우, resource id가 없는 경우에만 해당하며, resource check in인 경우에는 이미 등록된
        // resource로 특정 collect id로 나뉘었기 때문에 고려하지 않아도 된다.
        
        // 같은 project ID를 가진 collect가 있는 경우
        if(StringHelper.isNull(bean.getResId()) && collectPrjMap.containsKey(collectId)) {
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
      		  if(FileManager.match(resPath+bean.getResName(), (ArrayList)map.get(c+"_Y"), (ArrayList)map.get(c+"_N"), true)) {
      			  collectId = c;
      			  exist = true;
      			  break;
      		  }
      	  }
      	  if(!exist) {
      		  throw new Exception("[" + resPath+bean.getResName() + "] " + MessageHelper.getInstance().getMessage("B233", ICFConstants.LOCALE));
      	  }
        }
        bean.setCollectId(collectId);
        
        //If my artifact resource, set Report type 'O'
        if(myArtifactList.contains(collectId)) {
        	bean.setRepTypeCd("O");
        }
        //resource create process (when resource is not registered)
        if(StringHelper.isNull(bean.getResId())) {
        	bean.setIsLock("Y");
        }else {
        	bean.setIsLock((String)isLockList.get(i));   
        }        
        InputStream inTargetAttachedFile = attachments[i].getDataHandler().getInputStream();
        // The buffer is sized from the attachment length, and reads repeat until it is full or the
        // stream ends.
        byte[] byteArrayAttachedFile = new byte[attachments[i].getSize()];
        int readOffset = 0;
        int readCount;
        // A single read may return fewer bytes than requested, so the loop keeps advancing
        // readOffset until the buffer is full or read returns -1.
        while(readOffset < byteArrayAttachedFile.length
            && (readCount = inTargetAttachedFile.read(byteArrayAttachedFile, readOffset, byteArrayAttachedFile.length - readOffset)) != -1) {
          readOffset += readCount;
        }
        bean.setSource(byteArrayAttachedFile);
        
        //Advanced Allocate handling        
        bean.setIsMerged((String)isMergedList.get(i));
        bean.setMergedVersionId((String)mergedVersionIdList.get(i));
        bean.setMergedDevVersionId((String)mergedDevVersionIdList.get(i));	
        
        //resource CollectId에 대해 logical collect to physical collect 치환, 별도의 {parCollectId} 변수로 설정.
        if(parCollectMap.get(collectId) != null ) {
        	bean.setParCollectId(parCollectMap.get(collectId).toString());
        }
        
        //Check-in Comment
        bean.setChangeComment(checkInComment);
        beans[i] = bean;
      }

      //resource inf class handling
      String className = CodeServiceUtil.getCodesNames("CF_OPTIONS", "RESOURCE_INF_CLASS");
      if(className != null) {
        try {
          // The class is created reflectively and must implement IResourceInterface. Only
          // NoSuchMethodException is swallowed; a missing class or a failed cast reaches the outer
          // catch and fails the request. The returned array replaces beans, so the result rows
          // follow its length rather than the attachment count.
          IResourceInterface resInfClass = (IResourceInterface)Class.forName(className).newInstance();
          //child resource를 logical resource로 교체
          beans = resInfClass.getLogicalResourcesByChildResource(beans);
        } catch(NoSuchMethodException ignore) {getLogger().println(4, ignore.getMessage());}
      }
      
      //######################################################################      
      //######## Save resources to file system and insert to database. ########
      //######################################################################
      ResourceRunner runner = ResourceRunner.getInstance();
      // getResult reads each bean's error code and message after this call.
      runner.checkIn(instId, taskId, userId, locale, beans);  
      
      //task flow subscribe refresh
      try {
    	  // A failed notification is only logged, so it does not fail a check-in that has already
    	  // run.
    	  DevelopListWebSocket.handleMessage(instId);
      } catch (Exception e) {
    	  ExceptionHandler.handleException(e);
      }
      
      // One result row is built per bean of the array that was actually checked in.
      retHash = new HashMap[beans.length];
      for(int i=0; i<retHash.length; i++) {
        retHash[i] = getResult(beans[i]);
        resourceLogger.println(128, retHash[i]);
      }
      resourceLogger.println(128, "### MultiResourceUpload Result - End ###");
      genOutputHash(outputHash, retHash, "RESULT");  
    } catch (Exception e) {
    	// Any failure is logged and rethrown as a front-end message; failures raised before
    	// checkIn leave this batch unsent.
    	ExceptionHandler.handleException(e);
        throw new Exception(ExceptionHandler.getErrorMessage4Front(e));
    }
    return outputHash;
  }

  /**
   * RESULT holds the bean message, prefixed "[Error] " when an error code is set. FULLPATH is the
   * local path as sent, so the client can pair rows. IS_VERSION_CONFLICT is "Y" only for
   * ERR_VERSION_CONFLICT and is otherwise absent.
   */
  private HashMap getResult(ResourceBean bean) {
    // generate result hashmap
    HashMap result = new HashMap();
    if(!StringHelper.isNull(bean.getErrCode())) {
      result.put("RESULT", "[Error] " + bean.getMessage());
    } else {
      result.put("RESULT", bean.getMessage());
    }
    result.put("FULLPATH", bean.getLocalFullPath());

    if(ResourceBean.ERR_VERSION_CONFLICT.equals(bean.getErrCode()) ) {
    	result.put("IS_VERSION_CONFLICT", "Y");
    }
    
    return result;
  }
}
