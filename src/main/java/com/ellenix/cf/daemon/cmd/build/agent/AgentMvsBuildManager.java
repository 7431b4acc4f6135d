/*
 * Builds MVS sources through MvsJob: the target address, credentials and source bytes are read
 * from the input map, then the code logs in on port 21, submits the source as a job and returns
 * getJobLog's map for the submitted job.
 */
package com.ellenix.cf.daemon.cmd.build.agent;

import com.ellenix.cf.daemon.cmd.build.AbstractBuildManager;
import com.ellenix.cf.daemon.log.AgentLogService;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * MVS 빌드 모듈
 */
public class AgentMvsBuildManager extends AbstractBuildManager{
	Logger logger = AgentLogService.getLogger();
	 
	/**
	 * 로그인 후 소스를 Job 으로 제출하고 Job 로그를 반환한다.
	 * @throws Exception 
	 */
	public HashMap build(HashMap inHash) throws Exception {
		logger.info("AgentMvsBuildManager :process() Started!! ");
 
		String ip = (String) inHash.get("TARGET_IP");
		String id = (String) inHash.get("FTP_ID");
		String password = (String) inHash.get("FTP_PASSWORD");
		byte[] source = (byte[]) inHash.get("FILE_SOURCE");
		logger.info("##########################################################################");
		logger.info("AgentMvsBuildManager...... ip " + ip);
		logger.info("AgentMvsBuildManager...... id " + id);
		logger.info("##########################################################################");

		MvsJob job = new MvsJob(id);
		
		try {
			
			boolean isConnected = job.login(id, password, ip, 21);

			// Throwing here makes AbstractBuildManager report a false result with the message
			// "Login Error ".
			if(!isConnected) {
				throw new Exception("Login Error ");
			}
			
			logger.info(job.getReplyString());
			// The returned map replaces inHash, so the caller receives the job log map rather than
			// the input map.
			inHash = job.getJobLog(job.submit(source));
			
		}catch (Exception e) {
			e.printStackTrace();
			// Rethrown so the caller still records the failure.
			throw e;
		}
		
		return (inHash);
		
	}
}
