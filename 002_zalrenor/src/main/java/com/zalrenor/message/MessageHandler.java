/*
 * Routes text requests by their message type to handlers that read tagged fields, run ICMP, SNMP
 * or ZalreNor discovery, SNMP get and set, trap sending or the trap ringer, or configure an SNMP
 * agent. handleRequest first pulls the body between the Request tags and the type name between the
 * MessageType tags, then calls one private handler with that body. The handlers take each field
 * through MessageUtils.getTabContent and repeated list elements through getElementListContent,
 * then pass the results to MessageBuilder to form the reply. The five discovery handlers also
 * write their reply to a file, which a later LOAD_LAST_DISCOVERY request reads back. Any exception
 * raised while handling is logged, and the caller gets an empty builder.
 */
package com.zalrenor.message;

import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpIpAddress;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpUnsignedInt;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.zalrenor.AppUtils;
import com.zalrenor.comm.RequestProcessor;
import com.zalrenor.discovery.DiscoveryManager;
import com.zalrenor.discovery.IcmpDiscoveryExecuter;
import com.zalrenor.discovery.SnmpDiscoveryExecuter;
import com.zalrenor.snmp.SnmpGetSet;
import com.zalrenor.snmp.SnmpTargetException;
import com.zalrenor.snmp.agent.SnmpAgentUtils;
import com.zalrenor.snmp.traps.SnmpTrapUtils;
import com.jalvetec.util.AppConfig;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * One shared instance comes from getInstance; it holds no per-request state, so each call parses
 * everything it needs from its own request text.
 */
public class MessageHandler implements RequestProcessor {

	private Logger logger = Logger.getLogger(getClass().getName());
	/**
	 * Read once, when the instance is built, from config key SnmpPortNum with default 161; only
	 * SNMP get and set requests use it, while the agent takes its port from the request.
	 */
	private int snmpPort = AppConfig.getInstance().getInt("SnmpPortNum", 161);
	private static MessageHandler instance = null;
	
	/**
	 * OIDs are stored without a leading dot; handleSnmpAgent strips the dot that fixOid adds
	 * before comparing, and rejects any binding whose OID is not in this table.
	 */
	private static final String[] MIB2_SYSTEM = {
		"1.3.6.1.2.1.1.1.0",
		"1.3.6.1.2.1.1.2.0",
		"1.3.6.1.2.1.1.3.0",
		"1.3.6.1.2.1.1.4.0",
		"1.3.6.1.2.1.1.5.0",
		"1.3.6.1.2.1.1.6.0",
		"1.3.6.1.2.1.1.7.0"
	};

	/**
	 * Single-ton instance getter.
	 * @return The single instance.
	 */
	public static synchronized MessageHandler getInstance() {
		// The method is synchronized, so two threads making the first call cannot each build their
		// own instance.
		if (instance == null) {
			instance = new MessageHandler();
		}
		return instance;
	}

	@Override
	public StringBuilder handleRequest(StringBuilder request) {
		// Returned unchanged whenever an exception is caught below, or when the switch has no
		// matching case, so an empty reply is the only sign of failure.
		StringBuilder ret = new StringBuilder();
		try {
			String requestMessage = MessageUtils.getInstance().getTabContent(request.toString(), "<Request>", "</Request>");
			
			String messageTypeString = MessageUtils.getInstance().getTabContent(requestMessage, "<MessageType>", "</MessageType>");
			// valueOf needs the exact constant name; an unknown or misspelled type throws
			// IllegalArgumentException, which the catch below turns into an empty reply.
			MessageType mesType = MessageType.valueOf(messageTypeString);
			
			switch (mesType) {
			// The discovery cases all save their reply before returning it, so the file always
			// holds the latest discovery of any kind.
			case ICMP_DISCOVERY:
				StringBuilder icmpDiscoveryResponse = handleIcmpRequest(requestMessage);
				saveDiscoveryToFile(icmpDiscoveryResponse);
				return icmpDiscoveryResponse;
			case SNMP_DISCOVERY:
				StringBuilder snmpDiscoveryResponse = handleSnmpDiscoveryRequest(requestMessage, false);
				saveDiscoveryToFile(snmpDiscoveryResponse);
				return snmpDiscoveryResponse;
			case FULL_SNMP_DISCOVERY:
				StringBuilder fullSnmpDiscoveryResponse = handleSnmpDiscoveryRequest(requestMessage, true);
				saveDiscoveryToFile(fullSnmpDiscoveryResponse);
				return fullSnmpDiscoveryResponse;
			case ZALRENOR_DISCOVERY:
				StringBuilder pranaDiscoveryResponse = handlePranaDiscoveryRequest(requestMessage, false);
				saveDiscoveryToFile(pranaDiscoveryResponse);
				return pranaDiscoveryResponse;
			case ZALRENOR_DISCOVERY_SYS_NAME_BASE:
				StringBuilder sysNameDiscoveryResponse = handlePranaDiscoveryRequest(requestMessage, true);
				saveDiscoveryToFile(sysNameDiscoveryResponse);
				return sysNameDiscoveryResponse;
			case SNMP_GET:
				return handleSnmpGetRequest(requestMessage);
			case SNMP_SET:
				return handleSnmpSetRequest(requestMessage);
			case GET_TRAPS:
				return handleGetTrapsRequest(requestMessage);
			case LOAD_LAST_DISCOVERY:
				// A null result means discovery storage is turned off, and the empty builder is
				// returned in its place.
				String discoveryMessageText = loadLastDiscoveryFile();
				if (discoveryMessageText != null) {
					return new StringBuilder(discoveryMessageText);
				}
				return ret;
			case START_TRAP_RINGER:
				return handleStartTrapRingerRequest(requestMessage);
			case STOP_TRAP_RINGER:
				return handleStopTrapRingerRequest();
			case SEND_SNMP_TRAP:
				return handleSendSnmpTrapRequest(requestMessage);
			case SNMP_AGENT:
				return handleSnmpAgent(requestMessage);
			case SNMP_AGENT_CHANGE:
				return handleSnmpAgentChange(requestMessage);
			}
		} catch (Exception e) {
			// The exception is logged at SEVERE level only; no error text goes back to the caller.
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
			
		return ret;
	}

	/**
	 * Gets a list of elements content.
	 * @param content The XML content containing a list of elements.
	 * @param elementStartTag The opening tag of the inner content.
	 * @param elementEndTag the closing tag of the inner content.
	 * @return String[] representing the list of inner content.
	 */
	private String[] getElementListContent(String content, String elementStartTag, String elementEndTag) {
		// The declared count is checked against the content length so that a bad ListSize cannot
		// allocate a huge array; a value that is not a number throws NumberFormatException from
		// getListSize.
		int listSize = getListSize(content);
		if (listSize < 0 || listSize > content.length()) {
			throw new IllegalArgumentException("Invalid list size: " + listSize);
		}
		String[] elementsContent = new String[listSize];
		for (int i = 0; i < elementsContent.length; i++) {
			// Each pass takes the text between the first start tag and the first end tag, then
			// drops everything up to and including that end tag. For example
			// "<ListSize>2</ListSize><Oid>1.3</Oid><Oid>1.4</Oid>" yields "1.3" and then "1.4"; if
			// fewer elements exist than ListSize states, indexOf returns -1 and substring throws.
			int beginIndex = content.indexOf(elementStartTag) + elementStartTag.length();
			int endIndex = content.indexOf(elementEndTag);
			elementsContent[i] = content.substring(beginIndex, endIndex);
			content = content.substring(endIndex + elementEndTag.length());
		}
		return elementsContent;
	}

	/**
	 * Gets the size of a list based on its content.
	 * @param content The content of the list.
	 * @return The size.
	 */
	private int getListSize(String content) {
		return Integer.parseInt(MessageUtils.getInstance().getTabContent(content, "<ListSize>", "</ListSize>"));
	}

	/**
	 * Handles request for ICMP discovery.
	 * @param requestString The content of the request.
	 * @return The corresponding response message.
	 */
	private StringBuilder handleIcmpRequest(String requestString) {
		// The ICMP range, timeout, retry count and request id are all required; any numeric field
		// that is missing or not a number throws and ends the request with an empty reply.
		String firstIp = MessageUtils.getInstance().getTabContent(requestString,  "<FirstIp>", "</FirstIp>");
		String lastIp = MessageUtils.getInstance().getTabContent(requestString,  "<LastIp>", "</LastIp>");
		int timeout = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<Timeout>", "</Timeout>"));
		int retries = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<Retries>", "</Retries>"));
		int requestId = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<RequestId>", "</RequestId>"));
		
		IcmpDiscoveryExecuter icmpDiscovery = new IcmpDiscoveryExecuter(firstIp, lastIp, timeout, retries);
		// The executer runs the whole scan before returning, so this request blocks until every
		// address in the range has been tried.
		List<String> icmpAddresses = icmpDiscovery.exec();
		return MessageBuilder.getInstance().buildIcmpDiscoveryResponse(icmpAddresses, requestId);
	}

	/**
	 * Handles request for SNMP discovery.
	 * @param requestString The content of the request.
	 * @return The corresponding response message.
	 */
	private StringBuilder handleSnmpDiscoveryRequest(String requestString, boolean isFullDiscovery) {
		// isFullDiscovery is passed both to the executer and to the response builder, so the scan
		// and the reply format always agree.
		String firstIp = MessageUtils.getInstance().getTabContent(requestString,  "<FirstIp>", "</FirstIp>");
		String lastIp = MessageUtils.getInstance().getTabContent(requestString,  "<LastIp>", "</LastIp>");
		int timeout = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<Timeout>", "</Timeout>"));
		int retries = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<Retries>", "</Retries>"));
		String community = MessageUtils.getInstance().getTabContent(requestString,  "<ReadCommunity>", "</ReadCommunity>");

		String oidListContent = MessageUtils.getInstance().getTabContent(requestString, "<OidList>", "</OidList>");
		String[] oids = getElementListContent(oidListContent, "<Oid>", "</Oid>");
		int requestId = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<RequestId>", "</RequestId>"));
		
		SnmpOID[] snmpOids = new SnmpOID[oids.length];
		for (int i = 0; i < snmpOids.length; i++) {
			if (!oids[i].startsWith(".")) {
				oids[i] = new StringBuilder(".").append(oids[i]).toString();
			}
			snmpOids[i] = new SnmpOID(oids[i]);
		}
		SnmpDiscoveryExecuter snmpDiscovery = new SnmpDiscoveryExecuter(firstIp, lastIp,
				timeout, retries, snmpOids, community, isFullDiscovery);
		// Each map key is paired with the variable bindings the executer collected for it;
		// MessageBuilder formats the whole map together with the request id.
		Map<String, SnmpVarBind[]> snmpDiscoveryMap = snmpDiscovery.exec();
		return MessageBuilder.getInstance().buildSnmpDiscoveryResponse(snmpDiscoveryMap, requestId, isFullDiscovery);
	}

	/**
	 * Handles request for ZalreNor discovery.
	 * @param requestString The content of the request.
	 * @param isSysNameBase Indicates if the discovery is system-name-base.
	 * @return The corresponding response message.
	 */
	private StringBuilder handlePranaDiscoveryRequest(String requestString, boolean isSysNameBase) {
		String firstIp = MessageUtils.getInstance().getTabContent(requestString,  "<FirstIp>", "</FirstIp>");
		String lastIp = MessageUtils.getInstance().getTabContent(requestString,  "<LastIp>", "</LastIp>");
		int timeout = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<Timeout>", "</Timeout>"));
		int retries = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<Retries>", "</Retries>"));
		String community = MessageUtils.getInstance().getTabContent(requestString,  "<ReadCommunity>", "</ReadCommunity>");
		// Stays empty unless the request is name-based; only then are names read from
		// SwitchNameList in the order given.
		List<String> switchSysnames = new ArrayList<String>();
		if (isSysNameBase) {
			String namesListContent = MessageUtils.getInstance().getTabContent(requestString, "<SwitchNameList>", "</SwitchNameList>");
			String[] names = getElementListContent(namesListContent, "<SwitchName>", "</SwitchName>");
			for (int i = 0; i < names.length; i++) {
				switchSysnames.add(names[i]);
			}
		}
		int requestId = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<RequestId>", "</RequestId>"));
		// The read community, range, timeout, retries and switch names all go to the shared
		// DiscoveryManager, whose result map is handed on to MessageBuilder as is.
		Map<String, Object> pranaDiscoveryMap = DiscoveryManager.getInstance().pbSepecificDiscovery(firstIp, lastIp, community, timeout, retries, switchSysnames);
		return MessageBuilder.getInstance().buildPranaDiscoveryResponse(pranaDiscoveryMap, requestId);
	}

	/**
	 * Handles request for SNMP get.
	 * @param requestString The content of the request.
	 * @return The corresponding response message.
	 */
	private StringBuilder handleSnmpGetRequest(String requestString) {
		String ip = MessageUtils.getInstance().getTabContent(requestString,  "<IP>", "</IP>");
		int timeout = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<Timeout>", "</Timeout>"));
		int retries = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<Retries>", "</Retries>"));
		String community = MessageUtils.getInstance().getTabContent(requestString,  "<ReadCommunity>", "</ReadCommunity>");
		String oidListContent = MessageUtils.getInstance().getTabContent(requestString, "<OidList>", "</OidList>");
		String[] oids = getElementListContent(oidListContent, "<Oid>", "</Oid>");
		// Boolean.parseBoolean gives true only for "true" in any letter case; a missing or other
		// value makes this a single get.
		boolean isTable = Boolean.parseBoolean(MessageUtils.getInstance().getTabContent(requestString, "<IsTable>", "</IsTable>"));
		int requestId = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<RequestId>", "</RequestId>"));
		
		SnmpOID[] snmpOids = new SnmpOID[oids.length];
		for (int i = 0; i < snmpOids.length; i++) {
			oids[i] = fixOid(oids[i]);
			snmpOids[i] = new SnmpOID(oids[i]);
		}

		// Stays 0 when the get succeeds; on SnmpTargetException it takes the code from
		// AppUtils.createPbErrorCode, and the bindings are passed as null so the builder reports
		// the error. Other exceptions go up to handleRequest.
		int errorCode = 0;
		// A single get returns one binding array; a table get returns a two-dimensional array,
		// built by a separate MessageBuilder method.
		if (!isTable) {
			SnmpVarBind[] varBinds = null;
			try {
				varBinds = SnmpGetSet.getInstance().
						SnmpGetVariableBindings(snmpOids, ip, community, timeout, retries, snmpPort);
			} catch (SnmpTargetException e) {
				AppUtils.logSnmpException(e, logger);
				errorCode = AppUtils.createPbErrorCode(e);
				varBinds = null;
			}
			return MessageBuilder.getInstance().buildSnmpGetResponse(ip, varBinds, errorCode, requestId);
		} else { // isTable == true
			SnmpVarBind[][] tableVarBinds = null;
			try {
				tableVarBinds = SnmpGetSet.getInstance().
						SnmpGetAllVariableBindings(snmpOids, ip, community, timeout, retries, snmpPort);
			} catch (SnmpTargetException e) {
				AppUtils.logSnmpException(e, logger);
				errorCode = AppUtils.createPbErrorCode(e);
				tableVarBinds = null;
			}
			return MessageBuilder.getInstance().buildSnmpTableGetResponse(ip, tableVarBinds, errorCode, requestId);
		}
	}


	/**
	 * Handles request for SNMP set.
	 * @param requestString The content of the request.
	 * @return The corresponding response message.
	 */
	private StringBuilder handleSnmpSetRequest(String requestString) {
		String ip = MessageUtils.getInstance().getTabContent(requestString,  "<IP>", "</IP>");
		int timeout = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<Timeout>", "</Timeout>"));
		int retries = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<Retries>", "</Retries>"));
		String writeCommunity = MessageUtils.getInstance().getTabContent(requestString,  "<ReadCommunity>", "</ReadCommunity>");
		String oidListContent = MessageUtils.getInstance().getTabContent(requestString, "<VarBindList>", "</VarBindList>");
		// Each VarBind element is turned into an SnmpVarBind by getSnmpVarBind, so its OID gets a
		// leading dot and its value is typed from VarType.
		String[] varBindStrs = getElementListContent(oidListContent, "<VarBind>", "</VarBind>");
		
		SnmpVarBind[] snmpVarBindArray = new SnmpVarBind[varBindStrs.length];
		for (int i = 0; i< varBindStrs.length; i++) {
			String varBind = varBindStrs[i];
			snmpVarBindArray[i] = getSnmpVarBind(varBind);
		}
		
		int requestId = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<RequestId>", "</RequestId>"));

		int errorCode = 0;
		// The OIDs and values are split into two parallel arrays, where index i of both belongs to
		// the same binding, because SnmpSetList takes them separately.
		String[] oidArray = new String[snmpVarBindArray.length];
		SnmpVar[] snmpVars = new SnmpVar[snmpVarBindArray.length];
		for (int i = 0; i < snmpVarBindArray.length; i++) {
			oidArray[i] = snmpVarBindArray[i].getObjectID().toString();
			snmpVars[i] = snmpVarBindArray[i].getVariable();
		}

		// Unlike the get handler, every exception is caught here: SnmpTargetException gives its
		// target's error code, and anything else gives 0xff (255), so the caller always receives a
		// set response.
		try {
			SnmpGetSet.getInstance().SnmpSetList(oidArray, snmpVars, ip, writeCommunity, timeout, retries, snmpPort);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			if (e instanceof SnmpTargetException) {
				SnmpTargetException snmpException = (SnmpTargetException)e;
				errorCode = snmpException.getSnmpTarget().getErrorCode();
			} else {
				errorCode = 0xff;
			}
		}
		// The reply carries only the address, the error code and the request id, and no values.
		return MessageBuilder.getInstance().buildSnmpSetResponse(ip, errorCode, requestId);
	}

	/**
	 * Handles the request for starting trap ringer.
	 * @param requestString The content of the request.
	 * @return The corresponding response message(empty).
	 */
	private StringBuilder handleStartTrapRingerRequest(String requestString) {
		SnmpTrapUtils trapUtils = SnmpTrapUtils.getInstance();
		// Only one ringer may run; a second start request is logged and answered with an empty
		// reply, without its fields being parsed.
		if (trapUtils.IsTrapRingerRunning()) {
			logger.log(Level.WARNING, "Trap Ringer is already running.");
			return new StringBuilder();
		}

		String ipListContent = MessageUtils.getInstance().getTabContent(requestString,  "<IpList>", "</IpList>");
		String[] ips = getElementListContent(ipListContent, "<IP>", "</IP>");
		// The trap OID is passed on exactly as given, without fixOid, unlike the OIDs inside the
		// bindings.
		String trapOid = MessageUtils.getInstance().getTabContent(requestString,  "<Oid>", "</Oid>");
		String vbListContent = MessageUtils.getInstance().getTabContent(requestString, "<VarBindList>", "</VarBindList>");
		String[] vbStrings = getElementListContent(vbListContent, "<VarBind>", "</VarBind>");

		SnmpVarBind[] vbArray = new SnmpVarBind[vbStrings.length];
		for (int i = 0; i < vbStrings.length; i++) {
			vbArray[i] = getSnmpVarBind(vbStrings[i]);
		}
		
		// The Time field is required and must be an integer; it is passed straight to
		// startTrapRinger as the tick time.
		int tickTime = Integer.parseInt(MessageUtils.getInstance().getTabContent(requestString,  "<Time>", "</Time>"));
		
		trapUtils.startTrapRinger(ips, trapOid, vbArray, tickTime);
		return new StringBuilder();
	}

	/**
	 * Handles the request for stopping trap ringer.
	 * @return The corresponding response message(empty).
	 */
	private StringBuilder handleStopTrapRingerRequest() {
		SnmpTrapUtils trapUtils = SnmpTrapUtils.getInstance();
		// Stopping a ringer that is not running only logs a warning; both paths return an empty
		// reply.
		if (!trapUtils.IsTrapRingerRunning()) {
			logger.log(Level.WARNING, "Trap Ringer is not running.");
			return new StringBuilder();
		}
		trapUtils.stopTrapRinger();
		return new StringBuilder();
	}

	/**
	 * Handles the request for sending a single snmp trap.
	 * @param requestString The content of the request.
	 * @return The corresponding response message(empty).
	 */
	private StringBuilder handleSendSnmpTrapRequest(String requestString) {
		// Parsed the same way as a ringer start, minus the tick time, and sent once to every
		// listed address.
		String ipListContent = MessageUtils.getInstance().getTabContent(requestString,  "<IpList>", "</IpList>");
		String[] ips = getElementListContent(ipListContent, "<IP>", "</IP>");
		String trapOid = MessageUtils.getInstance().getTabContent(requestString,  "<Oid>", "</Oid>");
		String vbListContent = MessageUtils.getInstance().getTabContent(requestString, "<VarBindList>", "</VarBindList>");
		String[] vbStrings = getElementListContent(vbListContent, "<VarBind>", "</VarBind>");

		SnmpVarBind[] vbArray = new SnmpVarBind[vbStrings.length];
		for (int i = 0; i < vbStrings.length; i++) {
			vbArray[i] = getSnmpVarBind(vbStrings[i]);
		}
		
		SnmpTrapUtils.getInstance().sendTrap(ips, trapOid, vbArray);
		return new StringBuilder();
	}

	/**
	 * Handles the request for an SNMP agent.
	 * Request format:
	 *	<IP>String</IP>
	 *	<Port>int</Port>
	 *	<ReadCommunity>String</ReadCommunity>
	 *	<WriteCommunity>String</WriteCommunity>
	 *	<VarBindList>
	 *		<ListSize>int</ListSize>
	 *		<VarBind>
	 *			<Oid>String</Oid>
	 *			<VarType>String</VarType>
	 *			<VarValue>String</VarValue>
	 *		</VarBind>
	 *		...
	 *		<VarBind>
	 *			<Oid>String</Oid>
	 *			<VarType>String</VarType>
	 *			<VarValue>String</VarValue>
	 *		</VarBind>		
	 *	</VarBindList>
	 * Only the MIB-2 system group OIDs are accepted.
	 * @param requestString The content of the request.
	 * @return An empty message on success, "Fail" otherwise.
	 */
	private StringBuilder handleSnmpAgent(String requestString) {
		// IP Address
		String ipAddress = MessageUtils.getInstance().getTabContent(requestString,  "<IP>", "</IP>");

		// Port
		String portString = MessageUtils.getInstance().getTabContent(requestString,  "<Port>", "</Port>");
		// A port that does not parse is logged and left at -1, and -1 is still passed to
		// startAgent.
		int port = -1;
		try {
			port = Integer.parseInt(portString);
		} catch (NumberFormatException nfe) {
			logger.warning("Illegal port number");
		}
		
		// Read Community
		String readCommunity = MessageUtils.getInstance().getTabContent(requestString,  "<ReadCommunity>", "</ReadCommunity>");

		// Write Community
		String writeCommunity = MessageUtils.getInstance().getTabContent(requestString,  "<WriteCommunity>", "</WriteCommunity>");

		// Variable-bind array
		String vbListContent = MessageUtils.getInstance().getTabContent(requestString, "<VarBindList>", "</VarBindList>");
		String[] vbStrings = getElementListContent(vbListContent, "<VarBind>", "</VarBind>");
		
		// The AdventNet bindings built by getSnmpVarBind are converted to SNMP4J bindings for
		// SnmpAgentUtils.
		VariableBinding[] vbArray = new VariableBinding[vbStrings.length];
		for (int i = 0; i < vbStrings.length; i++) {
			
			SnmpVarBind vb = getSnmpVarBind(vbStrings[i]);

			// For each binding, the table is scanned until an entry matches. For example
			// ".1.3.6.1.2.1.1.5.0" loses its dot and matches the fifth entry.
			boolean bFound = false;
			for (int j = 0; j < MIB2_SYSTEM.length; j++) {
				String vbOid = vb.getObjectID().toString();
				if (vbOid.startsWith(".")) {
					vbOid = vbOid.substring(1);
				}
				if (vbOid.equals(MIB2_SYSTEM[j])) {
					System.out.println("Found oid " + vbOid);
					bFound = true;
					vbArray[i] = new VariableBinding();
					vbArray[i].setOid(new OID(vb.getObjectID().toString()));
					SnmpVar snmpVar = vb.getVariable();
					Variable value;
					// The four supported AdventNet types map to Integer32, UnsignedInteger32,
					// OctetString and IpAddress; any other type, or a null value, ends the whole
					// request with "Fail".
					if (snmpVar instanceof SnmpInt) {
						SnmpInt snmpInt = (SnmpInt) snmpVar;
						value = new Integer32(snmpInt.intValue());
					} else if (snmpVar instanceof SnmpUnsignedInt) {
						SnmpUnsignedInt snmpUnsignedInt = (SnmpUnsignedInt)snmpVar;
						value = new UnsignedInteger32(snmpUnsignedInt.longValue());
					} else if (snmpVar instanceof SnmpString) {
						SnmpString snmpString = (SnmpString)snmpVar;
						value = new OctetString(snmpString.toString());
					} else if (snmpVar instanceof SnmpIpAddress) {
						SnmpIpAddress snmpIpAddress = (SnmpIpAddress)snmpVar;
						value = new IpAddress(snmpIpAddress.toString());
					} else {
						logger.warning("Illegal snmp variable type");
						return new StringBuilder("Fail");
					}
					vbArray[i].setVariable(value);
					System.out.println("Set vbArray[" + i + "] with variable " + value.toString());
					break;
				}
			}
			
			// The first OID outside the table aborts the request before the agent is touched, so
			// the agent starts only when every binding has been accepted.
			if (!bFound) {
				logger.warning("SNMP agent can't handle OID " + vb.getObjectID().toString());
				return new StringBuilder("Fail");
			}
		}
		
		SnmpAgentUtils snmpAgentUtils = SnmpAgentUtils.getInstance();

		snmpAgentUtils.setStartTimeMillis(System.currentTimeMillis());
		// A false result from startAgent gives "Fail"; success gives an empty reply.
		if (!snmpAgentUtils.startAgent(ipAddress, port, readCommunity, writeCommunity, vbArray)) {
			return new StringBuilder("Fail");
		}
		
		return new StringBuilder("");
	}
	
	/**
	 * Handles request for SNMP agent changes.
	 * @param requestString The content of the request.
	 * @return The changes reported by the SNMP agent.
	 */
	private StringBuilder handleSnmpAgentChange(String requestString) {
		
		// The request body is not read; the reply is whatever change report SnmpAgentUtils
		// currently holds.
		return SnmpAgentUtils.getInstance().getAgentChange();
	}
	
	/**
	 * Constructs an SnmpVarBind based on the input content.
	 * @param content The content the forms an SnmpVarBind.
	 * @return The new SnmpVarBind.
	 */
	private SnmpVarBind getSnmpVarBind(String content) {
		// The OID is normalised by fixOid, and VarType must name an SnmpType constant exactly, or
		// valueOf throws and the whole request fails in handleRequest.
		String oid = fixOid(MessageUtils.getInstance().getTabContent(content,  "<Oid>", "</Oid>"));
		String typeString = MessageUtils.getInstance().getTabContent(content, "<VarType>", "</VarType>");
		SnmpType snmpType = SnmpType.valueOf(typeString);
		String valString = MessageUtils.getInstance().getTabContent(content, "<VarValue>", "</VarValue>");
		SnmpVar value = null;
		switch (snmpType) {
		case INTEGER:
			// INTEGER is parsed as a signed int, while LONG is parsed as a long and wrapped as an
			// unsigned SNMP value.
			value = new SnmpInt(Integer.parseInt(valString));
			break;
		case LONG:
			value = new SnmpUnsignedInt(Long.parseLong(valString));
			break;
		case STRING:
		case IP_ADDRESS:
			// The value is a comma-separated list of character codes.
			if (!valString.isEmpty()) {
				String[] charVals = valString.split(",");
				char[] charArray = new char[charVals.length];
				for (int i = 0; i < charVals.length; i++) {
					// Each code is parsed as an int and cast to char, so "65,66" becomes "AB"; a
					// code that is not a number throws NumberFormatException.
					char c = (char)Integer.parseInt(charVals[i]);
					charArray[i] = c;
				}
				if (snmpType == SnmpType.STRING) {
					value = new SnmpString(new String(charArray));
				} else {
					value = new SnmpIpAddress(new String(charArray));
				}
			} else {
				value = new SnmpString("");
			}
			break;
		}
		return new SnmpVarBind(new SnmpOID(oid), value);
	}

	/**
	 * Makes sure that the OID String starts with a dot.
	 * @param oid The input oid String.
	 * @return the new oid String.
	 */
	private String fixOid(String oid) {
		// "1.3.6" becomes ".1.3.6", and an OID that already has a leading dot is returned
		// unchanged.
		if (!oid.startsWith(".")) {
			oid = new StringBuilder(".").append(oid).toString();
		}
		return oid;
	}

	/**
	 * Handles a request to get the queued traps
	 * from the trap receiver.
	 * @param requestMessage The request string.
	 * @return A string representing the queued traps.
	 */
	private StringBuilder handleGetTrapsRequest(String requestMessage) {
		// A size of zero or less skips reading the queue, and the builder gets empty content along
		// with that size; otherwise exactly queueSize traps are read from the queue.
		int queueSize = SnmpGetSet.getInstance().getTrapsQueueSize();
		if (queueSize <= 0) {
			return MessageBuilder.getInstance().buildGetTrapsResponse(new StringBuilder(), queueSize);
		} else {
			StringBuilder queuedTrapsBuilder = SnmpGetSet.getInstance().getQueuedTraps(queueSize);
			return MessageBuilder.getInstance().buildGetTrapsResponse(queuedTrapsBuilder, queueSize);
		}
	}
	
	/**
	 * Saves the discovery result into a file.
	 * @param builder The discovery result.
	 */
	private void saveDiscoveryToFile(StringBuilder builder) {
		// Storage is on unless DiscoveryStorageEnable is set to false, and the default file name
		// is relative to the working directory.
		if (AppConfig.getInstance().getBoolean("DiscoveryStorageEnable", true)) {
			String filename = AppConfig.getInstance().getString("DiscoveryStorageFileName", "discovery.dat");
			if (logger.isLoggable(Level.INFO)) {
				logger.info(new StringBuilder("Saving discovery to file '").append(filename).append("'").toString());
			}
			File discoveryFile = new File(filename);
			try {
				// PrintStream(File) creates the file or empties an existing one, so only the
				// latest discovery is kept. Any failure is logged as a warning and not rethrown,
				// so the discovery reply is still returned.
				PrintStream ps = new PrintStream(discoveryFile);
				ps.println(builder.toString());
				ps.close();
			} catch (Exception e) {
				logger.warning(new StringBuilder("Error occurred while saving discovery to file: ").append(e.getMessage()).toString());
			}
		}
	}
	
	/**
	 * Loads the content of the last discovery file.
	 * @return The content of the last discovery file, or <code>null</code> if discovery storage is disabled.
	 */
	private String loadLastDiscoveryFile() {
		// This uses the same config keys as saveDiscoveryToFile, so it reads the file that method
		// last wrote; when storage is off it returns null.
		if (AppConfig.getInstance().getBoolean("DiscoveryStorageEnable", true)) {
			String filename = AppConfig.getInstance().getString("DiscoveryStorageFileName", "discovery.dat");
			if (logger.isLoggable(Level.INFO)) {
				logger.info(new StringBuilder("Saving discovery to file '").append(filename).append("'").toString());
			}
			File discoveryFile = new File(filename);
			// The text is returned as read, so a LOAD_LAST_DISCOVERY reply matches the earlier
			// discovery reply as it was printed, including the line break that println added.
			return AppUtils.getText(discoveryFile);
		}
		return null;
	}
}
