package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpPDU;

import java.util.Vector;

/** One polled SNMP request and the clients waiting for its results. */
public interface Request
{
	public Vector<DataModelClient> getClients();

	public boolean mergable(Object obj);

	public boolean mergeRequest(Request request);

	/** The PDU to send now, or null if a response is still awaited. */
	public SnmpPDU getNextPolledPdu();

	public void OnResponse(SnmpPDU pdu);

	/** Requests with a lower value are sent first. */
	public int GetPriority();

	public int getInterval();

	public byte getRequestCommand();

	/** True if a PDU is due, {@code seconds} seconds after the previous check. */
	public boolean needsCurrentPoll(int seconds);

	public boolean needsFuturePolling();

	public void onSNMPTimeout();
}
