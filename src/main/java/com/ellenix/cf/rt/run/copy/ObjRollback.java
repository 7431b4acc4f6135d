/*
 * Rolls an object file back on the target, reusing ObjCopy's copy and delete flow with a different
 * source file.
 */
package com.ellenix.cf.rt.run.copy;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.CFAppInit;

import java.util.HashMap;
import java.util.List;

public class ObjRollback extends ObjCopy {
	
	@Override
	public boolean backup(HashMap deployHashMap) throws Exception {
		// Returns false without saving anything, so a rollback never creates or replaces the
		// backup it restores from.
		return false;
	}
	
	@Override
	protected BaseCommand executeCopyCommand(HashMap deployHashMap, String targetPath) throws Exception {
		String fromPath = null;
		// The repository object is restored when the OBJ_COMPILE_RESULT_ROLLBACK_<SYS_TYPE> option
		// is "Y" or the resource manager reports change type D. Otherwise the saved backup object
		// is used.
		if("Y".equals(CodeServiceUtil.getCodesNames("CF_OPTIONS", "OBJ_COMPILE_RESULT_ROLLBACK_" + deployHashMap.get("SYS_TYPE")))
				|| CFAppInit.getResourceManager().isChgTypeD(deployHashMap)
				) {
			String resName = (String) deployHashMap.get("FROM_PATH");
			fromPath = PathHelper.getObjectRepPath(deployHashMap, resName);
		}else {
			fromPath = PathHelper.getBackupObjFilePath(deployHashMap);
		}
		// The final flag is true unless the NEW_DATE_ROLLBACK_YN code is "Y".
		return FileTransfer.getInstance().copyFileToRemote1(inHash, deployHashMap, fromPath, targetPath, !"Y".equals(CodeServiceUtil.findCode("CF_OPTIONS", "NEW_DATE_ROLLBACK_YN")));
	}

	@Override
	protected void copyAuditObj(HashMap deployHashMap, boolean delete) {
		try{
			if(inHash.get("AUDIT_COPY_PATH_MAP") != null && deployHashMap.get("BIZ_LOC_ID") != null) {
				HashMap authPathMap = (HashMap)inHash.get("AUDIT_COPY_PATH_MAP");
				List<String> auditObjCopyPath = (List<String>)authPathMap.get(deployHashMap.get("BIZ_LOC_ID").toString());	
				if(auditObjCopyPath != null) {
					for(String m : auditObjCopyPath) {
						String resName = (String) deployHashMap.get("FROM_PATH");
						// Audit copies always take the backup object file, whichever source
						// executeCopyCommand picked.
						String fromPath = PathHelper.getBackupObjFilePath(deployHashMap);
						if(delete) {
							FileManager.deleteFile(m + resName);
						}else {
							FileManager.copyFile(fromPath, m + resName);
						}
					}
				}
			}
		}catch(Exception ignore) {
			super.getLogger().println(1, ignore.getMessage());
		}
	}

	
}
