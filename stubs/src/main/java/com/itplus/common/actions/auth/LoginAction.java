// Stand-in for the itplus framework's LoginAction (run by class name from ConnectionCommand): the configured login on the request's session (no published source used).
package com.itplus.common.actions.auth;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.itplus.common.server.user.impl.CommonLogin;

import jspeed.base.property.PropertyService;
import jspeed.websvc.Action;

/**
 * Logs the user of input LOGIN_ID/USER_PWD in with the login class named by property
 * common.config / common.loginClass (default: CommonLogin), on the session of the request.
 * Output "USER-INFO": the user's row. A wrong password ends in the login's exception.
 */
public class LoginAction extends Action {

	public HashMap execute(HashMap input) throws Exception {
		HttpServletRequest request = getRequest();
		if (request == null) {
			throw new IllegalStateException("Login needs an HTTP request.");
		}
		String className = PropertyService.getInstance().getProperty("common.config", "common.loginClass");
		if (className == null || className.trim().length() == 0) {
			className = CommonLogin.class.getName();
		}
		CommonLogin login = (CommonLogin) Class.forName(className.trim())
				.getConstructor(new Class[] { HttpSession.class })
				.newInstance(new Object[] { request.getSession(true) });
		HashMap output = new HashMap();
		output.put("USER-INFO", login.login(input));
		return output;
	}
}
