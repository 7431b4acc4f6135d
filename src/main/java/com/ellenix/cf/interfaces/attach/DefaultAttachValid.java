package com.ellenix.cf.interfaces.attach;

import java.io.File;
import java.io.InputStream;

import jspeed.base.http.AttachFileDataSource;

/**
 * Default attachment hook; every method does nothing.
 * Subclasses can override these methods.
 */
public class DefaultAttachValid {
	/**
	 * if you want to check valid attach-file in your code.
	 * 
	 * @param attachFileDSs
	 * @param savedPath
	 * @throws Exception
	 */
	public void checkAttach(AttachFileDataSource[] attachFileDSs,
			String savedPath) throws Exception {

	}

	/**
	 * if you want to encryption attach-file in your code.
	 * 
	 * @param savedPath
	 * @param savedName
	 * @throws Exception
	 */
	public void encryptAttach(String savedPath, String savedName)
			throws Exception {

	}

	/**
	 * if you want to decryption attach-file in your code.
	 * 
	 * @param ip_file
	 * @return always null here
	 * @throws Exception
	 */
	public InputStream decryptAttach(File ip_file)	throws Exception {
		// Returning null means no decrypted stream; callers must handle null.
		return null;
	}
	

}
