package com.jalvetec.net.http.server;

import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

/**
 * Takes the answer of a WsHttpServerUpdateable to the request requestID; the
 * response goes back to the client that sent it.
 */
public interface WsRequeststHandler {

	void requestHandled(WsHttpServerUpdateable source, String requestID, ID sessionID, ID sourceAppID, OpCode opcode,
			Object response);
}
