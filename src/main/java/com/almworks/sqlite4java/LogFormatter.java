/*
 * Formats each log record as one line: a US-locale timestamp, the level name and the message,
 * ended by the platform line separator.
 */
package com.almworks.sqlite4java;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

final class LogFormatter extends Formatter {
	private final static DateFormat timestampFormat = new SimpleDateFormat("yyMMdd:HHmmss.SSS", Locale.US);
	private static final String lineSeparator = getLineSeparator();

	static private String getLineSeparator() {
		String s = System.getProperty("line.separator");
		return s != null ? s : "\n";
	}


	@Override
	public final String format(LogRecord record) {
		if (record == null) return "";
		StringBuilder sb = new StringBuilder();
		// SimpleDateFormat keeps mutable state, so the shared static instance is locked while a
		// record is formatted.
		synchronized (timestampFormat) {
			sb.append(timestampFormat.format(record.getMillis())).append(' ');
		}
		Level level = record.getLevel();
		// A record without a level prints as ALL.
		if (level == null) level = Level.ALL;
		sb.append(level.getName()).append(' ');
		sb.append(record.getMessage());
		sb.append(lineSeparator);
		return sb.toString();
	}
}
