// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Null;
import org.snmp4j.smi.VariableBinding;

/** An OID with its value. The value may be null (sent as a NULL, as in GET requests). */
public class SnmpVarBind {

	private final SnmpOID objectID;
	private final SnmpVar variable;

	public SnmpVarBind(SnmpOID objectID, SnmpVar variable) {
		this.objectID = objectID;
		this.variable = variable;
	}

	public SnmpOID getObjectID() {
		return objectID;
	}

	/** The value, or null if none was given. Received varbinds always have a value. */
	public SnmpVar getVariable() {
		return variable;
	}

	VariableBinding toVariableBinding() throws SnmpException {
		if (objectID == null) {
			throw new SnmpException("Variable binding without OID");
		}
		return new VariableBinding(objectID.toOID(), variable == null ? Null.instance : variable.toVariable());
	}

	static SnmpVarBind fromVariableBinding(VariableBinding vb) {
		return new SnmpVarBind(new SnmpOID(vb.getOid()), SnmpVar.fromVariable(vb.getVariable()));
	}

	@Override
	public String toString() {
		return objectID + ": " + variable;
	}
}
