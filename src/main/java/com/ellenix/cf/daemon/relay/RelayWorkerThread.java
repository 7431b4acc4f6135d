/*
 * Serves one client connection per thread. It reads a single serialized BaseCommand, then either
 * forwards it through RelayWorkerManager when it is a RelayCommand, or checks it against the
 * configured allow-lists and runs it with the IProcessCommand chosen by RemoteCommandFactory. It
 * writes one result object back and closes the streams and the socket. Processing failures come
 * back as the request marked false, while read or write failures are only printed and get no
 * reply.
 */
package com.ellenix.cf.daemon.relay;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.daemon.cmd.IProcessCommand;
import com.ellenix.cf.daemon.cmd.RemoteCommandFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/** 
 * RELAY의 워커스레드 
 * 
 */

public class RelayWorkerThread extends Thread {

    private Socket m_socket;
    private Properties m_config;
    private ObjectInputStream m_inputStream;
    private ObjectOutputStream m_outputStream;

	public RelayWorkerThread(ThreadGroup tg, Socket sock, Properties config) throws IOException {
        super(tg, "Server Thread Group");
        m_socket  = sock;
        m_config  = config;

        //socket Timeout 설정 
        int timeOut = Integer.parseInt(m_config.getProperty("server.timeOut", "60000"));
        // The timeout defaults to 60000 ms. A stalled read then throws SocketTimeoutException,
        // which run catches as an IOException.
        m_socket.setSoTimeout(timeOut);

        // The config is handed to the factory singleton whenever a worker is built, before run
        // asks it for a handler.
        RemoteCommandFactory.getInstance().setConfig(m_config);
    }

    public void run() {
        try {
            m_inputStream = new ObjectInputStream(m_socket.getInputStream());
            // The filter is set before the first readObject, so it applies to the incoming
            // command.
            m_inputStream.setObjectInputFilter(BaseCommand.SERIAL_FILTER);
            m_outputStream = new ObjectOutputStream(m_socket.getOutputStream());

            // Only one command is handled per connection. An object that is not a BaseCommand
            // raises ClassCastException, which the generic handler catches, and no reply is sent.
            BaseCommand cmd = (BaseCommand) m_inputStream.readObject();
            BaseCommand resultCmd = processCommand(cmd);
            m_outputStream.writeObject(resultCmd);

		} catch (IOException io){
			io.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            // Input, output and socket are closed in that order, each in its own try, so a failure
            // closing one still closes the rest.
            if (m_inputStream != null)
                try {
                    m_inputStream.close();m_inputStream=null;
                } catch (Exception e) {}

            if (m_outputStream != null)
                try {
                    m_outputStream.flush();m_outputStream.close();m_outputStream=null;
                } catch (Exception e) {}

            if (m_socket != null)
                try {
                    m_socket.close();m_socket=null;
                } catch (Exception e) {}
        }
    }

    private BaseCommand processCommand(BaseCommand cmd) {
   
    	BaseCommand resultCmd = null;
    	
        try {
        	
            if (cmd instanceof RelayCommand) {
            	//릴레이커맨드이면 다른 agent서버에 명령을 전송 해주는 경우
                resultCmd = RelayWorkerManager.getInstance(m_config).doRelay(cmd);
                
            } else {
                // 명령 수행할 수 있는지 체크
                if (!isAvailableAgentCmd(cmd)) {
                	throw new Exception("INVALID_COMMAND : CommandType=["
                             + cmd.getCommandType() + "], Command=["+cmd.getCommand()+"]");
                }
                // The command must carry a HASHMAP value. If it is absent, inHash.get throws
                // NullPointerException, which is caught below and returned as a failed result.
                HashMap inHash = (HashMap) cmd.getValue("HASHMAP");

                //해당 커멘드에 대한 서버 요청 처리 class를 요청
                IProcessCommand iCommandMgr = RemoteCommandFactory.getInstance()
                		.getCmdFactoryObj(cmd.getCommandType(),  
                				          // null이면 "S"로 변경
	                					 (String) inHash.get("MACHINE_TYPE") == null ? "S" : (String) inHash.get("MACHINE_TYPE"),
	                					  "A"
	                					 );

                // A missing handler becomes an error whose name uses the defaults A and S when
                // CONNECT_TYPE or MACHINE_TYPE is absent.
                if (iCommandMgr == null)
                    throw new Exception("CLASS NOT FOUND::"+ cmd.getCommandType()+ "_"+
                    		                 (inHash.get("CONNECT_TYPE") == null ? "A" : (String) inHash.get("CONNECT_TYPE")+ "_"+
                    		                		 (inHash.get("MACHINE_TYPE") == null ? "S" : (String) inHash.get("MACHINE_TYPE"))));

                //해당 서버요청 처리 class에서 명령을 수행
                resultCmd = iCommandMgr.processCommand(cmd);

            }
            return resultCmd;
        } catch (Exception e) {
            e.printStackTrace();
            String errMsg = e.getMessage();
            System.out.println(errMsg);
            // On any failure the request object itself is returned, marked false with the
            // exception message as its reason.
            cmd.setResult(false, errMsg, null);
            cmd.setValue("cmd.result", "false");
            return cmd;
        }
    }


    /**
     * Remote Agent가 실행할 수 있는 명령인지 검사한다.
     * 
     * @param cmd
     * @return boolean
     */
    private boolean isAvailableAgentCmd(BaseCommand cmd) throws Exception {

        String propCmdType = m_config.getProperty("available.agent.cmd.type");
        String propCmd = m_config.getProperty("available.agent.cmd");
        
        // If either property is missing, both are replaced, so only the DEPLOY type with the ping
        // command passes.
        if (propCmdType == null || propCmd == null) { 
        	//에이전트 접속 환경정보가 없는 경우 배포국번만 접근 가능
        	propCmdType = "DEPLOY";
        	propCmd = String.valueOf(BaseCommand.CMD_AGENT_PING);
        }

        boolean bCmdType = false;
        boolean bCmd     = false;
        
        // The value all accepts any type. Otherwise the list is split on commas and matched
        // exactly with no trimming, so "DEPLOY, CONFIG" yields " CONFIG", which never matches
        // "CONFIG".
        if (!"all".equals(propCmdType)) {
            StringTokenizer stCmdType = new StringTokenizer(propCmdType, ",");
            while (stCmdType.hasMoreTokens()) {
                String token = stCmdType.nextToken();
                if (token.equals(cmd.getCommandType())) {
                    bCmdType = true;
                    break;
                }
            }
        } else {
            bCmdType = true;
        }

        if (!"all".equals(propCmd)) {
            // The command list is only searched once the type matched, so bCmd stays false
            // otherwise.
            if (bCmdType) {
                StringTokenizer stCmd = new StringTokenizer(propCmd, ",");
                while (stCmd.hasMoreTokens()) {
                    String token = stCmd.nextToken();
                    // The command is compared through String.valueOf, so a command value 5 matches
                    // the token "5".
                    if (token.equals(String.valueOf(cmd.getCommand()))) {
                        bCmd = true;
                        break;
                    }
                }
            }
        } else {
            bCmd = true;
        }

        if (bCmdType && bCmd) {
            return true;
        } else {
            return false;
        }
    }
    
}
