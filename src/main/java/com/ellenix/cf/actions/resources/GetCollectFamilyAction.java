/*
 * Passes the request map unchanged to the repository manager's collect family query and returns
 * its rows under "RESULT".
 */
package com.ellenix.cf.actions.resources;

import com.ellenix.cf.actions.CFAction;
import com.ellenix.cf.rt.repository.RepositoryManager;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;

import java.util.HashMap;

/**
 * collect family 목록 조회
 */
public class GetCollectFamilyAction extends CFAction {
  public HashMap execute(HashMap inHash) throws Exception {
    HashMap outputHash = new HashMap();
    try {
         // The cast is needed because findCollectFamilyList is called on the concrete
         // RepositoryManager type.
         genOutputHash(outputHash, ((RepositoryManager)CFAppInit.getRepositoryManager()).findCollectFamilyList(inHash), "RESULT");
    } catch (Exception e) {
    	// Failures are logged and rethrown as a front-end message.
    	ExceptionHandler.handleException(e);
        throw new Exception(ExceptionHandler.getErrorMessage4Front(e));
    }
    return outputHash;
  }
}
