/*
 * Client-side base for a remote object store reached through a WsHttpClient. Add, update and
 * delete requests go out as Payloads built from an EventType, and each call reports whether the
 * remote side replied with a Success payload. Incoming HTTP responses that carry storage commands
 * become events for the registered StorageListeners. Construction hooks this object into the HTTP
 * client and sends a registration message at once.
 */
package com.jalvetec.storage;

import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.client.WsHttpClientUpdateable;
import com.jalvetec.sql.WsStorageObject;
import com.jalvetec.util.EventType;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.Payload;
import com.jalvetec.util.WsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class WsAbstractRemoteStorageClient implements WsHttpClientUpdateable {

	protected WsHttpClient httpClient;
	/**
	 * Listeners are notified in insertion order, and duplicates are kept, so a listener added
	 * twice is called twice.
	 */
	protected List<StorageListener> listeners = new ArrayList<StorageListener>();

	public WsAbstractRemoteStorageClient(WsHttpClient httpClient) {
		super();
		this.httpClient = httpClient;
		this.httpClient.register(this);
		// This calls the subclass overrides getRegistrationOpCode and getRemoteAppID before
		// subclass fields are initialized, so those overrides must not depend on instance state.
		register();
	}
	
	public void register(){
		Payload p = new Payload();
		p.setCommand(StorageCommand.REGISTER);
		// The label is the simple class name plus a suffix, so com.jalvetec.storage.FooClient
		// gives "FooClient Register"; a class in no package keeps its full name, since lastIndexOf
		// returns -1 and -1 + 1 is 0.
		OpCode oc = new OpCode(getRegistrationOpCode().getOpcode(), this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1)+" Register");
		httpClient.sendImmediately(getAppID(),getRemoteAppID(),oc, p);		

	}
	
	/**
	 * Uses the same opcode number as register; only the UNREGISTER command and the label tell the
	 * two apart.
	 */
	public void unregister(){
		Payload p = new Payload();
		p.setCommand(StorageCommand.UNREGISTER);
		OpCode oc = new OpCode(getRegistrationOpCode().getOpcode(), this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1)+" Unregister");
		httpClient.sendImmediately(getAppID(),getRemoteAppID(),oc, p);		

	}

	@SuppressWarnings("unchecked")
	public void onHttpResponse(WsHttpClient client, ID sourceAppID, OpCode opcode, Object data)
	throws Exception {
		// Data that is not a Payload is ignored, and the command must be a StorageCommand or the
		// cast fails.
		if (data instanceof Payload){
			Payload p = (Payload) data;
			StorageCommand command = (StorageCommand) p.getCommand();
			switch (command){
			case ADD:
				fireStorageEvent(EventType.Add, (WsStorageObject)p.getData());
				break;
			case UPDATE:
				// UPDATE is the only command that may carry a list; its elements are converted to
				// WsStorageObject for the list notification.
				if (p.getData() instanceof WsStorageObject){
					fireStorageEvent(EventType.Update, (WsStorageObject)p.getData());
				} else {
					fireStorageEvent(EventType.Update, WsUtils.generifyList((List<?>)p.getData(), WsStorageObject.class));
				}
				
				break;
			case DELETE:
				fireStorageEvent(EventType.Delete, (WsStorageObject)p.getData());
				break;
			default:
				break;
			}
		} 
	}

	/**
	 * The object must implement Serializable or the cast throws; an event type other than Add,
	 * Update or Delete leaves the command unset.
	 */
	protected <T extends WsStorageObject> Payload createPayload(EventType type, T t) {
		Payload p = new Payload();
		p.setData((Serializable)t);
		p.setDescription(type.toString());
		p.setStatus(Payload.Status.Success);

		switch (type){
		case Add:
			p.setCommand(StorageCommand.ADD);
			break;
		case Update:
			p.setCommand(StorageCommand.UPDATE);
			break;
		case Delete:
			p.setCommand(StorageCommand.DELETE);
			break;
		default:
			break;
		}
		return p;
	}

	protected <T extends WsStorageObject> Payload createPayload(EventType type, List<T> t) {
		Payload p = new Payload();
		p.setData((Serializable)t);
		p.setDescription(type.toString());
		p.setStatus(Payload.Status.Success);

		switch (type){
		case Add:
			p.setCommand(StorageCommand.ADD);
			break;
		case Update:
			p.setCommand(StorageCommand.UPDATE);
			break;
		case Delete:
			p.setCommand(StorageCommand.DELETE);
			break;
		default:
			break;
		}
		return p;
	}
	
	public <T extends WsStorageObject> boolean addObject(T t, OpCode opcode){
		return storageOperation(EventType.Add, t, opcode);
	}
	
	public <T extends WsStorageObject> boolean updateObject(T t, OpCode opcode){
		return storageOperation(EventType.Update, t, opcode);
	}
	
	public <T extends WsStorageObject> boolean updateObjects(List<T> t, OpCode opcode){
		return storageOperation(EventType.Update, t, opcode);
	}
	
	public <T extends WsStorageObject> boolean deleteObject(T t, OpCode opcode){
		return storageOperation(EventType.Delete, t, opcode);
	}

	/**
	 * Blocks on sendImmediately and returns true only when the reply is a Payload with status
	 * Success; any other reply or status gives false.
	 */
	protected <T extends WsStorageObject> boolean storageOperation(EventType type, T t, OpCode opcode) {

		Payload p = createPayload(type,t);
		
		Object result = httpClient.sendImmediately(getAppID(),getRemoteAppID(),opcode, p);
		if (result instanceof Payload) {
			p = (Payload) result;
			if (p.getStatus() == Payload.Status.Success) {
				return true;
			}
		}
		return false;
	}
	
	protected <T extends WsStorageObject> boolean storageOperation(EventType type, List<T> t, OpCode opcode) {

		Payload p = createPayload(type,t);
		
		Object result = httpClient.sendImmediately(getAppID(),getRemoteAppID(),opcode, p);
		if (result instanceof Payload) {
			p = (Payload) result;
			if (p.getStatus() == Payload.Status.Success) {
				return true;
			}
		}
		return false;
	}
	
	public void addStorageListener(StorageListener l){
		listeners.add(l);
	}
	
	public void removeStorageListener(StorageListener l){
		// Removes only the first matching registration.
		listeners.remove(l);
	}
	
	protected <T extends WsStorageObject> void fireStorageEvent(EventType type, T t){
		// A listener that adds or removes listeners during this loop causes a
		// ConcurrentModificationException.
		for (StorageListener l : listeners)
			l.storageNotification(type, t);
	}
	
	protected <T extends WsStorageObject> void fireStorageEvent(EventType type, List<T> t){
		for (StorageListener l : listeners)
			l.storageNotification(type, t);
	}

	/**
	 * Destination of every request this class sends.
	 */
	public abstract ID getRemoteAppID();

	protected abstract OpCode getRegistrationOpCode();

}
