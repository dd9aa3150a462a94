/*
 * A value object pairing an authorizing key with display text, where identity rests on the key
 * alone, so equals and hashCode agree and two opcodes with different descriptions still match in
 * sets and maps.
 */
package com.jalvetec.util;

import java.io.Serializable;

/**
 * An operation code: a key that authorizes an operation, and its description.
 * Two opcodes are equal when their keys are.
 */
public class OpCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String opcode;
	private String description;

	public OpCode() {
	}

	public OpCode(String opcode) {
		// The one-argument form reuses the key as the description, so toString then shows the key.
		this(opcode, opcode);
	}

	public OpCode(String opcode, String description) {
		this.opcode = opcode;
		this.description = description;
	}

	public String getOpcode() {
		return opcode;
	}

	public void setOpcode(String opcode) {
		this.opcode = opcode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof OpCode))
			return false;
		String other = ((OpCode) obj).opcode;
		return opcode == null ? other == null : opcode.equals(other);
	}

	@Override
	public int hashCode() {
		// A null key hashes to 0, in line with equals, which treats two null keys as equal.
		return opcode == null ? 0 : opcode.hashCode();
	}

	@Override
	public String toString() {
		return description;
	}
}
