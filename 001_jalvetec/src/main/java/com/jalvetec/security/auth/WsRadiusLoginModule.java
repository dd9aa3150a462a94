/*
 * Authenticates a user against a RADIUS server as a JAAS-style login module, then maps that user
 * onto the local database. login() gathers name, password and hostname through the callback
 * handler and sends an access request. On ACCESS_ACCEPT it reads the profile name from a
 * configured reply attribute and records username, profileName and succeeded in inherited fields.
 * commit() must follow a successful login(): it resolves profileName to a profile ID, finds or
 * inserts the user row, sets userID and defers to the base commit.
 */
package com.jalvetec.security.auth;

import com.jalvetec.security.WsSecurityManager;
import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.util.ErrorMessage;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Level;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusException;

/**
 * Performs login using RADIUS server
 * 
 */
public class WsRadiusLoginModule extends WsAbstractLoginModule {

	public WsRadiusLoginModule() {
		super();
	}

	@Override
	public boolean login() throws LoginException {

		// A recorded INVALID_LOGIN reason in the LDAP module's static field fails this login at
		// once, without contacting RADIUS.
		if (WsLDAPLoginModule.failureReason == WsLDAPLoginModule.LDAPFailureReason.INVALID_LOGIN) {
			throw new FailedLoginException(WsSecurityManager.USER_PASSWORD_INCORRECT.toString());
		}

		if (callbackHandler == null)
			throw new LoginException("Null CallbackHandler");

		Callback[] callbacks = new Callback[3];

		callbacks[0] = new NameCallback("Enter Name");
		callbacks[1] = new PasswordCallback("Enter Password", false);
		callbacks[2] = new HostnameCallback();

		try {

			callbackHandler.handle(callbacks);

			String enteredUsername = ((NameCallback) callbacks[0]).getName();
			// A null password from the callback becomes the empty string, so the decrypt step
			// always receives a non-null value.
			String enteredPassword = "";

			if (((PasswordCallback) callbacks[1]).getPassword() != null) {
				enteredPassword = new String(((PasswordCallback) callbacks[1]).getPassword());
			}

			RadiusClient radiusClient = null;
			ErrorMessage failMessage = null;
			int profileAttributeType;

			try {
				Map<String, Object> radiusData = WsSecurityManagerImpl.getInstance().getRadiusParams();
				// The entered password is decrypted with the security manager's password codec
				// before it goes into the access request.
				String pass = WsSecurityManagerImpl.getInstance().getPasswordEncDec().decryptPassword(enteredPassword);

				String radiusHostname = (String) radiusData.get(WsSecurityManagerImpl.RADIUS_HOSTNAME);
				// Port and attribute type are unboxed from the map, so a missing entry throws
				// NullPointerException. That lands in the generic catch below and fails the login.
				int authPort = (Integer) radiusData.get(WsSecurityManagerImpl.RADIUS_PORT);
				profileAttributeType = (Integer) radiusData.get(WsSecurityManagerImpl.RADIUS_PROFILE_ATTRIBUTE_TYPE);
				String radiusSharedSecret = (String) radiusData.get(WsSecurityManagerImpl.RADIUS_SHARED_SECRET);

				radiusClient = new RadiusClient(radiusHostname, radiusSharedSecret);
				radiusClient.setAuthPort(authPort);

				AccessRequest ar = new AccessRequest(enteredUsername, pass);

				RadiusPacket response = radiusClient.authenticate(ar);

				// A reply other than ACCESS_ACCEPT, such as a reject, yields false without an
				// exception, though username is still recorded.
				boolean suc = response.getPacketType() == RadiusPacket.ACCESS_ACCEPT;

				if (suc) {
					RadiusAttribute profileAttribute = response.getAttribute(profileAttributeType);

					// An accepted reply without the configured profile attribute is treated as an
					// error, so commit never runs without a profile name.
					if (profileAttribute == null) {
						throw new Exception(String.format("Unknown RADIUS attribute type: %s", profileAttributeType));
					}
					// The attribute bytes are decoded with the platform default charset.
					profileName = new String(profileAttribute.getAttributeData());
				}

				username = enteredUsername;
				succeeded = suc;

				return suc;
			} catch (IOException e) {
				// Network and protocol failures return false rather than throwing, unlike the
				// generic case, which ends in FailedLoginException.
				logger.log(Level.WARNING, "RADIUS server not reached: " + e.getMessage(), e);
				succeeded = false;
				return false;
			} catch (RadiusException e) {
				logger.log(Level.WARNING, "RADIUS reply not valid: " + e.getMessage(), e);
				succeeded = false;
				return false;
			} catch (Exception ex) {

				logger.warning("Error occurred while performing RADIUS authentication");
				logger.log(Level.WARNING, ex.getMessage(), ex);
				succeeded = false;
				// Only this path reaches the throw below, since every other branch returns;
				// failMessage carries the exception text.
				failMessage = new ErrorMessage(ex.getMessage());

			} finally {

				if (radiusClient != null) {
					// Closing in finally releases the client on every exit, including the early
					// returns above.
					radiusClient.close();
				}

			}

			if (!succeeded) {
				throw new FailedLoginException(failMessage.toString());
			}

		} catch (UnsupportedCallbackException ex) {
			// Callback handler failures are logged and end with a false result instead of an
			// exception.
			logger.warning("Error occurred while invoking login()");
			logger.log(Level.WARNING, ex.getMessage(), ex);
			succeeded = false;
		} catch (IOException ex) {
			logger.warning("IO error occurred while invoking login()");
			logger.log(Level.WARNING, ex.getMessage(), ex);
			succeeded = false;
		}

		return succeeded;
	}

	/**
	 * Resolves the profile ID for the profile name returned by the RADIUS
	 * server and looks up the user in the database, creating an externally
	 * authenticated user if none exists yet.
	 */
	@Override
	public boolean commit() throws LoginException {

		// Without a successful login there is nothing to map, so commit reports false.
		if (!succeeded) {
			return false;
		}

		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		PreparedStatement prepateStatement = null;

		try {
			connection = databaseManager.openConnection();

			PreparedStatement profileQuery = connection.prepareStatement("SELECT ID from profiles where NAME= ?");
			statement = profileQuery;
			profileQuery.setString(1, profileName);

			resultSet = profileQuery.executeQuery();

			// If no profile row matches, profileID keeps its prior value, and the check below
			// rejects -1 as not found.
			if (resultSet.next())
				profileID = resultSet.getInt("ID");

			if (profileID == -1)
				throw new LoginException(String.format("Profile ID could not found for profile name: %s", profileName));

			PreparedStatement userQuery = connection.prepareStatement("SELECT ID from users where USERNAME= ?");
			statement = userQuery;
			userQuery.setString(1, username);

			resultSet = userQuery.executeQuery();

			int dbUserId = -1;

			if (resultSet.next())
				dbUserId = resultSet.getInt("ID");

			// Unknown users are created on first login, flagged as externally authenticated and
			// not first-time, with the profile resolved above.
			if (dbUserId == -1) {

				statement = connection.createStatement();

				resultSet = statement.executeQuery("SELECT MAX(ID) from users");

				int maxUserId = -1;

				// MAX(ID) on an empty table is SQL NULL, which getInt reads as 0, so the first
				// user gets ID 1; a maximum of 41 gives 42.
				if (resultSet.next())
					maxUserId = resultSet.getInt(1);

				// next free user ID for the new user
				maxUserId++;
				dbUserId = maxUserId;

				String sql = "INSERT INTO users (ID, USERNAME, PROFILE, FIRSTTIME, EXTERNALAUTH) VALUES (?, ?, ?, ?, ?)";

				prepateStatement = connection.prepareStatement(sql);
								
				prepateStatement.setInt(1, dbUserId);
				prepateStatement.setString(2, username);
				prepateStatement.setInt(3, profileID);
				prepateStatement.setBoolean(4, false);
				prepateStatement.setBoolean(5, true);
				prepateStatement.executeUpdate();

			}

			// userID and profileID are both in place before super.commit() runs.
			userID = dbUserId;

			return super.commit();
		} catch (SQLException ex) {
			logger.log(Level.WARNING, "Error occured while reading user profile");
			logger.log(Level.WARNING, ex.getMessage(), ex);
			// SQL errors are rethrown as LoginException with the original as cause, so callers see
			// a login failure.
			LoginException loginException = new LoginException("Error occured while reading user profile");
			loginException.initCause(ex);
			throw loginException;
		} finally {
			// Cleanup runs whether commit returns or throws, closing the result set first and the
			// connection last.
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
			WsDatabaseUtils.closeStatement(prepateStatement);
			WsDatabaseUtils.closeConnection(connection);
		}
	}
}
