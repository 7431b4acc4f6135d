// Stand-in for IBM JZOS ZFile (z/OS data set record I/O): there is no z/OS host here, so every operation throws an IOException saying so.
package com.ibm.jzos;

import java.io.IOException;

/** Only the members AgentMvsFileManager calls; opening a data set already fails. */
public class ZFile {

	private final String name;

	public ZFile(String name, String options) throws IOException {
		this.name = name;
		// JZOS opens the data set here; this throws.
		throw noHost("open (" + options + ")");
	}

	public int getLrecl() throws IOException {
		throw noHost("getLrecl");
	}

	public int read(byte[] record) throws IOException {
		throw noHost("read");
	}

	public void write(byte[] record) throws IOException {
		throw noHost("write");
	}

	public void close() throws IOException {
		throw noHost("close");
	}

	private IOException noHost(String operation) {
		return new IOException("ZFile " + operation + " of " + name
				+ ": z/OS data sets need IBM JZOS on a z/OS host, and there is none here");
	}
}
