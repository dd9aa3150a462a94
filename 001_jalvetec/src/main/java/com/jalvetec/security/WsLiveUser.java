/*
 * One login session, set only at construction: the user name, the session ID, the client host and
 * the profile ID, serializable so it can be sent to clients.
 */
package com.jalvetec.security;

import com.jalvetec.util.ID;

import java.io.Serializable;

/**
 * A logged in user: one login session.
 */
public class WsLiveUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private ID session;
	private String hostname;
	private ID profileID;

	public WsLiveUser(String username, ID session, String hostname, ID profileID) {
		this.username = username;
		this.session = session;
		this.hostname = hostname;
		this.profileID = profileID;
	}

	public String getUsername() {
		return username;
	}

	public ID getSession() {
		return session;
	}

	public String getHostname() {
		return hostname;
	}

	public ID getProfileID() {
		return profileID;
	}

	@Override
	public String toString() {
		return username + "@" + hostname;
	}
}
