package com.ellenix.cf.daemon.agent;

import com.ellenix.cf.osgi.CFAgentActivator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * CF Agent Main Class.
 */
public class DeploymentAgent
{
    private Properties         m_config;

    // Socket Connection Listen Thread.
    private AgentListenerThread serverThread = null;

    
    /**
     * Agent Main Class로 agent 설정파일의 경로를 받아옴.<BR>
     * @param args 설정파일 경로
     */
    public static void main(String args[])
    {
        // Exactly one argument, the config path, is tried as a classpath resource and then as a
        // file.
        if (args.length != 1)
        {
            System.err.println("Usage: DeploymentAgent <dir>");
            System.exit(0);
        }

        new DeploymentAgent(args).start();
    }

    /**
     * Config 파리메터를 내부 변수에 setting.<BR>
     * @param args agent 설정파일
     */
    public DeploymentAgent(String[] args)
    {
        // If loading fails, the Properties stays empty and the listener runs on its defaults.
        m_config = init(args);
        CFAgentActivator.getActivator().setAgent(this, args);
    }

    /**
     * args 경로에서 Agent 설정파일을 loading.<BR>
     * 
     * @param args
     *            설정파일 경로.
     * @return 설정파일 Properties Object
     */
    public Properties init(String[] args)
    {
        Properties config = new Properties();

        InputStream in = null;

        try
        {
        	System.out.println(args[0]);
            in = this.getClass().getResourceAsStream(args[0]);
            if (in == null)
            {
                in = new FileInputStream(args[0]);
            }

            config.load(in);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception ee)
            {
            }
        }
        return config;
    }

    /**
     * Agent 서비스 종료.
     */
    public void stop()
    {
        try
        {
            // 1) Stop Server
            serverThread.stopAgent();
        }
        catch (NumberFormatException nfe)
        {
            nfe.printStackTrace();
            System.exit(1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(0);
        }
    }

    /**
     * Agent Thread를 생성하고, 서비스 시작.
     */
    public void start()
    {
        try
        {
            // 1) Make Server Thread
            serverThread = new AgentListenerThread(m_config);
            // 2) Start Server
            serverThread.start();
        }
        catch (NumberFormatException nfe)
        {
            nfe.printStackTrace();
            System.exit(1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(0);
        }
    }

    /**
     * 서버 기동 시간 정보 얻어오기.
     * @return 서버기동 시작 시간 문자열
     * @throws Exception 
     */
    public String getAgentStagingTime() throws Exception
    {
    	// Null until the listener thread has started running.
    	return serverThread.getAgentStartTime();
    }
}
