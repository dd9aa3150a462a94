package com.jalvetec.security.admin;

import com.jalvetec.util.OpCode;

/**
 * Runs an administration operation (users, profiles, opcodes, audit trail).
 */
public interface WsAdminOperator {

	Object doAdminOperation(OpCode opcode, Object data) throws Exception;
}
