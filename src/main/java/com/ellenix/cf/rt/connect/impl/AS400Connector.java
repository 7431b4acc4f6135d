/*
 * Manages IBM i connections as untyped objects: open builds an AS400 for the connector's IP after
 * decrypting the stored password, isConnected reports its state, and close disconnects its command
 * and file services.
 */
package com.ellenix.cf.rt.connect.impl;

import com.ellenix.cf.util.Crypt;
import com.ellenix.cf.util.ExceptionHandler;
import com.ibm.as400.access.AS400;

import java.util.HashMap;

public class AS400Connector extends AbstractConnector {
	public static final String RCS_ID="$Id: $";
	
	public void close(Object obj) throws Exception {
		AS400 system = (AS400)obj;
		if(system !=null){
			// Each service is disconnected in its own try, so a failure on COMMAND still lets FILE
			// be disconnected.
			try{system.disconnectService(AS400.COMMAND);}catch(Exception e0){
				ExceptionHandler.handleException(e0);
			}
		}
		if(system !=null){
			try{system.disconnectService(AS400.FILE);}catch(Exception e0){
				ExceptionHandler.handleException(e0);
			}
		}
	}
	
	public boolean isConnected(Object obj) throws Exception {
		AS400 system = (AS400)obj;
		return system.isConnected();
	}
	
	public Object open(HashMap inHash) throws Exception {
		String ftpId=(String)inHash.get("FTP_ID");
		String ftpPassword=(String)inHash.get("FTP_PASSWORD");
		Crypt crypt = new Crypt();
		// The map holds the password encrypted, so it is decrypted before the AS400 is built.
		ftpPassword = crypt.decrypt( ftpPassword);
		
		return new AS400(getIp(),ftpId,ftpPassword); 
	}
}
