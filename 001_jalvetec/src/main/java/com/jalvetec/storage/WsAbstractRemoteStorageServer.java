/*
 * Exposes a storage handler over HTTP and pushes its changes back to remote clients. onHttpRequest
 * unpacks a Payload, runs the storage command it carries against the inherited database methods,
 * and writes the outcome into that same Payload's status before handing it back to the request
 * handler. The constructor registers the server as its own storage listener, so each successful
 * add, update or delete triggers storageNotification, which queues the change as a message for
 * every entry in storageClients. REGISTER requests fill that list and UNREGISTER shrinks it, and a
 * user's logout purges all entries for that session.
 */
package com.jalvetec.storage;

import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.net.http.server.WsHttpServerUpdateable;
import com.jalvetec.net.http.server.WsRequeststHandler;
import com.jalvetec.security.SecurityListener;
import com.jalvetec.sql.WsStorageObject;
import com.jalvetec.util.EventType;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.Payload;
import com.jalvetec.util.WsUtils;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class WsAbstractRemoteStorageServer extends WsAbstractStorageHandler implements WsHttpServerUpdateable, SecurityListener, StorageListener {
	/**
	 * Subscribers to change messages, identified by session and client app ID; register keeps each
	 * pair at most once, matched by value.
	 */
	protected List<RemoteStorageClient> storageClients = new ArrayList<RemoteStorageClient>();
	
	public WsAbstractRemoteStorageServer(String driver, String url, String username, String password) throws SQLException {
		super(driver,url,username,password);
		// Without this self-registration storageNotification would never run and remote clients
		// would receive no updates.
		addStorageListener(this);
	}
	
	public void onHttpRequest(WsRequeststHandler handler, String requestID, ID sessionID, ID sourceAppID, OpCode opcode, Object data) throws Exception {
		// Data that is not a Payload, including null, skips command handling and is passed to the
		// handler unchanged.
		if (data instanceof Payload) {
			Payload p = (Payload)data;
			StorageCommand command = (StorageCommand) p.getCommand();
			switch(command) {
			case REGISTER:
				// The requesting app ID becomes the storage client ID that later notifications are
				// addressed to.
				register(sessionID, sourceAppID);
				break;
			case UNREGISTER:
				unregister(sessionID, sourceAppID);
				break;
			case ADD:
				// Status is written into the request's own Payload, so the caller reads Success or
				// Failure from the object it sent.
				p.setStatus(addObject((WsStorageObject)p.getData()) ? Payload.Status.Success : Payload.Status.Failure);
				break;
			case UPDATE:
				// UPDATE accepts one object or a list; anything that is not a single
				// WsStorageObject is treated as a list and updated in one batch.
				if (p.getData() instanceof WsStorageObject) {
					p.setStatus(updateObject((WsStorageObject)p.getData()) ? Payload.Status.Success : Payload.Status.Failure);
				} else {
					p.setStatus(updateObjects(WsUtils.generifyList((List)p.getData(), WsStorageObject.class)) ? Payload.Status.Success : Payload.Status.Failure);
				}
				break;
			case DELETE:
				p.setStatus(deleteObject((WsStorageObject)p.getData()) ? Payload.Status.Success : Payload.Status.Failure);
				break;
			}
		}
		// Reached after any command that returns normally, so the handler gets a reply even when
		// the command failed or was not recognised.
		handler.requestHandled(this, requestID, sessionID, sourceAppID, opcode, data);
	}

	@Override
	public void userLoggedIn(String username, ID sessionID) {
	}

	@Override
	public void userLoggedOut(String username, ID sessionID) {
		// Removal goes through the iterator so entries can be dropped mid-loop; every registration
		// for the session goes, whatever its client ID.
		for (Iterator<RemoteStorageClient> iter = storageClients.iterator(); iter.hasNext();) {
			if (iter.next().sessionId.equals(sessionID)) {
				iter.remove();
			}
		}
	}

	@Override
	public <T extends WsStorageObject> void storageNotification(EventType type, T t) {
		Payload p = new Payload();
		p.setData((Serializable) t);
		p.setDescription(type.toString());
		p.setStatus(Payload.Status.Success);
		// Event types other than Add, Update and Delete leave the command unset.
		switch(type) {
		case Add: 
			p.setCommand(StorageCommand.ADD); 
			break;
		case Update: 
			p.setCommand(StorageCommand.UPDATE); 
			break;
		case Delete: 
			p.setCommand(StorageCommand.DELETE); 
			break;
		}
		// The same Payload instance is queued for each client, addressed by its client ID and
		// session with this server's app ID as sender; this includes the client whose request
		// caused the change.
		for (int i=0; i<storageClients.size(); i++) {
			RemoteStorageClient client = storageClients.get(i);			
			WsMessagesManagerImpl.getInstance().addMessage(client.storageClientId, getAppID(), client.sessionId, new OpCode(), p);
		}
	}

	@Override
	public <T extends WsStorageObject> void storageNotification(EventType type, List<T> t) {
		Payload p = new Payload();
		// Same flow as the single-object version, but the whole list goes out as one Payload.
		p.setData((Serializable) t);
		p.setDescription(type.toString());
		p.setStatus(Payload.Status.Success);
		switch(type) {
		case Add: 
			p.setCommand(StorageCommand.ADD); 
			break;
		case Update: 
			p.setCommand(StorageCommand.UPDATE); 
			break;
		case Delete: 
			p.setCommand(StorageCommand.DELETE); 
			break;
		}
		for (int i=0; i<storageClients.size(); i++) {
			RemoteStorageClient client = storageClients.get(i);			
			WsMessagesManagerImpl.getInstance().addMessage(client.storageClientId, getAppID(), client.sessionId, new OpCode(), p);
		}
	}

	public void register(ID sessionId, ID storageClientId) {
		RemoteStorageClient remoteStorageClient = new RemoteStorageClient(sessionId, storageClientId);
		// Relies on RemoteStorageClient value equality, so a repeated REGISTER adds no duplicate.
		if (!storageClients.contains(remoteStorageClient)) {
			storageClients.add(remoteStorageClient);
		}
	}
	
	public void unregister(ID sessionId, ID storageClientId) {
		// Removes the first entry equal to this pair; an unknown pair leaves the list unchanged.
		storageClients.remove(new RemoteStorageClient(sessionId, storageClientId));
	}

	/**
	 * Equality and hash both depend on sessionId and storageClientId, with two null fields
	 * counting as equal, so list lookups match by value.
	 */
	class RemoteStorageClient {
		ID sessionId;
		ID storageClientId;
		
		public RemoteStorageClient(ID sessionId, ID storageClientId) {
			this.sessionId =sessionId;
			this.storageClientId = storageClientId;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((sessionId == null) ? 0 : sessionId.hashCode());
			result = prime * result
					+ ((storageClientId == null) ? 0 : storageClientId
							.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RemoteStorageClient other = (RemoteStorageClient) obj;
			if (sessionId == null) {
				if (other.sessionId != null)
					return false;
			} else if (!sessionId.equals(other.sessionId))
				return false;
			if (storageClientId == null) {
				if (other.storageClientId != null)
					return false;
			} else if (!storageClientId.equals(other.storageClientId))
				return false;
			return true;
		}
	}
}
