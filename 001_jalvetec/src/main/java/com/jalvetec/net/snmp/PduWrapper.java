package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;

import java.util.Arrays;
import java.util.List;

/**
 * A request PDU (SNMPv1, as AdventNet sessions send by default) with the agent's address, community, timeout (ms)
 * and retries. The same PDU may be sent again; each send gets a fresh request id.
 */
public class PduWrapper
{
	String IP;
	int port;
	String community;
	String oids[];
	byte command;
	SnmpPDU pdu;

	/** A request for oids with null values. */
	public PduWrapper(String IP, int port, String community, int timeout, int retries, String oids[], byte command)
	{
		init(IP, port, community, timeout, retries, oids, command);
		for (int i = 0; i < oids.length; i++)
		{
			pdu.addVariableBinding(new SnmpVarBind(new SnmpOID(oids[i]), null));
		}
	}

	/** The next request after response, for the OIDs it carries, to the same agent port, timeout and retries. */
	public PduWrapper(String remoteHost, String community, SnmpPDU response, byte command)
	{
		this(remoteHost, ((UDPProtocolOptions) response.getProtocolOptions()).getRemotePort(), community,
				response.getTimeout(), response.getRetries(), oidsOf(response.getVariableBindings()), command);
	}

	/** A SET request carrying the values of varBinds. */
	public PduWrapper(String IP, int port, String community, int timeout, int retries, SnmpVarBind varBinds[])
	{
		init(IP, port, community, timeout, retries, oidsOf(Arrays.asList(varBinds)), (byte) -93);
		for (int i = 0; i < varBinds.length; i++)
		{
			pdu.addVariableBinding(varBinds[i]);
		}
	}

	private void init(String IP, int port, String community, int timeout, int retries, String oids[], byte command)
	{
		this.IP = IP;
		this.port = port;
		this.community = community;
		this.oids = oids;
		this.command = command;
		pdu = new SnmpPDU();
		UDPProtocolOptions options = new UDPProtocolOptions(IP);
		options.setRemotePort(port);
		pdu.setProtocolOptions(options);
		pdu.setCommunity(community);
		pdu.setVersion(0);
		pdu.setCommand(command);
		pdu.setTimeout(timeout);
		pdu.setRetries(retries);
	}

	private static String[] oidsOf(List<SnmpVarBind> varBinds)
	{
		String oids[] = new String[varBinds.size()];
		for (int i = 0; i < oids.length; i++)
		{
			oids[i] = varBinds.get(i).getObjectID().toString();
		}
		return oids;
	}

	public SnmpPDU getPDU()
	{
		return pdu;
	}

	void setCommunity(String community)
	{
		this.community = community;
		pdu.setCommunity(community);
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof PduWrapper)
		{
			PduWrapper other = (PduWrapper) obj;
			result = IP.equals(other.IP) && port == other.port && community.equals(other.community)
					&& Arrays.equals(oids, other.oids) && command == other.command;
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		return IP.hashCode() * 31 + port + Arrays.hashCode(oids) + command;
	}
}
