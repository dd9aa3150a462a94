// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Variable;

/**
 * SNMP IpAddress (IPv4). {@link #toString()} and {@link #getVarObject()} give the dotted quad. It extends
 * {@link SnmpVar} directly, not {@link SnmpString}, so an {@code instanceof SnmpString} test does not catch it.
 */
public class SnmpIpAddress extends SnmpVar {

	private final byte[] address;

	/**
	 * @param value a dotted quad such as "10.0.0.1"; a string of exactly four chars that is not a dotted quad is taken
	 *            as the four raw octets
	 * @throws IllegalArgumentException if the value is neither
	 */
	public SnmpIpAddress(String value) {
		address = parse(value);
	}

	SnmpIpAddress(byte[] address) {
		if (address == null || address.length != 4) {
			throw new IllegalArgumentException("An IpAddress has 4 octets");
		}
		this.address = address.clone();
	}

	private static byte[] parse(String value) {
		if (value == null) {
			throw new IllegalArgumentException("IpAddress is null");
		}
		String[] parts = value.trim().split("\\.", -1);
		if (parts.length == 4) {
			byte[] result = new byte[4];
			boolean ok = true;
			for (int i = 0; i < 4 && ok; i++) {
				try {
					int n = Integer.parseInt(parts[i]);
					if (n < 0 || n > 255 || parts[i].isEmpty() || parts[i].length() > 3) {
						ok = false;
					}
					result[i] = (byte) n;
				}
				catch (NumberFormatException e) {
					ok = false;
				}
			}
			if (ok) {
				return result;
			}
		}
		if (value.length() == 4) {
			byte[] result = new byte[4];
			for (int i = 0; i < 4; i++) {
				char c = value.charAt(i);
				if (c > 255) {
					throw new IllegalArgumentException("Not an IPv4 address: " + value);
				}
				result[i] = (byte) c;
			}
			return result;
		}
		throw new IllegalArgumentException("Not an IPv4 address: " + value);
	}

	@Override
	public Object getVarObject() {
		return toString();
	}

	@Override
	public String toString() {
		return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
	}

	@Override
	Variable toVariable() {
		return new IpAddress(address);
	}
}
