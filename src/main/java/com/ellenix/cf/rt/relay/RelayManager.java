package com.ellenix.cf.rt.relay;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.daemon.relay.RelayCommand;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.express.server.helper.MessageHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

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
public class RelayManager {

	/** revision info */
	public static final String RCS_ID = "$Id: $";

	/** log related */
	private Logger logger = LogService.getInstance().getLogger("cf.deploy.log");
	private static final String logPrefix = "<RELAY> ";

	/** Singleton instance */
	private static RelayManager m_instance = null;

	/**
	 * get the instance
	 * @return the instance
	 */
	public static RelayManager getInstance() {
		// This check is unsynchronized, so concurrent first calls may create more than one
		// instance.
		if (m_instance == null) {
			m_instance = new RelayManager();
		}
		return m_instance;
	}

	/**
	 * 해당 IP/Port에 대한 relay server 정보를 가져온다.
	 *
	 * @param ip
	 * @param port
	 * @return
	 * @throws Exception
	 */
	public HashMap getUseRelayServerInfo(String ip, String port)
			throws Exception {
		
		HashMap relayServerMap = null;

		logger.println(128, logPrefix + "getUseRelayServerInfo() IP=" + ip + ", Port=" + port);
		
		HashMap useRelayMap = RelayConnectInfo.getInstance().getUseRelayServerInfo();
		
		// Returns null when there is no cache, the cache is empty, or the IP or port is empty.
		if (useRelayMap == null || useRelayMap.size() == 0 || StringHelper.isNull(ip)
						|| StringHelper.isNull(port)) return null;
		
		// The key format must match the one built in RelayConnectInfo.loadUseRelayServerInfo: IP +
		// ":" + port.
		relayServerMap = (HashMap)useRelayMap.get(ip + ":" + port);
		
		return relayServerMap ;
	}

	
	/**
	 * relayServer에서 시작하여 relay 경로를 따라가며 cmd를 RelayCommand로 포장하고,
	 * 처음 접속할 대상의 연결 정보와 함께 반환
	 * @param relayServer 첫 Relay Server 정보 (RELAY_ 접두사 키)
	 * @param cmd Command
	 * @return 연결 정보와 RelayCommand(CMD)를 담은 HashMap
	 * @throws Exception
	 */
	public HashMap getRelayCommand(HashMap relayServer, BaseCommand cmd) throws Exception {
		
		try {			
			logger.println(128, logPrefix + "getRelayCommand() Start");
			
			HashMap firstRelayServer = new HashMap();
			
			String keyPrefix = "RELAY_";
			// The relay server's RELAY_-prefixed fields are copied under unprefixed keys, so every
			// hop uses the same key names.
			firstRelayServer.put("CONNECT_TYPE", relayServer.get(keyPrefix + "CONNECT_TYPE"));
			firstRelayServer.put("MACHINE_TYPE", relayServer.get(keyPrefix + "MACHINE_TYPE"));
			firstRelayServer.put("TARGET_IP", relayServer.get(keyPrefix + "TARGET_IP"));
			firstRelayServer.put("TARGET_PORT", relayServer.get(keyPrefix + "TARGET_PORT"));
			firstRelayServer.put("RELAY_CONNECT_ID", relayServer.get("RELAY_CONNECT_ID"));
			
	        BaseCommand relayCmd = null;
			HashMap map = null;
			Stack relayInfo = new Stack();
			RelayConnectInfo relayConnInfo = RelayConnectInfo.getInstance();
			
			// 무한 재귀 방지를 위한 Validation Hashset 사용
			HashSet validation = new HashSet();
			
			// first relay info
			validation.add(firstRelayServer.get("TARGET_IP") + ":" + firstRelayServer.get("TARGET_PORT"));
			
			HashMap curRelayInfo = firstRelayServer;
					
			// Starts the walk from the relay id of the first hop; a null or empty id means no
			// further relay.
			String curRelayConnectId = StringHelper.evl(curRelayInfo.get("RELAY_CONNECT_ID"), null);
			
			while (!StringHelper.isNull(curRelayConnectId) ) {

				HashMap relayConnectInfo = relayConnInfo.getConnectInfo(curRelayConnectId);

				if (relayConnectInfo != null) {
					// 현재 relay 정보가 타겟 agent를 알고있는 경우는 reley로 보내야 한다.
					// 다음 connect info로 넘어간다.
					String nextIpPort = 
						relayConnectInfo.get("TARGET_IP") + ":" + relayConnectInfo.get("TARGET_PORT");
					if (!validation.contains(nextIpPort)) {
						validation.add(nextIpPort);					
					} else {
						throw new Exception(MessageHelper.getInstance().getMessage("B185", ICFConstants.LOCALE) + " [" + nextIpPort + "]");
					}
					
					// Pushes the hop just left, so the stack holds every hop before the last one
					// reached.
					relayInfo.push(curRelayInfo);
					
					curRelayInfo = relayConnectInfo;
					curRelayConnectId = StringHelper.evl(relayConnectInfo.get("RELAY_CONNECT_ID"), null);
				} else {
					if (relayInfo.size() > 0) {
						curRelayInfo = (HashMap) relayInfo.pop();
					}
					break;
				}
				
			}
			
	        relayCmd = new RelayCommand();
	        relayCmd.setMultiple(cmd.isMultiple());
	        relayCmd.setValue("RELAY_INFO", 
					(relayInfo.size() > 0) ? relayInfo : null);
	        relayCmd.setValue("CMD", cmd);
			
	        map = new HashMap();
	        // The connection details come from the last hop reached on the walk, while the
	        // original command is carried inside the RelayCommand.
	        map.put("CONNECT_TYPE", curRelayInfo.get("CONNECT_TYPE"));
	        map.put("MACHINE_TYPE", curRelayInfo.get("MACHINE_TYPE"));
	        map.put("TARGET_IP", curRelayInfo.get("TARGET_IP"));
	        map.put("TARGET_PORT", curRelayInfo.get("TARGET_PORT"));
	        map.put("CMD", relayCmd);
	    						
			logger.println(128, logPrefix + "getRelayCommand() End");
			return map;
	        
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
		
	}
}
