/*
 * Reads and deletes source quality check results, wrapping each query in the same pattern. Each
 * method creates an SPGtoDAO, runs one query, and converts the CacheResultSet into a list or map.
 * On failure it passes the exception to ExceptionHandler and rethrows it, and the DAO is released
 * in finally. findResourceInfo resolves resource ids into rows for deleteSourceQualityResult,
 * which batches two deletes per row. chkSourceQualityByUserId joins two result sets in memory by a
 * path key, and two query keys gain a V2 suffix unless the SP integration version is "1".
 */
package com.ellenix.cf.interfaces.cp;

import com.ellenix.cf.rt.resources.ResIdHelper;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.QueryService;
import jspeed.base.util.StringHelper;

public class SourceQualityMgr {
	/**
	 * Wraps the converted list under RETURN_LIST, and a null conversion result becomes an empty
	 * list, so a normal return always carries a list under that key.
	 */
	public HashMap findSourceQualityLoadListByInstIdNUserId(HashMap inHash) throws Exception {
		HashMap retHash = null;
		SPGtoDAO sourceQualityLoadDAO = null;
		try {
			sourceQualityLoadDAO = new SPGtoDAO();
			
			StringHelper.evl(inHash.get("SESS_LANG_TYPE"), "ko-KR");
			
			List dataList = DBHelper.cacheResultSet2List(sourceQualityLoadDAO.findSourceQualityLoadListByInstIdNUserId(inHash));
			
			if( dataList == null )
				dataList = new ArrayList();
			
			retHash = new HashMap();
			retHash.put("RETURN_LIST", dataList);
			
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(sourceQualityLoadDAO);
		}
		return retHash;
	}
	
	
	/**
	 * Self Check List
	 */
	public List findSourceSelfQualityLoadListByInstIdNUserId(HashMap inHash) throws Exception {
		SPGtoDAO sourceQualityLoadDAO = null;
		List dataList = null;
		try {
			sourceQualityLoadDAO = new SPGtoDAO();
			
			StringHelper.evl(inHash.get("SESS_LANG_TYPE"), "ko-KR");
			
			// Returns the list itself rather than a wrapping map, again replacing a null
			// conversion result with an empty list.
			dataList = DBHelper.cacheResultSet2List(sourceQualityLoadDAO.findSourceSelfQualityLoadListByInstIdNUserId(inHash));
						
			if( dataList == null )
				dataList = new ArrayList();
			
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(sourceQualityLoadDAO);
		}
		return dataList;
	}

	public HashMap findSourceQualityLoadListByInstId(HashMap inHash) throws Exception {
		HashMap retHash = null;
		SPGtoDAO sourceQualityLoadDAO = null;
		try {
			sourceQualityLoadDAO = new SPGtoDAO();
			// Runs the instance-level query and wraps the rows under RETURN_LIST, without reading
			// SESS_LANG_TYPE.
			List dataList = DBHelper.cacheResultSet2List(sourceQualityLoadDAO.findSourceQualityLoadListByInstId(inHash));
			
			if( dataList == null )
				dataList = new ArrayList();
			
			retHash = new HashMap();
			retHash.put("RETURN_LIST", dataList);
			
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(sourceQualityLoadDAO);
		}
		return retHash;
	}

	/**
	 * Self Check List
	 */
	public List findSourceSelfQualityLoadListByInstId(HashMap inHash) throws Exception {
		List dataList = null;
		SPGtoDAO sourceQualityLoadDAO = null;
		try {
			sourceQualityLoadDAO = new SPGtoDAO();						
			// Unlike the sibling lookups, the converted list is returned as the converter gives
			// it, with no empty-list substitution.
			dataList = DBHelper.cacheResultSet2List(sourceQualityLoadDAO.findSourceSelfQualityLoadListByInstId(inHash));
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(sourceQualityLoadDAO);
		}
		return dataList;
	}
	

	public HashMap findCodePrismRule(HashMap inHash) throws Exception {
		SPGtoDAO sourceQualityLoadDAO = null;
		HashMap rtnMap = null;
		try {
			sourceQualityLoadDAO = new SPGtoDAO();
			List dataList = DBHelper.cacheResultSet2List(sourceQualityLoadDAO.findCodePrismRule(inHash));
			
			// Exactly one row is returned as the rule map; zero or several rows both give an empty
			// map, so callers cannot tell those cases apart.
			if( dataList.size() == 1 ){
				rtnMap = (HashMap)dataList.get(0);
			} else {
				rtnMap = new HashMap();
			}
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(sourceQualityLoadDAO);
		}	

		return rtnMap;
	}
	
	public List getSourceQualityDetail(HashMap inHash) throws Exception {
		SPGtoDAO sourceQualityLoadDAO = null;		
		try {
			sourceQualityLoadDAO = new SPGtoDAO();
			// The return inside try still runs the finally block, so the DAO is released after the
			// rows are converted.
			return DBHelper.cacheResultSet2List(sourceQualityLoadDAO.getSourceQualityDetail(inHash));
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(sourceQualityLoadDAO);
		}	

	}
	
	/**
	 * Self Check Detail
	 */
	public List getSourceSelfQualityDetail(HashMap inHash) throws Exception {
		SPGtoDAO sourceQualityLoadDAO = null;		
		try {
			sourceQualityLoadDAO = new SPGtoDAO();
			return DBHelper.cacheResultSet2List(sourceQualityLoadDAO.getSourceSelfQualityDetail(inHash));
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(sourceQualityLoadDAO);
		}	

	}

	public HashMap getSourceQualityFailMessage(HashMap inHash) throws Exception {
		SPGtoDAO sourceQualityLoadDAO = null;
		HashMap rtnMap = null;
		try {
			sourceQualityLoadDAO = new SPGtoDAO();
			// Converts the result into a single map through cacheResultSet2HashMap rather than a
			// list.
			return DBHelper.cacheResultSet2HashMap(sourceQualityLoadDAO.getSourceQualityFailMessage(inHash));
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(sourceQualityLoadDAO);
		}	

	}

	/**
	 * Builds the resource id condition for the SRC_ID column under RES_IDS, renders the SQL text
	 * from the query key with that condition, and runs it with paramMap as the query parameters.
	 */
	public CacheResultSet findResourceInfo( String[] resId, HashMap paramMap) throws Exception {
		HashMap dynaMap = new HashMap();
		dynaMap.put("RES_IDS", ResIdHelper.getInConditionCommaResIds( Arrays.asList(resId), "SRC_ID", true));
		String queryKey = "com.ellenix.site.dao.quality.SourceQualityMgr.findGtoListByResIds";
		// Only an integration version of "1" keeps the plain key; "2" or a null version gives the
		// key ending findGtoListByResIdsV2.
		boolean v2CmInteg = !"1".equals(CFOptionHelper.getSPIntegrationVersion());
		if(v2CmInteg) {
			queryKey += "V2"; 
		}
		String sql = QueryService.getInstance().getSQL(queryKey, dynaMap);
		return DBHelper.findObjs(queryKey, sql, paramMap);
	}

	
	/**
	 * Deletes stored quality results for the given resources under one instance. Resource rows are
	 * resolved first with USER_ID and the CP package code; each row then queues the mapping delete
	 * followed by the CP result delete, and all queued statements run together in executeBatchAll.
	 */
	public void deleteSourceQualityResult(String[] resIds, BigDecimal userId, BigDecimal instId  ) throws Exception {
		SPGtoDAO sourceQualityLoadDAO = null;
		try {
			HashMap paramMap = new HashMap();
			paramMap.put("USER_ID", userId);
			paramMap.put("PKG_CODE", CFOptionHelper.getCPPkgCode());
			
			// findResourceInfo runs through DBHelper directly, so the DAO is created only after
			// the resource rows are loaded.
			CacheResultSet crs = this.findResourceInfo(resIds, paramMap);
			sourceQualityLoadDAO = new SPGtoDAO();
			
			// The total row count is passed to every addBatch call as the batch size.
			int size = crs.getRowCount();
			String strInstId = String.valueOf(instId);
			while(crs.next()){
				HashMap map = (HashMap)crs.getMap();
				// INST_ID is put into each row map as a string so both delete statements read the
				// same instance value.
				map.put("INST_ID", strInstId);
				
				sourceQualityLoadDAO.addBatch("CMSP_GTO_deleteGtoCrMapBySelect", map, size);
				sourceQualityLoadDAO.addBatch("CMSP_GTO_deleteGtoCPResultBySelect", map, size);
				
			}
			// Called even when the resource query returned no rows.
			sourceQualityLoadDAO.executeBatchAll();
			
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(sourceQualityLoadDAO);
		}	

	}	
	
	/**
	 * Loads the user's resources from the versioned chkSourceQuality query, then enriches each row
	 * in place with NECESSARY1 to NECESSARY4 and CNT from the DAO's check rows. An empty first
	 * result returns at once without creating the DAO.
	 */
	public List chkSourceQualityByUserId(HashMap inHash) throws Exception {
		SPGtoDAO sourceQualityLoadDAO = null;
		List<HashMap> resultList = null;
		try {			
			String queryKey = "com.ellenix.site.dao.quality.SourceQualityMgr.chkSourceQuality";
			boolean v2CmInteg = !"1".equals(CFOptionHelper.getSPIntegrationVersion());
			if(v2CmInteg) {
				queryKey += "V2"; 
			}
			
			resultList = DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, inHash));
			
			if(resultList.size() == 0) return resultList;
			
			// index resources by root path + full path to attach the quality check results
			HashMap<String, HashMap> keyset = new HashMap<String, HashMap>();
			int i = 0;
			for(HashMap m : resultList){
				// The key is SEND_ROOT_PATH followed directly by RES_FULL_PATH. A null
				// SEND_ROOT_PATH throws on toString, and rows sharing a key leave only the last
				// one indexed, so only that row is enriched.
				keyset.put( m.get("SEND_ROOT_PATH").toString() + m.get("RES_FULL_PATH"), m);	
			}

			sourceQualityLoadDAO = new SPGtoDAO();
			
			CacheResultSet crs = sourceQualityLoadDAO.chkSourceQualityByUserId(inHash);
			
			while(crs.next()){				
				// Must match the resource key: REPOSITORY_ID R1, FILE_FULL_PATH /src/ and
				// FILE_NAME A.java give R1/src/A.java, matching SEND_ROOT_PATH R1 with
				// RES_FULL_PATH /src/A.java.
				String key = crs.getString("REPOSITORY_ID") + crs.getString("FILE_FULL_PATH") + crs.getString("FILE_NAME");
				
				HashMap m = keyset.get(key);
				
				// Check rows without a matching resource are skipped, and resources without a
				// check row get no NECESSARY or CNT entries.
				if(m != null){
					m.put("NECESSARY1", crs.getString("NECESSARY1"));
					m.put("NECESSARY2", crs.getString("NECESSARY2"));
					m.put("NECESSARY3", crs.getString("NECESSARY3"));
					m.put("NECESSARY4", crs.getString("NECESSARY4"));
					
					m.put("CNT", crs.getString("CNT"));
				}	
			}
				
		} catch ( Exception e ) {			
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(sourceQualityLoadDAO);
		}	
		
		return resultList;

	}


	public List getAllSourceQualityFailList(HashMap inHash) throws Exception {
		SPGtoDAO sourceQualityLoadDAO = null;		
		try {
			sourceQualityLoadDAO = new SPGtoDAO();
			return DBHelper.cacheResultSet2List(sourceQualityLoadDAO.getSourceQualityFailList(inHash));
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(sourceQualityLoadDAO);
		}	
	}


	public byte[] getCpMappingItem(HashMap inHash) throws Exception {
		SPGtoDAO sourceQualityLoadDAO = null;
		try {
			sourceQualityLoadDAO = new SPGtoDAO();
			
			CacheResultSet crs = sourceQualityLoadDAO.getCpMappingItem(inHash);
			// Only the first row's FILE_CONTENTS is read.
			if(crs.next()){
				return crs.getBytes("FILE_CONTENTS");
			}
			
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(sourceQualityLoadDAO);
		}	
		
		// Reached when no row matched, so callers get an empty array instead of null.
		return new byte[0];
	}
	
	/**
	 * Self Check List
	 */
	public List findSourceSelfQualityCheckList(HashMap inHash) throws Exception {
		SourceQualityLoadDAO sourceQualityLoadDAO = null;
		List dataList = null;
		try {
			// The only method here that uses SourceQualityLoadDAO instead of SPGtoDAO; a null
			// conversion result is replaced by an empty list.
			sourceQualityLoadDAO = new SourceQualityLoadDAO();
			
			StringHelper.evl(inHash.get("SESS_LANG_TYPE"), "ko-KR");
			
			dataList = DBHelper.cacheResultSet2List(sourceQualityLoadDAO.findSourceSelfQualityCheckList(inHash));
			
			if( dataList == null )
				dataList = new ArrayList();
			
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(sourceQualityLoadDAO);
		}
		return dataList;
	}
	

}
