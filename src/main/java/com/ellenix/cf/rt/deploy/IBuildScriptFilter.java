package com.ellenix.cf.rt.deploy;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;

/**
 * 배포 대상 소스 중에서 필요한 소스만 선택하기 위한 Filtering 인터페이스.<br>
 */
public interface IBuildScriptFilter {

    /**
     * 전달받은 배포 대상 중에서 필요한 배포 대상만을 리턴한다.<br>
     */
    public CacheResultSet getFilteredSources(CommonDAO dao, CacheResultSet result) throws Exception;

}
