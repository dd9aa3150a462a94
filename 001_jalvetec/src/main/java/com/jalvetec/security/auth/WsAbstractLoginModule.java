package com.jalvetec.security.auth;

import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.sql.WsDatabaseManager;

import java.io.Serializable;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Base of the JAAS login modules. A subclass's login() sets succeeded,
 * username and profileName; its commit() fills userID and profileID from the
 * security database and calls this commit(), which adds a WsUserPrincipal to
 * the Subject.
 * <p/>
 * The security database is named by the module options "security.db.driver",
 * "security.db.url", "security.db.user", "security.db.password"; without a
 * "security.db.url" option the security manager's database (the same keys in
 * the settings) is used.
 */
public abstract class WsAbstractLoginModule implements LoginModule {

	protected Subject subject;
	protected CallbackHandler callbackHandler;

	protected boolean succeeded;
	protected boolean commitSucceeded;

	protected String username;
	protected String profileName;
	protected int profileID = -1;
	protected int userID = -1;

	protected WsDatabaseManager databaseManager;

	protected Logger logger = Logger.getLogger("security");

	private WsUserPrincipal principal;

	public WsAbstractLoginModule() {
	}

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
			Map<String, ?> options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		try {
			if (options.get("security.db.url") != null) {
				databaseManager = WsDatabaseManager.createManager((String) options.get("security.db.driver"),
						(String) options.get("security.db.url"), (String) options.get("security.db.user"),
						(String) options.get("security.db.password"));
			} else {
				databaseManager = WsSecurityManagerImpl.getInstance().getDatabaseManager();
			}
		} catch (SQLException ex) {
			logger.log(Level.WARNING, "Security database not available: " + ex.getMessage(), ex);
		}
	}

	@Override
	public abstract boolean login() throws LoginException;

	@Override
	public boolean commit() throws LoginException {
		if (!succeeded) {
			return false;
		}
		principal = new WsUserPrincipal(username, profileID);
		subject.getPrincipals().add(principal);
		commitSucceeded = true;
		return true;
	}

	@Override
	public boolean abort() throws LoginException {
		if (!succeeded) {
			return false;
		}
		if (commitSucceeded) {
			logout();
		} else {
			reset();
		}
		return true;
	}

	@Override
	public boolean logout() throws LoginException {
		if (principal != null) {
			subject.getPrincipals().remove(principal);
		}
		reset();
		return true;
	}

	private void reset() {
		succeeded = false;
		commitSucceeded = false;
		username = null;
		profileName = null;
		profileID = -1;
		userID = -1;
		principal = null;
	}

	/**
	 * The logged in user: its name and profile.
	 */
	public static class WsUserPrincipal implements Principal, Serializable {

		private static final long serialVersionUID = 1L;

		private String name;
		private int profileID;

		public WsUserPrincipal(String name, int profileID) {
			this.name = name;
			this.profileID = profileID;
		}

		@Override
		public String getName() {
			return name;
		}

		public int getProfileID() {
			return profileID;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof WsUserPrincipal && name != null && name.equals(((WsUserPrincipal) obj).name);
		}

		@Override
		public int hashCode() {
			return name == null ? 0 : name.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
