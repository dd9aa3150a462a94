/*
 * Checks the static opcode groups of WsAdminOpcodes and that OpCode equality and hash code depend
 * only on the opcode key, not on the display name.
 */
package com.jalvetec.security.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvetec.util.OpCode;
import com.jalvetec.util.OpCodeGroup;

import org.junit.Test;

public class WsAdminOpcodesTest {

	@Test
	public void groupsHoldTheirOpcodes() {
		assertEquals(5, WsAdminOpcodes.opcodeGroups.size());
		// Index 1 of opcodeGroups is the users group, as the name check below confirms.
		OpCodeGroup users = WsAdminOpcodes.opcodeGroups.get(1);
		assertEquals("Users Management", users.toString());
		assertTrue(users.contains(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD));
		assertFalse(users.contains(WsAdminOpcodes.OPCODE_ADD_PROFILE));
		assertEquals(14, WsAdminOpcodes.adminOpCodesGroup.size());
		assertTrue(WsAdminOpcodes.systemAdminGroup.contains(WsAdminOpcodes.OPCODE_SET_CONFIG));
	}

	@Test
	public void opcodesAreEqualByKeyOnly() {
		// Same key with a different display name must still be equal and hash alike, so OpCodes
		// can be looked up in sets.
		OpCode renamed = new OpCode(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD.getOpcode(), "Get password params");
		assertEquals(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD, renamed);
		assertEquals(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD.hashCode(), renamed.hashCode());
		assertFalse(WsAdminOpcodes.OPCODE_SET_CONFIG.equals(WsAdminOpcodes.OPCODE_SYS_ADMIN));
		// An OpCode from the no-argument constructor must not equal any real opcode.
		assertFalse(new OpCode().equals(WsAdminOpcodes.OPCODE_ADD_USER));
	}
}
