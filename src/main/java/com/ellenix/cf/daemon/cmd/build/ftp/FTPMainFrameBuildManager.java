package com.ellenix.cf.daemon.cmd.build.ftp;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.daemon.cmd.build.AbstractBuildManager;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.util.ValidationHelper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import jspeed.base.log.LogService;
import jspeed.base.log.Logger;

/**
 * 메인프레임 빌드 매니저.
 *
 */
public class FTPMainFrameBuildManager extends AbstractBuildManager {
	
	Logger logger = LogService.getInstance().getLogger();
	
	public FTPMainFrameBuildManager(){ }
	
	/**
	 * Submits the JCL member named by BUILD_LOC and stores the transfer's message in
	 * BUILD_RESULT_CONSOLE. On any exception its message is stored there instead, and the same map
	 * is always returned.
	 */
	public HashMap build(HashMap inHash){
		logger.println(4, "FTPMainFrameBuildManager:build() Started!! ");
		try{
			validationCheck(inHash);
			String buildLoc = (String)inHash.get("BUILD_LOC");
			String[] buildParam = null;
			if(inHash.get("BUILD_PARAM") != null){
				buildParam = (String[])inHash.get("BUILD_PARAM");		
			}
			String buildLogFile = (String)inHash.get("BUILD_OUTPUT"); 
			logger.println(4,"FTPMainFrameBuildManager:Will Call JCL File : "+buildLoc);
			logger.println(4,"FTPMainFrameBuildManager:BUILD LOG FILE LOCATION = "+buildLogFile); 
			// BUILD_LOC "/A/B/JOB" yields library "A.B" and member "JOB", called as "'A.B(JOB)'".
			// It must start with "/" and have at least one directory, otherwise a substring
			// throws.
			String libPath = buildLoc.substring(0,buildLoc.lastIndexOf("/")+1);
			String jclFileName = buildLoc.substring(buildLoc.lastIndexOf("/")+1);
			libPath = libPath.replaceAll("/", ".");
			libPath = libPath.substring(1, libPath.length()-1);
			libPath = libPath.replaceAll("/", "'");
			
			logger.println(4,"Library Name"+"\t\t\t\t=\t["+libPath+"]");
			logger.println(4,"Remote JCL File Name"+"\t\t\t\t=\t["+jclFileName+"]");
			jclFileName = "'"+libPath+"("+jclFileName+")'";
			logger.println(4,"Will Be Call Remote RUN JCL"+"\t\t\t\t=\t["+jclFileName+"]"); 
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			// The transfer receives the quoted member name through TARGET_FILE in this map.
			inHash.put("TARGET_FILE", jclFileName);
			BaseCommand resultCmd = FileTransfer.getInstance().getFileResultCommand(inHash, inHash);
			baos.write(String.valueOf(resultCmd.getMessage()).getBytes());
			logger.println(4,"BUILD RESULT MESSAGE \r\n"+baos.toString());
			inHash.put("BUILD_RESULT_CONSOLE", baos.toString());
		}catch(Exception e){
			logger.println(1,"BUILD FAIL BY FOLLOWING CAUSE : "+e.getMessage());
			inHash.put("BUILD_RESULT_CONSOLE", e.getMessage());
		}
		return inHash;
	}
	
	/**
	 * Only IP, id and password are required; the port is only logged and may be null.
	 */
	private void validationCheck(HashMap inHash)throws Exception{
		String ftpIp = (String)inHash.get("TARGET_IP");
		String ftpPort = (String)inHash.get("TARGET_PORT");		
		String ftpId = (String)inHash.get("FTP_ID");  
		String ftpPassword = (String)inHash.get("FTP_PASSWORD"); 
		ValidationHelper.validNull(ftpIp, "FTP server ip is empty");
		ValidationHelper.validNull(ftpId, "FTP server connection id is empty");
		ValidationHelper.validNull(ftpPassword, "FTP server connection password is empty");
		logger.println(4,"Remote FTP IP/Port"+"\t\t\t=\t["+ftpIp+"]/["+ftpPort+"]");
		logger.println(4,"Remote FTP Id"+"\t\t\t\t\t=\t["+ftpId+"]");
		logger.println(4,"Remote FTP PWD"+"\t\t\t\t=\t[******]");
	}
}
