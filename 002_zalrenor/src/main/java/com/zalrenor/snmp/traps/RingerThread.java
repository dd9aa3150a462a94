/*
 * Repeatedly sends one SNMP trap with fixed variable bindings to the given addresses, sleeping
 * tickTime milliseconds between sends, until interrupted.
 */
package com.zalrenor.snmp.traps;

import com.adventnet.snmp.snmp2.SnmpVarBind;

public class RingerThread extends Thread {
	private String[] ips;
	private String trapOid;
	private SnmpVarBind[] vbArray;
	int tickTime;

	public RingerThread(String[] ips, String trapOid, SnmpVarBind[] vbArray, int tickTime) {
		this.ips = ips;
		this.trapOid = trapOid;
		this.vbArray = vbArray;
		this.tickTime = tickTime;
	}

	public void run() {
		while (true) { // runs until the thread is interrupted
			SnmpTrapUtils.getInstance().sendTrap(ips, trapOid, vbArray);
			try {
				sleep(tickTime);
			}
			catch (InterruptedException e) {
				// Leaving the loop lets run return, which ends the thread.
				break;
			}
		}
	}
}
