package com.ellenix.cf.daemon.cmd.build.agent;

/**
 * Keeps everything the gobblers read (output and error together) for getResult().
 */
public class DefaultSGListener implements IGobblerListener {

	/**
	 * StringBuffer is synchronized, so the gobblers of output and error can append from their own
	 * threads at the same time.
	 */
	StringBuffer result = new StringBuffer();

	@Override
	public void handleDataEvent(String data) {
		result.append(data);
	}

	public String getResult() {
		return result.toString();
	}
}
