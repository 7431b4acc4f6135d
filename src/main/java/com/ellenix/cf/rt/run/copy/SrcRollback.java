/*
 * Restores a source file on the target from its saved backup, reusing SrcCopy's copy and delete
 * flow.
 */
package com.ellenix.cf.rt.run.copy;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.util.CodeServiceUtil;

import java.util.HashMap;

public class SrcRollback extends SrcCopy{
	
	
	@Override
	public boolean backup(HashMap deployHashMap) throws Exception {
		// Always returns false, so a rollback never overwrites the backup it restores.
		return false;
	}
	
	/**
	 * copy backup file to target
	 */
	@Override
	protected BaseCommand executeCopyCommand(HashMap deployHashMap, String targetPath) throws Exception {
		String fromPath = PathHelper.getBackupFilePath(deployHashMap);
		// The backup path is expanded with the deploy map, as the target path is in copy. The
		// final flag is true unless NEW_DATE_ROLLBACK_YN is "Y".
		fromPath = PathHelper.getDynaPath(fromPath, deployHashMap);
		return FileTransfer.getInstance().copyFileToRemote1(inHash, deployHashMap, fromPath, targetPath, !"Y".equals(CodeServiceUtil.findCode("CF_OPTIONS", "NEW_DATE_ROLLBACK_YN")));
	}	
	
}
