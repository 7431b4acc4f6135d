/*
 * Adapts a MessageDigest to the java.util.zip.Checksum interface so a CheckedInputStream can feed
 * it. The result comes from getByteValue, which calls digest() and so also resets the digest.
 */
package com.ellenix.cf.util;

import java.security.MessageDigest;
import java.util.zip.Checksum;

/**
 * Checksum adapter over a MessageDigest, so a digest can be fed by a CheckedInputStream.
 */
public class ChecksumCalc implements Checksum {


    public static final String RCS_ID = "$Id: ChecksumCalc.java,v 1.1 2019/02/18 00:33:46 devuser Exp $";

    MessageDigest sh = null;
    /**
     * If the algorithm name is unknown, the field stays null and every later update throws
     * NullPointerException.
     */
    public ChecksumCalc(String alg) {
    	try {
			sh = MessageDigest.getInstance(alg);
     	} catch(Exception e) {
     		e.printStackTrace();
     	}
    }
    @Override
    public void update(int b) {
    	this.sh.update((byte) b);
    }

    @Override
    public void update(byte[] b, int off, int len) {
    	if (b == null) throw new NullPointerException();
	    // For example, off 4 and len 8 on a 10-byte array fails because 4 > 10 - 8.
	    if (off < 0 || len < 0 || off > b.length - len) throw new ArrayIndexOutOfBoundsException();
	    this.sh.update(b, off, len);
    }

    public void update(byte[] b) {
    	this.sh.update(b);
    }


    @Override
    public long getValue() {
	return 0;// the digest is read through getByteValue()
    }

    @Override
    public void reset() {
    	this.sh.reset();
    }

    public byte[] getByteValue() {
    	return this.sh.digest();
    }
}
