/*
 * Turns SNMP poll, table-walk, set and trap-subscription calls into work for two managers that
 * share one SnmpAPI, which a constructor creates and starts; the optional trap port goes only to
 * the traps manager. Each add or set call loops over parallel per-device arrays, building one
 * request object per device and handing it to the requests manager. Table requests read this
 * server's timeout and retries directly, and both request kinds decrement getPacketsCounter when a
 * response or timeout arrives. destroy shuts everything down and must be the last call made.
 */
package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.Arrays;

public class DataServerImpl implements DataServer {

	SnmpAPI api = null;
	TrapsManager trapsManager = null;
	RequsetsManager requestsManager = null;

	int retries; /* Number of retries of sending. */
	int timeout; /* Time a packet waits for ACK. */
	int numberOfGetPackets = 1; /* Max number of gets sent throw network. */
	int numberOfSetPackets = 1;
	/**
	 * Decremented by RequestImpl and TableRequestImpl on each response or timeout and clamped at
	 * zero; package-private so they can update it directly.
	 */
	int getPacketsCounter = 0;
	int setPacketsCounter = 0;

	public DataServerImpl(int numberOfRetries, int timeout, int numberOfGetPackets, int numberOfSetPackets)
			throws SnmpException {
		super();
		retries = numberOfRetries;
		this.timeout = timeout;
		this.numberOfGetPackets = numberOfGetPackets;
		this.numberOfSetPackets = numberOfSetPackets;
		api = new SnmpAPI();
		// Started before either manager is created, so both receive the same running SnmpAPI.
		api.start();
		trapsManager = new TrapsManagerImpl(api);
		requestsManager = new RequestsManagerImpl(this, api, numberOfRetries, timeout, numberOfSetPackets,
				numberOfGetPackets);
	}

	// listens for traps on the given port
	public DataServerImpl(int numberOfRetries, int timeout, int numberOfGetPackets, int numberOfSetPackets,
			int trapReceivePort) throws SnmpException {
		super();
		retries = numberOfRetries;
		this.timeout = timeout;
		this.numberOfGetPackets = numberOfGetPackets;
		this.numberOfSetPackets = numberOfSetPackets;
		api = new SnmpAPI();
		api.start();
		trapsManager = new TrapsManagerImpl(api, trapReceivePort);
		requestsManager = new RequestsManagerImpl(this, api, numberOfRetries, timeout, numberOfSetPackets,
				numberOfGetPackets);
	}

	@Override
	public void setNewCommunity(String community) {
		requestsManager.setNewCommunity(community);
	}

	@Override
	public int addScalar(DataModel dataModel, String[] IP, String[] Community, String[] oids, int requestId,
			int interval) {
		// Every device defaults to port 161, the standard SNMP agent port; three IPs give {161,
		// 161, 161}.
		int port[] = new int[IP.length];
		Arrays.fill(port, 161);
		return addScalar(dataModel, IP, port, Community, oids, requestId, interval);
	}

	@Override
	public int addScalar(DataModel dataModel, String[] IP, int[] port, String[] Community, String[] oids, int requestId,
			int interval) {
		return addScalar(dataModel, IP, port, Community, oids, timeout, retries, requestId, interval);
	}

	/**
	 * IP, port and Community are parallel arrays indexed together, so port and Community need at
	 * least IP.length entries or the loop throws ArrayIndexOutOfBoundsException. Each device gets
	 * its own RequestImpl, and the result is always 0.
	 */
	public int addScalar(DataModel dataModel, String IP[], int port[], String Community[], String oids[], int timeout,
			int retries, int requestId, int interval) {
		for (int i = 0; i < IP.length; i++) {
			Request request = new RequestImpl(this, dataModel, IP[i], port[i], Community[i], timeout, retries, interval,
					requestId, oids);
			requestsManager.addRequest(request);
		}
		return 0;
	}

	@Override
	public int deleteScalar(DataModel dataModel, String IP[], int requestId) {
		int result = 0;
		// Every IP is tried even after a failure; a single false from the manager makes the whole
		// call return -1.
		for (int i = 0; i < IP.length; i++) {
			if (!requestsManager.deleteScalar(dataModel, requestId, IP[i])) {
				result = -1;
			}
		}
		return result;
	}

	@Override
	public int addTable(DataModel dataModel, String IP[], String Community[], String oids[], int requestId,
			int interval, int maxRows, int startRowIdx, int updateSize, int priority) {


		int port[] = new int[IP.length];
		Arrays.fill(port, 161);
		
		return addTable(dataModel, IP, port, Community, oids, requestId, interval, maxRows, startRowIdx, updateSize,
				priority);
	}

	@Override
	public int setScalar(DataModel dataModel, String IP[], String Community[], SnmpVarBind varBinds[], int requestId) {
		for (int i = 0; i < IP.length; i++) {
			// Set requests take no port, timeout or retries here and go through setRequest rather
			// than addRequest.
			Request request = new ScalarSetRequstImpl(this, dataModel, IP[i], Community[i], requestId, varBinds);
			requestsManager.setRequest(request);
		}
		return 0;
	}

	@Override
	public int receiveTrap(DataModel dataModel, String IP[]) {

		trapsManager.registerTrapReceive(dataModel);
		return 0;
	}

	@Override
	public int stopTrap(DataModel dataModel, String IP[]) {
		trapsManager.unregisterTrapReceive(dataModel);
		return 0;
	}

	@Override
	public void clearAll() {
		requestsManager.removeAllRequests();
		System.gc();
	}

	@Override
	public int checkCommunity(String IP, String community, String oid) {
		return requestsManager.checkCommunity(IP, community, oid);
	}

	@Override
	public int addTable(DataModel dataModel, String[] IP, int[] port, String[] Community, String[] oids, int RequestId,
			int interval, int maxRows, int startRowIdx, int updateSize, int priority) {
		for (int i = 0; i < IP.length; i++) {
			Request request = new TableRequestImpl(this, dataModel, IP[i], port[i], Community[i], interval, RequestId,
					oids, maxRows, startRowIdx, updateSize, priority);
			requestsManager.addRequest(request);
		}
		return 0;
	}

	@Override
	public void destroy() {
		// Requests are removed and the requests manager destroyed before the shared API is closed
		// and its thread interrupted. All three fields end up null, so any later call on this
		// instance throws NullPointerException.
		requestsManager.removeAllRequests();
		requestsManager.destroy();
		requestsManager = null;
		trapsManager.destroy();
		trapsManager = null;
		api.close();
		api.interrupt();
		api = null;
		System.gc();
	}
}
