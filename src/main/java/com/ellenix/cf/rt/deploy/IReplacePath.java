package com.ellenix.cf.rt.deploy;

import java.util.HashMap;

/**
 * 배포 관리자가 등록한 배포 경로를 시스템 특성에 따라 변경하기 위한 인터페이스<br>
 */
public interface IReplacePath {

    /**
     * IReplacePath를 구현한 클래스에서, 각 시스템 특성에 따라서 변경된 경로를 리턴한다.<br>
     */
    public String replacePath(String path, HashMap sourceHash) throws Exception;

}
