package com.jalvetec.security.auth;

import javax.security.auth.login.LoginException;

/**
 * The LDAP login module, placed ahead of the RADIUS one in the JAAS chain.
 * failureReason tells the following modules why the last LDAP login failed:
 * INVALID_LOGIN makes them refuse the user too.
 * <p/>
 * No LDAP client is part of this code base: login() reports the server as
 * unavailable and asks to be ignored, so the decision falls to the next modules.
 */
public class WsLDAPLoginModule extends WsAbstractLoginModule {

	public enum LDAPFailureReason {
		NONE, INVALID_LOGIN, SERVER_UNAVAILABLE
	}

	public static LDAPFailureReason failureReason = LDAPFailureReason.NONE;

	@Override
	public boolean login() throws LoginException {
		failureReason = LDAPFailureReason.SERVER_UNAVAILABLE;
		succeeded = false;
		return false;
	}
}
