// Stand-in for the jspeed framework's LogService: named loggers writing to stdout or to files in a log folder (no published source used).
package jspeed.base.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jspeed.base.property.PropertyService;

/**
 * Settings come from property group jspeed.properties, read once on the first write:
 * log.level is the threshold (a message is written when its level is at most that; levels are
 * 1 error, 2 termination, 4 trace/info, 128 debug; default 4) and log.dir, when set, is a folder
 * where each logger name writes NAME.log; otherwise everything goes to stdout.
 */
public class LogService {

	public static final String DEFAULT_NAME = "out";

	private static final LogService instance = new LogService();

	private final Map loggers = new HashMap();
	private final Map streams = new HashMap();
	private int level = -1;
	private String dir;

	public static LogService getInstance() {
		return instance;
	}

	public Logger getLogger() {
		return getLogger(DEFAULT_NAME);
	}

	public synchronized Logger getLogger(String name) {
		Logger logger = (Logger) loggers.get(name);
		if (logger == null) {
			logger = new Logger(name);
			loggers.put(name, logger);
		}
		return logger;
	}

	synchronized boolean isEnabled(int msgLevel) {
		if (level < 0) {
			PropertyService props = PropertyService.getInstance();
			String value = props.getProperty("jspeed.properties", "log.level");
			level = value == null || value.trim().length() == 0 ? 4 : Integer.parseInt(value.trim());
			dir = props.getProperty("jspeed.properties", "log.dir");
			if (dir != null && dir.trim().length() == 0) {
				dir = null;
			}
		}
		return msgLevel <= level;
	}

	synchronized void write(String name, int msgLevel, String text, boolean newLine) {
		if (!isEnabled(msgLevel)) {
			return;
		}
		PrintStream out = stream(name);
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
				+ " [" + levelName(msgLevel) + "] [" + name + "] " + text;
		if (newLine) {
			out.println(line);
		} else {
			out.print(line);
			out.flush();
		}
	}

	private PrintStream stream(String name) {
		if (dir == null) {
			return System.out;
		}
		PrintStream out = (PrintStream) streams.get(name);
		if (out == null) {
			File folder = new File(dir);
			folder.mkdirs();
			try {
				out = new PrintStream(new FileOutputStream(new File(folder, name + ".log"), true), true, "UTF-8");
			} catch (IOException e) {
				System.err.println("cannot open log file in " + folder + ": " + e.getMessage());
				out = System.out;
			}
			streams.put(name, out);
		}
		return out;
	}

	private static String levelName(int msgLevel) {
		switch (msgLevel) {
		case 1:
			return "ERROR";
		case 2:
			return "TERM";
		case 4:
			return "INFO";
		case 128:
			return "DEBUG";
		default:
			return String.valueOf(msgLevel);
		}
	}
}
