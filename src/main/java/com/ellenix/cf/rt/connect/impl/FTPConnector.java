/*
 * Connects to FTP targets with Apache Commons Net. open logs in using the map's target IP, port,
 * ID and encrypted password, and returns the client. close logs out and disconnects, and
 * getFTPClient reuses a client cached in the map while it stays connected. connect delegates to
 * the base processor path and then copies the client's last server reply onto the result message.
 */
package com.ellenix.cf.rt.connect.impl;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.impl.FTPFileList;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.Crypt;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ValidationHelper;

import java.util.HashMap;
import java.util.List;

import jspeed.base.util.StringHelper;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPConnector extends AbstractConnector {
	public static final String RCS_ID="$Id: $";
	
	protected String getLoggerPrefix(){
		return "<CONNECT> | ";
	}
	
 
	public BaseCommand connect(BaseCommand cmd) throws Exception {
		// The client is read from the command's HASHMAP value, keyed by the FTPClient class name,
		// before delegating, so its reply string can be attached afterwards.
		FTPClient ftpClient = (FTPClient)((HashMap)cmd.getValue("HASHMAP")).get(FTPClient.class.getName());
		BaseCommand result =  super.connect(cmd);
		result.setMessage(ftpClient.getReplyString());
		return result;
	}
	
	
	public FTPClient loginCheck(HashMap inHash) throws Exception{
		String ftpIp=(String)inHash.get("TARGET_IP");
		String ftpPort=(String)inHash.get("TARGET_PORT");
		String ftpId=(String)inHash.get("FTP_ID");
		String ftpPassword=(String)inHash.get("FTP_PASSWORD");
		Crypt crypt = new Crypt();
		// The password arrives encrypted and is decrypted before validation, so the null check
		// applies to the decrypted value.
		ftpPassword = crypt.decrypt( ftpPassword);
		
		ValidationHelper.validNull(ftpId , "FTP ID is not valid or empty") ;
		ValidationHelper.validNull(ftpPassword, "FTP Password is not valid or empty") ;
		
		FTPClient ftpClient = new FTPClient();
		ftpClient.setDefaultTimeout(CFOptionHelper.getSoTimeOut()) ;

		
		// The port goes through StringHelper.evl with 21 as the fallback; a non-numeric port makes
		// parseInt throw before any connection is made.
		ftpClient.connect(ftpIp,Integer.parseInt(StringHelper.evl(ftpPort, "21")));  
		getLogger().println(4,"Connected to\t\t\t=\t[" + ftpIp+"]" );  
		int replyCode = ftpClient.getReplyCode();
		getLogger().println(4,"Reploy String\t\t\t=\t[" + ftpClient.getReplyString()+"]"); 
		getLogger().println(4,"Reploy Code\t\t\t=\t[" + replyCode+"]"); 
		
		// A reply code outside the 2xx range means the server rejected the connection; the socket
		// is closed before throwing so it does not stay open.
		if (!FTPReply.isPositiveCompletion(replyCode)) {
			ftpClient.disconnect();
			getLogger().println(1,"FTP Server refused connection");
			throw new Exception("FTP Server refused connection") ;
		}
		boolean isLogin = ftpClient.login(ftpId,ftpPassword);	
		getLogger().println(4,"Remote Server Login\t\t\t=\t["+isLogin+"]");
		if (!isLogin) {
			try{ftpClient.disconnect();}catch(Exception ignore){}
			getLogger().println(1,"FTP Server login failed");
			throw new Exception("FTP Server login failed") ;
		}
		return ftpClient ;
	}
	
	/**
	 * Logout is tried only on a connected client; disconnect is always attempted, and errors from
	 * either are swallowed.
	 */
	public void close(Object obj) throws Exception {
		FTPClient ftpClient = (FTPClient)obj;
		if(ftpClient != null && ftpClient.isConnected()){
			try{ftpClient.logout();}catch(Exception ignore){
			}
		}
		try{ftpClient.disconnect();}catch(Exception ignore){}
	}
	
	public Object open(HashMap inHash) throws Exception {
		return loginCheck(inHash) ;
	}
	
	public boolean isConnected(Object obj) throws Exception {
		FTPClient ftpClient = (FTPClient)obj;
		return ftpClient.isConnected() ;
	}
	
	/**
	 * Standalone run that logs in, lists the files under a path that match a regular expression
	 * using FTPFileList, and disconnects in finally.
	 */
	public static void main(String args[]){
		FTPClient ftpClient = null ;
		try{
			ftpClient = new FTPClient();
			ftpClient.connect("203.0.113.50",21);  
			ftpClient.login("deployuser","<FTP_PASSWORD>");	
			HashMap inHash = new HashMap();
			inHash.put("TARGET_PATH","/home/deployuser") ;
			inHash.put("TARGET_REGEXP",".*/Src/.*\\.cpp") ;			
			FTPFileList list = new FTPFileList(true,inHash,ftpClient);
			List files = list.listFiles();
			for(int i=0;i<files.size();i++){
				FileModel model = (FileModel)files.get(i);
			}  
			String s = "LogHdr.class LogHdr@1.class LogHdriclass";
		}catch(Exception e){
			ExceptionHandler.handleException(e);
		}finally{
			try{ftpClient.disconnect();}catch(Exception ignore){
				ExceptionHandler.handleException(ignore);
			}
		}
	}
	/**
	 * Returns the client cached under the FTPClient class name while it is connected; otherwise it
	 * logs in again, and the new client is not put back into the map.
	 */
	public FTPClient getFTPClient(HashMap inHash)throws Exception{
		FTPClient ftpClient = (FTPClient) inHash.get(FTPClient.class.getName());
		if (ftpClient!=null && ftpClient.isConnected()){
			return ftpClient;
		}else{
			try{ftpClient.disconnect();}catch(Exception ignore){}
			ftpClient = loginCheck(inHash) ;
			return ftpClient;
		}
	}
}
