package com.ellenix.cf.rt.connect;

import com.ellenix.cf.rt.connect.impl.AgentConnector;

public class ConnectorChecker {


	/**
	 * Agent connector인 경우 접속 IP를 조회한다.
	 * @param iConnector
	 */
	public static void healthCheck(IConnector iConnector) {

		if (iConnector instanceof AgentConnector) {
			// The returned IP is discarded; the call only has an effect if getIp has side effects.
			iConnector.getIp();
		}
		
	}
	
	/**
	 * Has no body and does nothing.
	 */
	public static void authCheck() {
	}


}
