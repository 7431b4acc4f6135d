package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.run.RunClassFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.query.DBAssistant;

/**
 * 실제수행 클래스를 Factory로 생성하여 자원 작업을 수행
 * 
 * <pre>
 * 1. 개요 : 실제수행 클래스를 Factory로 생성하여 자원 작업을 수행
 * 2. 처리내용 : 실제수행 클래스를 Factory로 생성하여 자원 작업을 수행
 * </pre>
 */
public class ResourceRunner {
	
	public static final String RCS_ID="$Id: ResourceRunner.java,v 1.38 2019/06/05 06:50:50 devuser Exp $";
	/**
	 * One eagerly built shared instance; the class keeps no fields, so every method works only
	 * through per-call objects from RunClassFactory.
	 */
	private static ResourceRunner singleton = new ResourceRunner();

	public static ResourceRunner getInstance() {
	    return singleton;
	}
	
    /**
     * 변경관리대상 자원을 등록함
     * 
     * @param instId      Instance ID
     * @param taskId      Task ID명
     * @param userId      등록자명 
     * @param chgType     변경유형(M:기존파일수정,N:신규,D:삭제,R:이름변경)
     * @param resIds      Resource ID
     * @param bizIds      적용업무ID
     * @param groupIds    묶음리소스 적용ID
     * @return HashMap[] : 오류발생한 자원에 대한 메시지
     * @exception Exception
     */
    public HashMap[] mappingCR(Object instId, Object taskId, Object userId, String locale, String chgType, String[] resIds, String[] bizIds, String[] groupIds) throws Exception {
        // A fresh run object is built per call, so the message map returned below belongs to this
        // request only.
        MapCRResRun run = RunClassFactory.getInstance().getMapCRResRun(instId, taskId, userId, locale);
        run.run(chgType, resIds, bizIds, groupIds);
        return run.getMsgMap();
    }

    /**
     * 변경관리대상 자원을 등록함 (변경유형 M)
     * 
     * @param instId      Instance ID
     * @param taskId      Task ID명
     * @param userId      등록자명 
     * @param resIds      Resource ID
     * @param bizIds      업무ID
     * @param groupIds    그룹리소스 ID
     * @exception Exception
     */
    public void mappingCR(Object instId, Object taskId, Object userId, String locale, String[] resIds, String[] bizIds, String[] groupIds) throws Exception {
        // Same as the full overload with change type "M", but the per-resource message maps are
        // dropped.
        mappingCR(instId, taskId, userId, locale, "M" , resIds, bizIds, groupIds);
    }

    /**
     * 변경관리대상 자원을 등록함 (resource id로만 등록)
     * 
     * @param dba         DBAssistant
     * @param instId      Instance ID
     * @param taskId      Task ID명
     * @param userId      등록자명 
     * @param chgType     변경유형
     * @param resIds      Resource ID
     * @param bizIds      적용업무명
     * @param authCheck   권한 체크 여부
     * @exception Exception
     */
    public void mappingCR(DBAssistant dba, Object instId, Object taskId, Object userId, String locale, String chgType, String[] resIds, String[] bizIds, boolean authCheck) throws Exception {
    	
        // This overload passes authCheck to the factory; the one above it takes none.
        MapCRResRun run = RunClassFactory.getInstance().getMapCRResRun(instId, taskId, userId, locale, authCheck);
        
        // The DAO wraps the caller's DBAssistant, so the mapping joins the caller's transaction
        // and the caller decides commit or rollback.
        ResourceDAO resourceDAO = new ResourceDAO(dba);

        // Group IDs are always null here; the trailing true is a flag whose meaning lives in
        // MapCRResRun.
        run.run(resourceDAO, chgType, resIds, bizIds, null, true);
    }

    /**
     * 변경관리대상 자원을 등록함 (변경유형 M, 권한 체크)
     * 
     * @param dba         DBAssistant
     * @param instId      Instance ID
     * @param taskId      Task ID명
     * @param userId      등록자명 
     * @param resIds      Resource ID
     * @param bizIds      업무ID
     * @exception Exception
     */
    public void mappingCR(DBAssistant dba, Object instId, Object taskId, Object userId, String locale, String[] resIds, String[] bizIds) throws Exception {
        // authCheck is always true on this path.
        mappingCR(dba, instId, taskId, userId, locale, "M" , resIds, bizIds, true);
    }

    /**
     * 변경영향분석을 위해서 자원을 등록함
     * 
     * @param instId         Instance ID
     * @param taskId         Task ID
     * @param userId         User ID
     * @param paramMap       분석을 위한 parameter Map
     * @exception Exception
     */
    public void mappingImpactCR(Object instId, Object taskId, Object userId, String locale, HashMap paramMap) throws Exception {
        MapCRImpactResRun run = RunClassFactory.getInstance().getMapCRImpactResRun(instId, taskId, userId, locale);
        run.run(paramMap);
    }

    /**
     * DB 에 등록된 변경영향분석을 위하여 등록된 자원을 삭제함
     * 
     * @param instId         Instance ID
     * @param taskId         Task ID
     * @param userId         User ID
     * @param paramMap       분석을 위한 parameter Map
     * @exception Exception
     */
    public void cancelMappingImpactCR(Object instId, Object taskId, Object userId, String locale, HashMap paramMap) throws Exception {
        MapCRImpactResDeleteRun run = RunClassFactory.getInstance().getMapCRImpactResDeleteRun(instId, taskId, userId, locale);
        run.run(paramMap);
    }

    /**
     * 관련리소스 자원을 등록함 : C.R가 등록된 것 중에서 상관관계가 있을 경우에 등록
     * 
     * @param instId      Instance ID
     * @param taskId      Task ID
     * @param userId      User ID
     * @param resIds      Resource ID List
     * @param bizIds      업무ID
     * @param groupIds    그룹리소스 ID
     * @exception Exception
     */
    public void mappingRelativeCR(Object instId, Object taskId, Object userId, String locale, String[] resIds, String[] bizIds, String[] groupIds) throws Exception {
    	
        MapCRRelativeResRun run = RunClassFactory.getInstance().getMapCRRelativeResRun(instId, taskId, userId, locale);
        
        // Change type is fixed to "R" for related resources.
        run.run("R", resIds, bizIds, groupIds);
    }

    /**
     * 변경관리로 등록된 자원을 취소한다.
     * 
     * @param instId      Instance ID
     * @param taskId      Task ID
     * @param userId      User ID
     * @param resIds      Resource ID List
     * @exception Exception
     */
    public HashMap[] cancelMappingCR(Object instId, Object taskId, Object userId, String locale, String[] resIds) throws Exception {
        MapCRResDeleteRun run = RunClassFactory.getInstance().getMapCRResDeleteRun(instId, taskId, userId, locale);
        return run.run(resIds);
    }

    /**
     * 변경관리로 등록된 자원을 주어진 DAO의 transaction 안에서 취소한다.
     * 
     * @param dao             ResourceDAO
     * @param instId          Instance ID
     * @param taskId          Task ID
     * @param userId          User ID
     * @param resIds          Resource ID List
     * @param authCheck       권한 체크 여부
     * @exception Exception
     */
    public HashMap[] cancelMappingCR(ResourceDAO dao, Object instId, Object taskId, Object userId, String locale, String[] resIds, boolean authCheck) throws Exception {
    	
        MapCRResDeleteRun run = RunClassFactory.getInstance().getMapCRResDeleteRun(instId, taskId, userId, locale, authCheck);
        
        // The leading false and the caller's DAO are handed on so the delete runs inside the
        // caller's transaction, matching the method's doc.
        return run.run(false, dao, resIds);
    }

    /**
     * 변경관리로 등록된 자원을 중지 처리한다.
     * 
     * @param dao             ResourceDAO
     * @param instId          Instance ID
     * @param taskId          Task ID
     * @param userId          User ID
     * @param resIds          Resource ID List
     * @param authCheck       권한 체크 여부
     * @exception Exception
     */
    public HashMap[] cancelMappingCRStop(ResourceDAO dao, Object instId, Object taskId, Object userId, String locale, String[] resIds, boolean authCheck) throws Exception {
        MapCRResStopRun run = RunClassFactory.getInstance().getMapCRResStopRun(instId, taskId, userId, locale, authCheck);
        // Same call shape as cancelMappingCR with a DAO, but built as a stop run rather than a
        // delete run.
        return run.run(false, dao, resIds);
    }

    /**
     * 자원을 체크아웃한다.
     * 
     * @param resIds      자원의 ID 목록
     * @param isLock      Lock 유형
     * @return HashMap[]
     * @exception Exception
     */
    public HashMap[] checkOut(Object instId, Object taskId, Object userId, String locale, String[] resIds, String isLock) throws Exception {
        CheckOutRun run = RunClassFactory.getInstance().getCheckOutRun(instId, taskId, userId, locale);
        return run.run(isLock, resIds);
    }

		/**
		 * Sets version type and sequence on the run before run() is called; setting them
		 * afterwards would have no effect on this call.
		 */
		public HashMap[] checkOut(Object instId, Object taskId, Object userId, String locale, 
				String[] resIds, String isLock, String versionType, int versionDescSeq) throws Exception {
						CheckOutRun run = RunClassFactory.getInstance().getCheckOutRun(instId, taskId, userId, locale);
						run.setChkVersionType(versionType);
						run.setVersionDescSeq(versionDescSeq);
						return run.run(isLock, resIds);
		}

    /**
     * 자원을 서버로 체크아웃한다. (Lock 유형 Y)
     * 
     * @param resIds      자원의 ID 목록
     * @return HashMap[]
     * @exception Exception
     */
    public HashMap[] checkOutToServer(Object instId, Object taskId, Object userId, String locale, String[] resIds) throws Exception {
        CheckOutToServerRun run = RunClassFactory.getInstance().getCheckOutToServerRun(instId, taskId, userId, locale);
        // Lock type is always "Y" here.
        return run.run("Y", resIds);
    }

    /**
     * Source의 위치를 원천저장소에서 다른 서버로 이동한다.
     * 
     * @param resIds      자원의 ID 목록
     * @param isLock      Lock 여부
     * @return HashMap[]
     * @exception Exception
     */
    public HashMap[] checkOutToServer(Object instId, Object taskId, Object userId, String locale, String[] resIds, String isLock) throws Exception {
        CheckOutToServerRun run = RunClassFactory.getInstance().getCheckOutToServerRun(instId, taskId, userId, locale);
        return run.run(isLock, resIds);
    }

    /**
     * Source의 위치를 원천저장소에서 다른 서버로 이동한다.
     * 
     * @param resIds        자원의 ID 목록
     * @param isLock        Lock 여부
     * @param isServerCopy  false이면 체크아웃 후 서버 복사를 하지 않음
     * @return HashMap[]
     * @exception Exception
     */
    public HashMap[] checkOutToServer(Object instId, Object taskId, Object userId, String locale, String[] resIds, String isLock, boolean isServerCopy) throws Exception {
        CheckOutToServerRun run = RunClassFactory.getInstance().getCheckOutToServerRun(instId, taskId, userId, locale);
        // The setter is only called for false; for true the run keeps its own default.
        if (!isServerCopy){
            run.setAfterServerCopy(isServerCopy);
        }
        return run.run(isLock, resIds);
    }

    /**
     * 특정버전의 Resource를 Checkout 한다.
     * 
     * @param beans      Resource Bean List
     * @return HashMap[]
     * @exception Exception
     */
    public HashMap[] checkOutVersionToServer(Object instId, Object taskId, Object userId, String locale, ResourceBean[] beans) throws Exception {
        CheckOutVersionToServerRun run = RunClassFactory.getInstance().getCheckOutVersionToServerRun(instId, taskId, userId, locale);
        return run.run(beans);
    }

    /**
     * 리소스DB에 수정사항을 CheckIn 한다.(없으면 신규 등록 처리)
     * 
     * @param collectId          수집 ID 목록
     * @param resPaths           자원 경로 목록
     * @param resNames           자원 이름 목록
     * @param fileByteArrayList  자원별 소스
     * @return ResourceBean[]  Checkin된 자원 목록
     * @exception Exception
     */
    public ResourceBean[] selectCheckOutIn(Object instId, Object taskId, Object userId, String locale, String[] collectId, String[] resPaths, String[] resNames, ArrayList fileByteArrayList) throws Exception {
        SelectCheckOutInRun run = RunClassFactory.getInstance().getSelectCheckOutInRun(instId, taskId, userId, locale);
        // Lock type is fixed to "Y". The run takes names before paths, the reverse of this
        // method's parameter order, so the two are swapped on purpose.
        return run.run("Y", collectId, resNames, resPaths, fileByteArrayList);
    }

    /**
     * 리소스DB에 수정사항을 CheckIn 한다.
     * 
     * @param beans      Resource Bean List
     * @return ResourceBean[]  Checkin된 자원 목록
     * @exception Exception
     */
    public ResourceBean[] selectCheckOutIn(Object instId, Object taskId, Object userId, String locale, ResourceBean[] beans) throws Exception {
        SelectCheckOutInRun run = RunClassFactory.getInstance().getSelectCheckOutInRun(instId, taskId, userId, locale);
        return run.run(beans);
    }

    /**
     * 리소스DB에 Checkin 한다.
     * 
     * @param beans      Resource Bean List
     * @exception Exception
     */
    public void checkIn(Object instId, Object taskId, Object userId, String locale, ResourceBean[] beans) throws Exception {
        CheckInRun run = RunClassFactory.getInstance().getCheckInRun(instId, taskId, userId, locale);
        run.run(beans);
    }

		public void checkInAtServer(Object instId, Object taskId, Object userId, String locale, ResourceBean[] beans) throws Exception {
						CheckInAtServerRun run = RunClassFactory.getInstance().getCheckInAtServerRun(instId, taskId, userId, locale);
						run.run(beans);
		}

		public void checkInAtServer4NotCR(Object instId, Object taskId, Object userId, String locale, ResourceBean[] beans) throws Exception {
						CheckInAtServer4NotCRRun run = RunClassFactory.getInstance().getCheckInAtServer4NotCRRun(instId, taskId, userId, locale);
						run.run(beans);
		} 
		
		public void checkInNewAtServer4NotCR(Object instId, Object taskId, Object userId, String locale, ResourceBean[] beans) throws Exception {
						CheckInNewAtServer4NotCRRun run = RunClassFactory.getInstance().getCheckInNewAtServer4NotCRRun(instId, taskId, userId, locale);
						run.run(beans);
		}
		
		 public void checkIn4NotCR(Object instId, Object taskId, Object userId, String locale, ResourceBean[] beans) throws Exception {
			   CheckIn4NotCRRun run = RunClassFactory.getInstance().getCheckIn4NotCRRun(instId, taskId, userId, locale);
			   run.run(beans);
	    }

    /**
     * 주어진 DAO의 transaction 안에서 리소스DB에 Checkin 한다.
     * 
     * @param dao        ResourceDAO
     * @param beans      Resource Bean List
     * @exception Exception
     */
    public void checkInForReal(ResourceDAO dao, Object instId, Object taskId, Object userId, String locale, ResourceBean[] beans) throws Exception {
        CheckInForRealRun run = RunClassFactory.getInstance().getCheckInForRealRun(instId, taskId, userId, locale);
        // false plus the caller's DAO keeps the check-in inside the caller's transaction, as the
        // doc says.
        run.run(false, dao, beans);
    }

    /**
     * 지정한 자원의 체크아웃을 취소한다.(UnCheck Out)
     * 
     * @param resIds      자원의 ID 목록
     * @return HashMap[]
     * @exception Exception
     */
    public HashMap[] checkInOutCancel(Object instId, Object taskId, Object userId, String locale, String[] resIds) throws Exception {
        CheckOutCancelRun run = RunClassFactory.getInstance().getCheckOutCancelRun(instId, taskId, userId, locale);
        return run.run(resIds);
    }

		/**
		 * Boolean here, not boolean, so a null authCheck may reach the factory.
		 */
		public HashMap[] checkInOutCancel(Object instId, Object taskId, Object userId, String locale, String[] resIds, Boolean authCheck) throws Exception {
				CheckOutCancelRun run = RunClassFactory.getInstance().getCheckOutCancelRun(instId, taskId, userId, locale, authCheck);
				return run.run(resIds);
		}
    
    /**
     * 지정한 자원을 등록한다.(Resource만)
     * 
     * @param resIds         resource id
     * @param versionIds     version
     * @param devVersionIds  개발 version
     * @param uploadDts      업로드 일시
     * @exception Exception
     */
    public void mappingNotCR(Object instId, Object taskId, Object userId, String locale, String[] resIds, String[] versionIds, String[] devVersionIds, String[] uploadDts) throws Exception {
        MapNotCRResRun run = RunClassFactory.getInstance().getMapNotCRResRun(instId, taskId, userId, locale);
        // Change type is always "M".
        run.run("M", resIds, versionIds, devVersionIds, uploadDts);
    }

    /**
     * 특정버전의 자원을 Rollback한다.
     * 
     * @param beans      Resource Bean List
     * @exception Exception
     */
    public void versionRollback(Object instId, Object taskId, Object userId, String locale, ResourceBean[] beans) throws Exception {
        VersionRollbackRun run = RunClassFactory.getInstance().getVersionRollbackRun(instId, taskId, userId, locale);
        run.run(beans);
    }
    
    /**
     * 자원폐기(배포쪽)
     * 
     * @param resIds      Resource ID 목록
     * @return HashMap[]  폐기결과
     * @exception Exception
     */
    public HashMap[] discardResources(Object instId, Object taskId, Object userId, String locale, String[] resIds) throws Exception {
        ResourceDiscardRun run = RunClassFactory.getInstance().getResourceDiscardRun(instId, taskId, userId, locale);
        return run.run(resIds);
    }

    /**
     * 자원을 신규로 등록한다.
     * 
     * @param bean Resource Bean
     * @exception Exception
     */
    public void addResource(ResourceBean bean) throws Exception {
        AddDeleteResource rsc = RunClassFactory.getInstance().getAddDeleteResource();
        rsc.addResource(bean);
    }			

		public void checkInNewAtServer(Object instId, Object taskId, Object userId, String locale, ResourceBean[] beans) throws Exception {
						CheckInNewAtServerRun run = RunClassFactory.getInstance().getCheckInNewAtServerRun(instId, taskId, userId, locale);
						run.run(beans);
		}

    /**
     * ResourceBean ---> HashMap변환함 
     * 
     * @param beans Resource Bean List
     * @return HashMap[] 
     * @exception none
     */
    public HashMap[] toHashMap(ResourceBean[] beans) {
        // Output length always equals input length; a null array throws NullPointerException and a
        // null element throws at its index.
        HashMap[] result = new HashMap[beans.length];
        for (int i = 0; i < beans.length; i++) {
            result[i] = beans[i].toHashMap();
        }
        return result;
    }

    /**
     * ResourceBean ---> ArrayList변환함 
     * 
     * @param beans Resource Bean List
     * @return List 
     * @exception none
     */
    public List toList(ResourceBean[] beans) {
        // Same conversion as toHashMap but returned as a List.
        ArrayList result = new ArrayList();
        for (int i = 0; i < beans.length; i++) {
            result.add(beans[i].toHashMap());
        }
        return result;
    }

    /**
     * ViewSourceRun 객체에서 원본 Source를 가져온다.
     * 
     * @param lastMap
     * @return byte[]
     * @exception Exception
     */
    public byte[] getSource(HashMap lastMap) throws Exception {
        ViewSourceRun run = getViewSourceRun();
        return run.getSource(lastMap);
    }
    
    /**
     * ViewSourceRun Instance를 생성하여 반환함
     * 
     * @return ViewSourceRun
     * @exception Exception
     */
    public ViewSourceRun getViewSourceRun()throws Exception{
        return RunClassFactory.getInstance().getViewSourceRun();
    }

    /**
     * Resource의 메시지를 연결하여 String으로 반환한다.
     * 
     * @param beans Resource List
     * @return String 
     */
    public String extractMsg(ResourceBean[] beans) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < beans.length; i++) {

            // Beans with a null or empty message are skipped. Path and name are joined with no
            // separator, so path "/src/" and name "A.java" give "/src/A.java--msg".
            if (beans[i].getMessage() != null && beans[i].getMessage().length() > 0) {
                sb.append(beans[i].getResPath() + beans[i].getResName() + "--" + beans[i].getMessage() + "\n");
            }
        }
        // Returns "" when no bean has a message.
        return sb.toString();
    }
    
    /**
     * 외부 VCS 커밋 목록의 자원을 매핑한다.
     * 
     * @param resList     커밋 자원 목록
     * @param resIds      Resource ID 목록
     * @exception Exception
     */
    public void mappingResFromCommitList(Object instId, Object taskId, Object userId, String locale, ArrayList resList, String[] resIds) throws Exception {
    	MapExtVCSResRun run = RunClassFactory.getInstance().getMapExtVCSResRun(instId, taskId, userId, locale);
    	run.run(resList, resIds);
    }
    
}
