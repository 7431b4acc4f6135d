/*
 * Tracks open WebSocket sessions grouped by the instId path segment and lets server-side code push
 * a refresh notice to every session of one instId. Opening a connection adds its session to that
 * instId's list, closing removes it, and the static handleMessage broadcasts to the current list.
 * The static map is the only state and is shared by every endpoint instance.
 */
package com.ellenix.cf.web.websocket;

import com.ellenix.cf.util.ExceptionHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import jspeed.base.log.LogService;
import jspeed.base.log.Logger;

@ServerEndpoint(value = "/cfwsok/devlist/{instId}")
public class DevelopListWebSocket {
	private static Logger log = LogService.getInstance().getLogger();

	/**
	 * Static so that all endpoint instances share one registry; the synchronized wrapper guards
	 * single map calls.
	 */
	private static Map<String, List<Session>> sessionUsers = Collections.synchronizedMap(new HashMap<>());

	@OnOpen
	public void handleOpen(@PathParam("instId") String instId, Session userSession) {
		// The first session for an instId creates its list; later sessions append to it.
		if (sessionUsers.get(instId) == null) {
			List<Session> userList = new CopyOnWriteArrayList<>();
			userList.add(userSession);
			sessionUsers.put(instId, userList);
		} else {
			List<Session> userList = sessionUsers.get(instId);
			userList.add(userSession);
		}
		log.println(128, "[WebSocket]client is now connected...");
	}

	/**
	 * Text sent by clients is accepted and ignored.
	 */
	@OnMessage
	public void handleMessage(@PathParam("instId") String instId, String message, Session userSession)
			throws IOException {
	}

	// Notifies every client connected for the given instance that it should refresh.
	public static void handleMessage(String instId) throws Exception {
		List<Session> list = sessionUsers.get(instId);
		if (list == null) {
			return;
		}
		// The per-instId lists are copy-on-write, so iterating here while a session opens or
		// closes for the same instId works on a stable snapshot.
		for (Session session : list) {
			try {
				// For instId "7" each client receives "7 => request refresh".
				session.getBasicRemote().sendText(instId + " => request refresh");
			} catch (IOException e) {
				// A failed send is handed off here, so the loop still reaches the remaining
				// sessions.
				ExceptionHandler.handleException(e);
			}
		}
	}

	@OnClose
	public void handleClose(@PathParam("instId") String instId, Session userSession) {
		List<Session> userList = sessionUsers.get(instId);
		// The list stays in the map even when emptied, so later broadcasts find it and send
		// nothing.
		userList.remove(userSession);
		log.println(128, "[WebSocket]client is now disconnected...");
	}

	@OnError
	public void handleError(Throwable t) {
		ExceptionHandler.handleException(t, log);
	}
}
