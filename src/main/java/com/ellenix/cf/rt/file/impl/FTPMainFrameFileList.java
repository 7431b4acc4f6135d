/*
 * FTP file listing for a mainframe host that differs from FTPFileList only in how a download's
 * reply is checked.
 */
package com.ellenix.cf.rt.file.impl;

import java.util.HashMap;

import jspeed.base.util.StringHelper;

public class FTPMainFrameFileList extends FTPFileList{

	public FTPMainFrameFileList(boolean isSourceInclude, HashMap param, Object connector) {
		super(isSourceInclude, param, connector);
	}
	@Override
	protected void chkMessage() throws Exception {

	    // A null reply becomes an empty string, which then fails the check below.
	    String replyString = StringHelper.nvl(ftpClient.getReplyString(), "");
	    logger.info("Reply String\t\t\t=\t[" + replyString + "]");
	    // Any reply lacking this exact success text fails the transfer, naming the target IP, port
	    // and file from param.
	    if(replyString.indexOf("250 Transfer completed successfully") < 0){
	    	throw new Exception("Fail to transfer file : [" + param.get("TARGET_IP") + ":" +  param.get("TARGET_PORT") + "] " + param.get("TARGET_FILE") + "\n" + replyString);
	    }
	}
}
