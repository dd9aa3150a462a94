package com.jalvetec.net.snmp;

/** A data model waiting for the results of a request, with its request id and the agent polled for it. */
public class DataModelClient
{
	DataModel dataModel;
	int reqId;
	String IP;

	public DataModelClient(DataModel dataModel, int reqId, String IP, int port)
	{
		this.dataModel = dataModel;
		this.reqId = reqId;
		this.IP = IP;
	}

	public DataModel getDataModel()
	{
		return dataModel;
	}

	public int getReqId()
	{
		return reqId;
	}

	public String getIP()
	{
		return IP;
	}
}
