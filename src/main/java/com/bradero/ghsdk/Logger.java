/*
 * Forwards log messages and stack traces to the SDK library, treating the level as either none or
 * all, and formats byte arrays as short hex dumps.
 */
package com.bradero.ghsdk;

import java.io.PrintWriter;
import java.io.StringWriter;

/* package */ class Logger {
	public static void setLogLevel(Types.LogLevel logLevel) {
		BradeRoSdkLib.LoggerSetLogLevel(logLevel.toInt());
	}

	/**
	 * Any level other than none maps to kLogLevelAll.
	 */
	public static Types.LogLevel getLogLevel() {
		final int level = BradeRoSdkLib.LoggerGetLogLevel();
		if (level == Types.LogLevel.kLogLevelNone.toInt()) {
			return Types.LogLevel.kLogLevelNone;
		} else {
			return Types.LogLevel.kLogLevelAll;
		}
	}

	public static void log(String tag, String msg) {
		if (getLogLevel() != Types.LogLevel.kLogLevelNone) {
			// Each '%' is doubled before forwarding.
			BradeRoSdkLib.LoggerLog(tag, msg.replace("%", "%%"));
		}
	}

	/**
	 * Logs the full stack trace whatever the log level.
	 */
	public static void exception(String tag, Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		BradeRoSdkLib.LoggerLog(tag, sw.toString().replace("%", "%%"));
	}

	/**
	 * Hex-dumps at most 64 bytes, 16 per line, two hex digits per byte. Example: 100 bytes gives
	 * four lines plus "... and 36 bytes more".
	 */
	public static String binaryToString(byte [] data) {
		StringBuilder sb = new StringBuilder();
		final int MAXSIZE = 4 * 16;
		final int MAXCOLS = 16;

		for (int i = 0; i < Math.min(MAXSIZE, data.length); ++i) {
			if (i > 0 && (i % MAXCOLS) == 0) {
				sb.append("\n");
			}
			sb.append(String.format("%02x ", data[i]));
		}
		int amount = (data.length - (MAXSIZE));
		if (amount > 0) {
			sb.append(String.format("\n... and %d bytes more", amount));
		}
		return sb.toString();
	}
}
