package com.ellenix.cf.plugin.web;

import com.ellenix.cf.TestDB;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.plugin.interfaces.connect.ChgPwdCommand;
import com.ellenix.cf.plugin.interfaces.connect.ConnectionCommand;
import com.ellenix.cf.plugin.interfaces.connect.GetPropertyCommand;
import com.ellenix.cf.plugin.interfaces.resources.ResourceSyncCommand;
import com.ellenix.cf.security.TokenManager;
import com.ellenix.cf.web.WebAppServer;
import com.ellenix.express.server.helper.MessageHelper;
import com.itplus.wf.inst.ProcessInstService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;


import org.eclipse.jetty.client.HttpClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The IDE endpoint: log-in, settings and password, and a workflow call of a command. */
@ExtendWith(WebAppServer.class)
class PlugInServletTest {

	static final String V2 = "/PlugInServletV2";

	private HttpClient ide;

	@BeforeEach
	void open() throws Exception {
		ide = WebAppServer.browser();
	}

	@AfterEach
	void close() throws Exception {
		ide.stop();
	}

	/**
	 * Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException at
	 * pairs[i + 1].
	 */
	private BaseCommand send(BaseCommand cmd, String token, String... pairs) throws Exception {
		for (int i = 0; i < pairs.length; i += 2) {
			cmd.setValue(pairs[i], pairs[i + 1]);
		}
		return WebAppServer.plugin(ide, V2, cmd, token);
	}

	private BaseCommand logIn(String password) throws Exception {
		return send(new ConnectionCommand(), null, "LOGIN_ID", "admin", "USER_PWD", password);
	}

	/**
	 * The log-in gives the user, the default comment and a token; settings need the token in
	 * X-CustomAuthToken; the password change takes the current password.
	 */
	@Test
	void ideLogInSettingsAndPassword() throws Exception {
		BaseCommand login = logIn("admin");
		assertTrue(login.isSuccess(), login.getErrorMessage());
		assertEquals("1", login.getValue("USER_ID"));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/plugin/defaultComment.fmt")),
				(byte[]) login.getValue("DEFAULT_COMMENT_FORMAT"));
		String token = (String) login.getValue("USER_AUTH_TOKEN");
		assertNotNull(token);

		// With no token at all, the settings call is refused with message B059.
		BaseCommand refused = send(new GetPropertyCommand(), null);
		assertFalse(refused.isSuccess());
		assertEquals(MessageHelper.getInstance().getMessage("B059", "en"), refused.getErrorMessage());
		BaseCommand settings = send(new GetPropertyCommand(), token);
		assertTrue(settings.isSuccess());
		assertEquals("1", ((HashMap) settings.getResultData()).get("CHECKSUM_TYPE"));
		// A token whose EXPIRED_DATE is already past must get the same B059 refusal as a missing
		// token.
		HashMap old = new HashMap();
		old.put("LOGIN_ID", "admin-expired");
		old.put("USER_ID", "1");
		old.put("EXPIRED_DATE", "20200101000000");
		BaseCommand late = send(new GetPropertyCommand(), TokenManager.generate(old));
		assertFalse(late.isSuccess());
		assertEquals(MessageHelper.getInstance().getMessage("B059", "en"), late.getErrorMessage());

		// The restore in finally uses the token taken before the change, so the admin password
		// goes back to "admin" for later log-ins even when an assertion here fails.
		try {
			assertTrue(send(new ChgPwdCommand(), token, "LOGIN_ID", "admin", "USER_PWD", "admin", "NEW_USER_PWD", "admin2").isSuccess());
			assertFalse(logIn("admin").isSuccess());
			assertTrue(logIn("admin2").isSuccess());
		} finally {
			send(new ChgPwdCommand(), token, "LOGIN_ID", "admin", "USER_PWD", "admin2", "NEW_USER_PWD", "admin");
		}
	}

	/** ResourceSyncCommand reads the process instance through WorkService and refuses a deleted one. */
	@Test
	void resourceSyncReadsTheProcessInstance() throws Exception {
		// Two fresh sequence values, so these instance rows do not collide with rows of other
		// tests.
		int active = ProcessInstService.getInstance().getProcInstSeq();
		int deleted = ProcessInstService.getInstance().getProcInstSeq();
		String insert = "INSERT INTO CF_WF_PROC_INST (INST_ID, PROC_ID, PROC_VER_ID, INST_STATUS_CD) VALUES (?, 1, 1, ?)";
		TestDB.sql(insert, active, "ACTIVE");
		TestDB.sql(insert, deleted, "DELETED");
		String token = (String) logIn("admin").getValue("USER_AUTH_TOKEN");

		BaseCommand sync = new ResourceSyncCommand();
		// RES_IDS is an array, which send's string pairs cannot carry; it is empty, so no resource
		// is synced and only the instance check decides.
		sync.setValue("RES_IDS", new String[0]);
		sync = send(sync, token, "USER_ID", "1", "INST_ID", String.valueOf(active));
		assertTrue(sync.isSuccess(), sync.getErrorMessage());

		sync = new ResourceSyncCommand();
		sync.setValue("RES_IDS", new String[0]);
		sync = send(sync, token, "USER_ID", "1", "INST_ID", String.valueOf(deleted));
		assertFalse(sync.isSuccess());
		assertEquals(MessageHelper.getInstance().getMessage("B018", "en"), sync.getErrorMessage());
	}
}
