package com.jalvetec.util;

import java.io.Serializable;

/**
 * Identifier value object. Its string form is the bare value, so it can be
 * concatenated into SQL, and two IDs are equal when their values are.
 */
public class ID implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object id;

	public ID(Object id) {
		this.id = id;
	}

	public Object getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ID))
			return false;
		return String.valueOf(id).equals(String.valueOf(((ID) obj).id));
	}

	@Override
	public int hashCode() {
		return String.valueOf(id).hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
