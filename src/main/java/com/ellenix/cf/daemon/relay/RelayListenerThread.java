/*
 * Accepts relay connections on a configured address and starts one worker thread per connection,
 * all in a shared thread group. The constructor reads server.ip and server.port and binds the
 * socket at once, so start() follows construction. setRunFlag(false) interrupts the workers and
 * this thread, then clears the flag the accept loop checks.
 */
package com.ellenix.cf.daemon.relay;

import com.ellenix.cf.daemon.log.AgentLogService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.logging.Logger;

import jspeed.base.util.DateHelper;

/**
 * RELAY Server Center
 * 
 */
public class RelayListenerThread extends Thread {
    Logger logger = AgentLogService.getLogger();
    private ServerSocket m_serverSocket;
    private Properties m_config;
    private boolean m_isRunFlag;
    private ThreadGroup m_threadGroup;
    private String startTime;

    private String ip;
    private String port;

    public RelayListenerThread(Properties config) throws IOException, Exception {
        m_config        = config;
        m_isRunFlag    = true;
        // Without server.ip the local host address is used; the port defaults to 30501 and is
        // parsed only when binding.
        ip             = m_config.getProperty ("server.ip"  ,InetAddress.getLocalHost().getHostAddress());
        port           = m_config.getProperty("server.port","30501");
        
        System.out.println("RELAY SERVER Started at "+ip+ " : " +port);
        logger.info("RELAY SERVER Started at "+ip+ " : " +port);
        
        // The backlog holds 5 pending connections; a bad port or address makes the constructor
        // throw.
        m_serverSocket = new ServerSocket(Integer.parseInt(port),5,InetAddress.getByName(ip));
        m_threadGroup = new ThreadGroup("A_ServerAcceptThread");
    }

    public void setRunFlag(boolean flag) {
        try {
            m_threadGroup.interrupt();
            interrupt();
            m_isRunFlag = flag;
        } catch (IllegalThreadStateException exie) {
        } catch (Exception e) {
        }
    }

    public void stopServer() {
        try {
            // Ends the whole JVM, not only this listener.
            System.exit(0);
        } catch (Exception e) {
        }
    }

    public void run() {
        try {
            while (m_isRunFlag) {
                // Overwritten on every loop pass, so it holds the time the latest wait for a
                // client began.
                setServerStartTime(DateHelper.currentTime("yyyy.MM.dd HH:mm:ss"));

                RelayWorkerThread workerThread = new RelayWorkerThread(m_threadGroup,
                		                                                 m_serverSocket.accept(),
                		                                                 m_config);
                workerThread.start();

                // An interrupt during this pause raises InterruptedException, which ends run
                // without logging.
                Thread.sleep(300L);
            }
            System.out.println("End "+"Relay"+" Server by "+ip+":"+port);
        } catch (InterruptedException inte) {
        } catch (Exception e) {
            // Any other failure, such as accept throwing, stops accepting for good.
            logger.severe("RELAY SERVER listener stopped at "+ip+" : "+port+" : "+e);
        }
    }

    public String getServerStartTime() {
        return startTime;
    }

    public void setServerStartTime(String startTime) {
        this.startTime = startTime;
    }
    
}
