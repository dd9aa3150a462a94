package com.zalrenor.snmp.agent;

import com.zalrenor.message.MessageBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

// Singleton holding the state of the simulated SNMP agent
public class SnmpAgentUtils {
	/**
	 * Compared against OID.toString(), which has no leading dot, so this form must stay dot-free
	 * to match.
	 */
	private static final String sysUpTime = "1.3.6.1.2.1.1.3.0"; // The OID for the system up time

	/**
	 * Set through setStartTimeMillis before requests arrive; while it is 0, sysUpTime is reported
	 * as time since the epoch.
	 */
	private long startTimeMillis = 0; // the time at which the requested agent was started. This is required to ensure that when the sysUpTime value is requested
									  // we can return a relative value with respect to current time.

	private AgentCommandResponder acr = null; // the command responder which is used to store all vb details and check for state change

	private static SnmpAgentUtils instance = null; // the singleton it is initialized later

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized SnmpAgentUtils getInstance() {
		if (instance == null) {
			instance = new SnmpAgentUtils();
		}
		return instance;
	}

	// returns false if the agent could not be started on the address and port
	public boolean startAgent(String ipAddress, int port, String readCommunity, String writeCommunity, VariableBinding[] vbArray) {
		// Returns true without checking whether address, port, communities or bindings differ from
		// the running agent.
		if (isStarted()) { // if the agent was already running then we should not attempt to start it again
			return true;
		}
		UdpAddress address = null;
		DefaultUdpTransportMapping mapping = null;
		try {
			address = new UdpAddress(InetAddress.getByName(ipAddress), port);
			mapping = new DefaultUdpTransportMapping(address); // creating the transport mapping for the Snmp object
		}
		catch (UnknownHostException uhe) {
			uhe.printStackTrace(); //TODO: use Logger proper
			return false;
		}
		catch (IOException ioe) {
			ioe.printStackTrace(); //TODO: Use Logger proper
			return false;
		}
		Snmp snmp = new Snmp(mapping);
		acr = new AgentCommandResponder(readCommunity, writeCommunity, vbArray); // initialize the ACR with required data
		snmp.addCommandResponder(acr); // a handler has been added for any incoming messages.
		try {
			snmp.listen(); // now listen to the incoming messages
		}
		catch (IOException e) {
			e.printStackTrace(); //TODO: Use logger proper
			// isStarted() relies on acr being non-null only after listen() succeeds.
			acr = null; // not listening, so not started
			return false;
		}
		return true;
	}

	/**
	 * Returns an empty binding list both when the agent is not started and when nothing changed
	 * since the last call.
	 */
	public StringBuilder getAgentChange() { // returns an update about any change in any of the variable bindings
		StringBuilder sb = new StringBuilder();
		if (isStarted()) {
			if (isChanged()) { // if there is a change in at least one vb then the agent is said to be changed
				setChanged(false); // reset the state first, so that a SET arriving while the response is built is reported next time
				sb = MessageBuilder.getInstance().buildAgentChangeResponse(acr.getVbArray());
			}
			else {
				sb = MessageBuilder.getInstance().buildAgentChangeResponse(new VariableBinding[0]); // this indicates no change
			}
		}
		else {
			sb = MessageBuilder.getInstance().buildAgentChangeResponse(new VariableBinding[0]); // this indicates no change
		}
		return sb;
	}

	private boolean isStarted() { // uses the state of the ACR to mark if the agent has started
		if (acr != null) {
			return true;
		}
		return false;
	}

	/**
	 * Only valid after a successful startAgent, because acr is null before that.
	 */
	public boolean isChanged() {
		return acr.isHasChanged();
	}

	public void setChanged(boolean changed) {
		acr.setHasChanged(changed);
	}

	private class AgentCommandResponder implements CommandResponder { // needs to be a CommandResponder
		private String readCommunity;
		private String writeCommunity;
		private VariableBinding[] vbArray;
		private volatile boolean hasChanged = false; // set on the listener thread, read on the request thread
		/**
		 * Indexed by position in vbArray, so only entries 3 to 5 accept SET; vbArray must keep
		 * that order.
		 */
		private final boolean[] READ_WRITE_ATTRIBUTE = {false, false, false, true, true, true, false};

		public AgentCommandResponder(String readComm, String writeComm, VariableBinding[] vbArray) { // anyone concerned can initialize with required data which it shares with the outer class
			readCommunity = readComm;
			writeCommunity = writeComm;
			this.vbArray = vbArray;
		}
		@Override
		public void processPdu(CommandResponderEvent crEvt) {
			PDU pdu = crEvt.getPDU();
			PDU response = new PDU(); // we must send a PDU response to be eventually sent to the original requester
			response.setRequestID(pdu.getRequestID());
			response.setType(PDU.RESPONSE); // this should always be a response
			response.setErrorIndex(0);
			response.setErrorStatus(0);
			boolean bCommunity = true;
			switch (pdu.getType()) { // match the request type for this incoming PDU with some known types
			case PDU.GET:
				System.out.println("Get");
				// The community arrives as the security name bytes and is compared as text.
				if (new String(crEvt.getSecurityName()).equals(readCommunity)) { // checking if the right community is in place
					Vector<? extends VariableBinding> vec = pdu.getVariableBindings(); // get all the vbs in this SNMP request
					for (int i = 0; i < vec.size(); i++) {
						VariableBinding varBind = vec.get(i);
						boolean bFound = false;
						for (int j = 0; j < vbArray.length; j++) {
							if (varBind.getOid().equals(vbArray[j].getOid())) { // we have this OID in our local copy of data
								if (varBind.getOid().toString().equals(sysUpTime)) { // the system up time is not constant so we need to dynamically update this
									long currTime = System.currentTimeMillis();
									// Integer division truncates. For example, 12,345 ms elapsed
									// gives 1234 ticks.
									long upTime = (currTime - startTimeMillis)/10; // converting to centi-seconds
									TimeTicks timeTicks = new TimeTicks(upTime);
									// The stored binding is updated in place, so later GETNEXT
									// results also carry this value.
									vbArray[j].setVariable(timeTicks);
								}
								response.add(vbArray[j]); // add details about the vb to the response
								bFound = true;
								break;
							}
						}
						if (!bFound) { // still not found?
							// The error index is 1-based. Bindings found before the failing one
							// stay in the response.
							response.setErrorIndex(i + 1);
							response.setErrorStatus(PDU.noSuchName);
							break;
						}
					}
				}
				else {
					bCommunity = false;
				}
				break;
			case PDU.GETNEXT:
				System.out.println("Get Next");
				if (new String(crEvt.getSecurityName()).equals(readCommunity)) { //check if the community is OK
					Vector<? extends VariableBinding> vec = pdu.getVariableBindings(); // get all the vbs in this SNMP request
					for (int i = 0; i < vec.size(); i++) {
						VariableBinding varBind = vec.get(i);
						boolean bFound = false;
						for (int j = 0; j < vbArray.length; j++) {

							OID oid = varBind.getOid();

							// Returns the first stored entry greater than the request, which is
							// the true successor only if vbArray is sorted by OID. A request at or
							// past the last OID gets noSuchName.
							if (oid.compareTo(vbArray[j].getOid()) < 0) { // we have found an OID which is just greater (on the MIB view) than the
								// requested OID
								if (vbArray[j].getOid().toString().equals(sysUpTime)) { // this updates the system up time to the current value
									long currTime = System.currentTimeMillis();
									long upTime = (currTime - startTimeMillis)/10; // converting to centi seconds
									TimeTicks timeTicks = new TimeTicks(upTime);
									vbArray[j].setVariable(timeTicks);
								}
								response.add(vbArray[j]); // now add this into the response
								bFound = true;
								break;
							}
						}
						if (!bFound) { // if no OID was found that means we need to tell the receiver of that
							response.setErrorIndex(i + 1);
							response.setErrorStatus(PDU.noSuchName);
							break;
						}
					}
				}
				else {
					bCommunity = false;
				}
				break;
			case PDU.SET:
				System.out.println("Set");
				if (new String(crEvt.getSecurityName()).equals(writeCommunity)) { // update the attributed only if the community matches
					Vector<? extends VariableBinding> vec = pdu.getVariableBindings(); // get all the VBs from the incoming request PDU
					int error = 0;
					for (int i = 0; i < vec.size(); i++) {
						VariableBinding varBind = vec.get(i);
						boolean bFound = false;
						for (int j = 0; j < vbArray.length; j++) {
							if (varBind.getOid().equals(vbArray[j].getOid())) {
								bFound = true;
								if (READ_WRITE_ATTRIBUTE[j]) { // attribute has RW access
									// Bindings applied before a later failing one are not rolled
									// back.
									vbArray[j] = varBind; // update the value
									response.add(varBind);
									// Set on the listener thread, then read and cleared by
									// getAgentChange on the caller's thread.
									setHasChanged(true); // mark the agent as 'changed'
								}
								else {
									error = PDU.notWritable;
								}
								break;
							}
						}
						if (error !=0) {
							response.setErrorIndex(i + 1);
							response.setErrorStatus(error);
							break;
						}
						if (!bFound) {
							response.setErrorIndex(i + 1);
							response.setErrorStatus(PDU.noSuchName);
							break;
						}
					}
				}
				else {
					bCommunity = false;
				}
				break;
			// Other PDU types get an empty response with no error.
			default:
				break;
			}
			crEvt.setProcessed(true); // this is for the listener, that an event has been processed
			try {
				// With a wrong community nothing is returned, so the requester sees a timeout.
				if (bCommunity) { // the message PDU is always sent only back if things are OK with the community
					crEvt.getMessageDispatcher().returnResponsePdu(crEvt.getMessageProcessingModel(), crEvt.getSecurityModel(), crEvt.getSecurityName(),
							crEvt.getSecurityLevel(), response, crEvt.getMaxSizeResponsePDU(), crEvt.getStateReference(), new StatusInformation());
				}
			}
			catch (MessageException me) {
				me.printStackTrace(); //TODO: Use the logger proper
			}
		}
		public boolean isHasChanged() {
			return hasChanged;
		}
		public void setHasChanged(boolean hasChanged) {
			this.hasChanged = hasChanged;
		}
		public VariableBinding[] getVbArray() {
			return vbArray;
		}
	}

	public long getStartTimeMillis() {
		return startTimeMillis;
	}

	public void setStartTimeMillis(long startTimeMillis) {
		this.startTimeMillis = startTimeMillis;
	}
}
