package com.ellenix.cf.rt.resources.conf;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;
import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.cf.util.DBHelper;

import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

/**
 * 
 * 리소스 체크아웃/체크인 요청 관련 DB CRUD를 실행하는 DAO
 * 
 *
 */
public class CheckOutInReqDAO extends AbstractCFCommonDAO {

	/**
	 * 메소드 설명 : default 생성자
	 * 
	 * @throws Exception
	 */
	public CheckOutInReqDAO() throws Exception {
		super();
	}

	/**
	 * 메소드 설명 : DBAssistant를 입력받는 생성자
	 * 
	 * @param dba
	 * @throws Exception
	 */
	public CheckOutInReqDAO(DBAssistant dba) throws Exception {
		super(dba);
	}


	/**
	 * 체크아웃/체크인 요청 목록 리스트 가져오는 method
	 * 
	 * @param inputHash
	 * @return
	 * @throws Exception
	 */
	public List getChkOutInReqList(HashMap inputHash) throws Exception {
		List resultList = null;

		try {
			String queryKey = "com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.getChkOutInReqList";

			// Result rows pass through CFFieldCipherHelper before list conversion, as the other
			// list queries here except getReqMapList do; a new list query on the same columns
			// should follow the same path.
			resultList = DBHelper.cacheResultSet2List(CFFieldCipherHelper.getCacheResultSet(executeQuery(queryKey, inputHash)));
		} catch (Exception e) {
			throw e;
		}

		return resultList;
	}
	

	/**
	 * 체크아웃/체크인 요청에 포함한 리소스 목록 리스트 가져오는 method
	 * 
	 * @param inputHash
	 * @return
	 * @throws Exception
	 */
	public List getReqMapList(HashMap inputHash) throws Exception {
		List resultList = null;
		try {
			String queryKey = "com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.getReqMapList";
			// Rows go straight to a list with no cipher pass, so callers get the columns exactly
			// as the query returns them.
			resultList = DBHelper.cacheResultSet2List(executeQuery(queryKey,
					inputHash));
		} catch (Exception e) {
			throw e;
		}
		
		return resultList;
	}
	
	
	/**
	 * REQ_ID 값으로 체크아웃/체크인 요청 HashMap 가져오는 method
	 * 
	 * @param inputHash
	 * @return
	 * @throws Exception
	 */
	public HashMap getReq(HashMap inputHash) throws Exception {
		HashMap map = null;
		try {
			String queryKey = "com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.getReq";

			// Converts the result to a single HashMap; callers in CheckOutInReqMgr read STATUS,
			// REQ_TYPE and INST_ID from it directly, so the query must return at least one row for
			// a valid REQ_ID.
			map = DBHelper.cacheResultSet2HashMap(executeQuery(queryKey,
					inputHash));
		} catch (Exception e) {
			throw e;
		} 

		return map;
	}

	
	/**
	 * REQ_ID를 seq로 생성하는 method
	 * 
	 * @return
	 * @throws Exception
	 */
	public String makeReqId() throws Exception {
		String reqId = null;
		CacheResultSet crset = null;
		try {
			// An empty parameter map is passed because the query takes no inputs.
			crset = executeQuery(
					"com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.makeReqId",
					new HashMap());
			// Only the first row is read; with no row the method returns null, which callers turn
			// into a "Fail to get REQ_ID" error.
			if (crset.next())
				reqId = crset.getString("REQ_ID");
		} catch (Exception e) {
			throw e;
		}
		return reqId;
	}
	
	
	/**
	 * 해당 프로젝트 인스턴스에 매핑된 리소스 로우 정보 중 요청한 사람의 정보가 세팅된 로우를 뽑아오는 method
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public List findConfResourceListByInstIdNWriter(HashMap inHash) throws Exception {
		try {
			return DBHelper.cacheResultSet2List(CFFieldCipherHelper.getCacheResultSet(executeQuery("com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.findConfResourceListByInstIdNWriter", inHash)));
		} catch (Exception e) {
			throw e;
		} 
	}
	
	
	/**
	 * 해당 프로젝트 인스턴스에 매핑된 리소스 로우 정보를 가져오는 method
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public List selectChkOutInReqListDeatil(HashMap inHash) throws Exception {
		try {
			return DBHelper.cacheResultSet2List(CFFieldCipherHelper.getCacheResultSet(executeQuery("com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.selectChkOutInReqListDetail", inHash)));
		} catch (Exception e) {
			throw e;
		} 
	}

	
	/**
	 * 상태값이 ''이거나 CANCEL이 아닌 요청정보의 카운트를 가져오는 method
	 * 
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int selectNotCompleteReqCount(HashMap inHash) throws Exception {
		int count =0;
		try{
			CacheResultSet crs = executeQuery("com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.selectNotCompleteReqCount", inHash);
			if(crs.next()) {
				// Reads the column aliased COUNT; stays 0 when the query returns no row.
				count = crs.getInt("COUNT");
			}
		}catch(Exception e){
			throw e;
		}
		return count;
	}

	
	/**
	 * 체크아웃/체크인 요청 USERMAP INSERT method
	 * 
	 * @param inHash
	 * @throws Exception
	 */
	public void insertReq(HashMap inHash) throws Exception {
		executeUpdate("com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.insertReq", inHash);
	}

	
	/**
	 * REQ_ID값으로 체크아웃/체크인 요청 USERMAP UPDATE method
	 * 
	 * @param inHash
	 * @throws Exception
	 */
	public void updateReq(HashMap inHash) throws Exception {
		executeUpdate("com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.updateReq", inHash);
	}

	
	/**
	 * 체크아웃/체크인 요청 시에 리소스 상태값을 변경하기 위한 method
	 * 
	 * @param inHash
	 * @throws Exception
	 */
	public void updateReqCRMap(HashMap inHash) throws Exception {
		executeUpdate("com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.updateReqCRMap", inHash);
	}

	public void deleteReqCRMap(HashMap inHash) throws Exception {
		executeUpdate("com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.deleteReqCRMap", inHash);
	}

	/**
	 * 체크아웃/체크인 요청 시에 리소스 관련 정보 INSERT하기 위한 method
	 * 
	 * @param inHash
	 * @throws Exception
	 */
	public void insertReqMap(HashMap inHash) throws Exception {
		executeUpdate("com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.insertReqMap", inHash);
	}
	
	
	/**
	 * 체크아웃/체크인 요청 시에 리소스 condition의 타입값을 변경하기 위한 method
	 * 
	 * @param inHash
	 * @throws Exception
	 */
	public void updateReqTypeInResourceCRMapReq(HashMap inHash) throws Exception {
		executeUpdate("com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.updateReqTypeInResourceCRMapReq", inHash);
	}
	

	/**
	 * 선택된 항목을 프로젝트 인스턴스에 매핑하는 기능을 위해 다수의 리소스를 선택하여 DB에 INSERT하는 method
	 * 
	 * @param inputHash
	 * @param selectList
	 * @throws Exception
	 */
	public void mappingSelectedResourceToConfInstance(HashMap inputHash, String[] selectList) throws Exception {
		// A null selectList throws NullPointerException here; an empty array inserts nothing.
		int size = selectList.length;
		for(int i=0; i<size; i++) {
			// RES_ID is overwritten in the caller's map on each pass, so after the loop inputHash
			// holds the last selected id.
			inputHash.put("RES_ID", selectList[i]);
			// Each id is a separate insert in the DAO's current transaction; a failure partway
			// leaves earlier rows for the caller to commit or roll back.
			this.executeUpdate("com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.insertBySelectAtConf", inputHash);
		}
	}
	

	/**
	 * 프로젝트 인스턴스에 매핑되어 있는 항목을 풀어주는 기능을 위해 다수의 리소스를 선택하여 DB에서 DELETE하는 method
	 * 
	 * @param inputHash
	 * @param selectList
	 * @throws Exception
	 */
	public void deleteSelectedResourceToConfInstance(HashMap inputHash, String[] selectList) throws Exception {
		int size = selectList.length;
		for(int i=0; i<size; i++) {
			// Same shared-map pattern as the insert loop: RES_ID in inputHash is replaced per id
			// and left at the last one.
			inputHash.put("RES_ID", selectList[i]);
			this.executeUpdate("com.ellenix.cfclient.checkoutinreq.CheckOutInReqDAO.deleteBySelectAtConf", inputHash);
		}
	}

	/**
	 * The generic CRUD overrides are no-ops returning null or 0; all real work goes through the
	 * named queries above.
	 */
	@Override
	public CacheResultSet findObj(HashMap hashmap) throws Exception {
		return null;
	}

	@Override
	public CacheResultSet findObjs(HashMap hashmap) throws Exception {
		return null;
	}

	@Override
	public int insert(HashMap hashmap) throws Exception {
		return 0;
	}

	@Override
	public int update(HashMap hashmap) throws Exception {
		return 0;
	}

	@Override
	public int delete(HashMap hashmap) throws Exception {
		return 0;
	}	

	
}
