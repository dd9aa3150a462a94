package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpClient;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the requests of a {@link DataServerImpl}: a timer ticks once a second, due requests are sent in priority
 * order on one session while the data server's get (GET, GETNEXT) or set packet budget allows, and each response or
 * timeout goes back to its request. The session is opened at the first send.
 */
public class RequestsManagerImpl implements RequsetsManager, SnmpClient
{
	private static final byte SET_COMMAND = -93;

	private Logger logger = Logger.getLogger(getClass().getName());

	DataServerImpl dataServer;
	SnmpAPI api;
	SnmpSession session = null;
	int retries;
	int timeout;
	int numberOfSetPackets;
	int numberOfGetPackets;
	Vector<Request> requests = new Vector<Request>(); // in priority order
	Vector<Request> dueRequests = new Vector<Request>(); // due, held back by the packet budget
	Hashtable<Integer, Request> sentRequests = new Hashtable<Integer, Request>(); // by request id
	Timer timer;

	public RequestsManagerImpl(DataServerImpl dataServer, SnmpAPI api, int retries, int timeout,
			int numberOfSetPackets, int numberOfGetPackets)
	{
		this.dataServer = dataServer;
		this.api = api;
		this.retries = retries;
		this.timeout = timeout;
		this.numberOfSetPackets = numberOfSetPackets;
		this.numberOfGetPackets = numberOfGetPackets;
		timer = new Timer("RequestsManager", true);
		timer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					poll(1);
				}
				catch (RuntimeException e)
				{
					// a failing data model must not end the polling of the others
					logger.log(Level.WARNING, "Polling failed", e);
				}
			}
		}, 1000, 1000);
	}

	@Override
	public synchronized void setNewCommunity(String community)
	{
		for (Request request : requests)
		{
			if (request.getRequestCommand() != SET_COMMAND && request instanceof RequestImpl)
			{
				((RequestImpl) request).initialPduToRequest.setCommunity(community);
				if (request instanceof TableRequestImpl && ((TableRequestImpl) request).nextPduToRequst != null)
					((TableRequestImpl) request).nextPduToRequst.setCommunity(community);
			}
		}
	}

	@Override
	public synchronized void addRequest(Request request)
	{
		for (Request existing : requests)
		{
			if (existing.mergable(request))
			{
				existing.mergeRequest(request);
				return;
			}
		}
		insert(request);
	}

	@Override
	public synchronized void setRequest(Request request)
	{
		insert(request);
	}

	private void insert(Request request)
	{
		int i = 0;
		while (i < requests.size() && requests.elementAt(i).GetPriority() <= request.GetPriority())
			i++;
		requests.insertElementAt(request, i);
		poll(0);
	}

	@Override
	public synchronized boolean deleteScalar(DataModel dataModel, int requestId, String IP)
	{
		boolean result = false;
		for (Request request : new Vector<Request>(requests))
		{
			Iterator<DataModelClient> iter = request.getClients().iterator();
			while (iter.hasNext())
			{
				DataModelClient client = iter.next();
				if (client.getDataModel() == dataModel && client.getReqId() == requestId && IP.equals(client.getIP()))
				{
					iter.remove();
					result = true;
				}
			}
			if (request.getClients().isEmpty())
				remove(request);
		}
		return result;
	}

	/**
	 * Requests already sent stay in sentRequests without clients, so that their answers still release their packets.
	 */
	@Override
	public synchronized void removeAllRequests()
	{
		for (Request request : requests)
			request.getClients().clear();
		requests.clear();
		dueRequests.clear();
	}

	/**
	 * A GET of oid at IP:161 with community; returns 0 if answered without error, the error status if answered with
	 * one, and -1 if there is no answer.
	 */
	@Override
	public int checkCommunity(String IP, String community, String oid)
	{
		int result = -1;
		try
		{
			SnmpPDU pdu = new PduWrapper(IP, 161, community, timeout, retries, new String[] { oid }, (byte) -96)
					.getPDU();
			SnmpPDU response = openSession().syncSend(pdu);
			if (response != null)
				result = response.getErrstat();
		}
		catch (SnmpException e)
		{
			logger.warning("Community check on " + IP + " failed: " + e.getMessage());
		}
		return result;
	}

	@Override
	public synchronized void destroy()
	{
		timer.cancel();
		removeAllRequests();
		sentRequests.clear();
		if (session != null)
		{
			session.close();
			session = null;
		}
	}

	/** Marks requests due after seconds have passed and sends those the packet budget allows. */
	synchronized void poll(int seconds)
	{
		for (Request request : new Vector<Request>(requests))
		{
			if (!dueRequests.contains(request) && request.needsCurrentPoll(seconds))
				dueRequests.add(request);
		}
		for (Request request : new Vector<Request>(dueRequests))
		{
			boolean isSet = request.getRequestCommand() == SET_COMMAND;
			if (isSet ? dataServer.setPacketsCounter >= numberOfSetPackets
					: dataServer.getPacketsCounter >= numberOfGetPackets)
				continue;
			dueRequests.remove(request);
			if (!requests.contains(request))
				continue;
			SnmpPDU pdu = request.getNextPolledPdu();
			if (pdu != null)
				send(request, pdu, isSet);
		}
	}

	private void send(Request request, SnmpPDU pdu, boolean isSet)
	{
		if (isSet)
			dataServer.setPacketsCounter++;
		else
			dataServer.getPacketsCounter++;
		try
		{
			sentRequests.put(Integer.valueOf(openSession().send(pdu)), request);
		}
		catch (SnmpException e)
		{
			logger.warning("Sending to " + pdu.getProtocolOptions().getRemoteHost() + " failed: " + e.getMessage());
			request.onSNMPTimeout(); // releases the packet
			if (!request.needsFuturePolling())
				remove(request);
		}
	}

	private synchronized SnmpSession openSession() throws SnmpException
	{
		if (session == null)
		{
			SnmpSession newSession = new SnmpSession(api);
			newSession.addSnmpClient(this);
			newSession.open();
			session = newSession;
		}
		return session;
	}

	private void remove(Request request)
	{
		requests.remove(request);
		dueRequests.remove(request);
	}

	// methods to implement SnmpClient

	@Override
	public synchronized boolean callback(SnmpSession session, SnmpPDU pdu, int requestID)
	{
		Request request = sentRequests.remove(Integer.valueOf(requestID));
		if (request == null)
			return false;
		if (pdu == null)
			request.onSNMPTimeout();
		else
			request.OnResponse(pdu);
		if (!request.needsFuturePolling())
			remove(request);
		poll(0); // a table walk goes on with its next row at once
		return true;
	}

	@Override
	public boolean authenticate(SnmpPDU pdu, String community)
	{
		return true;
	}
}
