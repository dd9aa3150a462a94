// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.snmp2;

/**
 * UDP addressing. On a session: the local port to bind (0 = ephemeral), and a default remote host/port for PDUs that
 * have none. On a PDU to send: the agent's host and port (default 161). On a received PDU: the sender's dotted IP and
 * port, and the local port it came in on.
 */
public class UDPProtocolOptions {

	private String remoteHost;
	private int remotePort = 161;
	private int localPort;

	public UDPProtocolOptions() {
	}

	public UDPProtocolOptions(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public UDPProtocolOptions(String remoteHost, int remotePort) {
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	@Override
	public String toString() {
		return "UDP " + remoteHost + ":" + remotePort + " local port " + localPort;
	}
}
