// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.snmp2;

/**
 * Receiver of the PDUs an {@link SnmpSession} gets: traps and other incoming PDUs, the responses to PDUs sent with
 * {@link SnmpSession#send(SnmpPDU)}, and their timeouts. Calls come on the session's dispatch thread, one at a time.
 */
public interface SnmpClient {

	/**
	 * Called first for each received PDU. Returning false skips {@link #callback} for this client.
	 * Not called for timeouts.
	 */
	boolean authenticate(SnmpPDU pdu, String community);

	/**
	 * Delivers a received PDU, or {@code pdu == null} when the request {@code requestID} sent with
	 * {@link SnmpSession#send(SnmpPDU)} timed out after its retries. {@code session} is the receiving session object
	 * itself. Returning true marks the PDU handled: clients registered after this one do not get it.
	 */
	boolean callback(SnmpSession session, SnmpPDU pdu, int requestID);
}
