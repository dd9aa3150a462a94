// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * SNMP OBJECT IDENTIFIER, used both as a varbind name and as a value. {@link #toString()} and
 * {@link #getVarObject()} give the dotted form with a leading '.', e.g. ".1.3.6.1.2.1.1.5.0".
 */
public class SnmpOID extends SnmpVar {

	private final OID oid;

	/**
	 * @param oid dotted decimal, with or without a leading '.'
	 * @throws IllegalArgumentException if a component is not a number in 0..4294967295
	 */
	public SnmpOID(String oid) {
		this.oid = parse(oid);
	}

	SnmpOID(OID oid) {
		this.oid = new OID(oid);
	}

	private static OID parse(String text) {
		if (text == null) {
			throw new IllegalArgumentException("OID is null");
		}
		String s = text.trim();
		if (s.startsWith(".")) {
			s = s.substring(1);
		}
		if (s.isEmpty()) {
			return new OID();
		}
		String[] parts = s.split("\\.", -1);
		int[] value = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			long n;
			try {
				n = Long.parseLong(parts[i]);
			}
			catch (NumberFormatException e) {
				throw new IllegalArgumentException("Not a dotted OID: " + text);
			}
			if (n < 0 || n > 0xFFFFFFFFL || parts[i].startsWith("+")) {
				throw new IllegalArgumentException("Not a dotted OID: " + text);
			}
			value[i] = (int) n;
		}
		return new OID(value);
	}

	/** A copy of the SNMP4J OID. */
	OID toOID() {
		return new OID(oid);
	}

	@Override
	public Object getVarObject() {
		return toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < oid.size(); i++) {
			sb.append('.').append(oid.getUnsigned(i));
		}
		return sb.toString();
	}

	@Override
	Variable toVariable() {
		return toOID();
	}
}
