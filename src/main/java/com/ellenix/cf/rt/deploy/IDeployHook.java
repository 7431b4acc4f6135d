package com.ellenix.cf.rt.deploy;

import java.util.HashMap;

import jspeed.base.dao.CommonDAO;

/**
 * 배포 프로세스 중에 업무코드단의 배포처리가 필요할 경우 배포시점의 Hook로 이 인터페이스를 구현함.<br>
 * 배포작업 대상을 판정하고 실제 처리시 필요한 처리를 부여하는 두가지 메소드를 정의하고 있음.
 */
public interface IDeployHook {

    /**
     * 배포대상일 경우 true, 그렇지 않을경우 false 를 응답해 준다.
     *
     * @param sourceHash DeploySourceObj
     */
    public boolean isTarget(CommonDAO dao, HashMap sourceHash) throws Exception;

    /**
     * 실제 배포 처리내역을 부여한다. <br>
     *
     * @param sourceHash DeploySourceObj
     */
    public HashMap executeHook(CommonDAO dao, HashMap sourceHash) throws Exception;

}
