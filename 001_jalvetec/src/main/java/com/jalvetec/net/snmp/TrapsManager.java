/*
 * Declares adding and removing DataModels as trap receivers, plus destroy.
 */
package com.jalvetec.net.snmp;

public interface TrapsManager
{
	public void registerTrapReceive(DataModel client);

	public void unregisterTrapReceive(DataModel client);

	public void destroy();
}
