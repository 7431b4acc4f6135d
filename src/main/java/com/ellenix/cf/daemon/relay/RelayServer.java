/*
 * Entry point that loads a properties file named on the command line and starts the relay listener
 * with it.
 */
package com.ellenix.cf.daemon.relay;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/** 
 * RELAY SERVER를 기동하는 Class
 * 
 */
public class RelayServer {
    private Properties m_config;

    public static void main(String args[]) {
        // Exactly one argument, the config path, is required; otherwise it exits with status 0.
        if (args.length != 1) {
            System.err.println("Usage: RelayServer <dir>");
            System.exit(0);
        }

        new RelayServer(args).start();
    }

    public RelayServer(String args[]) {
        m_config = init(args);
    }
    
    public Properties init(String args[]) {
        Properties config = new Properties();
        InputStream in = null ;
        try {
            System.out.println(args[0]);
            in = getClass().getResourceAsStream(args[0]);
            // The classpath resource is tried first, then the same path on the file system.
            if (in == null) {
                in = new FileInputStream(args[0]);
            }
            config.load(in);
        } catch (Exception e) {
            // A load failure is only printed, so the listener starts with an empty or partial
            // config and its defaults.
            e.printStackTrace();
        } finally {
            try { in.close();} catch(Exception e){}
        }
        return config;
    }

    private void start() {
        try {
        	
        	RelayListenerThread serverThread = new RelayListenerThread(m_config);
            serverThread.start();
            
        } catch(java.lang.NumberFormatException nfe) {
            // A non-numeric server.port exits with status 1; other startup errors exit with 0.
            nfe.printStackTrace();
            System.exit(1);
        } catch(Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
    }

}
