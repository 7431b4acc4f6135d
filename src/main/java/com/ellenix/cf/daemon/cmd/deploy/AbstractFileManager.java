/*
 * Dispatches file-management commands from one request map to abstract per-platform hooks and
 * wraps each outcome in a new FileDeployCommand. processCommand takes the map stored under
 * "HASHMAP", logs every entry, then switches on the command id to call one hook such as makeDir,
 * getFile or scanDir. Subclasses supply the hooks and decide which map keys they read. This class
 * only maps command ids to hooks and records each returned payload as a successful result. It
 * turns any thrown exception, or an OutOfMemoryError, into a failed result carrying a message.
 */
package com.ellenix.cf.daemon.cmd.deploy;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.daemon.cmd.IProcessCommand;
import com.ellenix.cf.daemon.log.AgentLogService;
import com.ellenix.cf.osgi.CFAgentActivator;
import com.ellenix.cf.rt.file.FileDeployCommand;
import com.ellenix.cf.rt.file.FileModel;

import java.io.FileNotFoundException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractFileManager implements IProcessCommand {
	/**
	 * Assigned in the constructor from AgentLogService; processCommand assumes it is non-null.
	 */
	Logger logger = null;

	public AbstractFileManager() {
		logger = AgentLogService.getLogger();
	}

	@Override
	public BaseCommand processCommand(BaseCommand cmd) {
		// A fresh result object is built on every call; if no case sets a result, for example when
		// an unknown command id falls to default, it is returned with nothing set.
		BaseCommand resultCmd = new FileDeployCommand();
		try {
			// The request map must be present: if it is missing, keySet below throws
			// NullPointerException, which the last catch reports as a failure.
			HashMap inputHash = (HashMap) cmd.getValue("HASHMAP");

			logger.info("start processCommand");

			Iterator iter = inputHash.keySet().iterator();
			Object keyObj = null;

			logger.info("INPUT HASH VALUE START");
			while (iter.hasNext()) {
				keyObj = iter.next();
				// 비밀번호 값은 로그에 남기지 않음
				logger.info(keyObj + "=" + ("FTP_PASSWORD".equals(keyObj) ? "****" : inputHash.get(keyObj)));
			}
			logger.info("INPUT HASH VALUE END");

			// Each case that completes stores the hook's return value as result data with success
			// true and no message, and also sets "cmd.result" to the string "true".
			switch (cmd.getCommand()) {
			case BaseCommand.CMD_MAKEDIR:
				logger
						.info("Invoke Command is [CMD_MAKEDIR]");
				logger.info("Making Directory = "
						+ inputHash.get("TARGET_PATH"));

				// A false return from makeDir still gives a successful command; the false only
				// travels inside the result data.
				resultCmd.setResult(true, null, new Boolean(makeDir(inputHash)));
				resultCmd.setValue("cmd.result", "true");
				break;

			case BaseCommand.CMD_VIEWDIR:
				logger.info("Invoke Command is [CMD_VIEWDIR]");
				// viewDir must return a non-null list here, because its size is logged right
				// after.
				List listInfo = viewDir(inputHash);
				resultCmd.setResult(true, null, listInfo);
				resultCmd.setValue("cmd.result", "true");
				logger.info("file & directory size = " + listInfo.size());
				break;

			case BaseCommand.CMD_AGENT_PING:
				logger.info("Invoke Command is [CMD_AGENT_PING]");

				resultCmd.setResult(true, null, healthCheck(inputHash));
				resultCmd.setValue("cmd.result", "true");
				break;

			case BaseCommand.CMD_VIEWFILE:
				logger.info("Invoke Command is [CMD_VIEWFILE]");
				logger.info("Called File = "
						+ inputHash.get("TARGET_FILE"));
				FileModel file = getFile(inputHash);
				resultCmd.setResult(true, null, file);
				resultCmd.setValue("cmd.result", "true");
				break;

			case BaseCommand.CMD_CREATEFILE:
				logger.info("Invoke Command is [CMD_CREATEFILE]");
				logger.info("Create File = "
						+ inputHash.get("TARGET_FILE"));
				resultCmd.setResult(true, null, new Boolean(createFile(inputHash)));
				resultCmd.setValue("cmd.result", "true");
				break;

			case BaseCommand.CMD_DELETEFILE:
				logger.info("Invoke Command is [CMD_DELETEFILE]");
				logger.info("Delete File = "
						+ inputHash.get("TARGET_FILE"));

				resultCmd.setResult(true, null, new Boolean(deleteFile(inputHash)));
				resultCmd.setValue("cmd.result", "true");
				break;

			case BaseCommand.CMD_COPY_REMOTE_FILE:
				logger.info("Invoke Command is [CMD_COPY_REMOTE_FILE]");

				resultCmd.setResult(true, null, copyFileAtRemote(inputHash));
				resultCmd.setValue("cmd.result", "true");
				logger.info("result=" + resultCmd.getResultData()
						+ ": isSuccess="
						+ resultCmd.getValue("cmd.result"));
				break;

			case BaseCommand.CMD_VIEWFILE_INFO:
				logger.info("Invoke Command is [CMD_VIEWFILE_INFO]");
				resultCmd.setResult(true, null, getFileInfo(inputHash));
				resultCmd.setValue("cmd.result", "true");
				break;

			case BaseCommand.CMD_SCANDIR:
				logger.info("Invoke Command is [CMD_SCANDIR]");
				resultCmd.setResult(true, null, scanDir(inputHash));
				resultCmd.setValue("cmd.result", "true");
				break;

			case BaseCommand.CMD_AGENT_UPDATE:
				logger.info("Invoke Command is [CMD_AGENT_UPDATE]");
				// The uploaded bytes are written first, and the activator is told to update from
				// TARGET_FILE only when that write reports true; if createFile returns false,
				// neither the update nor any result is set.
				if (createFile(inputHash)) {
					CFAgentActivator.getActivator().update(
							(String) inputHash
									.get("TARGET_FILE"));
					resultCmd.setResult(true, null, null);
					resultCmd.setValue("cmd.result", "true");
				}
				break;

			case BaseCommand.CMD_AGENT_RESTART:
				logger.info("Invoke Command is [CMD_AGENT_RESTART]");
				CFAgentActivator.getActivator().restart();
				resultCmd.setResult(true, null, null);
				resultCmd.setValue("cmd.result", "true");
				break;

			case BaseCommand.CMD_DOSEARCH_ONLY_DIR:
				logger.info("Invoke Command is [CMD_DOSEARCH_ONLY_DIR]");

				logger.info("Called Direcotry = "
						+ inputHash.get("TARGET_PATH"));

				List listInfo2 = getDirectorys(inputHash);
				resultCmd.setResult(true, null, listInfo2);
				resultCmd.setValue("cmd.result", "true");
				// getDirectorys must likewise return a non-null list for this size log.
				logger.info("total directory size = " + listInfo2.size());
				break;

			case BaseCommand.CMD_DOSEARCH_ONLY_FILE:
				logger.info("Invoke Command is [CMD_DOSEARCH_ONLY_FILE]");
				logger.info("Called Directory = "
						+ inputHash.get("TARGET_PATH"));

				resultCmd.setResult(true, null, getFiles(inputHash));
				resultCmd.setValue("cmd.result", "true");
				break;

			case BaseCommand.CMD_GET_FILES_BY_LIST:
				logger.info("Invoke Command is [CMD_GET_FILES_BY_LIST]");
				logger.info("Get Files by FileList = "
						+ inputHash.get("TARGET_FILE_LIST"));
				resultCmd.setResult(true, null, getFilesByList(inputHash));
				resultCmd.setValue("cmd.result", "true");
				break;

			case BaseCommand.CMD_DOSEARCH_ONLY_FILE_INFO:
				logger.info("Invoke Command is [CMD_DOSEARCH_ONLY_FILE_INFO]");
				logger.info("Called Directory = "
						+ inputHash.get("TARGET_PATH"));

				resultCmd.setResult(true, null, getFilesInfo(inputHash));
				resultCmd.setValue("cmd.result", "true");
				break;

			case BaseCommand.CMD_SCANDIR_TO_FILE:
				logger.info("Invoke Command is [CMD_SCANDIR_TO_FILE]");
				logger.info("Called Directory = "
						+ inputHash.get("TARGET_PATH"));

				resultCmd.setResult(true, null, getFileScanDir(inputHash));
				resultCmd.setValue("cmd.result", "true");
				break;

			default:
				break;
			}
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to become
			// a failed result instead of escaping processCommand.
			logger.log(Level.SEVERE, e.getMessage(), e);
			String msg = e.getMessage();

			if (msg == null)
				msg = e.getClass().toString();

			resultCmd.setResult(false, msg, null);
		} catch (FileNotFoundException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			// The class name is prefixed here, so a message "x" is reported as
			// "java.io.FileNotFoundException: x".
			String msg = e.getClass().getName() + ": " + e.getMessage();
			resultCmd.setResult(false, msg, null);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			String msg = e.getMessage();

			// When there is no message, Class.toString is used, so a bare NullPointerException
			// reports "class java.lang.NullPointerException".
			if (msg == null)
				msg = e.getClass().toString();

			resultCmd.setResult(false, msg, null);
		}
		return resultCmd;
	}

	/**
	 * This overload ignores the stream and returns the incoming command unchanged; no hook is
	 * dispatched through it.
	 */
	@Override
	public BaseCommand processCommand(BaseCommand cmd, ObjectOutputStream oos) {
		return cmd;
	}

	/**
	 * Every hook receives the same request map and may throw; whatever it returns becomes the
	 * result data of its command.
	 */
	public abstract HashMap healthCheck(HashMap inHash) throws Exception;

	public abstract List viewDir(HashMap inHash) throws Exception;

	public abstract List getDirectorys(HashMap inHash) throws Exception;

	public abstract FileModel getFile(HashMap inHash) throws Exception;

	public abstract List getFiles(HashMap inHash) throws Exception;

	public abstract List getFilesByList(HashMap inHash) throws Exception;

	public abstract HashMap getFilesInfo(HashMap inHash) throws Exception;

	public abstract boolean makeDir(HashMap inHash) throws Exception;

	public abstract boolean createFile(HashMap inHash) throws Exception;

	public abstract boolean deleteFile(HashMap inHash) throws Exception;

	public abstract List copyFileAtRemote(HashMap inHash) throws Exception;

	public abstract List getFileInfo(HashMap inHash) throws Exception;

	public abstract List scanDir(HashMap inHash) throws Exception;

	public abstract FileModel getFileScanDir(HashMap inHash) throws Exception;
}
