/*
 * A process-wide singleton that loads MIB modules from configuration, keeps one shared SNMP
 * session and sends get, get-next, get-all and set requests to remote agents. Each request method
 * builds a fresh SnmpTarget over the shared session, reopening the session first if it is no
 * longer established. It runs one operation, turns a null result with a nonzero error code into
 * SnmpTargetException, and releases the target in a finally block. It also registers itself with a
 * DataServerImpl for trap callbacks; received v1 and v2 traps become Trap objects in a bounded
 * FIFO queue that callers drain as XML. Session and queue access go through the instance monitor.
 */
package com.zalrenor.snmp;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibException;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.zalrenor.message.MessageBuilder;
import com.jalvetec.net.snmp.DataModelExtended;
import com.jalvetec.net.snmp.DataServer;
import com.jalvetec.net.snmp.DataServerImpl;
import com.jalvetec.util.AppConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements DataModelExtended so that the trap listener can call back into onTrap and onTrapV1.
 */
public class SnmpGetSet implements DataModelExtended {

	private static SnmpGetSet instance = null;
	private MibOperations mibOps = null;
	/**
	 * Shared by all targets built in getSnmpTarget; createSnmpSession closes and replaces it
	 * whenever it is not established.
	 */
	private SnmpSession session;
	public MibOperations getMibOps() {
		return mibOps;
	}

	private Logger logger = Logger.getLogger(getClass().getName());
	private DataServer trapsListener;
	/**
	 * Oldest trap at index 0; enqueuTrap caps its size at TrapsQueueMaxSize and getQueuedTraps
	 * drains it.
	 */
	private List<Trap> trapsQueue = new ArrayList<Trap>();

	/**
	 * Synchronized on the class, so concurrent first calls still create a single instance.
	 */
	public static synchronized SnmpGetSet getInstance() {
		if (instance == null) {
			instance = new SnmpGetSet();
		}
		return instance;
	}

	/**
	 * MIBs are loaded before the session so that every SnmpTarget built later shares mibOps; trap
	 * handling comes last because it hands this object to the listener.
	 */
	private SnmpGetSet() {
		createMibOperations();
		createSnmpSession();
		initTrapHandling();
	}

	private void createMibOperations() {
		mibOps = new MibOperations();
		// MibFiles holds a comma-separated list of MIB file paths, loaded in the order given.
		String mibFilesNames = AppConfig.getInstance().getString("MibFiles", "mibs/RFC1213-MIB.my");
		// One try surrounds the whole loop, so the first module that fails stops loading the rest
		// while earlier modules stay loaded; errors are only logged, so construction still
		// completes.
		try {
			String mibPathArray[] = mibFilesNames.split(",");
			for(int i =0; i < mibPathArray.length; i++){
				mibOps.loadMibModule(mibPathArray[i]);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			logger.severe(e.getMessage());
		} catch (MibException e) {
			e.printStackTrace();
			logger.severe(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			logger.severe(e.getMessage());
		}
	}

	private synchronized void createSnmpSession() {
		if (session != null)
			session.close(); // the session that is no longer established
		SnmpAPI api = new SnmpAPI();
		session = new SnmpSession(api);
		UDPProtocolOptions udp = new UDPProtocolOptions();
		session.setProtocolOptions(udp);
		// If open fails the error is only logged; the session object stays but is not established,
		// so getSnmpTarget retries and may fall back to a standalone target.
		try {
			session.open();
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Multi-OID GET; a null result with error code 0 is returned as null, not thrown. The other
	 * get methods below follow the same get, check, release pattern.
	 */
	public SnmpVar[] SnmpGetSnmpVar(SnmpOID[] oidList, String address, String readCommunity, int timeout, int retries, int port)
			throws SnmpTargetException {
		SnmpVar[] res = null;
		SnmpTarget snmpTarget = null;
		try {
			// Read requests pass an empty write community.
			snmpTarget = getSnmpTarget(address, port, timeout, retries, readCommunity, "");

			res = snmpTarget.snmpGetList(oidList);
			if (res == null) {
				if (snmpTarget.getErrorCode() != 0)
					throw new SnmpTargetException(snmpTarget, oidList);
			}
			return res;
		} finally {
			// Runs on both the return and the throw path, so the target's resources are always
			// given back.
			releaseSnmpTarget(snmpTarget);
		}

	}

	public SnmpVar SnmpGetSnmpVar(SnmpOID oid, String address, String readCommunity, int timeout, int retries, int port)
			throws SnmpTargetException {
		SnmpVar res = null;
		SnmpTarget snmpTarget = null;
		try {
			snmpTarget = getSnmpTarget(address, port, timeout, retries, readCommunity, "");

			res = snmpTarget.snmpGet(oid);
			// The one-element array lets SnmpTargetException map error index 1 back to this OID.
			SnmpOID[] oidList = { oid };
			if (res == null) {
				if (snmpTarget.getErrorCode() != 0)
					throw new SnmpTargetException(snmpTarget, oidList);
			}
			return res;
		} finally {
			releaseSnmpTarget(snmpTarget);
		}
	}

	public SnmpVar[][] SnmpGetAllSnmpVar(SnmpOID[] oidList, String address, String readCommunity, int timeout, int retries, int port)
			throws SnmpTargetException {
		SnmpVar[][] vars;
		SnmpTarget snmpTarget = null;
		try {
			snmpTarget = getSnmpTarget(address, port, timeout, retries, readCommunity, "");
			// The bean runs the operation on the OID list stored in it, so the list must be set
			// before snmpGetAllVariables.
			snmpTarget.setSnmpOIDList(oidList);

			vars = snmpTarget.snmpGetAllVariables();
			if (vars == null) {
				if (snmpTarget.getErrorCode() != 0)
					throw new SnmpTargetException(snmpTarget, oidList);
			}
			return vars;
		} finally {
			releaseSnmpTarget(snmpTarget);
		}
	}

	/**
	 * Same pattern as above, using a GETNEXT over the OID list.
	 */
	public SnmpVar[] SnmpGetNextSnmpVar(SnmpOID[] oidList, String address, String readCommunity, int timeout, int retries, int port)
			throws SnmpTargetException {
		SnmpVar[] vars;
		SnmpTarget snmpTarget = null;
		try {
			snmpTarget = getSnmpTarget(address, port, timeout, retries, readCommunity, "");
			snmpTarget.setSnmpOIDList(oidList);

			vars = snmpTarget.snmpGetNextVariables();
			if (vars == null) {
				if (snmpTarget.getErrorCode() != 0)
					throw new SnmpTargetException(snmpTarget, oidList);
			}
			return vars;
		} finally {
			releaseSnmpTarget(snmpTarget);
		}
	}

	public SnmpVarBind[] SnmpGetVariableBindings(SnmpOID[] oidList, String address, String readCommunity, int timeout, int retries, int port)
			throws SnmpTargetException {
		SnmpVarBind[] vars;
		SnmpTarget snmpTarget = null;
		try {
			snmpTarget = getSnmpTarget(address, port, timeout, retries, readCommunity, "");
			snmpTarget.setSnmpOIDList(oidList);

			vars = snmpTarget.snmpGetVariableBindings();
			if (vars == null) {
				if (snmpTarget.getErrorCode() != 0)
					throw new SnmpTargetException(snmpTarget, oidList);
			}
			return vars;
		} finally {
			releaseSnmpTarget(snmpTarget);
		}
	}

	public SnmpVarBind[][] SnmpGetAllVariableBindings(SnmpOID[] oidList, String address, String readCommunity, int timeout, int retries, int port)
			throws SnmpTargetException {
		SnmpVarBind[][] vars;
		SnmpTarget snmpTarget = null;
		try {
			snmpTarget = getSnmpTarget(address, port, timeout, retries, readCommunity, "");
			snmpTarget.setSnmpOIDList(oidList);

			vars = snmpTarget.snmpGetAllVariableBindings();
			if (vars == null) {
				if (snmpTarget.getErrorCode() != 0)
					throw new SnmpTargetException(snmpTarget, oidList);
			}
			return vars;
		} finally {
			releaseSnmpTarget(snmpTarget);
		}
	}

	public SnmpVarBind[] SnmpGetNextVariableBindings(SnmpOID[] oidList, String address, String readCommunity, int timeout, int retries, int port)
			throws SnmpTargetException {
		SnmpVarBind[] vars;
		SnmpTarget snmpTarget = null;
		try {
			snmpTarget = getSnmpTarget(address, port, timeout, retries, readCommunity, "");
			snmpTarget.setSnmpOIDList(oidList);

			vars = snmpTarget.snmpGetNextVariableBindings();
			if (vars == null) {
				if (snmpTarget.getErrorCode() != 0)
					throw new SnmpTargetException(snmpTarget, oidList);
			}
			return vars;
		} finally {
			releaseSnmpTarget(snmpTarget);
		}
	}

	/**
	 * The String-based variants pass OIDs through setObjectIDList instead of setSnmpOIDList.
	 */
	public String[] SnmpGet(String oidList[], String address, String readCommunity, int timeout, int retries, int port) throws SnmpTargetException {
		String[] vars;
		SnmpTarget snmpTarget = null;
		try {
			snmpTarget = getSnmpTarget(address, port, timeout, retries, readCommunity, "");
			snmpTarget.setObjectIDList(oidList);

			vars = snmpTarget.snmpGetList();
			if (vars == null) {
				if (snmpTarget.getErrorCode() != 0)
					throw new SnmpTargetException(snmpTarget, oidList);
			}
			return vars;
		} finally {
			releaseSnmpTarget(snmpTarget);
		}
	}

	public String[][] SnmpGetAllList(String oidList[], String address, String readCommunity, int timeout, int retries, int port)
			throws SnmpTargetException {
		String[][] vars;
		SnmpTarget snmpTarget = null;
		try {
			snmpTarget = getSnmpTarget(address, port, timeout, retries, readCommunity, "");
			snmpTarget.setObjectIDList(oidList);

			vars = snmpTarget.snmpGetAllList();
			if (vars == null) {
				if (snmpTarget.getErrorCode() != 0)
					throw new SnmpTargetException(snmpTarget, oidList);
			}
			return vars;
		} finally {
			releaseSnmpTarget(snmpTarget);
		}
	}

	public String[] SnmpGetNextList(String oidList[], String address, String readCommunity, int timeout, int retries, int port)
			throws SnmpTargetException {
		String[] vars;
		SnmpTarget snmpTarget = null;
		try {
			snmpTarget = getSnmpTarget(address, port, timeout, retries, readCommunity, "");
			snmpTarget.setObjectIDList(oidList);

			vars = snmpTarget.snmpGetNextList();
			if (vars == null) {
				if (snmpTarget.getErrorCode() != 0)
					throw new SnmpTargetException(snmpTarget, oidList);
			}
			return vars;
		} finally {
			releaseSnmpTarget(snmpTarget);
		}
	}

	/**
	 * SET request; the outcome is judged only by the target's error code, not by a returned value.
	 */
	public void SnmpSetList(String[] oids, SnmpVar[] snmpVars, String address, String writeCommunity, int timeout, int retries, int port)
			throws Exception {
		SnmpTarget snmpTarget = null;
		try {
			snmpTarget = getSnmpTarget(address, port, timeout, retries, "", writeCommunity);
			snmpTarget.setObjectIDList(oids);
			snmpTarget.snmpSetVariables(snmpVars);

			if (snmpTarget.getErrorCode() != 0) {
				// The exception is logged here and again by the catch below before being rethrown,
				// so a failed SET produces two warnings.
				SnmpTargetException snmpTargetException = new SnmpTargetException(snmpTarget, oids);
				logger.warning("SNMP Error occurred on SET " + Arrays.toString(oids) + " \r\n" + "Error string - "
						+ snmpTargetException.getMessage());
				throw snmpTargetException;
			}

		} catch (Exception e) {
			logger.warning("Exception while setting values to " + address + " " + e.getMessage());
			throw e;

		}

		finally {
			releaseSnmpTarget(snmpTarget);

		}
	}

	/**
	 * Maps a v3 setup result code to a log message: 1 and unknown codes log nothing, and -3 logs
	 * at FINE only.
	 */
	private void printV3TableResult(String deviceName, int result) {
		switch (result) {
		case 1:
			break;
		case 0:
			logger.warning("Snmp Version is not V3 For device: " + deviceName);
			break;
		case -1:
			logger.warning("Snmp V3 Discovery failed For device: " + deviceName);
			break;
		case -2:
			logger.warning("Snmp V3 Time Sync. failed For device: " + deviceName);
			break;
		case -3:
			logger.fine("Snmp V3 - user alreay create For device: " + deviceName);
			break;
		default:
			break;
		}
	}

	/**
	 * Reuses the shared session when it is established; otherwise it recreates the session, and if
	 * that is still not alive it builds a standalone SnmpTarget that carries only mibOps. The
	 * timeout is taken in milliseconds and the version is fixed at 1.
	 */
	private synchronized SnmpTarget getSnmpTarget(String ipAddress, int port, int timeout, int retries, String readCommunnity, String writeCommunity) {
		SnmpTarget snmpTarget;
		if (session != null && session.isSessionEstablished()) {
			snmpTarget = new SnmpTarget(session, mibOps);
		} else {
			createSnmpSession();
			if (session != null && session.isAlive()) {
				snmpTarget = new SnmpTarget(session, mibOps);
			} else {
				snmpTarget = new SnmpTarget();
				snmpTarget.setMibOperations(mibOps);
			}
		}
		snmpTarget.setTimeoutInMilliSec(timeout);
		snmpTarget.setRetries(retries);
		snmpTarget.setTargetHost(ipAddress);
		snmpTarget.setTargetPort(port);
		snmpTarget.setDebug(false);
		snmpTarget.setSnmpVersion(1);
		snmpTarget.setCommunity(readCommunnity);
		snmpTarget.setWriteCommunity(writeCommunity);
		return snmpTarget;
	}

	/**
	 * Public variant for callers that choose the SNMP version; the timeout is in seconds, so 3
	 * becomes 3000 ms. Callers must hand the target back to releaseSnmpTarget.
	 */
	public synchronized SnmpTarget getSnmpTarget(int timeoutSec, int retries, String ipAddress, int port, String readCommunity, String writeCommunity,
			int snmpVersion) {
		SnmpTarget snmpTarget;
		if (session != null && session.isSessionEstablished()) {
			snmpTarget = new SnmpTarget(session, mibOps);
		} else {
			createSnmpSession();
			if (session != null && session.isAlive()) {
				snmpTarget = new SnmpTarget(session, mibOps);
			} else {
				snmpTarget = new SnmpTarget();
				snmpTarget.setMibOperations(mibOps);
			}
		}

		snmpTarget.setTimeoutInMilliSec(timeoutSec * 1000);
		snmpTarget.setRetries(retries);
		snmpTarget.setTargetHost(ipAddress);
		snmpTarget.setTargetPort(port);
		snmpTarget.setCommunity(readCommunity);
		snmpTarget.setWriteCommunity(writeCommunity);
		snmpTarget.setDebug(false);
		snmpTarget.setSnmpVersion(snmpVersion);
		return snmpTarget;
	}

	public synchronized void releaseSnmpTarget(SnmpTarget snmpTarget) {
		// The null check lets finally blocks call this even when getSnmpTarget threw before
		// assignment.
		if (snmpTarget != null)
			snmpTarget.releaseResources();
	}

	private void initTrapHandling() {
		// Traps are enabled unless SnmpEnableTraps is set to false.
		boolean trapEnable = AppConfig.getInstance().getBoolean("SnmpEnableTraps", true);
		if (logger.isLoggable(Level.CONFIG))
			logger.info("SnmpEnableTraps=" + trapEnable);
		if (trapEnable) {
			try {
				trapsListener = new DataServerImpl(1, 5000, 100, 100);
				// Registers this object to receive trap callbacks from the listener.
				trapsListener.receiveTrap(this, new String[] { "127.0.0.1" });
			} catch (SnmpException e) {
				logger.warning("Failed to create DataServerImpl. Traps won't be received!");
				logger.warning("Error: " + e.getMessage());
			}
		}
	}

	private synchronized void enqueuTrap(Trap trap) {
		// The limit is read on every call. For example, with a limit of 100 and 100 queued traps,
		// the oldest is dropped and the new one added, so the size stays 100. If the limit is
		// lowered to 50 while 80 are queued, only one trap is dropped per enqueue, so the size
		// stays 80.
		int trapsQueueMaxSize = AppConfig.getInstance().getInt("TrapsQueueMaxSize", 100);
		if (trapsQueue.size() >= trapsQueueMaxSize) {
			logger.info("Traps queue has reached its limit: " + trapsQueueMaxSize);
			logger.info("The first trap in the queue will be discarded");
			dequeueTrap();
		}
		trapsQueue.add(trap);
	}

	/**
	 * Callers must hold the instance monitor; returns null on an empty queue.
	 */
	private Trap dequeueTrap() {
		if (trapsQueue.isEmpty())
			return null;
		return trapsQueue.remove(0);
	}

	/**
	 * Removes up to size traps, oldest first, and concatenates their XML. A size of 0 or less
	 * returns an empty builder. Removed traps are gone even if the caller later fails to use the
	 * result.
	 */
	public StringBuilder getQueuedTraps(int size) {
		StringBuilder result = new StringBuilder();
		synchronized (this) {
			for (int i = 0; i < size; i++) {
				Trap trap = dequeueTrap();
				// queue ran out before size traps were taken
				if (trap == null)
					break;
				result.append(trap.toXml());
			}
			return result;
		}
	}

	public synchronized int getTrapsQueueSize() {
		return trapsQueue.size();
	}

	/**
	 * The community string is ignored; any failure building or queueing the trap is caught so it
	 * does not propagate into the listener.
	 */
	public void onTrap(Vector varBinds, String community, String ip) {
		if (logger.isLoggable(Level.INFO))
			logger.info("Trap received from " + ip);
		try {
			enqueuTrap(new TrapV2(varBinds, ip));
		} catch (Exception e) {
			logger.warning("Failed to insert trap from " + ip + " to the queue: " + e.getMessage());
		}
	}

	/**
	 * Version 1 callback; keeps uptime and specific type, and ignores the community.
	 */
	public void onTrapV1(long upTime, int specificType, Vector varBinds, String community, String ip) {
		if (logger.isLoggable(Level.INFO))
			logger.info("Trap received from " + ip);
		try {
			enqueuTrap(new TrapV1(upTime, specificType, varBinds, ip));
		} catch (Exception e) {
			logger.warning("Failed to insert trap from " + ip + " to the queue: " + e.getMessage());
		}
	}

	/**
	 * No-op callbacks: errors, timeouts and polled updates are ignored.
	 */
	public void onSNMPError(String IP, int ErrorNumber, int requestID, Vector varBinds) {
	}

	public void onSNMPTimeout(String IP, int requestID) {
	}

	public void onUpdateScalar(String IP, Vector varBinds, int requestID) {
	}

	public void onUpdateTable(String IP, Vector varBinds, int requestID) {
	}

	/**
	 * Holds the sender address, the varbind vector and the local receive time in epoch
	 * milliseconds; toXml delegates formatting to MessageBuilder.
	 */
	public static abstract class Trap {
		protected long receiveTime;
		protected Vector<?> varBinds;

		protected String source;

		public Trap(long receiveTime, String source, Vector<?> varBinds) {
			this.receiveTime = receiveTime;
			this.varBinds = varBinds;
			this.source = source;
		}

		protected String toXml() {
			return MessageBuilder.getInstance().buildTrapTag(this).toString();
		}

		public long getReceiveTime() {
			return receiveTime;
		}

		public Vector<?> getVarBinds() {
			return varBinds;
		}


		public String getSource() {
			return source;
		}
	}

	public static class TrapV1 extends Trap {
		private long uptime;
		private int specificType;

		public TrapV1(long upTime, int specificType, Vector<?> varBinds, String source) {
			// The receive time is the local clock when the trap object is built, separate from the
			// agent-reported uptime.
			super(System.currentTimeMillis(), source, varBinds);
			this.uptime = upTime;
			this.specificType = specificType;
		}

		public long getUptime() {
			return uptime;
		}

		public int getSpecificType() {
			return specificType;
		}
	}

	public static class TrapV2 extends Trap {

		public TrapV2(Vector<?> varBinds, String source) {
			super(System.currentTimeMillis(), source, varBinds);
		}
	}

}
