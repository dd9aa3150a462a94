/*
 * Drives DataServerImpl against a DeviceStandIn SNMP agent on local UDP ports and writes every
 * DataModel callback into Recorder as a line of text. Each test starts the device with two scalars
 * and a three-row interface table, builds a server, registers requests or trap receivers, and then
 * waits on the recorder, because callbacks arrive from the server's own threads. The checks cover
 * periodic scalar polling and its removal, table walks with row limits, start rows and update
 * sizes, SET and community checks, timeouts and error statuses, trap delivery, and the release and
 * reuse of the trap port. tearDown destroys the server and closes the device after every test.
 */
package com.jalvetec.net.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.After;
import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVarBind;

public class DataServerImplTest
{
	static final String IP = "127.0.0.1";
	static final String SYS_NAME = ".1.3.6.1.2.1.1.5.0";
	static final String SYS_LOCATION = ".1.3.6.1.2.1.1.6.0";
	static final String IF_INDEX = ".1.3.6.1.2.1.2.2.1.1";
	static final String IF_DESCR = ".1.3.6.1.2.1.2.2.1.2";

	/**
	 * Set by each test and released in tearDown; a test that destroys its server itself sets this
	 * to null so tearDown does not destroy it a second time.
	 */
	DataServerImpl server;
	DeviceStandIn device;
	Recorder model = new Recorder();

	/** A DataModel that writes down every call as a line of text. */
	static class Recorder implements DataModelExtended
	{
		/**
		 * Read and written under the Recorder's monitor through add, await and matching.
		 */
		final List<String> events = new ArrayList<String>();

		synchronized void add(String event)
		{
			events.add(event);
			// Wakes a thread blocked in await so it checks the count again at once instead of
			// after its 100 ms wait.
			notifyAll();
		}

		/** Waits up to 5 s for n events starting with prefix; returns those there are then. */
		synchronized List<String> await(String prefix, int n) throws InterruptedException
		{
			long end = System.currentTimeMillis() + 5000;
			List<String> found = matching(prefix);
			// Loops until n matching lines exist or 5 s have passed; the result may hold fewer
			// than n, so callers assert its size or index into it.
			while (found.size() < n && System.currentTimeMillis() < end)
			{
				wait(100);
				found = matching(prefix);
			}
			return found;
		}

		synchronized List<String> matching(String prefix)
		{
			List<String> found = new ArrayList<String>();
			// Prefixes end in a space where it matters, so "scalar 1 " matches request 1 but not a
			// request 10 or 12.
			for (String event : events)
				if (event.startsWith(prefix))
					found.add(event);
			return found;
		}

		public void onUpdateScalar(String ip, Vector<SnmpVarBind> varBinds, int reqId)
		{
			add("scalar " + reqId + " " + ip + " " + varBinds);
		}

		public void onUpdateTable(String ip, Vector<Vector<SnmpVarBind>> rows, int reqId)
		{
			// Empty updates are not recorded, so tableWalk can count exactly the batches that
			// carry rows.
			if (!rows.isEmpty())
				add("table " + reqId + " " + ip + " " + rows);
		}

		public void onSNMPError(String ip, int errorNumber, int reqId, Vector<SnmpVarBind> varBinds)
		{
			add("error " + reqId + " " + ip + " " + errorNumber);
		}

		public void onSNMPTimeout(String ip, int reqId)
		{
			add("timeout " + reqId + " " + ip);
		}

		public void onTrap(Vector<SnmpVarBind> varBinds, String community, String ip)
		{
			add("trap " + community + " " + ip + " " + varBinds);
		}

		public void onTrapV1(long upTime, int specificType, Vector<SnmpVarBind> varBinds, String community, String ip)
		{
			add("trapV1 " + upTime + " " + specificType + " " + community + " " + ip + " " + varBinds);
		}
	}

	/**
	 * Port 0 makes the system choose a free UDP port; the socket is closed before returning so the
	 * caller can bind that port.
	 */
	static int freePort() throws Exception
	{
		try (DatagramSocket socket = new DatagramSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	DeviceStandIn startDevice(int port) throws Exception
	{
		device = new DeviceStandIn(port).put(SYS_NAME, new OctetString("switch-1"))
				.put(SYS_LOCATION, new OctetString("lab"));
		for (int row = 1; row <= 3; row++)
			device.put(IF_INDEX + "." + row, new Integer32(row)).put(IF_DESCR + "." + row, new OctetString("port" + row));
		// A third column exists for row 1 only, just after IF_DESCR; the rows tableWalk expects
		// hold only index and description, so a walk over the two requested columns must leave it
		// out.
		device.put(".1.3.6.1.2.1.2.2.1.3.1", new Integer32(6));
		return device;
	}

	@After
	public void tearDown() throws Exception
	{
		if (server != null)
			server.destroy();
		if (device != null)
			device.close();
	}

	/** Two periodic scalars through a budget of one GET at a time; deleteScalar stops one, clearAll the rest. */
	@Test
	public void scalarPollingDeleteAndClear() throws Exception
	{
		startDevice(0);
		server = new DataServerImpl(0, 1000, 1, 1);
		int port[] = { device.port };
		// Both scalars use the same device port and community; only the request ID, 1 or 2, tells
		// their callbacks apart in the recorder.
		server.addScalar(model, new String[] { IP }, port, new String[] { "public" }, new String[] { SYS_NAME }, 1, 1);
		server.addScalar(model, new String[] { IP }, port, new String[] { "public" }, new String[] { SYS_LOCATION }, 2, 1);

		List<String> first = model.await("scalar 1 ", 2);
		assertEquals(2, first.size());
		assertEquals("scalar 1 127.0.0.1 [.1.3.6.1.2.1.1.5.0: switch-1]", first.get(0));
		assertEquals("scalar 2 127.0.0.1 [.1.3.6.1.2.1.1.6.0: lab]", model.await("scalar 2 ", 2).get(1));

		// The first delete of request 1 returns 0 and a second one returns -1, since nothing is
		// left to remove.
		assertEquals(0, server.deleteScalar(model, new String[] { IP }, 1));
		assertEquals(-1, server.deleteScalar(model, new String[] { IP }, 1));
		// Counts taken just after the delete: request 2 must still produce at least one more
		// update, while request 1 must add none over the next 1200 ms.
		int deleted = model.matching("scalar 1 ").size();
		int kept = model.matching("scalar 2 ").size();
		assertTrue(model.await("scalar 2 ", kept + 1).size() > kept);
		Thread.sleep(1200);
		assertEquals(deleted, model.matching("scalar 1 ").size());

		// After clearAll the request 2 count must stay the same for 1500 ms.
		server.clearAll();
		kept = model.matching("scalar 2 ").size();
		Thread.sleep(1500);
		assertEquals(kept, model.matching("scalar 2 ").size());
	}

	/** Walks on a port other than 161: whole table, maxRows (0 = no limit), start row and update size. */
	@Test
	public void tableWalk() throws Exception
	{
		startDevice(0);
		server = new DataServerImpl(0, 1000, 2, 1);
		String ips[] = { IP };
		int port[] = { device.port };
		String community[] = { "public" };
		String columns[] = { IF_INDEX, IF_DESCR };
		// Each later request changes one argument from request 1; tracing the expected results,
		// request 2's 2 limits the walk to two rows, request 3's 2 starts it at row 2, request 4's
		// 1 sends one row per update, and request 5's 0 sets no row limit.
		server.addTable(model, ips, port, community, columns, 1, 0, 10, 1, 10, 5);
		server.addTable(model, ips, port, community, columns, 2, 0, 2, 1, 10, 5);
		server.addTable(model, ips, port, community, columns, 3, 0, 10, 2, 10, 5);
		server.addTable(model, ips, port, community, columns, 4, 0, 10, 1, 1, 5);
		server.addTable(model, ips, port, community, columns, 5, 0, 0, 1, 10, 5);

		String row1 = "[.1.3.6.1.2.1.2.2.1.1.1: 1, .1.3.6.1.2.1.2.2.1.2.1: port1]";
		String row2 = "[.1.3.6.1.2.1.2.2.1.1.2: 2, .1.3.6.1.2.1.2.2.1.2.2: port2]";
		String row3 = "[.1.3.6.1.2.1.2.2.1.1.3: 3, .1.3.6.1.2.1.2.2.1.2.3: port3]";
		assertEquals("[table 1 127.0.0.1 [" + row1 + ", " + row2 + ", " + row3 + "]]",
				model.await("table 1 ", 1).toString());
		assertEquals("[table 2 127.0.0.1 [" + row1 + ", " + row2 + "]]", model.await("table 2 ", 1).toString());
		assertEquals("[table 3 127.0.0.1 [" + row2 + ", " + row3 + "]]", model.await("table 3 ", 1).toString());
		assertEquals("[table 4 127.0.0.1 [" + row1 + "], table 4 127.0.0.1 [" + row2 + "], table 4 127.0.0.1 ["
				+ row3 + "]]", model.await("table 4 ", 3).toString());
		assertEquals("[table 5 127.0.0.1 [" + row1 + ", " + row2 + ", " + row3 + "]]",
				model.await("table 5 ", 1).toString());
		Thread.sleep(300);
		// Requests 1, 2, 3 and 5 give one batch each and request 4 gives three, so 7 lines; the
		// 300 ms pause lets any extra batch arrive before the count is checked.
		assertEquals(7, model.events.size());
	}

	/** setScalar and checkCommunity go to port 161. */
	@Test
	public void setAndCheckCommunity() throws Exception
	{
		// setScalar and checkCommunity take no port array, so the device listens on 161 here.
		startDevice(161);
		server = new DataServerImpl(0, 500, 1, 1);
		SnmpVarBind varBinds[] = { new SnmpVarBind(new SnmpOID(SYS_NAME), new SnmpString("renamed")) };
		server.setScalar(model, new String[] { IP }, new String[] { "public" }, varBinds, 7);
		assertEquals("[scalar 7 127.0.0.1 [.1.3.6.1.2.1.1.5.0: renamed]]", model.await("scalar 7", 1).toString());
		// The device's own MIB shows that the SET took effect, beyond what the reply says.
		assertEquals(new OctetString("renamed"), device.mib.get(new OID(SYS_NAME)));
		assertEquals(0, server.setPacketsCounter);

		// checkCommunity gives 0 when the device answers with this community and -1 when it does
		// not.
		assertEquals(0, server.checkCommunity(IP, "public", SYS_NAME));
		assertEquals(-1, server.checkCommunity(IP, "wrong", SYS_NAME));
	}

	/** No answer (wrong community) is a timeout until setNewCommunity; a missing OID is an error status. */
	@Test
	public void timeoutNewCommunityAndErrorStatus() throws Exception
	{
		startDevice(0);
		server = new DataServerImpl(0, 300, 1, 1);
		int port[] = { device.port };
		// The device does not answer community "old", so request 3 first ends in a timeout; after
		// setNewCommunity("public") the same request is answered.
		server.addScalar(model, new String[] { IP }, port, new String[] { "old" }, new String[] { SYS_NAME }, 3, 1);
		assertEquals("timeout 3 127.0.0.1", model.await("timeout", 1).get(0));
		server.setNewCommunity("public");
		assertEquals(1, model.await("scalar 3 ", 1).size());

		server.addScalar(model, new String[] { IP }, port, new String[] { "public" }, new String[] { ".1.3.6.1.9.9" },
				4, 0);
		// The unknown OID brings an error callback with the device's error status 2 and no update.
		assertEquals("[error 4 127.0.0.1 2]", model.await("error", 1).toString());
	}

	/** v2c traps reach every model; a v1 trap goes to onTrapV1 of a DataModelExtended and onTrap of a DataModel; a port in use is reported. */
	@Test
	public void trapsOnGivenPort() throws Exception
	{
		startDevice(0);
		int trapPort = freePort();
		// The five-argument constructor also takes the trap port, here a free port in place of a
		// fixed one.
		server = new DataServerImpl(0, 1000, 1, 1, trapPort);
		Recorder plain = new Recorder();
		// A plain DataModel, not a DataModelExtended, so the test can show a v1 trap reaching
		// onTrap when there is no onTrapV1.
		DataModel plainModel = new DataModel()
		{
			public void onUpdateScalar(String ip, Vector<SnmpVarBind> v, int r) {}
			public void onUpdateTable(String ip, Vector<Vector<SnmpVarBind>> v, int r) {}
			public void onSNMPError(String ip, int e, int r, Vector<SnmpVarBind> v) {}
			public void onSNMPTimeout(String ip, int r) {}
			public void onTrap(Vector<SnmpVarBind> varBinds, String community, String ip)
			{
				plain.onTrap(varBinds, community, ip);
			}
		};
		server.receiveTrap(model, new String[] { IP });
		server.receiveTrap(plainModel, new String[] { IP });

		PDU v2 = new PDU();
		v2.setType(PDU.TRAP);
		v2.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(500)));
		v2.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.6.3.1.1.5.3")));
		device.sendTrap(v2, SnmpConstants.version2c, trapPort);
		// The two bindings of the v2c trap appear in order, after the community and the sender
		// address, and the same line reaches both models.
		String trap = "trap public 127.0.0.1 [.1.3.6.1.2.1.1.3.0: 500, .1.3.6.1.6.3.1.1.4.1.0: .1.3.6.1.6.3.1.1.5.3]";
		assertEquals(trap, model.await("trap ", 1).get(0));
		assertEquals(trap, plain.await("trap ", 1).get(0));

		PDUv1 v1 = new PDUv1();
		v1.setType(PDU.V1TRAP);
		v1.setEnterprise(new OID("1.3.6.1.4.1.9"));
		v1.setAgentAddress(new IpAddress(IP));
		v1.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
		v1.setSpecificTrap(7);
		v1.setTimestamp(1234);
		v1.add(new VariableBinding(new OID(SYS_NAME), new OctetString("switch-1")));
		device.sendTrap(v1, SnmpConstants.version1, trapPort);
		assertEquals("trapV1 1234 7 public 127.0.0.1 [.1.3.6.1.2.1.1.5.0: switch-1]", model.await("trapV1", 1).get(0));
		// The plain model gets the v1 trap through onTrap as its second trap line, holding only
		// the trap's own binding, without the timestamp or the specific type.
		assertEquals("trap public 127.0.0.1 [.1.3.6.1.2.1.1.5.0: switch-1]", plain.await("trap ", 2).get(1));

		server.stopTrap(model, new String[] { IP });
		server.stopTrap(plainModel, new String[] { IP });
		device.sendTrap(v2, SnmpConstants.version2c, trapPort);
		Thread.sleep(300);
		// Only the trap and trapV1 lines are in model after stopTrap, so the repeated v2c trap was
		// not delivered.
		assertEquals(2, model.events.size());
		server.destroy();
		server = null;
		// Binding the port here would throw if destroy had kept it open.
		new DatagramSocket(trapPort).close(); // destroy has let the port go

		Logger log = Logger.getLogger(TrapsManagerImpl.class.getName());
		List<String> warnings = new ArrayList<String>();
		// Collects what TrapsManagerImpl logs while another socket holds the trap port.
		Handler handler = new StreamHandler()
		{
			public void publish(LogRecord r)
			{
				warnings.add(r.getMessage());
			}
		};
		log.addHandler(handler);
		try (DatagramSocket taken = new DatagramSocket(trapPort))
		{
			server = new DataServerImpl(0, 1000, 1, 1, trapPort);
			server.receiveTrap(model, new String[] { IP });
		}
		log.removeHandler(handler);
		// Exactly one warning is logged when the trap port is already taken as the server starts
		// receiving traps.
		assertEquals(1, warnings.size());
	}
}
