/*
 * Builds a command array for a build script from the input map (cmd /C on Windows, otherwise a
 * shell that defaults to /bin/ksh), runs it as a child process, and writes the exit code and
 * output back into the same map it returns. When BUILD_FILE_TYPE is "1", the run repeats until the
 * exit code string equals SUCCESS_CHECK_RULE or RETRY_COUNT tries are used. Each run uses either
 * console capture, which feeds both process streams to listeners and can copy them to the
 * BUILD_OUTPUT file, or file capture, which drains the streams and then reads the BUILD_OUTPUT
 * file.
 */
package com.ellenix.cf.daemon.cmd.build.agent;

import com.ellenix.cf.daemon.cmd.build.AbstractBuildManager;
import com.ellenix.cf.daemon.log.AgentLogService;
import com.ellenix.cf.rt.file.FileManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.logging.Logger;

import jspeed.base.util.StringHelper;

/**
 * Runs a build script as a sub-process and collects its result.
 */
public class AgentStandardBuildManager extends AbstractBuildManager {

	Logger logger = AgentLogService.getLogger();

	/**
	 * Constructor.
	 */
	public AgentStandardBuildManager() {
	}

	/**
	 * @param inHash
	 * @return HashMap
	 * @throws Exception
	 */
	@Override
	public HashMap build(HashMap inHash) throws Exception {
		logger.info("AgentStandardBuildManager:build() Started!! ");
		File shFile = null;
		try {
			String buildLoc = (String) inHash.get("BUILD_LOC");

			String[] buildParam = null;
			String shellType = (String) inHash.get("BUILD_FILE_TYPE");
			if (inHash.get("BUILD_PARAM") != null) {
				buildParam = (String[]) inHash.get("BUILD_PARAM");
			}

			logger.info("AgentStandardBuildManager:build() I Will Call Following Command : " + buildLoc);
			// The OS name alone decides the argument layout built below.
			boolean isWindows = (System.getProperty("os.name").startsWith("Windows"));
			logger.info("AgentStandardBuildManager:build() IS Window? : " + isWindows);
			String[] shCmd = null;

			if (isWindows) {
				if (buildParam != null && buildParam.length > 0) {
					// Example: buildLoc "build.bat" with params {"a","b"} gives
					// {"cmd","/C","build.bat","a","b"}, a length of 3 + 2 = 5.
					shCmd = new String[3 + buildParam.length];
					shCmd[0] = "cmd";
					shCmd[1] = "/C";
					shCmd[2] = buildLoc;
					for (int i = 0; i < buildParam.length; i++) {
						shCmd[3 + i] = buildParam[i];
					}
				} else {
					// Without parameters the script path is executed directly, not through cmd /C.
					shCmd = new String[] { buildLoc };
				}
			} else {
				String defaultShell = "/bin/ksh";
				// a leading "/bin/..." names the shell to run the script with
				if (buildLoc.startsWith("/bin/")) {
					// Example: "/bin/sh /app/build.sh" gives defaultShell "/bin/sh" and buildLoc
					// "/app/build.sh". A space must follow the shell path; with none, indexOf
					// returns -1 and substring throws.
					defaultShell = buildLoc.substring(0, buildLoc.indexOf(" "));
					buildLoc = buildLoc.substring(buildLoc.indexOf(" ") + 1);
				}
				if (buildParam != null && buildParam.length > 0) {
					shCmd = new String[2 + buildParam.length];
					shCmd[0] = defaultShell;
					shCmd[1] = buildLoc;
					for (int i = 0; i < buildParam.length; i++) {
						shCmd[2 + i] = buildParam[i];
					}
				} else {
					shCmd = new String[] { defaultShell, buildLoc };
				}
			}

			if ("1".equals(shellType)) {
				// RETRY_COUNT and SLEEP_INTERVAL must be numeric strings, or parseInt throws
				// before anything runs. A count of zero or less runs nothing and sets no
				// BUILD_RESULT_RETURN.
				int retryCount = Integer.parseInt((String) inHash.get("RETRY_COUNT"));
				String successRule = (String) inHash.get("SUCCESS_CHECK_RULE");
				int sleepInterval = Integer.parseInt((String) inHash.get("SLEEP_INTERVAL"));
				for (int i = 0; i < retryCount; i++) {
					logger.info("Check No." + i + " Start!! ");
					build(inHash, shCmd);
					logger.info("successRule : " + successRule + ", ReturnValue: " + (String) inHash.get("BUILD_RESULT_RETURN"));
					// The rule is compared as text with the exit code, so "0" matches a zero exit.
					// A null SUCCESS_CHECK_RULE throws here after the first run.
					if (successRule.equals((String) inHash.get("BUILD_RESULT_RETURN"))) {
						break;
					}

					logger.info("Check No." + i + " End!! ");
					// Example: RETRY_COUNT "3", rule "0" and exit code 1 every time gives three
					// runs, with a sleep after each, the last one included.
					Thread.sleep(sleepInterval);
				}
			} else {
				build(inHash, shCmd);
			}

			logger.info("AgentStandardBuildManager:build() End!! ");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (shFile != null && shFile.exists()) {
					shFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The caller's map is returned, now holding the BUILD_RESULT_* entries.
		return inHash;
	}

	/**
	 * @param inHash
	 * @param shCmd
	 * @throws Exception
	 */
	protected void build(HashMap inHash, String[] shCmd) throws Exception {
		// File capture needs both a BUILD_OUTPUT value and LOG_TYPE exactly "FILE"; otherwise
		// console capture runs, and it still copies output to BUILD_OUTPUT when that is set.
		if (inHash.get("BUILD_OUTPUT") != null && "FILE".equals(inHash.get("LOG_TYPE"))) {
			buildFileLog(inHash, shCmd);
		} else {
			buildConsoleLog(inHash, shCmd);
		}
	}

	/**
	 * @param inHash
	 * @param shCmd
	 * @throws Exception
	 */
	protected void buildConsoleLog(HashMap inHash, String[] shCmd) throws Exception {
		FileWriter fos = null;
		try {
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(shCmd);
			String buildLogFile = StringHelper.evl(inHash.get("BUILD_OUTPUT"), "");
			if (buildLogFile.length() > 0) {
				logger.info("BUILD LOG FILE LOCATION = " + buildLogFile);
			}

			StreamGobbler2 errorGobbler = null;
			StreamGobbler2 outputGobbler = null;

			// Both streams are read on their own threads while waitFor blocks, so the child is not
			// stalled by a full pipe.
			errorGobbler = new StreamGobbler2(proc.getErrorStream(), "ERROR");
			outputGobbler = new StreamGobbler2(proc.getInputStream(), "OUTPUT");
			// One listener instance receives data from both gobblers.
			DefaultSGListener defaultListener = new DefaultSGListener();
			errorGobbler.addDataListener(defaultListener);
			outputGobbler.addDataListener(defaultListener);

			if (buildLogFile.length() > 0) {
				// FileWriter replaces any existing file at this path.
				fos = new FileWriter(buildLogFile);
				FileSGListener filesg = new FileSGListener(fos);
				errorGobbler.addDataListener(filesg);
				outputGobbler.addDataListener(filesg);
			}

			// start gobblers
			errorGobbler.start();
			outputGobbler.start();

			// wait for the process to terminate
			int exitVal = -1;
			exitVal = proc.waitFor();

			logger.info("Sub Process is done at Following Exit Value: " + exitVal);

			// The exit code is kept as a string so the retry loop can compare it with
			// SUCCESS_CHECK_RULE.
			inHash.put("BUILD_RESULT_RETURN", String.valueOf(exitVal));

			if (null != errorGobbler) {
				// Each join waits at most 10 seconds, so a gobbler still reading after that may
				// leave its output out of the result.
				errorGobbler.join(10000);
			}

			if (null != outputGobbler) {
				outputGobbler.join(10000);
			}

			if (null != proc) {
				proc.destroy();
			}

			// Read only after the joins, so it holds what the gobblers delivered by then.
			String resultStr = defaultListener.getResult();
			logger.info("BUILD RESULT MESSAGE \r\n" + resultStr);
			inHash.put("BUILD_RESULT_CONSOLE", resultStr);

			if (buildLogFile.length() > 0) {
				if (FileManager.exists(buildLogFile)) {
					inHash.put("BUILD_RESULT_FILE", FileManager.viewFile(buildLogFile));
				}
			}
		} catch (Exception e) {
			logger.severe("BUILD FAIL BY FOLLOWING CAUSE : " + e.getMessage());
			// The failure message replaces the console result before the exception is rethrown to
			// the caller.
			inHash.put("BUILD_RESULT_CONSOLE", e.getMessage());
			throw e;
		} finally {
			// Flush and close are tried separately and their errors are ignored, so cleanup never
			// hides the original exception.
			if (fos != null) {
				try {
					fos.flush();
				} catch (Exception e) {
					// do nothing
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * @param inHash
	 * @param shCmd
	 * @throws Exception
	 */
	private void buildFileLog(HashMap inHash, String[] shCmd) throws Exception {
		FileReader fin = null;
		try {
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(shCmd);
			String buildLogFile = StringHelper.evl(inHash.get("BUILD_OUTPUT"), "");

			// These gobblers have no listeners; they only keep the pipes drained.
			StreamGobbler2 errorGobbler = new StreamGobbler2(proc.getErrorStream(), "ERROR");
			StreamGobbler2 outputGobbler = new StreamGobbler2(proc.getInputStream(), "OUTPUT");
			errorGobbler.start();
			outputGobbler.start();

			int exitVal = -1;
			exitVal = proc.waitFor();

			// The joins come before reading the log file, giving the gobblers up to 10 seconds
			// each to finish.
			errorGobbler.join(10000);
			outputGobbler.join(10000);

			logger.info("Sub Process is done at Following Exit Value: " + exitVal);

			inHash.put("BUILD_RESULT_RETURN", String.valueOf(exitVal));

			if (null != proc) {
				proc.destroy();
			}

			String resultStr = "";
			try {
				fin = new FileReader(buildLogFile);
				// The console result here is the whole content of the BUILD_OUTPUT file.
				resultStr = new String(FileManager.viewFile(buildLogFile));
			} finally {
				if (fin != null)
					fin.close();
			}
			logger.info("BUILD RESULT MESSAGE \r\n" + resultStr);
			inHash.put("BUILD_RESULT_CONSOLE", resultStr);
		} catch (Exception e) {
			logger.severe("BUILD FAIL BY FOLLOWING CAUSE : " + e.getMessage());
			inHash.put("BUILD_RESULT_CONSOLE", e.getMessage());
			throw e;
		}
	}

	/**
	 * @param args String[]
	 */
	public static void main(String[] args) {
		try {
			StreamGobbler outputGobbler = null;
			String[] param = { "c:/test/test.bat", "approve_user.prc c.java", "approve_user" };
			// Runs a fixed test command and prints what the gobbler gathered in its cmlog field
			// after the process exits.
			Process proc = Runtime.getRuntime().exec(param);
			outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");
			outputGobbler.start();

			StringBuffer sb = new StringBuffer();
			proc.waitFor();

			if (outputGobbler.cmlog != null && outputGobbler.cmlog.length() > 0) {
				sb.append(outputGobbler.cmlog.toString());
			}
			System.out.println(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
