/*
 * Adapts the object-copy run to module copies. Each copy's start and finish are written through
 * the module-copy history calls instead of the object-copy ones. The copy class is resolved under
 * a module-specific code key. Unlike the parent, startLog here writes the start entry even when no
 * resource result set is given.
 */
package com.ellenix.cf.rt.run.item;

import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.deploy.backup.BackUpManager;
import com.ellenix.cf.rt.resources.ResourceManager;
import com.ellenix.cf.rt.run.copy.ModuleCopy;
import com.ellenix.cf.util.CodeServiceUtil;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;

public class ModuleCopyRun extends ObjCopyRun {
	
	
	@Override
	public void startLog(HashMap newInHash, CacheResultSet rscRs) throws Exception{
		historyDAO.startModuleCopyLog(newInHash, rscRs);
	}


	public ModuleCopyRun(Logger logger, DeployManager deployManager,
			BackUpManager backupManager, ResourceManager resourceMgr,
			DeployHistoryDAO historyDAO, HashMap inHash) {
		super(logger, deployManager, backupManager, resourceMgr, historyDAO, inHash);
	}

	@Override
	protected void updateResult(HashMap deployHashMap) throws Exception {
		historyDAO.finishModuleCopyLog(deployHashMap);
	}


	@Override
	protected String getCopyClass(String machineType)
	{
		// Looks up code COPY_MODULE_CLASS_<machineType> in group CLASS_COPY, with ModuleCopy's
		// class name passed as the default; for example, machine type UNIX gives key
		// COPY_MODULE_CLASS_UNIX.
		return CodeServiceUtil.findCode("CLASS_COPY", "COPY_MODULE_CLASS_"+machineType, ModuleCopy.class.getName());
	}
	
	@Override
	protected String getBackupKey(HashMap deployHashMap)
	{
		return deployHashMap.get("TARGET_IP") + "." + deployHashMap.get("TARGET_FILE");
	}
}
