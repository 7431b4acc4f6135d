package com.ellenix.cf.actions;

import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.express.util.LocaleHelper;

import java.util.HashMap;

import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.websvc.Action;

/**
 * 1. CF에서 사용하는 Base Action으로 Action클래스는 <br>
 * 이 클래스를 상속 받아야 한다.<br>
 * 2. 추후로 공통으로 추가적으로 구현해야할 사항은 추가되어야 한다.<br>
 */
public abstract class CFAction extends Action {
	private Logger clientLogger = LogService.getInstance().getLogger();
	
	public Logger getCFActionLogger() { 
		return this.clientLogger;
	}
	
	/**
	 * 코드서비스를 이용하여 해당 코드 구분 값에 대한 코드 값을 반환한다.<br>
	 * @param gubun
	 * @param codeValue
	 * @return codeValue에 해당하는 코드 값을 반환
	 */
	public String getCodeValue(String gubun, String codeValue) throws Exception { 
		return CodeServiceUtil.findCode(gubun, codeValue);
	}
	
	public String getLangCD() throws Exception { 
		return LocaleHelper.getLangCD(this.getRequest());
	}
	
	public static String RESULT = "RESULT"; 
	
	public static String SESS_USER_ID = "SESS_USER_ID";
	
	/**
	 * A session counts as valid whenever the SESS_USER_ID key is present. The value is not
	 * checked, so a key mapped to null still passes.
	 */
	public boolean isValidSession(HashMap inHash) { 
		return inHash.containsKey(SESS_USER_ID);
	}
	
	/**
	 * 콘솔에서 액션에 대한 리턴값를 View에서 처리하는 구조로 Hashmap을 생성한다.<br>
	 * 공통적으로 사용된다.<br>
	 * @param dataTable
	 * @param message
	 * @return
	 */
	public HashMap[] getReturnMessage(String dataTable, String message) { 
		// Wraps the single message, keyed by dataTable, in a one-element array. Callers pass this
		// shape on to genOutputHash.
		HashMap[] returnHash = new HashMap[1];
		returnHash[0] = new HashMap();
		returnHash[0].put(dataTable,message);
		return returnHash;
	}
}
