package com.ellenix.cf.daemon.agent;

import com.ellenix.cf.rt.file.FileTransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;

/**
 * One deployment agent per test JVM, started from its properties file on a free loopback port
 * (the agent's restart replaces the one agent of the JVM).
 */
public class TestAgent {

	private static String port;
	private static File dir;

	public static synchronized void start() throws Exception {
		// The port doubles as the started flag, so a second call returns at once and the JVM keeps
		// one agent. The port is set only after the agent starts, so if that start throws, a later
		// call tries again with a new folder.
		if (port != null) return;
		dir = Files.createTempDirectory("cf-agent").toFile();
		Properties p = new Properties();
		p.setProperty("agent.ip", "127.0.0.1");
		// The OS picks a free port before the properties are written, because the agent reads its
		// port only from this file.
		p.setProperty("agent.port", String.valueOf(freePort()));
		p.setProperty("agent.timeOut", "10000");
		p.setProperty("logger.config.fileName", new File(dir, "logs/Agent.log").getPath());
		File props = new File(dir, "agent.properties");
		FileOutputStream out = new FileOutputStream(props);
		p.store(out, null);
		out.close();
		new DeploymentAgent(new String[] {props.getPath()}).start();
		// This must come before awaitAlive, because conn() sends the health check to this port.
		port = p.getProperty("agent.port");
		awaitAlive();
	}

	/** Folder of the agent's files: its properties and logs/Agent.log. */
	public static File dir() {
		return dir;
	}

	/** Connection data of the agent as the server gives it to FileTransfer. */
	public static HashMap conn() {
		return conn(port);
	}

	/**
	 * These values match the CF_CONNECT_INFO rows that RelayServerTest registers. The same map
	 * with the relay's port addresses the relay.
	 */
	public static HashMap conn(String port) {
		HashMap m = new HashMap();
		m.put("TARGET_IP", "127.0.0.1");
		m.put("TARGET_PORT", port);
		m.put("CONNECT_TYPE", "A");
		m.put("MACHINE_TYPE", "S");
		return m;
	}

	/**
	 * Polls up to 100 times, 100 ms apart (about 10 s in all). Returns the first health-check
	 * answer, or rethrows the last failure.
	 */
	public static HashMap awaitAlive() throws Exception {
		Exception last = null;
		for (int i = 0; i < 100; i++) {
			try {
				return FileTransfer.getInstance().healthCheck(conn());
			} catch (Exception e) {
				last = e;
				Thread.sleep(100);
			}
		}
		throw last;
	}

	public static int freePort() throws Exception {
		// Port 0 lets the OS choose. The socket is closed so the agent can bind the port.
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}
}
