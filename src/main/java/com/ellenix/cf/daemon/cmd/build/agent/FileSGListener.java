/*
 * Writes each piece of gobbled output to the given FileWriter without flushing or closing it,
 * printing a message when a write fails.
 */
package com.ellenix.cf.daemon.cmd.build.agent;

import java.io.FileWriter;

public class FileSGListener implements IGobblerListener {
	FileWriter fout;

	public FileSGListener(FileWriter fos) {
		this.fout = fos;
	}

	@Override
	public void handleDataEvent(String string) {
		try {
			fout.write(string);
		} catch (Exception e) {
			System.out.println(string + " write fail");
		}
	}
}
