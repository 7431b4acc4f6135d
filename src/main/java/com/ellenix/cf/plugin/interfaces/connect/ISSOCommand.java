/*
 * Site SSO hook that returns the login parameters to use for a request.
 */
package com.ellenix.cf.plugin.interfaces.connect;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public interface ISSOCommand {
	public HashMap chkSSO(HashMap paramMap, HttpServletRequest request) throws Exception;
}
