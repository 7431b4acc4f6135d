/*
 * Maps a list of resource IDs onto a workflow instance and task through ResourceRunner. It then
 * notifies the instance's development-list WebSocket. The mapping is refused by a validation step
 * when the request-confirmation option is on and the instance uses it.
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

public class AddResourcesToInstanceAction extends CFAction {
	/**
	 * RCS ID Keyword
	 */
	public static final String RCS_ID = "$Id: $";

	public HashMap execute(HashMap inHash) throws Exception {
		HashMap outputHash = new HashMap();
		CFCommonDAO dao =  null;
		
		try {
			dao = new CFCommonDAO();
			String[] bizIds = null;
			String userId = inHash.get(SESS_USER_ID).toString();
			String locale = StringHelper.evl(inHash.get("SESS_LANG_TYPE"),ICFConstants.LOCALE);
			String instId = inHash.get("INST_ID").toString();
			String taskId = inHash.get("TASK_ID").toString();
			// RES_LIST is a list whose first element is the list of resource IDs; its entries must
			// be Strings for the array conversion below.
			ArrayList resourceResList = (ArrayList)((ArrayList)inHash.get("RES_LIST")).get(0);
			
			// 요구공정 강제여부에 따라 여기서 한번더 Validation
			checkResourceWhenResourceConfY(instId,resourceResList);
			ResourceRunner runner = ResourceRunner.getInstance();
			
			// An empty list skips the mapping but still sends the notification.
			if(resourceResList.size()>0){
				String[] resIds = (String[])resourceResList.toArray(new String[resourceResList.size()]);
				runner.mappingCR(instId, taskId, userId, locale, "M", resIds, bizIds, null);
			}
			
			//Websocket noti
			try {
				DevelopListWebSocket.handleMessage(instId);
			}catch(Exception e2) {
				ExceptionHandler.handleException(e2);
			}
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			// The original exception is replaced by one carrying only the front-end message text.
			throw new Exception(ExceptionHandler.getErrorMessage4Front(e));
		}
		return outputHash;
	}
	
	/**
	 * Throws message B236 only when three things hold: the list is non-empty, the REQUEST_CONF_YN
	 * code is not "N", and WFHelper.useRequestConf is true for the instance. A missing
	 * REQUEST_CONF_YN code counts as "N".
	 */
	private void checkResourceWhenResourceConfY(String instId,ArrayList oldResources) throws Exception{
		boolean notUseConf = (StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "REQUEST_CONF_YN"), "N").equals("N"));
		
		String[] exceptProcList = StringHelper.split(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "REQUEST_CONF_EXCEPT_PROC"), ""));
		if(oldResources.size()!=0 && !notUseConf){
			if(WFHelper.useRequestConf(instId)){
				throw new Exception(MessageHelper.getInstance().getMessage("B236",ICFConstants.LOCALE));
			}
		}
	}
}
