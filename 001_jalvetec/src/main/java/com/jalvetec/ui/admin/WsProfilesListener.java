package com.jalvetec.ui.admin;

import com.jalvetec.security.WsProfile;

/**
 * Told of changes to the profiles.
 */
public interface WsProfilesListener {

	void profileAdded(WsProfile profile);

	void profileRemoved(WsProfile profile);

	void profileUpdated(WsProfile profile);
}
