/*
 * Tests MessageUtils.getTabContent, which returns the text from the first open tag up to the first
 * close tag after it, or null when either tag is missing.
 */
package com.zalrenor.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MessageUtilsTest {

	private final MessageUtils utils = MessageUtils.getInstance();

	@Test
	public void theFirstTagAndTheCloseTagAfterItBoundTheContent() {
		String request = "<Oid>1.3.6.1.4.1.1</Oid><VarBindList><ListSize>1</ListSize>"
				+ "<VarBind><Oid>1.3.6.1.2.1.1.5.0</Oid></VarBind></VarBindList>";
		assertEquals("1.3.6.1.4.1.1", utils.getTabContent(request, "<Oid>", "</Oid>"));
		assertEquals("<Oid>1.3.6.1.2.1.1.5.0</Oid>", utils.getTabContent(request, "<VarBind>", "</VarBind>"));
		// The leading close tag lies before the open tag, so the search skips it.
		assertEquals("</x>", utils.getTabContent("</Port><Port></x></Port>", "<Port>", "</Port>"));
		// Adjacent tags give an empty string, not null.
		assertEquals("", utils.getTabContent("<VarValue></VarValue>", "<VarValue>", "</VarValue>"));
	}

	@Test
	public void aMissingTagGivesNull() {
		assertNull(utils.getTabContent("<IP>127.0.0.1</IP>", "<Port>", "</Port>"));
		assertNull(utils.getTabContent("<Port>161", "<Port>", "</Port>"));
		// A close tag found only before the open tag counts as missing.
		assertNull(utils.getTabContent("</Port>161<Port>", "<Port>", "</Port>"));
	}
}
