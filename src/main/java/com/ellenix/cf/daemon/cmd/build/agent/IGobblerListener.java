package com.ellenix.cf.daemon.cmd.build.agent;

/**
 * Receives data read by a stream gobbler.
 */
public interface IGobblerListener {

	/**
	 * @param data
	 */
	public void handleDataEvent(String data);
}
