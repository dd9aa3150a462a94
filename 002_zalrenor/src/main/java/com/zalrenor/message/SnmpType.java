package com.zalrenor.message;

/**
 * The value types of a message's &lt;VarType&gt; tag: INTEGER is an SNMP Integer32, LONG an unsigned
 * 32-bit value (Unsigned32, Gauge, Counter, TimeTicks), IP_ADDRESS an IpAddress and STRING any other value.
 * STRING and IP_ADDRESS values travel as comma-separated character codes.
 */
public enum SnmpType {
	INTEGER,
	/**
	 * Unsigned range 0 to 4294967295, so a Counter32 of 3000000000 fits.
	 */
	LONG,
	STRING,
	IP_ADDRESS
}
