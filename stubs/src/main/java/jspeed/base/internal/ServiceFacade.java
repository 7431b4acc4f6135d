// Stand-in for the jspeed framework's ServiceFacade: start-up arguments from system properties (no published source used).
package jspeed.base.internal;

import java.io.File;

/**
 * Arguments are the JVM's system properties; "jspeed.config.home" names the config folder.
 */
public class ServiceFacade {

	public static final String CONFIG_HOME = "jspeed.config.home";

	private static final ServiceFacade instance = new ServiceFacade();

	public static ServiceFacade getInstance() {
		return instance;
	}

	public String getArgument(String name) {
		return System.getProperty(name);
	}

	/** True once the config home is named and is a folder. */
	public boolean isInitialized() {
		String home = getArgument(CONFIG_HOME);
		return home != null && new File(home).isDirectory();
	}
}
