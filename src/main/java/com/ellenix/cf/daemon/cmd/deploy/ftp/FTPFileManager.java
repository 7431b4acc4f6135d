/*
 * Exposes the same request-map file operations as the local manager but carries them out on an FTP
 * server, through an FTPClient the caller puts in the map under FTPClient's class name. This class
 * makes no connect or logout call on that client. validationCheck is overridden to require
 * TARGET_IP, FTP_ID and FTP_PASSWORD, and the map-based operations call it first. Listings go
 * through FTPFileList via the overridden factories. Directory creation and directory walks move
 * the client's working directory as they go, so later calls on the same client start from wherever
 * the last call left it.
 */
package com.ellenix.cf.daemon.cmd.deploy.ftp;

import com.ellenix.cf.daemon.cmd.deploy.agent.AgentStandardFileManager;
import com.ellenix.cf.daemon.log.AgentLogService;
import com.ellenix.cf.rt.file.DirectoryFilter;
import com.ellenix.cf.rt.file.IFileList;
import com.ellenix.cf.rt.file.impl.FTPFileList;
import com.ellenix.cf.util.ValidationHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPFileManager extends AgentStandardFileManager {
	
	Logger logger = AgentLogService.getLogger();
	
	protected FTPClient getFTPClient(HashMap inHash) {
    	// Returns null when the map has no client, so the caller fails later with a
    	// NullPointerException.
    	return (FTPClient)inHash.get(FTPClient.class.getName());
    }
	
	@Override
	protected IFileList getFileList(boolean includeSource, HashMap inHash) {
		return new FTPFileList(includeSource, inHash, getFTPClient(inHash)); }

	@Override
	protected IFileList getFileList(boolean includeSource, boolean includeSubDir, HashMap inHash) {
		// includeSubDir is ignored because FTPFileList takes only includeSource.
		return getFileList(includeSource, inHash); }


	/**
	 * 접속확인 여부
	 */
	@Override
	public HashMap healthCheck(HashMap inHash) throws Exception {
		FTPClient ftpClient = null;
		try {
			validationCheck(inHash);
			ftpClient = this.getFTPClient(inHash);
			// getReplyString returns the client's last server reply and sends no new command.
			inHash.put("cmd.result", ftpClient.getReplyString());
		} catch (Exception e) {
			throw e;
		}
		return inHash;
	}
	
	@Override
	public List getDirectorys(HashMap inHash) throws Exception {
		List returnList = new ArrayList();
		FTPClient ftpClient = null;
		try {
			validationCheck(inHash);
			String dirName = (String)inHash.get("TARGET_PATH");
			ftpClient = this.getFTPClient(inHash);
			logger.info("Remote File Path\t\t\t\t=\t["+dirName+"]");
			
			String incFilter = (String)inHash.get("INC_FILTER");
			String excFilter = (String)inHash.get("EXC_FILTER");
			
			logger.info("Include Filter\t\t\t\t=\t["+incFilter+"]");
			logger.info("Exclude Filter\t\t\t\t=\t["+excFilter+"]");
			
			FilenameFilter filter = new DirectoryFilter(incFilter, excFilter);
			
			// The filter is applied to a local File built from the remote path string.
			if ( filter.accept(new File(dirName),null) ) {
				returnList.add(dirName);
			}
			
			returnList = this.findDirectoryOnly(ftpClient, dirName, returnList,incFilter,excFilter);
		} catch (Exception e) {
			throw e;
		}
		return returnList;
	}
	
	/**
	 * 대상 폴더에 해당 디렉토리 생성
	 */
	@Override
	public boolean makeDir(HashMap inHash) throws Exception {
		boolean returnValue = false;
		FTPClient ftpClient = null;
		try {
			validationCheck(inHash);
			String dirName = (String)inHash.get("TARGET_PATH");
			ftpClient = this.getFTPClient(inHash);
			logger.info("Remote File Path\t\t\t\t=\t["+dirName+"]");
			// An absolute path splits with an empty first segment, which is skipped after changing
			// to "/". For "/a/b": cd /, mkdir a, cd a, mkdir b, cd b. A false return from
			// makeDirectory for an existing directory is ignored.
			String [] dirs = dirName.split("/");
			int length = dirs.length;
			String workingDir = "";
			if ( dirName.startsWith("/") )
				ftpClient.changeWorkingDirectory("/");
			for ( int i=0; i<length; i++) {
				if ( i > 0 )
					workingDir = workingDir +"/";
				workingDir = workingDir + dirs[i];
				if ( dirs[i].length() == 0 )
					continue;
				ftpClient.makeDirectory(dirs[i]);
				ftpClient.changeWorkingDirectory(dirs[i]);
			}
		} catch (Exception e) {
			throw e;
		}
		returnValue = true;
		return returnValue;
	}

	public boolean makeDir(String dirName, FTPClient ftpClient) throws Exception {
		boolean returnValue = false;
		try {
			logger.info("Remote File Path\t\t\t\t=\t["+dirName+"]");
			String [] dirs = dirName.split("/");
			int length = dirs.length;
			String workingDir = "";
			// This variant always starts from the root, so relative names are created under "/",
			// and every segment, empty ones included, goes to makeDirectory. It returns true
			// unless something throws.
			ftpClient.changeWorkingDirectory("/");
			for ( int i=0; i<length; i++) {
				if ( i > 0 )
					workingDir = workingDir +"/";
				workingDir = workingDir + dirs[i];
				ftpClient.makeDirectory(dirs[i]);
				ftpClient.changeWorkingDirectory(dirs[i]);
			}
		} catch (Exception e) {
			throw e;
		}
		returnValue = true;
		return returnValue;
	}
	
	/**
	 * 실제 파일 관련 지정 된 소스를 복사.
	 */
	@Override
	public boolean createFile(HashMap inHash) throws Exception {
		boolean returnValue = false;
		FTPClient ftpClient = null;
		try {
			validationCheck(inHash);
			String fileName = (String)inHash.get("TARGET_FILE");
			String filePath = null;
			byte[] sources = (byte[])inHash.get("FILE_SOURCE");
			
			ValidationHelper.validNull(fileName, "File name (with path) is null");
			// The name must contain "/": "/app/x.war" splits into "/app" and "x.war", while
			// "x.war" makes substring(0, -1) throw.
			filePath = fileName.substring(0,fileName.lastIndexOf("/"));
			fileName = fileName.substring(fileName.lastIndexOf("/")+1);
			ftpClient = this.getFTPClient(inHash);
			if ( sources != null )
				logger.info("Remote file source length\t=\t["+sources.length+"]");
			
			logger.info("Remote File Path\t\t\t\t=\t["+filePath+"]");
			logger.info("Remote File Name\t\t\t\t=\t["+fileName+"]");
			
			// makeDir returns true unless it throws, so the upload branch runs whenever directory
			// creation completes.
			boolean success = makeDir(filePath, ftpClient);
			
			if ( success ) {
				ftpClient.changeWorkingDirectory(filePath);
				logger.info("Remote Current Diretory\t=\t["+ftpClient.printWorkingDirectory()+"]");
	
				// A null FILE_SOURCE fails in the ByteArrayInputStream constructor. The result is
				// storeFile's flag, which is false when the server refuses the transfer.
				returnValue = ftpClient.storeFile(fileName, new ByteArrayInputStream(sources));
				logger.info("Reploy String\t\t\t=\t["+ftpClient.getReplyString()+"]");
			}
		} catch (Exception e) {
			throw e;
		}
		logger.info("ftp is Closed");
		return returnValue;
	}
	
	/**
	 * 지정된 파일 삭제
	 */
	@Override
	public boolean deleteFile(HashMap inHash) throws Exception {
		boolean returnValue = false;
		FTPClient ftpClient = null;
		try {
			validationCheck(inHash);
			String fileName = (String)inHash.get("TARGET_FILE");
			ftpClient = this.getFTPClient(inHash);
			logger.info("Remote File Path\t\t\t\t=\t["+fileName+"]");
			// Returns false when the server refuses the delete, without throwing.
			returnValue = ftpClient.deleteFile(fileName);
			
		} catch (Exception e) {
			throw e;
		}
		return returnValue;
	}
	@Override
	protected void validationCheck(HashMap inHash) throws Exception {
		String ftpIp = (String)inHash.get("TARGET_IP");
		// TARGET_PORT is only logged, never required.
		String ftpPort = (String)inHash.get("TARGET_PORT");
		String ftpId = (String)inHash.get("FTP_ID");
		String ftpPassword = (String)inHash.get("FTP_PASSWORD");
				
		ValidationHelper.validNull(ftpIp, "FTP server ip is empty");
		ValidationHelper.validNull(ftpId, "FTP server connection id is empty");
		ValidationHelper.validNull(ftpPassword, "FTP server connection password is empty");
		logger.info("Remote FTP IP/Port\t\t\t=\t["+ftpIp+"]/["+ftpPort+"]");
		logger.info("Remote FTP Id\t\t\t\t\t=\t["+ftpId+"]");
		// The password is masked in the log.
		logger.info("Remote FTP PWD\t\t\t\t=\t[****]");
		
	}
	
	/**
	 * The walk changes into each directory and lists it relative to that directory. Every
	 * subdirectory is descended into, and the filter only decides which paths are added. Paths are
	 * built by joining with "/" and trimmed names, so "/data" with child "x" yields "/data/x".
	 */
	protected List findDirectoryOnly(FTPClient ftpClient, String dirName, List returnList,String incFilter, String excFilter) throws Exception {
		ftpClient.changeWorkingDirectory(dirName);
		FTPFile[] ftpFiles = ftpClient.listFiles();
		String path =null;
		FilenameFilter filter = null;
		for(int i=0;i < ftpFiles.length;i++) {
			if (ftpFiles[i].isDirectory()) {
				path = dirName + "/" + ftpFiles[i].getName().trim();
				filter = new DirectoryFilter(incFilter, excFilter);
				
				if ( filter.accept(new File(path),null) ) {
					returnList.add(path);
				}
				this.findDirectoryOnly(ftpClient, path, returnList,incFilter,excFilter);
			}
		}
		return returnList;
	}
	
	@Override
	public List copyFileAtRemote(HashMap inHash) throws Exception {
		return null;
	}
}
