package com.ellenix.cf.rt.deploy;

import java.util.HashMap;
import java.util.List;

/**
 * 배포할 파일 목록을 가공하기 위한 인터페이스<br>
 */
public interface IGetObjectList {
    
    /** 
     * 배포할 파일의 목록에 대한 처리수행.<br>
     * 목록의 이동, 추가, 삭제를 이 함수내에서 처리한다<br>
     */
    public List getObjectList(List listIn, HashMap inHash) throws Exception;
    
}
