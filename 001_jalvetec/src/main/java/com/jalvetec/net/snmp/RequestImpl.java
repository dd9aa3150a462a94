/*
 * Represents one scalar SNMP GET against one device, shared by every data-model client whose poll
 * was merged into it. It runs in a cycle: needsCurrentPoll decides whether the interval has
 * elapsed, getNextPolledPdu hands out the PDU and marks the request as waiting, and OnResponse or
 * onSNMPTimeout clears that mark and fans the result out to each client. An interval of 0 means a
 * single poll, because the first response or timeout turns needsFuturePolling off.
 * TableRequestImpl reuses this cycle and the client list for table walks.
 */
package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.jalvetec.util.WsUtils;

import java.util.Iterator;
import java.util.Vector;

public class RequestImpl implements Request
{
	/**
	 * Left null by the protected no-arg constructor, so each use is null-checked before the shared
	 * packet counter is decremented.
	 */
	DataServerImpl dataServer;
	// Variables required when this type of request is added to the standard
	// requests list
	protected int interval;
	protected boolean isWaitingForResponse = false;
	protected boolean needsFuturePolling;
	protected Vector<DataModelClient> clients = new Vector<DataModelClient>();
	protected int priority;
	/**
	 * Seconds until the next poll; it starts at 0, so the first needsCurrentPoll call with a
	 * nonzero interval fires at once.
	 */
	protected int timeLeft;
	/**
	 * Built once in init; its PDU is resent on every poll, and its equality decides whether two
	 * requests can merge.
	 */
	protected PduWrapper initialPduToRequest;

	protected RequestImpl()
	{
		super();
	}

	public RequestImpl(DataServerImpl dataServer, DataModel dataModel, String IP, int port, String community,
			int timeout, int retries, int interval, int reqId, String oids[])
	{
		super();
		this.dataServer = dataServer;
		init(dataModel, IP, port, community, timeout, retries, interval, reqId, oids);
	}

	/* Gets Clients */
	@Override
	public Vector<DataModelClient> getClients()
	{
		return clients;
	}

	/* Returns true if this is mergable with obj, false otherwise */
	@Override
	public boolean mergable(Object obj)
	{
		boolean result = false;
		if (obj instanceof RequestImpl)
		{
			RequestImpl requestImplObj = (RequestImpl) obj;
			// Requests merge only when their PDU wrappers compare equal and their intervals match,
			// so one poll can serve several clients.
			if (requestImplObj.initialPduToRequest.equals(initialPduToRequest) &&
					requestImplObj.interval == interval) // if they have the same
															// interval
				result = true;
		}
		return result;
	}

	/* Adds the clients of request parameter to current clients. */
	@Override
	public synchronized boolean mergeRequest(Request request)
	{
		
		// Duplicates are not filtered, so merging the same client twice means it is notified
		// twice.
		clients.addAll(WsUtils.generifyList(request.getClients(), DataModelClient.class));
		return true;
	}

	@Override
	public SnmpPDU getNextPolledPdu()
	{
		SnmpPDU result = null;
		// At most one PDU is outstanding: while waiting, null is returned, and only OnResponse or
		// onSNMPTimeout clear the flag.
		if (!isWaitingForResponse)
		{
			result = initialPduToRequest.getPDU();
			isWaitingForResponse = true;
		}
		return result;
	}

	@Override
	public void OnResponse(SnmpPDU pdu)
	{
		if (dataServer != null)
		{
			dataServer.getPacketsCounter--;
			if (dataServer.getPacketsCounter < 0)
				dataServer.getPacketsCounter = 0;
		}

		// A null response skips client notification but still releases the waiting flag below.
		if (pdu != null)
		{
			if (goodPDU(pdu))
				updateClients(pdu);
			else
				onSNMPError(pdu);
		}

		if (interval == 0)
			needsFuturePolling = false;

		isWaitingForResponse = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int GetPriority()
	{
		return priority;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getInterval()
	{
		return interval;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte getRequestCommand()
	{
		return -96; // GET request PDU type
	}

	@Override
	public boolean needsCurrentPoll(int seconds)
	{
		boolean result = false;
		if (needsFuturePolling())
		{
			if (!(isWaitingForResponse)) // if not waiting for response for him
											// and has future
			{
				if (interval == 0) // then, if has future, then its the first
									// time , so needs current
				{
					result = true;
				}
				else
				{
					timeLeft -= seconds;
					if (timeLeft <= 0)
					{
						result = true;
						// Realigns to the interval after an overshoot. With interval 10, timeLeft
						// 2 and seconds 15, timeLeft becomes -13 and is reset to 10 - 13 % 10 = 7.
						timeLeft = interval - (-timeLeft) % interval;
					}
				} // end else interval = 0 (if interval ==0)
			} // end if !waitingForReportion
		} // end if needs future Polling
		return result;
	}

	@Override
	public boolean needsFuturePolling()
	{
		return needsFuturePolling;
	}

	protected void init(DataModel dataModel, String IP, int port, String community, int timeout, int retries,
			int interval, int reqId, String oids[])
	{

		clients.add(new DataModelClient(dataModel, reqId, IP, port));
		this.interval = interval;
		timeLeft = 0;
		priority = 1;
		// getRequestCommand is virtual, so TableRequestImpl's GET-NEXT override builds its PDU
		// through this same init.
		initialPduToRequest = new PduWrapper(IP, port, community, timeout, retries, oids, getRequestCommand());
		needsFuturePolling = true;
		isWaitingForResponse = false;
	}

	protected void updateClients(SnmpPDU pdu)
	{
		Iterator<DataModelClient> iter = clients.iterator();
		while (iter.hasNext())
		{
			DataModelClient dataModelClient = iter.next();
			DataModel client = dataModelClient.getDataModel();
			if (client != null)
			{
				int reqId = dataModelClient.getReqId();

				// Each client gets a fresh copy of the bindings, so one client changing its vector
				// leaves the others untouched.
				Vector<SnmpVarBind> variableBindings = new Vector<SnmpVarBind>(
						WsUtils.generifyList(pdu.getVariableBindings(), SnmpVarBind.class));
				client.onUpdateScalar(((UDPProtocolOptions) pdu.getProtocolOptions())
						.getRemoteHost(), variableBindings, reqId);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSNMPTimeout()
	{
		if (dataServer != null)
		{
			dataServer.getPacketsCounter--;
			if (dataServer.getPacketsCounter < 0)
				dataServer.getPacketsCounter = 0;
		}
		if (interval == 0)
			needsFuturePolling = false;

		isWaitingForResponse = false;

		// With no response available, the host is taken from the request's own PDU.
		String host = ((UDPProtocolOptions) initialPduToRequest.getPDU().getProtocolOptions()).getRemoteHost();

		Iterator<DataModelClient> iter = clients.iterator();
		while (iter.hasNext())
		{
			DataModelClient dataModelClient = iter.next();
			DataModel client = dataModelClient.getDataModel();
			if (client != null)
			{
				int reqId = dataModelClient.getReqId();
				client.onSNMPTimeout(host, reqId);
			}
		}
	}

	protected void onSNMPError(SnmpPDU pdu)
	{
		Iterator<DataModelClient> iter = clients.iterator();
		while (iter.hasNext())
		{
			DataModelClient dataModelClient = iter.next();
			DataModel client = dataModelClient.getDataModel();
			if (client != null)
			{
				int reqId = dataModelClient.getReqId();
				client.onSNMPError(((UDPProtocolOptions) pdu.getProtocolOptions()).getRemoteHost(), pdu.getErrstat(),
						reqId, new Vector<SnmpVarBind>(WsUtils.generifyList(pdu.getVariableBindings(), SnmpVarBind.class)));
			}
		}
	}

	protected boolean goodPDU(SnmpPDU pdu)
	{
		boolean result = false;
		if (pdu != null)
		{
			// Error status 0 means success; any other value routes the PDU to onSNMPError.
			if (pdu.getErrstat() == 0)
				result = true;
		}
		return result;
	}

}
