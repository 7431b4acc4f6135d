package com.ellenix.cf.rt.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.web.WebAppServer;
import com.ellenix.cf.web.services.DeployService;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Deploy requests run by DeployService in the running web application, as the deploy screens call
 * it, against the deployment agent on loopback.
 */
@ExtendWith(WebAppServer.class)
class DeployServiceTest {

	/** J32: a request run at once copies the source to the target and runs the build script there. */
	@Test
	void deployNowCopiesSourceAndRunsScript() throws Exception {
		DeployFixture f = new DeployFixture(14100, "T", "echo built; cat \"$0\" > /dev/null; exit 0\n");
		String deployId = f.createDeploy("I");
		DeployService.getInstance().createDeployBatch(f.request(deployId, "I"));
		assertEquals("S", DeployFixture.await(deployId));

		assertEquals("hello 1.2", DeployFixture.read(f.targetFile()));
		List hist = DeployFixture.rows("SELECT RESULT, TARGET_PATH FROM CF_DEPLOY_RES_HIST WHERE DEPLOY_ID = ?", deployId);
		assertEquals("[[S, " + f.target.getPath() + "]]", hist.toString());
		List script = DeployFixture.rows("SELECT RESULT, BUILD_LOG_LOC FROM CF_DEPLOY_SCRIPT_HIST WHERE DEPLOY_ID = ? AND SCRIPT_EXE_KUBUN = 'BUILD'", deployId);
		assertEquals(1, script.size());
		assertEquals("S", ((List) script.get(0)).get(0));
		assertTrue(DeployFixture.read(new File((String) ((List) script.get(0)).get(1))).contains("built"));
		assertEquals("A S", DeployFixture.one("SELECT STATUS || ' ' || RESULT FROM CF_DEPLOY_INFO WHERE DEPLOY_ID = ?", deployId));
	}
}
