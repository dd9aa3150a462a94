// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.snmp2;

import java.nio.charset.StandardCharsets;

import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * SNMP OCTET STRING. The octets and the Java string map one to one through ISO-8859-1: each char of
 * {@link #toString()} and {@link #getVarObject()} is one octet (0..255), whatever the bytes are.
 */
public class SnmpString extends SnmpVar {

	private final byte[] octets;

	/** Each char becomes one octet (ISO-8859-1; chars above 255 become '?'). A null string gives no octets. */
	public SnmpString(String value) {
		octets = value == null ? new byte[0] : value.getBytes(StandardCharsets.ISO_8859_1);
	}

	SnmpString(byte[] octets) {
		this.octets = octets == null ? new byte[0] : octets.clone();
	}

	@Override
	public Object getVarObject() {
		return new String(octets, StandardCharsets.ISO_8859_1);
	}

	@Override
	public String toString() {
		return new String(octets, StandardCharsets.ISO_8859_1);
	}

	@Override
	Variable toVariable() {
		return new OctetString(octets);
	}
}
