package com.jalvetec.security;

import com.jalvetec.util.ID;

/**
 * Told by the security manager of every login and logout.
 */
public interface SecurityListener {

	void userLoggedIn(String username, ID sessionID);

	void userLoggedOut(String username, ID sessionID);
}
