/*
 * Walks an SNMP table on one device with repeated GET-NEXT requests, one row per response, and
 * delivers the collected rows to the merged clients in batches. Each good response either ends the
 * walk, as decided by lastPdu, or is stored and used to build the next GET-NEXT from its returned
 * OIDs. Rows are flushed to clients every updateSize rows, when maxRows is reached, at the end of
 * the walk, on an error response, and when the next interval starts. pollIsEnabled keeps
 * needsCurrentPoll answering true between interval ticks until the walk ends, while the
 * one-outstanding-PDU rule and the client list come from RequestImpl.
 */
package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.jalvetec.util.WsUtils;

import java.util.Iterator;
import java.util.Vector;

class TableRequestImpl extends RequestImpl
{

	/**
	 * One inner vector per received row, in arrival order; emptied on every flush and on timeout.
	 */
	protected Vector<Vector<SnmpVarBind>> responseVarbinds = new Vector<Vector<SnmpVarBind>>();
	int maxRows;
	int clientUpdateSize;
	int currentRowsCount;
	int currentClientUpdateCounter;
	SnmpPDU nextPduToRequst;
	int numberOfOidsInPdu = 0;
	/**
	 * Prefix that returned OIDs are checked against to detect that GET-NEXT has left the table; it
	 * is stored without the start-row suffix.
	 */
	String firstColumnBaseOid = null;
	boolean pollIsEnabled = false;
	/**
	 * Shadows the base-class field, which the protected constructor leaves null; onSNMPTimeout
	 * copies it up so the base handler can decrement the shared counter.
	 */
	DataServerImpl dataServer;

	public TableRequestImpl(DataServerImpl dataServer, DataModel dataModel, String IP, int port, String community,
			int interval, int reqId, String oids[], int maxRows, int startRowIdx, int updateSize, int priority)
	{
		super();
		this.dataServer = dataServer;
		numberOfOidsInPdu = oids.length;
		if (oids.length > 0)
		{
			firstColumnBaseOid = oids[0];

			// A start row below 2 begins at the column roots. For startRowIdx 5, each OID gets the
			// suffix .4, so GET-NEXT returns the instance after index 4.
			if (startRowIdx >= 2)
			{
				String newOids[] = new String[oids.length];
				String startoidSuffix = "." + (startRowIdx - 1);
				for (int i = 0; i < oids.length; i++)
				{
					newOids[i] = oids[i] + startoidSuffix;
				}
				// Timeout and retries come from the server's defaults, not from per-call
				// arguments.
				init(dataModel, IP, port, community, dataServer.timeout, dataServer.retries, interval, reqId, newOids);
			}
			else
			{
				init(dataModel, IP, port, community, dataServer.timeout, dataServer.retries, interval, reqId, oids);
			}
			currentClientUpdateCounter = 0;
			this.priority = priority;
			clientUpdateSize = updateSize;
			this.maxRows = maxRows;
			currentRowsCount = 0;
			nextPduToRequst = initialPduToRequest.getPDU();
		}
		else
		{
			needsFuturePolling = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte getRequestCommand()
	{
		return -95; // GET-NEXT request PDU type
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean mergable(Object obj)
	{
		boolean result = false;
		if (obj instanceof TableRequestImpl)
		{
			TableRequestImpl tableRequestImplObj = (TableRequestImpl) obj;
			// Besides the base match on PDU and interval, the row limit, batch size and priority
			// must all agree, since they shape how rows are batched and scheduled.
			if (tableRequestImplObj.maxRows == maxRows && tableRequestImplObj.clientUpdateSize == clientUpdateSize
					&& tableRequestImplObj.priority == priority && super.mergable(obj)) // if
																						// all
																						// these
																						// values
																						// are
																						// the
																						// same,
				result = true; // then they are mergable
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SnmpPDU getNextPolledPdu()
	{
		SnmpPDU result = null;
		if (!isWaitingForResponse)
		{
			result = nextPduToRequst;
			isWaitingForResponse = true;
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void OnResponse(SnmpPDU pdu)
	{
		dataServer.getPacketsCounter--;
		if (dataServer.getPacketsCounter < 0)
			dataServer.getPacketsCounter = 0;

		if (goodPDU(pdu))
		{
			if (lastPdu(pdu))
			{
				updateClients();
				nextPduToRequst = initialPduToRequest.getPDU();
				currentRowsCount = 0;
				currentClientUpdateCounter = 0;
				if (interval == 0)
					needsFuturePolling = false;
				pollIsEnabled = false;
			}
			else
			{
				addResponseVarbind(pdu);
				currentRowsCount++;
				currentClientUpdateCounter++;
				// Limits are tested after the row is counted. A clientUpdateSize or maxRows of 0
				// makes this test false, and in the else branch a 0 value never triggers a flush
				// or an end, so 0 means no batching or no row limit.
				if (currentClientUpdateCounter < clientUpdateSize && currentRowsCount < maxRows)
				{ // then enough to continue polling further
					// The next GET-NEXT is built from this response's returned OIDs, host and
					// community, so the walk advances by one row.
					nextPduToRequst = new PduWrapper(
							((UDPProtocolOptions) pdu.getProtocolOptions()).getRemoteHost(), pdu.getCommunity(),
							pdu, getRequestCommand()).getPDU();
				}
				else
				{ // update size or maxRows reached, update clients and continue if needed
					// With updateSize 10 and maxRows 25, rows 10 and 20 flush here by batch size,
					// and row 25 flushes by the row limit.
					if (currentClientUpdateCounter >= clientUpdateSize && clientUpdateSize > 0 || currentRowsCount >= maxRows
							&& maxRows > 0)
					{
						updateClients();
						currentClientUpdateCounter = 0;
					}
					// The row limit has been reached: the walk restarts from the initial PDU on
					// the next cycle, and a one-shot request stops.
					if (currentRowsCount >= maxRows && maxRows > 0)
					{ // we reached the end
						currentRowsCount = 0;
						nextPduToRequst = initialPduToRequest.getPDU();
						if (interval == 0)
							needsFuturePolling = false;
						pollIsEnabled = false;
					}
					else
					{ // continue with the next row
						nextPduToRequst = new PduWrapper(
								((UDPProtocolOptions) pdu.getProtocolOptions()).getRemoteHost(), pdu.getCommunity(),
								pdu, getRequestCommand()).getPDU();
					}
				}
			}
		}
		else
		{
			// An error response flushes what was gathered so far and resets the walk to its first
			// row.
			updateClients();
			nextPduToRequst = initialPduToRequest.getPDU();
			currentRowsCount = 0;
			currentClientUpdateCounter = 0;
			if (interval == 0)
				needsFuturePolling = false;
			pollIsEnabled = false;
		}
		isWaitingForResponse = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSNMPTimeout()
	{
		nextPduToRequst = initialPduToRequest.getPDU();
		currentRowsCount = 0;
		currentClientUpdateCounter = 0;
		pollIsEnabled = false;
		// Partial rows are discarded on timeout, not delivered.
		clearResponseVarbinds();
		// Copied up so super.onSNMPTimeout, which null-checks the base field, decrements the
		// shared counter and notifies the clients.
		super.dataServer = dataServer;
		super.onSNMPTimeout();
	}

	void addResponseVarbind(SnmpPDU pdu)
	{
		responseVarbinds.add(new Vector (WsUtils.generifyList(pdu.getVariableBindings(), SnmpVarBind.class)));
	}

	protected synchronized void updateClients()
	{
		Iterator<DataModelClient> iter = clients.iterator();
		
		// Cloning table is needed for the case when a notification of a client will iterate over it, then another client can change the entries, leading to exception  
		@SuppressWarnings("unchecked")
		Vector<Vector<SnmpVarBind>> table = (Vector<Vector<SnmpVarBind>>) responseVarbinds.clone();
		
		if (table != null)
		{
			while (iter.hasNext())
			{
				DataModelClient dataModelClient = iter.next();
				DataModel client = dataModelClient.getDataModel();
				if (client != null)
				{
					int reqId = dataModelClient.getReqId();
					// Rows are reported under the host of the initial PDU, not the host of the
					// last response.
					String IP = ((UDPProtocolOptions) initialPduToRequest.getPDU().getProtocolOptions())
							.getRemoteHost();
					client.onUpdateTable(IP, table, reqId);
				}
			}
		}
		// The original is cleared after delivery, while clients keep the cloned outer vector.
		clearResponseVarbinds();
	}

	/**
	 * Transposes rows into columns: with 3 OIDs and 4 rows the result holds 3 vectors of 4
	 * bindings. Each row must hold at least numberOfOidsInPdu bindings, and an empty buffer gives
	 * null.
	 */
	protected Vector<Object> getVarBindsAsTable()
	{
		Vector<Object> result = null;
		int i, j;
		Vector<?> SnmpVarBinds;
		Vector<Object> ithColumn;
		int responseVarbindsSize = responseVarbinds.size();
		if (responseVarbindsSize > 0)
		// then valid vector has elements
		{
			result = new Vector<Object>(numberOfOidsInPdu);
			for (i = 0; i < numberOfOidsInPdu; i++)
			{
				ithColumn = new Vector<Object>(responseVarbindsSize);
				for (j = 0; j < responseVarbindsSize; j++)
				{
					SnmpVarBinds = responseVarbinds.elementAt(j);
					ithColumn.addElement(SnmpVarBinds.elementAt(i));
				} // for j
				result.addElement(ithColumn);
			} // for i
		} // if number of elements > 0
		return result;
	}

	protected void clearResponseVarbinds()
	{
		responseVarbinds.clear();

	}

	protected boolean lastPdu(SnmpPDU pdu)
	{
		boolean result = false;
		// A nonzero error index is never treated as the end of the table.
		if (pdu.getErrindex() == 0)
		{
			SnmpOID firstColumnOID = pdu.getObjectID(0);
			if (firstColumnOID != null)
			{
				String firstColumnOIDAsString = firstColumnOID.toString();
				if (!firstColumnOIDAsString.startsWith(firstColumnBaseOid))
				{
					result = true;
				}
			}
			else
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean needsCurrentPoll(int seconds)
	{
		boolean result = false;
		if (needsFuturePolling())
		{
			if (!isWaitingForResponse) // if not waiting for response for him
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
						timeLeft = interval - (-timeLeft) % interval;

						// A new interval has started: pending rows are flushed and the walk
						// restarts at its first row, then pollIsEnabled keeps answering true until
						// the walk ends.
						pollIsEnabled = true;
						updateClients();
						nextPduToRequst = initialPduToRequest.getPDU();
						currentRowsCount = 0;
						currentClientUpdateCounter = 0;
					}
					else
					{
						// Between interval ticks, a walk in progress keeps asking for its next
						// row.
						if (pollIsEnabled)
							result = true;
					}
				} // end else interval = 0 (if interval ==0)
			} // end if !waitingForReportion
		} // end if needs future Polling
		return result;
	}
} // End TableRequestImpl
