package com.ellenix.cf.rt.connect.impl;

import com.ellenix.cf.TestDB;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.daemon.agent.TestAgent;
import com.ellenix.cf.rt.connect.ConnectManager;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.util.Crypt;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;


import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Connect type F: FileTransfer through FTPConnector (daemon.cmd.deploy.ftp.FTPFileManager) against
 * an FTP server on loopback, for a connection registered in CF_CONNECT_INFO and read as the server
 * reads it (ConnectManager.getConnectionInfoById).
 */
public class FTPConnectorTest {

	@TempDir
	Path dir;

	private static FtpServer server;
	private static File home;

	@BeforeAll
	static void startFtpServer() throws Exception {
		home = Files.createTempDirectory("cf-ftp").toFile();
		int port = TestAgent.freePort();
		server = ftpServer(home, port);

		Crypt crypt = new Crypt();
		String sql = "INSERT INTO CF_CONNECT_INFO (CONNECT_ID, CONNECT_NAME, TARGET_IP, TARGET_PORT, CONNECT_TYPE, MACHINE_TYPE, FTP_ID, FTP_PASSWORD)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		TestDB.sql(sql, new Object[] {9701, "ftp", "127.0.0.1", String.valueOf(port), "F", "S", "deploy", crypt.encrypt("ftp-secret")});
		TestDB.sql(sql, new Object[] {9702, "ftp bad password", "127.0.0.1", String.valueOf(port), "F", "S", "deploy", crypt.encrypt("wrong")});
	}

	/** An FTP server on 127.0.0.1:port, started, with the writing user deploy / ftp-secret at home. */
	public static FtpServer ftpServer(File home, int port) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("deploy");
		user.setPassword("ftp-secret");
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	@AfterAll
	static void stop() throws Exception {
		TestDB.sql("DELETE FROM CF_CONNECT_INFO WHERE CONNECT_ID IN (?, ?)", new Object[] {9701, 9702});
		server.stop();
	}

	private static HashMap connection(String connectId) throws Exception {
		HashMap in = new HashMap();
		in.put("CONNECT_ID", connectId);
		in.put("HEALTH_CHECK", "Y");
		return ConnectManager.getInstance().getConnectionInfoById(in);
	}

	private static HashMap conn(HashMap connection, String key, Object value) {
		HashMap m = new HashMap(connection);
		m.put(key, value);
		return m;
	}

	@Test
	void filesAreMadeListedReadAndDeletedOverFtp() throws Exception {
		HashMap c = connection("9701");
		assertEquals("1", c.get("STATE"));
		FileTransfer ft = FileTransfer.getInstance();
		HashMap g = new HashMap();
		try {
			Path local = Files.write(dir.resolve("local.txt"), "hello ftp".getBytes());

			assertTrue(ft.makeDir(g, conn(c, "TARGET_PATH", "/deploy/sub")));
			assertTrue(new File(home, "deploy/sub").isDirectory());
			assertTrue(ft.copyFileToRemote(g, new HashMap(c), local.toString(), "/deploy/sub/a.txt").isSuccess());
			assertArrayEquals("hello ftp".getBytes(), Files.readAllBytes(new File(home, "deploy/sub/a.txt").toPath()));

			assertEquals(Arrays.asList("/deploy", "/deploy/sub"), ft.getDirectorys(conn(c, "TARGET_PATH", "/deploy")));
			List view = ft.viewDir(conn(c, "TARGET_PATH", "/deploy/sub"));
			assertEquals(1, view.size());
			assertEquals("/deploy/sub/a.txt", ((FileModel) view.get(0)).getPath());
			List files = ft.getFiles(g, conn(c, "TARGET_PATH", "/deploy/sub"));
			assertArrayEquals("hello ftp".getBytes(), ((FileModel) files.get(0)).getFileSource());
			FileModel got = ft.getFile(g, conn(c, "TARGET_FILE", "/deploy/sub/a.txt"));
			assertArrayEquals("hello ftp".getBytes(), got.getFileSource());

			assertTrue(ft.deleteFile(g, conn(c, "TARGET_FILE", "/deploy/sub/a.txt")));
			assertFalse(new File(home, "deploy/sub/a.txt").exists());
		} finally {
			ConnectorFactory.getInstance().allConnectorClose(g);
		}
	}

	@Test
	void getOfAMissingFileIsFileNotFound() throws Exception {
		HashMap c = conn(connection("9701"), "TARGET_FILE", "/none.txt");
		assertThrows(FileNotFoundException.class, () -> FileTransfer.getInstance().getFile(new HashMap(), c));
	}

	@Test
	void aRefusedLogInIsNotAliveAndFailsTheCommand() throws Exception {
		HashMap c = connection("9702");
		assertEquals("64", c.get("STATE"));
		Exception e = assertThrows(Exception.class, () -> FileTransfer.getInstance().getFile(new HashMap(), conn(c, "TARGET_FILE", "/none.txt")));
		assertTrue(e.getMessage().contains("FTP Server login failed"), e.getMessage());
	}
}
