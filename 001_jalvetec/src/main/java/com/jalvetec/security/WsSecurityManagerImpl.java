package com.jalvetec.security;

import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.net.http.server.WsHttpServerUpdateable;
import com.jalvetec.net.http.server.WsRequeststHandler;
import com.jalvetec.security.SecurityPayload.SecurityCommand;
import com.jalvetec.security.admin.WsAdminOpcodes;
import com.jalvetec.security.admin.WsAdminOperator;
import com.jalvetec.security.admin.WsSecurityAdminClient;
import com.jalvetec.security.admin.sql.WsDatabaseAdminOperator;
import com.jalvetec.security.auth.HostnameCallback;
import com.jalvetec.security.auth.WsAbstractLoginModule.WsUserPrincipal;
import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.util.AppConfig;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.Payload;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * The security manager: its settings, the password decoder and the live
 * login sessions. Logins and logouts are told to the SecurityListeners and
 * pushed to the security admin clients. Hosted by a WsHttpServer under appID,
 * it logs clients in through JAAS and answers the admin requests.
 * <p/>
 * Settings are read from the security settings file (the setting
 * "security.settings.file", default "security.properties" in the working
 * directory), where the admin clients' RADIUS, LDAP, password and system
 * settings are kept, and else from AppConfig: "security.version" (default
 * "1.0"); "security.jaas.entry" (WsSecurity), the JAAS login configuration
 * entry; "radius.hostname" (127.0.0.1),
 * "radius.port" (1812), "radius.profile.attribute.type" (25, Class),
 * "radius.shared.secret" (testing123); the security database
 * "security.db.driver" (com.mysql.cj.jdbc.Driver), "security.db.url"
 * (jdbc:mysql://127.0.0.1:3306/test), "security.db.user" (root),
 * "security.db.password" (empty).
 */
public class WsSecurityManagerImpl implements WsSecurityManager, WsHttpServerUpdateable {

	public static final String RADIUS_HOSTNAME = "radius.hostname";
	public static final String RADIUS_PORT = "radius.port";
	public static final String RADIUS_PROFILE_ATTRIBUTE_TYPE = "radius.profile.attribute.type";
	public static final String RADIUS_SHARED_SECRET = "radius.shared.secret";

	public static final ErrorMessage NOT_ALLOWED = new ErrorMessage("Operation not allowed");

	/**
	 * Set once, under the class lock held by getInstance.
	 */
	private static WsSecurityManagerImpl instance;

	protected Logger logger = Logger.getLogger("security");

	protected Map<String, Object> radiusParams = new HashMap<String, Object>();

	protected WsPasswordEncDec passwordEncDec = new WsPasswordEncDec();

	/**
	 * Keyed by session ID and kept in login order; guarded by this, and read by others only
	 * through getLiveUsers' copy.
	 */
	protected Map<ID, WsLiveUser> liveUsers = new LinkedHashMap<ID, WsLiveUser>();

	/**
	 * Copy-on-write, so listeners are called without a lock while addSecurityListener may run.
	 */
	protected List<SecurityListener> securityListeners = new CopyOnWriteArrayList<SecurityListener>();

	protected WsDatabaseManager databaseManager;

	protected WsAdminOperator adminOperator;

	/** The security settings file, over the settings of AppConfig: RADIUS, LDAP, password and system settings. */
	protected String settingsFile = AppConfig.getInstance().getString("security.settings.file", "security.properties");

	protected Properties settings = new Properties();

	protected WsSecurityManagerImpl() {
		// A missing or unreadable file is not an error; getSetting then falls back to AppConfig
		// and the defaults.
		try (FileInputStream in = new FileInputStream(settingsFile)) {
			settings.load(in);
		} catch (IOException ex) {
			logger.config("No security settings file " + settingsFile);
		}
		radiusParams.put(RADIUS_HOSTNAME, getSetting(RADIUS_HOSTNAME, "127.0.0.1"));
		// A non-numeric port or attribute type throws NumberFormatException here, so getInstance
		// fails.
		radiusParams.put(RADIUS_PORT, Integer.valueOf(getSetting(RADIUS_PORT, "1812")));
		radiusParams.put(RADIUS_PROFILE_ATTRIBUTE_TYPE, Integer.valueOf(getSetting(RADIUS_PROFILE_ATTRIBUTE_TYPE, "25")));
		radiusParams.put(RADIUS_SHARED_SECRET, getSetting(RADIUS_SHARED_SECRET, "testing123"));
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
		// A copy, so callers can't change the manager's map.
		return new HashMap<String, Object>(radiusParams);
	}

	/** Replaces the given RADIUS settings (port and attribute type as Integer). */
	public synchronized void setRadiusParams(Map<String, Object> params) {
		// Keys not in params keep their values; nothing is written to the settings file here.
		radiusParams.putAll(params);
	}

	@Override
	public WsPasswordEncDec getPasswordEncDec() {
		return passwordEncDec;
	}

	/** The security database named by the "security.db.*" settings. */
	public synchronized WsDatabaseManager getDatabaseManager() throws SQLException {
		// If createManager throws, the field stays null and the next call tries again.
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

	/** Records a new login session. */
	public void addLiveUser(WsLiveUser liveUser) {
		// Only the map is locked, so listeners and the push run without the manager's lock held.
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
			// Only the caller that removed the session reports it, so each logout is told once.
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
		// Iterates a copy, so removeSession may change liveUsers inside the loop.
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
			// A session ID match ends only that session; names are tried only when no session ID
			// matched.
			if (liveUser.getSession().toString().equals(usernameOrSessionID)) {
				return removeSession(liveUser.getSession()) != null;
			}
		}
		for (WsLiveUser liveUser : getLiveUsers()) {
			if (liveUser.getUsername().equals(usernameOrSessionID)) {
				// |= keeps an earlier success when a later session was already removed elsewhere.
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

	/**
	 * Logs a user in through JAAS, with the login configuration entry named by
	 * the setting "security.jaas.entry" (default "WsSecurity"). The password is
	 * the one encrypted by WsPasswordEncDec; hostname is the client's address.
	 * Returns the new login session, or null when the login is refused.
	 */
	public WsLiveUser login(final String username, final String password, final String hostname) {
		// Answers only name, password and hostname; any other callback makes the login fail.
		CallbackHandler handler = new CallbackHandler() {
			@Override
			public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
				for (Callback callback : callbacks) {
					if (callback instanceof NameCallback) {
						((NameCallback) callback).setName(username);
					} else if (callback instanceof PasswordCallback) {
						((PasswordCallback) callback).setPassword(password.toCharArray());
					} else if (callback instanceof HostnameCallback) {
						((HostnameCallback) callback).setHostname(hostname);
					} else {
						throw new UnsupportedCallbackException(callback);
					}
				}
			}
		};
		try {
			// The entry name is read on each login, so a changed setting applies to the next one.
			LoginContext context = new LoginContext(getSetting("security.jaas.entry", "WsSecurity"), handler);
			context.login();
			// The login modules must put a WsUserPrincipal in the subject; without one next()
			// throws NoSuchElementException.
			WsUserPrincipal principal = context.getSubject().getPrincipals(WsUserPrincipal.class).iterator().next();
			// A fresh random session ID each login, so the same user logged in twice has two
			// sessions.
			WsLiveUser liveUser = new WsLiveUser(principal.getName(), new ID(UUID.randomUUID().toString()), hostname,
					new ID(Integer.valueOf(principal.getProfileID())));
			addLiveUser(liveUser);
			return liveUser;
		} catch (LoginException ex) {
			// LoginException covers refused credentials and a JAAS entry that cannot be found.
			logger.info("Login of " + username + " from " + hostname + " refused: " + ex.getMessage());
			return null;
		}
	}

	public synchronized WsLiveUser getLiveUser(ID sessionID) {
		return liveUsers.get(sessionID);
	}

	@Override
	public ID getAppID() {
		return appID;
	}

	/**
	 * An admin request of a logged in session. It is refused (NOT_ALLOWED) when
	 * the session's profile lacks the opcode, and leaves an audittrail row either
	 * way. SecurityPayload commands and system settings (a Map on
	 * OPCODE_SET_CONFIG, pushed back to the admin clients) are answered here, the
	 * rest by the WsDatabaseAdminOperator.
	 */
	@Override
	public void onHttpRequest(WsRequeststHandler handler, String requestID, ID sessionID, ID sourceAppID, OpCode opcode,
			Object data) throws Exception {
		WsLiveUser user = getLiveUser(sessionID);
		Object profile = adminOperation(WsAdminOpcodes.OPCODE_GET_PROFILE, new WsProfile(user.getProfileID(), null));
		// Any answer other than a WsProfile counts as not allowed.
		boolean allowed = profile instanceof WsProfile && ((WsProfile) profile).getOpcodes().contains(opcode);
		// Audited before acting, so refused requests also leave a row.
		audit(user, opcode, allowed);
		Object response;
		if (!allowed) {
			response = NOT_ALLOWED;
		} else if (data instanceof SecurityPayload) {
			response = doCommand((SecurityPayload) data);
		} else if (opcode.equals(WsAdminOpcodes.OPCODE_SET_CONFIG) && data instanceof Map<?, ?>) {
			response = Boolean.valueOf(saveSettings((Map<?, ?>) data));
			// The new settings are pushed to the admin clients.
			WsMessagesManagerImpl.getInstance().addMessage(WsSecurityAdminClient.APP_ID, appID, opcode, data);
		} else {
			response = adminOperation(opcode, data);
		}
		// Every branch, refusals included, answers through the handler.
		handler.requestHandled(this, requestID, sessionID, sourceAppID, opcode, response);
	}

	@SuppressWarnings("unchecked")
	protected SecurityPayload doCommand(SecurityPayload payload) {
		// Success by default; the cases that can fail overwrite it.
		payload.setStatus(Payload.Status.Success);
		switch ((SecurityCommand) payload.getCommand()) {
		case GET_RADIUS_PARAMETERS:
			payload.setData((Serializable) getRadiusParams());
			break;
		case SET_RADIUS_PARAMETERS:
			// The in-memory RADIUS settings change before the file is written, so they apply even
			// when saving fails.
			setRadiusParams((Map<String, Object>) payload.getData());
			payload.setStatus(saveSettings((Map<?, ?>) payload.getData()) ? Payload.Status.Success : Payload.Status.Failure);
			break;
		case SET_LDAP_PARAMETERS:
		case SET_PASSWORD_CONFIGURATION:
			payload.setStatus(saveSettings((Map<?, ?>) payload.getData()) ? Payload.Status.Success : Payload.Status.Failure);
			break;
		case GET_LDAP_PARAMETERS:
			// Only entries of the settings file, not the AppConfig values.
			payload.setData(getSettings("ldap."));
			break;
		case GET_PASSWORD_CONFIGURATION:
			payload.setData(getSettings("password."));
			break;
		case GET_SYSTEM_PROPERTIES:
			// The empty prefix matches every key.
			payload.setData(getSettings(""));
			break;
		case GET_SYSTEM_PROPERTY:
			// A key found in neither place yields null.
			payload.setData(getSetting((String) payload.getData(), null));
			break;
		case GET_LIVE_USERS:
			payload.setData(getLiveUsers());
			break;
		case FORCE_USER_LOGOUT:
			payload.setStatus(forceLogout(String.valueOf(payload.getData())) ? Payload.Status.Success : Payload.Status.Failure);
			break;
		case CHECK_DB_CONNECTION:
			try (Connection connection = getDatabaseManager().openConnection()) {
				// Waits at most 5 seconds for the connection check.
				payload.setData(Boolean.valueOf(connection.isValid(5)));
			} catch (SQLException ex) {
				payload.setData(ex.getMessage());
				payload.setStatus(Payload.Status.Failure);
			}
			break;
		default:
			// Unknown commands fail.
			payload.setStatus(Payload.Status.Failure);
		}
		return payload;
	}

	/** The WsDatabaseAdminOperator reuses its table handlers, so one operation at a time. */
	protected synchronized Object adminOperation(OpCode opcode, Object data) throws Exception {
		// Built on first use with the security database.
		if (adminOperator == null) {
			adminOperator = new WsDatabaseAdminOperator(getDatabaseManager());
		}
		return adminOperator.doAdminOperation(opcode, data);
	}

	/**
	 * A failed insert is only logged; the request still goes on.
	 */
	protected void audit(WsLiveUser user, OpCode opcode, boolean allowed) {
		try (Connection connection = getDatabaseManager().openConnection();
				PreparedStatement statement = connection.prepareStatement(
						"INSERT INTO audittrail (Date, UserId, Action, UserAddress, Allowed) VALUES (?,?,?,?,?)")) {
			statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			statement.setString(2, user.getUsername());
			statement.setString(3, opcode.getOpcode());
			statement.setString(4, user.getHostname());
			statement.setBoolean(5, allowed);
			statement.executeUpdate();
		} catch (SQLException ex) {
			logger.log(Level.WARNING, "Audit trail row not written: " + ex, ex);
		}
	}

	/** A setting of the security settings file, else of AppConfig. */
	public synchronized String getSetting(String key, String def) {
		// The settings file wins; AppConfig is asked only for the fallback, then def.
		return settings.getProperty(key, AppConfig.getInstance().getString(key, def));
	}

	/** The settings of the security settings file whose keys start with prefix. */
	protected synchronized HashMap<String, String> getSettings(String prefix) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Only entries whose key and value are both Strings.
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				map.put(key, settings.getProperty(key));
			}
		}
		return map;
	}

	/** Puts the values into the security settings file; false when the file could not be written. */
	protected synchronized boolean saveSettings(Map<?, ?> values) {
		for (Map.Entry<?, ?> entry : values.entrySet()) {
			// Values are merged as strings; keys not given keep their values.
			settings.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}
		// Rewrites the whole file from memory, including the keys loaded at startup.
		try (OutputStream out = new FileOutputStream(settingsFile)) {
			settings.store(out, "Security settings");
			return true;
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Security settings not saved to " + settingsFile + ": " + ex, ex);
			return false;
		}
	}

	/**
	 * Logins and logouts reach the admin clients under one opcode; the command tells which.
	 */
	private void push(SecurityCommand command, WsLiveUser liveUser) {
		SecurityPayload payload = new SecurityPayload();
		payload.setCommand(command);
		payload.setData(liveUser);
		WsMessagesManagerImpl.getInstance().addMessage(WsSecurityAdminClient.APP_ID, appID,
				WsAdminOpcodes.OPCODE_GET_USER_LOGGED, payload);
	}
}
