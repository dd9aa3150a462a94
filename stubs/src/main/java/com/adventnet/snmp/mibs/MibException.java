// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.mibs;

/** A file given to {@link MibOperations#loadMibModule(String)} is not a MIB module it can read. */
public class MibException extends Exception {

	private static final long serialVersionUID = 1L;

	public MibException(String message) {
		super(message);
	}
}
