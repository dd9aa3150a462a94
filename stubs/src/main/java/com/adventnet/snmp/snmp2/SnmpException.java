// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.snmp2;

/** Checked exception of the SNMP session layer (open, send). */
public class SnmpException extends Exception {

	private static final long serialVersionUID = 1L;

	public SnmpException() {
		super();
	}

	public SnmpException(String message) {
		super(message);
	}

	public SnmpException(String message, Throwable cause) {
		super(message, cause);
	}
}
