package com.jalvetec.net.http.client;

import com.jalvetec.net.http.mail.WsMessagesManagerImpl.Message;
import com.jalvetec.security.WsPasswordEncDec;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client of a WsHttpServer (see there for the calls). After login it polls
 * the server for the messages pushed to its session and hands each to the
 * registered WsHttpClientUpdateable whose app ID is the message's destination.
 */
public class WsHttpClient {

	public static final long POLL_INTERVAL = 200;

	protected List<WsHttpClientUpdateable> updateables = new CopyOnWriteArrayList<WsHttpClientUpdateable>();

	protected String username;

	private Logger logger = Logger.getLogger("http");

	private String url;

	private volatile ID sessionID;

	/** @param url the server, e.g. "http://127.0.0.1:8080" */
	public WsHttpClient(String url) {
		this.url = url;
	}

	public void register(WsHttpClientUpdateable updateable) {
		if (!updateables.contains(updateable)) {
			updateables.add(updateable);
		}
	}

	/** Logs in (the password is sent encrypted) and starts taking the pushed messages. */
	public boolean login(String username, String password) {
		Object reply;
		try {
			reply = post("/login", username, new WsPasswordEncDec().encryptPassword(password));
		} catch (Exception ex) {
			reply = ex;
		}
		if (!(reply instanceof ID)) {
			logger.warning("Login of " + username + " failed: " + reply);
			return false;
		}
		this.username = username;
		final ID session = (ID) reply;
		sessionID = session;
		Thread poller = new Thread("http poller " + session) {
			public void run() {
				poll(session);
			}
		};
		poller.setDaemon(true);
		poller.start();
		return true;
	}

	public void logout() {
		ID session = sessionID;
		sessionID = null;
		try {
			post("/logout", session);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Logout failed: " + ex, ex);
		}
	}

	/** Sends a request to the server part destAppID and returns its answer (an ErrorMessage when it fails). */
	public Object sendImmediately(ID sourceAppID, ID destAppID, OpCode opcode, Object data) {
		try {
			return post("/request", sessionID, sourceAppID, destAppID, opcode, data);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Request " + opcode + " failed: " + ex, ex);
			for (WsHttpClientUpdateable updateable : updateables) {
				if (updateable.getAppID().equals(sourceAppID)) {
					updateable.onError(this, ex);
				}
			}
			return new ErrorMessage(ex.toString());
		}
	}

	public String getUsername() {
		return username;
	}

	private void poll(ID session) {
		while (session.equals(sessionID)) {
			Object reply;
			try {
				reply = post("/messages", session);
			} catch (Exception ex) {
				reply = new ErrorMessage(ex.toString());
			}
			if (reply instanceof List<?>) {
				for (Object message : (List<?>) reply) {
					dispatch((Message) message);
				}
			} else if (session.equals(sessionID)) {
				// the session has ended (forced logout) or the server is gone
				sessionID = null;
				for (WsHttpClientUpdateable updateable : updateables) {
					updateable.onError(this, reply);
				}
			}
			try {
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	private void dispatch(Message message) {
		for (WsHttpClientUpdateable updateable : updateables) {
			if (updateable.getAppID().equals(message.getDestAppID())) {
				try {
					updateable.onHttpResponse(this, message.getSourceAppID(), message.getOpcode(), message.getData());
				} catch (Exception ex) {
					logger.log(Level.WARNING, "Message " + message.getOpcode() + " not handled: " + ex, ex);
					updateable.onError(this, ex);
				}
			}
		}
	}

	private Object post(String path, Object... request) throws IOException, ClassNotFoundException {
		HttpURLConnection connection = (HttpURLConnection) URI.create(url + path).toURL().openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
			out.writeObject(request);
		}
		try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
			return in.readObject();
		}
	}
}
