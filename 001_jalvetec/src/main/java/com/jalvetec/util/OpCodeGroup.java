package com.jalvetec.util;

import java.util.Vector;

/**
 * A named group of opcodes.
 */
public class OpCodeGroup extends Vector<OpCode> {

	private static final long serialVersionUID = 1L;

	private String name;
	private Object parent;
	private boolean enabled;

	public OpCodeGroup(String name, Object parent, boolean enabled) {
		this.name = name;
		this.parent = parent;
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return name;
	}
}
