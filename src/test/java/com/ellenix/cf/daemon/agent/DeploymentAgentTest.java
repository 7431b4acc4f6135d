/*
 * Tests drive the deployment agent on loopback through FileTransfer, BatchBuildManager, AuditRun2,
 * CommandTask and ConnectorFactory, as the server does. Each test method gets its own temporary
 * folder. Because the agent runs on the same machine, paths in that folder serve as the remote
 * paths. Most calls take a connection map from TestAgent.conn() with one extra key added by
 * conn(key, value). All tests share the one agent started before them, so the restart test waits
 * for it to answer again before it ends.
 */
package com.ellenix.cf.daemon.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.daemon.cmd.build.ftp.FTPCommand;
import com.ellenix.cf.rt.audit.AuditRun2;
import com.ellenix.cf.rt.batch.command.CommandTask;
import com.ellenix.cf.rt.build.BatchBuildManager;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.file.FileDeployCommand;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.FileTransfer;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The deployment agent on loopback, reached as the server reaches it: FileTransfer and the
 * other callers of ConnectorFactory with connect type A (rt.connect.impl.AgentConnector).
 */
class DeploymentAgentTest {

	/**
	 * JUnit fills this field with a new folder for each test method and deletes it afterwards, so
	 * files written through the agent never leak between tests.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void startAgent() throws Exception {
		TestAgent.start();
	}

	/**
	 * Sets the key that the FileTransfer call reads as its remote argument, such as TARGET_PATH or
	 * TARGET_FILE, on the map that TestAgent.conn() returns.
	 */
	private static HashMap conn(String key, Object value) {
		HashMap m = TestAgent.conn();
		m.put(key, value);
		return m;
	}

	@Test
	void healthCheckGivesTheAgentVersionToTheAudit() throws Exception {
		// A live agent answers with "I AM ALIVE" in cmd.result. AuditRun2.healthCheck also writes
		// the agent's version keys into the map it is given, which is why m is checked after the
		// call.
		assertEquals("I AM ALIVE", FileTransfer.getInstance().healthCheck(TestAgent.conn()).get("cmd.result"));
		HashMap m = TestAgent.conn();
		assertTrue(AuditRun2.healthCheck(m));
		assertEquals("v2", m.get("AGENT_VERSION_TYPE"));
		assertEquals(AuditRun2.AGENT_VERSION, m.get("AGENT_VERSION"));
	}

	@Test
	void filesAreMadeListedReadAndDeleted() throws Exception {
		FileTransfer ft = FileTransfer.getInstance();
		HashMap g = new HashMap();
		String remote = dir.resolve("remote").toString();
		Path local = Files.write(dir.resolve("local.txt"), "hello agent".getBytes());

		// The folder remote does not exist yet, so this also checks that makeDir creates the
		// missing parent along with sub.
		assertTrue(ft.makeDir(g, conn("TARGET_PATH", remote + "/sub")));
		assertTrue(ft.copyFileToRemote(g, TestAgent.conn(), local.toString(), remote + "/sub/a.txt").isSuccess());

		// getDirectorys returns absolute paths, hence the comparison with getAbsolutePath. viewDir
		// returns FileModel entries that hold bare names.
		List dirs = ft.getDirectorys(conn("TARGET_PATH", remote));
		assertTrue(dirs.contains(new File(remote, "sub").getAbsolutePath()), dirs.toString());
		List view = ft.viewDir(conn("TARGET_PATH", remote));
		assertEquals(1, view.size());
		assertEquals("sub", ((FileModel) view.get(0)).getFilename());
		List files = ft.getFiles(g, conn("TARGET_PATH", remote + "/sub"));
		assertEquals("a.txt", ((FileModel) files.get(0)).getFilename());

		FileModel got = ft.getFile(g, conn("TARGET_FILE", remote + "/sub/a.txt"));
		assertArrayEquals("hello agent".getBytes(), got.getFileSource());

		assertTrue(ft.deleteFile(g, conn("TARGET_FILE", remote + "/sub/a.txt")));
		assertFalse(new File(remote, "sub/a.txt").exists());
	}

	@Test
	void getOfAMissingFileIsFileNotFound() throws Exception {
		assertThrows(FileNotFoundException.class, () -> FileTransfer.getInstance()
				.getFile(new HashMap(), conn("TARGET_FILE", dir.resolve("none.txt").toString())));
	}

	@Test
	void scansAndFileInfos() throws Exception {
		FileTransfer ft = FileTransfer.getInstance();
		HashMap g = new HashMap();
		Files.createDirectories(dir.resolve("s/d"));
		String a = Files.write(dir.resolve("s/a.txt"), "A".getBytes()).toString();
		String b = Files.write(dir.resolve("s/d/b.txt"), "B".getBytes()).toString();
		String s = dir.resolve("s").toString();

		// TARGET_FILE may hold an array. A missing file yields null at its index instead of an
		// exception, unlike getFile, which throws FileNotFoundException.
		List info = ft.getFileInfo(g, conn("TARGET_FILE", new String[] {a, s + "/none.txt"}));
		assertArrayEquals("A".getBytes(), ((FileModel) info.get(0)).getFileSource());
		assertNull(info.get(1));

		// b sits in the subfolder d, so its presence shows the scan recurses. Sets are compared
		// because the test fixes no order.
		List scanned = ft.scanDir(g, conn("TARGET_PATH", s));
		assertEquals(new HashSet(Arrays.asList(a, b)), new HashSet(scanned));

		HashMap filesInfo = (HashMap) ft.getFilesInfo(g, conn("TARGET_PATH", s));
		assertEquals(2, ((List) filesInfo.get("FILE_LIST")).size());

		List byList = ft.getFilesByList(g, conn("TARGET_FILE_LIST", Arrays.asList(b)));
		assertArrayEquals("B".getBytes(), ((FileModel) byList.get(0)).getFileSource());

		// The first two bytes "PK" are the start of the ZIP local-file header signature, which
		// shows the folder came back zipped.
		byte[] zip = ft.getFileWithFilesInfo(g, conn("TARGET_PATH", s)).getFileSource();
		assertEquals("PK", new String(zip, 0, 2));
	}

	@Test
	void buildRunsTheScriptAndReturnsItsOutput() throws Exception {
		// The script prints its first argument and exits with 3. BUILD_LOC is the command line,
		// and the entries of BUILD_PARAM become its arguments, so $1 is app and the return code
		// comes back as the string "3".
		Path script = Files.write(dir.resolve("build.sh"), "echo built $1\nexit 3\n".getBytes());
		HashMap m = conn("BUILD_LOC", "/bin/sh " + script);
		m.put("BUILD_PARAM", new String[] {"app"});
		BaseCommand result = new BatchBuildManager().callRemoteBuild(m, m);
		HashMap out = (HashMap) result.getResultData();
		assertEquals("3", out.get("BUILD_RESULT_RETURN"));
		assertEquals("built app", ((String) out.get("BUILD_RESULT_CONSOLE")).trim());
	}

	@Test
	void ftpScriptOutputIsReadWhenItWritesMuchToStderr() throws Exception {
		FTPCommand cmd = new FTPCommand(BaseCommand.CMD_FTP_UPLOAD);
		// printf writes one 70000-character line to stderr before echo writes to stdout. The
		// command must finish within 30 seconds, and its result data must hold only the stdout
		// line.
		cmd.setParameter("printf '%070000d\\n' 0 >&2\necho sent\n");
		assertTimeoutPreemptively(Duration.ofSeconds(30), cmd::process);
		assertTrue(cmd.isSuccess());
		assertEquals(Arrays.asList("sent"), cmd.getResultData());
	}

	@Test
	void executeRunsUntilItsProcessKeyIsKilled() throws Exception {
		// The task runs until a kill names its PROCESS_KEY. The loop retries the kill up to 100
		// times, 100 ms apart (about 10 s), because the process may not be registered yet when the
		// thread starts.
		Path log = Files.write(dir.resolve("tail.log"), "first\n".getBytes());
		HashMap task = conn("LOG_PATH", log.toString());
		task.put("PROCESS_KEY", "tail-test");
		CommandTask commandTask = new CommandTask(task);
		Thread t = new Thread(commandTask);
		t.start();

		HashMap kill = conn("PROCESS_KEY", "tail-test");
		BaseCommand cmd = new FileDeployCommand(BaseCommand.CMD_KILL_PROCESS);
		cmd.setCommandType("EXECUTE");
		cmd.setValue("HASHMAP", kill);
		boolean killed = false;
		for (int i = 0; i < 100 && !killed; i++) {
			Thread.sleep(100);
			killed = ConnectorFactory.getInstance().remoteCmdRun(kill, kill, cmd).isSuccess();
		}
		assertTrue(killed);
		t.join(10000);
		assertFalse(t.isAlive());
		// A killed run still ends with STATUS A and no RESULT; on failure, MSG is shown.
		assertEquals("A", task.get("STATUS"));
		assertNull(task.get("RESULT"), String.valueOf(task.get("MSG")));
	}

	@Test
	void unknownCommandTypeIsRefused() throws Exception {
		HashMap m = TestAgent.conn();
		BaseCommand cmd = new FileDeployCommand(BaseCommand.CMD_AGENT_PING);
		cmd.setCommandType("NOPE");
		cmd.setValue("HASHMAP", m);
		BaseCommand result = ConnectorFactory.getInstance().remoteCmdRun(m, m, cmd);
		assertFalse(result.isSuccess());
		// The agent finds no handler for the command type NOPE. The message names the type
		// together with the _A_S suffix the agent built.
		assertEquals("CLASS NOT FOUND::NOPE_A_S", result.getErrorMessage());
	}

	@Test
	void restartStartsTheAgentAgain() throws Exception {
		File log = new File(TestAgent.dir(), "logs/Agent.log");
		// Counts the start lines before the restart, then polls up to 100 times at 100 ms for one
		// more. awaitAlive keeps later tests from reaching an agent that is still starting.
		int starts = count(log, "AGENT Started");
		FileTransfer.getInstance().agentRestart(TestAgent.conn());
		for (int i = 0; i < 100 && count(log, "AGENT Started") == starts; i++) Thread.sleep(100);
		assertEquals(starts + 1, count(log, "AGENT Started"));
		TestAgent.awaitAlive();
	}

	@Test
	void updateWritesTheJarButAnAgentRunFromClassesRefusesIt() throws Exception {
		Path jar = Files.write(dir.resolve("agent-new.jar"), "jar bytes".getBytes());
		String target = dir.resolve("remote/agent.jar").toString();
		// patchAgent writes the new jar to the target before it refuses the update, so the file is
		// checked even though the result is a failure.
		BaseCommand result = FileTransfer.getInstance().patchAgent(new HashMap(), TestAgent.conn(), jar.toString(), target);
		assertArrayEquals("jar bytes".getBytes(), Files.readAllBytes(new File(target).toPath()));
		assertFalse(result.isSuccess());
		assertTrue(result.getErrorMessage().startsWith("The agent does not run from a jar"), result.getErrorMessage());
	}

	/** The log cleaner deletes this log's old rotated files and leaves other files in the folder. */
	@Test
	void logCleanerDeletesOnlyOldRotatedLogs() throws Exception {
		Path logs = Files.createDirectories(dir.resolve("logs"));
		Files.write(logs.resolve("Agent.log"), new byte[0]);
		Files.write(logs.resolve("Agent.log.2000-01-01"), new byte[0]);
		Files.write(logs.resolve("Agent.err"), new byte[0]);
		// Agent.log.2000-01-01 carries an old date suffix and is deleted. Agent.log and Agent.err
		// have no date suffix and stay.
		new LogCleanerTask(logs.resolve("Agent.log").toString(), "30").run();
		assertFalse(Files.exists(logs.resolve("Agent.log.2000-01-01")));
		assertTrue(Files.exists(logs.resolve("Agent.log")));
		assertTrue(Files.exists(logs.resolve("Agent.err")));
	}

	/**
	 * Reads the whole file on each call and counts lines, so a line that holds the text twice
	 * still adds only one.
	 */
	private static int count(File file, String text) throws Exception {
		int n = 0;
		for (String line : Files.readAllLines(file.toPath())) {
			if (line.contains(text)) n++;
		}
		return n;
	}
}
