// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

/**
 * Base of the SNMP value classes. {@link #getVarObject()} gives the value in the form the callers parse:
 * Integer for {@link SnmpInt}, Long for {@link SnmpUnsignedInt} and {@link SnmpTimeticks}, a String with one char per
 * octet for {@link SnmpString}, the dotted quad for {@link SnmpIpAddress} and the dotted OID with a leading '.' for
 * {@link SnmpOID}. {@code toString()} is {@code String.valueOf(getVarObject())}.
 */
public abstract class SnmpVar {

	SnmpVar() {
	}

	/** The value as a Java object (Integer, Long or String, see the class comment). */
	public abstract Object getVarObject();

	/** The SNMP4J form of this value, as it goes on the wire. */
	abstract Variable toVariable();

	/**
	 * Maps a received SNMP4J value. Counter32, Gauge32 and Unsigned32 give {@link SnmpUnsignedInt}, TimeTicks gives
	 * {@link SnmpTimeticks}; values with no class of their own (Counter64, Null, noSuchObject, noSuchInstance,
	 * endOfMibView) give a {@link SnmpString} of SNMP4J's text, so a received value is never null.
	 */
	static SnmpVar fromVariable(Variable variable) {
		if (variable == null) {
			return new SnmpString("Null");
		}
		if (variable instanceof TimeTicks) {
			return new SnmpTimeticks(((TimeTicks) variable).getValue());
		}
		if (variable instanceof UnsignedInteger32) {
			return new SnmpUnsignedInt(((UnsignedInteger32) variable).getValue());
		}
		if (variable instanceof Integer32) {
			return new SnmpInt(((Integer32) variable).getValue());
		}
		if (variable instanceof OctetString) {
			return new SnmpString(((OctetString) variable).getValue());
		}
		if (variable instanceof IpAddress) {
			return new SnmpIpAddress(((IpAddress) variable).getInetAddress().getAddress());
		}
		if (variable instanceof OID) {
			return new SnmpOID((OID) variable);
		}
		// Counter64 and Null values become a SnmpString of SNMP4J's text in this stub, unlike the
		// AdventNet API, which has SnmpCounter64 and SnmpNull for them.
		return new SnmpString(variable.toString());
	}

	@Override
	public String toString() {
		return String.valueOf(getVarObject());
	}
}
