package com.jalvetec.security;

import com.jalvetec.util.Payload;

/**
 * A command to the security manager (settings, live users, forced logout) or a
 * login/logout notification pushed from it. The command is a SecurityCommand.
 */
public class SecurityPayload extends Payload {

	private static final long serialVersionUID = 1L;

	public static enum SecurityCommand {
		USER_LOGGED_IN, USER_LOGGED_OUT,
		GET_RADIUS_PARAMETERS, SET_RADIUS_PARAMETERS,
		GET_LDAP_PARAMETERS, SET_LDAP_PARAMETERS,
		GET_SYSTEM_PROPERTIES, GET_SYSTEM_PROPERTY,
		GET_PASSWORD_CONFIGURATION, SET_PASSWORD_CONFIGURATION,
		GET_LIVE_USERS, FORCE_USER_LOGOUT, CHECK_DB_CONNECTION
	}

	public SecurityPayload() {
	}
}
