package com.ellenix.cf.rt.connect.impl;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.file.FileComp;
import com.ellenix.cf.rt.file.FileDeployCommand;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.resources.svn.handler.MatchedLogEntryHandler;
import com.ellenix.cf.rt.resources.svn.handler.SVNLogSearchHandler;
import com.ellenix.cf.rt.resources.svn.handler.SVNMaxVeronFoundHandler;
import com.ellenix.cf.util.Crypt;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.express.server.helper.MessageHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jspeed.base.util.DateHelper;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryImpl;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNConnector extends AbstractConnector {
	public static final String RCS_ID="$Id: $";
	
	/**
	 * Reads the reply as one serialized BaseCommand from the object stream; the file stream is not
	 * touched.
	 */
	protected BaseCommand getResultCommand(FileOutputStream fileOut,ObjectInputStream dataIn) throws Exception{
		Object obj = dataIn.readObject();
		BaseCommand resultCmd = (BaseCommand)obj;
		return resultCmd;
	}
	
	public BaseCommand connect(BaseCommand cmd) throws Exception {
		BaseCommand resultCmd = null ;
		try{
			HashMap inHash=(HashMap)cmd.getValue("HASHMAP");
			getLogger().println(4, getLoggerPrefix() + "CONNECT PARAM=" +inHash);
			// Each supported command code maps to one handler method, and the HASHMAP value
			// carries that handler's inputs.
			if(cmd.getCommand() == BaseCommand.CMD_VIEWDIR){
				resultCmd = viewDir(inHash);
			}else if(cmd.getCommand() == BaseCommand.CMD_VIEWFILE){
				resultCmd = viewFile(inHash);
			}else if(cmd.getCommand() == BaseCommand.CMD_AGENT_PING){
				resultCmd = healthCheck(inHash);
			}else if(cmd.getCommand() == BaseCommand.CMD_SVN_LAST_REVISION){
				resultCmd = getSVNLastRevisionInfo(inHash);
			}else if(cmd.getCommand() == BaseCommand.CMD_SVN_REVISION){
				resultCmd = getSVNRevisionInfo(inHash);
			}else if(cmd.getCommand() == BaseCommand.CMD_CREATEFILE){
				resultCmd = commit(inHash);
			}
			getLogger().println(4, getLoggerPrefix() + "SVNConnector: result SUCCESS ? =>" + resultCmd.isSuccess());
		}catch(java.net.SocketTimeoutException ce){
			ExceptionHandler.handleException(ce);
			getLogger().println(2, getLoggerPrefix() + getFaileMsg());
			cmd.setResult(false, getFaileMsg(), getFaileMsg());
			resultCmd = cmd;
		}catch(IOException io){
			ExceptionHandler.handleException(io);
			getLogger().println(2, getLoggerPrefix() + getFaileMsg());
			cmd.setResult(false, getFaileMsg(), getFaileMsg());
			resultCmd = cmd;
		}catch(Exception e){
			ExceptionHandler.handleException(e);
			getLogger().println(2, getLoggerPrefix() + e.getMessage());
			cmd.setResult(false, e.getMessage(), e.getMessage());
			resultCmd = cmd;
		}finally{
			
		}
		return resultCmd;
	}
	
	/**
	 * Built from the setter-provided IP and port, not from the map's TARGET_IP, followed by
	 * message B181 in ICFConstants.LOCALE.
	 */
	private String getFaileMsg() {
		return "SVN IP=" + getIp()+", SVN Port=" + getPort() + MessageHelper.getInstance().getMessage("B181", ICFConstants.LOCALE);
	}
	
	public void close(Object obj) throws Exception {
		SVNRepository repository = (SVNRepository)obj;
		repository.closeSession();
		
	}
	
	/**
	 * Only checks that a session object exists; no network call is made.
	 */
	public boolean isConnected(Object obj) throws Exception {
		SVNRepository repository = (SVNRepository)obj;
		if(repository != null){
			return true;
		}else{
			return false;
		}
	}
	
	public Object open(HashMap inHash) throws Exception {
		SVNRepositoryFactoryImpl.setup();
		SVNURL url = SVNURL.parseURIEncoded("svn://"+inHash.get("TARGET_IP"));
		SVNRepository repository = SVNRepositoryFactory.create(url);
		
		Crypt crypt = new Crypt();
		// The SVN credentials come from the FTP_ID and FTP_PASSWORD keys, and the password is
		// decrypted first.
		String ftpPassword = crypt.decrypt( (String)inHash.get("FTP_PASSWORD"));
		ISVNAuthenticationManager authManager =
		SVNWCUtil.createDefaultAuthenticationManager((String)inHash.get("FTP_ID"), ftpPassword);
		
		repository.setAuthenticationManager(authManager);
		// testConnection contacts the server, so an unreachable host or bad credentials fail here
		// and not on first use.
		repository.testConnection();
		return repository;
	}
	
	public BaseCommand viewFile(HashMap inHash)throws Exception{
		BaseCommand resultCmd = null;
		ByteArrayOutputStream bao = null;
		try{
			SVNRepository repository=(SVNRepository)inHash.get(SVNRepositoryImpl.class.getName());
			String targetFile=(String)inHash.get("TARGET_FILE");
			String svnUserId=inHash.get("SVN_USER_ID")==null?null:(String)inHash.get("SVN_USER_ID");
			
			MatchedLogEntryHandler logEntryHandler = new MatchedLogEntryHandler(svnUserId);
			try{
				SVNMaxVeronFoundHandler maxVersionEntryHandler = new SVNMaxVeronFoundHandler();
				// Walks the file's history from the latest revision back to 0, newest first and at
				// most 10 entries. Each entry goes to the handler built from SVN_USER_ID.
				repository.log(new String[]{targetFile},repository.getLatestRevision(),0,false,true,10,logEntryHandler);
			}catch(org.tmatesoft.svn.core.SVNException e){
				// An SVNException whose message contains FOUND_MATCHED_VERSION is treated as a
				// normal end of the walk; any other SVN error is rethrown.
				if(e.getMessage()==null || e.getMessage().indexOf("FOUND_MATCHED_VERSION")<=-1){
					throw e;
				}
			}
			
			SVNLogEntry logEntry = logEntryHandler.getMatchedEntry();
			if(logEntry==null){
				throw new Exception("Can't find matched svn version.");
			}
			
			bao = new ByteArrayOutputStream();
			// Fetches the content at the matched revision into memory; the bytes and the handler's
			// extra info are returned in a FileModel.
			repository.getFile(targetFile, logEntry.getRevision(), null ,bao);
			byte[] fileSource = bao.toByteArray();
			
			resultCmd = new FileDeployCommand();
			FileModel fileModel = new FileModel();
			fileModel.setFileSource(fileSource);
			fileModel.setOther_info(logEntryHandler.getSvnOtherInfo());
			
			resultCmd.setResult(true,null,fileModel);
			resultCmd.setValue("cmd.result","true");
		}catch(Exception e){
			throw e;
		}finally{
			if(bao!=null)bao.close();
		}
		return resultCmd;
	}

	public BaseCommand viewDir(HashMap inHash)throws Exception{
		BaseCommand resultCmd = new FileDeployCommand();
		try{
			SVNRepository repository=(SVNRepository)inHash.get(SVNRepositoryImpl.class.getName());
			String tagetPath=(String)inHash.get("TARGET_PATH");
			
			List resultList = new ArrayList();
			List dirList=new ArrayList();
			// Lists only the direct entries of TARGET_PATH at the latest revision; each becomes a
			// FileModel without checksums, and the list is sorted with FileComp(1).
			repository.getDir(tagetPath, repository.getLatestRevision(),null ,dirList);
			SVNDirEntry dirEntry;
			for(Iterator it = dirList.iterator(); it.hasNext();){
				dirEntry = (SVNDirEntry) it.next();
				resultList.add(getFileModel(null,dirEntry,false,null));
			}
			
			
			
			Collections.sort(resultList,new FileComp(1));
			resultCmd.setResult(true,null,resultList);
			resultCmd.setValue("cmd.result","true");
		}catch(Exception e){
			throw e;
		}finally{
		}
		return resultCmd;
	}

	public FileModel getFileModel(String dirName,SVNDirEntry file,boolean incCheckSum,String incCheckSumType)throws Exception{
		FileModel fileModel = null;
		try{
			fileModel = new FileModel();
			fileModel.setFilename(file.getName());
			// Entries are marked readable but not writable, dated in yyyyMMddHHmmss form, and
			// typed DIR for directories and File otherwise.
			fileModel.setIsDirectory(file.getKind().equals(SVNNodeKind.DIR));
			fileModel.setLastModifiedDate(DateHelper.format(file.getDate(),"yyyyMMddHHmmss"));
			fileModel.setCanRead(true);
			fileModel.setCanWrite(false);
			long size = file.getSize();
			fileModel.setLength(size);
			fileModel.setSize(getFileSize(size));
			if(fileModel.isDirectory()){
				fileModel.setType("DIR");
			}else{
				fileModel.setType("File");
			}	
			return fileModel;
		}catch(Exception e){
			throw e ;
		}finally{
		}	
	}
	
	protected String getFileSize(long size)throws Exception{
		try{
			// Zero gives an empty string. Sizes above 1024 are shown in whole KB by integer
			// division, so 1536 gives 1 KB and 2048 gives 2 KB, while exactly 1024 stays 1024 B.
			if(size == 0 ) return "" ;
			if(size > 1024){
				return ((size/1024)+" KB") ;
			}else{
				return (size+" B");
			}
		}catch(Exception e){
			throw e;
		}finally{
		}		
	}
	
	public BaseCommand healthCheck(HashMap inHash)throws Exception{
		BaseCommand resultCmd = new FileDeployCommand();
		try{
			// Opens and closes a fresh session instead of using a cached one, so this checks
			// reachability and credentials. On success the input map itself gets cmd.result set to
			// I AM ALIVE and is returned as the result.
			SVNRepository repository=(SVNRepository)open(inHash);					
			repository.closeSession();
			inHash.put("cmd.result","I AM ALIVE");
			resultCmd.setResult(true,null,inHash);
			resultCmd.setValue("cmd.result","true");
		}catch(Exception e){
			// a failed connection leaves the result unset
		}finally{
		}
		return resultCmd;
	}
	
	public BaseCommand getSVNLastRevisionInfo(HashMap inHash)throws Exception{
		BaseCommand resultCmd = new FileDeployCommand();
		try{
			SVNRepository repository=(SVNRepository)inHash.get(SVNRepositoryImpl.class.getName());
			resultCmd.setResult(true,null,repository.getLatestRevision());
			resultCmd.setValue("cmd.result","true");
		}catch(Exception e){
			throw e;
		}finally{
		}
		return resultCmd;
	}
	
	public BaseCommand getSVNRevisionInfo(HashMap inHash)throws Exception{
		BaseCommand resultCmd = new FileDeployCommand();
		try{
			String targetFile=(String)inHash.get("TARGET_FILE");
			// START_REVISION defaults to 0 when absent; a non-numeric value throws
			// NumberFormatException.
			long version=Long.parseLong(inHash.get("START_REVISION")==null?"0":(String)inHash.get("START_REVISION"));
			SVNRepository repository=(SVNRepository)inHash.get(SVNRepositoryImpl.class.getName());
			long limit = 0;
			SVNLogSearchHandler searchHandler = new SVNLogSearchHandler();
			searchHandler.setConditions(targetFile);
			// Logs exactly one revision, since start and end are both the given revision, with
			// changed paths reported and a limit of 0. The handler, given TARGET_FILE as its
			// condition, collects the matches.
			repository.log(new String[0],version,version,true,true,limit,false,new String[0],searchHandler);
			resultCmd.setResult(true,null,searchHandler.getMatchedList());
			resultCmd.setValue("cmd.result","true");
		}catch(Exception e){
			throw e;
		}finally{
		}
		return resultCmd;
	}
	
	
	/**
	 * Reads the file as it was at the log entry's revision into a byte array and closes the buffer
	 * stream in every case.
	 */
	public byte[] getRevisionFile(SVNRepository repository,SVNLogEntry logEntry,String targetFile)throws Exception{
		BaseCommand resultCmd = null;
		ByteArrayOutputStream bao = null;
		byte[] fileSource=null;
		try{
			
			bao = new ByteArrayOutputStream();
			repository.getFile(targetFile, logEntry.getRevision(), null ,bao);
			fileSource = bao.toByteArray();
		}catch(Exception e){
			throw e;
		}finally{
			if(bao!=null)bao.close();
		}
		return fileSource;
	}
		
	
	// Creates any missing directories on the target path before committing the file.
	public BaseCommand commit(HashMap inHash)throws Exception{
		// Works in two passes over the path. First, each prefix is checked against HEAD and its
		// existence is recorded in order. Then the commit editor adds the missing directories and
		// opens the existing ones. For TARGET_FILE a/b/c.txt the checks cover /a, /a/b and
		// /a/b/c.txt, giving three flags: the directory pass uses the first two and the file uses
		// the third.
		BaseCommand resultCmd = new FileDeployCommand();
		ISVNEditor editor=null;
		try{
			SVNRepository repository=(SVNRepository)inHash.get(SVNRepositoryImpl.class.getName());
			long latestRevisionN = repository.getLatestRevision();
			String targetPath=(String)inHash.get("TARGET_FILE");
			List checkPathList=new ArrayList();
			String[] svnsplitpath = targetPath.split("/");
			//직전루트 디렉토리가 있는지 확인
			String paths="";
			for ( String p:svnsplitpath ) {
				paths+="/"+p;
				SVNNodeKind nodeKind = repository.checkPath(paths , -1 );
				if ( nodeKind == SVNNodeKind.NONE ) {
					checkPathList.add(false);
				}else{
					checkPathList.add(true);
				}
			}		
			// The commit message joins VERSION_ID and DEV_VERSION_ID, and openRoot(-1) edits
			// against the latest revision.
			editor = repository.getCommitEditor("changeflow version : " +inHash.get("VERSION_ID")+"."+inHash.get("DEV_VERSION_ID"),null);
			editor.openRoot(-1);
			String dirpath=targetPath.substring(0, targetPath.lastIndexOf("/")+1);
			String filename=targetPath.substring(targetPath.lastIndexOf("/")+1);
			// Splitting the directory part drops the trailing empty piece, so a/b/ yields two
			// names and the flag index stays aligned with the first pass.
			svnsplitpath = dirpath.split("/");
			//없는 디렉토리만 생성하기 
			int i=0;
			paths="";
			for ( String p:svnsplitpath ) {
				paths+="/"+p;
				if ( !Boolean.parseBoolean( checkPathList.get(i++).toString() ) ){
					editor.addDir(paths,null,-1);
				}else{
					editor.openDir(paths, -1);
				}
			}
			// After the directory loop, i points at the flag for the full file path, which decides
			// between addFile and openFile.
			if ( !Boolean.parseBoolean( checkPathList.get(i).toString() ) ){
				editor.addFile(targetPath,null,-1);
			}else{
				editor.openFile(targetPath, -1);
			}			
			editor.applyTextDelta(targetPath,null);
			SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
			// Sends all of FILE_SOURCE as a delta against no base and returns the checksum that
			// closeFile is given.
			String checksum = deltaGenerator.sendDelta(targetPath,new ByteArrayInputStream((byte[])inHash.get("FILE_SOURCE")),editor,true);
			editor.closeFile(targetPath,checksum);
			// One closeDir for each directory opened or added in the loop, then one more for the
			// root opened by openRoot, so the editor calls stay balanced.
			for ( int j=0; j<svnsplitpath.length; j++ ) {
				editor.closeDir();
			}
			editor.closeDir();
			editor.closeEdit();
			resultCmd.setResult(true,null,new Boolean(true));
			resultCmd.setValue("cmd.result","true");
		}catch(Exception e){
			// A failure after the editor was created aborts the edit, so no partial commit is
			// left.
			if(editor!=null){
				editor.abortEdit();
			}
			
			throw e;
		}finally{
		}
		return resultCmd;
	}
	
	
}
