package com.jalvetec.util;

import java.io.Serializable;

/**
 * An error returned as the result of an operation.
 */
public class ErrorMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String message;

	public ErrorMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
