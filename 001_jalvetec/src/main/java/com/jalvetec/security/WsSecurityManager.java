package com.jalvetec.security;

import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;

import java.util.Map;

/**
 * The security manager: the server side of users, profiles, logins and their
 * settings. Admin requests are routed to it by its appID.
 */
public interface WsSecurityManager {

	ID appID = new ID(Integer.valueOf(1978800806));

	ErrorMessage USER_PASSWORD_INCORRECT = new ErrorMessage("User name or password incorrect");

	/** The version a client must have to work with this server. */
	String getVersion();

	/** The RADIUS settings: "radius.hostname", "radius.port", "radius.profile.attribute.type", "radius.shared.secret". */
	Map<String, Object> getRadiusParams();

	WsPasswordEncDec getPasswordEncDec();

	/** Ends every login session on the given profile. */
	void removeSession(WsProfile profile);
}
