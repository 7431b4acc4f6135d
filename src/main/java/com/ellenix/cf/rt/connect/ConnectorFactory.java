/*
 * Turns a request map into a remote command run. remoteCmdRun validates the target and swaps in a
 * relay server's target and command when one applies. It then builds an IConnector by reflection
 * from the CLASS_CONNECTOR code group, opens or reuses a client and sends the command. Clients for
 * commands marked multiple are cached in the caller's global map by connector class and ip:port
 * until allConnectorClose. Other clients are closed when the call ends. Logging goes through a
 * DeployManager created per call.
 */
package com.ellenix.cf.rt.connect;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.relay.RelayManager;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ValidationHelper;

import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import jspeed.base.log.Logger;

import org.apache.commons.net.ftp.FTPClient;

public class ConnectorFactory {

	public static final String RCS_ID = "$Id: ConnectorFactory.java,v 1.8 2017/08/14 08:48:41 cfdev Exp $";

	private static ConnectorFactory instance = new ConnectorFactory();

	/**
	 * Prefix of the global-map keys that hold per-class client maps. The connector class name
	 * follows it, and allConnectorClose strips the prefix off to re-create the connector.
	 */
	public static final String CONN_MAP_KEY = "__CONN__HashMap;";

	public static ConnectorFactory getInstance() {
		return instance;
	}
	
	public Logger getLogger(){
		return getDeployManager().getLogger();
	}
	
	/**
	 * A new DeployManager is built on every call, including each getLogger call.
	 */
	public DeployManager getDeployManager(){
		return new DeployManager();
	}
	
	private static String loggerPreFix = "<DEPLOY> ";

	
	private ConnectorFactory() {
	}

	/**
	 * Tries CONNECTOR_<connectType>_<machineType>, then CONNECTOR_<connectType>. For example,
	 * machine "A" and connect "B" try CONNECTOR_B_A, then CONNECTOR_B. The name is logged before
	 * the null check, so a missing code is logged as [null]. Each call returns a fresh instance
	 * from the no-argument constructor with both types set.
	 */
	public IConnector getConnector(String machineType, String connectType) {
		String connClassName = CodeServiceUtil.findCode("CLASS_CONNECTOR","CONNECTOR_"+connectType+"_"+machineType);
		if (connClassName == null) {
			connClassName = CodeServiceUtil.findCode("CLASS_CONNECTOR","CONNECTOR_"+connectType);
		}
		getLogger().println(128,loggerPreFix + "["+connClassName + "] Connector Class invoked");
		ValidationHelper.validNull(connClassName,"Can't find Remote System Connector Class");
				
		try {
			Class connClass = Class.forName(connClassName);
			IConnector con = (IConnector)connClass.newInstance();
			con.setMachineType(machineType);
			con.setConnectType(connectType);
			return con;
		} catch (Exception e) {
			// A load or instantiation failure is rethrown with its cause kept.
			throw new IllegalStateException("Can't load Remote System Connector Class [" + connClassName + "]", e);
		}
	}


	/**
	 * Returns an open client and also stores it in param under the client's class name. With
	 * isSave, a cached client is reused while isConnected reports true, and a dead one is closed
	 * and replaced. Without isSave, a new client is opened each time and nothing is cached.
	 */
	@SuppressWarnings("unchecked")
	protected Object makeConnection(HashMap globalMap, HashMap param, IConnector conn, boolean isSave) throws Exception {

		Object client;
		// 1. reuse the connection kept in globalMap per connector class and ip:port
		if (isSave) {
			HashMap clients = (HashMap) globalMap.get(CONN_MAP_KEY+conn.getClass().getName());
			if (clients == null) {
				clients = new HashMap();
				globalMap.put(CONN_MAP_KEY+conn.getClass().getName(), clients);
			}
			// Keyed by ip:port, so the same host on two ports gets two clients.
			client = clients.get(conn.getIp()+":"+conn.getPort());

			if (client == null) {
				client = conn.open(param);
				clients.put(conn.getIp()+":"+conn.getPort(), client);
			} else {
				if (!conn.isConnected(client)) {
					conn.close(client);
					client = conn.open(param);
					clients.put(conn.getIp()+":"+conn.getPort(), client);
				}
			}
		} else {
			client = conn.open(param);
		}
		param.put(client.getClass().getName(),client);
		return client;
	}


	/**
	 * Requires CONNECT_TYPE, TARGET_IP and TARGET_PORT in param. Returns the command the connector
	 * sends back.
	 */
	public BaseCommand remoteCmdRun(HashMap globalMap,HashMap param, BaseCommand cmd) throws Exception {

		String connectType = (String) param.get("CONNECT_TYPE");
		String machineType = (String) param.get("MACHINE_TYPE");
		ValidationHelper.validNull(connectType,"Remote Connection Type(Agent/FTP) is empty");		
		String ip = (String) param.get("TARGET_IP");
		String port = (String) param.get("TARGET_PORT");
		ValidationHelper.validNull(ip,"Remote Ip is not valid or empty");
		ValidationHelper.validNull(port,"Remote Port is not valid or empty");

		// 2. connection info 가 RELAY SERVER 로 사용되는 서버가 존재하는지 여부를 판단하여 RELAY SERVER 를 사용할
		// client command 를 생성함.
		BaseCommand runCmd = cmd;
		RelayManager relayMgr = RelayManager.getInstance();
		HashMap relayServer = relayMgr.getUseRelayServerInfo(ip, port);
		if ( relayServer != null ) {
			HashMap relayCmdHash = relayMgr.getRelayCommand(relayServer, cmd);
			// Target, types and command are replaced only when the relay manager returns a command
			// map. Otherwise the original target is used even if a relay server was found.
			if ( relayCmdHash != null ) {
				connectType = (String)relayCmdHash.get("CONNECT_TYPE");
				machineType = (String)relayCmdHash.get("MACHINE_TYPE");
				ip = (String)relayCmdHash.get("TARGET_IP");
				port = (String)relayCmdHash.get("TARGET_PORT");
				runCmd = (BaseCommand)relayCmdHash.get("CMD");
			}
		}
		
		IConnector connector = getConnector(machineType,connectType);
		connector.setIp(ip);
		connector.setPort(port);
		
		getLogger().println(4,"<CONNECT> | Connect Remote IP = " + ip);
		getLogger().println(4,"<CONNECT> | Connect Remote Port= " + port);

		Object conn =null;
		try {
			// isMultiple decides both whether the client is cached and whether finally closes it.
			conn = makeConnection(globalMap,param,connector, runCmd.isMultiple());
			return connector.connect(runCmd);
		} catch (Exception e) {
			// The message is prefixed with the ip:port actually dialled, which is the relay's when
			// a relay was used.
			throw new Exception(ip+":"+port + "==>"+ e.getMessage());
		} finally {
			// Only the Socket key, then the FTPClient key, is checked when clearing the client
			// from param.
			if (conn != null && !runCmd.isMultiple()) {
				connector.close(conn);
				if (param.containsKey(Socket.class.getName()))
					param.remove(Socket.class.getName());
				else if(param.containsKey(FTPClient.class.getName()))
					param.remove(FTPClient.class.getName());
			}
		}

	}

	/**
	 * Re-creates each cached connector class from its key suffix to close every client in that
	 * class's map. A failing close is ignored so the remaining clients still get closed.
	 */
	public void allConnectorClose(HashMap param) {

		Iterator it1 = param.keySet().iterator();
		String key1="";
		String key="";
		HashSet deleteKeys = new HashSet();

		while (it1.hasNext()) {
			key1 = (String) it1.next();

			if (key1.startsWith(CONN_MAP_KEY)) {

				String className = key1.substring(CONN_MAP_KEY.length());

				// Keys are collected and removed after the scan, because removing from param while
				// iterating its key set would throw ConcurrentModificationException.
				deleteKeys.add(key1);

				try {
					IConnector connector = (IConnector)Class.forName(className).newInstance();
					HashMap conns = (HashMap)param.get(key1);
					Iterator it = conns.keySet().iterator();
					while (it.hasNext()) {
						key = (String) it.next();
						try {
							Object obj = conns.get(key);
							// Also clears the entry makeConnection put in the map under the
							// client's class name.
							deleteKeys.add(obj.getClass().getName());
							connector.close(obj);
						} catch (Exception e) {}
					}
				} catch (Exception ignore) {
					ExceptionHandler.handleException(ignore);
				}

			}
		}

		it1 = deleteKeys.iterator();
		while (it1.hasNext()) {
			param.remove(it1.next());
		}

	}


}
