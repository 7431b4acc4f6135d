/*
 * FTP file listing for a Tandem host; after each download chkMessage accepts a reply only if it
 * contains one of two "226" transfer-complete texts, and otherwise throws naming the target IP,
 * port and file taken from param.
 */
package com.ellenix.cf.rt.file.impl;

import java.util.HashMap;

public class FTPTandemFileList extends FTPFileList{

	public FTPTandemFileList(boolean isSourceInclude, HashMap param, Object connector) {
		super(isSourceInclude, param, connector);
	}
	@Override
	protected void chkMessage() throws Exception {
		
	    String replyString = ftpClient.getReplyString();
	    if ( ( replyString.indexOf("226 Transfer complete.") < 0 ) 
	    		&& ( replyString.indexOf("226 Binary Transfer complete.") < 0 ) ) {
	    	throw new Exception("Fail to get file : [" + param.get("TARGET_IP") + ":" +  param.get("TARGET_PORT") + "] " + param.get("TARGET_FILE"));
	    }
	}
}
