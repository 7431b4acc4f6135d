/*
 * Uploads an in-memory byte array to a remote FTP path. createFile validates the connection
 * settings through validationCheck and splits TARGET_FILE into a directory and a file name. It
 * then gets a client from the inherited getFTPClient, creates the directory with makeDir and
 * stores the bytes there. One map passed to createFile carries both the connection settings and
 * the file content.
 */
package com.ellenix.cf.daemon.relay.deploy.ftp;

import com.ellenix.cf.daemon.util.ValidationUtil;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import jspeed.base.log.LogService;
import jspeed.base.log.Logger;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Wrapper of the remote FTP file manager.
 */

public class FTPFileManager extends com.ellenix.cf.daemon.cmd.deploy.ftp.FTPFileManager {
	Logger logger = LogService.getInstance().getLogger();		
	@Override
	public boolean createFile(HashMap inHash) throws Exception{
		boolean returnValue = false;
        FTPClient ftpClient = null;
        try {
            validationCheck (inHash);
            String fileName						= (String)inHash.get("TARGET_FILE");
            String filePath						= null;
            byte[] sources						= (byte[])inHash.get("FILE_SOURCE");
            ValidationUtil.validNull(fileName, "File name (with path) is null");
            // TARGET_FILE must contain a slash: "/app/conf/a.xml" gives directory "/app/conf" and
            // name "a.xml", while a value with no slash makes lastIndexOf return -1 and substring
            // throw.
            filePath = fileName.substring(0,fileName.lastIndexOf("/"));
            fileName = fileName.substring(fileName.lastIndexOf("/")+1);
            ftpClient = getFTPClient(inHash);
            if (sources != null) {
            	logger.println(4, "Remote file source length\t=\t[" + sources.length +"]");
            }
        	logger.println(4, "Remote File Path\t\t\t\t=\t[" + filePath +"]");
        	logger.println(4, "Remote File Name\t\t\t\t=\t[" + fileName +"]");
        	
           boolean success = makeDir(filePath , ftpClient);
            // When makeDir reports failure, nothing is stored and false is returned.
            if (success)    {
            	ftpClient.changeWorkingDirectory(filePath );
            	logger.println(4, "Remote Current Diretory\t=\t[" + ftpClient.printWorkingDirectory() +"]"); 
            	// The result of storeFile becomes the method's return value, so a server-side
            	// rejection shows up as false rather than as an exception.
            	returnValue = ftpClient.storeFile(fileName, new ByteArrayInputStream( sources ));  
            	logger.println(4, "Reploy String\t\t\t=\t[" + ftpClient.getReplyString() +"]"); 
            }
            logger.println(4, "ftp is Closed"); 
            return  returnValue ;
        } catch(Exception e) {
        	throw e;
        }
	}
	
	/**
	 *  Validates the FTP connection parameters and logs them.
	 *  
	 *  @param  java.util.HashMap inHash 
	 *  @throws java.lang.Exception 
	 */
    @Override
    protected void validationCheck(HashMap inHash) throws Exception {
    	String ftpIp			= (String) inHash.get("TARGET_IP");  
    	String ftpPort			= (String) inHash.get("TARGET_PORT");  
    	String ftpId			= (String) inHash.get("FTP_ID");  
    	String ftpPassword		= (String) inHash.get("FTP_PASSWORD");  
    	// The port is not checked here and is logged as null when it is absent.
    	ValidationUtil.validNull(ftpIp, "FTP server ip is empty");
    	ValidationUtil.validNull(ftpId, "FTP server connection id is empty");
    	ValidationUtil.validNull(ftpPassword, "FTP server connection password is empty");
    	logger.println(4, "Remote FTP IP/Port\t\t\t=\t[" + ftpIp +"]/["+ftpPort+"]");
    	logger.println(4, "Remote FTP Id\t\t\t\t\t=\t[" + ftpId +"]");
    	// A fixed mask is logged instead of the password value.
    	logger.println(4, "Remote FTP PWD\t\t\t\t=\t[" + "****" +"]");
    }
    
    
}
