package com.ellenix.cf.daemon.cmd.build.agent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a process stream to its end and hands each line (with its line end) to the listeners.
 */
public class StreamGobbler2 extends Thread {

	InputStream is;

	List listeners = new ArrayList();

	public StreamGobbler2(InputStream is, String type) {
		super("StreamGobbler2-" + type);
		this.is = is;
	}

	public void addDataListener(IGobblerListener listener) {
		listeners.add(listener);
	}

	/**
	 * Every listener gets each line in the order they were added, on this thread.
	 */
	public void run() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null) {
				// The line end is put back with the platform separator. A last line without one
				// still gets it.
				String data = line + System.getProperty("line.separator");
				for (int i = 0; i < listeners.size(); i++) {
					((IGobblerListener) listeners.get(i)).handleDataEvent(data);
				}
			}
		} catch (Exception e) {
			// A read failure ends the thread, and listeners are not told that the data stopped.
			e.printStackTrace();
		}
	}
}
