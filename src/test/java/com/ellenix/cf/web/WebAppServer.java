package com.ellenix.cf.web;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.itplus.wf.inst.ProcessInstService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * The webapp of src/main/webapp (its web.xml, annotation scan for the WebSocket endpoint) in an
 * embedded Jetty on 127.0.0.1, started once for the test run by the classes that use this
 * extension. CFAppInit's user-licence check refuses, as no licence can be had; in its place this
 * helper does what contextInitialized does after the check: keep the servlet context and the
 * Spring root context (built by ContextLoaderListener from applicationContext.xml) in CFAppInit's
 * fields and start the workflow engine.
 */
public class WebAppServer implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {

	/**
	 * One server for the whole JVM, shared by every class using this extension.
	 */
	private static Server server;

	public void beforeAll(ExtensionContext context) throws Exception {
		// The lock stops two classes from starting two servers. The root store makes JUnit call
		// close once, at the end of the run.
		synchronized (WebAppServer.class) {
			if (server == null) {
				server = start(false);
				context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(WebAppServer.class.getName(), this);
			}
		}
	}

	public void close() throws Exception {
		server.stop();
		// Clearing the field lets a later beforeAll start a server again.
		server = null;
	}

	/** Starts the webapp; with licenceCheck CFAppInit runs as it is, else the part after its check. */
	public static Server start(boolean licenceCheck) throws Exception {
		// Port 0 lets the OS pick a free port; url() reads back the one chosen.
		Server s = new Server(new InetSocketAddress("127.0.0.1", 0));
		// AnnotationConfiguration is added so the WebSocket endpoint's annotation is scanned.
		Configuration.ClassList.setServerDefault(s).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext app = licenceCheck ? new WebAppContext() : new BehindLicenceCheck();
		app.setContextPath("/");
		app.setWar(new File("src/main/webapp").getAbsolutePath());
		// Webapp classes come from the test class path first. The CFAppInit whose static fields
		// are set here is then the one the webapp sees.
		app.setParentLoaderPriority(true);
		// This is the location (folder or jar) of CFAppInit's own classes.
		app.setExtraClasspath(new File(CFAppInit.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		// A listener failure then fails s.start() instead of leaving the app unavailable.
		// CFAppInitTest relies on this to see the licence error.
		app.setThrowUnavailableOnStartupException(true);
		s.setHandler(app);
		try {
			s.start();
		} catch (Exception e) {
			// A half-started server is stopped so its port and threads are released.
			s.stop();
			throw e;
		}
		return s;
	}

	/** What CFAppInit.contextInitialized does once the user-licence check has passed. */
	static void afterLicenceCheck(ServletContext ctx) throws Exception {
		set("ctx", ctx);
		CFAppInit.WEB_INF_REAL_PATH = ctx.getRealPath("WEB-INF");
		set("springctx", ctx.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE));
		// getInstance starts the workflow engine as a side effect.
		ProcessInstService.getInstance();
		jspeed.base.util.schedule.SchedulerUtil.getScheduler(jspeed.base.util.schedule.SchedulerUtil.DEFAULT_SCHEDULER);
	}

	private static void set(String name, Object value) throws Exception {
		Field field = CFAppInit.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static class BehindLicenceCheck extends WebAppContext {
		public void callContextInitialized(ServletContextListener l, ServletContextEvent e) {
			// Only CFAppInit is replaced; every other listener, ContextLoaderListener included,
			// runs as declared.
			if (!(l instanceof CFAppInit)) {
				super.callContextInitialized(l, e);
				return;
			}
			try {
				afterLicenceCheck(e.getServletContext());
			} catch (Exception ex) {
				// The override cannot throw checked exceptions. Wrapped, the failure still fails
				// the start through setThrowUnavailableOnStartupException.
				throw new IllegalStateException(ex);
			}
		}
	}

	public static String url(String pathAndQuery) {
		// The first connector is the one built from the InetSocketAddress above.
		return "http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + pathAndQuery;
	}

	/** A started HTTP client with its own cookies (one browser); the caller stops it. */
	public static HttpClient browser() throws Exception {
		HttpClient client = new HttpClient();
		client.start();
		return client;
	}

	/** Sends the command as the IDE plug-in does (serialized, token in X-CustomAuthToken) and reads the answer. */
	public static BaseCommand plugin(HttpClient client, String path, BaseCommand cmd, String token) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(cmd);
		out.close();
		Request request = client.POST(url(path)).content(new BytesContentProvider(bytes.toByteArray()), "application/octet-stream");
		// The header is sent only when a token is given.
		if (token != null) {
			request.header("X-CustomAuthToken", token);
		}
		ContentResponse response = request.send();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(response.getContent()));
		try {
			return (BaseCommand) in.readObject();
		} finally {
			in.close();
		}
	}
}
