package com.ellenix.cf.rt.biz;

import com.ellenix.cf.rt.biz.loc.BizLocDAO;
import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.resources.ResIdHelper;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.StringUtil;
import com.ellenix.cf.web.services.BizService;
import com.itplus.common.server.user.SessionHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.query.QueryService;
import jspeed.base.util.StringHelper;

/**
 * 업무 관련 매니저 클래스
 *
 */
public class BizManager
{

	public static final String RCS_ID = "$Id: BizManager.java,v 1.25 2019/06/14 02:06:14 devuser Exp $";
	
	private Logger logger = LogService.getInstance().getLogger("out");
	
  /**
   * logger 반환
   *
   * @return Logger logger 정보
   */
  public Logger getLogger() {
    return logger;
  }
  /**
   * 업무이름으로 업무 리스트를 검색한다.
   *
   * @param inHash 업무명
   * @return CacheResultSet 검색된 업무리스트
   * @throws Exception
   */
  public CacheResultSet findBizName(HashMap inHash) throws Exception {
    ResourceDAO resourceDAO = null;
    try {
      resourceDAO = new ResourceDAO();
      return (CacheResultSet)resourceDAO.executeQuery("cf.biz.BizManager.findBizName", inHash);
    } catch(Exception e)
    {
      throw e;
    }finally{
      DBHelper.release(resourceDAO);
    }
  }

  /**
   * 업무리스트 정보를 검색한다.
   *
   * @return CacheResultSet 업무리스트 정보
   * @throws Exception
   */
  public CacheResultSet findBizList() throws Exception {
    ResourceDAO resourceDAO = null;
    try {
      resourceDAO = new ResourceDAO();
      return (CacheResultSet)resourceDAO.executeQuery("cf.biz.BizService.findBizList");
    } catch(Exception e)
    {
      throw e;
    }finally{
      DBHelper.release(resourceDAO);
    }
  }

  /**
   * 트리 노드 정보 중 부모 노드정보를 검색한다.
   *
   * @param inHash   트리 노드정보
   * @return CacheResultSet 검색된 노드의 부모 노드 정보
   * @throws Exception
   */
  public CacheResultSet findBizListByParentNode(HashMap inHash) throws Exception {
    ResourceDAO resourceDAO = null;
    try {
      resourceDAO = new ResourceDAO();
      return findBizListByParentNode(resourceDAO, inHash);
    } catch(Exception e)
    {
      throw e;
    }finally{
      DBHelper.release(resourceDAO);
    }
  }

  /**
   * 트리 노드 정보 중 부모 노드정보를 검색한다.
   *
   * @param commonDAO   DB커넥션 객체
   * @param inHash   트리 노드정보
   * @return CacheResultSet 검색된 노드의 부모 노드 정보
   * @throws Exception
   */
  public CacheResultSet findBizListByParentNode(CommonDAO commonDAO, HashMap inHash) throws Exception {
    return (CacheResultSet)commonDAO.executeQuery("cf.biz.BizService.findBizListByParentNode", inHash);
  }

  /**
   * 그룹과 역할셋을 기준으로 트리 노드 정보 중 부모 노드정보를 검색한다.
   *
   * @param groupIds   그룹 ID 배열
   * @param roleIds   역할 ID 배열
   * @param inHash   트리 노드정보
   * @return CacheResultSet 검색된 노드의 부모 노드 정보
   * @throws Exception
   */
  public CacheResultSet findBizListByParentNodeBySumSet(BigDecimal[] groupIds,
                                                              BigDecimal[] roleIds, HashMap inHash) throws Exception {
      ResourceDAO resourceDAO = null;
      try {
        resourceDAO = new ResourceDAO();
        return findBizListByParentNodeBySumSet(resourceDAO,groupIds,roleIds,inHash);
      } catch(Exception e)
      {
        throw e;
      }finally{
        DBHelper.release(resourceDAO);
      }
  }

  /**
   * 그룹과 역할셋을 기준으로 트리 노드 정보 중 부모 노드정보를 검색한다.
   *
   * @param commonDAO   DB커넥션 객체
   * @param groupIds   그룹 ID 배열
   * @param roleIds   역할 ID 배열
   * @param inHash   트리 노드정보
   * @return CacheResultSet 검색된 노드의 부모 노드 정보
   * @throws Exception
   */
  public CacheResultSet findBizListByParentNodeBySumSet(CommonDAO commonDAO, BigDecimal[] groupIds,
                                                              BigDecimal[] roleIds, HashMap inHash) throws Exception {
      String group_id = ResIdHelper.getCommaResIds(groupIds);
      String role_id = ResIdHelper.getCommaResIds(roleIds);

      String queryKey = "cf.biz.BizService.findBizListByParentNodeBySumSet";
      // These keys are written into the caller's map and stay there after the call, so a reused
      // map carries them into later queries.
      inHash.put("GROUP_IDS", group_id);
      inHash.put("ROLE_IDS", role_id);
      String sql = QueryService.getInstance().getSQL(queryKey, inHash);
      return (CacheResultSet)commonDAO.executeQuery(queryKey, sql, inHash);
  }

  /**
   * 트리 노드 정보 중 부모 노드 수를 검색한다.
   *
   * @param inHash   트리 노드정보
   * @return CacheResultSet 검색된 노드의 부모 노드 정보
   * @throws Exception
   */
  public CacheResultSet findBizCountByParentNode(HashMap inHash) throws Exception {
    ResourceDAO resourceDAO = null;
    try {
      resourceDAO = new ResourceDAO();
      return findBizCountByParentNode(resourceDAO, inHash);
    } catch(Exception e)
    {
      throw e;
    }finally{
      DBHelper.release(resourceDAO);
    }
  }

  /**
   * 트리 노드 정보 중 부모 노드 수를 검색한다.
   *
   * @param commonDAO   DB커넥션 객체
   * @param inHash   트리 노드정보
   * @return CacheResultSet 검색된 노드의 부모 노드 정보
   * @throws Exception
   */
  public CacheResultSet findBizCountByParentNode(CommonDAO commonDAO, HashMap inHash) throws Exception {
    return (CacheResultSet)commonDAO.executeQuery("cf.biz.BizService.findBizCountByParentNode", inHash);
  }

  /**
   * 그룹과 역할셋을 기준으로 트리 노드 정보 중 부모 노드수를 검색한다.
   *
   * @param groupIds   그룹 ID 배열
   * @param roleIds   역할 ID 배열
   * @param inHash   트리 노드정보
   * @return CacheResultSet 검색된 노드의 부모 노드 정보
   * @throws Exception
   */
  public CacheResultSet findBizCountByParentNodeBySumSet(BigDecimal[] groupIds,
                                                              BigDecimal[] roleIds, HashMap inHash) throws Exception {
      ResourceDAO resourceDAO = null;
      try {
        resourceDAO = new ResourceDAO();
        return findBizCountByParentNodeBySumSet(resourceDAO,groupIds,roleIds,inHash);
      } catch(Exception e)
      {
        throw e;
      }finally{
        DBHelper.release(resourceDAO);
      }
  }

  /**
   * 그룹과 역할셋을 기준으로 트리 노드 정보 중 부모 노드수를 검색한다.
   *
   * @param commonDAO     DB커넥션 객체
   * @param groupIds   그룹 ID 배열
   * @param roleIds   역할 ID 배열
   * @param inHash   트리 노드정보
   * @return CacheResultSet 검색된 노드의 부모 노드 정보
   * @throws Exception
   */
  public CacheResultSet findBizCountByParentNodeBySumSet(CommonDAO commonDAO,BigDecimal[] groupIds,
                                                              BigDecimal[] roleIds, HashMap inHash) throws Exception {
      String group_id = ResIdHelper.getCommaResIds(groupIds);
      String role_id = ResIdHelper.getCommaResIds(roleIds);

      String queryKey = "cf.biz.BizService.findBizCountByParentNodeBySumSet";
      // These keys are written into the caller's map and stay there after the call.
      inHash.put("GROUP_IDS", group_id);
      inHash.put("ROLE_IDS", role_id);
      String sql = QueryService.getInstance().getSQL(queryKey, inHash);
      return (CacheResultSet)commonDAO.executeQuery(queryKey, sql, inHash);
  }

        /**
         * 트리리스트를 만들기 위한 리스트를 검색한다.
         *
         * @param inHash   Hash
         * @return CacheResultSet 트리리스트
         * @throws Exception
         */
  public CacheResultSet findBizTreeList(HashMap inHash) throws Exception {
    ResourceDAO resourceDAO = null;
    try {
      resourceDAO = new ResourceDAO();
      return findBizTreeList(resourceDAO, inHash);
    } catch(Exception e)
    {
      throw e;
    }finally{
      DBHelper.release(resourceDAO);
    }
  }
        /**
         * 트리리스트를 만들기 위한 리스트를 검색한다.
         *
         * @param commonDAO   DB커넥션 객체
         * @param inHash   Hash
         * @return CacheResultSet 트리리스트
         * @throws Exception
         */
  public CacheResultSet findBizTreeList(CommonDAO commonDAO, HashMap inHash) throws Exception {
    // This overwrites any PKG_ID or DEL_YN the caller supplied, so callers cannot query other
    // values through this method.
    inHash.put("PKG_ID", "3");
    inHash.put("DEL_YN", "N");
    return (CacheResultSet)commonDAO.executeQuery("cf.biz.BizService.findBizTreeList", inHash);
  }

  /**
   * 업무로케이션 리스트를 검색한다.
   *
   * @param inHash   Hash
   * @return CacheResultSet 업무로케이션 리스트
   * @throws Exception
   */
  public CacheResultSet findBizLocList(HashMap inHash) throws Exception {
    BizLocDAO bizLocDAO = null;
    try {
      bizLocDAO = new BizLocDAO();
      return findBizLocList(bizLocDAO, inHash);
    } catch(Exception e)
    {
      throw e;
    }finally{
      DBHelper.release(bizLocDAO);
    }
  }

  /**
   * 업무로케이션 리스트를 검색한다.
   *
   * @param commonDAO   DB커넥션 객체
   * @param inHash   Hash
   * @return CacheResultSet 업무로케이션 리스트
   * @throws Exception
   */
  public CacheResultSet findBizLocList(CommonDAO commonDAO, HashMap inHash) throws Exception {
    return (CacheResultSet)commonDAO.executeQuery("cf.biz.BizManager.findBizLocList", inHash);
  }

  /**
   * 업무아이디로 업무로케이션 리스트를 검색한다.
   *
   * @param inHash   Hash
   * @return CacheResultSet 업무로케이션 리스트
   * @throws Exception
   */
  public CacheResultSet findBizLocListByBizId(HashMap inHash) throws Exception
  {
    BizLocDAO bizLocDAO = null;
    try {
      bizLocDAO = new BizLocDAO();
      return findBizLocListByBizId(bizLocDAO, inHash);
    } catch (Exception e) {
      throw e;
    } finally {
      DBHelper.release(bizLocDAO);
    }
  }

  public CacheResultSet findBizLocListByBizidnCollectId(CommonDAO dao, HashMap inHash) throws Exception
  {
    return (CacheResultSet)dao.executeQuery("cf.biz.loc.BizLocDAO.findBizLocListByBizidnCollectId", inHash);
  }
  public CacheResultSet findBizLocListByDeployUnitId(HashMap inHash) throws Exception
  {
	  BizLocDAO bizLocDAO = null;
	  try
	  {
		  bizLocDAO = new BizLocDAO();
		  return findBizLocListByDeployUnitId(bizLocDAO, inHash);
	  } catch (Exception e) {
		  throw e;
	  } finally {
		  DBHelper.release(bizLocDAO);
	  }
  }

  /**
   * 업무아이디로 업무로케이션 리스트를 검색한다.
   *
   * @param commonDAO   DB커넥션 객체
   * @param inHash   Hash
   * @return CacheResultSet 업무로케이션 리스트
   * @throws Exception
   */
  public CacheResultSet findBizLocListByBizId(CommonDAO commonDAO, HashMap inHash) throws Exception
  {
    return (CacheResultSet)commonDAO.executeQuery("cf.biz.loc.BizLocDAO.findObjs", inHash);
  }
  public CacheResultSet findBizLocListByDeployUnitId(CommonDAO commonDAO, HashMap inHash) throws Exception
  {
	  return (CacheResultSet)commonDAO.executeQuery("cf.biz.loc.BizLocDAO.findObjsByDeployUnit", inHash);
  }
  /**
   * 업무로케이션 아이디로 업무로케이션 리스트를 검색한다.
   *
   * @param inHash   Hash
   * @return CacheResultSet 업무로케이션 리스트
   * @throws Exception
   */
  public CacheResultSet findBizLocListByBizLocId(HashMap inHash) throws Exception
  {
    BizLocDAO bizLocDAO = null;
    try {
      bizLocDAO = new BizLocDAO();
      return findBizLocListByBizLocId(bizLocDAO, inHash);
    } catch (Exception e) {
      throw e;
    } finally {
      DBHelper.release(bizLocDAO);
    }
  }

  /**
   * 업무로케이션 아이디로 업무로케이션 리스트를 검색한다.
   *
   * @param commonDAO   DB커넥션 객체
   * @param inHash   Hash
   * @return CacheResultSet 업무로케이션 리스트
   * @throws Exception
   */
  public CacheResultSet findBizLocListByBizLocId(CommonDAO commonDAO, HashMap inHash) throws Exception
  {
    return (CacheResultSet)commonDAO.executeQuery("cf.biz.loc.BizLocDAO.findObj", inHash);
  }

  public CacheResultSet findBizLocListByResId(HashMap inHash) throws Exception
  {
    CommonDAO dao = null;
    try {
      dao = new CFCommonDAO();
      return findBizLocListByResId(dao, inHash);
    } catch (Exception e) {
      // The exception is passed to the handler and then rethrown, so the caller still receives it.
      ExceptionHandler.handleException(e);
      throw e;
    } finally {
      DBHelper.release(dao);
    }
  }

	// CHKOUTIN_TARGET_PATH 가 있으면 rs 의 접속 정보 컬럼(TARGET_PATH, CONNECT_TYPE, MACHINE_TYPE, TARGET_IP 등)을 CHKOUTIN_ 값으로 오버라이드하고
	// TARGET_PATH 의 동적유저 path 를 변환
	public CacheResultSet changeChkoutInInfo(CacheResultSet rs, HashMap paramMap) throws Exception {
		// Each column listed here is overwritten from the same name with a "CHKOUTIN_" prefix, so
		// every entry needs a matching CHKOUTIN_ column in the result set. cols[0] must stay
		// TARGET_PATH because the path conversion below reads it by index.
		String[] cols = new String[] { "TARGET_PATH", "CONNECT_TYPE", "MACHINE_TYPE", "TARGET_IP", "TARGET_PORT", "FTP_ID", "FTP_PASSWORD", "CONNECT_NAME"	};

		// Caches converted paths keyed by the raw TARGET_PATH, so rows that share a path convert
		// it only once. The key is read after the override, so it is the CHKOUTIN_ path when one
		// was applied.
		HashMap tempMap = new HashMap();
		for (; rs.next();) {
			// The override is all or nothing: when CHKOUTIN_TARGET_PATH is empty or null, none of
			// the connection columns change, even if other CHKOUTIN_ columns hold values.
			if (!StringHelper.isNull(rs.getString("CHKOUTIN_TARGET_PATH"))) {
				for (String m : cols) {
					rs.setObject(m, rs.getObject("CHKOUTIN_"+m));
				}
			}

			String targetPath = rs.getString(cols[0]);
			// A null result is read as "not cached yet", so a path whose conversion returns null
			// is converted again on every row that carries it.
			if (tempMap.get(targetPath) == null) {
				tempMap.put(targetPath, StringUtil.setDynamicUserPath(rs.getString(cols[0]), paramMap));
			}
			rs.setObject(cols[0], tempMap.get(targetPath));
		}
		// The loop leaves the cursor past the last row. Rewinding here lets the caller iterate the
		// same result set from the start.
		rs.initRow();
		return rs;
	}

  public CacheResultSet findBizLocListByResId(CommonDAO dao, HashMap inHash) throws Exception
  {
    BizLocDAO bizLocDAO = null;
    try {
      // The DAO is built on the caller's DB assistant, so the caller keeps ownership and this
      // method never releases it.
      bizLocDAO = new BizLocDAO(dao.getDBAssistant());
      String queryKey = "cf.biz.loc.BizLocDAO.findBizLocListByResId";
      // CHECK_RES_ID must be a String[]. A missing value makes Arrays.asList throw
      // NullPointerException, and a value of another type throws ClassCastException.
      String[] ids = (String[])inHash.get("CHECK_RES_ID");
      List idList = Arrays.asList(ids);
      String findColumn = "D.SRC_ID";
      inHash.put("RES_IDS_IN", ResIdHelper.getInConditionCommaResIds(idList,findColumn,true));
      StringBuffer buffer = new StringBuffer(QueryService.getInstance().getSQL(queryKey, inHash));
      // The temporary IN clause is used only to build the SQL and is removed so it does not remain
      // in the caller's map as a bind value.
      inHash.remove("RES_IDS_IN");
      return (CacheResultSet)bizLocDAO.executeQuery(queryKey, buffer.toString(), inHash);
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw e;
    }
  }

  /**
   * 업무아이디로 업무에 속한 콜렉트 리스트를 검색한다.
   *
   * @param inHash Hash
   * @return CacheResultSet 콜렉트 리스트
   * @throws Exception
   */
  public CacheResultSet findCollectListByBizId(HashMap inHash) throws Exception {
    ResourceDAO resourceDAO = null;
    try {
      resourceDAO = new ResourceDAO();
      return findCollectListByBizId(resourceDAO, inHash);
    } catch(Exception e)
    {
      throw e;
    }finally{
      DBHelper.release(resourceDAO);
    }
  }

  /**
   * 업무아이디로 업무에 속한 콜렉트 리스트를 검색한다.
   *
   * @param commonDAO   DB커넥션 객체
   * @param inHash Hash
   * @return CacheResultSet 콜렉트 리스트
   * @throws Exception
   */
  public CacheResultSet findCollectListByBizId(CommonDAO commonDAO, HashMap inHash) throws Exception {
    return (CacheResultSet)commonDAO.executeQuery("cf.biz.BizService.findCollectListByBizId", inHash);
  }


  /**
   * 콜렉트아이디로 콜렉트옵션값을 검색한다.
   *
   * @param inHash   콜렉트아이디
   * @return CacheResultSet 옵션값
   * @throws Exception
   */
  public CacheResultSet findCollectOptionByCollectId(HashMap inHash) throws Exception {
    ResourceDAO resourceDAO = null;
    try {
      resourceDAO = new ResourceDAO();
      return findCollectOptionByCollectId(resourceDAO, inHash);
    } catch(Exception e)
    {
      throw e;
    }finally{
      DBHelper.release(resourceDAO);
    }
  }

  /**
   * 콜렉트아이디로 콜렉트옵션값을 검색한다.
   *
   * @param commonDAO   DB커넥션 객체
   * @param inHash   콜렉트아이디
   * @return CacheResultSet 옵션값
   * @throws Exception
   */
  public CacheResultSet findCollectOptionByCollectId(CommonDAO commonDAO, HashMap inHash) throws Exception {
    return (CacheResultSet)commonDAO.executeQuery("cf.biz.BizService.findCollectOptionByCollectId", inHash);
  }

  /**
   * 콜렉트아이디로 콜렉트옵션값을 설정한다.. 내부에서 콜렉트정보를 삭제한후 삽입.
   *
   * @param inHash   콜렉트아이디, 옵션에 대한 정보 등
   * @throws Exception
   */
  public void saveCollectOption(HashMap inHash) throws Exception {
    ResourceDAO resourceDAO = null;
    try {
      resourceDAO = new ResourceDAO();
      //삭제후 업로드 때문에
      resourceDAO.begin();
      resourceDAO.executeUpdate("cf.biz.BizManager.deleteCollectOption", inHash);
      resourceDAO.executeUpdate("cf.biz.BizManager.insertCollectOption", inHash);
      resourceDAO.commit();
    } catch(Exception e)
    {
      // Rolls back any partial delete or insert before the exception is rethrown.
      DBHelper.rollback(resourceDAO);
      throw e;
    }finally{
      DBHelper.release(resourceDAO);
    }
  }

    /**
     * 수집일자, 업무아이디, 소스패스정보로 해당하는 디렉토리 정보를 모두 검색한다.
     *
     * @param inHash   수집일자, 업무아이디, 소스패스정보
     * @return CacheResultSet 디렉토리 정보들
     * @throws Exception
     */
  public CacheResultSet findResourceDirListByCollectIdBizIdSpath(HashMap inHash) throws Exception {
    ResourceDAO resourceDAO = null;
    try {
      resourceDAO = new ResourceDAO();
      return findResourceDirListByCollectIdBizIdSpath(resourceDAO, inHash);
    } catch(Exception e)
    {
      throw e;
    }finally{
      DBHelper.release(resourceDAO);
    }
  }

  /**
   * 수집일자, 업무아이디, 소스패스정보로 해당하는 디렉토리 정보를 모두 검색한다.
   *
   * @param commonDAO     DB커넥션 객체
   * @param inHash   수집일자, 업무아이디, 소스패스정보
   * @return CacheResultSet 디렉토리 정보들
   * @throws Exception
   */
  public CacheResultSet findResourceDirListByCollectIdBizIdSpath(CommonDAO commonDAO, HashMap inHash) throws Exception {
    return (CacheResultSet)commonDAO.executeQuery("cf.biz.BizService.findResourceDirListByCollectIdBizIdSpath", inHash);
  }
  /**
   * 업무와 관련된 콜렉트 정보를 모두 검색한다.
   *
   * @param inHash 검색할 정보들.
   * @return CacheResultSet 콜렉트 정보
   * @throws Exception
   */
  public CacheResultSet findCollectListByBizIdNDynamicParam(HashMap inHash) throws Exception {
    ResourceDAO resourceDAO = null;
    try {
      resourceDAO = new ResourceDAO();
      return findCollectListByBizIdNDynamicParam(resourceDAO, inHash);
    } catch(Exception e)
    {
      throw e;
    }finally{
      DBHelper.release(resourceDAO);
    }
  }

  /**
   * 업무와 관련된 콜렉트 정보를 모두 검색한다.
   *
   * @param commonDAO   DB커넥션 객체
   * @param inHash 검색할 정보들.
   * @return CacheResultSet 콜렉트 정보
   * @throws Exception
   */
  public CacheResultSet findCollectListByBizIdNDynamicParam(CommonDAO commonDAO, HashMap inHash) throws Exception {
    String key = "cf.biz.BizService.findCollectListByBizIdNotArtifact";
    HashMap conditionMap = new HashMap();
    StringBuilder sb = new StringBuilder();

    // The branches are exclusive, so only the first matching flag counts. With both
    // EXCLUDE_PHYSICAL and EXCLUDE_OTHER_SYNC set, only physical collect ids are excluded and the
    // CF_VCS_INFO_MAP filter is not added. EXCLUDE_PHYSICAL alone adds both filters.
    if ( "Y".equals((String)inHash.get("EXCLUDE_PHYSICAL")) && "Y".equals((String)inHash.get("EXCLUDE_OTHER_SYNC"))) {
      sb.append(" AND B.COLLECT_ID NOT IN (SELECT PHYSICAL_COLLECT_ID FROM CF_COLLECT_INFO WHERE PHYSICAL_COLLECT_ID IS NOT NULL)");
    }
    else if ("Y".equals((String)inHash.get("EXCLUDE_PHYSICAL"))) {
      sb.append(" AND B.COLLECT_ID NOT IN (SELECT PHYSICAL_COLLECT_ID FROM CF_COLLECT_INFO WHERE PHYSICAL_COLLECT_ID IS NOT NULL)");
      sb.append(" AND B.COLLECT_ID NOT IN (SELECT COLLECT_ID FROM CF_VCS_INFO_MAP)");
    }

    else if ("Y".equals((String)inHash.get("EXCLUDE_LOGICAL"))) {
       sb.append(" AND B.COLLECT_ID NOT IN (SELECT COLLECT_ID FROM CF_COLLECT_INFO WHERE DSCD='MM')");
    }
    else if( "Y".equals((String)inHash.get("EXCLUDE_OTHER_SYNC"))){
    	sb.append(" AND B.COLLECT_ID NOT IN (SELECT PHYSICAL_COLLECT_ID FROM CF_COLLECT_INFO WHERE PHYSICAL_COLLECT_ID IS NOT NULL)");
       sb.append(" AND B.COLLECT_ID NOT IN (SELECT COLLECT_ID FROM CF_VCS_INFO_MAP)");
    }

    //동기화 트리에서 동기화 콜렉트 리스트
    if (!StringHelper.isNull((String)inHash.get("RESOURCE_COLLECT_IDS"))) {
      // Each id is parsed as a number before it is concatenated into the SQL, so a non-numeric
      // token throws NumberFormatException instead of reaching the query. For example, "12, 7,,3"
      // becomes "12,7,3". If every token is blank, the result is "IN ()".
      sb.append(" AND B.COLLECT_ID IN (" + toNumericIdList((String)inHash.get("RESOURCE_COLLECT_IDS")) + ")");
    }

  	//복제 트리 아티팩트만 또는 소스만 구분
  	String viewMode = (String)inHash.get("VIEW_MODE");
  	if ("ARTIFACT_ONLY".equals(viewMode)) {
  		sb.append(" AND  NVL(B.REP_TYPE_CD,'S')='O' ");
  	}
  	else if ("RESOURCE_ONLY".equals(viewMode)) {
  		sb.append(" AND  NVL(B.REP_TYPE_CD,'S')='S' ");
  	}

  	//배포트리에서는 이관콜렉트 이면서 사용콜렉트가 TRUE 인것만 보여준다.
  	if (!StringHelper.isNull((String)inHash.get("SERVER_EXPORT_YN"))) {
  		// Single quotes are doubled so that the value stays inside the SQL string literal.
  		sb.append(" AND B.SERVER_EXPORT_YN='"+((String)inHash.get("SERVER_EXPORT_YN")).replace("'", "''")+"' ");
  	}

  	// Only the presence of REP_USE_YN matters; any non-empty value filters to USE_YN='Y'.
  	if (!StringHelper.isNull((String)inHash.get("REP_USE_YN"))) {
  		sb.append(" AND B.USE_YN='Y' ");
  	}

    // The filter text is placed only in conditionMap for SQL generation, while inHash still
    // supplies the bind parameters at execution.
    conditionMap.put("DYNA1", sb.toString());
    return (CacheResultSet)commonDAO.executeQuery(key, QueryService.getInstance().getSQL(key, conditionMap), inHash);
  }

  /**
   * 콤마로 구분된 아이디 목록을 숫자 목록으로 변환한다.
   *
   * @param ids 콤마로 구분된 아이디 목록
   * @return String 콤마로 구분된 숫자 목록
   */
  private static String toNumericIdList(String ids) {
    // Blank tokens are skipped and a comma is added only between kept ids, so the output never has
    // leading, trailing or doubled commas. toPlainString keeps exponent forms such as "1E+3" out
    // of the SQL by writing them as "1000".
    StringBuilder list = new StringBuilder();
    for (String token : ids.split(",")) {
      String id = token.trim();
      if (id.length() == 0) {
        continue;
      }
      if (list.length() > 0) {
        list.append(",");
      }
      list.append(new BigDecimal(id).toPlainString());
    }
    return list.toString();
  }

  /**
   * 다중콜렉트 아이디와 시스템타입을 기준으로 하는 업무로케이션 정보를 모두 검색한다.
   *
   * @param inHash 검색할 정보들.
   * @return CacheResultSet 검색된 업무로케이션 정보
   * @throws Exception
   */
  public CacheResultSet findBizLocListByCollectIdNSysType(HashMap inHash) throws Exception
  {
    try
    {
      String queryKey = "cf.biz.loc.BizLocDAO.findBizLocListByCollectIdNSysType";
      return DBHelper.findObjs(queryKey, inHash);
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  public CacheResultSet findModelScriptListByResId(CommonDAO dao, HashMap inHash) throws Exception
  {
    try {
      String queryKey = "cf.biz.loc.BizLocDAO.findModelScriptListByResId";
      // CHECK_RES_ID must be a String[], and null makes Arrays.asList throw NullPointerException.
      String[] ids = (String[])inHash.get("CHECK_RES_ID");
      List idList = Arrays.asList(ids);
      String findColumn = "D.SRC_ID";
      inHash.put("RES_IDS_IN", ResIdHelper.getInConditionCommaResIds(idList,findColumn,true));
      StringBuffer buffer = new StringBuffer(QueryService.getInstance().getSQL(queryKey, inHash));
      // The IN clause is removed after SQL generation so the caller's map is left without it.
      inHash.remove("RES_IDS_IN");
      return (CacheResultSet)dao.executeQuery(queryKey, buffer.toString(), inHash);
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw e;
    }
  }
  /**
   * 편집 권한을 체크
   * @param request
   * @param input BIZ_ID를 가지고 잇는 map
   * @return 편집 권한 여부, true면 권한있음
   */
  public boolean checkEditAuth(HttpServletRequest request, HashMap input) throws Exception
  {
    boolean result = false;
    SessionHelper sessionHelper = new SessionHelper(request.getSession());

    // Super users are granted edit rights without any lookup.
    if(!sessionHelper.isSuperUser()){
      // This is the authority type used when the input gives no AUTH_TP_CD.
      String authTpCd = "3102";     //기본 수행권한
      if(null != input.get("AUTH_TP_CD"))
        authTpCd = (String) input.get("AUTH_TP_CD");

      BizService bizService = BizService.getInstance();
      List bizList = bizService.findAllBizList(sessionHelper.getUserId().toString(), authTpCd);
      HashMap bizMap = null;


      //Session user의 모든 업무를 가져와 원하는 업무를 가지고 있는 지 비교
      int i, size = bizList.size();
      String bizId = null;
      // A BIZ_ID is required. A null value throws NullPointerException, and any non-BigDecimal
      // value is compared through its toString.
      if( input.get("BIZ_ID") instanceof BigDecimal )
        bizId = ((BigDecimal)input.get("BIZ_ID")).toString();
      else
        bizId = input.get("BIZ_ID").toString();

      for( i=0; i<size; ++i){
        bizMap = (HashMap) bizList.get(i);
        // Comparison is by string form, so BigDecimal values with different scales, such as "10"
        // and "10.0", do not match.
        if(bizId.equals(bizMap.get("BIZ_ID").toString())){
          result = true;
          break;
        }
      }
    }
    else
      result = true;

    return result;
  }
}
