package com.ellenix.cf.interfaces.portal;

import com.itplus.wf.work.WorkParam;

import java.util.HashMap;

import jspeed.base.query.DBAssistant;
import jspeed.websvc.WSParam;

/**
 * Contract for pushing work events to the portal. The KUBUN constants are the values passed as
 * kubun. Implementations choose which of them they act on.
 */
public interface IPortalInterface  {
	/**
	 * kubun values are compared as plain strings, so changing these literals changes what
	 * implementations receive.
	 */
	public static final String KUBUN_REGET = "reget";
	public static final String KUBUN_DELETE = "delete";
	public static final String KUBUN_APPROVE = "approve";
	public static final String KUBUN_REJECT = "reject";
	public static final String KUBUN_CHG_PARTICIPANT = "chg_participant";

	/** 
	 * 작업삭제 , 반려삭제 발생시 PORTAL에 전송한다.
	 * @param dba DBAssistant
	 * @param kubun IPortalInterface.KUBUN_DELETE,IPortalInterface.KUBUN_REJECT 
	 * @param userCntMap Map{THE_RETRIEVE_COUNT(재조회 회수),THE_REJECT_COUNT(반려 회수),THE_APPROVE_COUNT(승인 회수),THE_USER_COUNT(User수)}
	 * (작업 반려시 사용)
	 * @throws Exception
	 */	
	public void sendData(DBAssistant dba, String kubun, HashMap userCntMap) throws Exception;
	
	/** 
	 * 작업삭제 , 반려삭제 발생시 PORTAL에 전송한다.
	 * @param params WSParam
	 * @param wfRes WorkParam
	 * @param dba DBAssistant
	 * @param kubun IPortalInterface.KUBUN_DELETE,IPortalInterface.KUBUN_REJECT 
	 * @param userCntMap Map{THE_RETRIEVE_COUNT(재조회 회수),THE_REJECT_COUNT(반려 회수),THE_APPROVE_COUNT(승인 회수),THE_USER_COUNT(User수)}
	 * (작업 반려시 사용)
	 * @throws Exception
	 */	
	public void sendData(WSParam params, WorkParam wfRes,DBAssistant dba, String kubun, HashMap userCntMap) throws Exception;
}
