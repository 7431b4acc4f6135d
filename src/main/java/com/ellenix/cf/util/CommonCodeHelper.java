package com.ellenix.cf.util;

import com.itplus.common.server.common.CodeHandler;

import java.util.List;

/**
 * 공통코드 조회 헬퍼
 */
public class CommonCodeHelper {
    private static CommonCodeHelper instance = null;

    /**
     * Singleton pattern
     * @return single instance
     */
    public static CommonCodeHelper getInstance() {
        if (instance == null) {
            instance = new CommonCodeHelper();
        }
        return instance;
    }
    /**
     * 부서코드 리스트 반환
     * @param locale LOCALE 정보
     * @return List
     */
    public List getDepTpCdList(String locale) {
        // The group IDs are fixed: "2000" for departments, "2100" for positions and "C100" for web
        // languages.
        return getCCDListByGrpId("2000", locale);
    }
    
    /**
     * 직책코드 리스트 반환
     * @param locale LOCALE 정보
     * @return List
     */
    public List getPositionCdList(String locale) {
    	return getCCDListByGrpId("2100", locale);
    }
    
    /**
     * 웹 지원 언어 코드 리스트 반환
     * @param locale LOCALE 정보
     * @return List
     */
    public List getWebLangCdList(String locale) {
        return getCCDListByGrpId("C100", locale);
    }
    
    /**
     * 공통코드 그룹 ID별 목록
     * @param locale LOCALE 정보
     * @param code 코드 정보 
     * @return List
     */
    public List getCCDListByGrpId(String code, String locale) {
    	// On failure this logs and returns null, so callers must check for null rather than expect
    	// an empty list.
    	try {
	    	return CodeHandler.getInstance().getCodeGroupList(code, locale);
	    } catch(Exception e) {
	    	ExceptionHandler.handleException(e);
	    	return null;
	    }	
    }
}
