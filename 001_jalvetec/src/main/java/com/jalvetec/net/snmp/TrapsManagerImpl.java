/*
 * Fans incoming SNMP traps out to registered data models. One trap session, bound to a given port
 * or left at the session's default, is opened when a model registers while it is closed, and
 * closed when the last model unregisters. The clients vector's monitor guards both the list and
 * the isOpen flag. The SNMP API calls callback for received PDUs, which passes them to
 * updateTrapClients.
 */
package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpClient;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.jalvetec.util.WsUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

public class TrapsManagerImpl implements TrapsManager, SnmpClient
{
	Vector<DataModel> clients = new Vector<DataModel>();
	boolean isOpen = false;
	TrapSession trapSession = null;
	private Logger logger = Logger.getLogger(getClass().getName());

	public TrapsManagerImpl(SnmpAPI snmpApi) {
		trapSession = new TrapSession(snmpApi, this);
	}

	// receives traps on the given port
	public TrapsManagerImpl(SnmpAPI snmpApi, int trapReceivePort) {
		 trapSession = new TrapSession(snmpApi, this, trapReceivePort);
		}

	@Override
	public void registerTrapReceive(DataModel client)
	{
		// Duplicate registrations are kept, so a model registered twice is notified twice and must
		// unregister twice before the session can close.
		synchronized (clients)
		{
			clients.addElement(client);
			if (!isOpen)
			{
				try
				{
					trapSession.open();
					isOpen = true;

				}
				catch (SnmpException e)
				{
					// session stays closed; opening is retried on the next registration
					logger.warning("Cannot receive traps: " + e.getMessage());
				}
			}
		}
	}

	@Override
	public void unregisterTrapReceive(DataModel client)
	{
		synchronized (clients)
		{
			clients.removeElement(client);
			// The session closes only when the list has become empty.
			if (isOpen && clients.size() == 0)
			{
				trapSession.close();
				isOpen = false;
			}
		}

	}

	protected void updateTrapClients(SnmpPDU pdu, Vector<SnmpVarBind> varBinds, String community, String ip)
	{
		List <DataModel> clonedClients = null;
		synchronized (clients) {
			// Clients are notified from a snapshot taken under the lock, so callbacks run without
			// holding it, and registrations made during delivery don't disturb the loop.
			clonedClients = WsUtils.generifyList((Vector)clients.clone(), DataModel.class);
		}
		Iterator <DataModel> iter = clonedClients.iterator();
		while (iter.hasNext())
		{
			DataModel client = iter.next();
			// Version 0 is SNMPv1: extended models also get the v1 uptime and specific trap type,
			// while plain models get the generic onTrap.
			if (pdu.getVersion() == 0)
			{
				int specType = pdu.getSpecificType();
				long upTime = pdu.getUpTime();

				if (client instanceof DataModelExtended)
				{

					((DataModelExtended) client).onTrapV1(upTime, specType, varBinds, community, ip);
				}
				else
				{ // use normal trap if client implements only DataModel
					client.onTrap(varBinds, community, ip);
				}
			}
			else
			{
				client.onTrap(varBinds, community, ip);
			}
		}
	}

	// methods to implement SNMPClient
	/**
	 * System interface.
	 */
	public boolean authenticate(SnmpPDU pdu, String community)
	{
		// Returns true for every PDU, so no trap is rejected by community at this step.
		return true;
	}

	/**
	 * System interface.
	 */
	public void debugPrint(String debugOutput)
	{
	}

	/**
	 * System interface.
	 */
	@Override
	public boolean callback(SnmpSession session, SnmpPDU pdu, int requestID)
	{
		boolean result = false;
		// PDUs from any other session are left unhandled, which is signalled by returning false.
		if (session == trapSession)
		{
			updateTrapClients(pdu, new Vector <SnmpVarBind> (WsUtils.generifyList(pdu.getVariableBindings(), SnmpVarBind.class)),
					pdu.getCommunity(), ((UDPProtocolOptions) pdu.getProtocolOptions()).getRemoteHost());
			result = true;
		}
		return result;
	}

	@Override
	public void destroy() {
		// The session is closed, then its thread interrupted; trapSession is nulled afterwards, so
		// the manager can't register clients again.
		if (trapSession != null) {
			trapSession.close();
			trapSession.interrupt();
		}
		clients.clear();
		trapSession = null;
		isOpen = false;
	}
}
