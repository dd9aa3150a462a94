package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVarBind;

/**
 * A one-shot SET to port 161, reported through onUpdateScalar, onSNMPError or onSNMPTimeout. It holds one of the
 * data server's set packets until it is answered or timed out.
 */
public class ScalarSetRequstImpl extends RequestImpl
{
	// RequestImpl's own dataServer stays null, so it does not release a get packet for this request
	DataServerImpl dataServer;

	public ScalarSetRequstImpl(DataServerImpl dataServer, DataModel dataModel, String IP, String community,
			int requestId, SnmpVarBind varBinds[])
	{
		super();
		this.dataServer = dataServer;
		clients.add(new DataModelClient(dataModel, requestId, IP, 161));
		interval = 0;
		timeLeft = 0;
		priority = 1;
		initialPduToRequest = new PduWrapper(IP, 161, community, dataServer.timeout, dataServer.retries, varBinds);
		needsFuturePolling = true;
		isWaitingForResponse = false;
	}

	@Override
	public byte getRequestCommand()
	{
		return -93; // SET request PDU type
	}

	@Override
	public boolean mergable(Object obj)
	{
		return false;
	}

	@Override
	public void OnResponse(SnmpPDU pdu)
	{
		releaseSetPacket();
		super.OnResponse(pdu);
	}

	@Override
	public void onSNMPTimeout()
	{
		releaseSetPacket();
		super.onSNMPTimeout();
	}

	private void releaseSetPacket()
	{
		dataServer.setPacketsCounter--;
		if (dataServer.setPacketsCounter < 0)
			dataServer.setPacketsCounter = 0;
	}
}
