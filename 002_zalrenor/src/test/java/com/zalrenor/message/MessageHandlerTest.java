package com.zalrenor.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrenor.AppUtils;
import com.zalrenor.comm.RequestProcessor;
import com.zalrenor.comm.tcp.TcpServerImpl;
import com.zalrenor.snmp.SnmpGetSet;
import com.zalrenor.snmp.agent.SnmpAgentUtils;
import com.zalrenor.snmp.traps.SnmpTrapUtils;
import com.jalvetec.net.snmp.DataServer;
import com.jalvetec.util.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The gateway's message types, each sent over TCP to a TcpServerImpl with a MessageHandler, joined as
 * TcpServerRunner joins them; then the rules they rest on. SNMP agents run on 127.0.0.x at the gateway's
 * SNMP port (SnmpPortNum); the gateway's trap listener holds UDP 162 while this class runs.
 */
public class MessageHandlerTest {

	/**
	 * Prefix of the system group; SYSTEM + "5.0" is sysName, which the agents fill with the names
	 * the discovery checks look for.
	 */
	private static final String SYSTEM = "1.3.6.1.2.1.1.";
	/**
	 * Rows of these two columns are indexed by the MAC in decimal: the index .0.17.34.51.68.85
	 * goes with the bytes 00 11 22 33 44 55.
	 */
	private static final String FDB_ADDRESS = "1.3.6.1.2.1.17.4.3.1.1";
	private static final String FDB_PORT = "1.3.6.1.2.1.17.4.3.1.2";
	private static final String IP_AD_ENT_ADDR = "1.3.6.1.2.1.4.20.1.1.10.1.2.3";
	private static final String IF_IN_OCTETS = "1.3.6.1.2.1.2.2.1.10.1";
	private static final String TRAP_OID = "1.3.6.1.4.1.8072.2.3.0.1";
	/**
	 * Agents must bind to the port the gateway sends to, which is read from the same setting, or
	 * 161 when that setting is unset.
	 */
	private static final int SNMP_PORT = AppConfig.getInstance().getInt("SnmpPortNum", 161);

	private static TestAgent switchAgent; // 127.0.0.3: a switch by its sysObjectID
	private static TestAgent bridgeAgent; // 127.0.0.4: a switch only by its name
	private static Socket client;
	private static Snmp snmp;
	/**
	 * The bytes of discovery.dat before the class ran, or null if the file was absent; the
	 * discovery tests overwrite the file and stopGateway writes these bytes back.
	 */
	private static byte[] savedDiscovery;
	/**
	 * Raised by each send, so every request of the run gets its own id.
	 */
	private static int requestId = 0;

	@BeforeClass
	public static void startGateway() throws Exception {
		File discovery = new File("discovery.dat");
		savedDiscovery = discovery.exists() ? Files.readAllBytes(discovery.toPath()) : null;

		switchAgent = new TestAgent("127.0.0.3", switchOid(), "switch-three");
		// Two bridge table rows on the switch agent: the MAC in the address column and port 1 or 2
		// in the port column, under the same MAC index.
		switchAgent.put(FDB_ADDRESS + ".0.17.34.51.68.85", new OctetString(new byte[] { 0, 0x11, 0x22, 0x33, 0x44, 0x55 }));
		switchAgent.put(FDB_ADDRESS + ".0.170.187.204.221.238", new OctetString(new byte[] { 0, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee }));
		switchAgent.put(FDB_PORT + ".0.17.34.51.68.85", new Integer32(1));
		switchAgent.put(FDB_PORT + ".0.170.187.204.221.238", new Integer32(2));
		switchAgent.put(IP_AD_ENT_ADDR, new IpAddress("10.1.2.3"));
		// 3000000000 is above the signed 32-bit maximum, so reading it back as 3000000000 shows
		// the value isn't taken as an int.
		switchAgent.put(IF_IN_OCTETS, new Counter32(3000000000L));
		bridgeAgent = new TestAgent("127.0.0.4", "1.3.6.1.4.1.99999.1", "bridge-four");
		bridgeAgent.put(FDB_ADDRESS + ".0.1.2.3.4.5", new OctetString(new byte[] { 0, 1, 2, 3, 4, 5 }));
		bridgeAgent.put(FDB_PORT + ".0.1.2.3.4.5", new Integer32(7));

		// Bound to port 0 so the system picks a free port; used as the source of traps and direct
		// requests.
		snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName("127.0.0.1"), 0)));
		snmp.listen();

		// as TcpServerRunner: the trap listener first, then the TCP server with the MessageHandler
		SnmpGetSet.getInstance();
		// The client connects once and serves every test; sendRaw is synchronized so requests on
		// it can't interleave.
		client = serve(new MessageHandler());
	}

	/** A TcpServerImpl on a free port with the processor, run by a daemon thread; gives a client connected to it. */
	private static Socket serve(RequestProcessor processor) throws IOException {
		int port;
		// Opens and closes a ServerSocket only to learn a free port for the server.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		final TcpServerImpl server = new TcpServerImpl(InetAddress.getByName("127.0.0.1"), port);
		server.addRequestProcessor(processor);
		Thread serverThread = new Thread(new Runnable() {
			public void run() {
				server.start();
			}
		}, "gateway");
		serverThread.setDaemon(true); // start() never returns; the thread ends with the JVM
		serverThread.start();
		Socket socket = new Socket("127.0.0.1", port);
		// A reply that never comes fails the read after 60 s rather than hanging the run.
		socket.setSoTimeout(60000);
		return socket;
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		// A ringer left running by a failed test would keep sending after the class ends.
		if (SnmpTrapUtils.getInstance().IsTrapRingerRunning())
			SnmpTrapUtils.getInstance().stopTrapRinger();
		if (client != null)
			client.close();
		if (snmp != null)
			snmp.close();
		switchAgent.close();
		bridgeAgent.close();
		// free UDP 162 for the next test class in this JVM
		Field listener = SnmpGetSet.class.getDeclaredField("trapsListener");
		// trapsListener is private, so it is reached by reflection; clearing the singleton
		// afterwards keeps a later getInstance from finding the destroyed one.
		listener.setAccessible(true);
		((DataServer) listener.get(SnmpGetSet.getInstance())).destroy();
		singleton(SnmpGetSet.class, null);
		File discovery = new File("discovery.dat");
		// Restores the saved bytes, or deletes the file the tests created when none existed
		// before.
		if (savedDiscovery != null)
			Files.write(discovery.toPath(), savedDiscovery);
		else
			discovery.delete();
	}

	// ---- one test per message type ----

	@Test
	public void icmpDiscoveryFindsTheAnsweringAddresses() throws Exception {
		String reply = send("ICMP_DISCOVERY", range("127.0.0.1", "127.0.0.5", 1000, 0));
		assertEquals("5", listSize(reply, "IpList"));
		for (int i = 1; i <= 5; i++)
			assertTrue(reply, reply.contains("<IP>127.0.0." + i + "</IP>"));
	}

	@Test
	public void snmpDiscoveryGetsTheOidsOfEachAgentInTheRange() throws Exception {
		// One OID is given without a leading dot and one with it, so the gateway must accept both
		// forms.
		String oids = list("OidList", "Oid", SYSTEM + "5.0", "." + SYSTEM + "2.0");
		String reply = send("SNMP_DISCOVERY", range("127.0.0.3", "127.0.0.5", 500, 0) + community("public") + oids);
		assertTrue(reply, reply.contains("<MessageType>SNMP_DISCOVERY</MessageType>"));
		assertEquals("2", listSize(reply, "IpList")); // 127.0.0.5 is silent
		assertTrue(reply, reply.contains(value("switch-three")) && reply.contains(value("bridge-four")));
		// sysObjectID comes back as the char codes of its dotted text, with a leading dot.
		assertTrue(reply, reply.contains(value("." + switchOid())));
	}

	@Test
	public void fullSnmpDiscoveryPingsFirst() throws Exception {
		String oids = list("OidList", "Oid", SYSTEM + "5.0");
		String reply = send("FULL_SNMP_DISCOVERY", range("127.0.0.3", "127.0.0.5", 500, 0) + community("public") + oids);
		assertTrue(reply, reply.contains("<MessageType>FULL_SNMP_DISCOVERY</MessageType>"));
		assertEquals("2", listSize(reply, "IpList"));
		assertTrue(reply, reply.contains("<IP>127.0.0.4</IP>") && reply.contains(value("bridge-four")));
	}

	@Test
	public void networkDiscoveryReadsTheBridgeTableOfASwitchKnownByItsSysObjectId() throws Exception {
		String reply = send("ZALRENOR_DISCOVERY", range("127.0.0.3", "127.0.0.4", 1000, 1) + community("public"));
		assertEquals("2", listSize(reply, "PranaSnmpList"));
		assertTrue(reply, reply.contains(value("switch-three")) && reply.contains(value("bridge-four")));
		String switches = section(reply, "PranaSwitchList");
		assertEquals(switches, "1", listSize(switches, "PranaSwitchList"));
		assertTrue(switches, switches.contains("<IP>127.0.0.3</IP>"));
		// MAC bytes from the address column come out as lower-case hex pairs joined by colons,
		// followed by the port of the same row.
		assertTrue(switches, switches.matches("(?s).*<MAC>00:11:22:33:44:55</MAC>\\s*<SwitchPort>1</SwitchPort>.*"));
		assertTrue(switches, switches.matches("(?s).*<MAC>00:aa:bb:cc:dd:ee</MAC>\\s*<SwitchPort>2</SwitchPort>.*"));
	}

	@Test
	public void networkDiscoveryByNameReadsTheBridgeTableOfTheNamedSwitch() throws Exception {
		String names = list("SwitchNameList", "SwitchName", "bridge-four");
		String reply = send("ZALRENOR_DISCOVERY_SYS_NAME_BASE", range("127.0.0.3", "127.0.0.4", 1000, 1) + community("public") + names);
		// The reply is typed ZALRENOR_DISCOVERY, not with the type of the request.
		assertTrue(reply, reply.contains("<MessageType>ZALRENOR_DISCOVERY</MessageType>"));
		String switches = section(reply, "PranaSwitchList");
		// Two switches: bridge-four by its listed name and switch-three still by its sysObjectID.
		assertEquals(switches, "2", listSize(switches, "PranaSwitchList"));
		assertTrue(switches, switches.matches("(?s).*<MAC>00:01:02:03:04:05</MAC>\\s*<SwitchPort>7</SwitchPort>.*"));
	}

	@Test
	public void snmpGetGivesEachValueWithItsType() throws Exception {
		// Five values, one for each mapping: OctetString to STRING, TimeTicks to LONG, Integer32
		// to INTEGER, IpAddress to IP_ADDRESS and Counter32 to LONG.
		String reply = get("127.0.0.3", false, 2000, SYSTEM + "5.0", SYSTEM + "3.0", SYSTEM + "7.0", IP_AD_ENT_ADDR, IF_IN_OCTETS);
		assertEquals("0", field(reply, "SnmpErrorCode"));
		assertEquals("5", listSize(reply, "VarBindList"));
		assertTrue(reply, reply.contains(varBind("." + SYSTEM + "5.0", "STRING", value("switch-three"))));
		assertTrue(reply, reply.contains(varBind("." + SYSTEM + "3.0", "LONG", "4200")));
		assertTrue(reply, reply.contains(varBind("." + SYSTEM + "7.0", "INTEGER", "2")));
		assertTrue(reply, reply.contains(varBind("." + IP_AD_ENT_ADDR, "IP_ADDRESS", value("10.1.2.3"))));
		assertTrue(reply, reply.contains(varBind("." + IF_IN_OCTETS, "LONG", "3000000000")));
	}

	@Test
	public void snmpTableGetGivesOneVarBindListPerRow() throws Exception {
		String reply = get("127.0.0.3", true, 2000, FDB_ADDRESS, FDB_PORT);
		assertEquals("true", field(reply, "IsTable"));
		assertEquals("0", field(reply, "SnmpErrorCode"));
		// Two rows of the two requested columns, with one VarBindList per row.
		assertEquals("2", listSize(reply, "TableVarBindList"));
		assertTrue(reply, reply.contains(varBind("." + FDB_PORT + ".0.170.187.204.221.238", "INTEGER", "2")));
		// A MAC OctetString is a STRING of its byte values: 00 11 22 33 44 55 becomes
		// 0,17,34,51,68,85.
		assertTrue(reply, reply.contains(varBind("." + FDB_ADDRESS + ".0.17.34.51.68.85", "STRING", "0,17,34,51,68,85")));
	}

	@Test
	public void snmpGetOfASilentAddressAnswersErrorCode255() throws Exception {
		String reply = get("127.0.0.9", false, 300, SYSTEM + "5.0");
		assertEquals("255", field(reply, "SnmpErrorCode"));
		assertEquals("0", listSize(reply, "VarBindList"));
	}

	@Test
	public void snmpSetChangesTheAgentsValues() throws Exception {
		// Sends a string with é, code 233, which must land as a single ISO-8859-1 byte, along with
		// an IpAddress and a LONG above the int range.
		String reply = send("SNMP_SET", tag("IP", "127.0.0.4") + timing(2000, 1) + community("private")
				+ list("VarBindList", "VarBind", varBind(SYSTEM + "6.0", "STRING", value("r\u00e9ack 2")),
						varBind(IP_AD_ENT_ADDR, "IP_ADDRESS", value("192.168.7.9")), varBind(IF_IN_OCTETS, "LONG", "4000000000")));
		assertEquals("0", field(reply, "SnmpErrorCode"));
		assertEquals(new OctetString("r\u00e9ack 2".getBytes(StandardCharsets.ISO_8859_1)), bridgeAgent.get(SYSTEM + "6.0"));
		assertEquals(new IpAddress("192.168.7.9"), bridgeAgent.get(IP_AD_ENT_ADDR));
		assertEquals(4000000000L, bridgeAgent.get(IF_IN_OCTETS).toLong());
	}

	@Test
	public void getTrapsHandsOutTheReceivedV1AndV2cTraps() throws Exception {
		// Empties the queue so traps left by earlier tests aren't counted.
		drainTraps();
		PDU v2 = new PDU();
		v2.setType(PDU.TRAP);
		v2.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(77)));
		v2.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(TRAP_OID)));
		v2.add(new VariableBinding(new OID(SYSTEM + "5.0"), new OctetString("v2 trap")));
		// Sent to UDP 162, where the gateway's trap listener runs, like the v1 trap below.
		snmp.send(v2, target(SnmpConstants.version2c, 162));
		PDUv1 v1 = new PDUv1();
		v1.setType(PDU.V1TRAP);
		v1.setEnterprise(new OID("1.3.6.1.4.1.8072"));
		v1.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
		v1.setSpecificTrap(3);
		v1.add(new VariableBinding(new OID(SYSTEM + "5.0"), new OctetString("v1 trap")));
		snmp.send(v1, target(SnmpConstants.version1, 162));
		String traps = awaitTraps(2);
		// The sender's address is reported, here the Snmp session's 127.0.0.1.
		assertTrue(traps, traps.contains("<IP>127.0.0.1</IP>"));
		assertTrue(traps, traps.contains(value("v2 trap")) && traps.contains(value("v1 trap")));
		// The trap OID binding of the v2c trap is reported as a STRING of its dotted text.
		assertTrue(traps, traps.contains(varBind("." + SnmpConstants.snmpTrapOID, "STRING", value("." + TRAP_OID))));
		Field properties = AppConfig.class.getDeclaredField("properties");
		properties.setAccessible(true);
		Properties settings = (Properties) properties.get(AppConfig.getInstance());
		// With traps disabled in the shared AppConfig properties and the SnmpGetSet singleton
		// cleared, GET_TRAPS must answer an empty list. finally puts both back, including the
		// instance still holding UDP 162, so later tests keep their listener.
		settings.setProperty("SnmpEnableTraps", "false");
		Object listening = singleton(SnmpGetSet.class, null);
		try {
			assertEquals("0", listSize(send("GET_TRAPS", ""), "TrapsList"));
		} finally {
			settings.setProperty("SnmpEnableTraps", "true");
			singleton(SnmpGetSet.class, listening);
		}
	}

	@Test
	public void sendSnmpTrapReachesEachListedAddress() throws Exception {
		drainTraps();
		String reply = send("SEND_SNMP_TRAP", trap("sent once"));
		// SEND_SNMP_TRAP answers nothing; the trap itself is the result.
		assertEquals("", reply);
		String traps = awaitTraps(1);
		assertTrue(traps, traps.contains(varBind("." + SnmpConstants.snmpTrapOID, "STRING", value("." + TRAP_OID))));
		assertTrue(traps, traps.contains(value("sent once")));
		Matcher upTime = Pattern.compile("<Oid>." + SnmpConstants.sysUpTime + "</Oid><VarType>LONG</VarType><VarValue>(\\d+)<").matcher(traps);
		assertTrue(traps, upTime.find());
		// sysUpTime counts hundredths of a second, so it can't exceed the JVM's uptime in
		// milliseconds divided by 10: after 5000 ms, at most 500.
		assertTrue(upTime.group(1), Long.parseLong(upTime.group(1)) <= ManagementFactory.getRuntimeMXBean().getUptime() / 10);
	}

	@Test
	public void trapRingerSendsUntilStopped() throws Exception {
		drainTraps();
		send("START_TRAP_RINGER", trap("ringing") + tag("Time", 200));
		try {
			assertTrue(awaitTraps(3).contains(value("ringing")));
		} finally {
			// Stopped in finally so that a failed assertion doesn't leave traps ringing into later
			// tests.
			send("STOP_TRAP_RINGER", "");
		}
		assertFalse(SnmpTrapUtils.getInstance().IsTrapRingerRunning());
		// Waits for traps already under way, empties the queue, then waits again; any trap
		// arriving in the second wait would mean the ringer kept sending.
		Thread.sleep(500);
		drainTraps();
		Thread.sleep(700);
		assertEquals("0", listSize(send("GET_TRAPS", ""), "TrapsList"));
	}

	@Test
	public void snmpAgentServesItsValuesAndReportsTheChangesOfSets() throws Exception {
		startAgent();
		String reply = get("127.0.0.2", false, 2000, SYSTEM + "5.0", SYSTEM + "7.0");
		assertTrue(reply, reply.contains(varBind("." + SYSTEM + "5.0", "STRING", value("agent-two"))));
		assertTrue(reply, reply.contains(varBind("." + SYSTEM + "7.0", "INTEGER", "72")));
		// Reads and discards any change report left from startAgent or an earlier test.
		send("SNMP_AGENT_CHANGE", "");
		reply = send("SNMP_SET", tag("IP", "127.0.0.2") + timing(2000, 1) + community("write")
				+ list("VarBindList", "VarBind", varBind(SYSTEM + "4.0", "STRING", value("new contact"))));
		assertEquals("0", field(reply, "SnmpErrorCode"));
		reply = send("SNMP_AGENT_CHANGE", "");
		assertTrue(reply, reply.contains("<MessageType>SNMP_AGENT_CHANGE</MessageType>"));
		// A change report lists all seven values of the agent, not only the one that was set; the
		// next call, below, finds none.
		assertEquals("7", listSize(reply, "VarBindList"));
		assertTrue(reply, reply.contains(varBind("." + SYSTEM + "4.0", "STRING", value("new contact"))));
		assertEquals("0", listSize(send("SNMP_AGENT_CHANGE", ""), "VarBindList"));
		PDU set = new PDU();
		set.setType(PDU.SET);
		// Sets sysContact to an OID value; the report gives it as a STRING of the dotted text with
		// a leading dot.
		set.add(new VariableBinding(new OID(SYSTEM + "4.0"), new OID(TRAP_OID)));
		assertEquals(0, snmp.send(set, target(SnmpConstants.version2c, SNMP_PORT, "127.0.0.2", "write")).getResponse().getErrorStatus());
		reply = send("SNMP_AGENT_CHANGE", "");
		assertTrue(reply, reply.contains(varBind("." + SYSTEM + "4.0", "STRING", value("." + TRAP_OID))));
		Object running = singleton(SnmpAgentUtils.class, null);
		try {
			assertEquals("Fail", send("SNMP_AGENT", agent("192.0.2.1")));
		} finally {
			singleton(SnmpAgentUtils.class, running);
		}
	}

	@Test
	public void loadLastDiscoveryReturnsTheLastDiscoveryReply() throws Exception {
		String discovery = send("ICMP_DISCOVERY", range("127.0.0.1", "127.0.0.1", 1000, 0));
		assertEquals("1", listSize(discovery, "IpList"));
		// The reply is the earlier discovery reply, text for text.
		assertEquals(discovery, send("LOAD_LAST_DISCOVERY", ""));
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void snmpAgentGivesTheOneBasedIndexOfAFailingVarBind() throws Exception {
		// These requests go straight to the gateway's agent, not through the TCP server.
		startAgent();
		PDU get = new PDU();
		get.setType(PDU.GET);
		get.add(new VariableBinding(new OID(SYSTEM + "5.0")));
		get.add(new VariableBinding(new OID(SYSTEM + "9.0")));
		ResponseEvent event = snmp.send(get, target(SnmpConstants.version2c, SNMP_PORT, "127.0.0.2", "public"));
		assertEquals(PDU.noSuchName, event.getResponse().getErrorStatus());
		// sysName is found and 9.0 isn't, so the error index is 2: the failing binding, counted
		// from 1.
		assertEquals(2, event.getResponse().getErrorIndex());
		PDU set = new PDU();
		set.setType(PDU.SET);
		set.add(new VariableBinding(new OID(SYSTEM + "1.0"), new OctetString("x")));
		event = snmp.send(set, target(SnmpConstants.version2c, SNMP_PORT, "127.0.0.2", "write"));
		assertEquals(PDU.notWritable, event.getResponse().getErrorStatus());
		// Setting sysDescr fails as not writable on the first binding, so the index is 1.
		assertEquals(1, event.getResponse().getErrorIndex());
	}

	@Test
	public void listSizeGivesTheNumberOfElementsRead() throws Exception {
		String request = tag("IP", "127.0.0.3") + timing(2000, 0) + community("public") + tag("IsTable", false);
		String reply = send("SNMP_GET", request + "<OidList><ListSize>1</ListSize><Oid>" + SYSTEM + "5.0</Oid><Oid>" + SYSTEM + "6.0</Oid></OidList>");
		// ListSize decides how many Oid elements are read: 1 of the 2 present.
		assertEquals("1", listSize(reply, "VarBindList"));
		// A negative or non-numeric ListSize gives an empty reply.
		assertEquals("", send("SNMP_GET", request + "<OidList><ListSize>-1</ListSize></OidList>"));
		assertEquals("", send("SNMP_GET", request + "<OidList><ListSize>x</ListSize></OidList>"));
	}

	@Test
	public void aBadRequestGetsAnEmptyReplyAndTheServerGoesOn() throws Exception {
		// An unknown type, a text with no request, and a VarBind without VarValue each get an
		// empty reply; the next normal get on the same connection still succeeds.
		assertEquals("", send("NO_SUCH_TYPE", ""));
		assertEquals("", sendRaw(client, "no request here"));
		assertEquals("", send("SNMP_SET", tag("IP", "127.0.0.4") + timing(2000, 0) + community("private")
				+ list("VarBindList", "VarBind", "<Oid>" + SYSTEM + "6.0</Oid><VarType>STRING</VarType>")));
		assertEquals("0", field(get("127.0.0.3", false, 2000, SYSTEM + "5.0"), "SnmpErrorCode"));
		final List<String> requests = new Vector<String>();
		// A processor that records each request, echoes it back, and throws on one containing
		// fail, to see how TcpServerImpl copes with a processor that throws.
		Socket echo = serve(new RequestProcessor() {
			public StringBuilder handleRequest(StringBuilder request) {
				requests.add(request.toString());
				if (request.indexOf("fail") >= 0)
					throw new IllegalStateException();
				return request;
			}
		});
		echo.getOutputStream().write("fail\0".getBytes(StandardCharsets.ISO_8859_1));
		// "fail" is written without reading a reply. The next reply read is "one", so the failing
		// request got no reply and the connection still serves.
		assertEquals("one", sendRaw(echo, "one"));
		echo.close();
		// getPort still gives the server's port after close, so the new connection reaches the
		// same server.
		echo = new Socket("127.0.0.1", echo.getPort());
		assertEquals("two", sendRaw(echo, "two"));
		echo.close();
		assertEquals(Arrays.asList("fail", "one", "two"), requests);
	}

	@Test
	public void theTrapQueueKeepsTheNewestTrapsUpToItsLimit() throws Exception {
		int limit = AppConfig.getInstance().getInt("TrapsQueueMaxSize", 100);
		drainTraps();
		// Sends limit + 5 traps named n0, n1 and so on; with the default 100 that is 105 traps,
		// and n0 to n4 must be dropped.
		for (int i = 0; i < limit + 5; i++) {
			PDU pdu = new PDU();
			pdu.setType(PDU.TRAP);
			pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(i)));
			pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(TRAP_OID)));
			pdu.add(new VariableBinding(new OID(SYSTEM + "5.0"), new OctetString("n" + i)));
			snmp.send(pdu, target(SnmpConstants.version2c, 162));
			// The short pause between sends helps the traps arrive in the order they were sent,
			// which the name checks rely on.
			Thread.sleep(2);
		}
		long deadline = System.currentTimeMillis() + 10000;
		while (SnmpGetSet.getInstance().getTrapsQueueSize() < limit && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		// Extra time for traps still arriving once the queue reached the limit.
		Thread.sleep(500);
		String reply = send("GET_TRAPS", "");
		assertEquals(String.valueOf(limit), listSize(reply, "TrapsList"));
		List<String> names = new ArrayList<String>();
		String name = tag("Oid", "." + SYSTEM + "5.0") + tag("VarType", "STRING") + "<VarValue>";
		// Picks each sysName value out of the reply and turns its char codes back into the name.
		Matcher m = Pattern.compile(Pattern.quote(name) + "([0-9,]+)").matcher(reply);
		while (m.find())
			names.add(decode(m.group(1)));
		// The oldest trap kept is n5, and the newest is n(limit + 4), the last one sent.
		assertEquals("n5", names.get(0));
		assertEquals("n" + (limit + 4), names.get(limit - 1));
	}

	// ---- helpers ----

	private static String switchOid() {
		// Takes the first line that is neither empty nor a # comment, without its leading dot.
		for (String line : AppUtils.getLines(new File("switchOids.cfg"))) {
			if (!line.isEmpty() && !line.startsWith("#"))
				return line.startsWith(".") ? line.substring(1) : line;
		}
		throw new IllegalStateException("switchOids.cfg lists no OID");
	}

	private static void startAgent() throws Exception {
		// SNMP_AGENT answers with an empty reply on success.
		assertEquals("", send("SNMP_AGENT", agent("127.0.0.2")));
	}

	private static String agent(String ip) {
		String[] values = { varBind(SYSTEM + "1.0", "STRING", value("test agent")),
				varBind(SYSTEM + "2.0", "STRING", value("1.3.6.1.4.1.8072.3.2.10")), varBind(SYSTEM + "3.0", "LONG", "0"),
				varBind(SYSTEM + "4.0", "STRING", value("nobody")), varBind(SYSTEM + "5.0", "STRING", value("agent-two")),
				varBind(SYSTEM + "6.0", "STRING", value("rack 1")), varBind(SYSTEM + "7.0", "INTEGER", "72") };
		// Reads with public and sets with write, the communities the other tests use for
		// 127.0.0.2.
		return tag("IP", ip) + tag("Port", SNMP_PORT) + tag("ReadCommunity", "public") + tag("WriteCommunity", "write")
				+ list("VarBindList", "VarBind", values);
	}

	/** Sets the singleton of the class; gives the one it had. */
	private static Object singleton(Class<?> type, Object instance) throws Exception {
		// Works only for classes that keep their singleton in a static field named instance.
		Field field = type.getDeclaredField("instance");
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, instance);
		return old;
	}

	private static String trap(String text) {
		return list("IpList", "IP", "127.0.0.1") + tag("Oid", TRAP_OID)
				+ list("VarBindList", "VarBind", varBind(SYSTEM + "5.0", "STRING", value(text)));
	}

	private static void drainTraps() throws Exception {
		// Relies on GET_TRAPS handing out and removing the queued traps; loops until a call finds
		// none.
		while (!"0".equals(listSize(send("GET_TRAPS", ""), "TrapsList")))
			;
	}

	/** GET_TRAPS until at least count traps came; returns them all. */
	private static String awaitTraps(int count) throws Exception {
		StringBuilder traps = new StringBuilder();
		long deadline = System.currentTimeMillis() + 10000;
		int received = 0;
		// Counts traps over several GET_TRAPS calls, since traps can arrive between calls; gives
		// up after 10 s, and the assert then reports how many came.
		while (received < count && System.currentTimeMillis() < deadline) {
			String reply = send("GET_TRAPS", "");
			received += Integer.parseInt(listSize(reply, "TrapsList"));
			traps.append(reply);
			Thread.sleep(100);
		}
		assertTrue("traps received: " + received, received >= count);
		return traps.toString();
	}

	private static CommunityTarget target(int version, int port) throws IOException {
		return target(version, port, "127.0.0.1", "public");
	}

	private static CommunityTarget target(int version, int port, String ip, String community) throws IOException {
		CommunityTarget target = new CommunityTarget(new UdpAddress(InetAddress.getByName(ip), port), new OctetString(community));
		target.setVersion(version);
		// Allows 2 s per request, long enough for the local agents.
		target.setTimeout(2000);
		return target;
	}

	private static String get(String ip, boolean table, int timeout, String... oids) throws IOException {
		return send("SNMP_GET", tag("IP", ip) + timing(timeout, 0) + community("public") + list("OidList", "Oid", oids)
				+ tag("IsTable", table));
	}

	private static String send(String type, String fields) throws IOException {
		// Wraps the fields in a Request with the type and a fresh RequestId.
		return sendRaw(client, "<Request>" + tag("MessageType", type) + tag("RequestId", ++requestId) + fields + "</Request>");
	}

	/** Writes the request and a NUL, reads the reply up to the next NUL; gives it without the blanks between tags. */
	private static synchronized String sendRaw(Socket client, String request) throws IOException {
		client.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
		client.getOutputStream().write(0);
		client.getOutputStream().flush();
		InputStream in = client.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int b;
		// Reads byte by byte until the NUL, which ends the loop with b = 0; -1 means the server
		// closed the connection.
		while ((b = in.read()) > 0)
			reply.write(b);
		if (b < 0)
			throw new IOException("connection closed");
		// Dropping blanks after > and before < lets the checks match tags without caring how the
		// reply is indented.
		return new String(reply.toByteArray(), StandardCharsets.ISO_8859_1).replaceAll(">\\s+", ">").replaceAll("\\s+<", "<");
	}

	private static String range(String first, String last, int timeout, int retries) {
		return tag("FirstIp", first) + tag("LastIp", last) + timing(timeout, retries);
	}

	private static String timing(int timeout, int retries) {
		return tag("Timeout", timeout) + tag("Retries", retries);
	}

	private static String community(String community) {
		return tag("ReadCommunity", community);
	}

	private static String tag(String name, Object content) {
		return "<" + name + ">" + content + "</" + name + ">";
	}

	private static String list(String listTag, String elementTag, String... elements) {
		// ListSize always matches the number of elements here;
		// listSizeGivesTheNumberOfElementsRead builds mismatched lists by hand.
		StringBuilder sb = new StringBuilder("<" + listTag + ">" + tag("ListSize", elements.length));
		for (String element : elements)
			sb.append(tag(elementTag, element));
		return sb.append("</" + listTag + ">").toString();
	}

	/** A varbind as the gateway writes it. */
	private static String varBind(String oid, String type, String value) {
		return tag("Oid", oid) + tag("VarType", type) + tag("VarValue", value);
	}

	/** A STRING or IP_ADDRESS value on the wire: the comma-separated char codes. */
	private static String value(String text) {
		StringBuilder sb = new StringBuilder();
		// For example, "ab" gives "97,98".
		for (char c : text.toCharArray())
			sb.append(sb.length() > 0 ? "," : "").append((int) c);
		return sb.toString();
	}

	private static String decode(String codes) {
		StringBuilder sb = new StringBuilder();
		// The inverse of value: "97,98" gives "ab".
		for (String code : codes.split(","))
			sb.append((char) Integer.parseInt(code));
		return sb.toString();
	}

	/** The reply's content of the first such tag. */
	private static String field(String reply, String name) {
		int begin = reply.indexOf("<" + name + ">");
		assertTrue(name + " in " + reply, begin >= 0);
		// Skips the open tag: the name plus its two angle brackets.
		begin += name.length() + 2;
		return reply.substring(begin, reply.indexOf("</" + name + ">", begin));
	}

	private static String listSize(String reply, String listTag) {
		// Reads the ListSize inside the first listTag element.
		return field(field(reply, listTag), "ListSize");
	}

	private static String section(String reply, String name) {
		// Wraps the content back in its tags so that listSize and matches can be run on the
		// section alone.
		return "<" + name + ">" + field(reply, name) + "</" + name + ">";
	}

	/** An SNMP agent on ip at the gateway's SNMP port serving the system group and what is put in it. */
	static class TestAgent implements CommandResponder {
		/**
		 * A TreeMap sorted by OID, so higherEntry gives the next instance for GETNEXT and GETBULK.
		 */
		private final TreeMap<OID, Variable> mib = new TreeMap<OID, Variable>();
		private final Snmp agent;

		TestAgent(String ip, String sysObjectId, String sysName) throws IOException {
			put(SYSTEM + "1.0", new OctetString("test agent"));
			put(SYSTEM + "2.0", new OID(sysObjectId));
			put(SYSTEM + "3.0", new TimeTicks(4200));
			put(SYSTEM + "4.0", new OctetString("admin"));
			put(SYSTEM + "5.0", new OctetString(sysName));
			put(SYSTEM + "6.0", new OctetString("lab"));
			put(SYSTEM + "7.0", new Integer32(2));
			agent = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(ip), SNMP_PORT)));
			agent.addCommandResponder(this);
			agent.listen();
		}

		/**
		 * Synchronized, like get and processPdu, because the Snmp transport thread answers
		 * requests while the test reads and writes values.
		 */
		synchronized void put(String oid, Variable value) {
			mib.put(new OID(oid), value);
		}

		synchronized Variable get(String oid) {
			return mib.get(new OID(oid));
		}

		void close() throws IOException {
			agent.close();
		}

		@Override
		public synchronized void processPdu(CommandResponderEvent event) {
			PDU request = event.getPDU();
			PDU response = new PDU();
			response.setType(PDU.RESPONSE);
			response.setRequestID(request.getRequestID());
			for (VariableBinding vb : request.getVariableBindings()) {
				// GETBULK answers one successor per binding, like GETNEXT; a SET stores any value
				// under any OID and echoes the binding.
				if (request.getType() == PDU.GET) {
					Variable value = mib.get(vb.getOid());
					// A missing OID answers noSuchObject.
					response.add(new VariableBinding(vb.getOid(), value != null ? value : Null.noSuchObject));
				} else if (request.getType() == PDU.GETNEXT || request.getType() == PDU.GETBULK) {
					// higherEntry looks for a strictly greater OID, so the requested OID itself is
					// skipped; past the last entry the answer is endOfMibView.
					Map.Entry<OID, Variable> next = mib.higherEntry(vb.getOid());
					response.add(next != null ? new VariableBinding(next.getKey(), next.getValue())
							: new VariableBinding(vb.getOid(), Null.endOfMibView));
				} else if (request.getType() == PDU.SET) {
					mib.put(vb.getOid(), vb.getVariable());
					response.add(vb);
				}
			}
			// Marks the request as handled before sending the response, which carries the same
			// request ID.
			event.setProcessed(true);
			try {
				event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
						event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
						event.getStateReference(), new StatusInformation());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
