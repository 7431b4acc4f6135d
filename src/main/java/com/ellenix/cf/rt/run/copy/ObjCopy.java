/*
 * Deploys compiled object files. copy and delete resolve TARGET_PATH with inHash values, run the
 * transfer, pass it through processResult and log the action. On success they mirror the change
 * into the audit directories listed for the deploy's BIZ_LOC_ID. The copy source is the object
 * repository path derived from FROM_PATH, and backup saves the remote TARGET_PATH under the object
 * backup path. Subclasses change the source by overriding executeCopyCommand and copyAuditObj.
 */
package com.ellenix.cf.rt.run.copy;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.run.monitor.DefaultFileLogger;
import com.ellenix.cf.util.PathHelper;

import java.util.HashMap;
import java.util.List;

public class ObjCopy extends SrcCopy {
	public static final String RCS_ID = "$Id: ObjCopy.java,v 1.8 2019/06/17 04:55:43 builduser Exp $";	
	@Override
	public boolean backup(HashMap deployHashMap) throws Exception{
		String backupPath =null;
		backupPath = PathHelper.getBackupObjFilePath(deployHashMap);
		return backup( backupPath, (String) deployHashMap.get("TARGET_PATH"), deployHashMap);
	}
	
	@Override
	protected BaseCommand executeCopyCommand(HashMap extraDeployLocMap, String toTargetFile) throws Exception {
		String resName = (String) extraDeployLocMap.get("FROM_PATH");
		String fromPath = PathHelper.getObjectRepPath(extraDeployLocMap, resName);
		return FileTransfer.getInstance().copyFileToRemote(inHash, extraDeployLocMap, fromPath, toTargetFile, true);
	}

	@Override
	public int copy(HashMap extraDeployLocMap) throws Exception {
		String targetPath =(String) extraDeployLocMap.get("TARGET_PATH");
		String toTargetFile = PathHelper.getDynaPath(targetPath, inHash);
		BaseCommand resultCmd = executeCopyCommand(extraDeployLocMap, toTargetFile);
		int result = super.processResult(resultCmd, extraDeployLocMap, toTargetFile, "CREATE");
		DefaultFileLogger.appendLog(String.format("Copy [%s] to target [%s]", toTargetFile, extraDeployLocMap.get("TARGET_IP")));
		// processResult returns only SUCCESS (1) or FAIL (0), so the audit copy runs on success
		// only.
		if(result > 0) {
			copyAuditObj(extraDeployLocMap, false);
		}
		
		return result;
	}

	@Override
	protected int delete(HashMap deployHashMap) throws Exception {
		String targetPath =(String) deployHashMap.get("TARGET_PATH");
		String toTargetFile = PathHelper.getDynaPath(targetPath, inHash);
		BaseCommand resultCmd = executeDeleteCommand(deployHashMap, toTargetFile);
		int result = super.processResult(resultCmd, deployHashMap, toTargetFile, "DELETE");
		DefaultFileLogger.appendLog(String.format("Delete [%s] from target [%s]", toTargetFile, deployHashMap.get("TARGET_IP")));
		if(result > 0) {
			copyAuditObj(deployHashMap, true);
		}
		return result;
	}
	
	/**
	 * AUDIT_COPY_PATH_MAP in inHash maps a BIZ_LOC_ID string to a list of directory prefixes. Each
	 * prefix is joined to FROM_PATH with no separator added, so "/audit/a/" and "bin/x.o" give
	 * "/audit/a/bin/x.o".
	 */
	protected void copyAuditObj(HashMap deployHashMap, boolean delete) {
		try{
			if(inHash.get("AUDIT_COPY_PATH_MAP") != null && deployHashMap.get("BIZ_LOC_ID") != null) {
				HashMap authPathMap = (HashMap)inHash.get("AUDIT_COPY_PATH_MAP");
				List<String> auditObjCopyPath = (List<String>)authPathMap.get(deployHashMap.get("BIZ_LOC_ID").toString());	
				if(auditObjCopyPath != null) {
					for(String m : auditObjCopyPath) {
						String resName = (String) deployHashMap.get("FROM_PATH");
						String fromPath = PathHelper.getObjectRepPath(deployHashMap, resName);
						if(delete) {
							FileManager.deleteFile(m + resName);
						}else {
							FileManager.copyFile(fromPath, m + resName);
						}
					}
				}
			}
		}catch(Exception ignore) {
			// Audit failures are logged and swallowed, so they never change the result of copy or
			// delete.
			super.getLogger().println(1, ignore.getMessage());
		}
	}

	
}
