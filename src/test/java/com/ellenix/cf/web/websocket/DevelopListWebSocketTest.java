package com.ellenix.cf.web.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellenix.cf.web.WebAppServer;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.eclipse.jetty.util.component.LifeCycle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Live refresh of a change request's development list. */
@ExtendWith(WebAppServer.class)
class DevelopListWebSocketTest {

	/** A browser open on /cfwsok/devlist/{instId} gets the refresh that handleMessage(instId) pushes. */
	@Test
	void refreshReachesTheOpenClient() throws Exception {
		// Filled on the client's message thread and polled here on the test thread, so it needs a
		// thread-safe queue.
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		WebSocketContainer container = ContainerProvider.getWebSocketContainer();
		Session session = container.connectToServer(new Endpoint() {
			public void onOpen(Session s, EndpointConfig config) {
				// Jetty 9.4 implements javax.websocket 1.0: addMessageHandler(MessageHandler)
				s.addMessageHandler(new MessageHandler.Whole<String>() {
					public void onMessage(String text) {
						received.add(text);
					}
				});
			}
		}, ClientEndpointConfig.Builder.create().build(), URI.create(WebAppServer.url("/cfwsok/devlist/77").replace("http:", "ws:")));
		try {
			String text = null;
			// At most 50 tries of 100 ms each, about 5 seconds; if nothing arrives, text stays
			// null and the assertion fails.
			for (int i = 0; i < 50 && text == null; i++) {
				// the server side registers the session in its onOpen, which may come just after the client's
				DevelopListWebSocket.handleMessage("77");
				text = received.poll(100, TimeUnit.MILLISECONDS);
			}
			// Several refreshes may have been pushed, but only the first one received is checked.
			assertEquals("77 => request refresh", text);
		} finally {
			// The session is closed before its container is stopped.
			session.close();
			((LifeCycle) container).stop();
		}
	}
}
