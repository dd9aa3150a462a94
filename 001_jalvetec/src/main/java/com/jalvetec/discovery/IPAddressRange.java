/*
 * Holds an inclusive IPv4 range as two unsigned 32-bit values in longs and iterates it in
 * ascending order, turning each value back into an InetAddress.
 */
package com.jalvetec.discovery;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The IPv4 addresses between two addresses, both included, whichever order they are given in.
 */
public class IPAddressRange implements Iterable<InetAddress> {

	private final long first;
	private final long last;

	public IPAddressRange(String from, String to) throws UnknownHostException {
		long a = toLong(InetAddress.getByName(from));
		long b = toLong(InetAddress.getByName(to));
		first = Math.min(a, b);
		last = Math.max(a, b);
	}

	private static long toLong(InetAddress address) throws UnknownHostException {
		byte[] bytes = address.getAddress();
		if (bytes.length != 4)
			throw new UnknownHostException("Not an IPv4 address: " + address);
		long value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	@Override
	public Iterator<InetAddress> iterator() {
		return new Iterator<InetAddress>() {
			private long next = first;

			@Override
			public boolean hasNext() {
				return next <= last;
			}

			@Override
			public InetAddress next() {
				if (!hasNext())
					throw new NoSuchElementException();
				long v = next++;
				byte[] bytes = { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
				try {
					return InetAddress.getByAddress(bytes);
				} catch (UnknownHostException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}
}
