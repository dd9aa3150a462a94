// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Variable;

/** SNMP INTEGER (Integer32). {@link #getVarObject()} gives an {@link Integer}. */
public class SnmpInt extends SnmpVar {

	private final int value;

	public SnmpInt(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	@Override
	public Object getVarObject() {
		return Integer.valueOf(value);
	}

	@Override
	Variable toVariable() {
		return new Integer32(value);
	}
}
