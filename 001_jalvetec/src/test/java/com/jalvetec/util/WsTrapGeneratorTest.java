/*
 * Drives the trap generator window against an SNMP4J receiver on a free local UDP port. It checks
 * the bindings of a sent trap, the number of traps a burst sends, and how loading a CSV file fills
 * the binding table or reports a bad format. setUp takes a free port by opening and closing a
 * DatagramSocket, starts a receiver that queues each incoming PDU, and points the window's
 * destination fields at it. Tests poll that queue with a timeout because delivery is asynchronous.
 * tearDown closes the receiver, the window's own Snmp session and the window.
 */
package com.jalvetec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class WsTrapGeneratorTest {

	private Snmp receiver;
	private int port;
	private final LinkedBlockingQueue<PDU> traps = new LinkedBlockingQueue<PDU>();
	private WsTrapGenerator window;

	@Before
	public void setUp() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		receiver = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port)));
		receiver.addCommandResponder((CommandResponderEvent e) -> traps.add(e.getPDU()));
		receiver.listen();
		window = new WsTrapGenerator("127.0.0.1");
		window.destAddress.setText("127.0.0.1");
		window.destPort.setText(String.valueOf(port));
		window.trapOID.setText("1.3.6.1.4.1.9999.0.1");
	}

	@After
	public void tearDown() throws Exception {
		receiver.close();
		window.snmp.close();
		window.dispose();
	}

	@Test
	public void sendDeliversV2cTrapWithTableVarbinds() throws Exception {
		window.varBinds.getModel().setValueAt("1.3.6.1.4.1.9999.1", 0, 0);
		window.varBinds.getModel().setValueAt(WsTrapGenerator.Types.Integer, 0, 1);
		window.varBinds.getModel().setValueAt("42", 0, 2);
		window.varBinds.getModel().setValueAt("1.3.6.1.4.1.9999.2", 1, 0);
		// Row 1 keeps whatever type the table gives a new row; the OctetString asserted below is
		// what that type sends.
		window.varBinds.getModel().setValueAt("hi", 1, 2);
		window.sendTrap(false);

		PDU pdu = traps.poll(5, TimeUnit.SECONDS);
		assertEquals(PDU.TRAP, pdu.getType());
		// Bindings 0 and 1 hold the uptime and the trap OID that open a v2c trap, so table row 0
		// arrives at index 2 and row 1 at index 3.
		assertEquals(new OID("1.3.6.1.4.1.9999.0.1"), pdu.get(1).getVariable());
		assertEquals(new OID("1.3.6.1.4.1.9999.1"), pdu.get(2).getOid());
		assertEquals(42, pdu.get(2).getVariable().toInt());
		assertEquals(new OctetString("hi"), pdu.get(3).getVariable());
		assertEquals("Trap sent to udp:127.0.0.1/" + port, window.message.getText());
	}

	@Test
	public void burstSendsCountTraps() throws Exception {
		window.burst(3, 10);
		for (int i = 0; i < 3; i++)
			assertTrue(traps.poll(5, TimeUnit.SECONDS) != null);
	}

	@Test
	public void loadFillsTableAndReportsBadFile() throws Exception {
		File good = File.createTempFile("traps", ".csv");
		File bad = File.createTempFile("traps", ".csv");
		good.deleteOnExit();
		bad.deleteOnExit();
		try (FileWriter w = new FileWriter(good)) {
			// Two rows with a blank line between them; row 2 staying null shows that the blank
			// line adds no row.
			w.write("1.3.6.1.4.1.9999.2,DisplayString,hello\n\n1.3.6.1.4.1.9999.3,IpAddress,127.0.0.1\n");
		}
		try (FileWriter w = new FileWriter(bad)) {
			w.write("1.3.6.1.4.1.9999.2,DisplayString\n");
		}
		load(good);
		assertEquals("1.3.6.1.4.1.9999.3", window.varBinds.getModel().getValueAt(1, 0));
		assertEquals(WsTrapGenerator.Types.IpAddress, window.varBinds.getModel().getValueAt(1, 1));
		assertEquals(null, window.varBinds.getModel().getValueAt(2, 0));

		load(bad);
		assertEquals("Incorrect file format", window.message.getText());
	}

	private void load(File file) throws Exception {
		// The click and the chooser calls run on the event thread. The two empty invokeAndWait
		// calls then let events queued by the approval run before the test reads the table or the
		// message.
		SwingUtilities.invokeAndWait(() -> button(window.getContentPane(), "Load...").doClick());
		long end = System.currentTimeMillis() + 10000;
		while (!window.fileChooser.isShowing() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		SwingUtilities.invokeAndWait(() -> {
			window.fileChooser.setSelectedFile(file);
			window.fileChooser.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * Depth-first search of the component tree for the first button whose text matches exactly;
	 * gives null when none does.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
