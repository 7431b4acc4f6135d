/*
 * Deploys source files from the repository to a remote target, backs up what is replaced and
 * records the result. init must run first, because every operation reads inHash and commonDAO. The
 * staging, real and test entry points share copy and delete. These resolve the remote path, call
 * executeCopyCommand or executeDeleteCommand, and hand the command to processResult, which sets
 * errMsg and merges any result map into the deploy map. Subclasses swap the file source by
 * overriding these hooks, backup or getBackupPath.
 */
package com.ellenix.cf.rt.run.copy;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.ResourceVersionViewManager;
import com.ellenix.cf.rt.resources.run.ViewSourceRun;
import com.ellenix.cf.rt.run.RunClassFactory;
import com.ellenix.cf.rt.run.monitor.DefaultFileLogger;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.services.ResourceService;

import java.util.HashMap;
import java.util.Map;

import jspeed.base.dao.CommonDAO;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.util.StringHelper;

/**
 * Source Copy class <br>
 * 
 * this class, copy source to target <br>
 * if you want to change copy filter, then override executeCopyCommand method<br>
 *
 */
public class SrcCopy implements ICopy{
	public static final String RCS_ID = "$Id: SrcCopy.java,v 1.16 2019/12/31 06:05:35 builduser Exp $";
	protected CommonDAO commonDAO;
	protected IResourceManager resourceMgr;
	protected HashMap inHash;
	protected String errMsg;
	protected int eventFrom;
	private Logger deployLogger =LogService.getInstance().getLogger("cf.deploy.log");
	/**
	 * Created on first use by backupFromRepository, then reused by this instance.
	 */
	protected ViewSourceRun viewSourceRun;
	
	public Logger getLogger() {
		return deployLogger;
	}
	
	@Override
	public void init(CommonDAO commonDAO, IResourceManager resourceMgr, HashMap inHash, int eventFrom) {
		this.commonDAO=commonDAO;
		this.resourceMgr=resourceMgr;
		this.inHash=inHash;
		this.eventFrom=eventFrom;
	}	
	
	@Override
	public int copyAtStaging(HashMap param) throws Exception{
		// All three stages share copy, so any difference between stages must come from the
		// contents of param.
		return copy(param);
	}	
	@Override
	public int copyAtReal(HashMap param) throws Exception{
		return copy(param);
	}
	@Override
	public int copyAtTest(HashMap param) throws Exception{
		return copy(param);
	}
	@Override
	public int deleteAtStaging(HashMap param) throws Exception{
		return delete(param);
	}
	@Override
	public int deleteAtReal(HashMap param) throws Exception{
		return delete(param);
	}
	@Override
	public int deleteAtTest(HashMap param) throws Exception{
		return delete(param);
	}
	
	protected String getBackupPath(HashMap deployHashMap) throws Exception {
		return PathHelper.getBackupFilePath(deployHashMap);
	}
	
	@Override
	public boolean backup(HashMap deployHashMap) throws Exception{
		String backupPath =null;
		backupPath = getBackupPath(deployHashMap);
		
		// The per-system option picks the backup source. "Y" takes the previous major version from
		// the repository. "V" and "W" take the previous version for the system type and fall back
		// to the major version when none is found; "W" also rewrites an existing backup. Any other
		// value pulls the file currently on the remote target.
		String srcRollbackOption = CodeServiceUtil.getCodesNames("CF_OPTIONS", "SRC_REPOSITORY_BACKUP_" + deployHashMap.get("SYS_TYPE"));
		if("Y".equals(srcRollbackOption)) {
			return backupPreviousMajorVersion(deployHashMap, backupPath);
		}else if("V".equals(srcRollbackOption) || "W".equals(srcRollbackOption)) {
			HashMap targetMap = new HashMap(deployHashMap);
			targetMap = ResourceVersionViewManager.getInstance().findPreviousVersionBySysType(commonDAO.getDBAssistant(), deployHashMap);
			if(targetMap == null || targetMap.isEmpty()) {
				return backupPreviousMajorVersion(deployHashMap, backupPath);
			}
			
			String targetPath = PathHelper.getDevRepositoryFilePath(targetMap);
			boolean forcedBackupFile = "W".equals(srcRollbackOption);
			return backupFromRepository(backupPath, targetPath, targetMap, forcedBackupFile);
		}else {
			return backup( backupPath, PathHelper.getRemoteFilePath(deployHashMap), deployHashMap);
		}
	}
	
	private boolean backupPreviousMajorVersion(HashMap deployHashMap, String backupPath) throws Exception {
		String targetPath =null;
		HashMap targetMap = new HashMap(deployHashMap);
		// For a deletion, the last version record replaces the map. A VERSION_ID of "0" ends the
		// method with false and no backup.
		if("D".equals((String)targetMap.get("CHG_TYPE"))) {
			targetMap.put("RES_ID", targetMap.get("RES_ID").toString());
			targetMap.put("VERSION_TYPE", "D");  //last resource
			targetMap = ResourceService.getInstance().findLastVersionInfo(targetMap);
			if("0".equals(targetMap.get("VERSION_ID").toString())) {
				return false;
			}else {
				// In both branches DEV_VERSION_ID is set to 0 before the repository path is built.
				targetMap.put("DEV_VERSION_ID", 0);
			}
		}else {
			targetMap.put("DEV_VERSION_ID", 0);
		}
		targetPath = PathHelper.getDevRepositoryFilePath(targetMap);
		return backupFromRepository(backupPath, targetPath, targetMap, false);
	}
	
	/**
	 * backup source
	 * @param backupPath : backup file path
	 * @param targetPath : original file path (remote)
	 * @param deployHashMap
	 * @return
	 * @throws Exception
	 */
	protected boolean backup(String backupPath, String targetPath, HashMap deployHashMap) throws Exception{
		String loggerPreFix="<BACKUP> ";
		
		// An existing backup is left untouched and reported as false, so the first backup taken
		// for a path survives later deploys.
		if(FileManager.exists(backupPath)) {
			getLogger().println(4, loggerPreFix + "*** BACKUP FILE ALEADY EXIST AT FOLLOWING POSITION");
			getLogger().println(4, loggerPreFix + "* --> "+backupPath);	
			getLogger().println(4, loggerPreFix + "*** AND THEN I WILL NOT BACKUP");		
			return false;
		}
		
		getLogger().println(4, loggerPreFix + "*** BACKUP FOLLOWING FILE START="+deployHashMap.get("RES_NAME"));
		getLogger().println(4, loggerPreFix + "* [BACKUP PATH]="+backupPath);
		getLogger().println(4, loggerPreFix + "* [REMOTE PATH]="+targetPath);
		getLogger().println(4, loggerPreFix + "* [CONNECT_ID] = "+deployHashMap.get("CONNECT_ID"));
		getLogger().println(4, loggerPreFix + "* [TARGET IP]="+deployHashMap.get("TARGET_IP"));
		getLogger().println(4, loggerPreFix + "* [TARGET PORT]="+deployHashMap.get("TARGET_PORT"));		
		// This changes the caller's map: TARGET_FILE now holds the remote path, and getFile
		// receives it there.
		deployHashMap.put("TARGET_FILE", targetPath);
		
		try{
			FileModel fm = FileTransfer.getInstance().getFile(inHash, deployHashMap);
			byte[] backupSource = fm.getFileSource();
			// A missing source and any transfer error both yield false; a failed backup is logged,
			// not thrown.
			if(backupSource == null) {
				return false;
			}
			// The backup keeps the remote file's last-modified date.
			FileManager.createFile(backupSource, backupPath,fm.getLastModifiedDate());
			getLogger().println(4, loggerPreFix +"* [BACKUP RESULT]="+"S");						
			getLogger().println(4, loggerPreFix + "*** BACKUP FOLLOWING FILE END="+deployHashMap.get("RES_NAME"));	
			return true;
		}catch(Exception e){
			getLogger().println(4, loggerPreFix + "* [BACKUP FAIL ]="+e.getMessage());			
		}
		return false;
	}
	
	/**
	 * backup source from repository
	 * @param backupPath : backup file path
	 * @param targetPath : repository file path
	 * @param deployHashMap
	 * @param forcedBackupFile : overwrite backup file
	 * @return
	 * @throws Exception
	 */
	protected boolean backupFromRepository(String backupPath, String targetPath, HashMap deployHashMap, boolean forcedBackupFile) throws Exception{
		String loggerPreFix="<BACKUP> ";
		boolean result = true;
		// With forcing on, an existing backup is rewritten but the method still returns false. For
		// example, option "W" with a backup present rewrites the file and reports false.
		if(FileManager.exists(backupPath)) {
			if (forcedBackupFile){
				result = false;
			}else {
				return false;
			}
		}
		
		getLogger().println(4, loggerPreFix + "*** BACKUP FOLLOWING FILE START="+deployHashMap.get("RES_NAME"));
		getLogger().println(4, loggerPreFix + "* [BACKUP PATH]="+backupPath);
		getLogger().println(4, loggerPreFix + "* [TARGET PATH]="+targetPath);		
		
		try{
			if(viewSourceRun == null) {
				viewSourceRun = RunClassFactory.getInstance().getViewSourceRun();
			}
			
			byte[] backupSource = viewSourceRun.getSource(targetPath, null, deployHashMap);
			if(backupSource == null) {
				return false;
			}
			
			// The repository file's modified date is copied only when targetPath exists locally;
			// otherwise createFile is called without a date.
			if(FileManager.exists(targetPath)) {
				FileManager.createFile(backupSource, backupPath, FileManager.getFile(targetPath).getLastModifiedDate());
			}else {
				FileManager.createFile(backupSource, backupPath);
			}
			getLogger().println(4, loggerPreFix +"* [BACKUP RESULT]="+"S");						
			getLogger().println(4, loggerPreFix + "*** BACKUP FOLLOWING FILE END="+deployHashMap.get("RES_NAME"));	
			return result;
		}catch(Exception e){
			getLogger().println(4, loggerPreFix + "* [BACKUP FAIL ]="+e.getMessage());
		}		
		return false;
	}
	
	protected BaseCommand executeCopyCommand(HashMap deployHashMap, String targetPath) throws Exception {
		return FileTransfer.getInstance().copyRepositorySrcToRemote(inHash, deployHashMap, targetPath);
	}
	
	protected BaseCommand executeDeleteCommand(HashMap deployHashMap, String targetPath) throws Exception {
		return FileTransfer.getInstance().deleteSrcToRemote(inHash, deployHashMap, targetPath);
	}
	
	@SuppressWarnings("unchecked")
	protected int processResult(BaseCommand resultCmd, HashMap deployHashMap, String toTargetFile, String mode) {
		
		// Any mode other than CREATE or DELETE leaves errMsg as it was, so the path is appended to
		// the previous message.
		if(mode.equals("CREATE")) {
			errMsg="Can't write remote file :  ";
		}else if(mode.equals("DELETE"))	{
			errMsg="Can't delete remote file :  ";
		}
		
		// errMsg is filled even on success, and a null command counts as failure. For example,
		// CREATE on /app/a.jsp failing with "denied" sets "Can't write remote file :  /app/a.jsp :
		// denied" and returns FAIL (0).
		int copySuccess =resultCmd==null || !resultCmd.isSuccess()?FAIL : SUCCESS;
		if(resultCmd == null) {
			errMsg += toTargetFile;
		}else {
			errMsg += toTargetFile + " : "+StringHelper.evl(resultCmd.getErrorMessage(), "");
		}
		
		// Map result data is merged into the caller's map, overwriting keys of the same name.
		if(resultCmd != null && resultCmd.getResultData() instanceof Map){
			deployHashMap.putAll((Map)resultCmd.getResultData());
		}
		
		return copySuccess;
	}
	
	protected int copy(HashMap deployHashMap) throws Exception{
		BaseCommand resultCmd=null;
		int copySuccess = FAIL;
		
		String targetPath =PathHelper.getRemoteFilePath(deployHashMap);
		// The remote path is built from the deploy map and then expanded with that same map,
		// whereas ObjCopy expands it with inHash.
		targetPath = PathHelper.getDynaPath(targetPath, deployHashMap);
		resultCmd = executeCopyCommand(deployHashMap, targetPath);
		copySuccess = processResult(resultCmd, deployHashMap, targetPath, "CREATE");
		// The log entry is written whether the copy succeeded or not.
		DefaultFileLogger.appendLog(String.format("Copy [%s] to target [%s]", targetPath, deployHashMap.get("TARGET_IP")));
		
		return copySuccess;
	}
	
	/**
	 * delete file at remote target
	 * @return
	 */
	protected int delete(HashMap deployHashMap) throws Exception{
		BaseCommand resultCmd=null;
		int copySuccess = FAIL;
		
		String targetPath =PathHelper.getRemoteFilePath(deployHashMap);
		targetPath = PathHelper.getDynaPath(targetPath, deployHashMap);
		resultCmd = executeDeleteCommand(deployHashMap, targetPath);
		copySuccess = processResult(resultCmd, deployHashMap, targetPath, "DELETE");
		DefaultFileLogger.appendLog(String.format("Delete [%s] from target [%s]", targetPath, deployHashMap.get("TARGET_IP")));
		return copySuccess;
	}
	
	public String getErrMessage(){
		// Returns the message set by the latest processResult call, or null before any call.
		return errMsg;
	}
}
