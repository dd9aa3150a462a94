package com.jalvetec.security;

import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.security.SecurityPayload.SecurityCommand;
import com.jalvetec.security.admin.WsAdminOpcodes;
import com.jalvetec.security.admin.WsSecurityAdminClient;
import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.util.AppConfig;
import com.jalvetec.util.ID;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * The security manager: its settings (read from AppConfig), the password
 * decoder and the live login sessions. Logins and logouts are told to the
 * SecurityListeners and pushed to the security admin clients.
 * <p/>
 * Settings: "security.version" (default "1.0"); "radius.hostname" (127.0.0.1),
 * "radius.port" (1812), "radius.profile.attribute.type" (25, Class),
 * "radius.shared.secret" (testing123); the security database
 * "security.db.driver" (com.mysql.cj.jdbc.Driver), "security.db.url"
 * (jdbc:mysql://127.0.0.1:3306/test), "security.db.user" (root),
 * "security.db.password" (empty).
 */
public class WsSecurityManagerImpl implements WsSecurityManager {

	public static final String RADIUS_HOSTNAME = "radius.hostname";
	public static final String RADIUS_PORT = "radius.port";
	public static final String RADIUS_PROFILE_ATTRIBUTE_TYPE = "radius.profile.attribute.type";
	public static final String RADIUS_SHARED_SECRET = "radius.shared.secret";

	private static WsSecurityManagerImpl instance;

	protected Logger logger = Logger.getLogger("security");

	protected Map<String, Object> radiusParams = new HashMap<String, Object>();

	protected WsPasswordEncDec passwordEncDec = new WsPasswordEncDec();

	protected Map<ID, WsLiveUser> liveUsers = new LinkedHashMap<ID, WsLiveUser>();

	protected List<SecurityListener> securityListeners = new CopyOnWriteArrayList<SecurityListener>();

	protected WsDatabaseManager databaseManager;

	protected WsSecurityManagerImpl() {
		AppConfig config = AppConfig.getInstance();
		radiusParams.put(RADIUS_HOSTNAME, config.getString(RADIUS_HOSTNAME, "127.0.0.1"));
		radiusParams.put(RADIUS_PORT, Integer.valueOf(config.getInt(RADIUS_PORT, 1812)));
		radiusParams.put(RADIUS_PROFILE_ATTRIBUTE_TYPE, Integer.valueOf(config.getInt(RADIUS_PROFILE_ATTRIBUTE_TYPE, 25)));
		radiusParams.put(RADIUS_SHARED_SECRET, config.getString(RADIUS_SHARED_SECRET, "testing123"));
	}

	public static synchronized WsSecurityManagerImpl getInstance() {
		if (instance == null) {
			instance = new WsSecurityManagerImpl();
		}
		return instance;
	}

	@Override
	public String getVersion() {
		return AppConfig.getInstance().getString("security.version", "1.0");
	}

	@Override
	public synchronized Map<String, Object> getRadiusParams() {
		return new HashMap<String, Object>(radiusParams);
	}

	/** Replaces the given RADIUS settings (port and attribute type as Integer). */
	public synchronized void setRadiusParams(Map<String, Object> params) {
		radiusParams.putAll(params);
	}

	@Override
	public WsPasswordEncDec getPasswordEncDec() {
		return passwordEncDec;
	}

	/** The security database named by the "security.db.*" settings. */
	public synchronized WsDatabaseManager getDatabaseManager() throws SQLException {
		if (databaseManager == null) {
			AppConfig config = AppConfig.getInstance();
			databaseManager = WsDatabaseManager.createManager(
					config.getString("security.db.driver", "com.mysql.cj.jdbc.Driver"),
					config.getString("security.db.url", "jdbc:mysql://127.0.0.1:3306/test"),
					config.getString("security.db.user", "root"),
					config.getString("security.db.password", ""));
		}
		return databaseManager;
	}

	public void addSecurityListener(SecurityListener listener) {
		securityListeners.add(listener);
	}

	public void removeSecurityListener(SecurityListener listener) {
		securityListeners.remove(listener);
	}

	/** Records a new login session. */
	public void addLiveUser(WsLiveUser liveUser) {
		synchronized (this) {
			liveUsers.put(liveUser.getSession(), liveUser);
		}
		logger.info("User logged in: " + liveUser);
		for (SecurityListener listener : securityListeners) {
			listener.userLoggedIn(liveUser.getUsername(), liveUser.getSession());
		}
		push(SecurityCommand.USER_LOGGED_IN, liveUser);
	}

	/** Ends a login session; returns it, or null when there is none. */
	public WsLiveUser removeSession(ID sessionID) {
		WsLiveUser liveUser;
		synchronized (this) {
			liveUser = liveUsers.remove(sessionID);
		}
		if (liveUser != null) {
			logger.info("User logged out: " + liveUser);
			for (SecurityListener listener : securityListeners) {
				listener.userLoggedOut(liveUser.getUsername(), sessionID);
			}
			push(SecurityCommand.USER_LOGGED_OUT, liveUser);
		}
		return liveUser;
	}

	@Override
	public void removeSession(WsProfile profile) {
		for (WsLiveUser liveUser : getLiveUsers()) {
			if (liveUser.getProfileID() != null && liveUser.getProfileID().equals(profile.getProfileID())) {
				removeSession(liveUser.getSession());
			}
		}
	}

	/**
	 * Ends the login session with this session ID, or else every session of
	 * the user with this name. Returns false if there was none.
	 */
	public boolean forceLogout(String usernameOrSessionID) {
		boolean removed = false;
		for (WsLiveUser liveUser : getLiveUsers()) {
			if (liveUser.getSession().toString().equals(usernameOrSessionID)) {
				return removeSession(liveUser.getSession()) != null;
			}
		}
		for (WsLiveUser liveUser : getLiveUsers()) {
			if (liveUser.getUsername().equals(usernameOrSessionID)) {
				removed |= removeSession(liveUser.getSession()) != null;
			}
		}
		return removed;
	}

	public boolean isUserLoggedIn(String username) {
		for (WsLiveUser liveUser : getLiveUsers()) {
			if (liveUser.getUsername().equals(username)) {
				return true;
			}
		}
		return false;
	}

	public synchronized Vector<WsLiveUser> getLiveUsers() {
		return new Vector<WsLiveUser>(liveUsers.values());
	}

	private void push(SecurityCommand command, WsLiveUser liveUser) {
		SecurityPayload payload = new SecurityPayload();
		payload.setCommand(command);
		payload.setData(liveUser);
		WsMessagesManagerImpl.getInstance().addMessage(WsSecurityAdminClient.APP_ID, appID,
				WsAdminOpcodes.OPCODE_GET_USER_LOGGED, payload);
	}
}
