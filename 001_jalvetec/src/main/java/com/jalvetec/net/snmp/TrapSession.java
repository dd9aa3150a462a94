/*
 * Sets up an SNMP session bound to a local UDP port for incoming traps, and registers one client
 * with it; the port is either the API's standard trap port or one the caller gives.
 */
package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpClient;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;

class TrapSession extends SnmpSession
{
	public TrapSession(SnmpAPI snmpApi, SnmpClient client)
	{
		super(snmpApi);
		UDPProtocolOptions opt = new UDPProtocolOptions();
		// Sets the local port, where the session listens.
		opt.setLocalPort(snmpApi.SNMP_TRAP_PORT);
		setProtocolOptions(opt);
		addSnmpClient(client);
	}

	/**
	 * Same setup, but the caller picks the local port.
	 */
	public TrapSession(SnmpAPI snmpApi, SnmpClient client, int trapReceivePort) {
		 super(snmpApi);
		 UDPProtocolOptions opt = new UDPProtocolOptions();
		 opt.setLocalPort(trapReceivePort);
		 setProtocolOptions(opt);
		 addSnmpClient(client);
	}
}
