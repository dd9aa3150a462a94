/*
 * Operations of the SNMP request scheduler: adding, replacing and deleting polled requests,
 * changing their community, testing a community, and shutting down.
 */
package com.jalvetec.net.snmp;

public interface RequsetsManager
{
	public void setNewCommunity(String community);

	public void addRequest(Request request);

	public boolean deleteScalar(DataModel dataModel, int requestId, String IP);

	public void setRequest(Request request);

	public void removeAllRequests();

	public int checkCommunity(String IP, String community, String oid);

	public void destroy();
}
