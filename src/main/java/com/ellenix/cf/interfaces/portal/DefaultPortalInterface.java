package com.ellenix.cf.interfaces.portal;

import com.itplus.wf.work.WorkParam;

import java.util.HashMap;

import jspeed.base.query.DBAssistant;
import jspeed.websvc.WSParam;

/**
 * No-op implementation of IPortalInterface: both sendData overloads do nothing, so delete, reject
 * and the other events are never sent to the portal unless another implementation is used.
 */
public class DefaultPortalInterface implements IPortalInterface {

	/** 
	 * 작업삭제 , 반려삭제 발생시 PORTAL에 전송한다.
	 * @param dba DBAssistant
	 * @param kubun IPortalInterface.KUBUN_DELETE,IPortalInterface.KUBUN_REJECT 
	 * @param userCntMap Map{THE_RETRIEVE_COUNT(재조회 회수),THE_REJECT_COUNT(반려 회수),THE_APPROVE_COUNT(승인 회수),THE_USER_COUNT(User수)}
	 * (작업 반려시 사용)
	 * @throws Exception
	 */	
	public void sendData(DBAssistant dba, String kubun, HashMap userCntMap) throws Exception {			
	}
	
	/** 
	 * 작업삭제 , 반려삭제 발생시 PORTAL에 전송한다.
	 * @param params WSParam
	 * @param workParam WorkParam
	 * @param dba DBAssistant
	 * @param kubun IPortalInterface.KUBUN_DELETE,IPortalInterface.KUBUN_REJECT 
	 * @param userCntMap Map{THE_RETRIEVE_COUNT(재조회 회수),THE_REJECT_COUNT(반려 회수),THE_APPROVE_COUNT(승인 회수),THE_USER_COUNT(User수)}
	 * (작업 반려시 사용)
	 * @throws Exception
	 */	
	public void sendData(WSParam params, WorkParam workParam,DBAssistant dba, String kubun, HashMap userCntMap) throws Exception {			
	}
}
