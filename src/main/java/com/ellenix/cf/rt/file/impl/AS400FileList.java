package com.ellenix.cf.rt.file.impl;

import com.ellenix.cf.rt.file.FileModel;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileFilter;
import com.ibm.as400.access.IFSFileInputStream;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jspeed.base.util.DateHelper;

/**
 * Lists files on an IBM i system through IFS, using the AS400 connection passed in as the
 * connector.
 */
public class AS400FileList extends FileList{
	AS400 system;
	// Files counted against START_ROW across the whole recursive walk.
	int matchFileIndex = 0;
	public AS400FileList(boolean isSourceInclude, HashMap param, Object connect){
		super(isSourceInclude, param, connect);

		this.system = (AS400) connect;
	}	

	@Override
	protected void setFileSource(FileModel model, String fileName) throws Exception {
		byte [] buffer = null;
		IFSFileInputStream is = null;
		try {

			IFSFile ifsFile = new IFSFile(system, fileName);

			// The whole file is read into one array sized from its length, so the size must fit in
			// an int.
			byte [] src = new byte[(int)ifsFile.length()];

			is = new IFSFileInputStream(ifsFile);
			// Reads repeat until the buffer is full or the stream ends; the bytes kept below are
			// the ones before the first zero byte in it.
			int off = 0, n;
			while(off < src.length && (n = is.read(src, off, src.length - off)) > 0) off += n;

			int i = 0;
			// keep only the bytes before the first null char
			for(i = 0; i < src.length; i++){
				if(src[i] == 0){

					break;
				}
			}

			// If no zero byte is found, i equals src.length and the whole content is copied.
			buffer = new byte[i];
			for(int j = 0; j < i; j++){				
				buffer[j] = src[j];				
			}

			model.setFileSource(buffer);
		} catch (Exception e) {
			throw e;
		}finally{
			try{
				if(is!=null) is.close();
			}catch(Exception _ex){}
		}		
	}
	protected void listFiles(ArrayList list, String rootDir, Object dir, Object filter) throws Exception {
		int startRow = 0;
		// A missing or non-numeric START_ROW leaves 0, so listing starts at the first entry.
		try { startRow = Integer.parseInt(param.get("START_ROW").toString()); } catch(Exception ex){}

		int getRows = -1;
		// A missing or non-numeric DEFAULT_GET_ROWS leaves -1, which is passed on as the row
		// limit.
		try { getRows = Integer.parseInt(param.get("DEFAULT_GET_ROWS").toString()); } catch(Exception ex){}
		long currentSize = 0;
		// keep 10MB of free memory in reserve
		long maxSize = (Runtime.getRuntime().freeMemory() - 10485760L);
		
		IFSFile [] files = ((IFSFile)dir).listFiles((IFSFileFilter)filter);		
		for (int i = 0; i < files.length; i++) {
			if(files[i].isDirectory()){
				// Directories are always descended, whatever startRow says, and each recursive
				// call starts its own size count.
				listFiles(list, rootDir, files[i], filter);				
			}else if(files[i].isFile()){
				// startRow is compared with a running count of files over the whole walk.
				if(matchFileIndex++ >= startRow){
		           	currentSize = addFileModel(list, currentSize, maxSize, getRows, startRow, getFileModel(rootDir, files[i]));
		           	// A negative size from addFileModel means the limit was reached, so this
		           	// directory stops listing.
		           	if(currentSize < 0) return;
				}
			}
		}
	}        

	@Override
	public FileModel getFileModel(String dirName, Object obj) throws Exception {
		try {
			IFSFile ifsFile = (IFSFile) obj;
			FileModel fileModel = new FileModel();
			String fileName = ifsFile.getName();
			// Drops everything from the first dot, so "A.B.C" becomes "A"; a name with no dot
			// makes substring throw.
			fileModel.setFilename(fileName.substring(0, (fileName.indexOf(".")))); // remove extension
			fileModel.setIsDirectory(ifsFile.isDirectory());
			fileModel.setLastModifiedDate(DateHelper.format(new Date(ifsFile.lastModified()), "yyyyMMddHHmmss"));				
			fileModel.setCreDate(DateHelper.format(new Date(ifsFile.created()), "yyyyMMddHHmmss"));			
			if(ifsFile.isDirectory())
				fileModel.setType("DIR");
			else {
				fileModel.setType("File");

                if(includeSource){
                    // The absolute path is passed so IFSFile resolves the same file.
                    setFileSource(fileModel, ifsFile.getAbsolutePath());
                }
			}
			fileModel.setCanRead(ifsFile.canRead());
			fileModel.setAbsolutePath(ifsFile.getAbsolutePath());
			fileModel.setPath(ifsFile.getPath());
			fileModel.setSize(getFileSize(ifsFile.length()));
			return fileModel;
		} catch (Exception e) {
			throw e;
		}    	
	}
}
