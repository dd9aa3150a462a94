/*
 * Client-side administration facade for the security manager. It sends user, profile, audit-trail,
 * password and configuration requests synchronously through a shared WsHttpClient, and turns
 * responses delivered by that client into listener callbacks. Most requests pass through
 * sendCommand; changePassword and isClientCompatable call the HTTP client directly. Because both
 * paths dereference httpClient, setHttpClient must be called on the singleton before any request.
 * onHttpResponse dispatches by payload type and opcode to three listener lists, and the client
 * listens to itself so its cached current user details and profile follow server-side updates.
 */
package com.jalvetec.security.admin;

import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.client.WsHttpClientUpdateable;
import com.jalvetec.security.SecurityPayload;
import com.jalvetec.security.SecurityPayload.SecurityCommand;
import com.jalvetec.security.WsLiveUser;
import com.jalvetec.security.WsProfile;
import com.jalvetec.security.WsSecurityManager;
import com.jalvetec.security.WsUserDetails;
import com.jalvetec.ui.admin.WsProfilesListener;
import com.jalvetec.ui.admin.WsSystemConfigListener;
import com.jalvetec.ui.admin.WsUsersListener;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.Payload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class WsSecurityAdminClient
	implements WsHttpClientUpdateable, WsUsersListener, WsProfilesListener {
	/**
	 * Created lazily by getInstance; the private constructor leaves no other way to obtain one.
	 */
	private static WsSecurityAdminClient instance;

	private WsHttpClient httpClient;

	/**
	 * The add methods check contains (equals) first, so a listener appears once, and the fire
	 * methods call listeners in registration order. ArrayList iterators are fail-fast, so a
	 * listener must not add or remove listeners from inside a callback.
	 */
	private List<WsUsersListener> usersLiseners = new ArrayList<WsUsersListener>();

	private List<WsProfilesListener> profilesListenrs = new ArrayList<WsProfilesListener>();

	private List<WsSystemConfigListener> systemConfigListeners = new ArrayList<WsSystemConfigListener>();
	
	/**
	 * Filled by getCurrentUserDetails() and replaced in userUpdated; null means nothing is cached
	 * yet.
	 */
	private WsUserDetails currentUserDetails;
	
	/**
	 * Filled by getCurrentUserProfile(ID) and replaced in profileUpdated; null means nothing is
	 * cached yet.
	 */
	private WsProfile currentUserProfile;
	
	/**
	 * Passed as the source application ID on every outgoing request and returned by getAppID.
	 */
	public static final ID APP_ID = new ID(new Integer(1978800807));

	
	
	/**
	 * Registers this object with the new client so its responses reach onHttpResponse. The caches
	 * are dropped because they describe the previous connection's user. All listeners are cleared,
	 * so external listeners must re-register after this call. Self-registration happens after the
	 * clear so cache tracking keeps working.
	 */
	public void setHttpClient(WsHttpClient httpClient) {
		this.httpClient = httpClient;
		httpClient.register(this);
		
		this.currentUserDetails = null;
		this.currentUserProfile = null;
		
		// clean all but this client's own listening
		usersLiseners.clear();
		profilesListenrs.clear();
		systemConfigListeners.clear();
		addProfilesListener(this);
		addUsersListener(this);
	}

	private WsSecurityAdminClient() {
		// Self-registration at construction lets userUpdated and profileUpdated refresh the caches
		// even before setHttpClient is called.
		addProfilesListener(this);
		addUsersListener(this);
	}

	
	
	public Vector<?> getAuditTrail(int startIdx, int pageSize) {
		// Arguments travel as a positional vector; for example, getAuditTrail(40, 20) sends [40,
		// 20]. The reply is cast to Vector, so any other non-null reply type throws
		// ClassCastException.
		Vector<Integer> v = new Vector<Integer>();
		v.add(new Integer(startIdx));
		v.add(new Integer(pageSize));
		return (Vector<?>) sendCommand(WsAdminOpcodes.OPCODE_GET_AUDIT_TRAIL, v);
	}

	
	
	public Vector<?> getAuditTrail(int startIdx, int pageSize, AuditFilter filter) {
		// Same positional layout as the two-argument form, with the filter appended as the third
		// element, e.g. [40, 20, filter].
		Vector<Serializable> v = new Vector<Serializable>();
		v.add(new Integer(startIdx));
		v.add(new Integer(pageSize));
		
		v.add(filter);
		
		return (Vector<?>) sendCommand(WsAdminOpcodes.OPCODE_GET_AUDIT_TRAIL, v);
	}

	
	
	public static WsSecurityAdminClient getInstance() {
		// Not synchronized, so the single instance is only guaranteed when the first call is not
		// made from several threads at once.
		if (instance == null) {
			instance = new WsSecurityAdminClient();
		}
		return instance;
	}

	
	
	public void onHttpResponse(WsHttpClient client, ID sourceAppID, OpCode opcode,
			Object data) {
		// Responses with null data or null opcode are ignored entirely.
		if (data != null && opcode != null) {
			
			// fire the user loggin/out
			if (data instanceof SecurityPayload) {
				// The payload data is cast to WsLiveUser before the command is examined, whatever
				// the command. Logout listeners receive only that user's session ID.
				SecurityPayload payload = (SecurityPayload)data;
				WsLiveUser liveUser = (WsLiveUser) payload.getData();
				SecurityCommand command = (SecurityCommand) payload.getCommand();
				switch (command) {
				case USER_LOGGED_IN:fireUserLoggedIn(liveUser);break;
				case USER_LOGGED_OUT:fireUserLoggedOut(liveUser.getSession());break;
				default:break;
					
				}
				
				
			}
			// Only add, update and remove opcodes are forwarded; any other opcode carrying
			// WsUserDetails, such as a get, is dropped.
			if (data instanceof WsUserDetails) {
				if (opcode.equals(WsAdminOpcodes.OPCODE_ADD_USER)) {
					fireUserAdded((WsUserDetails) data);
				} else
				// check if this is an update user command
				if (opcode.equals(WsAdminOpcodes.OPCODE_UPDATE_USER)) {
					fireUserUpdated((WsUserDetails) data);
				} else
				// check if this is a remove user command
				if (opcode.equals(WsAdminOpcodes.OPCODE_REMOVE_USER)) {
					fireUserDeleted((WsUserDetails) data);
				}
				
			} else
			// check if this is a profile response
			if (data instanceof WsProfile) {
				// check if this is an add profile command
				if (opcode.equals(WsAdminOpcodes.OPCODE_ADD_PROFILE)) {
					fireProfileAdded((WsProfile) data);
				} else
				// check if this is an update profile command
				if (opcode.equals(WsAdminOpcodes.OPCODE_UPDATE_PROFILE)) {
					fireProfileUpdated((WsProfile) data);
				} else
				// check if this is a remove profile command
				if (opcode.equals(WsAdminOpcodes.OPCODE_REMOVE_PROFILE)) {
					fireProfileDeleted((WsProfile) data);
				}
			} else if (data instanceof Map<?, ?>) {
				// A Map is forwarded to system-config listeners only under the set-config opcode.
				if (opcode.equals(WsAdminOpcodes.OPCODE_SET_CONFIG)) {
					fireSystemconfigChanged((Map<?, ?>) data);
				}
			}

		}
	}

	/**
	 * Errors reported by the HTTP client are ignored.
	 */
	public void onError(WsHttpClient httpClient, Object error) {
	}

	 /**
	 * Gets the appID
	 * 
	 * @return Returns a ID
	 */
	public ID getAppID() {
		return APP_ID;
	}
	
	
	
	public Map<String, Object> getRadiusParameters() {
		// The read is sent under the set-config opcode, and the GET command inside the payload
		// selects the operation. A map is returned only for a SecurityPayload reply with Success
		// status; every other outcome gives null.
		SecurityPayload payload = new SecurityPayload();
		payload.setCommand(SecurityCommand.GET_RADIUS_PARAMETERS);
		Object o = sendCommand(WsAdminOpcodes.OPCODE_SET_CONFIG, payload);
		if (o instanceof SecurityPayload) {
			if (((SecurityPayload)o).getStatus()==Payload.Status.Success){
				payload = (SecurityPayload)o;
				return (Map<String, Object>) payload.getData();
			}
		}
		return null;
	}
	
	public void setRadiusParameters(Map<String, Object> paramMap) {
		SecurityPayload payload = new SecurityPayload();
		payload.setCommand(SecurityCommand.SET_RADIUS_PARAMETERS);
		// The cast throws ClassCastException if the map implementation is not Serializable. The
		// server's reply is discarded.
		payload.setData((Serializable)paramMap);
		sendCommand(WsAdminOpcodes.OPCODE_SET_CONFIG, payload);
	}
	
	public Map<String, Object> getLdapParameters(){
		SecurityPayload payload = new SecurityPayload();
		payload.setCommand(SecurityCommand.GET_LDAP_PARAMETERS);
		Object o = sendCommand(WsAdminOpcodes.OPCODE_SET_CONFIG, payload);
		if (o instanceof SecurityPayload) {
			if (((SecurityPayload)o).getStatus()==Payload.Status.Success){
				payload = (SecurityPayload)o;
				return (Map<String, Object>) payload.getData();
			}
		}
		return null;
	}
	
	public Object setLdapParameters(Map<String, Object> paramMap){
		SecurityPayload payload = new SecurityPayload();
		payload.setCommand(SecurityCommand.SET_LDAP_PARAMETERS);
		payload.setData((Serializable)paramMap);
		// Unlike setRadiusParameters, the raw server reply is handed back to the caller.
		return sendCommand(WsAdminOpcodes.OPCODE_SET_CONFIG, payload);
	}
	
	public void addUsersListener(WsUsersListener listener) {
		if (!this.usersLiseners.contains(listener)) {
			this.usersLiseners.add(listener);
		}
	}

	public void removeUsersListener(WsUsersListener listener) {
		this.usersLiseners.remove(listener);
	}

	public void addProfilesListener(WsProfilesListener listener) {
		if (!this.profilesListenrs.contains(listener)) {
			this.profilesListenrs.add(listener);
		}
	}

	public void removeProfilesListener(WsProfilesListener l) {
		this.profilesListenrs.remove(l);
	}

	private void fireUserAdded(WsUserDetails userDetails) {
		// Listeners run synchronously on the thread that delivered the response, this client
		// included.
		Iterator<WsUsersListener> iter = this.usersLiseners.iterator();
		while (iter.hasNext()) {
			WsUsersListener listener = iter.next();
			listener.userAdded(userDetails);
		}
	}

	private void fireUserDeleted(WsUserDetails userDetails) {
		Iterator<WsUsersListener> iter = this.usersLiseners.iterator();
		while (iter.hasNext()) {
			WsUsersListener listener = iter.next();
			listener.userRemoved(userDetails);
		}
	}

	private void fireUserUpdated(WsUserDetails userDetails) {
		Iterator<WsUsersListener> iter = this.usersLiseners.iterator();
		while (iter.hasNext()) {
			WsUsersListener listener = iter.next();
			listener.userUpdated(userDetails);
		}
	}
	
	private void fireUserLoggedIn(WsLiveUser liveUser) {
		Iterator<WsUsersListener> iter = this.usersLiseners.iterator();
		while (iter.hasNext()) {
			WsUsersListener listener = iter.next();
			listener.userLoggedIn(liveUser);
		}
	}

	private void fireUserLoggedOut(ID sessionID) {
		Iterator<WsUsersListener> iter = this.usersLiseners.iterator();
		while (iter.hasNext()) {
			WsUsersListener listener = iter.next();
			listener.userLoggedOut(sessionID);
		}
	}
	
	
	public Object addUser(WsUserDetails userDetails) {
		// The user and profile CRUD methods return the raw reply of sendCommand. Listener
		// notification happens only if the reply also arrives through onHttpResponse.
		return sendCommand(WsAdminOpcodes.OPCODE_ADD_USER, userDetails);
	}

	
	public Object removeUser(WsUserDetails userDetails) {
		return sendCommand(WsAdminOpcodes.OPCODE_REMOVE_USER, userDetails);
	}

	
	public Object gernericRequest(OpCode opcode, WsUserDetails userDetails) {
		// Sends the user details under whatever opcode the caller supplies.
		return sendCommand(opcode, userDetails);
	}
	
	
	public Object forceLogout(WsUserDetails userDetails) {
		return sendCommand(WsAdminOpcodes.OPCODE_FORCE_LOGOUT, userDetails);
	}
	
	
	public Object updateUser(WsUserDetails userDetails) {
		return sendCommand(WsAdminOpcodes.OPCODE_UPDATE_USER, userDetails);
	}

	public Object addProfile(WsProfile profile) {
		return sendCommand(WsAdminOpcodes.OPCODE_ADD_PROFILE, profile);
	}

	public Object removeProfile(WsProfile profile) {
		return sendCommand(WsAdminOpcodes.OPCODE_REMOVE_PROFILE, profile);
	}

	public Object updateProfile(WsProfile profile) {
		return sendCommand(WsAdminOpcodes.OPCODE_UPDATE_PROFILE, profile);
	}

	public Object sendCommand(OpCode opcode, Object data) {

		// Requests always target WsSecurityManager.appID and block until sendImmediately returns a
		// result.
		return httpClient.sendImmediately(getAppID(), WsSecurityManager.appID, opcode,
				data);
	}

	
	public Object getUser(WsUserDetails userDetails) {
		return sendCommand(WsAdminOpcodes.OPCODE_GET_USER, userDetails);
	}

	public Object getProfile(WsProfile profile) {
		return sendCommand(WsAdminOpcodes.OPCODE_GET_PROFILE, profile);

	}

	public Object getOpCodes() {
		// The opcode-list request carries no data.
		return sendCommand(WsAdminOpcodes.OPCODE_GET_OPCODES, null);

	}

	private void fireProfileAdded(WsProfile profile) {
		Iterator<WsProfilesListener> iter = this.profilesListenrs.iterator();
		while (iter.hasNext()) {
			WsProfilesListener listener = iter.next();
			listener.profileAdded(profile);
		}

	}

	private void fireProfileDeleted(WsProfile profile) {
		Iterator<WsProfilesListener> iter = this.profilesListenrs.iterator();
		while (iter.hasNext()) {
			WsProfilesListener listener = iter.next();
			listener.profileRemoved(profile);
		}

	}

	private void fireSystemconfigChanged(Map<?, ?> data) {
		Iterator<WsSystemConfigListener> iter = this.systemConfigListeners
				.iterator();
		while (iter.hasNext()) {
			WsSystemConfigListener listener = iter.next();
			listener.systemConfigChanged(data);
		}

	}

	private void fireProfileUpdated(WsProfile profile) {
		Iterator<WsProfilesListener> iter = this.profilesListenrs.iterator();
		while (iter.hasNext()) {
			WsProfilesListener listener = iter.next();
			listener.profileUpdated(profile);
		}

	}

	public void addSystemConfigListener(WsSystemConfigListener listener) {
		if (!this.systemConfigListeners.contains(listener)) {
			this.systemConfigListeners.add(listener);
		}
	}

	public void removeSystemConfigListener(WsSystemConfigListener listener) {
		this.systemConfigListeners.remove(listener);
	}

	public Object getSystemConfig() {
		SecurityPayload payload = new SecurityPayload();
		payload.setCommand(SecurityCommand.GET_SYSTEM_PROPERTIES);
		// System properties are requested under the get-profile opcode; the command in the payload
		// distinguishes this from a profile lookup. The method returns the data on Success,
		// otherwise null.
		Object o = sendCommand(WsAdminOpcodes.OPCODE_GET_PROFILE, payload);
		if (o instanceof SecurityPayload) {
			if (((SecurityPayload)o).getStatus()==Payload.Status.Success){
				payload = (SecurityPayload)o;
				return payload.getData();
			}
		}
		return null;
		
	}

	public String getSystemConfig(String key) {
		SecurityPayload payload = new SecurityPayload();
		payload.setCommand(SecurityCommand.GET_SYSTEM_PROPERTY);
		// The key travels as the payload data, and a successful reply's data is cast to String.
		payload.setData(key);
		
		Object o = sendCommand(WsAdminOpcodes.OPCODE_GET_PROFILE, payload);
		if (o instanceof SecurityPayload) {
			if (((SecurityPayload)o).getStatus()==Payload.Status.Success){
				payload = (SecurityPayload)o;
				return (String)payload.getData();
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param key
	 * @param defVal
	 * @return String
	 */
	public String getSystemConfig(String key, String defVal) {
		// Returns defVal both when the reply is not a successful SecurityPayload and when it
		// succeeds with null data. For example, a key with no stored value gives a Success reply
		// with null data, so defVal is returned.
		SecurityPayload payload = new SecurityPayload();
		payload.setCommand(SecurityCommand.GET_SYSTEM_PROPERTY);
		payload.setData(key);
		Object o = sendCommand(WsAdminOpcodes.OPCODE_GET_PROFILE, payload);
		if (o instanceof SecurityPayload) {
			if (((SecurityPayload)o).getStatus()==Payload.Status.Success){
				payload = (SecurityPayload)o;
				Object val = payload.getData();
				if (val == null){
					return defVal;
				}else{
					return (String) val;
				}
			}
		}
		return defVal;
	}
	
	
	public Object setSystemConfig(Object data) {
		// The data is forwarded unchanged under the set-config opcode.
		return sendCommand(WsAdminOpcodes.OPCODE_SET_CONFIG, data);
	}

	/**
	 * 
	 * @return Object
	 */
	public Object getPasswordParams() {
		SecurityPayload payload = new SecurityPayload();
		payload.setCommand(SecurityCommand.GET_PASSWORD_CONFIGURATION);
		// A new OpCode reuses the change-password numeric code with a different description, and
		// the payload command selects the read.
		OpCode oc = new OpCode(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD.getOpcode(),"Get password params");
		return sendCommand(oc, payload);
	}

	/**
	 * 
	 * @param payload
	 * @return boolean
	 */
	public boolean setPasswordParams(SecurityPayload payload) {
		// This overwrites the command on the caller's payload. Success is checked on the Payload
		// supertype, so any Payload reply with Success status yields true.
		payload.setCommand(SecurityCommand.SET_PASSWORD_CONFIGURATION);
		Object o = sendCommand(WsAdminOpcodes.OPCODE_SET_CONFIG, 
				payload);
		if (o instanceof Payload) {
			if (((Payload)o).getStatus()==Payload.Status.Success){
				return true;
			}
		}
		return false;
	}

	public Object getLiveUsers() {
		SecurityPayload payload = new SecurityPayload();
		payload.setCommand(SecurityCommand.GET_LIVE_USERS);
		
		// Live users are requested under the get-user opcode, selected by the payload command.
		return sendCommand(WsAdminOpcodes.OPCODE_GET_USER, payload);
	}

	public Object forceLogout(SecurityPayload payload) {
	    // Overwrites the command on the caller's payload before sending.
	    payload.setCommand(SecurityCommand.FORCE_USER_LOGOUT);
		
		return sendCommand(WsAdminOpcodes.OPCODE_FORCE_LOGOUT, payload);
	}
	
	public Object checkDbConnection(SecurityPayload payload) {
	    // Overwrites the command on the caller's payload; the check is routed under the set-config
	    // opcode.
	    payload.setCommand(SecurityCommand.CHECK_DB_CONNECTION);
		return sendCommand(WsAdminOpcodes.OPCODE_SET_CONFIG, payload);
	}
	
	
	/**
	 * 
	 * @param fromCache
	 * @return
	 */
	public WsUserDetails getCurrentUserDetails(boolean fromCache) {
		// With fromCache true and a cached value, no request is sent. Otherwise the details are
		// fetched and the cache is refreshed.
		if (fromCache && this.currentUserDetails != null) {
			return this.currentUserDetails;
		}
		return getCurrentUserDetails();
	}
	
	
	private WsUserDetails getCurrentUserDetails() {
		// The lookup is by username only, with a null ID, using the name the HTTP client holds. If
		// the reply is not WsUserDetails, the method returns null but leaves any earlier cached
		// value in place.
		Object o = sendCommand(WsAdminOpcodes.OPCODE_GET_USER, 
		new WsUserDetails(null, httpClient.getUsername()));
		if (o instanceof WsUserDetails) {
			this.currentUserDetails = (WsUserDetails) o;
			return this.currentUserDetails;
		}
		return null;
	}

	
	
	public synchronized WsProfile getCurrentUserProfile(boolean fromCache) {
		// fromCache also governs the details lookup below. For example, fromCache true with
		// details cached but no profile cached sends one request, while fromCache false always
		// sends two: details, then profile.
		if (fromCache && this.currentUserProfile != null) {
			return this.currentUserProfile;
		}
		
		WsUserDetails detailsObject = getCurrentUserDetails(fromCache);
		if (detailsObject == null) {
			return null;
		}
		ID profileID = detailsObject.getProfileID();
		return getCurrentUserProfile(profileID); 
	}
	
	private WsProfile getCurrentUserProfile(ID profileID) {
		// The profile is looked up by ID alone; only a WsProfile reply updates the cache.
		Object o = sendCommand(WsAdminOpcodes.OPCODE_GET_PROFILE, new WsProfile(profileID, null));
		if (o instanceof WsProfile) {
			this.currentUserProfile = (WsProfile) o;
			return this.currentUserProfile;
		}
		return null;
	}

	public void userAdded(WsUserDetails userDetails) {
		
	}

	public void userRemoved(WsUserDetails userDetails) {
	}

	public void userUpdated(WsUserDetails userDetails) {
		// Nothing is cached yet, so there is nothing to refresh.
		if (this.currentUserDetails == null) {
			return;
		}
		// WsUserDetails.equals decides whether the update concerns the cached user; if it does,
		// the newer object replaces the cached one.
		if (userDetails.equals(this.currentUserDetails)) {
			this.currentUserDetails = userDetails;
		}
	}

	public void profileAdded(WsProfile profile) {
		
	}

	public void profileRemoved(WsProfile profile) {
		
	}

	public void profileUpdated(WsProfile profile) {
		// Without a cached profile, there is nothing to refresh.
		if (this.currentUserProfile== null) {
			return;
		}
		
		// WsProfile.equals decides whether the update concerns the cached profile; if it does, the
		// newer object replaces the cached one.
		if (profile.equals(this.currentUserProfile)) {
			this.currentUserProfile = profile;
		}
		
	}

	public Object changePassword(String username, String oldPassword, String newPassword) {
		// The credentials are sent as a map keyed by the literal names username, oldPassword and
		// newPassword.
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", username);
		map.put("oldPassword", oldPassword);
		map.put("newPassword", newPassword);
				
		return httpClient.sendImmediately(getAppID(), WsSecurityManager.appID, WsAdminOpcodes.OPCODE_CHANGE_PASSWORD,
				map);
	}

	public Object isClientCompatable(Object version) {
		// The version object is sent as-is under the change-password opcode, and the raw reply is
		// returned.
		return httpClient.sendImmediately(getAppID(), WsSecurityManager.appID, WsAdminOpcodes.OPCODE_CHANGE_PASSWORD,
				version);
	}

	public String getUsername() {
		// This uses the cached details when present and may otherwise send a request; if that
		// request yields nothing, it falls back to the HTTP client's username.
		WsUserDetails detailsObject = getCurrentUserDetails(true);
		return detailsObject == null ? httpClient.getUsername() : detailsObject.getUsername();
	}

	public void userLoggedIn(WsLiveUser user) {
		
	}

	public void userLoggedOut(ID sessionID) {
		
	}

}
