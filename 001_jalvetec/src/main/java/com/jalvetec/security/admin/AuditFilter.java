/*
 * Carries the criteria for reading audit trail rows. Every field starts at its no-filter value, so
 * a new AuditFilter matches every row until a setter narrows one criterion. The criteria are
 * independent of each other.
 */
package com.jalvetec.security.admin;

import java.io.Serializable;

/**
 * Which audit trail rows to read. Strings set to ACCEPT_ALL, times and status
 * set to -1 do not filter. A search hint of 1 matches a substring, any other
 * value the whole text. Status 1 means allowed, 0 denied.
 */
public class AuditFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This sentinel marks the user name, operation name and address criteria as unset, so a real
	 * value spelled the same way would be read as match-all.
	 */
	public static final String ACCEPT_ALL = "xxx Accept All xxx";

	public static final int SEARCH_EXACT = 0;
	public static final int SEARCH_CONTAINS = 1;

	private String userName = ACCEPT_ALL;
	private String operationName = ACCEPT_ALL;
	private String userAddress = ACCEPT_ALL;
	/**
	 * Both hints start as exact-match. A hint only changes how its own string criterion is
	 * compared, so it has no effect while that string is ACCEPT_ALL.
	 */
	private int nameSearchHint = SEARCH_EXACT;
	private int addressSearchHint = SEARCH_EXACT;
	/**
	 * At -1 a time bound is open, so a start of -1 with a set end time bounds the range only from
	 * above. No setter checks that the start comes before the end.
	 */
	private long operationStartTime = -1;
	private long operationEndTime = -1;
	/**
	 * -1 matches rows of any status. The setter accepts any int, not just 1, 0 or -1.
	 */
	private int status = -1;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getUserAddress() {
		return userAddress;
	}

	public void setUserAddress(String userAddress) {
		this.userAddress = userAddress;
	}

	public int getNameSearchHint() {
		return nameSearchHint;
	}

	public void setNameSearchHint(int nameSearchHint) {
		this.nameSearchHint = nameSearchHint;
	}

	public int getAddressSearchHint() {
		return addressSearchHint;
	}

	public void setAddressSearchHint(int addressSearchHint) {
		this.addressSearchHint = addressSearchHint;
	}

	public long getOperationStartTime() {
		return operationStartTime;
	}

	public void setOperationStartTime(long operationStartTime) {
		this.operationStartTime = operationStartTime;
	}

	public long getOperationEndTime() {
		return operationEndTime;
	}

	public void setOperationEndTime(long operationEndTime) {
		this.operationEndTime = operationEndTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
