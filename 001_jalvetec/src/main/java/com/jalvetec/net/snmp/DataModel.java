package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.Vector;

/**
 * Receiver of the results of the requests a caller hands to a {@link DataServer}. Calls come on the SNMP session's
 * thread, one at a time.
 */
public interface DataModel
{
	/** Response to a scalar GET (or SET) request. */
	public void onUpdateScalar(String IP, Vector<SnmpVarBind> varBinds, int requestID);

	/** Rows of a table walk, one inner Vector per row. */
	public void onUpdateTable(String IP, Vector<Vector<SnmpVarBind>> varBinds, int requestID);

	/** Response with a non-zero error status. */
	public void onSNMPError(String IP, int errorNumber, int requestID, Vector<SnmpVarBind> varBinds);

	/** No response after all retries. */
	public void onSNMPTimeout(String IP, int requestID);

	/** A trap received on the data server's trap port. */
	public void onTrap(Vector<SnmpVarBind> varBinds, String community, String IP);
}
