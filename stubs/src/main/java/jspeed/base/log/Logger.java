// Stand-in for the jspeed framework's Logger: levelled messages of one named log (no published source used).
package jspeed.base.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Levels: 1 error, 2 termination, 4 trace/info, 128 debug. LogService decides which levels are
 * written and where.
 */
public class Logger {

	private final String name;

	public Logger(String name) {
		this.name = name;
	}

	public void println(String msg) {
		println(4, msg);
	}

	public void println(int level, Object msg) {
		LogService.getInstance().write(name, level, String.valueOf(msg), true);
	}

	public void print(int level, String msg) {
		LogService.getInstance().write(name, level, String.valueOf(msg), false);
	}

	/** caller is the writing object or class (or null); the stack trace of t follows the message. */
	public void println(int level, Object caller, String msg, Throwable t) {
		StringBuffer text = new StringBuffer();
		if (caller != null) {
			text.append((caller instanceof Class ? ((Class) caller).getName() : caller.getClass().getName())).append(": ");
		}
		text.append(msg);
		if (t != null) {
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			text.append(System.getProperty("line.separator")).append(trace);
		}
		println(level, text.toString());
	}
}
