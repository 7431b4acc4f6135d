package com.ellenix.cf.daemon.cmd.build.agent;

import com.ellenix.cf.daemon.log.AgentLogService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCommand;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Submits JCL to the MVS JES spool over FTP and fetches the job output.
 */
public class MvsJob extends FTPClient {

	private boolean loginStatus = false;
	final int MAX_LOOP = 5;
	private String prefix = null;
	Logger logger = AgentLogService.getLogger();

	/**
	 * for Client Constructor.
	 */
	public MvsJob() {
	}

	/**
	 * @param prefix
	 */
	public MvsJob(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * @param code
	 * @return boolean
	 * @throws Exception
	 */
	private boolean check(int code) throws Exception {
		return FTPReply.isPositiveCompletion(code);
	}

	/**
	 * @throws Exception
	 */
	private void setJesMode() throws Exception {
		// In JES mode a stored file is submitted as a job and name listings show spool jobs. On
		// failure the connection is dropped and the login flag cleared.
		int replyCode = sendCommand(FTPCommand.SITE, "filetype=jes");
		logger.info(getReplyCode() + "\n" + getReplyString());
		if (check(replyCode) == false) {
			loginStatus = false;
			disconnect();
			throw new Exception("Error setting Jes Mode, try again");
		}
	}

	/**
	 * @param user
	 * @param pw
	 * @param ip
	 * @param port
	 * @return
	 * @throws Exception
	 */
	public boolean login(String user, String pw, String ip, int port) throws Exception {
		try {
			connect(ip, port);
			logger.info(getReplyCode() + "\n" + getReplyString());
			// The connect reply must be a 2xx completion, or the socket is closed.
			if (check(getReplyCode()) == false) {
				disconnect();
				throw new Exception("FTP Server refused connection");
			}
			loginStatus = login(user, pw);
			logger.info(getReplyCode() + "\n" + getReplyString());
			if (loginStatus == false) {
				disconnect();
				throw new Exception("verify your identitification");
			}
			return loginStatus;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @return
	 */
	public boolean connected() {
		return loginStatus;
	}

	/**
	 * @param msg
	 * @return String
	 */
	private String getJobId(String msg) {
		// msg = It is being spooled, job id is JOB21785
		StringTokenizer st = new StringTokenizer(msg);
		String key = null;
		while (st.hasMoreElements()) {
			key = (String) st.nextElement();
			// The first token starting with "JOB" is the id. Without one, the whole reply is
			// returned.
			if (key.startsWith("JOB")) {
				return key;
			}
		}
		return msg;
	}

	/**
	 * @return ArrayList
	 * @throws Exception
	 */
	private ArrayList getJobList() throws Exception {
		String[] jobNames = listNames("*");

		ArrayList arr = new ArrayList();
		for (int i = 0; i < jobNames.length; i++) {
			arr.add(jobNames[i]);
		}
		return arr;
	}

	/**
	 * @param source
	 * @return String
	 * @throws Exception
	 */
	public String submit(byte[] source) throws Exception { // source is Jcl source
		String msg = "";
		boolean success = false;
		try {
			if (connected() == false) {
				throw new Exception("Check login");
			}
			setJesMode();
			// The reply to this store carries the job id parsed below.
			success = storeFile(prefix, new ByteArrayInputStream(source));
			logger.info(getReplyCode() + "\n" + getReplyString());
			msg = getReplyString();
			if (success == false) {
				throw new Exception("JCL Source");
			}
			logger.info("JOBID:" + getJobId(msg));
			return getJobId(msg);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Replaces EBCDIC new line bytes (0x15) with line feeds.
	 * @param src
	 * @return byte[]
	 */
	private byte[] convert(byte[] src) {
		byte[] target = new byte[src.length];
		for (int i = 0; i < src.length; i++) {
			if (src[i] == 0x15) {
				target[i] = 0x0a;
			} else
				target[i] = src[i];
		}
		return target;
	}

	/**
	 * @param jobId
	 * @return
	 * @throws Exception
	 */
	public HashMap getJobLog(String jobId) throws Exception {
		HashMap inHash = new HashMap();
		StringBuffer outLog = new StringBuffer();
		StringBuffer inLog = new StringBuffer();

		try {
			if (connected() == false)
				throw new Exception("Check login");
			setJesMode();
			// check if job is in jes spool or not
			int i = 0;

			while (true) {
				ArrayList jobNames = getJobList();
				if (jobNames.contains(jobId)) {
					break;
				}
				// With MAX_LOOP at 5 this lists up to seven times with six one-second sleeps.
				// After that it retrieves even if the job never appeared.
				if (i++ > MAX_LOOP)
					break;
				logger.info("Sleeping....");
				Thread.sleep(1000);
			}
			logger.info("Loop Exited....");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean retrieved = retrieveFile(jobId + ".x", baos);
			logger.info(getReplyCode() + "\n" + getReplyString());
			if (retrieved == false) {
				throw new Exception("Error retrieving job output, job " + jobId);
			}
			byte[] data = convert(baos.toByteArray());
			// The output is decoded as EUC-KR after line conversion.
			inHash.put("BUILD_RESULT_CONSOLE", new String(data, "euc-kr"));
			return inHash;
		} catch (Exception e) {
			throw e;
		} finally {
			// The connection closes even on success, so log in again before another call on this
			// object.
			disconnect();
		}
	}
}
