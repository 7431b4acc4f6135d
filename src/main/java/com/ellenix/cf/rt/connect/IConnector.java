/*
 * Contract ConnectorFactory relies on: setters for target and types, open returning a client
 * object that close and isConnected later receive, and connect sending a command. ConnectorFactory
 * builds implementations through a no-argument constructor.
 */
package com.ellenix.cf.rt.connect;

import com.ellenix.cf.daemon.cmd.BaseCommand;

import java.util.HashMap;

public interface IConnector {

	void setIp(String ip);
	
	void setPort(String port);
	
	String getIp();

	String getPort();

	/**
	 * command를 원격지로 전달하고 결과 command를 리턴
	 * @param cmd
	 * @return
	 * @throws Exception
	 */
	BaseCommand connect(BaseCommand cmd) throws Exception;

	String getMachineType();
	void setMachineType(String type);
	String getConnectType();
	void setConnectType(String type);

	Object open(HashMap param) throws Exception;
	void close(Object client) throws Exception;
	boolean isConnected(Object client) throws Exception;
}
