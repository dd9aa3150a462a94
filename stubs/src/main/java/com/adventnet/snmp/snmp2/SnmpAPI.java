// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.snmp2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The API handle that sessions are created over. It runs no thread of its own (each {@link SnmpSession} owns its
 * SNMP4J stack); it keeps track of the sessions opened over it so that {@link #close()} closes them all.
 */
public class SnmpAPI {

	/** UDP port where SNMP notifications are received. */
	public static final int SNMP_TRAP_PORT = 162;

	private final Set<SnmpSession> sessions = ConcurrentHashMap.newKeySet();

	public SnmpAPI() {
	}

	/** Kept for the callers; sessions work whether or not the API was started. */
	public void start() {
	}

	/** Closes every session opened over this API. */
	public void close() {
		List<SnmpSession> open = new ArrayList<SnmpSession>(sessions);
		for (SnmpSession session : open) {
			session.close();
		}
		sessions.clear();
	}

	/** Same as {@link #close()}. */
	public void interrupt() {
		close();
	}

	void register(SnmpSession session) {
		sessions.add(session);
	}

	void unregister(SnmpSession session) {
		sessions.remove(session);
	}
}
