/*
 * A command with an empty process step whose file-source setter ignores its input and whose getter
 * returns null.
 */
package com.ellenix.cf.plugin.interfaces.build;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;

public class ResultListCommand extends AbstractBaseCommand {

	public static final String RCS_ID = "$Id: $";

	public void process() {
	}

	public void setFileSource(byte[] source_file) {}

	public byte[] getFileSource() {
		return null;
	}

}
