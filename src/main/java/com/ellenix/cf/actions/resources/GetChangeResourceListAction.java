/*
 * Returns, under "RESULT", the grid rows that the resource manager finds for an instance and the
 * session user, limited to the resource ids the client sends.
 */
package com.ellenix.cf.actions.resources;

import com.ellenix.cf.actions.CFAction;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;

import java.util.HashMap;
import java.util.List;

import jspeed.base.util.StringHelper;

/**
 * <b>Task Explore에서 resource list 가져온다.</b>
 */
public class GetChangeResourceListAction extends CFAction {
  public static final String RCS_ID = "$Id: $";

  public HashMap execute(HashMap inHash) throws Exception {
    HashMap outputHash = new HashMap();
    HashMap[] retHash = null;
    try {
      String locale = StringHelper.evl(inHash.get("SESS_LANG_TYPE"), "ko-KR");
      // Both values are read with toString, so a missing user or instance id ends in the catch
      // below as a front-end error.
      String userId = inHash.get("SESS_USER_ID").toString();
      String instId = inHash.get("INST_ID").toString();

      // RES_IDS is wrapped, and its first element is the id list.
      List resIdsList =  (List)((List)inHash.get("RES_IDS")).get(0);

      HashMap paramHash = new HashMap();
      paramHash.put("INST_ID", instId);
      paramHash.put("USER_ID", userId);
      // TASK_ID and RESOURCE_TYPE are always sent empty, so only the instance, the user and the id
      // list vary between calls.
      paramHash.put("TASK_ID", "");
      paramHash.put("RESOURCE_TYPE", "");

      genOutputHash(outputHash, CFAppInit.getResourceManager().findResourcesByInstIdNWriterForGrid(paramHash, resIdsList), "RESULT");
     
    } catch (Exception e) {
    	 // Failures are logged and rethrown as a message the front end can show.
    	 ExceptionHandler.handleException(e);
         throw new Exception(ExceptionHandler.getErrorMessage4Front(e));
    }
    return outputHash;
  }

}
