// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.beans;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.PDU;

import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;

/**
 * Synchronous SNMPv1/v2c requests to one agent: GET, GETNEXT, table walk (repeated GETNEXT) and SET.
 * <p>
 * A request that fails returns null and leaves {@link #getErrorCode()} != 0: the SNMP error status for an error
 * response (with {@link #getErrorIndex()} 1-based as in the PDU), 255 (0xff) for a timeout (then
 * {@link #getErrorString()} contains "Request Timed Out"), 254 (0xfe) for a failure before or while sending
 * (unknown host, OID missing or unknown, socket error). The error state stays until the next request, also across
 * {@link #releaseResources()}. No unchecked exception leaves a request method.
 * <p>
 * GETs and walks send the read community, SETs the write community. A target created with a session sends through
 * it (many targets may share one open session from many threads); otherwise it opens a session of its own, closed by
 * {@link #releaseResources()}. One target is meant for one thread at a time.
 */
public class SnmpTarget {

	private static final Logger logger = Logger.getLogger(SnmpTarget.class.getName());

	private static final int ERROR_TIMEOUT = 0xff;
	private static final int ERROR_LOCAL = 0xfe;

	private final SnmpSession sharedSession;
	private SnmpSession ownSession;
	private MibOperations mibOperations;

	private String targetHost;
	private int targetPort = 161;
	private int timeout = 5000;
	private int retries;
	private int version;
	private String community = "public";
	private String writeCommunity;
	private boolean debug;

	private SnmpOID[] oidList;
	private String[] oidNames;

	private int errorCode;
	private int errorIndex;
	private String errorString = "";

	/** A target with a session of its own, opened at the first request. */
	public SnmpTarget() {
		this(null, null);
	}

	/** A target that sends through {@code session} (falling back to a session of its own while that is not open). */
	public SnmpTarget(SnmpSession session, MibOperations mibOperations) {
		this.sharedSession = session;
		this.mibOperations = mibOperations;
	}

	/** Resolves the names given to {@link #setObjectIDList(String[])}. */
	public void setMibOperations(MibOperations mibOperations) {
		this.mibOperations = mibOperations;
	}

	public void setTimeoutInMilliSec(int timeout) {
		this.timeout = timeout;
	}

	/** Resends after the first try times out. */
	public void setRetries(int retries) {
		this.retries = retries;
	}

	public void setTargetHost(String targetHost) {
		this.targetHost = targetHost;
	}

	public String getTargetHost() {
		return targetHost;
	}

	public void setTargetPort(int targetPort) {
		this.targetPort = targetPort;
	}

	/** When true, requests and their outcome are logged at INFO. */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** 0 = SNMPv1 (the default), 1 = SNMPv2c. */
	public void setSnmpVersion(int version) {
		this.version = version;
	}

	/** The read community, sent with GET, GETNEXT and walks. */
	public void setCommunity(String community) {
		this.community = community;
	}

	/** The write community, sent with SET; if never set, the read community is used. */
	public void setWriteCommunity(String writeCommunity) {
		this.writeCommunity = writeCommunity;
	}

	/** The OIDs the list methods work on. */
	public void setSnmpOIDList(SnmpOID[] oids) {
		oidList = oids == null ? null : oids.clone();
		oidNames = null;
	}

	/**
	 * The OIDs the list methods work on, as dotted OIDs or MIB names (e.g. "sysName.0") resolved through the
	 * {@link MibOperations} when a request is made.
	 */
	public void setObjectIDList(String[] oids) {
		oidNames = oids == null ? null : oids.clone();
		oidList = null;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** 1-based index of the varbind the error is about, 0 if none. */
	public int getErrorIndex() {
		return errorIndex;
	}

	public String getErrorString() {
		return errorString;
	}

	/** Closes the session of the target's own, if it opened one. The error state and a shared session stay. */
	public void releaseResources() {
		SnmpSession own;
		synchronized (this) {
			own = ownSession;
			ownSession = null;
		}
		if (own != null) {
			own.close();
		}
	}

	// ---- GET

	/** GET of {@code oids}; the values in request order, or null. */
	public SnmpVar[] snmpGetList(SnmpOID[] oids) {
		return values(get(oids == null ? null : oids.clone()));
	}

	/** GET of one OID; its value, or null. */
	public SnmpVar snmpGet(SnmpOID oid) {
		SnmpVar[] result = snmpGetList(new SnmpOID[] { oid });
		return result == null ? null : result[0];
	}

	/** GET of the OID list; the varbinds in request order, or null. */
	public SnmpVarBind[] snmpGetVariableBindings() {
		return get(null);
	}

	/** GET of the OID list; the values as strings, or null. */
	public String[] snmpGetList() {
		return strings(values(get(null)));
	}

	// ---- GETNEXT

	/** GETNEXT of the OID list; the varbinds, or null. */
	public SnmpVarBind[] snmpGetNextVariableBindings() {
		return getNext();
	}

	/** GETNEXT of the OID list; the values, or null. */
	public SnmpVar[] snmpGetNextVariables() {
		return values(getNext());
	}

	/** GETNEXT of the OID list; the values as strings, or null. */
	public String[] snmpGetNextList() {
		return strings(values(getNext()));
	}

	// ---- walk

	/**
	 * Walks the columns of the OID list with GETNEXT until the first column leaves its subtree: one row per response,
	 * indexed [row][column] in OID-list order. An empty table gives an empty array; a failure gives null.
	 */
	public SnmpVarBind[][] snmpGetAllVariableBindings() {
		return walk();
	}

	/** As {@link #snmpGetAllVariableBindings()}, the values only. */
	public SnmpVar[][] snmpGetAllVariables() {
		SnmpVarBind[][] rows = walk();
		if (rows == null) {
			return null;
		}
		SnmpVar[][] result = new SnmpVar[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			result[i] = values(rows[i]);
		}
		return result;
	}

	/** As {@link #snmpGetAllVariableBindings()}, the values as strings. */
	public String[][] snmpGetAllList() {
		SnmpVarBind[][] rows = walk();
		if (rows == null) {
			return null;
		}
		String[][] result = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			result[i] = strings(values(rows[i]));
		}
		return result;
	}

	// ---- SET

	/**
	 * SET of the OID list to {@code values} (same order and count) with the write community.
	 *
	 * @return the values of the response, or null on failure (see {@link #getErrorCode()})
	 */
	public SnmpVar[] snmpSetVariables(SnmpVar[] values) {
		try {
			clearError();
			SnmpOID[] oids = resolveList();
			if (oids == null) {
				return null;
			}
			if (values == null || values.length != oids.length) {
				fail(ERROR_LOCAL, "SET needs one value per OID (" + oids.length + " OIDs, "
						+ (values == null ? 0 : values.length) + " values)", 0);
				return null;
			}
			for (int i = 0; i < values.length; i++) {
				if (values[i] == null) {
					fail(ERROR_LOCAL, "No value given for " + oids[i], i + 1);
					return null;
				}
			}
			String writeCommunity = this.writeCommunity != null ? this.writeCommunity : community;
			return values(exchange((byte) PDU.SET, oids, values, writeCommunity));
		}
		catch (RuntimeException e) {
			fail(ERROR_LOCAL, "SET failed: " + e, 0);
			return null;
		}
	}

	// ---- internals

	private SnmpVarBind[] get(SnmpOID[] given) {
		try {
			clearError();
			SnmpOID[] oids = given != null ? given : resolveList();
			if (oids == null) {
				return null;
			}
			return exchange((byte) PDU.GET, oids, null, community);
		}
		catch (RuntimeException e) {
			fail(ERROR_LOCAL, "GET failed: " + e, 0);
			return null;
		}
	}

	private SnmpVarBind[] getNext() {
		try {
			clearError();
			SnmpOID[] oids = resolveList();
			if (oids == null) {
				return null;
			}
			return exchange((byte) PDU.GETNEXT, oids, null, community);
		}
		catch (RuntimeException e) {
			fail(ERROR_LOCAL, "GETNEXT failed: " + e, 0);
			return null;
		}
	}

	private SnmpVarBind[][] walk() {
		try {
			clearError();
			SnmpOID[] columns = resolveList();
			if (columns == null) {
				return null;
			}
			long[] base = arcs(columns[0]);
			long[] previous = base;
			SnmpOID[] current = columns.clone();
			List<SnmpVarBind[]> rows = new ArrayList<SnmpVarBind[]>();
			while (true) {
				SnmpPDU response = send((byte) PDU.GETNEXT, current, null, community);
				if (response == null) {
					return null;
				}
				if (response.getErrstat() != 0) {
					if (response.getErrstat() == PDU.noSuchName && version == 0) {
						break; // SNMPv1: the end of the MIB view was reached
					}
					failStatus(response);
					return null;
				}
				SnmpVarBind[] row = varBinds(response, current.length);
				if (row == null) {
					return null;
				}
				long[] first = arcs(row[0].getObjectID());
				if (!isBelow(base, first) || compare(first, previous) <= 0) {
					break; // left the first column, or endOfMibView / an agent that does not advance
				}
				rows.add(row);
				previous = first;
				for (int i = 0; i < row.length; i++) {
					current[i] = row[i].getObjectID();
				}
			}
			if (debug) {
				logger.info("Walk of " + targetHost + ":" + targetPort + " gave " + rows.size() + " rows");
			}
			return rows.toArray(new SnmpVarBind[rows.size()][]);
		}
		catch (RuntimeException e) {
			fail(ERROR_LOCAL, "Walk failed: " + e, 0);
			return null;
		}
	}

	/** One request; the response varbinds (one per request varbind), or null with the error set. */
	private SnmpVarBind[] exchange(byte command, SnmpOID[] oids, SnmpVar[] values, String community) {
		SnmpPDU response = send(command, oids, values, community);
		if (response == null) {
			return null;
		}
		if (response.getErrstat() != 0) {
			failStatus(response);
			return null;
		}
		return varBinds(response, oids.length);
	}

	/** Sends one request and waits; the response whatever its error status, or null with the error set. */
	private SnmpPDU send(byte command, SnmpOID[] oids, SnmpVar[] values, String community) {
		for (int i = 0; i < oids.length; i++) {
			if (oids[i] == null) {
				fail(ERROR_LOCAL, "No OID given at position " + (i + 1), i + 1);
				return null;
			}
		}
		if (targetHost == null || targetHost.trim().isEmpty()) {
			fail(ERROR_LOCAL, "No target host given", 0);
			return null;
		}
		SnmpPDU pdu = new SnmpPDU();
		pdu.setProtocolOptions(new UDPProtocolOptions(targetHost.trim(), targetPort));
		pdu.setCommand(command);
		pdu.setCommunity(community == null ? "" : community);
		pdu.setVersion(version);
		pdu.setTimeout(timeout);
		pdu.setRetries(retries);
		for (int i = 0; i < oids.length; i++) {
			if (values == null) {
				pdu.addNull(oids[i]);
			}
			else {
				pdu.addVariableBinding(new SnmpVarBind(oids[i], values[i]));
			}
		}
		SnmpPDU response;
		try {
			response = session().syncSend(pdu);
		}
		catch (SnmpException e) {
			fail(ERROR_LOCAL, e.getMessage(), 0);
			return null;
		}
		if (response == null) {
			fail(ERROR_TIMEOUT, "Request Timed Out (" + targetHost + ":" + targetPort + ")", 0);
			return null;
		}
		if (debug) {
			logger.info("Request " + pdu + " answered by " + response);
		}
		return response;
	}

	private SnmpVarBind[] varBinds(SnmpPDU response, int expected) {
		List<SnmpVarBind> list = response.getVariableBindings();
		if (list.size() != expected) {
			fail(ERROR_LOCAL, "Response from " + targetHost + " has " + list.size() + " variable bindings, "
					+ expected + " expected", 0);
			return null;
		}
		return list.toArray(new SnmpVarBind[list.size()]);
	}

	private synchronized SnmpSession session() throws SnmpException {
		if (sharedSession != null && sharedSession.isSessionEstablished()) {
			return sharedSession;
		}
		if (ownSession == null || !ownSession.isSessionEstablished()) {
			SnmpSession session = new SnmpSession(new SnmpAPI());
			session.open();
			ownSession = session;
		}
		return ownSession;
	}

	/** The OID list, resolving names; null with the error set if it is empty or a name is unknown. */
	private SnmpOID[] resolveList() {
		SnmpOID[] oids;
		if (oidList != null) {
			oids = oidList.clone();
		}
		else if (oidNames != null) {
			oids = new SnmpOID[oidNames.length];
			for (int i = 0; i < oidNames.length; i++) {
				oids[i] = resolve(oidNames[i]);
				if (oids[i] == null) {
					fail(ERROR_LOCAL, "Unknown OID " + oidNames[i], i + 1);
					return null;
				}
			}
		}
		else {
			oids = null;
		}
		if (oids == null || oids.length == 0) {
			fail(ERROR_LOCAL, "No OID given", 0);
			return null;
		}
		return oids;
	}

	private SnmpOID resolve(String name) {
		if (name == null) {
			return null;
		}
		if (mibOperations != null) {
			return mibOperations.getSnmpOID(name);
		}
		try {
			return new SnmpOID(name);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	private void clearError() {
		errorCode = 0;
		errorIndex = 0;
		errorString = "";
	}

	private void fail(int code, String text, int index) {
		errorCode = code;
		errorIndex = index;
		errorString = text;
		if (debug) {
			logger.log(Level.INFO, "SNMP request to " + targetHost + ":" + targetPort + " failed: " + text);
		}
	}

	private void failStatus(SnmpPDU response) {
		fail(response.getErrstat(), PDU.toErrorStatusText(response.getErrstat()), response.getErrindex());
	}

	private static SnmpVar[] values(SnmpVarBind[] varBinds) {
		if (varBinds == null) {
			return null;
		}
		SnmpVar[] result = new SnmpVar[varBinds.length];
		for (int i = 0; i < varBinds.length; i++) {
			result[i] = varBinds[i].getVariable();
		}
		return result;
	}

	private static String[] strings(SnmpVar[] vars) {
		if (vars == null) {
			return null;
		}
		String[] result = new String[vars.length];
		for (int i = 0; i < vars.length; i++) {
			result[i] = String.valueOf(vars[i]);
		}
		return result;
	}

	/** The arcs of an OID, read from its dotted form. */
	private static long[] arcs(SnmpOID oid) {
		String s = oid.toString();
		if (s.isEmpty()) {
			return new long[0];
		}
		String[] parts = s.substring(1).split("\\.");
		long[] result = new long[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Long.parseLong(parts[i]);
		}
		return result;
	}

	/** True if {@code oid} lies strictly below {@code base}. */
	private static boolean isBelow(long[] base, long[] oid) {
		if (oid.length <= base.length) {
			return false;
		}
		for (int i = 0; i < base.length; i++) {
			if (base[i] != oid[i]) {
				return false;
			}
		}
		return true;
	}

	private static int compare(long[] a, long[] b) {
		for (int i = 0; i < a.length && i < b.length; i++) {
			if (a[i] != b[i]) {
				return a[i] < b[i] ? -1 : 1;
			}
		}
		return Integer.compare(a.length, b.length);
	}
}
