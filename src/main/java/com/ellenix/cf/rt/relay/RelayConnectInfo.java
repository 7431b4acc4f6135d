package com.ellenix.cf.rt.relay;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.DBHelper;

import java.util.HashMap;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.util.StringHelper;

/**
 * 서버부터 에이전트까지 가는 경로상에 별도의 Relay Server를 통해서 접근해야 하는 경우,
 * 이를 위해서 Relay Connect Id를 지정하여야 한다.
 * 즉 Server가 agent1에 접근하는데 AGENT_CONNECT_ID가 C002인 경우
 * C002의 connect 정보를 CF_RELAY_CONNECT_INFO 테이블에서 검색하여
 * 그 레코드의 RELAY_CONNECT_ID 값이 C001이면 다시 C001 레코드의 connect 정보를 검색하고
 * 해당 레코드에는 RELAY_CONNECT_ID 값이 없기 때문에 이 경우에 Server는 C001번 connect 정보에
 * 명시된 IP/Port의 Relay Server에 접근하고 해당 Relay Server에서 local agent에 접근하게 된다.
 */
public class RelayConnectInfo {

	/** revision info */
	public static final String RCS_ID = "$Id: $";

	/** log related */
	private static String logPrefix = "<RELAY CONNECT INFO> ";
	private static Logger logger = LogService.getInstance().getLogger("cf.deploy.log");

	/** Singleton instance */
	private static RelayConnectInfo m_instance = null;

	/** store Relay Connect Info (key = connect_id, value = row map) */
	private static HashMap m_relayConnectInfo = null;

	/** Use Relay server IP/Port Info */
	private static HashMap m_useRelayServerInfo = null;
	
	/**
	 * get Singleton instance
	 * @return Singleton instance
	 */
	public static synchronized RelayConnectInfo getInstance() throws Exception {
		// getInstance and load are synchronized on the class, so only the first caller loads the
		// caches; the instance is set only after the load succeeds, so a failed load is tried again.
		if (m_instance == null) {
			load();
			m_instance = new RelayConnectInfo();
			logger.println(4, logPrefix + "Relay connect info initialized");
		}
		return m_instance;
	}
	
	/**
	 * load to memory
	 */
	public static synchronized void load() throws Exception {
		// Each loader swaps in a new map, so a reload replaces the old entries instead of merging
		// into them.
		loadRelayConnectInfo();
		loadUseRelayServerInfo();
	}

	/**
	 * load Relay Connect Info from Database
	 */
	private static void loadRelayConnectInfo() throws Exception {

		CommonDAO dao = null;
		CacheResultSet crset = null;

		try {
			dao = new CFCommonDAO();
			crset = dao.executeQuery("com.ellenix.cf.rt.relay.RelayConnectInfo.loadRelayConnectInfo");
			// The map is assigned before the rows are read; if reading fails midway, the cache is
			// left holding only part of the data.
			m_relayConnectInfo = new HashMap();

			while (crset.next()) {
                HashMap map = (HashMap) crset.getMap();
				// Keys are String.valueOf(CONNECT_ID), so a null id becomes the key "null". A
				// duplicate id keeps the last row read.
				m_relayConnectInfo.put(String.valueOf(map.get("CONNECT_ID")), map);
			}

			logger.println(4, logPrefix + "Relay connect info loaded");
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(crset);
			DBHelper.release(dao);
		}
	}

	/**
	 * load Relay Server Info Of Use Relay from Database
	 */
	private static void loadUseRelayServerInfo() throws Exception {

		CommonDAO dao = null;
		CacheResultSet crset = null;

		try {
			dao = new CFCommonDAO();
			crset = dao.executeQuery("com.ellenix.cf.rt.relay.RelayConnectInfo.loadUseRelayServerInfo");
			m_useRelayServerInfo = new HashMap();

			while (crset.next()) {
                HashMap map = (HashMap) crset.getMap();
				// key = IP + ":" + Port
				m_useRelayServerInfo.put(StringHelper.evl(map.get("TARGET_IP"),"") 
						+ ":" + StringHelper.evl(map.get("TARGET_PORT"),""), map);
			}

			logger.println(4, logPrefix + "Use relay server IP/Port, relay server IP/Port loaded");
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(crset);
			DBHelper.release(dao);
		}
	}

	/**
	 * get all connect info
	 */
	public HashMap getAllConnectInfo() throws Exception {
		// This is a shallow clone: callers can add or remove keys safely, but the row maps inside
		// are shared.
		return (HashMap) m_relayConnectInfo.clone();
	}

	/**
	 * get connect info of connect id
	 */
	public HashMap getConnectInfo(String connectId) throws Exception {
        HashMap map = (HashMap) m_relayConnectInfo.get(connectId);
		return map;
	}

	/**
	 * update connect info
	 */
	public void updateConnectInfo(HashMap inHash) throws Exception {
		String connectId = (String) inHash.get("CONNECT_ID");
		if (!StringHelper.isNull(connectId)) {
			// Changes only the in-memory cache, never the database. Entries with a null or empty
			// CONNECT_ID are ignored.
			m_relayConnectInfo.put(connectId, inHash);
		}
	}

	/**
	 * delete connect info
	 */
	public void deleteConnectInfo(HashMap inHash) throws Exception {
		String connectId = (String) inHash.get("CONNECT_ID");
		if (!StringHelper.isNull(connectId)) {
			m_relayConnectInfo.remove(connectId);
		}
	}


	/**
	 * get all Use Relay Server info
	 */
	public HashMap getUseRelayServerInfo() throws Exception {
		return (HashMap) m_useRelayServerInfo.clone();
	}
	
	
	
}
