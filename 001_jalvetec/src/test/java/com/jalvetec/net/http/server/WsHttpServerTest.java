/*
 * Runs a WsHttpServer end to end with two Echo parts registered under app IDs 8001 and 8002 and a
 * single RADIUS user. The first test sends requests from a logged-in client, a client that never
 * logged in and a client after logout, and checks which are answered. The second logs in twice as
 * the same user, queues pushes through WsMessagesManagerImpl and checks which Inbox of which
 * client receives each one. Both tests share the server started in start and closed in stop.
 */
package com.jalvetec.net.http.server;

import static com.jalvetec.net.http.HttpTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvetec.net.http.HttpTestServer;
import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.client.WsHttpClientUpdateable;
import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server's rules: requests go by app ID and need a session; pushes go by session and app ID. */
public class WsHttpServerTest {

	/**
	 * ONE and TWO are the server parts' app IDs, CLIENT and OTHER_CLIENT the client parts'; their
	 * numbers show up in the echoed and pushed strings checked below.
	 */
	static final ID ONE = new ID(Integer.valueOf(8001));
	static final ID TWO = new ID(Integer.valueOf(8002));
	static final ID CLIENT = new ID(Integer.valueOf(8101));
	static final ID OTHER_CLIENT = new ID(Integer.valueOf(8102));
	static final OpCode OP = new OpCode("op");

	/** Answers "its app ID:opcode:data". */
	static class Echo implements WsHttpServerUpdateable {
		final ID appID;

		Echo(ID appID) {
			this.appID = appID;
		}

		public ID getAppID() {
			return appID;
		}

		public void onHttpRequest(WsRequeststHandler handler, String requestID, ID sessionID, ID sourceAppID,
				OpCode opcode, Object data) {
			// The answer is appID:sourceAppID:opcode:data; for example Echo(ONE) called from
			// CLIENT with "x" answers "8001:8101:op:x", which shows both the part that handled the
			// request and the client part that sent it.
			handler.requestHandled(this, requestID, sessionID, sourceAppID, opcode,
					appID + ":" + sourceAppID + ":" + opcode.getOpcode() + ":" + data);
		}
	}

	/** Keeps "source app ID:data" of each pushed message. */
	static class Inbox implements WsHttpClientUpdateable {
		final ID appID;
		/**
		 * A CopyOnWriteArrayList, because pushes are added by the client while the test thread
		 * reads the list.
		 */
		final List<String> messages = new CopyOnWriteArrayList<String>();

		Inbox(WsHttpClient client, ID appID) {
			this.appID = appID;
			client.register(this);
		}

		public ID getAppID() {
			return appID;
		}

		public void onHttpResponse(WsHttpClient client, ID sourceAppID, OpCode opcode, Object data) {
			messages.add(sourceAppID + ":" + data);
		}

		public void onError(WsHttpClient client, Object error) {
		}
	}

	private static HttpTestServer http;

	@BeforeClass
	public static void start() throws Exception {
		http = new HttpTestServer("admin:admin:Administrator");
		http.server.register(new Echo(ONE));
		http.server.register(new Echo(TWO));
	}

	@AfterClass
	public static void stop() throws Exception {
		http.close();
	}

	@Test
	public void requestsGoToTheServerPartOfTheirAppIDAndNeedASession() {
		WsHttpClient client = http.login("admin", "admin");
		assertEquals("8001:8101:op:x", client.sendImmediately(CLIENT, ONE, OP, "x"));
		assertEquals("8002:8102:op:y", client.sendImmediately(OTHER_CLIENT, TWO, OP, "y"));
		// No part is registered under 8999, so the answer is an ErrorMessage, not an echo.
		Object unknown = client.sendImmediately(CLIENT, new ID(Integer.valueOf(8999)), OP, "z");
		assertTrue(unknown instanceof ErrorMessage);

		WsHttpClient stranger = new WsHttpClient("http://127.0.0.1:" + http.httpPort);
		// ErrorMessage defines no equals, so the replies are compared by their text.
		assertEquals(WsHttpServer.NOT_LOGGED_IN.toString(), stranger.sendImmediately(CLIENT, ONE, OP, "x").toString());
		assertEquals("a wrong password", false, stranger.login("admin", "wrong"));
		client.logout();
		assertEquals(WsHttpServer.NOT_LOGGED_IN.toString(), client.sendImmediately(CLIENT, ONE, OP, "x").toString());
	}

	@Test
	public void pushesReachTheirSessionAndAppID() throws Exception {
		WsHttpClient a = http.login("admin", "admin");
		WsHttpClient b = http.login("admin", "admin");
		final Inbox aInbox = new Inbox(a, CLIENT);
		final Inbox aOther = new Inbox(a, OTHER_CLIENT);
		final Inbox bInbox = new Inbox(b, CLIENT);

		WsMessagesManagerImpl messages = WsMessagesManagerImpl.getInstance();
		// Addressed to session a and app CLIENT, so only aInbox gets it; the message with no
		// session goes to the CLIENT inbox of both sessions, and the OTHER_CLIENT message for
		// session b reaches no inbox, since b has no OTHER_CLIENT inbox and aOther belongs to
		// session a.
		messages.addMessage(CLIENT, ONE, http.session(a), OP, "to a");
		messages.addMessage(CLIENT, TWO, OP, "to all");
		messages.addMessage(OTHER_CLIENT, ONE, http.session(b), OP, "to b's other part");

		assertTrue(await(() -> aInbox.messages.size() == 2 && bInbox.messages.size() == 1));
		// Once the expected counts arrive, three more poll intervals pass, so any push delivered
		// to the wrong inbox would show up before the exact lists are checked.
		Thread.sleep(3 * WsHttpClient.POLL_INTERVAL);
		assertEquals(Arrays.asList("8001:to a", "8002:to all"), aInbox.messages);
		assertEquals(Arrays.asList("8002:to all"), bInbox.messages);
		assertEquals(Arrays.asList(), aOther.messages);
	}
}
