/*
 * Holds a profile, which is an ID, a display name and the opcodes granted to it. Equality and
 * hashing use only the ID, so two profiles with the same ID are equal even when their names or
 * opcodes differ.
 */
package com.jalvetec.security;

import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.io.Serializable;
import java.util.Vector;

/**
 * A profile: a named set of opcodes a user is allowed to run.
 */
public class WsProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	private ID profileID;
	private String name;
	/**
	 * Callers get this live Vector from getOpcodes, so elements added to it directly skip the
	 * duplicate check that addOpCode makes with contains.
	 */
	private Vector<OpCode> opcodes = new Vector<OpCode>();

	public WsProfile() {
	}

	public WsProfile(ID profileID, String name) {
		this.profileID = profileID;
		this.name = name;
	}

	public ID getProfileID() {
		return profileID;
	}

	public void setProfileID(ID profileID) {
		this.profileID = profileID;
	}

	public String getName() {
		return name;
	}

	public void setProfileName(String name) {
		this.name = name;
	}

	public Vector<OpCode> getOpcodes() {
		return opcodes;
	}

	public void addOpCode(OpCode opcode) {
		if (!opcodes.contains(opcode)) {
			opcodes.add(opcode);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WsProfile)) {
			return false;
		}
		ID other = ((WsProfile) obj).profileID;
		// The comparison is null-safe: two profiles that both have a null ID are equal, and a null
		// ID never equals a non-null one.
		return profileID == null ? other == null : profileID.equals(other);
	}

	@Override
	public int hashCode() {
		return profileID == null ? 0 : profileID.hashCode();
	}

	@Override
	public String toString() {
		// The name is the display text, so a profile built without a name prints as null.
		return name;
	}
}
