package com.jalvetec.net.http.server;

import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.security.SecurityListener;
import com.jalvetec.security.WsLiveUser;
import com.jalvetec.security.WsSecurityManager;
import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The HTTP server of the server parts (WsHttpServerUpdateable), each reached
 * by its app ID. Every call is a POST whose body is a serialized Object[] and
 * whose answer is one serialized object:
 * <ul>
 * <li>/login {username, password encrypted with WsPasswordEncDec}: the new
 * session ID, or an ErrorMessage (the security manager checks the user);</li>
 * <li>/logout {sessionID}: ends the session;</li>
 * <li>/request {sessionID, sourceAppID, destAppID, opcode, data}: the answer
 * of the server part destAppID;</li>
 * <li>/messages {sessionID}: the List of WsMessagesManagerImpl.Message queued
 * for the session.</li>
 * </ul>
 * A request or poll of a session that is not logged in is answered with an
 * ErrorMessage.
 */
public class WsHttpServer implements WsRequeststHandler, HttpHandler {

	public static final ErrorMessage NOT_LOGGED_IN = new ErrorMessage("Not logged in");

	private Logger logger = Logger.getLogger("http");

	private HttpServer server;

	private ExecutorService executor = Executors.newCachedThreadPool();

	private Map<ID, WsHttpServerUpdateable> updateables = new ConcurrentHashMap<ID, WsHttpServerUpdateable>();

	private Map<String, Object> responses = new ConcurrentHashMap<String, Object>();

	private AtomicLong lastRequestID = new AtomicLong();

	public WsHttpServer(String hostname, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(hostname, port), 0);
		server.createContext("/", this);
		server.setExecutor(executor);
	}

	public void start() {
		server.start();
		logger.info("HTTP server on " + server.getAddress());
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Hosts a server part; one that is a SecurityListener is also told of logins and logouts. */
	public void register(WsHttpServerUpdateable updateable) {
		updateables.put(updateable.getAppID(), updateable);
		if (updateable instanceof SecurityListener) {
			WsSecurityManagerImpl.getInstance().addSecurityListener((SecurityListener) updateable);
		}
	}

	@Override
	public void requestHandled(WsHttpServerUpdateable source, String requestID, ID sessionID, ID sourceAppID,
			OpCode opcode, Object response) {
		if (response != null) {
			responses.put(requestID, response);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Object reply;
		try {
			Object[] request = (Object[]) new ObjectInputStream(exchange.getRequestBody()).readObject();
			reply = handle(exchange.getRequestURI().getPath(), request,
					exchange.getRemoteAddress().getAddress().getHostAddress());
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Request failed: " + ex, ex);
			reply = new ErrorMessage(ex.toString());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			new ObjectOutputStream(bytes).writeObject(reply);
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Reply not sent: " + ex, ex);
			bytes.reset();
			new ObjectOutputStream(bytes).writeObject(new ErrorMessage(ex.toString()));
		}
		exchange.sendResponseHeaders(200, bytes.size());
		try (OutputStream body = exchange.getResponseBody()) {
			bytes.writeTo(body);
		}
	}

	private Object handle(String path, Object[] request, String hostname) throws Exception {
		WsSecurityManagerImpl security = WsSecurityManagerImpl.getInstance();
		WsMessagesManagerImpl messages = WsMessagesManagerImpl.getInstance();
		if (path.equals("/login")) {
			WsLiveUser user = security.login((String) request[0], (String) request[1], hostname);
			if (user == null) {
				return WsSecurityManager.USER_PASSWORD_INCORRECT;
			}
			messages.addSession(user.getSession());
			return user.getSession();
		}
		ID sessionID = (ID) request[0];
		if (path.equals("/logout")) {
			messages.removeSession(sessionID);
			return Boolean.valueOf(security.removeSession(sessionID) != null);
		}
		if (security.getLiveUser(sessionID) == null) {
			messages.removeSession(sessionID);
			return NOT_LOGGED_IN;
		}
		if (path.equals("/messages")) {
			return messages.getMessages(sessionID);
		}
		WsHttpServerUpdateable updateable = updateables.get((ID) request[2]);
		if (updateable == null) {
			return new ErrorMessage("No server part with app ID " + request[2]);
		}
		String requestID = String.valueOf(lastRequestID.incrementAndGet());
		updateable.onHttpRequest(this, requestID, sessionID, (ID) request[1], (OpCode) request[3], request[4]);
		return responses.remove(requestID);
	}
}
