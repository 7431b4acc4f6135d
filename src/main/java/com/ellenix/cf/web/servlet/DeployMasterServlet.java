package com.ellenix.cf.web.servlet;

import com.ellenix.cf.rt.deploy.DeployBatchService;
import com.ellenix.cf.util.ExceptionHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;

/**
 * The deploy master's side of rt/deploy/adaptors/CFDeployAdaptor (cf.options was.clustering on in
 * the other nodes): /rest/v1/deploy/{insert,update,delete,deleteGroup,multideploy,isSchedule,getStatus}
 * and /rest/v1/management/reload/deploy/master/license, each a POST of the adaptor's map as a JSON
 * object, answered by the DeployBatchService of this node (DeployMasterInitServlet starts it).
 * Replies are JSON: IS_SCHEDULE, RESULT (the batch status map), or error.description.
 */
public class DeployMasterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		JSONObject reply = new JSONObject();
		try {
			String body = IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
			// A blank body is read as an empty object, so calls such as the license reload need no
			// parameters.
			HashMap map = new HashMap(body.trim().length() == 0 ? new JSONObject() : JSONObject.fromObject(body));
			String path = req.getPathInfo();
			DeployBatchService service = DeployBatchService.getInstance();
			if ("/deploy/insert".equals(path)) {
				service.insert(map);
			} else if ("/deploy/update".equals(path)) {
				service.update(map);
			} else if ("/deploy/delete".equals(path) || "/deploy/deleteGroup".equals(path)) {
				service.delete(map);
			} else if ("/deploy/multideploy".equals(path)) {
				// Only a JSON boolean true counts; the text "true" or a missing key runs as
				// not-insert.
				service.runMultiDeploy(Boolean.TRUE.equals(map.get("IS_INSERT")), map);
			} else if ("/deploy/isSchedule".equals(path)) {
				// A missing KEY is passed on as null.
				reply.put("IS_SCHEDULE", Boolean.valueOf(service.isScheduled((String) map.get("KEY"))));
			} else if ("/deploy/getStatus".equals(path)) {
				reply.put("RESULT", JSONObject.fromObject(service.getBatchStatus((String) map.get("KEY"))));
			} else if ("/management/reload/deploy/master/license".equals(path)) {
				service.reloadConnectionLicense();
			} else {
				// An unknown path ends in the catch below, so the caller gets an error object, not
				// a 404.
				throw new Exception("Unknown deploy master call: " + path);
			}
		} catch (Exception e) {
			// Failures are logged and answered in the normal JSON reply. A null message is sent as
			// the text "null".
			ExceptionHandler.handleException(e);
			JSONObject error = new JSONObject();
			error.put("description", String.valueOf(e.getMessage()));
			reply.put("error", error);
		}
		// Set before getWriter, so the writer encodes in UTF-8.
		res.setContentType("application/json;charset=UTF-8");
		res.getWriter().write(reply.toString());
	}
}
