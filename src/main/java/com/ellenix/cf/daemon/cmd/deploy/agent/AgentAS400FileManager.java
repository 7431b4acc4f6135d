/*
 * Runs file commands against an AS400 system's integrated file system through the
 * com.ibm.as400.access IFS classes, and inherits the remaining operations from
 * AgentStandardFileManager. Each operation below first runs validationCheck. It then takes a ready
 * AS400 connection object out of the request map through getAS400 and acts on the path in
 * TARGET_PATH or TARGET_FILE.
 */
package com.ellenix.cf.daemon.cmd.deploy.agent;

import com.ellenix.cf.rt.file.IFileList;
import com.ellenix.cf.rt.file.impl.AS400FileList;
import com.ellenix.cf.util.ValidationHelper;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileOutputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AgentAS400FileManager extends AgentStandardFileManager {
	
	/**
	 * No connection is made here: the caller must have stored an AS400 instance under the key
	 * "com.ibm.as400.access.AS400"; if it is absent this returns null and the callers fail with
	 * NullPointerException.
	 */
	protected AS400 getAS400(HashMap inHash) {		
		return (AS400)inHash.get(AS400.class.getName());
	}

	@Override
	protected IFileList getFileList(boolean includeSource, HashMap inHash) {
		return new AS400FileList(includeSource, inHash, getAS400(inHash));
	}

	@Override
	public HashMap healthCheck(HashMap inHash) throws Exception {
		AS400 system = null;

		try {
			validationCheck(inHash);

			system = getAS400(inHash);

			// The system name is written into the request map under "cmd.result", and that same
			// map is returned as the ping payload.
			inHash.put("cmd.result", system.getSystemName());

			return inHash;
		} catch (Exception e) {
			throw e;
		}
	}
	
	@Override
	public List getDirectorys(HashMap inHash) throws Exception {
		// Always an empty list, so CMD_DOSEARCH_ONLY_DIR logs a size of zero rather than failing
		// on null.
		List lists = new ArrayList();

		return lists;
	}

	@Override
	public boolean makeDir(HashMap inHash) throws Exception {
		AS400 system = null;

		try {
			validationCheck(inHash);

			String dirName = (String) inHash.get("TARGET_PATH");

			system = getAS400(inHash);

			IFSFile ifsf = new IFSFile(system, dirName);

			// mkdirs also creates any missing parent directories; its boolean goes unchanged into
			// the command result.
			return ifsf.mkdirs();
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public boolean createFile(HashMap inHash) throws Exception {
		AS400 system = null;

		IFSFileOutputStream fo = null;
		try {
			validationCheck(inHash);

			String fileName = (String) inHash.get("TARGET_FILE");
			// FILE_SOURCE must be a byte array; a null value fails at source.length below.
			byte source[] = (byte[]) inHash.get("FILE_SOURCE");

			system = getAS400(inHash);

			fo = new IFSFileOutputStream(system, fileName);
			fo.write(source, 0, source.length);

			// FILE_LAST_MODIFIED, when present, must be a Long of epoch milliseconds and is
			// applied through a second IFSFile handle on the same path.
			if (inHash.get("FILE_LAST_MODIFIED") != null) {
				long lastModified = ((Long) inHash.get("FILE_LAST_MODIFIED"))
						.longValue();
				IFSFile ifsf = new IFSFile(system, fileName);
				ifsf.setLastModified(lastModified);
			}

			return true;
		} catch (Exception e) {
			throw e;
		} finally {
			// A failure while closing is only printed, so a write that already succeeded still
			// returns true.
			if (fo != null)
				try {
					fo.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	@Override
	public boolean deleteFile(HashMap inHash) throws Exception {
		AS400 system = null;

		try {
			validationCheck(inHash);

			String fileName = (String) inHash.get("TARGET_FILE");

			system = getAS400(inHash);

			return new IFSFile(system, fileName).delete();
		} catch (Exception e) {
			throw e;
		}
	}
	
	@Override
	protected void validationCheck(HashMap inHash) throws Exception {
		// Only the presence of the IP, id and password is checked; the values are not used to
		// connect, since the connection comes from the map.
		String ftpIp = (String) inHash.get("TARGET_IP");
		String ftpId = (String) inHash.get("FTP_ID");
		String ftpPassword = (String) inHash.get("FTP_PASSWORD");

		ValidationHelper.validNull(ftpIp, "AS400 server ip is empty");
		ValidationHelper.validNull(ftpId, "AS400 server connection id is empty");
		ValidationHelper.validNull(ftpPassword,
				"AS400 server connection password is empty");
	}
	
	@Override
	public List copyFileAtRemote(HashMap inHash) throws Exception {
		return null;
	}
}
