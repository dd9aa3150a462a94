/*
 * Runs a small SNMP agent inside the test JVM on a loopback UDP port and answers requests from an
 * OID-sorted map. The constructor binds the transport, registers this object as the only command
 * responder and starts listening, so the agent is live as soon as it is built. Tests fill the map
 * with put before sending requests. processPdu reads that map and, on SET, also writes to it, so
 * the map is shared between the test thread and the SNMP listener thread. sendTrap pushes traps
 * from the same Snmp session, and close stops it.
 */
package com.jalvetec.net.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Test stand-in for an SNMPv1 device on 127.0.0.1: answers GET, GETNEXT and SET from a small MIB, keeps quiet for a
 * wrong community, answers a missing OID with noSuchName, and sends traps.
 */
class DeviceStandIn implements CommandResponder
{
	/**
	 * Sorted by OID so GETNEXT can take the next key in SNMP order; for example, with
	 * 1.3.6.1.2.1.1.1.0 and 1.3.6.1.2.1.1.5.0 stored, a GETNEXT on the first returns the second.
	 */
	final TreeMap<OID, Variable> mib = new TreeMap<OID, Variable>();
	final Snmp snmp;
	final int port;
	/**
	 * Compared with the request's security name, which for v1 and v2c carries the community bytes;
	 * change it to make the agent ignore requests.
	 */
	String community = "public";

	DeviceStandIn(int port) throws IOException
	{
		// The real port is read back from the bound transport after listen, so a caller can pass 0
		// and let the system pick a free port.
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(
				new UdpAddress(InetAddress.getByName("127.0.0.1"), port));
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		// Both v1 and v2c processing models are added so messages of either version are decoded
		// and reach processPdu.
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		snmp = new Snmp(dispatcher, transport);
		// Registered before listen so the first datagram already finds a responder.
		snmp.addCommandResponder(this);
		snmp.listen();
		this.port = transport.getListenAddress().getPort();
	}

	/**
	 * Returns this so calls can be chained; a second put on the same OID replaces the earlier
	 * value.
	 */
	DeviceStandIn put(String oid, Variable value)
	{
		mib.put(new OID(oid), value);
		return this;
	}

	@Override
	public synchronized void processPdu(CommandResponderEvent event)
	{
		PDU request = event.getPDU();
		// A wrong community or a trap returns without marking the event processed and without a
		// reply, so the sender only sees a timeout.
		if (!community.equals(new String(event.getSecurityName())) || request.getType() == PDU.TRAP)
			return;
		event.setProcessed(true);
		// Cloning keeps the request ID and the bindings, so only the type and the values need
		// changing for a matching reply.
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		for (int i = 0; i < response.size(); i++)
		{
			VariableBinding vb = response.get(i);
			// SET stores each binding as sent and echoes it back unchanged.
			if (request.getType() == PDU.SET)
			{
				mib.put(vb.getOid(), vb.getVariable());
				continue;
			}
			// GETNEXT takes the strictly greater key; GET takes a key only if it is present, where
			// ceilingEntry then returns that same key; anything else is null.
			Map.Entry<OID, Variable> entry = request.getType() == PDU.GETNEXT ? mib.higherEntry(vb.getOid())
					: mib.containsKey(vb.getOid()) ? mib.ceilingEntry(vb.getOid()) : null;
			if (entry == null)
			{
				// Error index is 1-based, so a miss on the first binding gives index 1; the loop
				// stops there and later bindings keep the request's values.
				response.setErrorStatus(PDU.noSuchName);
				response.setErrorIndex(i + 1);
				break;
			}
			vb.setOid(entry.getKey());
			vb.setVariable(entry.getValue());
		}
		try
		{
			// The reply reuses the request's model, security data and state reference so the
			// dispatcher can pair it with the original message.
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
					event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
					event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
		}
		catch (Exception e)
		{
			// Wrapped because processPdu cannot throw checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	void sendTrap(PDU trap, int version, int trapPort) throws IOException
	{
		// The trap community is always public, whatever the community field holds.
		CommunityTarget target = new CommunityTarget(new UdpAddress(InetAddress.getByName("127.0.0.1"), trapPort),
				new OctetString("public"));
		// The version constant is passed straight to the target and decides how the trap is
		// encoded.
		target.setVersion(version);
		snmp.send(trap, target);
	}

	void close() throws IOException
	{
		snmp.close();
	}
}
