/*
 * Binds the connection-record operations of AbstractCFCommonDAO to fixed SQL ids. Callers such as
 * ConnectManager pass a HashMap of bind values and get back a CacheResultSet or an update count.
 * It also queries relay servers and a new connect id, and deletes the metadata rows tied to a
 * connect id.
 */
package com.ellenix.cf.rt.connect;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

/**
 * CF Connection보전모드 기본DAO Class
 */
	
public class ConnectDAO extends AbstractCFCommonDAO {
	
	/**
	 * SQL ids resolved by the inherited executeQuery and executeUpdate; the map passed to each
	 * call supplies the bind values.
	 */
	private static final String FIND_OBJ_KEY = "com.ellenix.cfclient.actions.connection.ConnectManager.getConnectionInfoById";
	private static final String FIND_GET_CONNECT_ID_KEY = "com.ellenix.cfclient.actions.connection.ConnectManager.getGetConnectId";
	private static final String INSERT_KEY = "com.ellenix.cfclient.actions.connection.ConnectDAO.insert";
	private static final String UPDATE_KEY = "com.ellenix.cfclient.actions.connection.ConnectDAO.update";
	private static final String DELETE_KEY = "com.ellenix.cfclient.actions.connection.ConnectDAO.delete";
	private static final String FIND_RELAY_SERVER_LIST = "com.ellenix.cfclient.actions.connection.ConnectDAO.findRelayServerList" ;
	
	public ConnectDAO() throws Exception {
		super();
	}

	public ConnectDAO(DBAssistant dba) throws Exception {
		super(dba);
	}
	
	public CacheResultSet findObj(HashMap inHash) throws Exception {
		return executeQuery(FIND_OBJ_KEY,inHash);
	}

	public CacheResultSet findObjs(HashMap inHash) throws Exception {		
		return null;
	}

	public int insert(HashMap inHash) throws Exception {		
		return executeUpdate(INSERT_KEY,inHash);
	}

	public int update(HashMap inHash) throws Exception {
		return executeUpdate(UPDATE_KEY,inHash);
	}

	public int delete(HashMap inHash) throws Exception {
		return executeUpdate(DELETE_KEY,inHash);
	}
	
	public CacheResultSet findRelayServerList(HashMap inHash) throws Exception{
		return executeQuery(FIND_RELAY_SERVER_LIST, inHash);
	}
	
	/**
	 * ConnectManager calls this before deleting a connection row, and before re-inserting a
	 * connection's metadata.
	 */
	public int deleteMeta(HashMap inHash) throws Exception{
		return executeUpdate("com.ellenix.cf.ConnectInfoMeta.deleteByConnectId",inHash);
	}
	
	/**
	 * Runs the id query with no parameters. If several rows come back, the last row's CONNECT_ID
	 * is kept; with no rows it returns null, which createConnectInformation treats as failure.
	 */
	public String getNewConnectId() throws Exception{
		String connectId = null;
		CacheResultSet crs = executeQuery(FIND_GET_CONNECT_ID_KEY);

		while(crs.next()){
			Map aMap = crs.getMap();
			connectId = aMap.get("CONNECT_ID").toString();
		}				
		return connectId;
	}

}
