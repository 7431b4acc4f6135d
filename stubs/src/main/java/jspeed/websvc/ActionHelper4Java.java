// Stand-in for the jspeed framework's ActionHelper4Java: runs an Action in-process by class name (no published source used).
package jspeed.websvc;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class ActionHelper4Java {

	/** Makes the action (a jspeed.websvc.Action with a no-argument constructor), hands it the request and runs it. */
	public HashMap execute(String className, HashMap param, HttpServletRequest request) throws Exception {
		Action action = (Action) Class.forName(className).newInstance();
		action.setRequest(request);
		return action.execute(param);
	}
}
