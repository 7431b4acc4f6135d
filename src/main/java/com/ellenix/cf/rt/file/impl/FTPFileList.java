/*
 * Lists files on an FTP server through one shared FTPClient and turns each into a FileModel,
 * optionally with its content downloaded. listFiles moves the client's working directory to
 * rootDir, walks the listing, descends into subdirectories and hands files past START_ROW to
 * addFileModel; getFileModel fills a model and, when source is wanted, calls setFileSource, which
 * downloads the file and then calls chkMessage so subclasses can judge the server's reply. Because
 * the working directory lives on the shared client, whatever directory a call sets is the one
 * later relative commands use.
 */
package com.ellenix.cf.rt.file.impl;

import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.IFTPFileFilter;
import com.ellenix.cf.util.PathHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jspeed.base.util.DateHelper;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPFileList extends FileList{
	FTPClient ftpClient;

	public FTPFileList(boolean isSourceInclude, HashMap param, Object connector) {
		super(isSourceInclude, param, connector);
		this.ftpClient = (FTPClient)connector;
	}

	/**
	 * The passed connector replaces the stored client. START_ROW is compared with the entry's
	 * position i in this directory's listing, which also counts skipped dot entries and
	 * directories; with START_ROW 2 and a listing [a, b, c] of plain files, only c is added.
	 */
	protected void listFiles(ArrayList list, String rootDir, Object connector, Object filter, java.io.FileFilter cfFileFilter) throws Exception {
		this.ftpClient = (FTPClient)connector;
		ftpClient.changeWorkingDirectory(rootDir);
		FTPFile [] files = ftpClient.listFiles();

		int startRow = 0;
		try { startRow = Integer.parseInt(param.get("START_ROW").toString()); } catch(Exception ex){}

		int getRows = -1;
		try { getRows = Integer.parseInt(param.get("DEFAULT_GET_ROWS").toString()); } catch(Exception ex){}

		long currentSize = 0;
		// keep 10MB of free memory in reserve
		long maxSize = (Runtime.getRuntime().freeMemory() - 10485760L);

		for(int i = 0; i < files.length; i++) {
			String temp = files[i].getName().trim();
			// Names starting with "." are skipped, which covers "." and ".." and so prevents
			// endless recursion.
			if(temp.startsWith(".")) continue;
			if(filter!=null && !((IFTPFileFilter)filter).accept(ftpClient, files[i])) continue;	
			// Subdirectories are entered only when a filter is given; without one a directory is
			// neither recursed nor added, since it fails isFile.
			if(files[i].isDirectory() && filter != null){
				// The recursive call changes the client's working directory, so it is restored
				// afterwards for the entries that follow.
				listFiles(list, PathHelper.getFileFullPath(rootDir, temp), ftpClient, filter, cfFileFilter);
				ftpClient.changeWorkingDirectory(rootDir);
			}else if(files[i].isFile()){
				if(i >= startRow){
		           	currentSize = addFileModel(list, currentSize, maxSize, getRows, startRow, getFileModel(rootDir, files[i]));
		           	if(currentSize < 0) return;
				}
			}
		}

	}

	@Override
	protected void setFileSource(FileModel model, String fileName) throws Exception {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
            // The download uses the model's path, not the fileName argument; getFileModel sets
            // that path to the directory joined with the name. A false result raises the server's
            // reply text as the exception message.
            boolean result = ftpClient.retrieveFile(model.getPath(), baos);

	    	if ( false == result ) {	    		
	    		throw new Exception( ftpClient.getReplyString() );
		    }
	    	// Runs only after a successful retrieve, letting host-specific subclasses reject the
	    	// transfer from its reply text.
	    	chkMessage();
	    	byte[] arr = baos.toByteArray();
			model.setFileSource(arr);
		}finally{
			if ( baos != null ) baos.close();
		}
	}

	/**
	 * The base check reads the reply and accepts any text.
	 */
	protected void chkMessage() throws Exception{
	    ftpClient.getReplyString();
	}
	
	/**
	 * Builds a model for a named file and downloads its content whatever includeSource says;
	 * fileName itself is stored as the path used for retrieval.
	 */
	@Override
	public FileModel getFileModel(String dirName, String fileName) throws Exception {
		FileModel fileModel = new FileModel();
		fileModel.setFilename(PathHelper.getFileName(fileName));
		fileModel.setIsDirectory(false);
		fileModel.setRootPath(dirName);
		fileModel.setPath(fileName);
		fileModel.setType("File");
        setFileSource(fileModel, fileModel.getFilename());		
		return fileModel;
	}

	@Override
	public FileModel getFileModel(String dirName, Object ifsFile) throws Exception {
		// The name is kept whole, with no extension removed. A listing without a timestamp leaves
		// the last-modified date unset.
		FTPFile file = (FTPFile)ifsFile;
		FileModel fileModel = new FileModel();
		fileModel.setFilename(file.getName().trim());
		fileModel.setIsDirectory(file.isDirectory());
		if(file.getTimestamp() != null){
			fileModel.setLastModifiedDate(DateHelper.format(file.getTimestamp().getTime(), "yyyyMMddHHmmss"));
		}
		fileModel.setRootPath(dirName);
		fileModel.setPath(PathHelper.getFileFullPath(dirName, fileModel.getFilename()));
		// Read access comes from the user read-permission bit in the listing entry.
		fileModel.setCanRead(file.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION));

		fileModel.setSize(getFileSize(file.getSize()));
		
		
		if(file.isDirectory()){
			fileModel.setType("DIR");}
		else {
			fileModel.setType("File");
            // Content is fetched only for plain files and only when the list was built with source
            // included.
            if(includeSource){
			    setFileSource(fileModel, fileModel.getFilename());
            }
		}
		return fileModel;
	}
}
