package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpVarBind;

/**
 * SNMP polling and trap receiving for {@link DataModel}s. Intervals are in seconds (0 = poll once); IPs without a
 * port use 161.
 */
public interface DataServer
{
	public void setNewCommunity(String community);

	/**
	 * Polls the oids at each IP every interval seconds, 0 meaning once; results reach
	 * onUpdateScalar with requestId.
	 */
	public int addScalar(DataModel dataModel, String IP[], String Community[], String oids[], int requestId,
			int interval);

	/**
	 * Same as above, with a port per IP instead of 161.
	 */
	public int addScalar(DataModel dataModel, String IP[], int port[], String Community[], String oids[],
			int requestId, int interval);

	/** Returns -1 if nothing was polled for one of the IPs with this data model and request id. */
	public int deleteScalar(DataModel dataModel, String IP[], int requestId);

	/**
	 * Walks the tables under oids; rows reach the data model's onUpdateTable.
	 */
	public int addTable(DataModel dataModel, String IP[], String Community[], String oids[], int requestId,
			int interval, int maxRows, int startRowIdx, int updateSize, int priority);

	public int addTable(DataModel dataModel, String IP[], int port[], String Community[], String oids[],
			int requestId, int interval, int maxRows, int startRowIdx, int updateSize, int priority);

	public int setScalar(DataModel dataModel, String IP[], String Community[], SnmpVarBind varBinds[], int requestId);

	/**
	 * Traps from these IPs go to the data model's onTrap.
	 */
	public int receiveTrap(DataModel dataModel, String IP[]);

	public int stopTrap(DataModel dataModel, String IP[]);

	public void clearAll();

	/** Returns 0 if the agent at IP answers a GET of oid with this community. */
	public int checkCommunity(String IP, String community, String oid);

	public void destroy();
}
