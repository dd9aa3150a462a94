// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

/**
 * SNMP Unsigned32/Gauge32 (received Counter32 values land here too). {@link #getVarObject()} gives a {@link Long}.
 * Any long is accepted; it is sent modulo 2^32.
 */
public class SnmpUnsignedInt extends SnmpVar {

	private final long value;

	public SnmpUnsignedInt(long value) {
		this.value = value;
	}

	public long longValue() {
		return value;
	}

	@Override
	public Object getVarObject() {
		return Long.valueOf(value);
	}

	/** The value reduced to the 32-bit unsigned range, as it is sent. */
	final long wireValue() {
		return value & 0xFFFFFFFFL;
	}

	@Override
	Variable toVariable() {
		return new UnsignedInteger32(wireValue());
	}
}
