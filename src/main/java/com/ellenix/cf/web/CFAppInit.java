/*
 * Sets up application-wide state when the web app starts and then serves Spring beans to the rest
 * of the code through static lookups. On startup the listener checks the user license and keeps
 * the servlet context and the real WEB-INF path in static fields. It also reads the root Spring
 * context and gets the process-instance service and the default scheduler. Each typed getter goes
 * through getSpringBean, which needs the servlet context that startup stores.
 */
package com.ellenix.cf.web;

import com.ellenix.cf.rt.collector.ICollectorManager;
import com.ellenix.cf.rt.deploy.IDeployUnitManager;
import com.ellenix.cf.rt.module.IModuleMgr;
import com.ellenix.cf.rt.repository.IRepositoryManager;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.services.IMailClient;
import com.ellenix.cf.web.services.ISMSClient;
import com.itplus.common.server.auth.UserLicenseHelper;
import com.itplus.wf.inst.ProcessInstService;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import jspeed.base.log.LogService;
import jspeed.base.util.schedule.SchedulerUtil;

import org.springframework.web.context.WebApplicationContext;

public class CFAppInit implements ServletContextListener {
	public static final String RCS_ID = "$" + "Id: $";

	public static String WEB_INF_REAL_PATH;
	private static WebApplicationContext springctx;
	private static ServletContext ctx;

	@Override
	public void contextDestroyed(ServletContextEvent arg0) {
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
        // If the license check fails it throws before any static field is set, so later bean
        // lookups have no servlet context.
        if(!UserLicenseHelper.checkMaxUserCount(0)) {
        	throw new RuntimeException("ChangeFlow Users License Check error.");
        }
		this.ctx = sce.getServletContext();
		this.WEB_INF_REAL_PATH = ctx.getRealPath("WEB-INF");
		try {
			// This attribute may still be null here; getSpringBean reads it again when it is first
			// needed.
			this.springctx = (WebApplicationContext) ctx.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
			// The return values of these two calls are discarded, so the calls only make sure both
			// instances are obtained during startup.
			ProcessInstService.getInstance();
			SchedulerUtil.getScheduler(SchedulerUtil.DEFAULT_SCHEDULER);
		} catch (Exception e) {
			// On failure it logs the raw context attribute and reports the exception, and startup
			// carries on.
			LogService.getInstance().getLogger().println(1, ctx.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE));
			ExceptionHandler.handleException(e);
		}
	}

	//--------------------------------------
	// getter methods for spring Bean
	//--------------------------------------

	public static IResourceManager getResourceManager() {
		return (IResourceManager)getSpringBean("ResourceManager");
	}

	public static IRepositoryManager getRepositoryManager() {
		return (IRepositoryManager)getSpringBean("RepositoryManager");
	}

	public static IDeployUnitManager getDeployUnitManager() {
		return (IDeployUnitManager)getSpringBean("DeployUnitManager");
	}

	public static ICollectorManager getCollectorManager() {
		return (ICollectorManager)getSpringBean("CollectorManager");
	}

	/**
	 * Any failure, including an unknown id or a servlet context that was never set, is reported
	 * and returns null. The typed getters pass that null on, and a bean of the wrong type throws
	 * ClassCastException there.
	 */
	public static Object getSpringBean(String id) {
		try {
			if (CFAppInit.springctx == null) {
				CFAppInit.springctx = (WebApplicationContext) CFAppInit.ctx
						.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
			}
			return CFAppInit.springctx.getBean(id);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			return null;
		}
	}

	public static IModuleMgr getModuleMgr() {
		return (IModuleMgr)getSpringBean("ModuleMgr");
	}

	public static IMailClient getMailClient() {
		return (IMailClient)getSpringBean("MailClient");
	}

	public static ISMSClient getSMSClient() {
		return (ISMSClient)getSpringBean("SMSClient");
	}

}
