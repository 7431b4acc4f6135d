/*
 * Serves file requests against the local file system, where each public method reads keys such as
 * TARGET_PATH, TARGET_FILE and FILE_SOURCE from the HashMap it receives and returns listings, file
 * data or a flag. Listing methods get an IFileList from the two protected getFileList factories,
 * so a subclass can change the backing store by overriding them. validationCheck runs first in the
 * listing and read methods; it is empty here, so overriding it adds checks. createFile writes the
 * bytes, creates parent directories through makeDir, checks an optional checksum, sets the
 * modification time and then runs an external chmod.
 */
package com.ellenix.cf.daemon.cmd.deploy.agent;

import com.ellenix.cf.daemon.agent.AgentVersion;
import com.ellenix.cf.daemon.cmd.build.agent.DefaultSGListener;
import com.ellenix.cf.daemon.cmd.build.agent.StreamGobbler2;
import com.ellenix.cf.daemon.cmd.deploy.AbstractFileManager;
import com.ellenix.cf.daemon.log.AgentLogService;
import com.ellenix.cf.rt.file.DirectoryFilter;
import com.ellenix.cf.rt.file.FileComp;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.IFileList;
import com.ellenix.cf.rt.file.impl.FileList;
import com.ellenix.cf.util.CheckSumUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

public class AgentStandardFileManager extends AbstractFileManager  {

	public static final String RCS_ID = "$Id: AgentStandardFileManager.java,v 1.26 2019/02/18 00:33:46 devuser Exp $";
	
	/**
	 * FTPFileManager declares its own field of the same name, which hides this one inside that
	 * subclass.
	 */
	Logger logger = AgentLogService.getLogger();
	
	@Override
	public HashMap healthCheck(HashMap inHash) throws Exception {
		inHash.put("cmd.result", "I AM ALIVE");
		// A failure to read agent metadata is only logged, so the health check still answers with
		// cmd.result set.
		try {
			inHash.put("AGENT_META_INFO", AgentVersion.getAgentInfoMap());
		} catch (Exception e) {
			logger.severe(e.getMessage());
		}
		return inHash;
	}

	/**
	 * Every listing method builds its IFileList through these factories, and FTPFileManager
	 * overrides both to list over FTP instead.
	 */
	protected IFileList getFileList(boolean includeSource, HashMap inHash) {
	return new FileList(includeSource, inHash, null); }
	
	protected IFileList getFileList(boolean includeSource, boolean includeSubDir, HashMap inHash) {
		return new FileList(includeSource, includeSubDir, inHash, null); }
	    
	@Override
	public List viewDir(HashMap inHash) throws Exception {
		List returnList = new ArrayList();
		try {
			validationCheck(inHash);
			String dirName = (String)inHash.get("TARGET_PATH");
			// Recursion is on unless the value is exactly "N", so a null, missing or lowercase "n"
			// value still includes subdirectories.
			boolean INCLUDE_SUB_DIR = !"N".equals((String)inHash.get("INCLUDE_SUB_DIR"));
			returnList = this.getFileList(false, INCLUDE_SUB_DIR, inHash).listFiles(INCLUDE_SUB_DIR);
			logger.info("VIEW DIR PATH="+dirName);
			Collections.sort(returnList, new FileComp(1));
		} catch (Exception e) {
			throw e;
		}
		return returnList;
	}
	
	@Override
	public List getDirectorys(HashMap inHash) throws Exception {
		List returnList = new ArrayList();
		// No validationCheck here: the start directory is added first only if DirectoryFilter
		// accepts it, and findDirectoryOnly then appends its descendants depth first.
		String dirName = (String)inHash.get("TARGET_PATH");
		logger.info("Remote File Path\t\t\t\t=\t["+dirName+"]");
		
		String incFilter = (String)inHash.get("INC_FILTER");
		String excFilter = (String)inHash.get("EXC_FILTER");
		
		logger.info("Include Filter\t\t\t\t=\t["+incFilter+"]");
		logger.info("Exclude Filter\t\t\t\t=\t["+excFilter+"]");
		
		FilenameFilter filter = new DirectoryFilter(incFilter, excFilter);
		
		// accept gets a null name, so the filter judges the File object alone.
		if ( filter.accept(new File(dirName),null) ) {
			returnList.add(dirName);
		}
		
		return this.findDirectoryOnly(dirName, returnList,incFilter,excFilter);
	}
	
	@Override
	public FileModel getFile(HashMap inHash) throws Exception {
		FileModel fileModel = null;
		validationCheck(inHash);
		String fileName = (String)inHash.get("TARGET_FILE");
		String filePath = (String)inHash.get("TARGET_PATH");
		
		// includeSource is true here and in getFiles and getFilesByList, while getFilesInfo,
		// getFileScanDir and viewDir pass false.
		fileModel = this.getFileList(true, inHash).getFileModel(filePath, fileName);
		
		return fileModel;
	}
	
	@Override
	public List getFiles(HashMap inHash) throws Exception {
		validationCheck(inHash);
		String dirName = (String)inHash.get("TARGET_PATH");
		logger.info("Remote File Path\t\t\t\t=\t["+dirName+"]");
		List returnList = this.getFileList(true, inHash).listFiles();
		
		return returnList;
	}
	
	@Override
	public List getFilesByList(HashMap inHash) throws Exception {
		validationCheck(inHash);
		// TARGET_FILE_LIST must hold a List, or the cast throws ClassCastException.
		List fileList = (List)inHash.get("TARGET_FILE_LIST");
		List returnList = this.getFileList(true, inHash).listFiles(fileList);
		
		return returnList;
	}
	
	@Override
	public HashMap getFilesInfo(HashMap inHash) throws Exception {
		validationCheck(inHash);
		String dirName = (String)inHash.get("TARGET_PATH");
		logger.info("Remote File Path\t\t\t\t=\t["+dirName+"]");
		HashMap returnList = this.getFileList(false, inHash).listFilesInfo();
	
		return returnList;
	}
	
	@Override
	public FileModel getFileScanDir(HashMap inHash) throws Exception {
		validationCheck(inHash);
		String dirName = (String)inHash.get("TARGET_PATH");
		logger.info("Remote File Path\t\t\t\t=\t["+dirName+"]");
		FileModel returnObj = this.getFileList(false, inHash).listFileInfoOutputFile();
	
		return returnObj;
	}
	
	/**
	 * Empty hook: FTPFileManager overrides it to require connection settings before its operations
	 * run.
	 */
	protected void validationCheck(HashMap inHash) throws Exception { };
	
	@Override
	public boolean makeDir(HashMap inHash) throws Exception {
		String dirName = (String)inHash.get("TARGET_PATH");
		// mkdirs also returns false when the directory already exists; createFile ignores this
		// result.
		return (new File(dirName)).mkdirs();
	}
	
	@Override
	public boolean createFile(HashMap inHash) throws Exception {
		FileOutputStream fo = null;
		try {
			String fileName = (String)inHash.get("TARGET_FILE");
			byte[] source = (byte[])inHash.get("FILE_SOURCE");
			// The parent comes from the absolute path, so a bare name such as "a.txt" resolves to
			// the working directory instead of null.
			String dirName = new File(fileName).getAbsoluteFile().getParent();
			
			// A null source is rejected before any directory or file is created.
			if ( source == null ) {
				throw new Exception("FILE_SOURCE is null");
			}
			
			// This overwrites TARGET_PATH in the caller's map, so the caller sees the parent
			// directory afterwards.
			inHash.put("TARGET_PATH", dirName);
			this.makeDir(inHash);
			
			String chmod = null;
			boolean runChmod = false;
			
			// Existence must be checked before the FileOutputStream below opens, because opening
			// creates the file.
			File targetFile =  new File(fileName);
			
			// permissions are only applied to newly created files
			if ( !targetFile.exists() ) {
				runChmod = true;
			}
			
			fo = new FileOutputStream(fileName);
			fo.write(source, 0, source.length);
			
			// The stream is closed before the checksum so CheckSumUtil reads the complete written
			// content; the finally block's second close does no harm.
			try { fo.close(); } catch (Exception e) { }
			
			String checkSum = (String)inHash.get("FILE_CHECKSUM");
			String checkSumType = ((inHash.get("CHECKSUM_TYPE") != null)?(String)inHash.get("CHECKSUM_TYPE"):null);
			// A checksum is checked only when FILE_CHECKSUM is non-empty; a mismatch throws after
			// the write, leaving the written file in place.
			if (!StringHelper.isNull(checkSum)) {
				String cksum = CheckSumUtil.getCheckSum(targetFile, checkSumType);
				logger.info("[jsl] = CHECKSUM : RECEIVED ["+checkSum+"] , CREATED ["+cksum+"]/SIZE["+targetFile.length()+"]");
		    	if (!checkSum.equals(cksum)) {
		    		logger.severe("# fail file copy : invalid file checksum");
		    		throw new Exception("# fail file copy : invalid file checksum "+fileName);
		    	}
			}
			
			if ( inHash.get("FILE_LAST_MODIFIED") != null ) {
				// FILE_LAST_MODIFIED must be a Long in epoch milliseconds; the boolean from
				// setLastModified is ignored.
				long lastModified = ((Long)inHash.get("FILE_LAST_MODIFIED")).longValue();
				File file = new File(fileName);
				logger.info("set Last Modified "+lastModified+" ==>"+new Date(lastModified));
				file.setLastModified(lastModified);
			}
			
			// Permission errors are logged and swallowed, so createFile still returns true.
			try {
				chmod = (String)inHash.get("FILE_PERMISSION");
				this.chmod(chmod, fileName, runChmod);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try { if ( fo != null )fo.close();} catch (Exception e) { }
		}
		return true;
	}
	
	private void chmod(String chmod, String fileName, boolean runChmod) throws Exception {
		// chmod runs only for a file this call created, when FILE_PERMISSION is set and the OS
		// name does not start with "Windows".
		boolean isWindows = System.getProperty("os.name").startsWith("Windows");
		if ( chmod != null && runChmod && !isWindows ) {
			logger.info("set File permission : chmod "+chmod+" "+fileName);
			// The argument array runs chmod directly without a shell, so a mode such as "755"
			// arrives as one argument.
			Process proc = Runtime.getRuntime().exec(new String[]{"chmod", chmod, fileName});
			StreamGobbler2 errorGobbler = null;
			StreamGobbler2 outputGobbler = null;
			
			// Both output streams are drained on their own threads so the child process cannot
			// block on a full pipe before waitFor returns.
			errorGobbler = new StreamGobbler2 (proc.getErrorStream(), "ERROR");
			outputGobbler = new StreamGobbler2 (proc.getInputStream(), "OUTPUT");
			
			DefaultSGListener defaultListener = new DefaultSGListener();
			
			errorGobbler.addDataListener(defaultListener);
			outputGobbler.addDataListener(defaultListener);
			
			errorGobbler.start();
			outputGobbler.start();
			
			// A non-zero exit value is only logged; it does not throw.
			int exitVal = proc.waitFor();
			
			logger.info("set File permission chmod Exit Value: " + exitVal);
			
			// Joining each gobbler for up to 10 seconds lets the listener gather the output before
			// getResult reads it.
			if ( null != errorGobbler )
				errorGobbler.join(10000);
			if ( null != outputGobbler )
				outputGobbler.join(10000);
			if ( null != proc )
				proc.destroy();
			
			String resultStr = defaultListener.getResult();
			logger.info("chmod result message : "+resultStr);
		}
	}
	
	@Override
	public boolean deleteFile(HashMap inHash) throws Exception {
		String fileName = (String)inHash.get("TARGET_FILE");
		// File.delete returns false for a missing file or a non-empty directory.
		return (new File(fileName)).delete();
	}
	
	/**
	 * DirectoryFilter limits which entries listFiles returns, and the method recurses only into
	 * accepted directories, adding absolute paths. For a relative start "logs" whose accepted
	 * child is "a", getDirectorys returns "logs" followed by the absolute path of logs/a.
	 */
	private List findDirectoryOnly(String path, List returnList,String incFilter, String excFilter) throws Exception {
    	File f = new File(path);
    	File[] list = f.listFiles(new DirectoryFilter(incFilter, excFilter));

    	// The added separator is always "/", which java.io.File also accepts on Windows.
    	if (!path.endsWith(File.separator)) {
    		path = path + "/";
    	}
    	
    	// listFiles returns null when the path is not a directory or cannot be read, and the list
    	// then comes back unchanged.
    	if(list != null) {
	    	int listSize = list.length;
	    	
	    	for (int i = 0; i < listSize; i++) {
	    		if ( list[i].isDirectory() ) {
	    			returnList.add(list[i].getAbsolutePath());
	    			this.findDirectoryOnly(path + list[i].getName(), returnList, incFilter, excFilter);
	    		}
	    	}
    	}
    	return returnList;
    }

	@Override
	public List copyFileAtRemote(HashMap inHash) throws Exception {
		// Always returns null, so callers must allow a null result.
		return null;
	}
	
	@Override
	public List getFileInfo(HashMap inHash) throws Exception {

		List fileList = null;
		FileModel fileModel = null;
		File fileObj = null;
		
		FileInputStream fis = null;
		byte[] buffer = null;
		String fileNames[];

		
		try {
			
			fileList = new ArrayList();
			
			// Here TARGET_FILE must be a String[], not the single String that createFile and
			// deleteFile read.
			fileNames = (String[])inHash.get("TARGET_FILE");
			
			// The result keeps one entry per requested name, in order, with null for a file that
			// is missing or failed to read.
			for ( int i=0;i<fileNames.length;i++) {
				
				fileModel = new FileModel();
				
				String fileName = fileNames[i];
				fileObj = new File(fileName);   
				
				try {
					if ( fileObj.exists() ) {
						fis = new FileInputStream(fileObj);
						// The buffer size is the file length cast to int, so the size must fit in
						// an int.
						buffer = new byte[(int)fileObj.length()];
			               		   
						fis.read(buffer);
						fis.close();
						
						fileModel.setFileSource(buffer);
						fileModel.setFilename(fileObj.getName());
						fileModel.setLastModifiedDate(DateHelper.format(new Date(fileObj.lastModified()), "yyyyMMddHHmmss"));
						fileModel.setSize(String.valueOf(fileObj.length()));
						
						fileList.add(fileModel);
						
					} else {
						// missing files keep their position in the result as null
						fileList.add(null);
					}
				} catch (Exception e) {
					// A per-file error adds null and the loop goes on, so one bad file does not
					// abort the rest.
					e.printStackTrace();
					fileList.add(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// This closes the last stream opened if an exception interrupted the loop before that
			// stream's own close.
			try { if ( fis != null )fis.close();} catch (Exception e) { }
		}
		
		return fileList;
	}

	@Override
	public List scanDir(HashMap inHash) throws Exception {
		// A missing TARGET_PATH fails with an explicit message; no validationCheck runs here.
		String targetPath = (String)inHash.get("TARGET_PATH");
		
		if ( targetPath == null ) {
			throw new Exception("TARGET_PATH is null");
		}
		
		File targetFile = new File(targetPath);
		List returnList = new ArrayList();
		
		this.scanDir(targetFile, returnList);
		
		return returnList;
	}
	
	/**
	 *  디렉토리 하위에 파일과 디렉토리 리스팅
	 */
	
	public List scanDir(File dir, List returnList) throws Exception {
		
		// Only regular files are collected, so empty directories leave no trace. A path that is
		// not a directory, even one that does not exist, comes back as its own absolute path.
		if ( dir.isDirectory() ) {
			// list returns null on an I/O error, and that directory then adds nothing.
			String[] fileList = dir.list();
			if ( fileList != null && fileList.length > 0 ) {
				for ( int i=0; i<fileList.length; i++ ) {
					File item = new File(dir, fileList[i]);
					if ( item.isDirectory() ) {
						this.scanDir(item, returnList);
					} else {
						returnList.add(item.getAbsolutePath());
					}
				}
				
			}
		} else {
			returnList.add(dir.getAbsolutePath());
		}
		return returnList;
	}

	
}
