package com.jalvetec.net.http.server;

import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

/**
 * A server part hosted by the WsHttpServer: it gets the requests addressed to
 * its app ID and answers each through handler.requestHandled.
 */
public interface WsHttpServerUpdateable {

	ID getAppID();

	void onHttpRequest(WsRequeststHandler handler, String requestID, ID sessionID, ID sourceAppID, OpCode opcode,
			Object data) throws Exception;
}
