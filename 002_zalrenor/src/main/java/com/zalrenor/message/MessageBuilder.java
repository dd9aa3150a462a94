/*
 * Builds the XML-style text that answers each request type (ICMP, SNMP and combined discovery,
 * SNMP get, table get and set, agent-change notices, and queued traps) and returns it in a
 * StringBuilder. Each public builder except buildTrapTag wraps its body in
 * openResponse/closeResponse and writes a MessageType tag first. Most builders then write a
 * RequestId. Every SNMP varbind, whether from the AdventNet or the SNMP4J library, goes through
 * addVarbindArray, addVarbind, getVarbindType and getVarbindValue. That path fixes one shared
 * format for OID, type and value. Indentation is counted in levels by appendSpace and passed down
 * as spaceCount, so nested sections line up one level below their parent.
 */
package com.zalrenor.message;

import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpIpAddress;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpTimeticks;
import com.adventnet.snmp.snmp2.SnmpUnsignedInt;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.zalrenor.KeysConstants;
import com.zalrenor.snmp.SnmpGetSet;
import com.jalvetec.util.WsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Holds no state beyond constants, and every builder fills a StringBuilder of its own, so one
 * shared instance can serve calls from several threads.
 */
public class MessageBuilder {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MessageBuilder instance = null;
	/**
	 * The platform line separator, so the output uses "\r\n" on Windows hosts and "\n" on Unix
	 * hosts.
	 */
	private static final String NEW_LINE = System.getProperty("line.separator");
	/**
	 * One indentation level of three spaces; appendSpace repeats it.
	 */
	private static final String TAB_SPACE = "   ";

	private MessageBuilder() {
	}

	/**
	 * Synchronized so that two threads making the first call at once cannot both see null and
	 * create two instances.
	 */
	public static synchronized MessageBuilder getInstance() {
		if (instance == null) {
			instance = new MessageBuilder();
		}
		return instance;
	}

	/**
	 * Writes one IP tag per list entry, in list order, after a ListSize equal to ipList.size(); an
	 * empty list gives ListSize 0 and no IP tags.
	 */
	public StringBuilder buildIcmpDiscoveryResponse(List<String> ipList, int requestId) {
		StringBuilder sb = new StringBuilder();
		openResponse(sb);
		sb.append(TAB_SPACE);
		sb.append("<MessageType>");
		sb.append(MessageType.ICMP_DISCOVERY.name());
		sb.append("</MessageType>");
		sb.append(NEW_LINE);
		sb.append(TAB_SPACE);
		// addRequestId writes no indentation of its own, so the TAB_SPACE just before it supplies
		// the single level.
		addRequestId(sb, requestId);
		sb.append(TAB_SPACE);
		sb.append("<IpList>");
		sb.append(NEW_LINE);
		appendSpace(sb, 2);
		sb.append("<ListSize>");
		sb.append(ipList.size());
		sb.append("</ListSize>");
		sb.append(NEW_LINE);
		for (String ip : ipList) {
			appendSpace(sb, 2);
			sb.append("<IP>");
			sb.append(ip);
			sb.append("</IP>");
			sb.append(NEW_LINE);
		}
		// Together with the separator after the last IP, this leaves a blank line before the
		// closing IpList tag.
		sb.append(NEW_LINE);
		sb.append(TAB_SPACE);
		sb.append("</IpList>");
		closeResponse(sb);
		return sb;
	}

	/**
	 * Writes one IP_VarBindList per map key, holding the IP and that host's varbinds;
	 * isFullDiscovery changes only the MessageType text.
	 */
	public StringBuilder buildSnmpDiscoveryResponse(Map<String, SnmpVarBind[]> snmpDiscoveryMap, int requestId, boolean isFullDiscovery) {
		StringBuilder sb = new StringBuilder();
		// The keys are copied once so that ListSize and the loop see the same set and order, which
		// is the map's key iteration order.
		List<String> ipList = new ArrayList<String>(snmpDiscoveryMap.keySet());
		openResponse(sb);
		sb.append(TAB_SPACE);
		sb.append("<MessageType>");
		sb.append(isFullDiscovery ? MessageType.FULL_SNMP_DISCOVERY.name() : MessageType.SNMP_DISCOVERY.name());
		sb.append("</MessageType>");
		sb.append(NEW_LINE);
		sb.append(TAB_SPACE);
		addRequestId(sb, requestId);
		sb.append(TAB_SPACE);
		sb.append("<IpList>");
		sb.append(NEW_LINE);
		appendSpace(sb, 2);
		sb.append("<ListSize>");
		sb.append(ipList.size());
		sb.append("</ListSize>");
		sb.append(NEW_LINE);
		for (String ip : ipList) {
			appendSpace(sb, 2);
			sb.append("<IP_VarBindList>");
			sb.append(NEW_LINE);
			appendSpace(sb, 3);
			sb.append("<IP>");
			sb.append(ip);
			sb.append("</IP>");
			sb.append(NEW_LINE);
			// A key mapped to null still yields a VarBindList with ListSize 0, because
			// addVarbindArray treats a null array as empty.
			addVarbindArray(sb, snmpDiscoveryMap.get(ip), 3);
			appendSpace(sb, 2);
			sb.append("</IP_VarBindList>");
			sb.append(NEW_LINE);
		}
		sb.append(NEW_LINE);
		sb.append(TAB_SPACE);
		sb.append("</IpList>");
		closeResponse(sb);
		return sb;
	}

	/**
	 * Sorts the discovered hosts into ICMP-only, SNMP and switch groups, then writes the three
	 * sections in that fixed order at indent level 1. A section with no hosts still appears, with
	 * ListSize 0.
	 */
	public StringBuilder buildPranaDiscoveryResponse(Map<String, Object> pranaDiscoveryMap, int requestId) {
		StringBuilder sb = new StringBuilder();
		List<String> icmpIpsList = new ArrayList<String>();
		List<String> snmpIpsList = new ArrayList<String>();
		List<String> switchDataIpsList = new ArrayList<String>();
		// A host whose map marks it as both SNMP and switch is listed in both sections.
		fillPranaLists(icmpIpsList, snmpIpsList, switchDataIpsList, pranaDiscoveryMap);
		openResponse(sb);
		sb.append(TAB_SPACE);
		sb.append("<MessageType>");
		sb.append(MessageType.ZALRENOR_DISCOVERY);
		sb.append("</MessageType>");
		sb.append(NEW_LINE);
		sb.append(TAB_SPACE);
		addRequestId(sb, requestId);
		addPranaIcmpList(sb, icmpIpsList, pranaDiscoveryMap, 1);
		addPranaSnmpList(sb, snmpIpsList, pranaDiscoveryMap, 1);
		addPranaSwitchList(sb, switchDataIpsList, pranaDiscoveryMap, 1);
		closeResponse(sb);
		return sb;
	}

	/**
	 * A flat get result: IsTable false, the error code written as given, and the varbinds at
	 * indent level 2.
	 */
	public StringBuilder buildSnmpGetResponse(String ip, SnmpVarBind[] varBinds, int errorCode, int requestId) {
		StringBuilder sb = new StringBuilder();
		openResponse(sb);
		sb.append(TAB_SPACE);
		sb.append("<MessageType>");
		sb.append(MessageType.SNMP_GET);
		sb.append("</MessageType>");
		sb.append(NEW_LINE);
		sb.append(TAB_SPACE);
		addRequestId(sb, requestId);
		sb.append(TAB_SPACE);
		sb.append("<IP>");
		sb.append(ip);
		sb.append("</IP>");
		sb.append(NEW_LINE);
		sb.append(TAB_SPACE);
		sb.append("<IsTable>");
		sb.append(false);
		sb.append("</IsTable>");
		sb.append(NEW_LINE);
		sb.append(TAB_SPACE);
		sb.append("<SnmpErrorCode>");
		sb.append(errorCode);
		sb.append("</SnmpErrorCode>");
		sb.append(NEW_LINE);
		addVarbindArray(sb, varBinds, 2);
		closeResponse(sb);
		return sb;
	}

	/**
	 * Same layout as buildSnmpGetResponse but with IsTable true, and each table row nested as its
	 * own VarBindList; MessageType stays SNMP_GET.
	 */
	public StringBuilder buildSnmpTableGetResponse(String ip, SnmpVarBind[][] varBinds, int errorCode, int requestId) {
		StringBuilder sb = new StringBuilder();
		openResponse(sb);
		sb.append(TAB_SPACE);
		sb.append("<MessageType>");
		sb.append(MessageType.SNMP_GET);
		sb.append("</MessageType>");
		sb.append(NEW_LINE);
		sb.append(TAB_SPACE);
		addRequestId(sb, requestId);
		sb.append(TAB_SPACE);
		sb.append("<IP>");
		sb.append(ip);
		sb.append("</IP>");
		sb.append(NEW_LINE);
		sb.append(TAB_SPACE);
		sb.append("<IsTable>");
		sb.append(true);
		sb.append("</IsTable>");
		sb.append(NEW_LINE);
		sb.append(TAB_SPACE);
		sb.append("<SnmpErrorCode>");
		sb.append(errorCode);
		sb.append("</SnmpErrorCode>");
		sb.append(NEW_LINE);
		addVarbindTableArray(sb, varBinds, 2);
		closeResponse(sb);
		return sb;
	}

	/**
	 * Carries only the target IP and the error code; no varbinds are written.
	 */
	public StringBuilder buildSnmpSetResponse(String ip, int errorCode, int requestId) {
		StringBuilder sb = new StringBuilder();
		openResponse(sb);
		sb.append(TAB_SPACE);
		sb.append("<MessageType>");
		sb.append(MessageType.SNMP_SET);
		sb.append("</MessageType>");
		sb.append(NEW_LINE);
		sb.append(TAB_SPACE);
		addRequestId(sb, requestId);
		sb.append(TAB_SPACE);
		sb.append("<IP>");
		sb.append(ip);
		sb.append("</IP>");
		sb.append(NEW_LINE);
		sb.append(TAB_SPACE);
		sb.append("<SnmpErrorCode>");
		sb.append(errorCode);
		sb.append("</SnmpErrorCode>");
		sb.append(NEW_LINE);
		closeResponse(sb);
		return sb;
	}

	@SuppressWarnings("unchecked")
	private void addPranaIcmpList(StringBuilder sb, List<String> ips, Map<String, Object> discoveryMap, int spaceCount) {
		appendSpace(sb, spaceCount);
		sb.append("<PranaIcmpList>");
		sb.append(NEW_LINE);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<ListSize>");
		sb.append(ips.size());
		sb.append("</ListSize>");
		sb.append(NEW_LINE);
		for (String ip : ips) {
			Map<String, Object> discoveredElementMap = WsUtils.generifyMap((Map<String,Object>)discoveryMap.get(ip), String.class, Object.class);
			addPranaIcmpElement(sb, ip, (String) discoveredElementMap.get(KeysConstants.MAC_ADDRESS), (spaceCount + 1));
		}
		appendSpace(sb, spaceCount);
		sb.append("</PranaIcmpList>");
		sb.append(NEW_LINE);
	}

	@SuppressWarnings("unchecked")
	private void addPranaSwitchList(StringBuilder sb, List<String> ips, Map<String, Object> discoveryMap, int spaceCount) {
		appendSpace(sb, spaceCount);
		sb.append("<PranaSwitchList>");
		sb.append(NEW_LINE);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<ListSize>");
		sb.append(ips.size());
		sb.append("</ListSize>");
		sb.append(NEW_LINE);
		for (String ip : ips) {
			Map<String, Object> discoveredElementMap = WsUtils.generifyMap((Map<String,Object>)discoveryMap.get(ip), String.class, Object.class);
			Map<String, Integer> macToPort = WsUtils.generifyMap((Map<String,Integer>)discoveredElementMap.get(KeysConstants.MAC_ADDRES_TO_PORT_MAP), String.class, Integer.class);
			Map<String, String> macToIp = WsUtils.generifyMap((Map<String,String>)discoveredElementMap.get(KeysConstants.MAC_TO_IP_MAP), String.class, String.class);
			addPranaSwitchElement(sb, ip, macToPort, macToIp, (spaceCount + 1));
		}
		appendSpace(sb, spaceCount);
		sb.append("</PranaSwitchList>");
		sb.append(NEW_LINE);
	}

	@SuppressWarnings("unchecked")
	private void addPranaSnmpList(StringBuilder sb, List<String> ips, Map<String, Object> discoveryMap, int spaceCount) {
		appendSpace(sb, spaceCount);
		sb.append("<PranaSnmpList>");
		sb.append(NEW_LINE);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<ListSize>");
		sb.append(ips.size());
		sb.append("</ListSize>");
		sb.append(NEW_LINE);
		for (String ip : ips) {
			Map<String, Object> discoveredElementMap = WsUtils.generifyMap((Map<String,Object>)discoveryMap.get(ip), String.class, Object.class);
			String mac = (String) discoveredElementMap.get(KeysConstants.MAC_ADDRESS);
			String objId = (String) discoveredElementMap.get(KeysConstants.TYPE);
			// The value is unboxed when passed to buildMib2VarBinds' long parameter, so every SNMP
			// host needs an UP_TIME entry; a null there throws NullPointerException.
			Long uptime = (Long) discoveredElementMap.get(KeysConstants.UP_TIME);
			String contact = (String) discoveredElementMap.get(KeysConstants.CONTACT);
			String name = (String) discoveredElementMap.get(KeysConstants.NAME);
			String location = (String) discoveredElementMap.get(KeysConstants.LOACTION);
			SnmpVarBind[] varbinds = buildMib2VarBinds(objId, uptime, contact, name, location);
			addPranaSnmpElement(sb, ip, mac, varbinds, (spaceCount + 1));
		}
		appendSpace(sb, spaceCount);
		sb.append("</PranaSnmpList>");
		sb.append(NEW_LINE);
	}

	/**
	 * Indentation example with spaceCount 2, as passed from addPranaSnmpList: PranaSnmp at 6
	 * spaces, IP and MAC at 9, the VarBindList at 12, and each VarBind at 15.
	 */
	private void addPranaSnmpElement(StringBuilder sb, String ip, String mac, SnmpVarBind[] varbinds, int spaceCount) {
		appendSpace(sb, spaceCount);
		sb.append("<PranaSnmp>");
		sb.append(NEW_LINE);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<IP>");
		sb.append(ip);
		sb.append("</IP>");
		sb.append(NEW_LINE);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<MAC>");
		sb.append(mac);
		sb.append("</MAC>");
		sb.append(NEW_LINE);
		addVarbindArray(sb, varbinds, spaceCount + 2);
		appendSpace(sb, spaceCount);
		sb.append("</PranaSnmp>");
		sb.append(NEW_LINE);
	}

	/**
	 * Pairs each argument with a fixed OID in parameter order. objId, contact, name and location
	 * become SnmpString, so getVarbindType reports them as STRING and they print as character
	 * codes. uptime becomes SnmpUnsignedInt and prints as a decimal LONG.
	 */
	private SnmpVarBind[] buildMib2VarBinds(String objId, long uptime, String contact, String name, String location) {
		SnmpVarBind[] varBinds = new SnmpVarBind[5];
		varBinds[0] = new SnmpVarBind(new SnmpOID("1.3.6.1.2.1.1.2.0"), new SnmpString(objId));
		varBinds[1] = new SnmpVarBind(new SnmpOID("1.3.6.1.2.1.1.3.0"), new SnmpUnsignedInt(uptime));
		varBinds[2] = new SnmpVarBind(new SnmpOID("1.3.6.1.2.1.1.4.0"), new SnmpString(contact));
		varBinds[3] = new SnmpVarBind(new SnmpOID("1.3.6.1.2.1.1.5.0"), new SnmpString(name));
		varBinds[4] = new SnmpVarBind(new SnmpOID("1.3.6.1.2.1.1.6.0"), new SnmpString(location));
		return varBinds;
	}

	/**
	 * Writes the switch's own IP, then its MAC-to-port rows one level deeper.
	 */
	private void addPranaSwitchElement(StringBuilder sb, String ip, Map<String, Integer> macToPort, Map<String, String> macToIp, int spaceCount) {
		appendSpace(sb, spaceCount);
		sb.append("<PranaSwitch>");
		sb.append(NEW_LINE);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<IP>");
		sb.append(ip);
		sb.append("</IP>");
		sb.append(NEW_LINE);
		addPranaSwitchDataList(sb, macToPort, macToIp, (spaceCount + 1));
		appendSpace(sb, spaceCount);
		sb.append("</PranaSwitch>");
		sb.append(NEW_LINE);
	}

	/**
	 * Rows follow the keys of macToPort, and macToIp supplies only each row's IP. A MAC absent
	 * from macToIp gets an empty IP tag, and a MAC found only in macToIp is not written.
	 */
	private void addPranaSwitchDataList(StringBuilder sb, Map<String, Integer> macToPort, Map<String, String> macToIp, int spaceCount) {
		List<String> macs = new ArrayList<String>(macToPort.keySet());
		appendSpace(sb, spaceCount);
		sb.append("<SwitchDataList>");
		sb.append(NEW_LINE);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<ListSize>");
		sb.append(macs.size());
		sb.append("</ListSize>");
		sb.append(NEW_LINE);
		for (String mac : macs) {
			String ip = "";
			if (macToIp.get(mac) != null) {
				ip = macToIp.get(mac);
			}
			// The MAC comes from macToPort's own keys, so an entry exists; a null value stored
			// under it would fail when unboxed to int.
			int port = macToPort.get(mac);
			addSwitchDataElement(sb, ip, mac, port, (spaceCount + 1));
		}
		appendSpace(sb, spaceCount);
		sb.append("</SwitchDataList>");
		sb.append(NEW_LINE);
	}

	/**
	 * One MAC table row: IP (possibly empty), MAC and port, each one level inside SwitchData.
	 */
	private void addSwitchDataElement(StringBuilder sb, String ip, String mac, int port, int spaceCount) {
		appendSpace(sb, spaceCount);
		sb.append("<SwitchData>");
		sb.append(NEW_LINE);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<IP>");
		sb.append(ip);
		sb.append("</IP>");
		sb.append(NEW_LINE);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<MAC>");
		sb.append(mac);
		sb.append("</MAC>");
		sb.append(NEW_LINE);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<SwitchPort>");
		sb.append(port);
		sb.append("</SwitchPort>");
		sb.append(NEW_LINE);
		appendSpace(sb, spaceCount);
		sb.append("</SwitchData>");
		sb.append(NEW_LINE);
	}

	/**
	 * Writes one ICMP-only host as its IP and MAC.
	 */
	private void addPranaIcmpElement(StringBuilder sb, String ip, String mac, int spaceCount) {
		appendSpace(sb, spaceCount);
		sb.append("<PranaIcmp>");
		sb.append(NEW_LINE);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<IP>");
		sb.append(ip);
		sb.append("</IP>");
		sb.append(NEW_LINE);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<MAC>");
		sb.append(mac);
		sb.append("</MAC>");
		sb.append(NEW_LINE);
		appendSpace(sb, spaceCount);
		sb.append("</PranaIcmp>");
		sb.append(NEW_LINE);
	}

	/**
	 * Writes ListSize first, then each VarBind one level deeper than the list tag. A null array is
	 * treated like an empty one: ListSize 0 and no VarBind tags.
	 */
	private void addVarbindArray(StringBuilder sb, SnmpVarBind[] varBinds, int spaceCount) {
		appendSpace(sb, spaceCount);
		sb.append("<VarBindList>");
		sb.append(NEW_LINE);
		int length = varBinds != null ? varBinds.length : 0;
		appendSpace(sb, (spaceCount + 1));
		sb.append("<ListSize>");
		sb.append(length);
		sb.append("</ListSize>");
		sb.append(NEW_LINE);
		for (int i = 0; i < length; i++) {
			addVarbind(sb, varBinds[i], spaceCount + 1);
		}
		appendSpace(sb, spaceCount);
		sb.append("</VarBindList>");
		sb.append(NEW_LINE);
	}

	/**
	 * Each row becomes a nested VarBindList one level deeper; a null table gives ListSize 0, and a
	 * null row gives an empty VarBindList.
	 */
	private void addVarbindTableArray(StringBuilder sb, SnmpVarBind[][] varBinds, int spaceCount) {
		appendSpace(sb, spaceCount);
		sb.append("<TableVarBindList>");
		sb.append(NEW_LINE);
		int length = varBinds != null ? varBinds.length : 0;
		appendSpace(sb, (spaceCount + 1));
		sb.append("<ListSize>");
		sb.append(length);
		sb.append("</ListSize>");
		sb.append(NEW_LINE);
		for (int i = 0; i < length; i++) {
			addVarbindArray(sb, varBinds[i], spaceCount + 1);
		}
		appendSpace(sb, spaceCount);
		sb.append("</TableVarBindList>");
		sb.append(NEW_LINE);
	}

	/**
	 * The type is worked out once and used both for the VarType tag and to choose how
	 * getVarbindValue encodes the value.
	 */
	private void addVarbind(StringBuilder sb, SnmpVarBind varBind, int spaceCount) {
		appendSpace(sb, spaceCount);
		sb.append("<VarBind>");
		sb.append(NEW_LINE);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<Oid>");
		sb.append(getVarbindOid(varBind));
		sb.append("</Oid>");
		sb.append(NEW_LINE);
		SnmpType snmpType = getVarbindType(varBind);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<VarType>");
		sb.append(snmpType.name());
		sb.append("</VarType>");
		sb.append(NEW_LINE);
		appendSpace(sb, (spaceCount + 1));
		sb.append("<VarValue>");
		sb.append(getVarbindValue(varBind, snmpType));
		sb.append("</VarValue>");
		sb.append(NEW_LINE);
		appendSpace(sb, spaceCount);
		sb.append("</VarBind>");
		sb.append(NEW_LINE);
	}

	private String getVarbindOid(SnmpVarBind varBind) {
		return varBind.getObjectID().toString();
	}

	/**
	 * The first check that matches decides the type, and an SnmpUnsignedInt is reported as LONG.
	 * Any variable not matched by the three checks, such as an SnmpString or SnmpOID, is reported
	 * as STRING.
	 */
	private SnmpType getVarbindType(SnmpVarBind varBind) {
		if (varBind.getVariable() instanceof SnmpUnsignedInt) {
			return SnmpType.LONG;
		} else if (varBind.getVariable() instanceof SnmpInt) {
			return SnmpType.INTEGER;
		} else if (varBind.getVariable() instanceof SnmpIpAddress) {
			return SnmpType.IP_ADDRESS;
		} else {
			return SnmpType.STRING;
		}
	}

	/**
	 * A null inner value becomes the text "null", which for a STRING type is then encoded as
	 * "110,117,108,108". STRING and IP_ADDRESS values are sent as character-code lists; the
	 * numeric types are sent as their decimal text.
	 */
	private String getVarbindValue(SnmpVarBind varBind, SnmpType snmpType) {
		Object varObject = varBind.getVariable().getVarObject();
		String stringValue = "null";
		if (varObject != null) {
			stringValue = varObject.toString();
		}
		if (snmpType == SnmpType.STRING || snmpType == SnmpType.IP_ADDRESS) {
			return buildCommaSeperatedString(stringValue);
		}
		return stringValue;
	}

	// Encodes each character as its numeric code, separated by commas
	private String buildCommaSeperatedString(String value) {
		String ret = "";
		for (int i = 0; i < value.toCharArray().length; i++) {
			int val = value.toCharArray()[i];
			ret += val;
			ret += ",";
		}
		// The check keeps an empty input, which adds no comma, from being cut; "" returns "".
		if (ret.endsWith(",")) {
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}

	/**
	 * Each host goes into the lists in the map's key iteration order, which is also the order the
	 * sections are written in.
	 */
	private void fillPranaLists(List<String> icmpIpsList, List<String> snmpIpsList, List<String> switchDataIpsList, Map<String, Object> pranaDiscoveryMap) {
		List<String> ips = new ArrayList<String>(pranaDiscoveryMap.keySet());
		for (String ip : ips) {
			@SuppressWarnings("unchecked")
			Map<String, Object> netElementMap = WsUtils.generifyMap((Map<String,Object>)pranaDiscoveryMap.get(ip), String.class, Object.class);
			// Only the presence of these keys counts: TYPE marks an SNMP host and the MAC-to-port
			// key marks a switch, whatever the values are.
			boolean isSnmpElement = netElementMap.containsKey(KeysConstants.TYPE);
			boolean isSwitchElement = netElementMap.containsKey(KeysConstants.MAC_ADDRES_TO_PORT_MAP);
			// A host with neither key counts as ICMP-only; a host with either key never appears in
			// the ICMP list.
			if (!isSnmpElement && !isSwitchElement) {
				icmpIpsList.add(ip);
			} else {
				if (isSnmpElement) {
					snmpIpsList.add(ip);
				}
				if (isSwitchElement) {
					switchDataIpsList.add(ip);
				}
			}
		}
	}

	private void openResponse(StringBuilder sb) {
		sb.append("<Response>");
		sb.append(NEW_LINE);
	}

	/**
	 * No separator follows the closing tag, so the returned text ends exactly at "</Response>".
	 */
	private void closeResponse(StringBuilder sb) {
		sb.append(NEW_LINE);
		sb.append("</Response>");
	}

	/**
	 * Writes spaceCount copies of TAB_SPACE, so level 3 gives 9 spaces; 0 or a negative count
	 * writes nothing.
	 */
	private void appendSpace(StringBuilder sb, int spaceCount) {
		for (int i = 0; i < spaceCount; i++) {
			sb.append(TAB_SPACE);
		}
	}

	/**
	 * Ends with a line separator but writes no leading indentation; callers indent first.
	 */
	private void addRequestId(StringBuilder sb, int requestId) {
		sb.append("<RequestId>");
		sb.append(requestId);
		sb.append("</RequestId>");
		sb.append(NEW_LINE);
	}

	/**
	 * Writes no RequestId, and the TrapsList and ListSize tags carry no indentation. numOfElements
	 * is written as given, not counted from queuedTrapsBuilder, whose content is inserted
	 * unchanged. The closing TrapsList tag follows it directly, so content without a trailing
	 * separator shares its line.
	 */
	public StringBuilder buildGetTrapsResponse(
			StringBuilder queuedTrapsBuilder, int numOfElements) {
		StringBuilder sb = new StringBuilder();
		openResponse(sb);
		sb.append(TAB_SPACE);
		sb.append("<MessageType>");
		sb.append(MessageType.GET_TRAPS);
		sb.append("</MessageType>");
		sb.append(NEW_LINE);
		sb.append("<TrapsList>");
		sb.append(NEW_LINE);
		sb.append("<ListSize>");
		sb.append(numOfElements);
		sb.append("</ListSize>");
		sb.append(NEW_LINE);
		sb.append(queuedTrapsBuilder);
		sb.append("</TrapsList>");
		sb.append(NEW_LINE);
		closeResponse(sb);
		return sb;
	}

	/**
	 * Converts each SNMP4J binding into an AdventNet SnmpVarBind, so the shared addVarbindArray
	 * path formats it; no RequestId is written.
	 */
	public StringBuilder buildAgentChangeResponse(VariableBinding[] vbArray) {
		StringBuilder sb = new StringBuilder();
		openResponse(sb);
		sb.append(TAB_SPACE);
		sb.append("<MessageType>");
		sb.append(MessageType.SNMP_AGENT_CHANGE);
		sb.append("</MessageType>");
		sb.append(NEW_LINE);
		// Index i is shared by both arrays, so the output keeps the input order.
		SnmpVarBind[] varBinds = new SnmpVarBind[vbArray.length];
		for (int i = 0; i < vbArray.length; i++) {
			SnmpOID snmpOid = new SnmpOID(vbArray[i].getOid().toString());
			SnmpVar snmpVar = null;
			Variable variable = vbArray[i].getVariable();
			// The first instanceof that matches picks the AdventNet wrapper, so the order of these
			// checks decides the result for related types.
			if (variable instanceof Integer32) {
				Integer32 int32 = (Integer32) variable;
				snmpVar = new SnmpInt(int32.getValue());
			} else if (variable instanceof UnsignedInteger32) {
				UnsignedInteger32 uint32 = (UnsignedInteger32) variable;
				snmpVar = new SnmpUnsignedInt(uint32.getValue());
			} else if (variable instanceof OctetString) {
				OctetString string = (OctetString) variable;
				// Uses OctetString's own toString form, which getVarbindValue later encodes as
				// character codes.
				snmpVar = new SnmpString(string.toString());
			} else if (variable instanceof IpAddress) {
				IpAddress ipAddr = (IpAddress) variable;
				snmpVar = new SnmpIpAddress(ipAddr.toString());
			} else if (variable instanceof TimeTicks) {
				TimeTicks timeTicks = (TimeTicks) variable;
				snmpVar = new SnmpTimeticks(timeTicks.getValue());
			} else if (variable instanceof OID) {
				snmpVar = new SnmpOID(variable.toString());
			} else { // e.g. a Counter64 that a SET wrote: its text, as for the values that are read
				snmpVar = new SnmpString(variable.toString());
			}
			varBinds[i] = new SnmpVarBind(snmpOid, snmpVar);
		}
		addVarbindArray(sb, varBinds, 2);
		closeResponse(sb);
		return sb;
	}

	/**
	 * Builds one Trap fragment without a Response wrapper: source IP, receive time, then the
	 * varbinds at indent level 0.
	 */
	public StringBuilder buildTrapTag(SnmpGetSet.Trap trap) {
		StringBuilder sb = new StringBuilder();
		sb.append("<Trap>");
		sb.append(NEW_LINE);
		sb.append("<IP>");
		sb.append(trap.getSource());
		sb.append("</IP>");
		sb.append(NEW_LINE);
		sb.append("<Time>");
		sb.append(trap.getReceiveTime());
		sb.append("</Time>");
		sb.append(NEW_LINE);
		// The Vector is copied into an array for addVarbindArray, and each element is cast to
		// SnmpVarBind; any other element type throws ClassCastException.
		SnmpVarBind[] varBindsArray = new SnmpVarBind[trap.getVarBinds().size()];
		Vector<?> varBinds = trap.getVarBinds();
		for (int i=0; i<varBindsArray.length; i++) {
			varBindsArray[i] = (SnmpVarBind)varBinds.get(i);
		}
		addVarbindArray(sb, varBindsArray, 0);
		// addVarbindArray already ends with a separator, so this adds a blank line before the
		// closing Trap tag.
		sb.append(NEW_LINE);
		sb.append("</Trap>");
		sb.append(NEW_LINE);
		return sb;
	}
}
