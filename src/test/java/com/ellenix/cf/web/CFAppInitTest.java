package com.ellenix.cf.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellenix.cf.rt.collector.CollectorManager;
import com.ellenix.cf.rt.deploy.DeployUnitManager;
import com.ellenix.cf.rt.module.ModuleMgr;
import com.ellenix.cf.rt.repository.RepositoryManager;
import com.ellenix.cf.rt.resources.ResourceManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Starting the web application. */
@ExtendWith(WebAppServer.class)
class CFAppInitTest {

	/** The start as the container does it ends in CFAppInit's user-licence check. */
	@Test
	void startEndsInTheLicenceCheck() {
		// start(true) runs CFAppInit unchanged. The failure arrives wrapped, so the loop walks to
		// the innermost cause for the message.
		Throwable e = assertThrows(Exception.class, () -> WebAppServer.start(true));
		while (e.getCause() != null) {
			e = e.getCause();
		}
		assertEquals("ChangeFlow Users License Check error.", e.getMessage());
	}

	/** Behind the check, the beans of applicationContext.xml are the plain classes the callers cast to. */
	@Test
	void springBeansBehindTheCheck() {
		// The exact class is checked, not a subclass or proxy, because callers cast to these
		// types. This uses the server the extension started behind the check.
		assertEquals(ResourceManager.class, CFAppInit.getResourceManager().getClass());
		assertEquals(RepositoryManager.class, CFAppInit.getRepositoryManager().getClass());
		assertEquals(DeployUnitManager.class, CFAppInit.getDeployUnitManager().getClass());
		assertEquals(ModuleMgr.class, CFAppInit.getModuleMgr().getClass());
		assertEquals(CollectorManager.class, CFAppInit.getCollectorManager().getClass());
	}
}
