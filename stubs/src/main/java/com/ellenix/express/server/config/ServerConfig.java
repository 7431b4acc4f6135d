// Stand-in for the express framework's ServerConfig: settings read from server.properties in the config home (no published source used).
package com.ellenix.express.server.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Keys of &lt;jspeed.config.home&gt;/server.properties (UTF-8): FILE_EXTENSION_EXCLUDE,
 * PERMITTED_REFERER, CHECK_PERMITTED_REFERER, SITE_NAME, GRID_HEADER_PATH. No file, no keys.
 */
public class ServerConfig {

	public static final String FILE_NAME = "server.properties";

	private static ServerConfig instance;

	private final Properties props = new Properties();

	public static synchronized ServerConfig getInstance() {
		if (instance == null) {
			instance = new ServerConfig();
		}
		return instance;
	}

	private ServerConfig() {
		String home = System.getProperty("jspeed.config.home");
		if (home == null) {
			return;
		}
		File file = new File(home, FILE_NAME);
		if (!file.isFile()) {
			return;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				props.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file, e);
		}
	}

	public String getProperty(String key) {
		return props.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}
}
