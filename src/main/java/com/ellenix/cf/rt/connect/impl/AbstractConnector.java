/*
 * Base connector that stores the target IP, port, machine type and connect type, and routes each
 * command to a processor that RemoteCommandFactory picks from those types. connect logs the
 * target, runs that processor and returns its command. Any exception becomes a failed result on
 * the command. Subclasses override connect or the log prefix.
 */
package com.ellenix.cf.rt.connect.impl;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.daemon.cmd.IProcessCommand;
import com.ellenix.cf.daemon.cmd.RemoteCommandFactory;
import com.ellenix.cf.rt.connect.IConnector;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.util.ExceptionHandler;

import org.apache.log4j.Logger;

public abstract class AbstractConnector implements IConnector {
	public static final String RCS_ID="$Id: $";
	
	private Logger extLogger = Logger.getRootLogger();
	
	private String m_ip;
	private String m_port;
	/**
	 * Package-visible; together with connectType it selects the processor in connect, so both
	 * should be set before connect is called.
	 */
	String machineType ;
	String connectType ;
	
	public void setIp(String ip) {
		m_ip=ip;
	}
	public void setPort(String port) {
		m_port=port;
	}

	public String getIp() {
		return m_ip;
	}
	public String getPort() {
		return m_port;
	}
	
	public jspeed.base.log.Logger getLogger(){
		return getDeployManager().getLogger();
	}	
	
	/**
	 * Builds a new DeployManager on every call, so each getLogger call creates one.
	 */
	public DeployManager getDeployManager(){
		return new DeployManager();
	}
	
	public org.apache.log4j.Logger getExternalLogger(){
		return extLogger;
	}
	
	protected String getLoggerPrefix(){
		return "<CONNECT> | ";
	}
	
	public String getConnectType() {
		return connectType;
	}
	public void setConnectType(String connectType) {
		this.connectType = connectType;
	}
	public String getMachineType() {
		return machineType;
	}
	public void setMachineType(String machineType) {
		this.machineType = machineType;
	}
	
	public BaseCommand connect(BaseCommand cmd) throws Exception {
		BaseCommand resultCmd = null ;
		try{
			getLogger().println(4, getLoggerPrefix() + "connect ip =>" +m_ip);
			IProcessCommand iCommandMgr = RemoteCommandFactory.getInstance().getCmdFactoryObj(cmd.getCommandType(),getMachineType(),getConnectType());
			resultCmd = iCommandMgr.processCommand(cmd);		
			getLogger().println(4, getLoggerPrefix() + ": result SUCCESS ? =>" + resultCmd.isSuccess());
		}catch(Exception e){
			ExceptionHandler.handleException(e);
			getLogger().println(2, getLoggerPrefix() + " IP=" + m_ip+" is correct? Check   IP and ID/PWD");
			// If the processor threw before returning, the incoming command is reused so the
			// caller gets a failed result instead of null.
			if(resultCmd == null) resultCmd = cmd;
			resultCmd.setResult(false, "  IP=" + m_ip+" is correct? Check   IP and ID/PWD", "  IP=" + m_ip+" is correct? Check   IP and ID/PWD");
		}finally{
			
		}
		return resultCmd;
	}
}
