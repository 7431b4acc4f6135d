/*
 * Every method and the constructor do nothing, so the build-log messages that the shells send here
 * are dropped.
 */
package com.ellenix.cf.rt.run.monitor;

/**
 * <p>Description : DefaultFileLogger.java</p>
 *
 */
@SuppressWarnings("rawtypes")
public class DefaultFileLogger {
	
	public static void createLogger(String filePath, String name) {
		// no-op
	}
	
	public DefaultFileLogger(String filePath, String name) {
		// no-op
	}
	
	public static void appendLog(String msg){
		// no-op
	}
	
	public static void release() {
		// no-op
	}
}
