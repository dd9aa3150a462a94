package com.jalvetec.util;

/**
 * The kinds of change a storage event reports.
 */
public enum EventType {
	Add, Update, Delete
}
