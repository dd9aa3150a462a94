// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.snmp2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

/**
 * An SNMP message: what to send (addressing in {@link UDPProtocolOptions}, community, version, command, timeout,
 * retries, request id, variable bindings), or what was received (the same, plus error status and index, and the v1
 * trap fields).
 * <p>
 * Version numbers are the wire numbers: 0 = SNMPv1, 1 = SNMPv2c. Command bytes are the PDU tags, equal to SNMP4J's
 * {@code PDU} type constants: GET -96, GETNEXT -95, RESPONSE -94, SET -93, v1 TRAP -92, GETBULK -91, INFORM -90,
 * SNMPv2-TRAP -89.
 */
public class SnmpPDU {

	static final int DEFAULT_TIMEOUT = 5000;

	private UDPProtocolOptions protocolOptions;
	private byte command = (byte) PDU.GET;
	private String community = "public";
	private int version = SnmpConstants.version1;
	private int timeout;
	private int retries;
	private int requestID;
	private int errstat;
	private int errindex;
	private int specificType;
	private long upTime;
	private final Vector<SnmpVarBind> variableBindings = new Vector<SnmpVarBind>();

	public SnmpPDU() {
	}

	/** On a PDU to send: the agent's host and port. On a received PDU: the sender's. */
	public void setProtocolOptions(UDPProtocolOptions protocolOptions) {
		this.protocolOptions = protocolOptions;
	}

	public UDPProtocolOptions getProtocolOptions() {
		return protocolOptions;
	}

	/** The PDU tag, e.g. -96 for GET (see the class comment). */
	public void setCommand(byte command) {
		this.command = command;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public String getCommunity() {
		return community;
	}

	/** 0 = SNMPv1, 1 = SNMPv2c. */
	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	/** Time to wait for the response to each try, in milliseconds; 0 or less means 5000. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	/** Number of resends after the first try times out. */
	public void setRetries(int retries) {
		this.retries = retries;
	}

	public int getRetries() {
		return retries;
	}

	public int getRequestID() {
		return requestID;
	}

	public void addVariableBinding(SnmpVarBind varBind) {
		variableBindings.addElement(varBind);
	}

	/** Adds {@code oid} with a NULL value, as GET, GETNEXT and GETBULK requests carry. */
	public void addNull(SnmpOID oid) {
		variableBindings.addElement(new SnmpVarBind(oid, null));
	}

	/** The live list of {@link SnmpVarBind}s, in PDU order. */
	public Vector<SnmpVarBind> getVariableBindings() {
		return variableBindings;
	}

	/** The OID of varbind {@code index} (0-based), or null if there is none. */
	public SnmpOID getObjectID(int index) {
		if (index < 0 || index >= variableBindings.size()) {
			return null;
		}
		SnmpVarBind vb = variableBindings.elementAt(index);
		return vb == null ? null : vb.getObjectID();
	}

	/** Error status of a received response; 0 = noError. */
	public int getErrstat() {
		return errstat;
	}

	/** Error index of a received response, 1-based; 0 = none. */
	public int getErrindex() {
		return errindex;
	}

	/** Specific trap type of a received SNMPv1 trap. */
	public int getSpecificType() {
		return specificType;
	}

	/** Time stamp (sysUpTime, hundredths of a second) of a received SNMPv1 trap. */
	public long getUpTime() {
		return upTime;
	}

	/** The effective timeout of a send in milliseconds. */
	int effectiveTimeout() {
		return timeout > 0 ? timeout : DEFAULT_TIMEOUT;
	}

	/** Builds the SNMP4J PDU to send (request id left 0 unless the PDU was received with one). */
	PDU toPdu4j() throws SnmpException {
		PDU pdu;
		if (version == SnmpConstants.version1) {
			pdu = new PDUv1();
		}
		else if (version == SnmpConstants.version2c) {
			pdu = new PDU();
		}
		else {
			throw new SnmpException("Unsupported SNMP version " + version + " (0 = v1 and 1 = v2c are supported)");
		}
		pdu.setType(command);
		pdu.setRequestID(new Integer32(requestID));
		synchronized (variableBindings) {
			for (SnmpVarBind vb : variableBindings) {
				if (vb == null) {
					throw new SnmpException("Null variable binding");
				}
				pdu.add(vb.toVariableBinding());
			}
		}
		return pdu;
	}

	/** Builds the SNMP4J target from this PDU's options, falling back to {@code defaults} for a missing host. */
	CommunityTarget toTarget(UDPProtocolOptions defaults) throws SnmpException {
		UDPProtocolOptions options = protocolOptions;
		String host = options == null ? null : options.getRemoteHost();
		int port = options == null ? 161 : options.getRemotePort();
		if ((host == null || host.isEmpty()) && defaults != null && defaults.getRemoteHost() != null) {
			host = defaults.getRemoteHost();
			port = defaults.getRemotePort();
		}
		if (host == null || host.isEmpty()) {
			throw new SnmpException("No remote host given for the PDU");
		}
		if (port <= 0 || port > 65535) {
			throw new SnmpException("Invalid remote port " + port);
		}
		InetAddress address;
		try {
			address = InetAddress.getByName(host.trim());
		}
		catch (UnknownHostException | SecurityException e) {
			throw new SnmpException("Unknown host " + host, e);
		}
		CommunityTarget target = new CommunityTarget();
		target.setAddress(new UdpAddress(address, port));
		target.setCommunity(new OctetString(toBytes(community)));
		target.setVersion(version);
		target.setTimeout(effectiveTimeout());
		target.setRetries(Math.max(0, retries));
		return target;
	}

	/**
	 * Builds a received PDU. For a response, {@code timeout} and {@code retries} are those of the request it answers,
	 * so the response can serve as the template of the next request; 0 otherwise.
	 */
	static SnmpPDU fromPdu4j(PDU pdu, int version, byte[] community, UdpAddress peer, int localPort, int timeout,
			int retries) {
		SnmpPDU result = new SnmpPDU();
		result.command = (byte) pdu.getType();
		result.version = version;
		result.community = community == null ? null : new String(community, StandardCharsets.ISO_8859_1);
		result.requestID = pdu.getRequestID() == null ? 0 : pdu.getRequestID().getValue();
		result.errstat = pdu.getErrorStatus();
		result.errindex = pdu.getErrorIndex();
		if (pdu instanceof PDUv1 && pdu.getType() == PDU.V1TRAP) {
			PDUv1 v1 = (PDUv1) pdu;
			result.specificType = v1.getSpecificTrap();
			result.upTime = v1.getTimestamp();
		}
		for (VariableBinding vb : pdu.getVariableBindings()) {
			result.variableBindings.addElement(SnmpVarBind.fromVariableBinding(vb));
		}
		UDPProtocolOptions options = new UDPProtocolOptions();
		if (peer != null) {
			options.setRemoteHost(peer.getInetAddress().getHostAddress());
			options.setRemotePort(peer.getPort());
		}
		options.setLocalPort(localPort);
		result.protocolOptions = options;
		result.timeout = timeout;
		result.retries = retries;
		return result;
	}

	static byte[] toBytes(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Override
	public String toString() {
		return "SnmpPDU[command=" + command + ", version=" + version + ", requestID=" + requestID + ", errstat="
				+ errstat + ", errindex=" + errindex + ", " + protocolOptions + ", " + variableBindings + "]";
	}
}
