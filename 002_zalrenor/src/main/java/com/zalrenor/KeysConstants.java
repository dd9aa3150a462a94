/*
 * Shared string constants that hold readable labels for discovery details such as addresses, name,
 * location, contact, uptime, the address-to-port maps and the ARP map.
 */
package com.zalrenor;

public class KeysConstants {

	public static final String PARABINDU_DISCOVERY_ELEMENT = "Parabindu Discovery Element";
	public static final String MAC_ADDRESS = "MAC Address";
	public static final String IP_ADDRESS = "IP Address";
	public static final String TYPE = "Type (System Object ID)";
	public static final String NAME = "Name";
	public static final String LOACTION = "Location";
	public static final String CONTACT = "Contact";
	public static final String UP_TIME = "Uptime";
	public static final String MAC_ADDRES_TO_PORT_MAP = "MAC Address To Port Map";
	public static final String IP_ADDRES_TO_PORT_MAP = "IP Address To Port Map";
	public static final String MAC_TO_IP_MAP = "Mac to ip (ARP) Map";
}
