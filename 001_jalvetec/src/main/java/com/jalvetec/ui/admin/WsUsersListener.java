package com.jalvetec.ui.admin;

import com.jalvetec.security.WsLiveUser;
import com.jalvetec.security.WsUserDetails;
import com.jalvetec.util.ID;

/**
 * Told of changes to the users and of logins and logouts.
 */
public interface WsUsersListener {

	void userAdded(WsUserDetails userDetails);

	void userRemoved(WsUserDetails userDetails);

	void userUpdated(WsUserDetails userDetails);

	void userLoggedIn(WsLiveUser user);

	/**
	 * Only the session ID is given, not the user.
	 */
	void userLoggedOut(ID sessionID);
}
