/*
 * Holds opcodes in an ordered, synchronized Vector that shows its name through toString.
 */
package com.jalvetec.util;

import java.util.Vector;

/**
 * A named group of opcodes.
 */
public class OpCodeGroup extends Vector<OpCode> {

	private static final long serialVersionUID = 1L;

	private String name;

	public OpCodeGroup(String name, Object parent, boolean enabled) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
