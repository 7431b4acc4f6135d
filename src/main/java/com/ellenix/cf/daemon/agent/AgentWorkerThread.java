package com.ellenix.cf.daemon.agent;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.daemon.cmd.IProcessCommand;
import com.ellenix.cf.daemon.cmd.RemoteCommandFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Properties;

/**
 * UDeploy 입력 Command 처리 Class.<BR>
 * 파라메터로 넘어온 정보에 대해 CommandHandler를 생성하고 실행함.
 */
public class AgentWorkerThread extends Thread
{
    private Socket               m_socket;
    private Properties           m_config;

    // Input Stream Object
    private ObjectInputStream    m_inputStream;

    // Output Stream Object
    private ObjectOutputStream   m_outputStream;

    /**
     * 접속된 Socket과 설정으로 Worker Thread를 생성하고 Time Out을 설정함.
     */
    public AgentWorkerThread(ThreadGroup tg, Socket sock, Properties config)
            throws IOException
    {
        super(tg, "Agent Thread Group");
        m_socket = sock;
        m_config = config;
        // Create Command Process Handler Template Instance
        RemoteCommandFactory.getInstance().setConfig(m_config);
        // Set Time Out
        int timeOut = Integer.parseInt(m_config.getProperty("agent.timeOut",
                "60000"));
        m_socket.setSoTimeout(timeOut);
    }

    /**
     * UDeployDeamon Actual Executing Method.<BR>
     */
    public void run()
    {
        BaseCommand cmd = null;

        try
        {
            // Initializing input/output stream
            m_inputStream = new ObjectInputStream(m_socket.getInputStream());
            m_inputStream.setObjectInputFilter(BaseCommand.SERIAL_FILTER);
            m_outputStream = new ObjectOutputStream(m_socket.getOutputStream());

            cmd = (BaseCommand) m_inputStream.readObject();

            BaseCommand resultCmd = null;
            if (cmd.getCommandType().equals("EXECUTE"))
            {
                resultCmd = processCommand(cmd, m_outputStream);
            }
            else
            {
                resultCmd = processCommand(cmd);
            }
            m_outputStream.writeObject(resultCmd);
        }
        catch (IOException io)
        {
            io.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (m_inputStream != null)
            {
                try
                {
                    m_inputStream.close();
                    m_inputStream = null;
                }
                catch (Exception e)
                {}
            }
            if (m_outputStream != null)
            {
                try
                {
                    m_outputStream.flush();
                    m_outputStream.close();
                    m_outputStream = null;
                }
                catch (Exception e)
                {}
            }
            if (m_socket != null)
            {
                try
                {
                    m_socket.close();
                    m_socket = null;
                }
                catch (Exception e)
                {}
            }
        }
    }

    /**
     * Command 처리 Handler 호출 메소드<BR>
     * Index 테이블의 MachineType 및 Connect Type의 결과에 따라 Handler생서<BR>
     * 동적로딩하고 Command 실행.<BR>
     * <BR>
     * 
     * @param cmd
     *            실제 처리 부분을 담고 있는 Command Object
     * @return 실행 계과
     */
    private BaseCommand processCommand(BaseCommand cmd)
    {
        HashMap inHash = (HashMap) cmd.getValue("HASHMAP");

        IProcessCommand iCommandMgr = RemoteCommandFactory.getInstance()
                .getCmdFactoryObj(
                        cmd.getCommandType(),
                        (String) inHash.get("MACHINE_TYPE") == null ? "S"
                                : (String) inHash.get("MACHINE_TYPE"),
                        (String) inHash.get("CONNECT_TYPE") == null ? "A"
                                : (String) inHash.get("CONNECT_TYPE"));
        // 처리할 Handler가 없는 경우 에러 메시지 설정
        if (iCommandMgr == null)
        {
            String errMsg = "CLASS NOT FOUND::" + cmd.getCommandType()
                    + "_"
                    + (inHash.get("CONNECT_TYPE") == null ? "A"
                            : (String) inHash.get("CONNECT_TYPE") + "_" +
                                    (inHash.get("MACHINE_TYPE") == null ? "S"
                                            : (String) inHash
                                                    .get("MACHINE_TYPE")));
            System.out.println(errMsg);
            cmd.setResult(false, errMsg, null);
            cmd.setValue("cmd.result", "false");
            return cmd;
        }

        return iCommandMgr.processCommand(cmd);
    }

    /**
     * Execute Command의 처리를 위한 메서드<BR>
     * 파라메터로 넘어온 Command Type을 확인하여, Factory Class를 통해 적접 Instance 생성 및 실행.<BR>
     * 
     * @param cmd
     *            실제 처리를 담당할 Command Object
     * @return 실행결과
     */
    private BaseCommand processCommand(BaseCommand cmd, ObjectOutputStream oos)
    {
        HashMap inHash = (HashMap) cmd.getValue("HASHMAP");

        IProcessCommand iCommandMgr = RemoteCommandFactory.getInstance()
                .getCmdFactoryObj(
                        cmd.getCommandType(),
                        (String) inHash.get("MACHINE_TYPE") == null ? "S"
                                : (String) inHash.get("MACHINE_TYPE"),
                        (String) inHash.get("CONNECT_TYPE") == null ? "A"
                                : (String) inHash.get("CONNECT_TYPE"));

        return iCommandMgr.processCommand(cmd, m_outputStream);
    }
}
