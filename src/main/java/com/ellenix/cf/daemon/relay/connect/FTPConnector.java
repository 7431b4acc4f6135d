package com.ellenix.cf.daemon.relay.connect;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.daemon.cmd.IProcessCommand;
import com.ellenix.cf.daemon.cmd.RemoteCommandFactory;
import com.ellenix.cf.daemon.util.ValidationUtil;
import com.ellenix.cf.util.Crypt;

import java.util.HashMap;

import jspeed.base.util.StringHelper;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 *  Wrapper of the remote FTP connector handler.
 */

public class FTPConnector extends com.ellenix.cf.rt.connect.impl.FTPConnector {
	/**
	 * Runs the command through the relay's command factory and copies the FTP server's last reply
	 * text onto the result message.
	 */
	@Override
	public BaseCommand connect(BaseCommand cmd) throws Exception{
		BaseCommand resultCmd = null; 
		// Read before the try: a failed command's setResult clears the command's values, HASHMAP
		// included. If the client is absent this line throws.
		FTPClient client = (FTPClient) ((HashMap) cmd.getValue("HASHMAP")).get(FTPClient.class.getName());
		
		try {
			//  RELAY Daemon  command factory에 접속한다.
			try {
				// The handler is chosen by the command type together with this connector's machine
				// type and connect type.
				IProcessCommand iCommandMgr =RemoteCommandFactory.getInstance().getCmdFactoryObj(cmd.getCommandType(), getMachineType(), getConnectType());
	//		Command Object 로 등록되어 있는 iCommandMgr을 실행한다.
				resultCmd = iCommandMgr.processCommand(cmd);
				
			} catch (Exception e) {
				// resultCmd is still null if the lookup or processCommand threw, so the incoming
				// command carries the error result instead.
				e.printStackTrace();
				resultCmd = cmd;
	//			결과 Object 로 ErrorCode 및 Message 가 담긴 Command object를 작성한다.
				resultCmd.setResult(false, "  IP="+getIp() +" is correct? Check   IP and ID/PWD", "  IP="+getIp() +" is correct? Check   IP and ID/PWD");
			}
		} catch (Throwable e) {
			// Throwables are rethrown unchanged; only Exception from the inner block gets the IP
			// hint message.
			throw e;
		} 
//		Server command object 에서 보낸 FTPClientObject에서 결과 Response 문자열 를 가져와서 상위에게 전송한다.
		resultCmd.setMessage(client.getReplyString());
		return resultCmd;

	}
	@Override
	public FTPClient loginCheck(HashMap inHash) throws Exception{
	    	// Returns a connected, logged-in client; the caller owns it and must disconnect it.
	    	String ftpIp			= (String) inHash.get("TARGET_IP");  
	    	String ftpPort			= (String) inHash.get("TARGET_PORT");  
	    	String ftpId			= (String) inHash.get("FTP_ID");  
	    	String ftpPassword		= (String) inHash.get("FTP_PASSWORD");
	    	
	    	Crypt crypt = new Crypt();
	    	// FTP_PASSWORD arrives encrypted and is decrypted before the empty check, so the check
	    	// applies to the plain value.
	    	ftpPassword = crypt.decrypt(ftpPassword);

	    	ValidationUtil.validNull(ftpId, "FTP ID is not valid or empty");
	    	ValidationUtil.validNull(ftpPassword, "FTP Password is not valid or empty");
	    	FTPClient ftpClient = new FTPClient();
			// "sock.timeOut" is in milliseconds, with 5000 used when it is absent.
			ftpClient.setDefaultTimeout(StringHelper.parseInt((String)inHash.get("sock.timeOut"), 5000));
			// An empty or missing port falls back to 21; a non-numeric port throws
			// NumberFormatException.
			ftpClient.connect(ftpIp, Integer.parseInt(StringHelper.evl(ftpPort,"21")));
			int replyCode = ftpClient.getReplyCode();
			// A non-2xx greeting means the server refused the session, so the socket is closed
			// before throwing.
			if (!FTPReply.isPositiveCompletion(replyCode)) {
				ftpClient.disconnect();
				throw new Exception("FTP Server refused connection");
			}
			// A rejected login closes the socket before throwing, so no unauthenticated client is
			// returned.
			if (!ftpClient.login(ftpId, ftpPassword)) {
				ftpClient.disconnect();
				throw new Exception("FTP login failed");
			}
			
			return ftpClient;
	}
}
