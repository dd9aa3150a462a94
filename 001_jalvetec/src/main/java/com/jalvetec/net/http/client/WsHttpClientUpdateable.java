package com.jalvetec.net.http.client;

import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

/**
 * A client part registered with a WsHttpClient: it gets the responses and
 * pushed messages addressed to its app ID.
 */
public interface WsHttpClientUpdateable {

	ID getAppID();

	void onHttpResponse(WsHttpClient client, ID sourceAppID, OpCode opcode, Object data) throws Exception;

	void onError(WsHttpClient client, Object error);
}
