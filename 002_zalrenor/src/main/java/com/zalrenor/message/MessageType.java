package com.zalrenor.message;

/**
 * The request types of the gateway, as named in a message's &lt;MessageType&gt; tag.
 */
public enum MessageType {
	ICMP_DISCOVERY,
	SNMP_DISCOVERY,
	FULL_SNMP_DISCOVERY,
	ZALRENOR_DISCOVERY,
	/**
	 * The handler test expects the reply to carry ZALRENOR_DISCOVERY instead.
	 */
	ZALRENOR_DISCOVERY_SYS_NAME_BASE,
	SNMP_GET,
	SNMP_SET,
	GET_TRAPS,
	LOAD_LAST_DISCOVERY,
	START_TRAP_RINGER,
	STOP_TRAP_RINGER,
	SEND_SNMP_TRAP,
	SNMP_AGENT,
	SNMP_AGENT_CHANGE
}
