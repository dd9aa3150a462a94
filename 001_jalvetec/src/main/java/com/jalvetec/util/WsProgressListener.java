package com.jalvetec.util;

/**
 * Receives the progress of a long operation.
 */
public interface WsProgressListener {

	void start(String message, int max);

	void progressUpdate(String message, long progressOfCurrent, long maxOfCurrent, long progressOfOverall, long maxOfOverall);

	void end(String reason, boolean success);
}
