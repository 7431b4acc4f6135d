package com.ellenix.cf.rt.resources;

import com.ellenix.cf.rt.resources.run.ResourceBean;

import java.math.BigDecimal;
import java.util.HashMap;

import jspeed.base.dao.CommonDAO;

/**
 * 소스 형상 어댑터 인터페이스 ( Source Management Adaptor)
 */
public interface IResourceAdaptor {
    /**
     * Modified Resource 처리 타입 설정
     * @param modType
     * @throws Exception
     */
    public void setModType(String modType) throws Exception;

    /**
     * Overload that also takes a collect id; the int parameter semantics are defined by
     * implementations.
     */
    public HashMap findLastVersion(CommonDAO dao, String collectId, int type, HashMap inHash) throws Exception;

    /**
     * As the overload above, with an additional mode selector.
     */
    public HashMap findLastVersion(CommonDAO dao, String collectId, int type, HashMap inHash, int mode) throws Exception;

    /**
     * Modified Resource 처리 타입 반환
     * @throws Exception
     */
    public String getModType() throws Exception;

    /**
     * CheckOut 소스 버전 타입 반환
     */
    public String getCheckOutVersionType();
    /**
     * CheckOut 소스 버전 타입 설정
     * @param checkOutVersionType
     */
    public void setCheckOutVersionType(String checkOutVersionType);

    /**
     * 서버 저장소 카피 방식 사용 처리 설정
     * @param serverCopy
     * @throws Exception
     */
    public void setServerCopy(String serverCopy) throws Exception;
    /**
     * 서버 저장소 카피 방식 사용 처리 반환
     * @throws Exception
     */
    public String getServerCopy() throws Exception;

    /**
     * 선택 방식 : CheckIn 이후 체크 아웃 상태 유지 여부
     */
    public String getChkoutAfterCheckin();
    /**
     * 선택 방식 : CheckIn 이후 체크 아웃 상태 유지 여부 설정
     * @param chkoutAfterCheckin
     */
    public void setChkoutAfterCheckin(String chkoutAfterCheckin);
    /**
     * 반출 시 Check Out 체크 아웃
     * @param inHash : 저장소 조회 조건
     * @throws Exception
     */
    public HashMap checkOut(CommonDAO dao, HashMap inHash, boolean force, String viewSelector, int type) throws Exception;
    /**
     * 사원번호 있는 리소스 파일 대장 상태 확인 처리
     * @param dao
     * @param inHash : 저장소 조회 조건
     * @throws Exception
     */
    public HashMap isLock(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * 리소스 파일 대장 잠금 처리 : Logical 조건
     * @param dao
     * @param inHash : 저장소 조회 조건 ( Logical 조건 필요 )
     * @throws Exception
     */
    public int lock(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * 리소스 파일 대장 잠금 해제 처리 : Logical 조건
     * @param dao
     * @param inHash : 저장소 조회 조건 ( Logical 조건 필요)
     * @throws Exception
     */
    public int unlock(CommonDAO dao, HashMap inHash) throws Exception;
    /**
     * 개발 소스 머지 정보를 실제 형상에 모지 처리
     * @param dao
     * @param inHash : 저장소 조회 조건
     * @throws Exception
     */
    public HashMap merge(CommonDAO dao, HashMap inHash) throws Exception;

    /**
    * 리소스 최종 버전 정보 반환 : Phisical 조건
    * @param dao
    * @param inHash : 저장소 조회 조건
    * @throws Exception
    */
    public HashMap findLastVersion(CommonDAO dao, HashMap inHash) throws Exception;

    /**
    * 리소스 최종 버전 정보 반환 : Phisical 조건
    * @param dao
    * @param inHash : 저장소 조회 조건
    * @param type : 1 - cascaded, 0 - non cascaded
    * @throws Exception
    */
    public HashMap findLastVersion(CommonDAO dao, HashMap inHash, int type) throws Exception;

    /**
    * 리소스 버전 정보 목록 반환 : Logical + Phisical, Phisical 조건 위주 적용
    * @param dao
    * @param inHash : 저장소 조회 조건
    * @throws Exception
    */
    public HashMap findVersions(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * 리소스 체크아웃 정보 반환 : Phisical 조건
     * @param dao
     * @param inHash : 저장소 조회 조건 ( Phisical 조건 필요)
     */
    public HashMap findCheckOutVersion(CommonDAO dao, HashMap inHash) throws Exception;



    /**
    * 리소스 버전 정보 반환 : Phisical 조건
    * @param dao
    * @param inHash : 저장소 조회 조건
    * @throws Exception
    */
    public HashMap findVersion(CommonDAO dao, HashMap inHash) throws Exception;

    /**
    * 리소스 버전 정보 반환 : Phisical 조건, logical's parent with above 조건 추가
    * @param dao
    * @param inHash : 저장소 조회 조건
    * @param type : 1 - cascaded, 0 - non cascaded
    * @throws Exception
    */
    public HashMap findVersion(CommonDAO dao, HashMap inHash, int type) throws Exception;

    /**
     * File 충돌 발생시 조치 처리
     * @param dao
     * @param inHash : 충돌 선택항목 조건 포함
     * @throws Exception
     */
    public void resolve(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * 주석 정보 추가 처리
     * @param dao
     * @param inHash
     * @throws Exception
     */
    public HashMap annotation(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * 개발 소스 반출 : Check In
     * @param dao
     * @param inHash : CheckIn 조건
     * @param isLastSource    : merge 처리시 마지막 소스 처리를 위한  flag 값, merge 처리시 마지막 소스에서만 true 값 설정 필요.
     * @throws Exception
     */
    public HashMap checkInForDev(CommonDAO dao, HashMap inHash, boolean isLastSource) throws Exception;

    /**
     * 반입 시 Check In
     * @param dao
     * @param inHash : 저장소 조회 조건
     * @throws Exception
     */
    public HashMap checkInForReal(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * 사원번호 있는 리소스 파일 대장 CheckOut 상태 조회
     * @param dao
     * @param inHash
     * @throws Exception
     */
    public HashMap isCheckOut(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * 리소스 파일 대장 잠금 처리
     * @param dao
     * @param inHash : 저장소 조회 조건
     * @throws Exception
     */
    public HashMap checkOut(CommonDAO dao, HashMap inHash, boolean cascaded) throws Exception;

    /**
     * 리소스 : 최종 버전 정보 테이블 조회
     * @param dao
     * @param inHash
     * @throws Exception
     */
    public HashMap findLastVersionInfo(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * 리소스 : 버젼 정보 테이블 조회
     * @param dao
     * @param inHash
     * @throws Exception
     */
    public HashMap findVersionInfo(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * 리소스 최종 파일 업데이트 처리 - repository 파일과의 비교를 위하여
     * @param inHash : 저장소 조회 조건 - FILE : byte array type
     * @throws Exception
     */
    public void saveLastFile(HashMap inHash) throws Exception;

    /**
     * checkout된 리소스 버전 취소 :
     * @param dao
     * @param inHash
     * @throws Exception
     */
    public HashMap discard(CommonDAO dao, HashMap inHash) throws Exception;

	/**
	 * 소스버전 초기값 생성
	 * @param dao
	 * @param data
	 * @param map
	 * @param bean
	 * @param version
	 * @throws Exception
	 */
	void makeInitialResourceVersion(CommonDAO dao, byte[] data, HashMap map, ResourceBean bean, int version) throws Exception;

	/**
	 * 로직 이동으로 인한 추가 처리
	 * @param dao
	 * @param rs
	 * @param nextVersion
	 * @param keepCheckout
	 * @param newRepoPath
	 * @param oldRepoName
	 * @throws Exception
	 */
	void checkInForReal4RepoChange(CommonDAO dao, HashMap rs,
			int nextVersion, boolean keepCheckout, String newRepoPath,
			String oldRepoName) throws Exception;

	/**
	 * 형상 옵션에 따른 cascaded 처리시 부모의 물리 리소스 중 checkout, lock 처리
	 * @param dao
	 * @param br
	 * @param major
	 * @param minor
	 * @throws Exception
	 */
	void checkOutNLockByOption(CommonDAO dao, ResourceBean br,
			BigDecimal major, BigDecimal minor) throws Exception;

	/**
	 * 버전 다운 - 리빌드(성능개선 소스)시 수행
	 * @param dao
	 * @param inHash
	 * @throws Exception
	 */
	public int deleteVersion(CommonDAO dao, HashMap inHash) throws Exception;

	/**
	 * Callers pair open with release around adaptor use.
	 */
	public void open() throws Exception;
	public void release();

	/**
	 * 기간계 리소스의 서버로 갖고 온 후의 리소스 실제 파일에 대해 가져와야 하는 경우
	 * @param dao
	 * @param queryMap
	 * @throws Exception
	 */
	public byte[] getVersionFile(CommonDAO dao, HashMap queryMap) throws Exception;

	/**
	 * Upper bound for major version numbers, held per adaptor instance.
	 */
	public BigDecimal getMaxMajorVersion() throws Exception;

	public void setMaxMajorVersion(BigDecimal maxMajorVersion) throws Exception;

	/**
	 * Path to strip from version-control paths.
	 */
	public void setVcsRemovePath(String removePath);
	public String getVcsRemovePath();

	/**
	 * Collect id this adaptor instance is bound to.
	 */
	public String getCollectId();
	public void setCollectId(String collectId);
}
