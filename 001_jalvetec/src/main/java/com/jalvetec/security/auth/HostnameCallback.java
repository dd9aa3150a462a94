package com.jalvetec.security.auth;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler for the address of the client that logs in.
 */
public class HostnameCallback implements Callback {

	/**
	 * Null until the callback handler sets it.
	 */
	private String hostname;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
}
