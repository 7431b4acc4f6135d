package com.ellenix.cf.util.io;

/**
 * An OutputStream that discards everything written to it (commons-io).
 */
public class NullOutputStream extends org.apache.commons.io.output.NullOutputStream {
}
