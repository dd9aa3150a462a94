package com.jalvetec.security;

import com.jalvetec.util.ID;

import java.io.Serializable;

/**
 * A user of the system (a row of the 'users' table). Two users are equal when
 * their user names are. The password is kept as the client sends it, encrypted
 * with WsPasswordEncDec.
 */
public class WsUserDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private ID userID;
	private String username;
	private String password;
	private ID profileID;
	private boolean firstTime;
	private boolean externalAuth;

	public WsUserDetails(ID userID, String username) {
		this.userID = userID;
		this.username = username;
	}

	public ID getUserID() {
		return userID;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public ID getProfileID() {
		return profileID;
	}

	public void setProfileID(ID profileID) {
		this.profileID = profileID;
	}

	public boolean isFirstTime() {
		return firstTime;
	}

	public void setFirstTime(boolean firstTime) {
		this.firstTime = firstTime;
	}

	public boolean isExternalAuth() {
		return externalAuth;
	}

	public void setExternalAuth(boolean externalAuth) {
		this.externalAuth = externalAuth;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WsUserDetails)) {
			return false;
		}
		String other = ((WsUserDetails) obj).username;
		return username == null ? other == null : username.equals(other);
	}

	@Override
	public int hashCode() {
		return username == null ? 0 : username.hashCode();
	}

	@Override
	public String toString() {
		return username;
	}
}
