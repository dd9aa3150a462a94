package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.Vector;

/** A {@link DataModel} that gets SNMPv1 traps with their time stamp and specific type. */
public interface DataModelExtended extends DataModel
{
	/**
	 * Gets an SNMPv1 trap with its time stamp and specific type.
	 */
	public void onTrapV1(long upTime, int specificType, Vector<SnmpVarBind> varBinds, String community, String IP);
}
