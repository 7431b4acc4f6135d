package com.ellenix.cf.daemon.cmd.build.agent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a process stream to its end and keeps the text in cmlog.
 */
public class StreamGobbler extends Thread {

	public StringBuffer cmlog = new StringBuffer();

	InputStream is;

	public StreamGobbler(InputStream is, String type) {
		super("StreamGobbler-" + type);
		this.is = is;
	}

	/**
	 * Reads the stream to its end so that the process never blocks on a full pipe. Call join()
	 * before reading cmlog to get the whole text.
	 */
	public void run() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null) {
				// readLine drops the line end, so the platform separator is put back. A last line
				// without an end still gets one.
				cmlog.append(line).append(System.getProperty("line.separator"));
			}
		} catch (Exception e) {
			// A read failure ends the thread. cmlog keeps what was read before it.
			e.printStackTrace();
		}
	}
}
