// Stand-in for the jspeed framework's web-service endpoint: an Axis 1.4 RPC service that runs a named Action with SOAP attachments (no published source used).
package jspeed.websvc;

import com.ellenix.cf.web.filter.SecurityFilter;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.express.web.ExpressServlet;
import com.ellenix.express.util.LocaleHelper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.itplus.common.server.user.SessionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.soap.AttachmentPart;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;

/**
 * Deployed as service "ActionService" (WEB-INF/server-config.wsdd) behind the AxisServlet, which
 * web.xml puts behind the same filters as /JSONServlet (security, session user, menu rights).
 * Operation execute(action, input): input is the request map as JSON text (lists stay lists); the
 * session user's SESS_USER_ID and SESS_LANG_TYPE are added, the strings pass the same SQL check as
 * ChangeFlowServlet, the named jspeed Action runs with the attachments of the request message, the
 * attachments it added go into the response message and its result map comes back as JSON text
 * (a CacheResultSet as a list of row objects). A failure is a SOAP fault with the action's message.
 */
public class ActionService {

	private static final ObjectMapper json = new ObjectMapper();

	public String execute(String actionName, String input) throws Exception {
		MessageContext context = MessageContext.getCurrentContext();
		HttpServletRequest request = (HttpServletRequest) context.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
		HashMap map = input == null || input.trim().length() == 0 ? new HashMap() : json.readValue(input, HashMap.class);
		putSessionKeys(request, map);
		boolean ignore = false;
		try {
			ignore = SecurityFilter.ignoreSecurityAction(actionName, 2);
		} catch (Exception e) {
		}
		if (!ignore && !SecurityFilter.checkScriptSQL(strings(map, new StringBuffer()).toString())) {
			throw new AxisFault(MessageHelper.getInstance().getMessage("B219", LocaleHelper.getLangCD(request)));
		}
		Class type = Class.forName(actionName);
		if (!Action.class.isAssignableFrom(type)) {
			throw new AxisFault(actionName + " is not an action");
		}
		Action action = (Action) type.getConstructor().newInstance();
		action.setRequest(request);
		List parts = new ArrayList();
		for (Iterator it = context.getRequestMessage().getAttachments(); it.hasNext();) {
			parts.add(it.next());
		}
		action.setAttachment((AttachmentPart[]) parts.toArray(new AttachmentPart[parts.size()]));
		HashMap output;
		try {
			output = action.execute(map);
		} catch (Exception e) {
			throw new AxisFault(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		Message response = context.getResponseMessage();
		for (Iterator it = action.getAddedAttachments().iterator(); it.hasNext();) {
			response.addAttachmentPart((AttachmentPart) it.next());
		}
		return json.writeValueAsString(ExpressServlet.toJson(output == null ? new HashMap() : output));
	}

	/** SESS_USER_ID and SESS_LANG_TYPE of the logged-in user, as the framework hands them to actions. */
	public static void putSessionKeys(HttpServletRequest request, Map input) {
		HttpSession session = request == null ? null : request.getSession(false);
		SessionHelper user = session == null ? null : new SessionHelper(session);
		if (user != null && user.getUserId() != null) {
			input.put("SESS_USER_ID", user.getUserId().toString());
			input.put("SESS_LANG_TYPE", user.getLangType());
		}
	}

	private static StringBuffer strings(Object value, StringBuffer sb) {
		if (value instanceof String) {
			sb.append(value);
		} else if (value instanceof Map) {
			strings(((Map) value).values(), sb);
		} else if (value instanceof Collection) {
			for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
				strings(it.next(), sb);
			}
		}
		return sb;
	}
}
