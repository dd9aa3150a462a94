/*
 * Turns each LogRecord into one timestamped line holding the level, the logger name and the
 * message after parameter substitution, followed by the full stack trace of the thrown exception
 * when there is one.
 */
package com.jalvetec.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level, logger name and message, then the stack trace if any.
 */
public class WsLogFormatter extends Formatter {

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Synchronized because the shared SimpleDateFormat is not thread-safe and handlers may format
	 * from several threads.
	 */
	@Override
	public synchronized String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(dateFormat.format(new Date(record.getMillis()))).append(' ')
				.append(record.getLevel()).append(' ')
				.append(record.getLoggerName()).append(": ")
				.append(formatMessage(record)).append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
