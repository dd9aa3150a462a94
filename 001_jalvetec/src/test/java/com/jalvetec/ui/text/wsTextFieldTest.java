/*
 * Feeds strings into wsTextField documents to check which inputs each field type and bound
 * accepts, that every rejected input reaches the field's listener, and what focus loss does with
 * an incomplete address. type appends at the end and counts listener calls in errors. It fails
 * when an insert left the text unchanged without a report. typeAt inserts at an offset without
 * that check, but its refusals still count toward the totals a test asserts at its end.
 */
package com.jalvetec.ui.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.text.Document;

import org.junit.Test;

public class wsTextFieldTest {

	private int errors;

	/** Types each input in turn and returns the field's text; a rejected input must reach the listener. */
	private String type(wsTextField tf, String... inputs) throws Exception {
		tf.setWsTextFieldListener(() -> errors++);
		Document doc = tf.getDocument();
		for (String s : inputs) {
			String before = tf.getText();
			int errorsBefore = errors;
			doc.insertString(doc.getLength(), s, null);
			if (tf.getText().equals(before))
				assertTrue("no error reported for " + s, errors > errorsBefore);
		}
		return tf.getText();
	}

	@Test
	public void numericRangeKeepsValuesInsideBounds() throws Exception {
		// A fifth digit would give 65539, over 65535, so the 9 is refused.
		assertEquals("6553", type(new wsTextField(0L, 65535L, wsTextField.NUMERIC), "6", "5", "5", "3", "9"));
		assertEquals("-5", type(new wsTextField(-10L, 10L, wsTextField.NUMERIC), "-", "5", "-"));
		assertEquals("0", type(new wsTextField(0L, 100L, wsTextField.POSITIVE_NUMERIC), "0", "5", "x"));
		wsTextField port = new wsTextField(0L, 65535L, wsTextField.NUMERIC);
		type(port, "1", "6", "2", "6");
		// At offset 0, 9 would make 91626 and - would make -1626, both out of range; 5 makes
		// 51626.
		assertEquals("51626", typeAt(port, 0, "9", "-", "5"));
		wsTextField signed = new wsTextField(-100L, 100L, wsTextField.NUMERIC);
		type(signed, "5");
		assertEquals("-5", typeAt(signed, 0, "-", "3"));
		// A 1 below the minimum is kept as a prefix that can grow into range. A 0 as the first
		// digit is refused, and so is the final 0, which would give 150.
		assertEquals("15", type(new wsTextField(10L, 100L, wsTextField.NUMERIC), "0", "1", "5", "0"));
		assertEquals("-50", type(new wsTextField(-100L, -10L, wsTextField.NUMERIC), "-", "5", "0", "0"));
	}

	/** Types each input at offset, as with the caret there, and returns the field's text. */
	private static String typeAt(wsTextField tf, int offset, String... inputs) throws Exception {
		for (String s : inputs)
			tf.getDocument().insertString(offset, s, null);
		return tf.getText();
	}

	@Test
	public void limitedTypesRejectBadCharactersAndLength() throws Exception {
		assertEquals("abc", type(new wsTextField(3, wsTextField.TEXT), "ab", "c", "d"));
		wsTextField num = new wsTextField(5, wsTextField.NUMERIC);
		assertEquals("-12", type(num, "-", "1", "2", "a"));
		typeAt(num, 0, "3");
		assertEquals("-312", typeAt(num, 1, "3"));
		assertEquals("12", type(new wsTextField(5, wsTextField.POSITIVE_NUMERIC), "-", "1", "2"));
		wsTextField real = new wsTextField(6, wsTextField.FLOAT);
		assertEquals("1.5", type(real, "1", ".", "5", ".", "x"));
		assertEquals("-1.5", typeAt(real, 0, "-", "2"));
		assertEquals("0aF", type(new wsTextField(3, wsTextField.HEX_TEXT), "0", "a", "F", "1"));
		assertEquals("0", type(new wsTextField(3, wsTextField.HEX_TEXT), "0", "g"));
		assertEquals("1,2", type(new wsTextField(3, wsTextField.PHONE), "1", ",", "2", "3"));
		assertEquals("", type(new wsTextField(3, wsTextField.PHONE), "+"));
		// One each for d, a, the 3 before the minus, the minus of the positive field, the second
		// dot, x, the 2 before the minus, the fourth hex digit, g, the fourth phone character and
		// +.
		assertEquals(11, errors);
	}

	@Test
	public void addressTypesRejectMalformedInput() throws Exception {
		assertEquals("192.168.1.10", type(new wsTextField(15, wsTextField.IP), "192.168.1.10", ".", "x"));
		// 256 is refused as an octet, and a dot right after a dot is refused.
		assertEquals("25.", type(new wsTextField(15, wsTextField.IP), "25", "6", ".", "."));
		assertEquals("0.0.0.0", type(new wsTextField(15, wsTextField.IP), "0.0.0.0"));
		assertEquals("10.1.2.3/24", type(new wsTextField(18, wsTextField.IP_WITH_MASK), "10.1.2.3", "/", "24", "/"));
		assertEquals("255.255.0.0", type(new wsTextField(15, wsTextField.MASK_IP), "255.255.0.0", "0"));
	}

	@Test
	public void focusLostRestoresLastSetValueOfIncompleteAddress() throws Exception {
		wsTextField ip = new wsTextField(15, wsTextField.IP);
		ip.setText("10.0.0.1");
		type(ip, "0");
		assertEquals("10.0.0.10", lostFocus(ip));
		ip.setText("");
		type(ip, "10.0");
		assertEquals("", lostFocus(ip));
		wsTextField mask = new wsTextField(18, wsTextField.IP_WITH_MASK);
		type(mask, "10.1.2.3/40");
		assertEquals("", lostFocus(mask));
		// type leaves its counting listener installed, so reports made while focus is lost count
		// here too.
		assertEquals(2, errors);
	}

	/**
	 * Calls each focus listener directly with a FOCUS_LOST event, so no window or real focus is
	 * needed.
	 */
	private static String lostFocus(wsTextField tf) {
		for (FocusListener l : tf.getFocusListeners())
			l.focusLost(new FocusEvent(tf, FocusEvent.FOCUS_LOST));
		return tf.getText();
	}
}
