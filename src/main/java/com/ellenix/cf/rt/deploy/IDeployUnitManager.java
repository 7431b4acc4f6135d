package com.ellenix.cf.rt.deploy;

import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

/**
 * 배포 유닛 관리 인터페이스 <br>
 */
public interface IDeployUnitManager {

    /**
     * 복사 대상 배포유닛의 ID와 경로 정보를 inHash 에 설정한다.
     */
    public void getSrcDeployUnitIdNSpath(HashMap inHash) throws Exception;

    /**
     * 조건에 해당하는 배포유닛 목록을 List 형태로 제공. <br>
     */
    public List findDeployUnitListV2(HashMap inHash) throws Exception;

    /**
     * Key 속성에 해당하는 배포유닛 CF_DEPLOY_UNIT 내용을 HashMap 에 저장해 내어줌. <br>
     */
    public HashMap findDeployUnit(HashMap inHash) throws Exception;
    
    /**
     * 배포유닛 CF_DEPLOY_UNIT 레코드 생성. <br>
     * 
     * @return String -- 생성된 row 에 대한 DEPLOY_UNIT_ID <br>
     */
    public String createDeployUnit(HashMap inHash) throws Exception;

    /**
     * 배포유닛의 내용을 입력값으로 업데이트(변경) 처리<br>
     */
    public void modifyDeployUnit(HashMap inHash) throws Exception;

    /**
     * 배포유닛 삭제 처리<br>
     */
    public void deleteDeployUnit(HashMap inHash) throws Exception;

    /**
     * 배포유닛을 복사한다.<br>
     */
    public void copyDeployUnit(HashMap inHash) throws Exception;

    /**
     * 배포 유닛 COPY시 SRC_DEPLOY_UNIT_ID 와 SRC_DEPLOY_FULL_PATH 를 설정하는 함수. <br>
     */
    public void updateSrcDeployUnitIdNPath(CommonDAO dao, HashMap inHash) throws Exception;


    /**
     * 입력받은 buildId 들에 대해 각각의 buildId 가 가지는 SCRIPT FILTER 내용 반환<br>
     * 
     * @return Key=buildId 별 SCRIPT FILTER 내용
     */
    public HashMap getBuildScriptFilterByBuildIds(DBAssistant dba, HashMap inHash) throws Exception;

    /**
     * 입력받은 buildId에 대해 해당 buildId가 가지는 SCRIPT FILTER 내용 반환<br>
     */
    public CacheResultSet getBuildScriptFilterByBuildId(HashMap inHash) throws Exception;

    /**
     * 전달받은 필터 목록으로 SCRIPT FILTER 를 저장한다. <br>
     */
    public void saveBuildScriptFilter(HashMap inHash, List<HashMap> filterList) throws Exception;
    
    
    /**
     * 입력받은 조건에 해당되는 업무장소 필터 조회<br>
     * 
     * @return List(HashMap) 형태의 업무장소 필터 정보를 리턴
     */
    public List findAuditFilterByBizLocId(HashMap inHash) throws Exception;

    /**
     * 전달받은 업무장소 필터 정보로 지정된 bizLocId에 대한 업무장소 필터를 저장<br>
     */
    public void saveAuditFilterByBizLocId(HashMap inHash) throws Exception;

    /**
     * 배포유닛과 해당 배포유닛의 서브 데이터들을 되돌린다.
     */
    public void rollbackDeployUnit(HashMap inHash) throws Exception;
    




}
