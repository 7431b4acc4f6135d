package com.ellenix.cf.rt.common;

import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ValidationHelper;

import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.jdbc.QueryHelper;
import jspeed.base.query.DBAssistant;

/**
 * 개별 DAO의 조회 결과를 CacheResultSet으로 되돌리는 CF 공통 DAO.
 */
public abstract class AbstractCFCommonDAO extends CommonDAO{

	public AbstractCFCommonDAO() throws Exception {
		super();
	}
	
	public AbstractCFCommonDAO(DBAssistant dba) throws Exception {
		super(dba);
	}
	
	/**
	 * CF Query Helper
	 */
	public QueryHelper getQueryHelper() throws Exception{
		// The SQL id only selects which query helper the DB assistant returns; this query is not
		// run here.
		return this.dba.getQueryHelperBySqlId("common.CuserDAO.getMaxId");
	}
	
	/**
	 * CF DB의 유일값이 필요할 때 항상 현재 MAX값을 읽어오기 위해 작성된 method
	 * @param queryKey
	 * @return
	 * @throws Exception
	 */
	public int getMaxId(String queryKey, String keyName)throws Exception{
		CacheResultSet crs = null;
		int maxId = 0;
		try{			
			// No bind parameters are passed; returns 0 when the query yields no row.
			crs = this.executeQuery(queryKey);
			if(crs.next()){
				maxId = crs.getInt(keyName);
			}			
		}catch(Exception e){
			throw e;			
		}
		return maxId;
	}
	
	/**
	 * SqlID에 해당하는 쿼리를 수행하고 해당 Payload를 HashMap으로 변환하여 제공한다. 
	 * @param queryKey SqlID
	 * @param inHashMap Dynamic Bind Params
	 * @return HashMap
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public HashMap findObj(String queryKey, HashMap inHashMap) throws Exception{
		CacheResultSet crset = null;		
		try{			
			// Fails before any query runs when the key is null.
			ValidationHelper.validNull(queryKey,"Input Query Key is Empty");						
			crset = executeQuery(queryKey,inHashMap);
			return DBHelper.cacheResultSet2HashMap(crset);		
		} catch(Exception e){
			throw e;
		} finally {			
			// Runs on success and failure, so the result set is released even after conversion has
			// copied it.
			DBHelper.release(crset);
		}
	}

	/**
	 * SqlID에 해당하는 쿼리를 수행하고 해당 Payload를 List로 변환하여 제공한다. 
	 * @param queryKey SqlID
	 * @param inHashMap Dynamic Bind Params
	 * @return List
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public List findObjs(String queryKey, HashMap inHashMap) throws Exception{
		CacheResultSet crset = null;		
		try{			
			ValidationHelper.validNull(queryKey,"Input Query Key is Empty");						
			crset = executeQuery(queryKey,inHashMap);
			// The release below still runs after the list is built, so callers own only the
			// converted List.
			return DBHelper.cacheResultSet2List(crset);							
		} catch(Exception e){
			throw e;
		} finally {			
			DBHelper.release(crset);
		}
	}
	
	/**
	 * Find Object를 위해서 개별 DAO에서 구현된다.
	 * @param inHash Bind params
	 * @return CacheResultSet
	 * @throws Exception
	 */
	public abstract CacheResultSet findObj(HashMap inHash) throws Exception;

	/**
	 * Find List를 위해서 개별 DAO에서 구현된다.
	 * @param inHash Bind params
	 * @return CacheResultSet
	 * @throws Exception
	 */
	public abstract CacheResultSet findObjs(HashMap inHash) throws Exception;

	/**
	 * Insert를 위해서 개별 DAO에서 구현된다.
	 * @param inHash Bind params
	 * @return Int Exec Result Count
	 * @throws Exception
	 */
	public abstract int insert(HashMap inHash) throws Exception;

	/**
	 * Update를 위해서 개별 DAO에서 구현된다.
	 * @param inHash Bind params
	 * @return Int Exec Result Count
	 * @throws Exception
	 */
	public abstract int update(HashMap inHash) throws Exception;

	/**
	 * Delete를 위해서 개별 DAO에서 구현된다.
	 * @param inHash Bind params
	 * @return Int Exec Result Count
	 * @throws Exception
	 */
	public abstract int delete(HashMap inHash) throws Exception;
	
}
