package com.ellenix.cf.rt.resources;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;
import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.express.server.dao.MCommonDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;

/**
 * 소스 정보를 관리하는 DAO
 *
 */
public class ResourceDAO extends AbstractCFCommonDAO {
	

    public static final String RCS_ID="$Id: ResourceDAO.java,v 1.29 2019/03/15 05:56:40 devuser Exp $";

    

    public ResourceDAO() throws Exception {
        super();
    }

    

    public ResourceDAO(DBAssistant assistant) throws Exception {
        super(assistant);
    }
    

    /**
     * 선택된 Resource Id 중 쓰기 권한이 없는 소스 목록을 조회하는 함수.
     * @param param 조회 조건.
     * @param checkResId CheckOut을 위해 선택된 Resource Id.
     * @return 쓰기 권한이 없는 소스 rs.
     * @throws Exception
     */
    public CacheResultSet findNotWritableResourceList(HashMap param, String[] checkResId) throws Exception {

        String queryKey = "cf.resources.ResourceDAO.findNotWritableResourceList";
        // The selected ids go to the helper as RES_IDS and are bound into the query, which runs on
        // this DAO's connection.
        return ResIdHelper.getMQueryCommaIds(new MCommonDAO(getQueryHelper().getConnection()), queryKey, param, checkResId, "RES_IDS");
    }
    
    /**
     * 쓰기 권한이 없는 소스 저장소(collect id)를 조회하는 함수.
     * @param param 조회 조건.
     * @return 쓰기 권한이 없는 collect id rs.
     * @throws Exception
     */
    public CacheResultSet findNotWritableCollectId(HashMap param) throws Exception {
        MCommonDAO dao = new MCommonDAO(getQueryHelper().getConnection());
        return dao.executeQuery("cf.resources.ResourceDAO.findNotWritableCollectId", param);
    } 
    
    /**
     * 저장소 디렉토리 권한 필터 정보를 추출하는 함수.
     *  - "COLLECT_ID_FILTER_CODE" 키에 필터 문자열 목록, "COLLECT_ID_EXIST" 키에 "Y"를 담는다.
     * @param param 조회 조건.
     * @param checkResId 선택된 Resource Id.
     * @return 필터 정보 Map.
     * @throws Exception
     */
    public HashMap findRepDirAuthFilterList(HashMap param, String[] checkResId) throws Exception {

        MCommonDAO dao = new MCommonDAO(getQueryHelper().getConnection());
        CacheResultSet rs = dao.executeQuery("cf.resources.ResourceDAO.findRepDirAuthFilter", param);
        HashMap filterMap = new HashMap();
        String key = "";
        // Filter strings are grouped per COLLECT_ID + "_" + FILTER_CODE only for rows with IS_MY
        // "Y", e.g. key "C1_F01" lists its FILTER_STRINGs. Every row marks COLLECT_ID + "_EXIST"
        // as "Y" whatever its IS_MY value.
        while(rs.next()) {
            
            if("Y".equals(rs.getString("IS_MY"))) {
                key = rs.getString("COLLECT_ID") + "_" + rs.getString("FILTER_CODE");
                if(filterMap.get(key) == null) {
                    filterMap.put(key, new ArrayList());
                }                
                ArrayList list = (ArrayList)filterMap.get(key);
                list.add(rs.getString("FILTER_STRING"));
            }
            
            key = rs.getString("COLLECT_ID") + "_EXIST";
            if(filterMap.get(key) == null) {
                filterMap.put(key, "Y");
            }
        }
        return filterMap;
    } 
    
    public CacheResultSet findCollectIdListBySrcIds(HashMap param, String[] checkResId) throws Exception {
        // An existing RES_IDS value in param takes priority over checkResId, and param is changed
        // in place.
        if(param.get("RES_IDS") == null)
            param.put("RES_IDS", Arrays.asList(checkResId));
        
        MCommonDAO dao = new MCommonDAO(getQueryHelper().getConnection());
        return dao.executeQuery("cf.resources.ResourceDAO.findCollectIdListBySrcIds", param);
    } 
    
    public int updateCheckInDtByInstId(HashMap param, String[] preClosingResIds) throws Exception {

        String queryKey = "cf.resources.ResourceDAO.unLockByInstId";
        
        HashMap dynaMap = new HashMap();
        // An empty string is the default so the dynamic SQL still resolves when no ids are given,
        // and no id condition is added.
        dynaMap.put("PRE_CLOSING_RES_IDS", "");
        if ( preClosingResIds != null ) {
            StringBuffer condition = new StringBuffer();
            // The id list becomes an IN condition on RES_ID that is spliced into the SQL text, not
            // bound.
            condition.append(ResIdHelper.getInConditionCommaResIds(Arrays.asList(preClosingResIds), "RES_ID", true));
            
            dynaMap.put("PRE_CLOSING_RES_IDS", condition.toString());
            
        }
        
        String sql = QueryService.getInstance().getSQL(queryKey, dynaMap);
        return executeUpdate(queryKey, sql, param);
    }

    

    /**
     * 인스턴스의 체크아웃된 Resource lock를 unlock 하는 함수.
     * @param param 사용자 및 인스턴스 조건.
     * @param preClosingResIds 처리 대상 Resource Id.
     * @return unlock 처리된 resource count.
     * @throws Exception
     */
    public int unLockByInstId(HashMap param, String[] preClosingResIds) throws Exception {

         // Passing a null lock type means no LOCK_TYPE is added to param.
         return unLockByInstIdNLockType(param, preClosingResIds, null);
    }

    

    /**
     * 인스턴스의 체크아웃된 Resource lock를 lock 유형 기준으로 unlock 하는 함수.
     * @param param 사용자 및 인스턴스 조건.
     * @param preClosingResIds 처리 대상 Resource Id.
     * @param lockType lock 유형(null이면 조건에 추가하지 않음).
     * @return unlock 처리된 resource count.
     * @throws Exception
     */
    public int unLockByInstIdNLockType(HashMap param, String[] preClosingResIds, String lockType) throws Exception {

        String queryKey = "cf.resources.ResourceDAO.lock.unLockByInstId";
        
        HashMap dynaMap = new HashMap();
        dynaMap.put("PRE_CLOSING_RES_IDS", "");
        if ( preClosingResIds != null ) {
            StringBuffer condition = new StringBuffer();
            condition.append(ResIdHelper.getInConditionCommaResIds(Arrays.asList(preClosingResIds), "RES_ID", true));
            
            dynaMap.put("PRE_CLOSING_RES_IDS", condition.toString());
        }
        
        if (lockType != null)
            param.put("LOCK_TYPE", lockType);
        
        String sql = QueryService.getInstance().getSQL(queryKey, dynaMap);
        return executeUpdate(queryKey, sql, param);
    }


    public int discardByInstId(HashMap param) throws Exception {

        // The query key says "resoruces", as several keys here do; it must match the registered
        // key exactly.
        return executeUpdate("cf.resoruces.ResourceDAO.deleteByInstId", param);
    }

    

    /**
     * 인스턴스에 lock 처리된 산출물 정보를 조회하는 함수.
     * @param param 인스턴스 조건.
     * @param preClosingResIds 처리 대상 Resource Id.
     * @return lock 처리된 산출물 rs.
     * @throws Exception
     */
    public CacheResultSet findArtifactResourcesForRealCheckInByInstId(HashMap param, String[] preClosingResIds) throws Exception {

        String queryKey = "cf.resources.ResourceDAO.findArtifactResourcesForRealCheckInByInstId";
        
        HashMap dynaMap = new HashMap();
        dynaMap.put("PRE_CLOSING_RES_IDS", "");
        if ( preClosingResIds != null ) {
            StringBuffer condition = new StringBuffer();
            // The condition uses the "A." alias because the query joins tables.
            condition.append(ResIdHelper.getInConditionCommaResIds(Arrays.asList(preClosingResIds), "A.RES_ID", true));
            
            dynaMap.put("PRE_CLOSING_RES_IDS", condition.toString());
        }
        
        String sql = QueryService.getInstance().getSQL(queryKey, dynaMap);
        return executeQuery(queryKey, sql, param);
    }

    /**
     * 인스턴스에서 실제 배포된 소스 정보를 조회하는 함수.
     * @param param 인스턴스 조건.
     * @param preClosingResIds 처리 대상 Resource Id.
     * @return 배포된 소스 rs.
     * @throws Exception
     */
    public CacheResultSet findRealDeployedResourcesByInstId(HashMap param, String[] preClosingResIds) throws Exception {

        String queryKey = "cf.resources.ResourceDAO.findRealDeployedResourcesByInstId"; 
        
        HashMap dynaMap = new HashMap();
        dynaMap.put("PRE_CLOSING_RES_IDS", "");
        if ( preClosingResIds != null ) {
            StringBuffer condition = new StringBuffer();
            condition.append(ResIdHelper.getInConditionCommaResIds(Arrays.asList(preClosingResIds), "A.RES_ID", true));
            dynaMap.put("PRE_CLOSING_RES_IDS", condition.toString());
        }
        
        String sql = QueryService.getInstance().getSQL(queryKey, dynaMap);
        return executeQuery(queryKey, sql, param);
    }

    

    @Override
    public CacheResultSet findObj(HashMap inHash) throws Exception {
    	return executeQuery("cf.resoruces.ResourceDAO.findObj", inHash);
    }

    

    @Override
    public CacheResultSet findObjs(HashMap inHash) throws Exception {
    	return executeQuery("cf.resoruces.ResourceDAO.findObjs", inHash);
    }

    

    public CacheResultSet findObjsByCollectId(HashMap inHash) throws Exception {
    	return executeQuery("cf.resources.ResourceDAO.findObjsByCollectId", inHash); 
    }
    
    

    public CacheResultSet findObjsByCollectIdWithLockInfo(HashMap inHash) throws Exception {
        return executeQuery("cf.resources.ResourceDAO.findObjsByCollectIdWithLockInfo", inHash); 
    }
    
    

    public CacheResultSet findByPrjPath(HashMap inHash) throws Exception {
        return executeQuery("cf.resources.ResourceDAO.findByPrjPath", inHash); 
    }

    

    /**
     * 선택 사용자 및 인스턴스를 기준으로 수정된 모든 정보 추출.
     * @param inHash 사용자 및 인스턴스 조건.
     * @return 수정된 resource rs
     * @throws Exception
     */
    public CacheResultSet findObjsByInstIdnUserId(HashMap inHash) throws Exception {

    	return executeQuery("cf.resources.ResourceDAO.findObjsByInstIdnUserId", inHash);
    }

    

    public CacheResultSet findByInstId(HashMap inHash) throws Exception {

    	return executeQuery("cf.resources.ResourceDAO.findByInstId", inHash);
    }

    /**
     * 소스 정보 생성.
     * @param inHash 생성할 resource data.
     * @return 생성된 소스 count.
     * @throws Exception
     */
    @Override
    public int insert(HashMap inHash) throws Exception {
    	return executeUpdate("cf.resoruces.ResourceDAO.insert", inHash);
    }

    

    /**
     * 소스 업무 매핑 정보 생성.
     * @param inHash 생성할 매핑 data.
     * @return 생성된 count.
     * @throws Exception
     */
    public int insertBizMap(HashMap inHash) throws Exception {
        return executeUpdate("cf.resoruces.ResourceDAO.insertBizMap", inHash);
    }

    /**
     * 소스 정보 업데이트
     * @param inHash 업데이트될 resource data.
     * @return 업데이트된 소스 count.
     * @throws Exception
     */
    @Override
    public int update(HashMap inHash) throws Exception {
    	return executeUpdate("cf.resoruces.ResourceDAO.update", inHash);
    }

    

    /**
     * 소스  정보 삭제
     * @param inHash 삭제될 resource data.
     * @return 삭제된 소스 count.
     * @throws Exception
     */
    @Override
    public int delete(HashMap inHash) throws Exception {
    	return executeUpdate("cf.resoruces.ResourceDAO.delete", inHash);
    }

    

    /**
     * 체크아웃 리스트 확인(다른사람이 체크아웃 했는지 여부 확인)
     * @param inHash 조회 조건.
     * @return 체크아웃 목록 rs.
     * @throws Exception  
     */
    public CacheResultSet getCheckOutList(HashMap inHash) throws Exception {
     	// The result set is passed through the field cipher helper before it is returned.
     	return CFFieldCipherHelper.getCacheResultSet(executeQuery("cf.resources.ResourceDAO.getCheckOutList", inHash));
    }

    

    /**
     * Resource 정보를 체크인 하는 쿼리를 실행한다.
     * @param inHash 체크인 Resource 정보.
     * @return 업데이트된 count.
     * @throws Exception
     */
    public int updateCheckInResourceToInstance(HashMap inHash) throws Exception {
    	return executeUpdate("cf.resources.ResourceManager.updateCheckInResourceToInstance", inHash);
    }

    

    /**
     * ID 최대값 추출
     * @return 조회된 RES_ID, 없으면 -1.
     * @throws Exception
     */
    public int getNewSrcId() throws Exception {
        // Returns -1 when the query gives no row; callers must handle that value.
        CacheResultSet crs = executeQuery("cf.resource.getMaxId");
        int srcId = -1;
        if (crs.next()) {
            srcId = crs.getInt("RES_ID");
        }
    	return srcId;
    }

    

    /**형상 필터링 여부 조회.
     * @param inHash
     * @return
     * @throws Exception
     */
    public CacheResultSet findCMCollectFilter(HashMap inHash) throws Exception {
        return executeQuery("cf.resources.ResourceDAO.findCMCollectFilter", inHash);
    }
    
    

    /**
     * 형상관리 auth filter 조회
     * @param inHash
     * @return
     * @throws Exception
     */
    public CacheResultSet findCMBizFilter(HashMap inHash) throws Exception {
        return executeQuery("cf.resources.ResourceDAO.findCMBizFilter", inHash);
    }

	/**
	 * 입력 리소스를 자식으로 가지는  부모 리소스 정보를 반환한다.
	 * 
	 * @param 	checkResId 부모리소스가 맵핑된 자식 리소스
	 * @param	mapType 관계맵핑 타입
	 * @return	CacheResultSet 맵핑된 부모 리소스들
	 * @throws	Exception
	 */
	public CacheResultSet findParentResource(String[] checkResId, String mapType) throws Exception {
	    
	    String queryKey = "cf.resources.ResourceDAO.findParentResource";
        return ResIdHelper.getQueryCommaIds(this, queryKey, checkResId, "RES_IDS", "SRC_ID", new Object[]{mapType}, null);
	}

	/**
	 * 입력 리소스와 관계 맵핑된 리소스 정보를 반환한다.
	 * 
	 * @param 	checkResId 조회 대상 리소스
	 * @param	mapType 관계맵핑 타입
	 * @return	CacheResultSet 맵핑된 리소스들
	 * @throws	Exception
	 */
	public CacheResultSet findChildParentResources(String[] checkResId, String mapType) throws Exception {
	    
	    String queryKey = "cf.resources.ResourceDAO.findChildParentResources";
        return ResIdHelper.getQueryCommaIds(this, queryKey, checkResId, "RES_IDS", "A.SRC_ID", new Object[]{mapType}, null);
	}	
        

    /**
     * 입력 리소스가 부모로 추가한 자식  리소스 정보를 반환한다.
     * 
     * @param   checkResId 자식 리소스가 맵핑된 부모 리소스
     * @param   mapType 관계맵핑 타입
     * @return  CacheResultSet 부모 리소스가 추가한 자식 리소스 RS
     * @throws	Exception
     */
	public CacheResultSet findChildResource(String[] checkResId, String mapType) throws Exception {
	    
	    String queryKey = "cf.resources.ResourceDAO.findChildResource";
        return ResIdHelper.getQueryCommaIds(this, queryKey, checkResId, "RES_IDS", "MAP_SRC_ID", new Object[]{mapType}, null);
        
	}      

	

	/**
	 * 관계 정보 저장 
	 * 
	 * @param 	param 관계 정보
	 * @return	int 업데이트된 카운트
	 * @throws	Exception
	 */
	public int addRelatedResMap(HashMap param) throws Exception {
		return executeUpdate("cf.resources.ResourceManager.addRelatedResMap", param);
	}

	

	/**
	 * 지정된 source ID를 부모로 갖는 관계 정보 제거 
	 * 
	 * @param 	param 조건
	 * @return	int 업데이트된 카운트
	 * @throws	Exception
	 */
	public int deleteRelatedResMapBySrc(HashMap param) throws Exception {
		return executeUpdate("cf.resources.ResourceManager.deleteRelatedResMapBySrcId", param);
	}	    

	

	/**
	 * 지정된 리소스 ID를 자식으로 갖는 관계 정보 제거 
	 * 
	 * @param 	param 조건
	 * @return	int 업데이트된 카운트 
	 * @throws	Exception
	 */
	public int deleteRelatedResMapByMapSrc(HashMap param) throws Exception {
		return executeUpdate("cf.resources.ResourceManager.deleteRelatedResMapByMapSrcId", param);
	} 
	

	

	/**
	 * 인스턴스 ID 업데이트 
	 * 배치 처리
	 * @param 	inHash 업데이트 정보
	 * @param 	size 배치 크기
	 * @throws	Exception
	 */
	public void updateInstId(HashMap inHash, int size) throws Exception {
    	// Rows are added to a batch of the given size under a DevVersionDAO query key.
    	addBatch("cf.resoruces.DevVersionDAO.updatInstId", inHash, size);
    }
	
	
	

	public CacheResultSet findArtifactResourceMapCount(String[] resId) throws Exception { 

        StringBuffer condition = new StringBuffer();
        // resId must not be null, since Arrays.asList would throw; the condition goes into the SQL
        // text and the query runs with no bind values.
        condition.append(ResIdHelper.getInConditionCommaResIds(Arrays.asList(resId), "A.SRC_ID", true));
        
        HashMap dynaMap = new HashMap();
        dynaMap.put("RES_IDS", condition.toString());
        
        String sql = QueryService.getInstance().getSQL("cf.resources.ResourceDAO.findArtifactResourceMapCount", dynaMap);
        
        return executeQuery("cf.resources.ResourceDAO.findArtifactResourceMapCount", sql, new Object[0] ); 
    }
}
