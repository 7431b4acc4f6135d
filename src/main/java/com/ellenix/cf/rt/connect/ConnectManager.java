/*
 * Service layer over ConnectDAO for remote connection records: searching and listing them, reading
 * one with an optional liveness probe, and creating, updating and deleting them with their
 * key/value metadata. A ConnectDAO is created per call and released in finally. The create,
 * update, delete and metadata-save paths run between begin() and commit() and call rollback on an
 * exception. After a create or update, the connection license is reloaded, the active count is
 * written into the caller's map, and that map goes to ConnectionLicenseHelper.
 */
package com.ellenix.cf.rt.connect;

import com.ellenix.cf.rt.deploy.DeployBatchService;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.script.AllScriptDAO;
import com.ellenix.cf.security.ConnectionLicenseHelper;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.StringUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.express.server.helper.MessageHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.property.PropertyService;
import jspeed.base.query.QueryService;
import jspeed.base.util.StringHelper;

public class ConnectManager {
	
	public static final String RCS_ID = "$Id: ConnectManager.java,v 1.15 2020/01/02 11:23:44 cfdev Exp $";
	
	/**
	 * Several methods log the exception message here at level 1 before rethrowing.
	 */
	protected final Logger logger = LogService.getInstance().getLogger("cf.error.trace");

	private static ConnectManager singleton = new ConnectManager();
	
	public static ConnectManager getInstance() {
		return singleton;
	}
		
	
	
	/**
	 * A null inHash becomes an empty map, so the search runs with no bind values. The result set
	 * is handed back after finally has already released the DAO.
	 */
	public CacheResultSet getConnectListBySearchCondition(HashMap<String,Object> inHash) throws Exception{
		ConnectDAO dao = null;
		try {			
			String key ="com.ellenix.cfclient.actions.connection.ConnectManager.getConnectListBySearchCondition";			
			if (inHash == null)	inHash = new HashMap<String,Object>();
			
			dao = new ConnectDAO();			
			return dao.executeQuery(key,inHash);
		}catch (Exception e) {			
			throw e;
		} 
		finally{
			DBHelper.release(dao);
		}
	}
	
	/**
	 * Adds CONNECT_TYPE_NM and MACHINE_TYPE_NM to each row, looked up in the cf.connect.type and
	 * cf.machine.type properties with the row's code as key, or "" when absent. A null list from
	 * the conversion becomes an empty list.
	 */
	@SuppressWarnings("unchecked")
	public List getConnectListWithParam(HashMap<String,Object> inHash) throws Exception{
		List<HashMap> connectList = null;
		try {
			connectList = DBHelper.cacheResultSet2List(getConnectListBySearchCondition(inHash));
			if(!(connectList instanceof List)){
				connectList = new ArrayList<HashMap>();
			}
			for(HashMap map : connectList){
				map.put("CONNECT_TYPE_NM",StringHelper.evl(PropertyService.getInstance().getProperty("cf.connect.type", String.valueOf(map.get("CONNECT_TYPE"))),""));
				map.put("MACHINE_TYPE_NM",StringHelper.evl(PropertyService.getInstance().getProperty("cf.machine.type", String.valueOf(map.get("MACHINE_TYPE"))),""));
			}
			return connectList;
		}catch (Exception e) {
			throw e;
		}
	}
	
	@SuppressWarnings("unchecked")
	public HashMap<String,Object> getConnectionInfoById(HashMap<String,Object> inHash) throws Exception {
		HashMap<String,Object> connectionMap = null;
		ConnectDAO dao = null;
		

		try{			
			dao = new ConnectDAO();
			connectionMap = DBHelper.cacheResultSet2HashMap(dao.findObj(inHash));

			// The DAO is released before the probe runs; finally releases it again.
			DBHelper.release(dao);
			// Connection 정보를 읽어왔을때 서버 Connection 가능한지 TEST를 수행
			// Parameter "HEALTH_CHECK"가 'Y'이면 ..
			if("Y".equals((String)inHash.get("HEALTH_CHECK"))){
				HashMap returnHash = new HashMap();
				try{
					returnHash = FileTransfer.getInstance().healthCheck(connectionMap);
				} catch (Exception e){
					// A probe that throws counts as the result "NOT ALIVE" instead of failing the
					// lookup.
					returnHash.put("cmd.result", "NOT ALIVE");
				}
				String msg = StringHelper.evl((String)returnHash.get("cmd.result"),"");
				// FTP_SUCCESS_MSG is comma-separated, and STATE becomes "1" if the result is
				// exactly "I AM ALIVE" or contains any entry. For example, with entries
				// "OK,READY", the result "READY now" gives "1"; otherwise it stays "64".
				String[] successStr = CodeServiceUtil.findCode("CF_OPTIONS", "FTP_SUCCESS_MSG").split(",");
				// Default State는 Not Alive(64)
				connectionMap.put("STATE","64");
				// Messager에 FTP_SUCCESS_MSG에 정의된 Message가 발생되면 FTP 접속가능한것으로 판단
				for(String m : successStr){
					if(		"I AM ALIVE".equals(msg) || 
							msg.indexOf(m)>-1  ){
						connectionMap.put("STATE", "1");
						break;
					}
				}
			}
		} catch (Exception e){
			logger.println(1, e.getMessage());
			throw e;
		} finally {
			DBHelper.release(dao);
		}
		return connectionMap;
	}	
	
	/**
	 * On success, inHash is left holding the new CONNECT_ID and CURRENT_CONNECTION_COUNT, which
	 * the license check reads from it.
	 */
	public void createConnectInformation(HashMap<String,Object> inHash) throws Exception{
		ConnectDAO connectDao = null;		
		
		try {	
			connectDao = new ConnectDAO();
			String connect_id = connectDao.getNewConnectId();
			
			if (connect_id==null) throw new Exception("Getting New Connect Id is Failed");
			
			inHash.put("CONNECT_ID",connect_id);			
			connectDao.begin();			
			connectDao.insert(inHash);
			// The id is taken out after the insert and put back after the license reload, so the
			// count and license steps see it again.
			inHash.remove("CONNECT_ID");
			connectDao.commit();
			DeployBatchService.getInstance().reloadConnectionLicense();
			inHash.put("CONNECT_ID",connect_id);
			getCurrentConnectionCount(connectDao,inHash,0);
			ConnectionLicenseHelper.checkConnectionLicense(inHash);			
		} catch (Exception e){	
			// Any failure ends here, including one raised by the license check after commit has
			// already run.
			DBHelper.rollback(connectDao);
			logger.println(1, e.getMessage());
			throw e;
		} finally {
			DBHelper.release(connectDao);
		}
	}

	/**
	 * Stores the active count plus addCount in inHash as a string; for example, 7 active with
	 * addCount 0 gives "7". Nothing is stored when the query returns no row. It uses the caller's
	 * DAO and releases only the result set.
	 */
	@SuppressWarnings("unchecked")
	private void getCurrentConnectionCount(ConnectDAO dao, HashMap inHash, int addCount) throws Exception{
		CacheResultSet crs = null;
		try{
			crs = dao.executeQuery("com.ellenix.cfclient.actions.connection.ConnectManager.getActiveCount");
			if(crs.next()){
				inHash.put("CURRENT_CONNECTION_COUNT", String.valueOf(crs.getInt("CURRENT_CONNECTION_COUNT") + addCount));
			}
		} catch(Exception e){
			logger.println(1, e.getMessage());
			throw e;
		} finally {
			DBHelper.release(crs);
		}
	}
	
	/**
	 * Agent가 접속하는데 유효한 Connection IP/PORT 목록을 조회한다.
	 * @return list of connect_ip_port
	 * @throws Exception
	 */
	public CacheResultSet getAgentConnectIPList() throws Exception{
		ConnectDAO dao = null;
		try {			
			String key ="com.ellenix.cfclient.actions.connection.ConnectManager.getAgentConnectIPList";			
			dao = new ConnectDAO();			
			return dao.executeQuery(key);
		}catch (Exception e) {			
			throw e;
		} 
		finally{
			DBHelper.release(dao);
		}
	}
	
	/**
	 * Same sequence as create after the row is written: commit, license reload, count, license
	 * check.
	 */
	public void modifyConnectInformation(HashMap<String,Object> inHash) throws Exception{
		ConnectDAO dao = null;
		
		try {									
			dao = new ConnectDAO();							
			dao.begin();			
			dao.update(inHash);
			dao.commit();
			DeployBatchService.getInstance().reloadConnectionLicense();
			getCurrentConnectionCount(dao,inHash,0);
			ConnectionLicenseHelper.checkConnectionLicense(inHash);
		} catch (Exception e){	
			DBHelper.rollback(dao);
			logger.println(1, e.getMessage());
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	
	/**
	 * Locked connections are refused before begin(). After that, script children, then metadata,
	 * then the connection row are deleted under one commit.
	 */
	public void deleteConnectInformation(HashMap<String,Object> inHash) throws Exception{
		ConnectDAO dao = null;
		
		try {
			dao = new ConnectDAO();
			checkLock(dao,inHash);
			dao.begin();
			// The script DAO shares this DAO's DBAssistant, so its deletes fall between the same
			// begin() and commit().
			AllScriptDAO scriptDao = new AllScriptDAO(dao.getDBAssistant());
			scriptDao.deleteChildByConnectId(inHash);
			dao.deleteMeta(inHash);
			dao.delete(inHash);
			dao.commit();
		} catch (Exception e){
			DBHelper.rollback(dao);
			logger.println(1, e.getMessage());
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}

	@SuppressWarnings("unchecked")
	public List<Object> getRelayServerList(HashMap<String, Object> inHash) throws Exception {		
		List<Object> list = null;
		ConnectDAO dao =null;
		try{
			dao = new ConnectDAO();
			list = DBHelper.cacheResultSet2List(dao.findRelayServerList(inHash));
		} catch (Exception e){
			logger.println(1, e.getMessage());			
			throw e;
		} finally {
			DBHelper.release(dao);			
		}
		return list;
	}

	/**
	 * @param inHash
	 * @param prop
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void saveConnectInfoMeta(HashMap inHash, Properties prop)throws Exception{
		// Replaces a connection's metadata: the existing rows are deleted, then one insert per
		// property is queued and run as a batch before a single commit. inHash is reused for every
		// row, with ID and VALUE overwritten each time, so it ends with the last property's pair.
		// An empty Properties leaves only the delete.
		ConnectDAO dao = null;
		try {
			dao = new ConnectDAO();	
			dao.begin();
			
			int count = prop.size();
			dao.deleteMeta(inHash);
			
			Enumeration it = prop.keys();
			while(it.hasMoreElements()){
				String key = it.nextElement().toString();
				inHash.put("ID", key);
				// Each value goes through getStringByLimitByte with a limit of 1000 before
				// binding.
				inHash.put("VALUE", StringUtil.getStringByLimitByte((String)prop.get(key),1000));
				dao.addBatch("com.ellenix.cf.ConnectInfoMeta.insert",inHash,count);
			}
			
			dao.executeBatchAll();
			dao.commit();
			
		} catch (Exception e) {
			// This path reports through ExceptionHandler instead of the logger.
			ExceptionHandler.handleException(e);
			DBHelper.rollback(dao);
			throw e;
		} finally{
			DBHelper.release(dao);
		}		
	}
	
	public List<Object> getConnectEnvInfoMetaByConnectId(HashMap<String,Object> inHash) throws Exception {
		List<Object> list = null;
		ConnectDAO dao = null;
		try{
			dao = new ConnectDAO();
			list = DBHelper.cacheResultSet2List(dao.executeQuery("com.ellenix.cf.ConnectInfoMeta.selectByConnectId", inHash));
		} catch (Exception e){
			logger.println(1, e.getMessage());
			throw e;
		} finally {
			DBHelper.release(dao);			
		}
		return list;
	}
	
	public List<Object> getConnectListByConnectType(HashMap<String,Object> inHash) throws Exception {
		List<Object> list = null;
		ConnectDAO dao = null;
		try{
			dao = new ConnectDAO();
			// QueryService first produces the SQL text from inHash. That text is then passed with
			// its id and the same map.
			list = DBHelper.cacheResultSet2List(dao.executeQuery("com.ellenix.cf.ConnectInfoMeta.getConnectListByConnectType",
					QueryService.getInstance().getSQL("com.ellenix.cf.ConnectInfoMeta.getConnectListByConnectType",inHash),
					inHash));
		} catch (Exception e){
			logger.println(1, e.getMessage());
			throw e;
		} finally {
			DBHelper.release(dao);			
		}
		return list;
	}
	
	/**
	 * Reads only the first matching row and passes when there is none. When LOCK_YN is "Y", it
	 * throws message B237 in the language named by LANG_CD, with an English fallback, so LANG_CD
	 * must be in inHash in that case.
	 */
	private void checkLock(ConnectDAO dao,HashMap inHash) throws Exception{
		CacheResultSet crs = dao.findObj(inHash);
		if(crs.next()){
			if("Y".equals(crs.getString("LOCK_YN")))
				throw new Exception(MessageHelper.getInstance().getMessage("B237",inHash.get("LANG_CD").toString(),"It was locked. please unlock first."));
		}
	}
	
}
