/*
 * A mutable serializable message carrying a command, a data value, a description and a Success or
 * Failure status, all set after the no-arg constructor and none checked.
 */
package com.jalvetec.util;

import java.io.Serializable;

/**
 * A command with its data, description and status, sent between a client and the server.
 */
public class Payload implements Serializable {

	private static final long serialVersionUID = 1L;

	public static enum Status {
		Success, Failure
	}

	private Object command;
	/**
	 * Typed Serializable so the whole payload can be serialized, though getData hands it back as
	 * Object.
	 */
	private Serializable data;
	private String description;
	private Status status;

	public Payload() {
	}

	public Object getCommand() {
		return command;
	}

	public void setCommand(Object command) {
		this.command = command;
	}

	public Object getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
