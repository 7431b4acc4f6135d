package com.ellenix.cf.daemon.relay;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.daemon.log.AgentLogService;
import com.ellenix.cf.daemon.util.ValidationUtil;
import com.ellenix.cf.rt.connect.IConnector;

import java.util.HashMap;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * Relay 정보에 따라 외부 서버들과 통신을 할때 사용되는 class
 */
public class RelayWorkerManager {
	Logger logger = AgentLogService.getLogger();

    private static final String logPrefix = "<RELAY> ";
    
    private static RelayWorkerManager m_instance = null;
    private static Properties m_config = null;

    /**
     * The config is kept from the first call only; later arguments are ignored.
     */
    public static RelayWorkerManager getInstance(Properties config) {
        if (m_instance == null) {
            m_instance = new RelayWorkerManager();
            m_config = config;
        }
        return m_instance;
    }

    /**
     * 외부 서버에 명령을 전송해주고 외부서버의 정보를 받아옵니다.
     * @param cmd
     * @return
     * @throws Exception
     */
    public BaseCommand doRelay(BaseCommand cmd) throws Exception {
    	
        BaseCommand innerCmd = (BaseCommand) cmd.getValue("CMD");
        Stack relayInfo = (Stack) cmd.getValue("RELAY_INFO");
        
        String connectType = null;
        String machineType = null;
        String ip = null;
        String port = null;
        BaseCommand newCmd = null;
        
        // Hops are popped from the top of RELAY_INFO. Example with a stack [A, B]: this agent
        // sends to B with [A]; B sends to A with RELAY_INFO cleared; A takes this branch and sends
        // the bare inner command to TARGET_IP.
        if (relayInfo == null || relayInfo.size() == 0) {
        	//릴레이 정보가 없는 경우 다음 계약된 에이전트 or 마지막에이전트 정보가 남아있는 경우
        	//cmd객체에 hashmap에 서버의 정보 - 플렛폼 타입, 아이피 포트 존재        	
            HashMap cmdHash = (HashMap) innerCmd.getValue("HASHMAP");
            
            connectType = (String) cmdHash.get("CONNECT_TYPE");
            machineType = (String) cmdHash.get("MACHINE_TYPE");
            ip = (String) cmdHash.get("TARGET_IP");
            port = (String) cmdHash.get("TARGET_PORT");
        	// On the last hop the inner command is sent unwrapped, with its own HASHMAP as
        	// connection parameters.
        	newCmd = innerCmd;
        	
        } else {
        	//다음 릴레이 경유지가 있는경우
            HashMap relayMap = (HashMap) relayInfo.pop();
            
            // Clearing it when the last hop was popped makes the next agent take the last-hop
            // branch.
            if (relayInfo.size() ==  0) {
            	cmd.setValue("RELAY_INFO", null);
            }
        	
        	//다음 릴레이의 정보를 cmd 객체에서 받아옵니다.
            relayInfo      = (Stack) cmd.getValue("RELAY_INFO");
            connectType    = (String) relayMap.get("CONNECT_TYPE");
            machineType    = (String) relayMap.get("MACHINE_TYPE");
            ip             = (String) relayMap.get("TARGET_IP");
            port           = (String) relayMap.get("TARGET_PORT");
            
            //릴레이 정보를 갱신 해서 다시한번 릴레이를 생성 합니다.
            newCmd = new RelayCommand();
            newCmd.setValue("CMD", innerCmd);
            newCmd.setValue("RELAY_INFO", relayInfo);
            // A fresh map, because makeConnection writes the timeout and the client into it.
            newCmd.setValue("HASHMAP", new HashMap());
        }
        
        ValidationUtil.validNull(ip, "Remote Ip is not valid or empty");
        ValidationUtil.validNull(port, "Remote Port is not valid or empty");
        
        //지정된 플랫폼에 대한 연결 정보를 받아옵니다.
        IConnector connector = getConnector(connectType, machineType);
        
        //현재 에이전트에서 연결하는 에이전트 및 표적 서버 ip 등록
        connector.setIp(ip);
        connector.setPort(port);
        
        //외부에 서버로 명령을 전송 해주는 중계 또는 표적 에이전트 정보
        logger.info(logPrefix + "| Connect Remote IP = " + ip);
        logger.info(logPrefix + "| Connect Remote Port= " + port);
        
        //외부 에이전트나 시스템하고의 커넥션
        Object conn = null;

        try {
            //명령에 지정한 플랫폼에 커넥션을 엽니다.
            conn = makeConnection(newCmd, connector);
            
            //외부 계약된 에이전트 또는 시스템에 명령을 전송합니다.
            BaseCommand result = connector.connect(newCmd); 

            return result;
            
        } catch (Exception e) {
            // The target is prepended so the caller sees which hop failed. The original exception
            // is not attached as the cause.
            throw new Exception(ip + ":" + port + "=>" + e.getMessage());
            
        } finally {
            try {
                // Multiple commands keep their connection open here. It stays stored in the
                // HASHMAP by makeConnection.
                if (conn != null && !newCmd.isMultiple())
                    connector.close(conn);
            } catch (Exception e) {
            }
        }
    }
    
    
    /**
     * 커멘드에 타입에서 플랫 폼 타입등에 대한 정보를 설정하고 커넥터를 반환 합니다.
     * @param connectType
     * @param machineType
     * @return
     * @throws Exception
     */
    private IConnector getConnector(String connectType, String machineType) throws Exception {
        // Lookup order is CLASS_CONNECTOR.<connectType>_<machineType>, then
        // CLASS_CONNECTOR.<connectType>. A null type becomes the text "null" in the key.
        String connClassName = m_config.getProperty("CLASS_CONNECTOR." + connectType + "_" + machineType);
        if (connClassName == null) 
        	connClassName = m_config.getProperty("CLASS_CONNECTOR." + connectType);
        
        logger.info(logPrefix + "[" + connClassName + "] Connector Class invoked");
        ValidationUtil.validNull(connClassName, "Can't find Remote System Connector Class");
        
        try {
            Class connClass  = Class.forName(connClassName);
            // The connector class needs a public no-arg constructor, and a new instance is made
            // for every relay call.
            IConnector con = (IConnector) connClass.newInstance();
            con.setConnectType(connectType);
            con.setMachineType(machineType);
            
            return con;
        } catch (Exception e) {
        	e.printStackTrace();
        	throw new Exception("Can't load Remote System Connector Class [" + connClassName + "]", e);
        }
    }

    
    /**
     * 외부 시스템하고 연결을 열고 파라미터에 등록 합니다.
     * @param cmd
     * @param conn
     * @return
     * @throws Exception
     */
    protected Object makeConnection(BaseCommand cmd, IConnector conn) throws Exception {
        // The command must carry a HASHMAP, or this fails with a NullPointerException.
        HashMap param = (HashMap) cmd.getValue("HASHMAP");

        //소켓 타임 아웃 넣기...
        param.put("sock.timeOut", m_config.getProperty("sock.timeOut"));
        Object client = conn.open(param);

        // The opened client is stored under its runtime class name.
        param.put(client.getClass().getName(), client);
        return client;
    }

}
