// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

/**
 * SNMP TimeTicks. {@link #getVarObject()} gives the raw tick count as a {@link Long}. Any long is accepted; it is sent
 * modulo 2^32.
 */
public class SnmpTimeticks extends SnmpUnsignedInt {

	public SnmpTimeticks(long value) {
		super(value);
	}

	@Override
	Variable toVariable() {
		return new TimeTicks(wireValue());
	}
}
