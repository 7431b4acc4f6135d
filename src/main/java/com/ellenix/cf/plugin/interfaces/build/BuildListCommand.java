/*
 * A command that does nothing when processed and carries no file source: the setter ignores its
 * bytes and the getter returns null.
 */
package com.ellenix.cf.plugin.interfaces.build;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;

public class BuildListCommand extends AbstractBaseCommand {

	private static final long serialVersionUID = -7546210174359178036L;
	public static final String RCS_ID = "$Id: $";

	public void process() {
	}

	public void setFileSource(byte[] source_file) {}

	public byte[] getFileSource() {
		return null;
	}

}
