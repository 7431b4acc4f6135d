package com.ellenix.cf.rt.deploy;

import java.util.HashMap;

import jspeed.base.dao.CommonDAO;

/**
 * 배포 경로 중에 동적으로 변할 수 있는 경로상 파라미터의 값을 얻기 위한 것.<br>
 */
public interface IDynaParam {

    /**
     * 배포경로 중 치환할 값을 리턴<br>
     * 
     * @param dao 각 인터페이스 구현체에서 사용되는 CommonDAO 객체<br>
     * @param objHash 업무코드단에서 필요한 파라미터
     */
    public String getParam(CommonDAO dao, HashMap objHash) throws Exception;

}
