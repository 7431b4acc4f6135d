package com.ellenix.cf.daemon.agent;

import com.ellenix.cf.daemon.log.AgentLogService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.Logger;

/**
 * UDeployDeamon Server Listener Socket Thread Class.<BR>
 * 받은 요청에 의해 Worker Thread를 생성하고, Worker Thread가 실행위임.
 */
public class AgentListenerThread extends Thread
{
    Logger                 logger           = null;

    private ServerSocket   m_serverSocket;

    private Properties     m_config;
    
    private boolean        m_isRunFlag;
    
    private ThreadGroup    m_threadGroup;
    
    private String         startTime;
    
    private String ip;
    private String port;

    /**
     * ServerSocket을 생성하고, Logger 및 Log Cleaner를 설정함.<BR>
     * 
     * @param config Agent 기동시에 사용된 Propeties Files.
     * @throws IOException 
     * @throws Exception 
     */
    public AgentListenerThread(Properties config) throws IOException, Exception
    {
        // base Param Settings
        m_config = config;
        m_isRunFlag = true;

        // Get an Settings.
        String defaultIp = "";
        try
        {
        	defaultIp = InetAddress.getLocalHost().getHostAddress();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	defaultIp = "127.0.0.1";
        }
        ip = m_config.getProperty("agent.ip", defaultIp);
        // Defaults are port 30501 and a backlog of 10 pending connections.
        port = m_config.getProperty("agent.port", "30501");
        int queueCnt = Integer.parseInt(m_config
                .getProperty("queue.count", "10"));

        // Make Logger File Name
        // Logger Setting
        String loggerFileName = m_config
                .getProperty("logger.config.fileName");
        if (loggerFileName == null)
        {
            loggerFileName = "./logs/Agent.log";
        }
        // A name containing "log4j" is read as a properties file, and the real log path is taken
        // from log4j.appender.dailyfile.File. The log cleaner also watches that path.
        if(loggerFileName.indexOf("log4j")>-1){
        	Properties logFile = init(loggerFileName);
        	loggerFileName = logFile.getProperty("log4j.appender.dailyfile.File");
        }

        // Initial Logging
        System.out.println("AGENT Started at " + ip + " : " + port);
        System.out.println("Agent Logger Name is " + loggerFileName);
        AgentLogService.configure(loggerFileName);
        logger = AgentLogService.getLogger();
        logger.info("AGENT Started at " + ip + " : " + port);

        // Make ServerSocket and Initializing
        m_serverSocket = new ServerSocket(Integer.parseInt(port), queueCnt,
                InetAddress.getByName(ip));
        // Workers join this group so that setRunFlag can interrupt all of them at once.
        m_threadGroup = new ThreadGroup("A_ServerAcceptThread");

        // Log Cleaner Timer Setting
        if ("on".equals(m_config.getProperty("log.cleaner.enable", "off")))
        {
            Timer tm = new Timer(false);
            // 24*60*60*1000 = 86,400,000 ms, so the cleaner first runs one day after start and
            // then daily. Timer(false) is not a daemon thread, so it keeps the JVM alive after the
            // listener ends.
            long periodMillis = 24 * 60 * 60 * 1000;
            tm.schedule(new LogCleanerTask(loggerFileName, m_config
                    .getProperty("log.cleaner.period.days", "30")),
                    periodMillis, periodMillis);
        }
    }

    /**
     * 로직의 흐름을 조정하기 위해 Flag Setting.<BR>
     * 
     * @param flag
     *            true/false
     */
    public void setRunFlag(boolean flag)
    {
        try
        {
            // Interrupting does not wake a thread blocked in accept; stopAgent closes the server
            // socket for that.
            m_threadGroup.interrupt();
            this.interrupt();

            m_isRunFlag = flag;
        }
        catch (IllegalThreadStateException err)
        {}
        catch (Exception e)
        {}
    }

    /**
     * 서버 Shutdown.<BR>
     */
    public void stopAgent()
    {
        try
        {
            // The flag is cleared before the socket is closed, so the exception thrown out of
            // accept counts as a normal stop and is not logged.
            setRunFlag(false);
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (m_serverSocket != null)
            {
                try
                {
                    m_serverSocket.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * loop를 돌면서 ServerSocket의 명령을 받은 후 Worker Thread에 위임.<BR>
     */
    public void run()
    {
        AgentWorkerThread workerThread = null;
        Socket receiveSocket = null;
        try
        {
            // Set Agent Start Time.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy.MM.dd HH:mm:ss");
            setAgentStartTime(formatter.format(new Date()));

            while (m_isRunFlag)
            {
                receiveSocket = m_serverSocket.accept();
                workerThread = new AgentWorkerThread(m_threadGroup,
                        receiveSocket, m_config);
                workerThread.start();
                // The 20 ms pause limits accepts to about 50 per second. An interrupt during the
                // pause ends the loop.
                Thread.sleep(20);
                receiveSocket = null;
            }
            System.out.println("End Deployment Agent by " + ip + ":" + port);
        }
        catch (InterruptedException ie)
        {
            // 특별히 처리 할 것이 없음
        }
        catch (Exception e)
        {
            if (m_isRunFlag)
                logger.severe("AGENT listener stopped at " + ip + " : " + port + " : " + e);
        }
    }

    /**
     * Agent 시작 시간 반환.<BR>
     * 
     * @return Agent 시작시간 문자열
     */
    public String getAgentStartTime()
    {
        return startTime;
    }

    /**
     * Agent 시작 시간 설정.<BR>
     * 
     * @param startTime
     *            Agent 시작시간 문자열
     */
    public void setAgentStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    /**
     * 로그 설정 Properties File 로딩.<BR>
     * @param args 파라메터의 Properties File 
     * @return Properties 
     */
	public Properties init(String args)
	{
		// Tries a classpath resource first, then a file path. On any failure it returns an empty
		// or partly loaded Properties.
		Properties config = new Properties();

		InputStream in = null;

		try
		{
			in = this.getClass().getResourceAsStream(args);
			if (in == null)
			{
				in = new FileInputStream(args);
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

}
