package com.ellenix.cf.rt.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.daemon.agent.TestAgent;
import com.ellenix.cf.web.WebAppServer;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * A target connection registered and changed as the admin screen does, in the running web
 * application. The connection-licence check that follows the commit refuses (there is no
 * ConnectionLicense.xml), and the row stays.
 */
@ExtendWith(WebAppServer.class)
class ConnectManagerTest {

	@Test
	void createAndModifyCommitThenTheLicenceCheckRefuses() throws Exception {
		TestAgent.start();
		HashMap conn = TestAgent.conn();
		conn.put("CONNECT_NAME", "agent one");
		Exception refused = assertThrows(Exception.class, () -> ConnectManager.getInstance().createConnectInformation(conn));
		assertEquals("Invalid license: the key check failed.", refused.getMessage());
		String id = (String) conn.get("CONNECT_ID");
		assertTrue(Integer.parseInt((String) conn.get("CURRENT_CONNECTION_COUNT")) >= 1);

		HashMap byId = new HashMap();
		byId.put("CONNECT_ID", id);
		byId.put("HEALTH_CHECK", "Y");
		HashMap row = ConnectManager.getInstance().getConnectionInfoById(byId);
		assertEquals("agent one", row.get("CONNECT_NAME"));
		assertEquals("1", row.get("STATE"));

		conn.put("CONNECT_NAME", "agent one moved");
		conn.put("TARGET_PORT", String.valueOf(TestAgent.freePort()));
		assertThrows(Exception.class, () -> ConnectManager.getInstance().modifyConnectInformation(conn));
		row = ConnectManager.getInstance().getConnectionInfoById(byId);
		assertEquals("agent one moved", row.get("CONNECT_NAME"));
		assertEquals("64", row.get("STATE"));

		HashMap search = new HashMap();
		search.put("CONNECT_TYPE", "A");
		List list = ConnectManager.getInstance().getConnectListWithParam(search);
		HashMap listed = (HashMap) list.stream().filter(m -> id.equals(String.valueOf(((HashMap) m).get("CONNECT_ID")))).findFirst().get();
		assertEquals("Agent", listed.get("CONNECT_TYPE_NM"));
		assertEquals("Standard", listed.get("MACHINE_TYPE_NM"));
		assertTrue(list.stream().allMatch(m -> "A".equals(((HashMap) m).get("CONNECT_TYPE"))));
	}
}
