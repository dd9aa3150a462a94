package com.jalvetec.net.http.mail;

import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Messages pushed by the server to its clients, queued per client session
 * until the session takes them. The HTTP server adds a session when it logs
 * in and removes it when it logs out.
 */
public class WsMessagesManagerImpl {

	private static WsMessagesManagerImpl instance;

	private Logger logger = Logger.getLogger("http");

	private Map<ID, List<Message>> sessions = new LinkedHashMap<ID, List<Message>>();

	private WsMessagesManagerImpl() {
	}

	public static synchronized WsMessagesManagerImpl getInstance() {
		if (instance == null) {
			instance = new WsMessagesManagerImpl();
		}
		return instance;
	}

	public synchronized void addSession(ID sessionID) {
		if (!sessions.containsKey(sessionID)) {
			sessions.put(sessionID, new ArrayList<Message>());
		}
	}

	public synchronized void removeSession(ID sessionID) {
		sessions.remove(sessionID);
	}

	/** Queues a message for every known session. */
	public synchronized void addMessage(ID destAppID, ID sourceAppID, OpCode opcode, Object data) {
		for (List<Message> queue : sessions.values()) {
			queue.add(new Message(destAppID, sourceAppID, opcode, data));
		}
	}

	/** Queues a message for one session; it is dropped if the session is not known. */
	public synchronized void addMessage(ID destAppID, ID sourceAppID, ID sessionID, OpCode opcode, Object data) {
		List<Message> queue = sessions.get(sessionID);
		if (queue == null) {
			logger.fine("Message for unknown session " + sessionID + " dropped");
			return;
		}
		queue.add(new Message(destAppID, sourceAppID, opcode, data));
	}

	/** Takes the messages queued for a session, oldest first. */
	public synchronized List<Message> getMessages(ID sessionID) {
		List<Message> queue = sessions.get(sessionID);
		if (queue == null) {
			return new ArrayList<Message>();
		}
		List<Message> messages = new ArrayList<Message>(queue);
		queue.clear();
		return messages;
	}

	/** One pushed message: for the client part destAppID, from the server part sourceAppID. */
	public static class Message implements Serializable {

		private static final long serialVersionUID = 1L;

		private ID destAppID;
		private ID sourceAppID;
		private OpCode opcode;
		private Object data;

		public Message(ID destAppID, ID sourceAppID, OpCode opcode, Object data) {
			this.destAppID = destAppID;
			this.sourceAppID = sourceAppID;
			this.opcode = opcode;
			this.data = data;
		}

		public ID getDestAppID() {
			return destAppID;
		}

		public ID getSourceAppID() {
			return sourceAppID;
		}

		public OpCode getOpcode() {
			return opcode;
		}

		public Object getData() {
			return data;
		}
	}
}
