/*
 * Builds one level of a resource directory tree for JSTreeUtil. Without a collect it returns the
 * collects found for a business id as top-level nodes, each name suffixed with its formatted
 * resource count. With a collect it returns the subfolders under the given path. Both branches
 * mark every returned ID as having children before calling toOneTree. Errors are not thrown; the
 * message goes into the param part of the output.
 */
package com.ellenix.cf.actions.resources;

import com.ellenix.cf.rt.biz.BizManager;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.services.BizService;
import com.ellenix.express.server.actions.ExpressAction;
import com.ellenix.express.util.JSTreeUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

/**
 * Resource Directory Tree 가져오는 Action
 */
public class ResourceDirTreeAction extends ExpressAction {
  public static final String RCS_ID = "$Id: ResourceDirTreeAction.java,v 1.11 2018/07/02 05:09:41 devuser Exp $";

  public HashMap execute(HashMap in) throws Exception {
	
	// tree node ID는 "collectId/path" 형식
    String jsTreeId     = (String)in.get("ID");    
    String bizId        = (String)in.get("BIZ_ID");
    String collectId 	= (String)in.get("COLLECT_ID");
    String sPath 		= (String)in.get("SPATH");
    // Example: ID "C01/src/main" gives collectId "C01" and sPath "/src/main", while ID "C01" gives
    // sPath "". When ID is empty, COLLECT_ID and SPATH come from the request as given.
    if(!StringHelper.isNull(jsTreeId)) {
    	collectId 	= jsTreeId.indexOf("/") > -1 ? jsTreeId.substring(0, jsTreeId.indexOf("/")) : jsTreeId;
    	sPath 		= jsTreeId.replaceFirst(collectId, "");
    } 
    
    String viewMode      = (String)in.get("VIEW_MODE");      
    String artifactSpath = (String)in.get("ARTIFACT_SPATH");      
    
    HashMap inHash  = new HashMap();
    HashMap output  = new HashMap();
    HashMap param   = new HashMap();
    
    inHash.put("VIEW_MODE",      StringHelper.evl(viewMode, ""));
    inHash.put("ARTIFACT_SPATH", StringHelper.evl(artifactSpath, ""));
    
    JSTreeUtil util = new JSTreeUtil();
    try {
    	// collect가 지정되지 않은 경우 collect 목록을 최상위 노드로 구성
    	if(StringHelper.isNull(collectId)) {
    		//use resource permission check
        	String excludePhysical = StringHelper.evl(in.get("EXCLUDE_PHYSICAL"), "N") ;
        	// The exclude flags default to "N" and REP_USE_YN to an empty string before they are
        	// passed to the collect query.
        	String excludeLogical = StringHelper.evl(in.get("EXCLUDE_LOGICAL"), "N");
        	String excludeOtherSync = StringHelper.evl(in.get("EXCLUDE_OTHER_SYNC"), "N");
	    	String repUseYn = StringHelper.evl(in.get("REP_USE_YN"), "");
        	
        	inHash.put("EXCLUDE_PHYSICAL", excludePhysical);	
        	inHash.put("EXCLUDE_LOGICAL", excludeLogical);	
        	inHash.put("EXCLUDE_OTHER_SYNC", excludeOtherSync);
        	inHash.put("RESOURCE_COLLECT_IDS", StringHelper.evl(in.get("RESOURCE_COLLECT_IDS"), ""));
        	inHash.put("BIZ_ID", bizId);
        	inHash.put("REP_USE_YN", repUseYn);
	    	if(in.get("SERVER_EXPORT_YN") != null) {
	    		inHash.put("SERVER_EXPORT_YN", in.get("SERVER_EXPORT_YN"));
	    	}
	    	//BizAuth service loading
	    	CacheResultSet crset = BizService.getInstance().getBizManager().findCollectListByBizIdNDynamicParam(inHash);
	    	// The first pass rewrites NAME in place, e.g. "Core" with SRC_COUNT 12345 becomes
	    	// "Core (12,345)" under a locale that groups digits with commas. initRow rewinds the
	    	// set so the next loop and toOneTree see every row.
	    	while (crset.next()) {
	    		//To show resource count
	    		crset.setObject("NAME", crset.getString("NAME") + " (" + NumberFormat.getInstance().format(crset.getObject("SRC_COUNT")) +")");
	        }
	    	crset.initRow();

	    	// Every returned ID is listed as having children, so each node is shown as expandable
	    	// without checking whether it has subfolders.
	    	CacheResultSet hasChildRs = new CacheResultSet(new String[] {"ID"}, new ArrayList());
        	while (crset.next()) {
	    		hasChildRs.addRow(new Object[] {crset.getObject("ID")});
            }
        	crset.initRow();
	    	genOutputHash(output, util.toOneTree(crset, hasChildRs, "NAME", "ID"));
    	}
    	else {
    		inHash.put("BIZ_ID", bizId);
    		inHash.put("COLLECT_ID", collectId);
        	// With no SPATH, listing starts at the collect root "/".
        	inHash.put("SPATH", StringHelper.evl(sPath, "/")); //spath가 null인 경우가 있음.
	    	//SPATH에 대한 하위 폴더 추출
	    	CacheResultSet crset = new BizManager().findResourceDirListByCollectIdBizIdSpath(inHash);

	    	CacheResultSet hasChildRs  = new CacheResultSet(new String[] {"ID"}, new ArrayList());
        	// As in the top-level branch, every folder is marked as having children and the set is
        	// rewound before toOneTree reads it.
        	while (crset.next()) {
	    		hasChildRs.addRow(new Object[] {crset.getObject("ID")});
            }
        	crset.initRow();
	    	genOutputHash(output, util.toOneTree(crset, hasChildRs, "NAME", "ID"));
    	}
    } catch(Exception ex) {
      // The error message is put in the param section, and output is still returned, so the client
      // gets ERROR_MESSAGE with whatever tree data was built rather than an exception.
      param.put("ERROR_MESSAGE", ExceptionHandler.getErrorMessage4Front(ex));
      ExceptionHandler.handleException(ex);
    }
    
    genParamHash(output, param);
    return output;
  }
}
