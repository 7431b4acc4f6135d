/*
 * Copies a module file from one remote host to another, rather than from a local repository.
 */
package com.ellenix.cf.rt.run.copy;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.file.FileTransfer;
import com.itplus.wf.util.CommonUtil;

import java.util.HashMap;

public class ModuleCopy extends ObjCopy {

	@Override
	public int copy(HashMap moduleDeployLocMap)  throws Exception{
		HashMap fromParam = new HashMap();
		
		// The FROM_* values are stored under the host keys that the transfer reads, so the source
		// side is described the same way as a target. FROM_PATH is expanded using the map's own
		// values.
		fromParam.put("TARGET_IP", moduleDeployLocMap.get("FROM_IP"));
		fromParam.put("TARGET_PORT", moduleDeployLocMap.get("FROM_PORT"));
		fromParam.put("FTP_ID", moduleDeployLocMap.get("FROM_FTP_ID"));
		fromParam.put("FTP_PASSWORD", moduleDeployLocMap.get("FROM_FTP_PASSWORD"));
		fromParam.put("MACHINE_TYPE", moduleDeployLocMap.get("FROM_MACHINE_TYPE"));
		fromParam.put("CONNECT_TYPE", moduleDeployLocMap.get("FROM_CONNECT_TYPE"));
		fromParam.put("TARGET_FILE", CommonUtil.getDynamicQuery((String)moduleDeployLocMap.get("FROM_PATH"), moduleDeployLocMap));
		
		// The destination path is written back into the caller's map. The error message built
		// later uses the unexpanded TARGET_PATH, and no audit copy follows a success.
		moduleDeployLocMap.put("TARGET_FILE", CommonUtil.getDynamicQuery((String)moduleDeployLocMap.get("TARGET_PATH"), moduleDeployLocMap));
		BaseCommand resultCmd = FileTransfer.getInstance().copyFileRemoteToRemote(inHash, fromParam, moduleDeployLocMap);
		return processResult(resultCmd, moduleDeployLocMap, (String) moduleDeployLocMap.get("TARGET_PATH"), "CREATE");
	}
	

}
