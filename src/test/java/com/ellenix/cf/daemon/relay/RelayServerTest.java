package com.ellenix.cf.daemon.relay;

import com.ellenix.cf.TestDB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.daemon.agent.TestAgent;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.relay.RelayConnectInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Properties;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The relay server on loopback: the server's commands to the agent go through it once a relay is
 * registered for the agent (CF_RELAY_CONNECT_INFO), and it runs itself only the commands its
 * properties allow (here ping).
 */
class RelayServerTest {

	private static String relayPort;

	@BeforeAll
	static void start() throws Exception {
		// The agent must be running first, because its port goes into connection row 9601.
		TestAgent.start();
		relayPort = String.valueOf(TestAgent.freePort());
		Properties p = new Properties();
		p.setProperty("server.ip", "127.0.0.1");
		p.setProperty("server.port", relayPort);
		p.setProperty("server.timeOut", "10000");
		// Only DEPLOY command 3 runs on the relay itself. The second test expects viewDir, sent as
		// command 4, to be refused with these values in the message.
		p.setProperty("available.agent.cmd.type", "DEPLOY");
		p.setProperty("available.agent.cmd", "3");
		p.setProperty("CLASS_CONNECTOR.A", "com.ellenix.cf.rt.connect.impl.AgentConnector");
		// The first test reads this value back from the forwarded health-check answer.
		p.setProperty("sock.timeOut", "5000");
		File props = new File(TestAgent.dir(), "relay.properties");
		FileOutputStream out = new FileOutputStream(props);
		p.store(out, null);
		out.close();
		RelayServer.main(new String[] {props.getPath()});

		HashMap agent = TestAgent.conn();
		// Row 9601 is the agent and 9602 is the relay. The CF_RELAY_CONNECT_INFO row sends
		// commands for 9601 through 9602.
		TestDB.sql("INSERT INTO CF_CONNECT_INFO (CONNECT_ID, TARGET_IP, TARGET_PORT, CONNECT_TYPE, MACHINE_TYPE) VALUES (?, ?, ?, ?, ?)",
				new Object[] {9601, "127.0.0.1", agent.get("TARGET_PORT"), "A", "S"});
		TestDB.sql("INSERT INTO CF_CONNECT_INFO (CONNECT_ID, TARGET_IP, TARGET_PORT, CONNECT_TYPE, MACHINE_TYPE) VALUES (?, ?, ?, ?, ?)",
				new Object[] {9602, "127.0.0.1", relayPort, "A", "S"});
		TestDB.sql("INSERT INTO CF_RELAY_CONNECT_INFO (CONNECT_ID, RELAY_CONNECT_ID) VALUES (?, ?)", new Object[] {9601, 9602});
		// Called after every change to these rows, so the relay map in use follows the table.
		RelayConnectInfo.load();
	}

	@AfterAll
	static void unregister() throws Exception {
		// The map row goes first, then both connection rows. The reload afterwards lets later
		// classes in this JVM reach the agent directly again.
		TestDB.sql("DELETE FROM CF_RELAY_CONNECT_INFO WHERE CONNECT_ID = ?", new Object[] {9601});
		TestDB.sql("DELETE FROM CF_CONNECT_INFO WHERE CONNECT_ID IN (?, ?)", new Object[] {9601, 9602});
		RelayConnectInfo.load();
	}

	@Test
	void commandsToARelayedAgentGoThroughTheRelay() throws Exception {
		// The target is the agent's own port, yet the answer carries the relay's sock.timeOut.
		// That shows the command went through the relay.
		HashMap result = FileTransfer.getInstance().healthCheck(TestAgent.conn());
		assertEquals("I AM ALIVE", result.get("cmd.result"));
		// the relay hands its socket timeout to the command it forwards
		assertEquals("5000", result.get("sock.timeOut"));
	}

	@Test
	void relayRunsAnAllowedCommandAndRefusesOthers() throws Exception {
		HashMap relay = TestAgent.conn(relayPort);
		assertEquals("I AM ALIVE", FileTransfer.getInstance().healthCheck(relay).get("cmd.result"));
		relay.put("TARGET_PATH", TestAgent.dir().getPath());
		Exception e = assertThrows(Exception.class, () -> FileTransfer.getInstance().viewDir(relay));
		assertTrue(e.getMessage().startsWith("INVALID_COMMAND : CommandType=[DEPLOY], Command=[4]"), e.getMessage());
	}
}
