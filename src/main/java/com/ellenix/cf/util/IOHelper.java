package com.ellenix.cf.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Stream helpers (commons-io).
 */
public class IOHelper {

	private IOHelper() {}

	/**
	 * Neither stream is closed here; the caller closes both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		IOUtils.copy(in, out);
	}

	/** Closes quietly; null is allowed. */
	public static void close(InputStream in) {
		IOUtils.closeQuietly(in);
	}
}
