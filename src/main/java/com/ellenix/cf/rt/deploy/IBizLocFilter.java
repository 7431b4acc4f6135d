package com.ellenix.cf.rt.deploy;

import java.util.HashMap;

import jspeed.base.dao.CommonDAO;

/**
 * 이 인터페이스는 BIZ_LOC(업무위치)에서 특정 object 만을 필터링 할 때 사용되는 filter 의 구현위해 사용된다. <br>
 */
public interface IBizLocFilter {

    /**
     * inHash(filterInfoHash), bizLocHash 에 따라 bizLocHash 가 filterInfoHash의 필터 조건에 만족하는지 여부를 확인한다.<br>
     * 만일 필터링 기준을 만족한다면 true를, 아니면 false 를 리턴한다.<br>
     *
     * @param inHash  -필터 정보
     * @param bizLocHash -filtering 대상 object (BIZLOC)
     */
    boolean isMatched(CommonDAO dao, HashMap inHash, HashMap bizLocHash) throws Exception;

}
