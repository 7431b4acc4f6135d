/*
 * Scans directories into FileModel records holding name, type, modification time, relative path,
 * permissions, size, an optional checksum and optional file bytes. The results come back as a
 * list, as a paged map of readable and unreadable entries, or as a zip of one JSON-like line per
 * file. Every entry point reads its settings from the shared param map and walks the tree
 * breadth-first with a queue, calling getFileModel for each accepted file. Per-file failures
 * become error models through getErrorFileModel. addFileModel stops a walk at a row limit or at a
 * memory budget taken from free heap. The includeSource flag, set at construction and changed by
 * some methods, decides whether file bytes are loaded.
 */
package com.ellenix.cf.rt.file.impl;

import com.ellenix.cf.rt.file.CFFileFilter;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.IFileList;
import com.ellenix.cf.rt.file.RegExpFileFilter;
import com.ellenix.cf.util.FileArrayCompare;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jspeed.base.util.StringHelper;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.json.simple.JSONValue;

public class FileList implements IFileList {
	public static final String RCS_ID = "$Id: $";
	
	/**
	 * Ten megabytes held back from the free heap when the byte budget for loaded file contents is
	 * computed.
	 */
	final static int GC_FREEMEMORYSIZE = 10*1024*1024;
	
	/**
	 * Settings map read by every listing method (TARGET_PATH, TARGET_REGEXP, filters, checksum and
	 * paging keys); getFileModel also writes TARGET_FILE into it for each file it handles.
	 */
	protected HashMap param;
	/**
	 * When true, getFileModel loads each regular file's full bytes into the model, and
	 * addFileModel counts those bytes against the memory budget.
	 */
	protected boolean includeSource;
	/**
	 * Only takes effect in the list-building walk, and only when a regular-expression filter is
	 * present; it decides whether subdirectories are queued.
	 */
	protected boolean includeSubDir;
	/**
	 * When non-null, getFileObj returns this object in place of a File built from the target path.
	 */
	Object connector;
	protected Logger logger = null;
	
	/**
	 * Formats modification times as a 14-digit year-to-second string; this one formatter is reused
	 * by every getFileModel call on this instance.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * Shared by both constructors; if the anonymous logger cannot be obtained, the logger stays
	 * null and later logging calls would fail.
	 */
	public void initFileList(boolean isSourceInclude, boolean includeSubDir, HashMap param, Object connector) {
		this.param = param;
		this.includeSource = isSourceInclude;
		this.includeSubDir = includeSubDir;
		this.connector = connector;
		try {
			this.logger = Logger.getAnonymousLogger();
		} catch(Exception e) {}
	}
	
	/**
	 * Includes subdirectories by default.
	 */
	public FileList(boolean isSourceInclude, HashMap param, Object connector) {
		initFileList(isSourceInclude, true, param, connector);
	}
	
	public FileList(boolean isSourceInclude, boolean includeSubDir, HashMap param, Object connector) {
		initFileList(isSourceInclude, includeSubDir, param, connector);
	}
	
	/**
	 * Builds a model that carries only the file bytes; no name, path or flags are filled in.
	 */
	public FileModel getFileModelOnlyContent(String fileName) throws Exception {
		FileModel model = new FileModel();
		
		this.setFileSource(model, fileName);
		
		return model;
	}
	/**
	 * Get File Contents
	 * @param filePath
	 * @return 
	 * @throws Exception
	 */
	public byte[] getFileContent(String filePath) throws Exception {
		FileModel fileModel = null;
		FileInputStream fis = null;
		byte[] buffer = null;
		
		try {
			File fileObj = new File(filePath);
			fis = new FileInputStream(fileObj);
			// The buffer size comes from casting the length to int, so a file over 2 GB wraps
			// around; a 3221225472-byte file gives -1073741824, and getFileModel catches the
			// resulting NegativeArraySizeException separately.
			buffer = new byte[(int)fileObj.length()];
			
			// The whole file is requested with a single read call into the buffer.
			fis.read(buffer);
			
		} catch(Exception e) {
			throw e;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {}
			}
		}
		return buffer;
	}
	
	/**
	 * Set File Source
	 * @param model
	 * @param fileName
	 * @throws Exception
	 */
	protected void setFileSource(FileModel model, String fileName) throws Exception {
		model.setFileSource(this.getFileContent(fileName));
	}
	
	/**
	 * Get FileModel information 
	 * @param dirName
	 * @param ifsFile
	 * @return
	 * @throws Exception
	 */
	@Override
	public FileModel getFileModel(String dirName, Object ifsFile) throws Exception {
		// Same as the four-argument form with no checksum.
		return this.getFileModel(dirName, ifsFile, false, null);
	}

	/**
	 * The output uses unquoted keys, so it is not strict JSON. Names, paths and the message are
	 * escaped as JSON strings.
	 */
	public String getFileModelToJSON(FileModel fileModel) throws Exception {
		// Produces one object such as {NAME : "a.txt",ISDIR : false,...}; MDATE and CHECKSUM are
		// written without escaping.
		StringBuffer sb = new StringBuffer();

		sb.append("{");
		sb.append("NAME : \"" + JSONValue.escape(fileModel.getFilename())+"\",");
		sb.append("ISDIR : " + fileModel.isDirectory()+",");
		sb.append("MDATE : \"" + fileModel.getLastModifiedDate()+"\",");
		sb.append("PATH : \"" + JSONValue.escape(fileModel.getPath())+"\",");
		sb.append("RELPATH : \"" + JSONValue.escape(fileModel.getRelPath())+"\",");
		sb.append("ROOTPATH : \"" + JSONValue.escape(fileModel.getRootPath())+"\",");
		sb.append("READ : " + fileModel.getCanRead()+",");
		sb.append("WRITE : " + fileModel.isCanWrite()+",");
		sb.append("SIZE : " + fileModel.getLength()+",");
		sb.append("CHECKSUM : \"" + fileModel.getChecksum()+"\"");
		// ERRMSG appears only on error models and on directories that could not be listed.
		if (fileModel.getErrorMsg() != null) {
			sb.append(",ERRMSG : \"" + JSONValue.escape(fileModel.getErrorMsg()) +"\"");
		}
		sb.append("}");

		return sb.toString();
	}


	/**
	 * Get FileModel information 
	 * @param dirName
	 * @param ifsFile
	 * @param incCheckSum
	 * @param incCheckSumType
	 * @return
	 * @throws Exception
	 */
	public FileModel getFileModel(String dirName, Object ifsFile, boolean incCheckSum, String incCheckSumType) throws Exception, OutOfMemoryError, NegativeArraySizeException {
		FileModel fileModel = null;
		
		try {		
			// ifsFile must be a java.io.File; String paths reach this method only through the
			// getFileModel(String, String) overload, which wraps them.
			File file = (File)ifsFile;
			
			fileModel = new FileModel();
			
			// Leaves the most recently handled file in the shared param map.
			param.put("TARGET_FILE", file.getAbsolutePath());
			
			fileModel.setFilename(file.getName());
			fileModel.setIsDirectory(file.isDirectory());
			fileModel.setLastModifiedDate(sdf.format(new Date(file.lastModified())));
			fileModel.setRootPath(dirName);
			fileModel.setPath(file.getPath());
			
			// An empty or null root gives an empty relative path, as listFiles(List) relies on
			// when it passes null.
			if (dirName == null || "".equals(dirName)) {
				fileModel.setRelPath("");
			} else {
				try {
					// The relative path starts one character after the root inside the path; for
					// root "/data" and path "/data/a/b.txt", 0+1+5=6 gives "a/b.txt". For the root
					// directory itself the start runs past the end, the substring throws, and the
					// catch sets "".
					int startPos = (dirName.equals("/"))?1:file.getPath().indexOf(dirName)+1+dirName.length();
					
					fileModel.setRelPath(file.getPath().substring(startPos));
				} catch(Exception e) {
					fileModel.setRelPath("");
				}
			}

			fileModel.setCanRead(file.canRead());
			fileModel.setCanWrite(file.canWrite());
			// Stores the grandparent path. A file with no parent gives new File(null), which
			// throws NullPointerException; the general catch below logs and rethrows it.
			fileModel.setParent(new File(file.getParent()).getParent());
			
			long size = file.length();
			
			fileModel.setLength(size);
			fileModel.setSize(this.getFileSize(size));
			
			if (file.isDirectory()) {
				fileModel.setType("DIR");
			} else {
				fileModel.setType("File");
				
				// Only regular files are read or checksummed; directories get type DIR and neither
				// step.
				if(includeSource) {
					this.setFileSource(fileModel, file.getPath());
				}
				if (incCheckSum) {
					// "CRC" selects CRC32; any other type, including the empty string the callers
					// pass by default, uses getChecksumValue.
					if ("CRC".equals(incCheckSumType)) {
						fileModel.setChecksum(FileManager.getChecksumCRC32(file));
					} else {
						fileModel.setChecksum(FileManager.getChecksumValue(file));
					}
				}
			}
			
		} catch (java.lang.OutOfMemoryError e) {
			// Logs the path and size before rethrowing, so callers can turn the failure into an
			// error model for this file.
			logger.log(Level.SEVERE, "###############################");
			logger.log(Level.SEVERE, "# OutOfMemoryError FILE : "+((File)ifsFile).getPath());
			logger.log(Level.SEVERE, "# OutOfMemoryError FILE SIZE : "+((File)ifsFile).length());
			logger.log(Level.SEVERE, "###############################");
			logger.log(Level.SEVERE, e.getMessage(), e);
			
			throw e;
		} catch (java.lang.NegativeArraySizeException e) {
			// Arises when the int-cast file length is negative, as shown in getFileContent.
			logger.log(Level.SEVERE, "###############################");
			logger.log(Level.SEVERE, "# NegativeArraySizeException FILE : "+((File)ifsFile).getPath());
			logger.log(Level.SEVERE, "# NegativeArraySizeException FILE SIZE : "+((File)ifsFile).length());
			logger.log(Level.SEVERE, "###############################");
			logger.log(Level.SEVERE, e.getMessage(), e);
			
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "###############################");
			logger.log(Level.SEVERE, "# Exception FILE : "+((File)ifsFile).getPath());
			logger.log(Level.SEVERE, "###############################");
			logger.log(Level.SEVERE, e.getMessage(), e);
			
			throw e;
		}
		
		return fileModel;
	}
	
	
	/**
	 * File Size
	 * @param size
	 * @return 
	 * @throws Exception
	 */
	protected String getFileSize(long size) throws Exception {
		try {
			// Zero gives an empty string. Above 1024 the size is whole kilobytes rounded down, so
			// 1536 gives "1 KB", while exactly 1024 gives "1024 B".
			if (size == 0) {
				return "";
			} else if (size > 1024) {
				return (size / 1024) +" KB";
			} else {
				return size +" B";
			}
			
		}catch(Exception e){
			throw e; 
		}
	}
	
	/**
	 * 
	 * @param dirName
	 */
	protected Object getFileObj(String dirName) {
		// The connector, when set, wins over dirName; callers then use its toString() as the root
		// path.
		Object file = null;

		if (this.connector != null) {
			file = this.connector;
		} else {
			file = new File(dirName);
		}
		return file;
	}
	
	/**
	 * Returns the index of the last '/' in the leading run of plain characters (letters, digits,
	 * '-', '_', space and '/'). For "logs/app/.*\.log", the '.' at index 9 stops the scan and the
	 * result is 8. It returns 0 when no '/' appears after the first character.
	 */
	private int getPathPos(String regPath) {
		int lastPathPos = 0;
		if (regPath.lastIndexOf("/") > 0) {
			for (int i=0; i<regPath.length(); i++) {
				char c = regPath.charAt(i);
				if (c == '/') {
					lastPathPos = i;
				} else if ((c>='0' && c<='9') || (c>='a' && c<='z') || (c>='A' && c<='Z') || c=='-' || c=='_' || c==' ') {
					continue;
				} else {
					break;
				}
			}
		}
		return lastPathPos;
	}
	/**
	 * Escapes only parentheses, braces and brackets, so these characters in the directory path
	 * match literally once it is prefixed to the pattern.
	 */
	private String convertSpecialChar(String dirName) {
		try {
			String tempRegExpPath = dirName.replaceAll("\\(", "\\\\(");
			tempRegExpPath = tempRegExpPath.replaceAll("\\)", "\\\\)");
			tempRegExpPath = tempRegExpPath.replaceAll("\\{", "\\\\{");
			tempRegExpPath = tempRegExpPath.replaceAll("\\}", "\\\\}");
			tempRegExpPath = tempRegExpPath.replaceAll("\\[", "\\\\[");
			tempRegExpPath = tempRegExpPath.replaceAll("\\]", "\\\\]");
			return tempRegExpPath;
		} catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return dirName;
		}
	}
	
	/**
	 * List Files
	 * @param includeSub1
	 */
	@Override
	public ArrayList listFiles(boolean includeSub1) throws Exception {
		// Splits TARGET_REGEXP into a literal directory prefix and a pattern. With TARGET_PATH
		// "/d/" and regexp "logs/app/.*\.log", the walk root becomes "/d/logs/app" and the filter
		// pattern becomes "/d/logs/app/.*\.log".
		String dirName = (String)param.get("TARGET_PATH");
		String rootDirName = (String)param.get("TARGET_PATH");
		String regExp = (String)param.get("TARGET_REGEXP");
		
		RegExpFileFilter filter = null;
		
		if (regExp != null && !"".equals(regExp)) {
			
			dirName = this.convertSpecialChar(dirName);

			// A position of 0 or 1 means no usable directory prefix, and the pattern is used
			// whole.
			int pos = this.getPathPos(regExp);
			if (pos > 1) {
				// The prefix is joined with no separator, so TARGET_PATH needs its own trailing
				// '/'. Only dirName carries the escaped characters; rootDirName stays a plain path
				// for the walk.
				dirName = dirName + regExp.substring(0, pos);
				rootDirName = rootDirName + regExp.substring(0, pos);
				regExp = regExp.substring(pos+1);
			}
			// A '/' left in the pattern spans directories, so subdirectory matching is forced on.
			boolean includeSub = includeSub1;
			if (regExp.lastIndexOf("/") >= 0) {
				includeSub = true;
			}
			if (regExp.startsWith("/")) {
				regExp = dirName + regExp;
			} else {
				regExp = dirName + "/" + regExp;
			}
			
			filter = new RegExpFileFilter(regExp.trim(), includeSub);
		}
		// Include and ignore lists decide which entries become models, separately from the
		// regular-expression filter.
		CFFileFilter cfFileter = new CFFileFilter((ArrayList)param.get("INCLUDE_FILTER"), (ArrayList)param.get("IGNORE_FILTER"));
		
		return this.listFiles(this.getFileObj(rootDirName), rootDirName, filter, cfFileter);
	}

	/**
	 * List Files
	 */
	@Override
	public ArrayList listFiles() throws Exception {
		// Same as listFiles(boolean), except subdirectory matching defaults to off unless the
		// remaining pattern contains '/'.
		String dirName = (String)param.get("TARGET_PATH");
		String rootDirName = (String)param.get("TARGET_PATH");
		String regExp = (String)param.get("TARGET_REGEXP");
		
		RegExpFileFilter filter = null;
		
		if (regExp != null && !"".equals(regExp)) {
			
			dirName = this.convertSpecialChar(dirName);

			int pos = this.getPathPos(regExp);
			if (pos > 1) {
				dirName = dirName + regExp.substring(0, pos);
				rootDirName = rootDirName + regExp.substring(0, pos);
				regExp = regExp.substring(pos+1);
			}
			boolean includeSub = false;
			if (regExp.lastIndexOf("/") >= 0) {
				includeSub = true;
			}
			if (regExp.startsWith("/")) {
				regExp = dirName + regExp;
			} else {
				regExp = dirName + "/" + regExp;
			}
			
			filter = new RegExpFileFilter(regExp.trim(), includeSub);
		}
		CFFileFilter cfFileter = new CFFileFilter((ArrayList)param.get("INCLUDE_FILTER"), (ArrayList)param.get("IGNORE_FILTER"));
		
		return this.listFiles(this.getFileObj(rootDirName), rootDirName, filter, cfFileter);
	}

	/**
	 * List Files
	 * @param file
	 * @param dir
	 * @param filter
	 * @param cfFileter
	 */
	protected ArrayList listFiles(Object file, String dir, Object filter, FileFilter cfFileter) throws Exception {
		// The walk starts from new File(dir), not from the file object.
		ArrayList list = new ArrayList();
		
		this.listFiles(list, dir, file, filter, cfFileter);
		return list;
	}


	/**
	 * List Files
	 */
	@Override
	public HashMap listFilesInfo() throws Exception {
		// Builds a paged map of readable and unreadable entries using only the include/ignore
		// filter, with no regular expression.
		String dirName = (String)param.get("TARGET_PATH");

		CFFileFilter filter = new CFFileFilter((ArrayList)param.get("INCLUDE_FILTER"), (ArrayList)param.get("IGNORE_FILTER"));
		
		// A checksum is computed only when INCLUDE_CHECKSUM is "Y", with "N" as the fallback
		// handed to evl.
		boolean incCheckSum = "Y".equals(StringHelper.evl(param.get("INCLUDE_CHECKSUM"),"N"));
		String incCheckSumType = (param.get("INCLUDE_CHECKSUM_TYPE") == null)?"":(String)param.get("INCLUDE_CHECKSUM_TYPE");
		
		// The mere presence of CHECK_READ or CHECK_WRITE turns the check on, whatever the value.
		boolean readCheck = (param.get("CHECK_READ") != null);
		boolean writeCheck = (param.get("CHECK_WRITE") != null);
		
		HashMap returnMap = new HashMap();
		
		return this.listFilesInfo(returnMap, this.getFileObj(dirName).toString(), filter, incCheckSum, incCheckSumType, readCheck, writeCheck);
	}
	
	/**
	 * List Files
	 */
	@Override
	public FileModel listFileInfoOutputFile() throws Exception {
		BufferedWriter fw = null;
		File scanTempFile = null;
		File zipTempFile = null;
		ZipOutputStream zipOut = null;
		FileInputStream in = null;
		try {
			File tempDir = null;
			if (System.getProperty("java.io.tmpdir") != null) {
				tempDir = new File(System.getProperty("java.io.tmpdir"));
			}
			System.currentTimeMillis();
			// The system temp directory is used when the property is set.
			scanTempFile = File.createTempFile("CFAgentScanResult_", ".info", tempDir);
			logger.info("createTempFile for scanDir :" + scanTempFile.getAbsolutePath() + " using tempDir : " + tempDir.getAbsolutePath());
			// UTF-8 output, one JSON-like line per file or unreadable directory.
			fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(scanTempFile), "UTF-8"));


			String dirName = (String)param.get("TARGET_PATH");

			CFFileFilter filter = new CFFileFilter((ArrayList)param.get("INCLUDE_FILTER"), (ArrayList)param.get("IGNORE_FILTER"));

			boolean incCheckSum = "Y".equals(StringHelper.evl(param.get("INCLUDE_CHECKSUM"),"N"));
			String incCheckSumType = (param.get("INCLUDE_CHECKSUM_TYPE") == null)?"":(String)param.get("INCLUDE_CHECKSUM_TYPE");

			boolean readCheck = (param.get("CHECK_READ") != null);
			boolean writeCheck = (param.get("CHECK_WRITE") != null);

			// Unlike the map variant, this walk has no paging, so every matching file is written.
			this.listFilesInfo(fw, this.getFileObj(dirName).toString(), filter, incCheckSum, incCheckSumType, readCheck, writeCheck);

			// The writer must be flushed and closed before the file is read back for zipping, or
			// the zip could miss buffered lines.
			fw.flush();
			if (fw != null) {
				try {
					fw.close();
				} catch (Exception exp) {}
			}

			byte[] buf = new byte[1024];

			// The zip holds a single entry named after the .info file.
			zipTempFile = File.createTempFile("CFAgentScanResult_", ".zip", tempDir);
			zipOut = new ZipOutputStream(new FileOutputStream(zipTempFile));
			in = new FileInputStream(scanTempFile);
			zipOut.putNextEntry(new ZipEntry(scanTempFile.getName()));
			// Transfer bytes from the file to the ZIP file
			int len;
			while ((len = in.read(buf)) > 0)
			{
				zipOut.write(buf, 0, len);
			}

			// Complete the entry
			if (zipOut != null) {
				try {
					zipOut.closeEntry();
				} catch (Exception exp) {}
			}
			if (zipOut != null) {
				try {
					zipOut.close();
				} catch (Exception exp) {}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception exp) {}
			}
			// Forces the returned model to carry the zip bytes; the flag stays true on this
			// instance afterward.
			this.includeSource = true;
			// The return value is computed, reading the zip bytes into the model, before the
			// finally block deletes both temp files.
			return this.getFileModel(zipTempFile.getParent(), zipTempFile.getAbsolutePath());

		}catch (Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		} finally {
			// Repeats the closes for the error path; on success they were already done and their
			// exceptions are ignored.
			if (fw != null) {
				try {
					fw.close();
				} catch (Exception exp) {}
			}
			if (zipOut != null) {
				try {
					zipOut.close();
				} catch (Exception exp) {}
			}
			if (zipOut != null) {
				try {
				zipOut.closeEntry();
				} catch (Exception exp) {}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception exp) {}
			}

			try {
				// If a temp file cannot be deleted now, it is marked for deletion when the JVM
				// exits.
				if (scanTempFile != null && ! scanTempFile.delete()) {
					scanTempFile.deleteOnExit();
				}
			} catch (Exception exp) {}
			try {
				if (zipTempFile != null && ! zipTempFile.delete()) {
					zipTempFile.deleteOnExit();
				}
			} catch (Exception exp) {}
		}
	}


	/**
	 * List Files
	 * @param fw
	 * @param rootDir
	 */
	protected void listFilesInfo(BufferedWriter fw, String rootDir, Object filter, boolean incCheckSum, String incCheckSumType, boolean readCheck, boolean writeCheck) throws Exception {
		// Writes to the writer, with the same breadth-first walk as the map variant but with no
		// paging.
		FileFilter fileFilter = (FileFilter)filter;
		
		ArrayList queue = new ArrayList();
		queue.add(new File(rootDir));
		
		int fileCount = 0;
		
		while (!queue.isEmpty()) {
			File currentFile = (File)queue.remove(0);
			// Listing through the filter means only accepted directories are queued for the walk.
			File[] files = currentFile.listFiles(fileFilter);
			
			// A directory that fails a requested permission check, or cannot be listed (null
			// result), is written as an error line and not descended.
			if ((readCheck &&  ! currentFile.canRead()) || (writeCheck && ! currentFile.canWrite()) || files == null) {
				FileModel model = this.getFileModel(rootDir, currentFile, incCheckSum, incCheckSumType);
				model.setErrorMsg("can't read directory");
				fw.write(this.getFileModelToJSON(model)+"\n");
	            continue;
			}

			int size = files.length;
			
			for (int i = 0; i < size; i++) {
				if (files[i].isDirectory()) {
					queue.add(files[i]);
				} else {
					FileModel model = null;
					
					try {
						// Errors from reading or checksumming one file become an error model; any
						// other exception ends the whole scan.
						if (fileFilter.accept(files[i])) {
							model = this.getFileModel(rootDir, files[i], incCheckSum, incCheckSumType);
						} else {
							continue;
						}
					} catch(OutOfMemoryError e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
						
						String msg = e.getMessage();
						if (msg == null)
							msg = e.getClass().toString();

						model = this.getErrorFileModel(rootDir, files[i].getPath(), msg);
					} catch(NegativeArraySizeException e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
						
						String msg = e.getMessage();
						if (msg == null)
							msg = e.getClass().toString();

						model = this.getErrorFileModel(rootDir, files[i].getPath(), msg);
					} catch(FileNotFoundException e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
						
						String msg = e.getMessage();
						if (msg == null)
							msg = e.getClass().toString();

						model = this.getErrorFileModel(rootDir, files[i].getPath(), msg);
					} catch(IOException e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
						
						String msg = e.getMessage();
						if (msg == null)
							msg = e.getClass().toString();

						model = this.getErrorFileModel(rootDir, files[i].getPath(), msg);
					} catch(Exception e) {
						logger.log(Level.SEVERE, e.getMessage(), e); 
						throw e;
					}
					
					if ((! incCheckSum) && (readCheck && ! files[i].canRead()) || (writeCheck && ! files[i].canWrite())) {
						fw.write(this.getFileModelToJSON(model)+"\n");
					} else {
						fw.write(this.getFileModelToJSON(model)+"\n");
					}
				}
			}
		}
	}

	/**
	 * List Files
	 * @param returnMap
	 * @param rootDir
	 */
	protected HashMap listFilesInfo(HashMap returnMap, String rootDir, Object filter, boolean incCheckSum, String incCheckSumType, boolean readCheck, boolean writeCheck) throws Exception {
		// Returns a map with FILE_LIST and CANT_READ_FILE_LIST. START_ROW skips that many files
		// across the whole walk, and DEFAULT_GET_ROWS caps FILE_LIST. START_ROW=100 with
		// DEFAULT_GET_ROWS=50 yields files 101 to 150.
		ArrayList list = new ArrayList();
		ArrayList cantReadList = new ArrayList();
		
		returnMap.put("FILE_LIST", list);
		returnMap.put("CANT_READ_FILE_LIST", cantReadList);

		
		FileFilter fileFilter = (FileFilter)filter;
		
		ArrayList queue = new ArrayList();
		queue.add(new File(rootDir));

		// A missing or non-numeric value throws inside the try and leaves -1, which disables that
		// setting.
		int startRow = -1;
		try {
			startRow = Integer.parseInt(param.get("START_ROW").toString());
		} catch (Exception e) {}

		int fectchRows = -1;
		try {
			fectchRows = Integer.parseInt(param.get("DEFAULT_GET_ROWS").toString());
		} catch (Exception e) {}
		
		int matchFileIndex = 0;
		
		while (!queue.isEmpty()) {
			
			File currentFile = (File)queue.remove(0);
			File[] files = currentFile.listFiles(fileFilter);
			
			if ((readCheck &&  ! currentFile.canRead()) || (writeCheck && ! currentFile.canWrite()) || files == null) {
				// Unreadable directories are reported only once the skip count is used up; with
				// the default -1 they are always reported.
				if (matchFileIndex >= startRow) {
					logger.log(Level.INFO, "[AUDIT] " + currentFile.toString()+" can't read directory");
					FileModel model = this.getFileModel(rootDir, currentFile, incCheckSum, incCheckSumType);
					model.setErrorMsg("can't read directory");
					cantReadList.add(model);
				}
	            continue;
			}

			int size = files.length;
			
			for (int i = 0; i < size; i++) {
				if (files[i].isDirectory()) {
					queue.add(files[i]);
				} else {
					FileModel model = null;
					
					try {
						// Skipped files are counted before the filter check and before any model
						// is built.
						if (matchFileIndex < startRow) {
							matchFileIndex++;
							continue;
						}
						else if (fileFilter.accept(files[i])) {
							model = this.getFileModel(rootDir, files[i], incCheckSum, incCheckSumType);
						} else {
							continue;
						}
					} catch(OutOfMemoryError e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
						
						String msg = e.getMessage();
						if (msg == null)
							msg = e.getClass().toString();

						model = this.getErrorFileModel(rootDir, files[i].getPath(), msg);
					} catch(NegativeArraySizeException e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
						
						String msg = e.getMessage();
						if (msg == null)
							msg = e.getClass().toString();

						model = this.getErrorFileModel(rootDir, files[i].getPath(), msg);
					} catch(FileNotFoundException e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
						
						String msg = e.getMessage();
						if (msg == null)
							msg = e.getClass().toString();

						model = this.getErrorFileModel(rootDir, files[i].getPath(), msg);
					} catch(IOException e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
						
						String msg = e.getMessage();
						if (msg == null)
							msg = e.getClass().toString();

						model = this.getErrorFileModel(rootDir, files[i].getPath(), msg);
					} catch(Exception e) {
						logger.log(Level.SEVERE, e.getMessage(), e); 
						throw e;
					}
					
					// Entries that fail the requested permission checks go to the unreadable list;
					// the rest go to FILE_LIST.
					if ((! incCheckSum) && (readCheck && ! files[i].canRead()) || (writeCheck && ! files[i].canWrite())) {
						cantReadList.add(model);
					} else {
						list.add(model);
					}
					
					// Only FILE_LIST counts toward the cap; unreadable entries do not.
					if (fectchRows > 0 && list.size() >= fectchRows) {
						logger.log(Level.INFO, " will return. list.size()=" + list.size() + ", fetchRows=" + fectchRows);
						return returnMap;
					}
				}
			}
		}
		return returnMap;
	}
	
	/**
	 * List Files
	 * @param list
	 * @param rootDir
	 */
	protected void listFiles(ArrayList list, String rootDir, Object dir, Object filter, FileFilter cfFileFilter) throws Exception {

		// The walk starts from new File(rootDir); the dir argument is not read here.
		ArrayList queue = new ArrayList();
		queue.add(new File(rootDir));

		int startRow = -1;
		try{
			startRow = Integer.parseInt(param.get("START_ROW").toString());
		} catch(Exception e) {}
		int getRows = -1;
		try {
			getRows = Integer.parseInt(param.get("DEFAULT_GET_ROWS").toString());
		} catch(Exception e) {}

		long maxSize = 0;
		long currentSize = 0;
		// The budget is free heap minus 10 MB, measured again after a GC request; 110 MB free
		// gives a 100 MB budget.
		maxSize = Runtime.getRuntime().freeMemory() - GC_FREEMEMORYSIZE;
		logger.info("Max Memory Size for one bucket [Before GC] : "+maxSize);
		Runtime.getRuntime().gc();
		maxSize = Runtime.getRuntime().freeMemory() - GC_FREEMEMORYSIZE;
		logger.info("Max Memory Size for one bucket [After  GC] : "+maxSize);

		// The skip counter runs across the whole walk, so START_ROW skips that many accepted
		// files in all directories together.
		int matchFileIndex = 0;

		while (!queue.isEmpty()) {

			File currentFile = (File)queue.remove(0);
			File[] files = currentFile.listFiles((FileFilter)filter);
			// An unreadable or unlistable directory aborts the whole listing with an exception
			// rather than an error entry.
			if (!currentFile.canRead() || files==null) {
				throw new Exception("can't read dir. ["+currentFile.getAbsolutePath()+"]");
	        }

			int size = files.length;

			// With a regex filter and USE_REG_EXP_OPTION set, the entries are sorted with
			// FileArrayCompare and only the first is kept; an empty listing is left as it is.
			if (filter != null && !StringHelper.isNull((String)param.get("USE_REG_EXP_OPTION"))) {
				List fileOrderList = Arrays.asList(files);
				Collections.sort(fileOrderList, new FileArrayCompare((String)param.get("USE_REG_EXP_OPTION"), true));
				if (fileOrderList != null && fileOrderList.size() > 0) {
					files = new File[1];
					files[0] = (File)fileOrderList.get(0);
				}
			}

			for (int i = 0; files != null && i < files.length; i++) {
				// Directories are queued only when a regex filter exists and includeSubDir is on.
				// Otherwise a directory goes through the include/ignore filter and becomes a DIR
				// model itself.
				if (files[i].isDirectory() && filter != null && this.includeSubDir) {
					queue.add(files[i]);
				} else {
					FileModel model = null;

					try {
						if (cfFileFilter.accept(files[i])) {
							
							// The skip counter advances only for files the include/ignore filter
							// accepts.
							if (matchFileIndex < startRow) {
								matchFileIndex++;
								continue;
							}
							
							model = this.getFileModel(rootDir, files[i]);
						}
						else {
							continue;
						}
					} catch(OutOfMemoryError e) {
						// With IGNORE_OUT_OF_MEMORY "Y", the failing file is added as an error
						// model and the whole walk ends at once. Otherwise the error becomes an
						// Exception naming the file and its size.
						if ("Y".equals((String)this.param.get("IGNORE_OUT_OF_MEMORY"))) {
							String msg = e.getMessage();
							if (msg == null)
								msg = " File Size is too big. FileName="+files[i].getAbsolutePath()+", FileSize="+this.getFileSize(files[i].length());

							currentSize = this.addFileModel(list, currentSize, maxSize, getRows, startRow, this.getErrorFileModel(rootDir, files[i].getPath(), msg));
							
							return;
						} else {
							logger.log(Level.INFO, e.getMessage()+" : File Size is too big. FileName="+files[i].getAbsolutePath()+", FileSize="+this.getFileSize(files[i].length()), e);
							throw new Exception(e.getMessage()+" : File Size is too big. FileName="+files[i].getAbsolutePath()+", FileSize="+this.getFileSize(files[i].length()));
						}
					} catch(FileNotFoundException e) {
						if ("Y".equals((String)this.param.get("IGNORE_OUT_OF_MEMORY"))) {
							String msg = e.getMessage();
							if (msg == null)
								msg = e.getClass().toString();

							currentSize = this.addFileModel(list, currentSize, maxSize, getRows, startRow, this.getErrorFileModel(rootDir, files[i].getPath(), msg));
							
							return;
						} else {
							logger.log(Level.SEVERE, e.getMessage(), e);
							throw e;
						}
					} catch(IOException e) {
						if ("Y".equals((String)this.param.get("IGNORE_OUT_OF_MEMORY"))) {
							String msg = e.getMessage();
							if (msg == null)
								msg = e.getClass().toString();

							currentSize = this.addFileModel(list, currentSize, maxSize, getRows, startRow, this.getErrorFileModel(rootDir, files[i].getPath(), msg));
							
							return;
						} else {
							logger.log(Level.SEVERE, e.getMessage(), e); 
							throw e;
						}
					} catch(Exception e) {
						if ("Y".equals((String)this.param.get("IGNORE_OUT_OF_MEMORY"))) {
							String msg = e.getMessage();
							if (msg == null)
								msg = e.getClass().toString();

							currentSize = this.addFileModel(list, currentSize, maxSize, getRows, startRow, this.getErrorFileModel(rootDir, files[i].getPath(), msg));
							
							return;
						} else {
							logger.log(Level.SEVERE, e.getMessage(), e); 
							throw e;
						}
					}
					
					// A negative result means the row or byte limit was reached; any models
					// already added stay in the list.
					currentSize = this.addFileModel(list, currentSize, maxSize, getRows, startRow, model);
					if (currentSize < 0) {
						return;
					}
				}
			}
		}
	}


	/**
	 * List Files
	 * @param fileList
	 */
	@Override
	public ArrayList listFiles(List fileList) throws Exception {

		// Builds models for explicit path strings with no row limit. Because startRow is 0, the
		// byte budget applies whenever includeSource is on.
		ArrayList returnList = new ArrayList();

		long maxSize = 0;
		long currentSize = 0;
		int getRows = 0;
		int startRow = 0;
		
		maxSize = Runtime.getRuntime().freeMemory() - GC_FREEMEMORYSIZE;
		logger.info("Max Memory Size for one bucket [Before GC] : "+maxSize);
		Runtime.getRuntime().gc();
		maxSize = Runtime.getRuntime().freeMemory() - GC_FREEMEMORYSIZE;
		logger.info("Max Memory Size for one bucket [After  GC] : "+maxSize);

		int lth = fileList.size();

		for (int i=0; i<lth; i++) {
			String file = (String)fileList.get(i);
			FileModel model = null;

			try {
				// Passing a String selects the getFileModel(String, String) overload, and the null
				// root gives an empty relative path.
				model = this.getFileModel(null, file);
				currentSize = this.addFileModel(returnList, currentSize, maxSize, getRows, startRow, model);
				if (currentSize < 0) {
					return returnList;
				}
			} catch(OutOfMemoryError e) {

				String msg = e.getMessage();
				if (msg == null)
					msg = e.getClass().toString();

				// The return value is not kept, so after an error the loop goes on, and the
				// running size does not include the error model.
				this.addFileModel(returnList, currentSize, maxSize, getRows, startRow, this.getErrorFileModel(null, file, msg));
			} catch(Exception e) {

				String msg = e.getMessage();
				if (msg == null)
					msg = e.getClass().toString();

				this.addFileModel(returnList, currentSize, maxSize, getRows, startRow, this.getErrorFileModel(null, file, msg));
			}
		}
		return returnList;
	}
	
	/**
	 * Get ErrorFileModel
	 * @param rooPath
	 * @param file
	 * @param errMsg
	 * @return
	 */
	private FileModel getErrorFileModel(String rooPath, String file, String errMsg) {
		// Builds a metadata-only model for a file that failed, so the failing read is not
		// repeated. It returns null if that also fails, and addFileModel then drops it.
		FileModel model = null;
		
		try {
			logger.severe(errMsg);
			
			boolean oldIncludeSource = this.includeSource;
			
			// Turned off only for this call, then restored, so the content is not read a second
			// time.
			if (this.includeSource) {
				this.includeSource = false;
			}
			
			model = this.getFileModel(rooPath, file);
			model.setErrorMsg(errMsg);
			// An empty array in place of the content, so consumers see bytes of length zero rather
			// than null.
			model.setFileSource(new byte[0]);

			this.includeSource = oldIncludeSource;
			
		} catch(Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage(), exp);
		}
		
		return model;
	}
	
	/**
	 * Adds the model to the list; returns the accumulated size, or -1 when the
	 * size limit or the row limit is reached.
	 * @param list
	 * @param currentSize
	 * @param maxSize
	 * @param getRows
	 * @param startRow
	 * @param model
	 * @return
	 */
	protected long addFileModel(ArrayList list, long currentSize, long maxSize, int getRows, int startRow, FileModel model) {
		// A null model is ignored, and the running size comes back unchanged.
		if (model != null) {
			
			// Bytes are counted only when startRow is not negative, so the directory walk with no
			// START_ROW never checks the byte budget.
			if (startRow >= 0 && this.includeSource && model.getFileSource() != null) {
				currentSize = currentSize + model.getFileSource().length;

				// The model that pushes the total over is not added. With a budget of 100, a total
				// of 90 and a 20-byte file, 110 > 100 gives -1.
				if (currentSize > maxSize) {
					logger.info(maxSize+" size exceed");
					return -1;
				}
			}

			list.add(model);
			
			// The row limit is checked after adding, so the list ends with exactly getRows
			// entries.
			if (getRows > 0 && list.size() >= getRows) {
				return -1;
			}
			
		}
		return currentSize;
	}

	/**
	 * Wraps the path in a File; any call that passes a String path resolves to this overload.
	 */
	@Override
	public FileModel getFileModel(String rootDir, String fileName) throws Exception {
		return this.getFileModel(rootDir, new File(fileName));
	}


}
