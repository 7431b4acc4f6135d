/*
 * Discards resources from an instance and task. The first element of RES_LIST is the list of
 * resource ids. First a request-confirmation rule may refuse the request. Next the ids are mapped
 * with mode M, and then they are discarded through ResourceRunner. Finally the instance's develop
 * list websocket is notified; if that fails, the error is only logged. Any other failure is logged
 * and rethrown with a message for the front end. With an empty list, both runner calls are skipped
 * but the notification still runs.
 */
package com.ellenix.cf.actions.resources;

import com.ellenix.cf.actions.CFAction;
import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.cf.util.WFHelper;
import com.ellenix.cf.web.websocket.DevelopListWebSocket;
import com.ellenix.express.server.helper.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;

import jspeed.base.util.StringHelper;

public class DiscardResourcesToInstanceAction extends CFAction {
	/* (non-Javadoc)
	 * @see com.ellenix.cf.actions.CFAction#execute(java.util.HashMap)
	 */
	@Override
	public HashMap execute(HashMap inHash) throws Exception 
	{
		HashMap outputHash = new HashMap();
		CFCommonDAO dao = null;
		
		try {
			dao = new CFCommonDAO();
			
			String[] bizIds = null;
			String userId	= inHash.get("SESS_USER_ID").toString();
			String locale	= StringHelper.evl(inHash.get("SESS_LANG_TYPE"), ICFConstants.LOCALE); 
			
			String instId = inHash.get("INST_ID").toString();
			String taskId = inHash.get("TASK_ID").toString(); 
			// RES_LIST must be a list whose first element is itself the list of resource ids. A
			// missing key or an empty outer list throws.
			ArrayList resourceResList = (ArrayList) ((ArrayList)inHash.get("RES_LIST")).get(0);
			checkResourceWhenResourceConfY(instId, resourceResList);
			ResourceRunner runner = ResourceRunner.getInstance();
			// 문서 매핑
			if( resourceResList.size() > 0 )
			{
				// The ids must be Strings, or toArray throws ArrayStoreException. bizIds is passed
				// as null.
				String[] resIds = (String[])resourceResList.toArray(new String[resourceResList.size()]);
				runner.mappingCR(instId, taskId, userId, locale, "M", resIds, bizIds, null);
			}
			// discard 처리
			if( resourceResList.size() > 0 )
			{
				String[] resIds = (String[])resourceResList.toArray(new String[resourceResList.size()]);
				runner.discardResources(instId, taskId, userId, locale, resIds);
			}
			try {
				DevelopListWebSocket.handleMessage(instId);
			} catch(Exception e) {
				ExceptionHandler.handleException(e);
			}
		} catch (Exception e) {
			
			ExceptionHandler.handleException(e);
			throw new Exception(ExceptionHandler.getErrorMessage4Front(e));
		} 
		
		return outputHash;
	}
	
	public static final String RCS_ID = "$Id: $";
	/**
	 * Refuses the request only when REQUEST_CONF_YN is set to something other than N (unset counts
	 * as N), the list is not empty and WFHelper.useRequestConf reports true for the instance. The
	 * B236 message uses the default ICFConstants.LOCALE rather than the caller's locale.
	 */
	private void checkResourceWhenResourceConfY(String instId, ArrayList oldResources) throws Exception {
		
		boolean notUseConf = StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "REQUEST_CONF_YN"), "N").equals("N");
		StringHelper.split(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "REQUEST_CONF_EXCEPT_PROC"), ""));
		
		if (oldResources.size() == 0 || notUseConf) {
			return;
		}
		if (WFHelper.useRequestConf(instId)) {
			throw new Exception(MessageHelper.getInstance().getMessage("B236", ICFConstants.LOCALE));
		}
	}
	
	
}
