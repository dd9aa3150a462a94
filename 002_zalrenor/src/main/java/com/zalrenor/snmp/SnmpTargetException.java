/*
 * Reports a failed SnmpTarget request with a message built from the target's error string, naming
 * the failing OID when the error index is positive.
 */
package com.zalrenor.snmp;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;

public class SnmpTargetException extends SnmpException {
	private SnmpTarget snmpTarget;
    private String errorMessage;

	private SnmpTargetException(SnmpTarget snmpTarget) {
		this.snmpTarget = snmpTarget;
	}

	public SnmpTargetException(SnmpTarget snmpTarget, String[] oidList) {
		this(snmpTarget);
		// The error index is 1-based into the request list, so index 2 names oidList[1]; 0 means
		// no varbind is blamed.
		int i = snmpTarget.getErrorIndex();
		errorMessage = snmpTarget.getErrorString() + 
				(i > 0 ? " Error in : " + oidList[i - 1] : "");
	}
	
	public SnmpTargetException(SnmpTarget snmpTarget,
			SnmpOID[] oidList) {
		this(snmpTarget);
		int i = snmpTarget.getErrorIndex();
		errorMessage = snmpTarget.getErrorString() + 
				(i > 0 ? " Error in : " + oidList[i - 1] : "");
	}

	public SnmpTarget getSnmpTarget() {
		return snmpTarget;
	}

	@Override
	public String getMessage() {
		return errorMessage;
	}
}
